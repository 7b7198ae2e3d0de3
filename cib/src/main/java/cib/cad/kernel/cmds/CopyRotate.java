package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;

/**
 * Copies the selected components rotated as by {@link Rotate}; the copies become the selection.
 */
public class CopyRotate extends _CopyTransform {

    /**
     * The rotation is read exactly as Rotate reads it, so both commands prompt alike.
     */
    AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException {
        return Rotate._readRotation(krnl);
    }

    /**
     * Puts the number n before the localized result text.
     */
    String _resultText(int n) {
        return n + Messages.getString("kernel.cmds.CopyRotate.0"); //$NON-NLS-1$
    }
}
