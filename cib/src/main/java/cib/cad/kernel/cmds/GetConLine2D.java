package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.Line2D;

/** The command ConLine: constructs an (endless) line and prints two of its points and its angle. */
public class GetConLine2D extends _GetCon {

    String _construct(Kernel krnl) throws CmdAbortedException {
        Line2D l = new Line2D.Double();
        krnl.getConstruction().line2D(null, l);
        // The angle is the direction from the first printed point to the second, taken from atan2
        // in radians. Points (0,0) and (1,1) give 45 degrees.
        return Messages.getString("kernel.cmds.GetConLine2D.0") + _point(l.getP1()) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.GetConLine2D.1") + _point(l.getP2()) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.GetConLine2D.2") //$NON-NLS-1$
            + _degrees(Math.atan2(l.getY2() - l.getY1(), l.getX2() - l.getX1()));
    }
}
