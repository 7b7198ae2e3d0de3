package cib.cad.kernel.interpreter;

/**
 * Thrown by the {@link CmdLineInterpreter} when the input cannot be split
 * into tokens (an unterminated string literal or parenthesis) or cannot be read.
 */
public class TokenMgrError extends Error {

    private static final long serialVersionUID = 0L;

    /**
     * An Error, so no throws clause is needed; callers that must report bad input catch it.
     */
    public TokenMgrError(String message) {
        super(message);
    }
}
