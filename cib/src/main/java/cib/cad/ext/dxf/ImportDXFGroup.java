/*
 * Imports a DXF file as a single placement group in four steps. First it asks for the coordinate
 * unit, the file and a point. It then adds an empty group to the database and opens it in the
 * kernel around the shared _import call, taking the group out again if the import fails. Finally
 * it moves the group by the point and records the group as the command's only added component.
 * _import notes the open group count on entry, so its own cleanup closes only groups opened during
 * the import, and the closeGroup here closes this one.
 */
package cib.cad.ext.dxf;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The command AddDXFGroup: asks for the unit of the DXF coordinates (the drawing's natural unit,
 * mm, cm, m or inch), a DXF file and a point, and imports the file as one group whose DXF origin
 * lies at that point.
 */
public class ImportDXFGroup extends ImportDXF {

    /**
     * Parallel to MM_PER_UNIT: the chosen index selects both the label and its millimetres per DXF
     * unit.
     */
    private static final String[] UNITS = { "unit","mm","cm","m","inch" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    private static final double[] MM_PER_UNIT = { Double.NaN,1,10,1000,25.4 };

    private Object m_input = null;

    @Override
    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel)ctx;
        // Choosing "cm" (index 2) gives mm = 10 and new DXFImporter(10); "unit" (index 0) gives
        // NaN and the no-argument importer.
        double mm = MM_PER_UNIT[_readUnit(krnl)];
        File file = krnl.readFile(new DXFFile(Messages.getString("ext.dxf.ImportDXFGroup.1"),true)); //$NON-NLS-1$
        Point2D p = krnl.readPoint(Messages.getString("ext.dxf.ImportDXFGroup.2")); //$NON-NLS-1$
        Database db = krnl.getDatabase();
        ComponentGroup group = new ComponentGroup(ComponentGroup.PLACEMENT);
        // The group is built with the DXF origin at the drawing origin, so the later translation
        // alone positions it.
        group.setPlacementPoint(new Point2D.Double());
        db.getComponentSet().add(group);
        DXFImporter importer = Double.isNaN(mm) ? new DXFImporter() : new DXFImporter(mm);
        List<Component> comps = null;
        krnl.openGroup(group,true);
        try {
            comps = _import(krnl,importer,file);
        }
        finally {
            krnl.closeGroup();
            // comps is still null here when _import returned null or threw, for example when the
            // user cancelled.
            if( comps == null )
                db.getComponentSet().remove(group);
        }
        if( comps == null )
            return;
        // Moves the group, and so the DXF origin, from (0,0) to the picked point.
        group.transformBy(AffineTransform.getTranslateInstance(p.getX(),p.getY()));
        // Passing only the group means undo and redo remove and restore it as one component, while
        // _done still records its members' layers.
        _done(db,Collections.<Component>singletonList(group),importer,file);
    }

    // Returns the index of the unit chosen
    private int _readUnit(Kernel krnl) throws CmdAbortedException {
        final UserInterface ui = krnl.getUserInterface();
        CmdLineDialog dlg = ui.getCmdLineDialog();
        dlg.setUniqueName("ext.dxf.ImportDXFGroup-menu0"); //$NON-NLS-1$
        dlg.setPrompt(Messages.getString("ext.dxf.ImportDXFGroup.0")); //$NON-NLS-1$
        dlg.enableTextInput(false);
        dlg.enableDigitize(0);
        for( String unit : UNITS )
            dlg.addChoice(unit);
        dlg.setDefaultChoice(0);
        dlg.addListener(new CmdLineDialog.Listener() {
            @Override
            public void choiceSelected(int iChoice) {
                m_input = Integer.valueOf(iChoice);
                ui.disposeCmdLineDialog();
            }
            @Override
            public void dialogAborted() {
                m_input = new CmdAbortedException();
                ui.disposeCmdLineDialog();
            }
        });
        // Cleared so that a choice left from an earlier run cannot end the loop at once.
        m_input = null;
        // The dialog is shown again until a listener stores either the chosen index or a
        // cancellation.
        while( m_input == null )
            ui.showCmdLineDialog(dlg);
        if( m_input instanceof CmdAbortedException )
            throw (CmdAbortedException)m_input;
        return ((Integer)m_input).intValue();
    }
}
