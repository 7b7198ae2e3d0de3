/*
 * Reads two opposite corners and adds the closed four-line path they span through the inherited
 * _add helper. A RectangleRubberBand anchored at the first corner stays open only while the second
 * corner is read.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.comp.ComponentPath2D;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.cmds.util.RectangleRubberBand;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;

/**
 * Adds an axis-parallel rectangle, a closed <code>ComponentPath2D</code> of four
 * lines, given by two opposite corners.
 */
public class AddRectangle extends _AddComponent {

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Point2D p1 = krnl.readPoint(Messages.getString("kernel.cmds.AddRectangle.0")); //$NON-NLS-1$
        Point2D p2;
        RectangleRubberBand rb = new RectangleRubberBand(krnl, p1);
        try {
            p2 = krnl.readPoint(Messages.getString("kernel.cmds.AddRectangle.1")); //$NON-NLS-1$
        } finally {
            // Closing in finally also removes the rubber band when reading the second point is
            // aborted with CmdAbortedException.
            rb.close();
        }
        // Rejects corners whose x or y differ by less than Geo2D.getEps(). For example, (0,0) and
        // (5,0) fail on y, since no zero-height rectangle is added.
        if (Math.abs(p2.getX() - p1.getX()) < Geo2D.getEps() || Math.abs(p2.getY() - p1.getY()) < Geo2D.getEps()) {
            System.err.println(Messages.getString("kernel.cmds.AddRectangle.2")); //$NON-NLS-1$
            return;
        }
        ComponentPath2D path = new ComponentPath2D();
        // The path runs p1, (x2,y1), p2, (x1,y2) and back to p1, so the last lineTo closes it.
        path.moveTo(p1.getX(), p1.getY());
        path.lineTo(p2.getX(), p1.getY());
        path.lineTo(p2.getX(), p2.getY());
        path.lineTo(p1.getX(), p2.getY());
        path.lineTo(p1.getX(), p1.getY());
        _add(krnl, path, Messages.getString("kernel.cmds.AddRectangle.3") + _point(p1) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.AddRectangle.4") + _point(p2)); //$NON-NLS-1$
    }
}
