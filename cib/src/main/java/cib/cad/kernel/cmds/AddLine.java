package cib.cad.kernel.cmds;

import cib.cad.db.comp.ComponentLine2D;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.Line2D;

/**
 * Adds a line (<code>ComponentLine2D</code>) constructed as a line segment
 * (start and end point, picked, tangent ...) to the drawing.
 */
public class AddLine extends _AddComponent {

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Line2D l = new Line2D.Double();
        // lineSeg2D fills in l with the constructed segment.
        krnl.getConstruction().lineSeg2D(Messages.getString("kernel.cmds.AddLine.0"), l); //$NON-NLS-1$
        // A segment shorter than the tolerance is reported and no line is added.
        if (l.getP1().distance(l.getP2()) < Geo2D.getEps()) {
            System.err.println(Messages.getString("kernel.cmds.AddLine.1")); //$NON-NLS-1$
            return;
        }
        _add(krnl, new ComponentLine2D(l), Messages.getString("kernel.cmds.AddLine.2") + _point(l.getP1()) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.AddLine.3") + _point(l.getP2())); //$NON-NLS-1$
    }
}
