package cib.cad.kernel.interpreter;

/**
 * Thrown by the {@link CmdLineInterpreter} when the input violates the
 * command line syntax (<code>command argument ... ;</code>).
 * The message tells the line.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 0L;

    /**
     * The message carries the line where the offending command starts.
     */
    public ParseException(String message) {
        super(message);
    }
}
