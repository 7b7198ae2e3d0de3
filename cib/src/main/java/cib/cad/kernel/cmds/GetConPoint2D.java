package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.Point2D;

/** The command ConPoint: constructs a point and prints its coordinates. */
public class GetConPoint2D extends _GetCon {

    String _construct(Kernel krnl) throws CmdAbortedException {
        // The construction fills in this point, which starts as (0,0).
        Point2D p = new Point2D.Double();
        krnl.getConstruction().point2D(null, p);
        return Messages.getString("kernel.cmds.GetConPoint2D.0") + _point(p); //$NON-NLS-1$
    }
}
