package cib.util.dxf;

/**
 * Thrown by a content handler (or by {@link Attributes} on a missing or bad group) to stop
 * the parsing of a DXF file; {@link DXFReader#parse} passes it on to its caller.
 */
public class QuitDXFParserException extends RuntimeException {

    private static final long serialVersionUID = 0L;

    /** constructor */
    public QuitDXFParserException() {
    }

    /** constructor
     * @param msg message
     */
    public QuitDXFParserException(String msg) {
        // Unchecked, so handlers can throw it through ContentHandler methods that declare no
        // exceptions.
        super(msg);
    }
}
