package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Rotates the selected components about a center by an angle.
 */
public class Rotate extends _Transform {

    AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException {
        return _readRotation(krnl);
    }

    String _resultText(int n) {
        return n + Messages.getString("kernel.cmds.Rotate.2"); //$NON-NLS-1$
    }

    /** Reads the center and the angle of the rotation. */
    static AffineTransform _readRotation(Kernel krnl) throws CmdAbortedException {
        Point2D c = new Point2D.Double();
        krnl.getConstruction().point2D(Messages.getString("kernel.cmds.Rotate.0"), c); //$NON-NLS-1$
        double angle = krnl.getConstruction().angle2D(Messages.getString("kernel.cmds.Rotate.1")); //$NON-NLS-1$
        // getRotateInstance takes the angle in radians and turns about c.
        return AffineTransform.getRotateInstance(angle, c.getX(), c.getY());
    }
}
