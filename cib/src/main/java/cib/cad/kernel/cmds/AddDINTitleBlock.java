package cib.cad.kernel.cmds;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentSymbol;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.AttributedShapeSerializable;
import cib.util.AttributedText;
import cib.util.cmd.CmdAbortedException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.Set;

/**
 * Adds a title block after DIN EN ISO 7200 as a symbol (paper millimetres,
 * 180 mm x 36 mm) placed by its lower right corner: the fields responsible
 * department, technical reference, document type, document status, created
 * by, approved by, title, legal owner, identification number, revision, date
 * of issue, language and sheet, each with its label; the user fills in the
 * fields chosen until "Done".
 */
public class AddDINTitleBlock extends _AddComponent {

    /**
     * Points per millimetre, about 2.835, so a 2.5 mm text gets about 7.09 pt.
     */
    private static final double PT_PER_MM = 72 / 25.4;
    private static final double WIDTH = 180, HEIGHT = 36, LABEL_SIZE = 1.8;

    /** The fields: choice, then left, bottom, right, top (mm from the lower left corner) and text size (mm). */
    private static final String[] s_choices = { "Department", "Reference", "Type", "Status", "Creator", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "Approval", "Title", "Owner", "Number", "Revision", "Date", "Language", "Sheet" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    /**
     * Row i belongs to s_choices[i] and to the label message key 10 + i. The three arrays must
     * stay in the same order and length.
     */
    private static final double[][] s_fields = {
        { 0, 27, 45, 36, 2.5 }, { 45, 27, 90, 36, 2.5 }, { 90, 27, 135, 36, 2.5 }, { 135, 27, 180, 36, 2.5 },
        { 0, 18, 45, 27, 2.5 }, { 45, 18, 90, 27, 2.5 }, { 90, 9, 180, 27, 5 }, { 0, 0, 90, 18, 5 },
        { 90, 0, 130, 9, 3.5 }, { 130, 0, 140, 9, 2.5 }, { 140, 0, 160, 9, 2.5 }, { 160, 0, 170, 9, 2.5 }, { 170, 0, 180, 9, 2.5 } };
    /** The inner lines: x1, y1, x2, y2 (mm from the lower left corner). */
    private static final double[][] s_lines = {
        { 0, 27, 180, 27 }, { 0, 18, 90, 18 }, { 90, 9, 180, 9 }, { 45, 18, 45, 36 }, { 90, 0, 90, 36 },
        { 135, 27, 135, 36 }, { 130, 0, 130, 9 }, { 140, 0, 140, 9 }, { 160, 0, 160, 9 }, { 170, 0, 170, 9 } };

    private transient int m_choice;

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        UserInterface ui = krnl.getUserInterface();
        Point2D plp = krnl.readPoint(Messages.getString("kernel.cmds.AddDINTitleBlock.0")); //$NON-NLS-1$
        ComponentSymbol symbol = new ComponentSymbol();
        symbol.setControlPoint(plp, 0);
        Path2D frame = new Path2D.Double();
        // The block is placed by its lower right corner, so x runs from -WIDTH to 0 and the
        // control point lies at the origin.
        frame.append(new Rectangle2D.Double(-WIDTH, 0, WIDTH, HEIGHT), false);
        symbol.addPaperUnitsShape(new AttributedShapeSerializable(frame, _stroke(0.5), null, null));
        Path2D lines = new Path2D.Double();
        for (double[] l : s_lines) {
            // Table coordinates are measured from the lower left corner and are shifted by -WIDTH
            // onto the lower right origin.
            lines.moveTo(l[0] - WIDTH, l[1]);
            lines.lineTo(l[2] - WIDTH, l[3]);
        }
        symbol.addPaperUnitsShape(new AttributedShapeSerializable(lines, _stroke(0.25), null, null));
        for (int i = 0; i < s_fields.length; i++) {
            double[] f = s_fields[i];
            // Each label sits 1 mm in from the field's left edge and 1 mm plus its own size below
            // the top. For the first field that is y = 36 - 1 - 1.8 = 33.2.
            symbol.addPaperUnitsText(_text(Messages.getString("kernel.cmds.AddDINTitleBlock." + (10 + i)), //$NON-NLS-1$
                f[0] + 1, f[3] - 1 - LABEL_SIZE, LABEL_SIZE));
        }
        // shown while the fields are filled in
        Set<Component> cmpSet = krnl.getDatabase().getComponentSet();
        // The symbol goes into the drawing before the fields are filled, so the user sees it. It
        // is taken out again if the command is aborted.
        cmpSet.add(symbol);
        ui.updateUserInterface();
        try {
            String[] values = new String[s_fields.length];
            // The menu is rebuilt on every pass until "Done" is chosen or the dialog is aborted.
            for (;;) {
                CmdLineDialog dlg = ui.getCmdLineDialog();
                dlg.setUniqueName("kernel.cmds.AddDINTitleBlock-menu0"); //$NON-NLS-1$
                dlg.setPrompt(Messages.getString("kernel.cmds.AddDINTitleBlock.1")); //$NON-NLS-1$
                dlg.enableTextInput(false);
                for (int i = 0; i < s_choices.length; i++) {
                    // A checked choice marks a field that already has a value.
                    dlg.setChoiceChecked(dlg.addChoice(s_choices[i]), values[i] != null);
                }
                dlg.addSeparator();
                // "Done" is added after all field choices, and the check against s_choices.length
                // below relies on its index coming right after the last field.
                dlg.setDefaultChoice(dlg.addChoice("Done")); //$NON-NLS-1$
                // -2 means no choice was made. If neither listener call happens, the loop simply
                // shows the menu again.
                m_choice = -2;
                dlg.addListener(new CmdLineDialog.Listener() {
                    public void choiceSelected(int iChoice) {
                        m_choice = iChoice;
                        ui.disposeCmdLineDialog();
                    }

                    public void dialogAborted() {
                        m_choice = -1;
                        ui.disposeCmdLineDialog();
                    }
                });
                // m_choice is read as soon as this returns, so the listener must have set it by
                // then.
                ui.showCmdLineDialog(dlg);
                if (m_choice == -1) {
                    throw new CmdAbortedException();
                } else if (m_choice == s_choices.length) {
                    break;
                } else if (m_choice >= 0) {
                    String v = krnl.readString(Messages.getString("kernel.cmds.AddDINTitleBlock." + (10 + m_choice)), //$NON-NLS-1$
                        values[m_choice] == null ? "" : values[m_choice]); //$NON-NLS-1$
                    // An empty entry clears the field, and the field is then left out of the
                    // block.
                    values[m_choice] = v.isEmpty() ? null : v;
                }
            }
            // Values become texts only after "Done", so an abort never leaves filled-in texts
            // behind.
            for (int i = 0; i < s_fields.length; i++) {
                if (values[i] != null) {
                    double[] f = s_fields[i];
                    // The value is centred in the space below the label. For Title: y = 9 + (18 -
                    // 1.8 - 1 - 5) / 2 = 14.1.
                    double y = f[1] + (f[3] - f[1] - LABEL_SIZE - 1 - f[4]) / 2;
                    symbol.addPaperUnitsText(_text(values[i], f[0] + 1, y, f[4]));
                }
            }
        } catch (CmdAbortedException e) {
            // The preview symbol is removed and the abort passed on, so nothing of the block stays
            // in the drawing.
            cmpSet.remove(symbol);
            throw e;
        }
        // The symbol is already in the component set from the preview.
        m_comp = symbol;
        m_toString = Messages.getString("kernel.cmds.AddDINTitleBlock.2") + _point(plp); //$NON-NLS-1$
        System.out.println(this);
    }

    private static BasicStroke _stroke(double width) {
        // Butt caps and miter joins keep the lines ending exactly at the table coordinates.
        return new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    }

    /** Returns a text at (x, y) mm from the lower left corner of the block, size in mm. */
    private static AttributedText _text(String text, double x, double y, double size) {
        AttributedString as = new AttributedString(text);
        // TextAttribute.SIZE is in points, so the millimetre size is converted.
        as.addAttribute(TextAttribute.SIZE, Double.valueOf(size * PT_PER_MM));
        as.addAttribute(TextAttribute.FAMILY, "SansSerif"); //$NON-NLS-1$
        // The text is shifted by -WIDTH, like the shapes, to match the lower right origin.
        AttributedText t = new AttributedText(as, AffineTransform.getTranslateInstance(x - WIDTH, y));
        t.setDrawPaint(Color.BLACK);
        t.setFillPaint(Color.BLACK);
        return t;
    }
}
