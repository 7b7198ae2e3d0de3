/*
 * Supplies _Transform with a reflection at a line the user constructs, and with a result text that
 * starts with the count n.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

/**
 * Mirrors the selected components at an axis (a line through two points).
 */
public class Mirror extends _Transform {

    AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException {
        return _readReflection(krnl);
    }

    String _resultText(int n) {
        return n + Messages.getString("kernel.cmds.Mirror.2"); //$NON-NLS-1$
    }

    /** Reads the mirror axis. */
    static AffineTransform _readReflection(Kernel krnl) throws CmdAbortedException {
        Line2D l = new Line2D.Double();
        // Asks again until the two points lie farther apart than Geo2D.getEps(), because an axis
        // of zero length has no direction.
        for (;;) {
            krnl.getConstruction().line2D(Messages.getString("kernel.cmds.Mirror.0"), l); //$NON-NLS-1$
            double x = l.getX1(), y = l.getY1();
            double dx = l.getX2() - x, dy = l.getY2() - y, l2 = dx * dx + dy * dy;
            if (Math.sqrt(l2) > Geo2D.getEps()) {
                // c and s are the cosine and sine of twice the axis angle, and the translation
                // keeps the first point fixed; for example, the axis (0,0)-(1,1) gives c=0 and
                // s=1, which swaps x and y.
                double c = (dx * dx - dy * dy) / l2, s = 2 * dx * dy / l2;
                return new AffineTransform(c, s, s, -c, x - c * x - s * y, y - s * x + c * y);
            }
            System.err.println(Messages.getString("kernel.cmds.Mirror.1")); //$NON-NLS-1$
        }
    }
}
