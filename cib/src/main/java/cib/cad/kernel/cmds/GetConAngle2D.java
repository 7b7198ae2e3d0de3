package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

/** The command ConAngle: constructs (measures) an angle and prints it in degrees. */
public class GetConAngle2D extends _GetCon {

    /**
     * The angle comes in radians, and _degrees turns it into the printed form.
     */
    String _construct(Kernel krnl) throws CmdAbortedException {
        return Messages.getString("kernel.cmds.GetConAngle2D.0") + _degrees(krnl.getConstruction().angle2D(null)); //$NON-NLS-1$
    }
}
