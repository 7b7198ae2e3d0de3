package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.Line2D;

/** The command ConLineSeg: constructs a line segment and prints its end points, length and angle. */
public class GetConLineSeg2D extends _GetCon {

    String _construct(Kernel krnl) throws CmdAbortedException {
        Line2D l = new Line2D.Double();
        krnl.getConstruction().lineSeg2D(null, l);
        // dx and dy feed both the length and the angle. A segment from (0,0) to (3,4) has length 5
        // and an angle of about 53.13 degrees.
        double dx = l.getX2() - l.getX1(), dy = l.getY2() - l.getY1();
        return Messages.getString("kernel.cmds.GetConLineSeg2D.0") + _point(l.getP1()) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.GetConLineSeg2D.1") + _point(l.getP2()) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.GetConLineSeg2D.2") + Geo2D.formatCoordinate(Math.hypot(dx, dy)) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.GetConLineSeg2D.3") + _degrees(Math.atan2(dy, dx)); //$NON-NLS-1$
    }
}
