/*
 * Scales the selected components about a center point as a _Transform command. _readTransform
 * supplies the affine transform, and _resultText supplies the report for n components.
 * _readScaling reads the center first and then a factor, and repeats the factor prompt until the
 * factor exceeds Geo2D's epsilon.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.kernel.constr.ConScale2D;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Scales the selected components about a center by a factor.
 */
public class Scale extends _Transform {

    AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException {
        return _readScaling(krnl);
    }

    String _resultText(int n) {
        return n + Messages.getString("kernel.cmds.Scale.3"); //$NON-NLS-1$
    }

    /** Reads the center and the (positive) factor of the scaling. */
    static AffineTransform _readScaling(Kernel krnl) throws CmdAbortedException {
        Point2D c = new Point2D.Double();
        krnl.getConstruction().point2D(Messages.getString("kernel.cmds.Scale.0"), c); //$NON-NLS-1$
        double f;
        // Zero, negative and tiny factors would collapse or mirror the components, so they print a
        // message and the factor is read again.
        while ((f = _readFactor(krnl)) <= Geo2D.getEps()) {
            System.err.println(Messages.getString("kernel.cmds.Scale.2")); //$NON-NLS-1$
        }
        // Moves the center to the origin, scales, and moves it back, so p maps to c + f(p − c).
        // For example, with c = (1, 1), f = 2 and p = (2, 1), the result is (3, 1).
        AffineTransform at = AffineTransform.getTranslateInstance(c.getX(), c.getY());
        at.scale(f, f);
        at.translate(-c.getX(), -c.getY());
        return at;
    }

    private static double _readFactor(Kernel krnl) throws CmdAbortedException {
        final ConScale2D con = new ConScale2D(krnl);
        // A one-element array lets the anonymous listener write the result. NaN marks that no
        // scale was constructed, which means the dialog was aborted.
        final double[] f = { Double.NaN };
        con.setPrompt(Messages.getString("kernel.cmds.Scale.1")); //$NON-NLS-1$
        con.addListener(new ConScale2D.Listener() {
            public void scaleConstructed(double scale) {
                f[0] = scale;
                con.dispose();
            }

            public void dialogAborted() {
                con.dispose();
            }
        });
        con.show();
        if (Double.isNaN(f[0])) {
            throw new CmdAbortedException();
        }
        return f[0];
    }
}
