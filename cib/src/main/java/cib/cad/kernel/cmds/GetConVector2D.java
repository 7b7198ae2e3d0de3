/*
 * Asks the kernel's construction for a vector and returns its components, length and angle as one
 * message.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;

/** The command ConVector: constructs a vector and prints it, its length and angle. */
public class GetConVector2D extends _GetCon {

    String _construct(Kernel krnl) throws CmdAbortedException {
        Vector2D v = new Vector2D();
        krnl.getConstruction().vector2D(null, v, null, null);
        // The length is hypot(x, y) and the angle is atan2(y, x) in radians, handed to _degrees;
        // for example (3, 4) gives length 5 and about 0.927 radians.
        return Messages.getString("kernel.cmds.GetConVector2D.0") + Geo2D.formatCoordinate(v.getX()) + ' ' //$NON-NLS-1$
            + Geo2D.formatCoordinate(v.getY()) + Messages.getString("kernel.cmds.GetConVector2D.1") //$NON-NLS-1$
            + Geo2D.formatCoordinate(Math.hypot(v.getX(), v.getY())) + Messages.getString("kernel.cmds.GetConVector2D.2") //$NON-NLS-1$
            + _degrees(Math.atan2(v.getY(), v.getX()));
    }
}
