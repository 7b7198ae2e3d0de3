package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;

/**
 * Copies the selected components mirrored as by {@link Mirror}; the copies become the selection.
 */
public class CopyMirror extends _CopyTransform {

    /**
     * The reflection is read exactly as Mirror reads it, so both commands prompt alike.
     */
    AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException {
        return Mirror._readReflection(krnl);
    }

    /**
     * Puts the number n before the localized result text.
     */
    String _resultText(int n) {
        return n + Messages.getString("kernel.cmds.CopyMirror.0"); //$NON-NLS-1$
    }
}
