/*
 * Unregisters the command name typed by the user, trimmed of surrounding blanks, from the kernel.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Unregisters a command name.
 */
public class RemoveCmd extends CmdAdapter {

    private String m_toString = null;

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        String name = krnl.readString(Messages.getString("kernel.cmds.RemoveCmd.0")).trim(); //$NON-NLS-1$
        // A null result from removeCmd means no command had that name; the command then prints a
        // message and leaves m_toString null.
        if (krnl.removeCmd(name) == null) {
            System.err.println(Messages.getString("kernel.cmds.RemoveCmd.1") + name); //$NON-NLS-1$
            return;
        }
        m_toString = name + Messages.getString("kernel.cmds.RemoveCmd.2"); //$NON-NLS-1$
        System.out.println(this);
    }

    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }
}
