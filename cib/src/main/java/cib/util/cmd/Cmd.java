package cib.util.cmd;

/**
 * A command of the CAD system. The kernel runs it with <code>doCmd</code>,
 * keeps it for undo and redo when it is undoable and changes the state,
 * and shows its <code>toString()</code> as its description.
 */
public interface Cmd {

    /**
     * Performs the command.
     * @param ctx the context, usually the kernel
     * @throws CmdAbortedException if the command was aborted
     */
    void doCmd(Object ctx) throws CmdAbortedException;

    /** Undoes the effect of <code>doCmd</code>. */
    void undoCmd(Object ctx);

    /** Restores the effect of <code>doCmd</code> after <code>undoCmd</code>. */
    void redoCmd(Object ctx);

    /** Returns true if the command changed the state of the system. */
    boolean changesState();

    /** Returns true if the command can be undone. */
    boolean isUndoable();
}
