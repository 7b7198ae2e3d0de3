package cib.cad.kernel.cmds.util;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.ComponentCircle2D;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.db.comp.ComponentGeneralPath;
import cib.cad.db.comp.ComponentImage;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.ComponentSymbol;
import cib.cad.db.comp.ComponentText2D;
import cib.cad.db.comp.Group;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.IteratorFilter;

import java.util.BitSet;
import java.util.Objects;

/**
 * Filter of the components a selection takes: visible components of the
 * chosen kinds (all kinds if none is chosen) that have the chosen attributes
 * of the current defaults (layer, draw paint, line width, line pattern).
 * {@link #showDialog()} lets the user choose.
 */
public class SelectFilter implements IteratorFilter<Component> {

    private static final String[] s_kinds = { "Line", "Arc", "Circle", "Path", "Text", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	    "Dimension", "Image", "Symbol", "Group", "Other" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    private static final String[] s_atts = { "Layer", "Paint", "Width", "Pattern" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    private BitSet m_kinds = new BitSet(); // indices of s_kinds
    private BitSet m_atts = new BitSet(); // indices of s_atts
    private Layer m_layer = null;
    private String m_drawPaint = null;
    private String m_lineWidth = null;
    private String m_linePattern = null;
    private int m_choice = -1;

    /**
     * Asks the user for the kinds and attributes until "OK" is chosen.
     * @return this filter
     * @throws CmdAbortedException if the dialog is aborted
     */
    public IteratorFilter<Component> showDialog() throws CmdAbortedException {
	Kernel krnl = Kernel.getInstance();
	final UserInterface ui = krnl.getUserInterface();
	for (;;) {
	    CmdLineDialog dlg = ui.getCmdLineDialog();
	    dlg.setUniqueName("kernel.cmds.util.SelectFilter-menu0"); //$NON-NLS-1$
	    dlg.setPrompt(Messages.getString("kernel.cmds.util.SelectFilter.0")); //$NON-NLS-1$
	    dlg.enableTextInput(false);
	    for (int i = 0; i < s_kinds.length; i++)
		dlg.setChoiceChecked(dlg.addChoice(s_kinds[i]), m_kinds.get(i));
	    dlg.addSeparator();
	    for (int i = 0; i < s_atts.length; i++)
		dlg.setChoiceChecked(dlg.addChoice(s_atts[i]), m_atts.get(i));
	    dlg.addSeparator();
	    final int iOK = dlg.addChoice("OK"); //$NON-NLS-1$
	    dlg.setDefaultChoice(iOK);
	    dlg.addListener(new CmdLineDialog.Listener() {
		@Override
		public void choiceSelected(int iChoice) {
		    m_choice = iChoice;
		    ui.disposeCmdLineDialog();
		}

		@Override
		public void dialogAborted() {
		    m_choice = -1;
		    ui.disposeCmdLineDialog();
		}
	    });
	    m_choice = -1;
	    ui.showCmdLineDialog(dlg);

	    if (m_choice < 0)
		throw new CmdAbortedException();
	    if (m_choice == iOK)
		break;
	    if (m_choice < s_kinds.length)
		m_kinds.flip(m_choice);
	    else
		m_atts.flip(m_choice - s_kinds.length);
	}
	Database db = krnl.getDatabase();
	Attributes def = db.getAttributeManager().getDefaultAttributes();
	m_layer = db.getLayerSet().getDefaultLayer();
	m_drawPaint = def.getDrawPaint();
	m_lineWidth = def.getLineWidth();
	m_linePattern = def.getLinePattern();
	return this;
    }

    @Override
    public boolean matches(Component c) {
	if (c == null)
	    return false;
	Attributes attr = c.getAttributes();
	if (attr != null && !AttributeManager.getAttributeManager().getVisibility(attr.getVisibility()))
	    return false;
	if (!m_kinds.isEmpty() && !m_kinds.get(_kind(c)))
	    return false;
	if (m_atts.get(0) && Kernel.getInstance().getDatabase().getLayerMap().get(c) != m_layer)
	    return false;
	if (m_atts.get(1) && (attr == null || !Objects.equals(attr.getDrawPaint(), m_drawPaint)))
	    return false;
	if (m_atts.get(2) && (attr == null || !Objects.equals(attr.getLineWidth(), m_lineWidth)))
	    return false;
	return !m_atts.get(3) || (attr != null && Objects.equals(attr.getLinePattern(), m_linePattern));
    }

    /** Returns the index of the kind of c in s_kinds. */
    private static int _kind(Component c) {
	if (c instanceof ComponentLine2D)
	    return 0;
	if (c instanceof ComponentArc2D)
	    return 1;
	if (c instanceof ComponentCircle2D)
	    return 2;
	if (c instanceof ComponentPath2D || c instanceof ComponentGeneralPath)
	    return 3;
	if (c instanceof ComponentText2D)
	    return 4;
	if (c instanceof ComponentDimSingle)
	    return 5;
	if (c instanceof ComponentImage)
	    return 6;
	if (c instanceof ComponentSymbol)
	    return 7;
	if (c instanceof Group)
	    return 8;
	return 9;
    }
}
