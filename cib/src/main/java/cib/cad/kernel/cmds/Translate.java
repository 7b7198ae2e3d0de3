package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Vector2D;

import java.awt.geom.AffineTransform;

/**
 * Translates the selected components by a vector (typed, or from two points).
 */
public class Translate extends _Transform {

    AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException {
        return _readTranslation(krnl);
    }

    String _resultText(int n) {
        return n + Messages.getString("kernel.cmds.Translate.1"); //$NON-NLS-1$
    }

    /** Reads the translation vector. */
    static AffineTransform _readTranslation(Kernel krnl) throws CmdAbortedException {
        Vector2D v = new Vector2D();
        krnl.getConstruction().vector2D(Messages.getString("kernel.cmds.Translate.0"), v, null, null); //$NON-NLS-1$
        // The vector read becomes a pure translation, e.g. (3, -2) adds 3 to every x and -2 to
        // every y.
        return AffineTransform.getTranslateInstance(v.getX(), v.getY());
    }
}
