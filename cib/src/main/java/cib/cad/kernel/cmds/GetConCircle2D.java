/*
 * Asks the kernel's construction for a circle, which it fills into an Ellipse2D, and returns text
 * with the circle's centre and radius.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/** The command ConCircle: constructs a circle and prints its centre and radius. */
public class GetConCircle2D extends _GetCon {

    String _construct(Kernel krnl) throws CmdAbortedException {
        Ellipse2D e = new Ellipse2D.Double();
        krnl.getConstruction().circle2D(null, e);
        // The radius is half the bounding width; e.g. a width of 10 gives a radius of 5.
        return Messages.getString("kernel.cmds.GetConCircle2D.0") //$NON-NLS-1$
            + _point(new Point2D.Double(e.getCenterX(), e.getCenterY()))
            + Messages.getString("kernel.cmds.GetConCircle2D.1") + Geo2D.formatCoordinate(0.5 * e.getWidth()); //$NON-NLS-1$
    }
}
