package cib.cad.kernel.cmds;

import cib.cad.db.comp.ComponentPath2D;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.cmds.util.CubicCurveRubberBand;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.Point2D;

/**
 * Adds a cubic Bezier curve, a <code>ComponentPath2D</code> of one cubic
 * segment: start point, end point, then the control point of the start and
 * the control point of the end (typed relative coordinates of a control
 * point refer to its end of the curve).
 */
public class AddBezierCurve extends _AddComponent {

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Point2D sp = krnl.readPoint(Messages.getString("kernel.cmds.AddBezierCurve.0")); //$NON-NLS-1$
        Point2D ep, c1, c2;
        // The rubber band shows the curve while the points are read; finally closes it even when a
        // read is aborted.
        CubicCurveRubberBand rb = new CubicCurveRubberBand(krnl, sp);
        try {
            ep = krnl.readPoint(Messages.getString("kernel.cmds.AddBezierCurve.1")); //$NON-NLS-1$
            rb.setP4(ep);
            // Relative coordinates typed for the start's control point refer to the start point.
            ConPoint2D.setRelCoord(sp);
            c1 = krnl.readPoint(Messages.getString("kernel.cmds.AddBezierCurve.2")); //$NON-NLS-1$
            rb.setP2(c1);
            // Relative coordinates typed for the end's control point refer to the end point.
            ConPoint2D.setRelCoord(ep);
            c2 = krnl.readPoint(Messages.getString("kernel.cmds.AddBezierCurve.3")); //$NON-NLS-1$
        } finally {
            rb.close();
        }
        ComponentPath2D path = new ComponentPath2D();
        path.moveTo(sp.getX(), sp.getY());
        // cubicTo takes the start's control point, the end's control point, then the end point,
        // which is why the order is c1, c2, ep.
        path.cubicTo(c1.getX(), c1.getY(), c2.getX(), c2.getY(), ep.getX(), ep.getY());
        _add(krnl, path, Messages.getString("kernel.cmds.AddBezierCurve.4") + _point(sp) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.AddBezierCurve.5") + _point(ep)); //$NON-NLS-1$
    }
}
