package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;

/**
 * Copies the selected components scaled as by {@link Scale}; the copies become the selection.
 */
public class CopyScale extends _CopyTransform {

    /**
     * The scaling is read exactly as Scale reads it, so both commands prompt alike.
     */
    AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException {
        return Scale._readScaling(krnl);
    }

    /**
     * Puts the number n before the localized result text.
     */
    String _resultText(int n) {
        return n + Messages.getString("kernel.cmds.CopyScale.0"); //$NON-NLS-1$
    }
}
