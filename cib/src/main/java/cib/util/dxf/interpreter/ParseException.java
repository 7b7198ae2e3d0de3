package cib.util.dxf.interpreter;

/**
 * Thrown by the {@link DXFParser} when a DXF stream violates the DXF syntax.
 * The message tells the line and the expected token.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 0L;

    /** constructor
     * @param msg message
     */
    public ParseException(String msg) {
        // Checked, unlike QuitDXFParserException, so callers of parse must handle syntax errors.
        super(msg);
    }
}
