/*
 * Reads a circle from the kernel's construction into an Ellipse2D and turns it into a centre and a
 * radius. It then adds a ComponentCircle2D through _add, with a text naming both; a radius below
 * Geo2D's tolerance prints a message and adds nothing.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.comp.ComponentCircle2D;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * Adds a circle (<code>ComponentCircle2D</code>) constructed by centre and
 * radius, three points, tangents ... to the drawing.
 */
public class AddCircle extends _AddComponent {

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Ellipse2D e = new Ellipse2D.Double();
        krnl.getConstruction().circle2D(Messages.getString("kernel.cmds.AddCircle.0"), e); //$NON-NLS-1$
        // Only the width is read, so the height plays no part: a width of 10 gives radius 5.
        double r = e.getWidth() / 2;
        if (r < Geo2D.getEps()) {
            System.err.println(Messages.getString("kernel.cmds.AddCircle.1")); //$NON-NLS-1$
            return;
        }
        Point2D c = new Point2D.Double(e.getCenterX(), e.getCenterY());
        _add(krnl, new ComponentCircle2D(c, r), Messages.getString("kernel.cmds.AddCircle.2") + _point(c) //$NON-NLS-1$
            + Messages.getString("kernel.cmds.AddCircle.3") + Geo2D.formatCoordinate(r)); //$NON-NLS-1$
    }
}
