/*
 * Pops the newest entry of AttriSave's shared stack and makes it the default attributes. The
 * replaced defaults are kept so that undo can restore them and push the popped entry back.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

/**
 * Restores the default attributes saved last by {@link AttriSave}. Can be
 * undone (as the other changes of the default attributes).
 */
public class AttriRestore implements Cmd {

    /**
     * This is null when the stack was empty, which makes changesState false.
     */
    private Attributes m_restored = null;

    private Attributes m_previous = null;

    public void doCmd(Object ctx) throws CmdAbortedException {
        // With nothing saved, the command prints a message and returns without changing anything.
        if (AttriSave.s_saved.isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds.AttriRestore.0")); //$NON-NLS-1$
            return;
        }
        AttributeManager atm = ((Kernel) ctx).getDatabase().getAttributeManager();
        m_previous = atm.getDefaultAttributes();
        m_restored = AttriSave.s_saved.pop();
        atm.setDefaultAttributes(m_restored);
        System.out.println(this);
    }

    public void undoCmd(Object ctx) {
        ((Kernel) ctx).getDatabase().getAttributeManager().setDefaultAttributes(m_previous);
        // Undo puts the entry back on top, so a later AttriRestore would pop it again.
        AttriSave.s_saved.push(m_restored);
    }

    public void redoCmd(Object ctx) {
        // remove takes out the first occurrence of the entry wherever it lies in the stack, not
        // only at the top.
        AttriSave.s_saved.remove(m_restored);
        ((Kernel) ctx).getDatabase().getAttributeManager().setDefaultAttributes(m_restored);
    }

    public boolean changesState() {
        return m_restored != null;
    }

    public boolean isUndoable() {
        return true;
    }

    public String toString() {
        return Messages.getString("kernel.cmds.AttriRestore.1"); //$NON-NLS-1$
    }
}
