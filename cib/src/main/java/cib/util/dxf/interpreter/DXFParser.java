package cib.util.dxf.interpreter;

import cib.cad.lang.Messages;
import cib.util.dxf.AttributesAdapter;
import cib.util.dxf.ContentHandler;
import cib.util.dxf.GroupCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Parser of ASCII DXF streams. Reads the (group code, value) line pairs, classifies them by the
 * token kinds of {@link DXFParserConstants} (code 0: TOKEN_0, code 9: TOKEN_9, code 2: TOKEN_X,
 * others: GROUP_CODE; values: the keywords or TEXT) and reports the structure
 * <pre>
 * file    := { 0 SECTION 2 name body 0 ENDSEC } [ 0 EOF ]
 * HEADER  := { 9 $VAR groups }
 * TABLES  := { 0 TABLE groups records 0 ENDTAB groups }
 * BLOCKS  := { 0 BLOCK groups records 0 ENDBLK groups }
 * other   := records          record := 0 TYPE groups
 * </pre>
 * to {@link ContentHandler}s as described there. Group 999 (comment) is skipped.
 */
public class DXFParser implements DXFParserConstants {

    // the keywords in the order of their token kinds, from SEC_START on
    private static final String[] s_keywords = { "SECTION","ENDSEC","EOF","HEADER","CLASSES", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        "TABLES","BLOCKS","ENTITIES","OBJECTS","THUMBNAILIMAGE","BLOCK","ENDBLK","TABLE","ENDTAB" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

    private final BufferedReader m_in;
    private final List<ContentHandler> m_handlers;
    /**
     * A group takes two lines, so m_line, the line of a group code, is always odd.
     */
    private int m_read = 0;         // lines read
    private int m_line;             // line of the current group code
    private int m_codeKind;         // TOKEN_0, TOKEN_9, TOKEN_X, GROUP_CODE or EOF
    private int m_valueKind;        // a keyword kind or TEXT
    private GroupCode m_code;
    private String m_value;

    /** Creates a parser reading <code>in</code> and reporting to <code>handlers</code>. */
    public DXFParser(Reader in,List<ContentHandler> handlers) {
        m_in = new BufferedReader(in);
        m_handlers = handlers;
    }

    /**
     * Parses the whole stream.
     * @throws ParseException the stream is no DXF
     * @throws cib.util.dxf.QuitDXFParserException a handler stopped the parsing
     */
    public void parse() throws IOException,ParseException {
        // One group is always read ahead. Each step inspects the kinds of the current group and
        // calls _next() to consume it.
        _next();
        // Groups before the first SECTION end this loop and go to the EOF check below.
        while( m_codeKind == TOKEN_0 && m_valueKind == SEC_START ) {
            _next();
            if( m_codeKind != TOKEN_X )
                throw _error(m_line,TOKEN_X);
            String section = m_value;
            int kind = m_valueKind;
            for( ContentHandler h : m_handlers )
                h.startSection(section);
            _next();
            if( kind == S_HEADER )
                _header();
            else if( kind == S_TABLES || kind == S_BLOCKS ) {
                // Skips the groups between the section name and the first TABLE or BLOCK.
                _groups(null,false);
                while( m_codeKind == TOKEN_0 && m_valueKind == (kind == S_TABLES ? TABLE_START : BLK_START) )
                    _container(kind == S_BLOCKS);
            }
            else
                _records(SEC_END);
            _expect(SEC_END);
            for( ContentHandler h : m_handlers )
                h.endSection(section);
            _next();
        }
        // Nothing after 0 EOF is read; a stream that just ends without it is accepted too.
        if( m_codeKind != EOF )
            _expect(FILE_EOF);
    }

    // HEADER: each variable becomes an element named like the variable
    private void _header() throws IOException,ParseException {
        // Groups before the first group 9 are dropped. Inside a variable, header=true makes the
        // next group 9 end it.
        _groups(null,true);
        while( m_codeKind == TOKEN_9 ) {
            String name = m_value;
            AttributesAdapter atts = new AttributesAdapter();
            // The element's first group is the 9 holding the variable name, just as an entity's
            // first group is its 0.
            atts.add(m_code,name);
            _next();
            _groups(atts,true);
            for( ContentHandler h : m_handlers )
                h.startElement(name,atts);
            for( ContentHandler h : m_handlers )
                h.endElement(name);
        }
    }

    // TABLE ... ENDTAB or BLOCK ... ENDBLK; only blocks are reported themselves
    private void _container(boolean block) throws IOException,ParseException {
        AttributesAdapter atts = new AttributesAdapter();
        atts.add(m_code,m_value);
        _next();
        _groups(atts,false);
        // Tables are consumed only for structure; their entries are reported as records by
        // _records.
        String name = atts.getValue(GroupCode.GC2,""); //$NON-NLS-1$
        if( block )
            for( ContentHandler h : m_handlers )
                h.startBlock(name,atts);
        _records(block ? BLK_END : TABLE_END);
        AttributesAdapter endAtts = new AttributesAdapter();
        endAtts.add(m_code,m_value);
        _next();
        _groups(endAtts,false);
        if( block )
            for( ContentHandler h : m_handlers )
                h.endBlock(name,endAtts);
    }

    // Records up to the keyword endKind (not consumed). A POLYLINE, or an INSERT with 66=1, stays
    // open over its VERTEX/ATTRIB records; any other record (SEQEND above all) ends it.
    private void _records(int endKind) throws IOException,ParseException {
        _groups(null,false);
        String open = null;
        while( m_codeKind == TOKEN_0 && m_valueKind == TEXT ) {
            String type = m_value;
            AttributesAdapter atts = new AttributesAdapter();
            atts.add(m_code,type);
            _next();
            _groups(atts,false);
            // VERTEX and ATTRIB keep an open POLYLINE or INSERT open; they are still reported as
            // records of their own, nested inside it.
            if( open != null && !type.equals("VERTEX") && !type.equals("ATTRIB") ) { //$NON-NLS-1$ //$NON-NLS-2$
                for( ContentHandler h : m_handlers )
                    h.endElement(open);
                open = null;
            }
            // SEQEND has already closed the open record above and is never reported.
            if( type.equals("SEQEND") ) //$NON-NLS-1$
                continue;
            // The name is TYPE@handle, with the handle from group 5, else 105. With neither,
            // string concatenation gives "TYPE@null".
            String name = type + '@' + atts.getValue(GroupCode.GC5,atts.getValue(GroupCode.GC105,null));
            for( ContentHandler h : m_handlers )
                h.startElement(name,atts);
            if( type.equals("POLYLINE") || (type.equals("INSERT") && "1".equals(atts.getValue(GroupCode.GC66,null))) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                open = name;
            else
                for( ContentHandler h : m_handlers )
                    h.endElement(name);
        }
        // A sequence still open at the end keyword is closed, so every startElement gets its
        // endElement.
        if( open != null )
            for( ContentHandler h : m_handlers )
                h.endElement(open);
        _expect(endKind);
    }

    // Adds the groups up to the next group 0 (and group 9 in the header) to atts (if not null)
    private void _groups(AttributesAdapter atts,boolean header) throws IOException,ParseException {
        // Group 2 and, outside the header, group 9 are ordinary groups here; only group 0, group 9
        // in the header, or EOF end the run.
        while( m_codeKind == GROUP_CODE || m_codeKind == TOKEN_X || (m_codeKind == TOKEN_9 && !header) ) {
            if( atts != null )
                atts.add(m_code,m_value);
            _next();
        }
    }

    private void _expect(int valueKind) throws ParseException {
        // When a group 0 carries the wrong keyword, the line reported is that of its value, one
        // after the code line.
        if( m_codeKind != TOKEN_0 || m_valueKind != valueKind )
            throw _error(m_codeKind == TOKEN_0 ? m_line + 1 : m_line,valueKind);
    }

    // Reads the next group (skipping comments) and classifies it
    private void _next() throws IOException,ParseException {
        int code;
        do {
            String codeLine = m_in.readLine();
            if( codeLine == null ) {
                m_codeKind = EOF;
                m_value = null;
                return;
            }
            m_line = ++m_read;
            try {
                // GroupCode.get rejects codes outside 0..1071 with IllegalArgumentException; it is
                // caught here together with unparsable numbers.
                code = Integer.parseInt(codeLine.trim());
                m_code = GroupCode.get(code);
            }
            catch( IllegalArgumentException e ) { // also NumberFormatException
                // The bad code line becomes the "found" text of the message.
                m_value = codeLine;
                throw _error(m_line,GROUP_CODE);
            }
            m_value = m_in.readLine();
            // A code line without its value line is reported at the line where the value should
            // be.
            if( m_value == null )
                throw _error(m_line + 1,TEXT);
            m_read++;
        } while( code == 999 );
        // Values of codes 1 and 3 keep their leading and trailing blanks; all others are trimmed
        // before keyword matching.
        if( code != 1 && code != 3 ) // text values keep their blanks
            m_value = m_value.trim();
        m_codeKind = code == 0 ? TOKEN_0 : code == 9 ? TOKEN_9 : code == 2 ? TOKEN_X : GROUP_CODE;
        m_valueKind = TEXT;
        for( int k=0; k<s_keywords.length; k++ ) {
            // Section names count as keywords only after code 2, all other keywords only after
            // code 0, so "0 HEADER" or "2 SECTION" stay TEXT. The token kinds from SEC_START on
            // must follow the order of s_keywords.
            boolean sectionName = SEC_START + k >= S_HEADER && SEC_START + k <= S_THUMBS;
            if( s_keywords[k].equals(m_value) && (code == 0 ? !sectionName : code == 2 && sectionName) )
                m_valueKind = SEC_START + k;
        }
    }

    private ParseException _error(int line,int expectedKind) {
        // At EOF m_value is null, and the message shows the EOF token image instead of a quoted
        // value.
        String found = m_value == null ? tokenImage[EOF] : '"' + m_value + '"';
        return new ParseException(Messages.getString("util.dxf.interpreter.DXFParser.0") + ' ' + line + ": " //$NON-NLS-1$ //$NON-NLS-2$
            + tokenImage[expectedKind] + ' ' + Messages.getString("util.dxf.interpreter.DXFParser.1") + ' ' + found); //$NON-NLS-1$
    }
}
