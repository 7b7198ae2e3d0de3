/*
 * Pops the newest construction state from ConSave's shared stack and hands it to the kernel's
 * construction.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/** Restores the construction settings saved last by {@link ConSave}. */
public class ConRestore extends CmdAdapter {

    public void doCmd(Object ctx) throws CmdAbortedException {
        // An empty stack prints a message and leaves the construction settings unchanged, since
        // pop would otherwise throw.
        if (ConSave.s_states.isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds.ConRestore.0")); //$NON-NLS-1$
            return;
        }
        ((Kernel) ctx).getConstruction().setState(ConSave.s_states.pop());
        System.out.println(this);
    }

    public String toString() {
        return Messages.getString("kernel.cmds.ConRestore.1"); //$NON-NLS-1$
    }
}
