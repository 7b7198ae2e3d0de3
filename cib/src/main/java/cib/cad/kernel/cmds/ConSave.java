package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Saves the construction settings (relative or absolute coordinates,
 * orthogonal or angular lines) on a stack, so that e.g. a macro may change
 * them and restore them at its end with {@link ConRestore}.
 */
public class ConSave extends CmdAdapter {

    /** The settings saved, the last on top. */
    static final Deque<Integer> s_states = new ArrayDeque<Integer>();

    public void doCmd(Object ctx) throws CmdAbortedException {
        // The stack is static, shared by every ConSave and ConRestore. It grows with each save
        // that no restore matches.
        s_states.push(((Kernel) ctx).getConstruction().getState());
        System.out.println(this);
    }

    public String toString() {
        return Messages.getString("kernel.cmds.ConSave.0"); //$NON-NLS-1$
    }
}
