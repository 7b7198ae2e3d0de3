package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

/**
 * The command ConArc: constructs an arc and prints its centre, radius, start
 * and sweep angle (counterclockwise positive), or that the points gave none.
 */
public class GetConArc2D extends _GetCon {

    /**
     * The width of the arc's frame is its diameter, so half of it is printed as the radius. Start
     * and extent are negated to count counterclockwise, so an extent of -90 is printed as 90
     * degrees.
     */
    String _construct(Kernel krnl) throws CmdAbortedException {
        Arc2D a = new Arc2D.Double();
        krnl.getConstruction().arc2D(null, a);
        // A width of zero or less means the points gave no arc, and only that message is returned.
        if (a.getWidth() <= 0) {
            return Messages.getString("kernel.cmds.GetConArc2D.0"); //$NON-NLS-1$
        }
        // Arc2D angles run clockwise in the model (y up)
        return Messages.getString("kernel.cmds.GetConArc2D.1") //$NON-NLS-1$
            + _point(new Point2D.Double(a.getCenterX(), a.getCenterY()))
            + Messages.getString("kernel.cmds.GetConArc2D.2") + Geo2D.formatCoordinate(0.5 * a.getWidth()) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.GetConArc2D.3") + _degrees(Math.toRadians(-a.getAngleStart())) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.GetConArc2D.4") + _degrees(Math.toRadians(-a.getAngleExtent())); //$NON-NLS-1$
    }
}
