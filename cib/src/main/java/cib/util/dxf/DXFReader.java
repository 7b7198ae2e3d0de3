package cib.util.dxf;

import cib.util.dxf.interpreter.DXFParser;
import cib.util.dxf.interpreter.ParseException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an ASCII DXF stream and reports its sections, blocks and records to the
 * {@link ContentHandler}s added (see there for the order of the calls).
 */
public class DXFReader {

    /**
     * Handlers are called in the order added, each event going to all of them before the parser
     * reads on.
     */
    private final List<ContentHandler> m_handlers = new ArrayList<ContentHandler>();

    /** Adds a handler to be called while parsing. */
    public void addContentHandler(ContentHandler handler) {
        m_handlers.add(handler);
    }

    /**
     * Parses the DXF stream <code>in</code>.
     * @throws ParseException the stream is no valid DXF (the message tells the line)
     * @throws QuitDXFParserException a handler stopped the parsing
     */
    public void parse(Reader in) throws IOException,ParseException,QuitDXFParserException {
        // A new parser per call, so no parser state is carried from one stream to the next.
        new DXFParser(in,m_handlers).parse();
    }
}
