package cib.cad.kernel.cmds;

import cib.cad.db.att.Attributes;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Saves the default attributes (those new components get) on a stack, so
 * that e.g. a macro may change them and restore them at its end with
 * {@link AttriRestore}.
 */
public class AttriSave extends CmdAdapter {

    /** The default attributes saved, the last on top. */
    static final Deque<Attributes> s_saved = new ArrayDeque<Attributes>();

    public void doCmd(Object ctx) throws CmdAbortedException {
        // A clone is pushed, so later changes to the default attributes do not alter the saved
        // copy.
        s_saved.push((Attributes) ((Kernel) ctx).getDatabase().getAttributeManager().getDefaultAttributes().clone());
        System.out.println(this);
    }

    /**
     * Saving is not undoable itself, and the stack is static, shared by all commands of the
     * kernel.
     */
    public String toString() {
        return Messages.getString("kernel.cmds.AttriSave.0"); //$NON-NLS-1$
    }
}
