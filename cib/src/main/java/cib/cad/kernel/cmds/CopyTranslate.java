package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;

/**
 * Copies the selected components translated as by {@link Translate}; the copies become the selection.
 */
public class CopyTranslate extends _CopyTransform {

    /**
     * The translation is read exactly as Translate reads it, so both commands prompt alike.
     */
    AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException {
        return Translate._readTranslation(krnl);
    }

    /**
     * Puts the number n before the localized result text.
     */
    String _resultText(int n) {
        return n + Messages.getString("kernel.cmds.CopyTranslate.0"); //$NON-NLS-1$
    }
}
