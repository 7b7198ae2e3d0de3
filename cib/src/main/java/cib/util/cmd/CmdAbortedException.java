package cib.util.cmd;

/**
 * Thrown when a command, or an input it waits for, is aborted.
 */
public class CmdAbortedException extends Exception {

    /**
     * Fixed, so stored exceptions stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 0L;

    public CmdAbortedException() {
        super();
    }

    public CmdAbortedException(String message) {
        super(message);
    }
}
