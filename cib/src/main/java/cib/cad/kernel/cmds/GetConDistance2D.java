package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

/** The command ConDistance: constructs (measures) a distance and prints it. */
public class GetConDistance2D extends _GetCon {

    String _construct(Kernel krnl) throws CmdAbortedException {
        // The distance is formatted with Geo2D.formatCoordinate, as lengths are in the other Con
        // commands.
        return Messages.getString("kernel.cmds.GetConDistance2D.0") //$NON-NLS-1$
            + Geo2D.formatCoordinate(krnl.getConstruction().distance2D(null));
    }
}
