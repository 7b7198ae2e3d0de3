package cib.cad.kernel.cmds;

import cib.cad.db.comp.ComponentArc2D;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

/**
 * Adds an arc (<code>ComponentArc2D</code>) constructed by three points,
 * circle and angles ... to the drawing. The component keeps the start point,
 * the middle point and the end point of the arc.
 */
public class AddArc extends _AddComponent {

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Arc2D a = new Arc2D.Double();
        krnl.getConstruction().arc2D(Messages.getString("kernel.cmds.AddArc.0"), a); //$NON-NLS-1$
        // A zero-width or zero-extent arc has no distinct start, middle and end points, so nothing
        // is added.
        if (a.getWidth() <= 0 || a.getAngleExtent() == 0) {
            System.err.println(Messages.getString("kernel.cmds.AddArc.1")); //$NON-NLS-1$
            return;
        }
        // the middle point, as Arc2D computes its start and end point
        double angle = Math.toRadians(-(a.getAngleStart() + a.getAngleExtent() / 2));
        // Width scales x and height scales y, so the point also lies on elliptic arcs.
        Point2D mp = new Point2D.Double(a.getCenterX() + Math.cos(angle) * a.getWidth() / 2,
            a.getCenterY() + Math.sin(angle) * a.getHeight() / 2);
        Point2D sp = a.getStartPoint();
        Point2D ep = a.getEndPoint();
        _add(krnl, new ComponentArc2D(sp, mp, ep), Messages.getString("kernel.cmds.AddArc.2") + _point(sp) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.AddArc.3") + _point(mp) + Messages.getString("kernel.cmds.AddArc.4") + _point(ep)); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
