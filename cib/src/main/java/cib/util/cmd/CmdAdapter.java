package cib.util.cmd;

/**
 * Base of the commands that change no undoable state (menus, tool bars,
 * dialogs, exports): undo and redo do nothing, the command neither changes
 * the state nor can be undone. Subclasses implement <code>doCmd</code>.
 */
public abstract class CmdAdapter implements Cmd {

    public void undoCmd(Object ctx) {
    }

    public void redoCmd(Object ctx) {
    }

    /**
     * Together with isUndoable, this keeps the kernel from storing the command for undo or redo.
     */
    public boolean changesState() {
        return false;
    }

    public boolean isUndoable() {
        return false;
    }
}
