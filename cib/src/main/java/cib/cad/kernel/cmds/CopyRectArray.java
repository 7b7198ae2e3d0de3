package cib.cad.kernel.cmds;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copies the selected components into a rectangular array of rows and
 * columns: the originals stay in the first row and column, the copies follow
 * at the row distance (along y) and the column distance (along x); negative
 * distances go down or left. The copies become the selection.
 */
public class CopyRectArray extends Copy {

    private String m_toString = null;

    protected void _copy(Object context, Map<Component, List<Component>> map) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        int rows, cols;
        for (;;) {
            rows = _readCount(krnl, Messages.getString("kernel.cmds.CopyRectArray.0")); //$NON-NLS-1$
            cols = _readCount(krnl, Messages.getString("kernel.cmds.CopyRectArray.1")); //$NON-NLS-1$
            // The product is taken as a long so large counts cannot overflow; a 1 x 1 array would
            // make no copies, so both counts are asked again.
            if ((long) rows * cols > 1) {
                break;
            }
            System.err.println(Messages.getString("kernel.cmds.CopyRectArray.2")); //$NON-NLS-1$
        }
        // A distance is asked for only when there is more than one row or column; otherwise it
        // stays 0.
        double dy = rows > 1 ? krnl.readDouble(Messages.getString("kernel.cmds.CopyRectArray.3")) : 0; //$NON-NLS-1$
        double dx = cols > 1 ? krnl.readDouble(Messages.getString("kernel.cmds.CopyRectArray.4")) : 0; //$NON-NLS-1$
        _notifyPreDoCopy();
        Set<Component> cmpSet = krnl.getDatabase().getComponentSet();
        // Iterates a snapshot of the selection, taken after _notifyPreDoCopy saved it.
        for (Component orig : new ArrayList<Component>(krnl.getDatabase().getSelectSet())) {
            List<Component> clones = new ArrayList<Component>();
            for (int r = 0; r < rows; r++) {
                // Row 0 starts at column 1 because cell (0, 0) is the original: 2 rows x 3 columns
                // gives 5 clones, at (dx,0), (2dx,0), (0,dy), (dx,dy), (2dx,dy).
                for (int c = r == 0 ? 1 : 0; c < cols; c++) {
                    Component clone = (Component) orig.clone();
                    clone.transformBy(AffineTransform.getTranslateInstance(c * dx, r * dy));
                    cmpSet.add(clone);
                    clones.add(clone);
                }
            }
            map.put(orig, clones);
        }
        // The count is of originals, not of clones.
        m_toString = map.size() + Messages.getString("kernel.cmds.CopyRectArray.5") + rows //$NON-NLS-1$
            + " x " + cols + Messages.getString("kernel.cmds.CopyRectArray.6"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(this);
    }

    /** Reads a number of rows or columns (a whole number of at least 1). */
    private static int _readCount(Kernel krnl, String prompt) throws CmdAbortedException {
        for (;;) {
            double n = krnl.readDouble(prompt);
            // Accepts whole numbers from 1 to Integer.MAX_VALUE; 0, 2.5 and NaN fail the checks
            // and are asked again.
            if (n >= 1 && n == Math.rint(n) && n <= Integer.MAX_VALUE) {
                return (int) n;
            }
            System.err.println(Messages.getString("kernel.cmds.CopyRectArray.7")); //$NON-NLS-1$
        }
    }

    public String toString() {
        // Before _copy has built the result text, the default text is used.
        return m_toString == null ? super.toString() : m_toString;
    }
}
