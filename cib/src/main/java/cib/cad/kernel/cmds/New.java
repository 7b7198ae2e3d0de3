package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

/**
 * Begins a new, empty drawing in place of the drawing, after offering to
 * store its changes (see {@link Store}). The attributes defined and the
 * coordinate settings stay. The new drawing has no file yet. The kernel's
 * listeners are told before and after (loadStarts, loadEnds). Clears the undo
 * history.
 */
public class New implements Cmd {

    private boolean m_done = false;

    public void doCmd(Object ctx) throws CmdAbortedException {
        Kernel krnl = (Kernel) ctx;
        // Changes are offered for storing before anything is replaced.
        Store._storeChanges(krnl);
        // The finally block pairs fireLoadEnds with fireLoadStarts even if setDatabase throws.
        krnl.fireLoadStarts();
        try {
            krnl.setDatabase(new Database());
        } finally {
            krnl.fireLoadEnds();
        }
        Store._setFile(krnl, null);
        // Set only after the drawing was replaced, so changesState is false if anything before
        // throws.
        m_done = true;
        System.out.println(this);
    }

    public void undoCmd(Object ctx) {
    }

    public void redoCmd(Object ctx) {
    }

    public boolean changesState() {
        return m_done;
    }

    public boolean isUndoable() {
        return false;
    }

    public String toString() {
        // The same text is returned whether or not the command ran.
        return Messages.getString("kernel.cmds.New.0"); //$NON-NLS-1$
    }
}
