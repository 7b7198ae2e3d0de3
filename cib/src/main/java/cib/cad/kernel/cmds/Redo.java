package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAdapter;

/**
 * Redoes the last command undone (the kernel's redo history). It does not change
 * the state itself, so the histories stay as the kernel left them.
 */
public class Redo extends CmdAdapter {

    private String m_toString = null;

    public void doCmd(Object context) {
        // redo returns the command redone, or null when the redo history is empty.
        Cmd cmd = ((Kernel) context).redo();
        if (cmd == null) {
            System.err.println(Messages.getString("kernel.cmds.Redo.0")); //$NON-NLS-1$
            return;
        }
        // Set only on success, so a failed redo keeps the default toString.
        m_toString = Messages.getString("kernel.cmds.Redo.1") + cmd; //$NON-NLS-1$
        System.out.println(this);
    }

    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }
}
