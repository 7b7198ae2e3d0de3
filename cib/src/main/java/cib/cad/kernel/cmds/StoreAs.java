package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;

/**
 * Stores the drawing into a file asked for (see {@link Store}), which then
 * becomes the file of the drawing. Another existing file is overwritten only
 * when the user agrees.
 */
public class StoreAs extends CmdAdapter {

    private String m_toString = null;

    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel) ctx;
        File file = Store._readFile(krnl, false);
        // An existing file is overwritten without asking only when it is already the drawing's
        // file; declining aborts the command before anything is written.
        if (file.exists() && !file.equals(Store._getFile())
                && !krnl.readYesNo(file.getPath() + Messages.getString("kernel.cmds.StoreAs.0"), 1)) { //$NON-NLS-1$
            throw new CmdAbortedException();
        }
        // The description is set only after a successful write, so otherwise toString stays the
        // default.
        if (Store._write(krnl, file)) {
            m_toString = Messages.getString("kernel.cmds.StoreAs.1") + file.getPath(); //$NON-NLS-1$
            System.out.println(this);
        }
    }

    public String toString() {
        return (m_toString == null ? super.toString() : m_toString);
    }
}
