package cib.util.dxf;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes an ASCII DXF file (AutoCAD R12 frame, with handles). Exporters write the groups of
 * their entities with <code>writeGroup</code>; these are kept until {@link #close()}, which writes
 * the HEADER ($ACADVER, $HANDLING, $HANDSEED), the TABLES (LTYPE CONTINUOUS and a LAYER entry for
 * layer 0 and each layer named by a group 8, with the colour set for it), the ENTITIES and the EOF mark.
 */
public class DXFWriter implements Closeable {

    /**
     * DXF lines end in CR LF whatever the platform line separator is.
     */
    private static final String EOL = "\r\n"; //$NON-NLS-1$

    private final Writer m_out;
    private StringBuilder m_buf = new StringBuilder();
    /**
     * Insertion order keeps layer 0 first in the LAYER table; repeated group 8 values are merged.
     */
    private final Set<String> m_layers = new LinkedHashSet<String>();
    private final Map<String,Integer> m_layerColors = new HashMap<String,Integer>();
    private int m_handle = 0;

    /** Creates a writer writing to <code>out</code>. */
    public DXFWriter(Writer out) {
        m_out = out;
        m_layers.add("0"); //$NON-NLS-1$
    }

    /** Returns a new entity handle (hexadecimal, unique in the file). */
    public String nextHandle() {
        // Handles start at 1 and count up in upper-case hex; the 10th handle is "A".
        return Integer.toHexString(++m_handle).toUpperCase();
    }

    /** Sets the colour index of a layer in the LAYER table (else 7); negative if the layer is off. */
    public void setLayerColor(String layer,int color) {
        m_layerColors.put(layer,color);
    }

    /** Writes the group (<code>gc</code>, <code>value</code>). */
    public void writeGroup(GroupCode gc,String value) throws IOException {
        if( gc == GroupCode.GC8 )
            m_layers.add(value);
        String code = gc.toString();
        // The code is right-aligned in three columns: code 8 is written as "  8", code 100 as it
        // is.
        m_buf.append("   ",0,Math.max(0,3 - code.length())).append(code).append(EOL).append(value).append(EOL); //$NON-NLS-1$
    }

    /** Writes the group (<code>gc</code>, <code>value</code>). */
    public void writeGroup(GroupCode gc,double value) throws IOException {
        writeGroup(gc,Double.toString(value));
    }

    /** Writes the group (<code>gc</code>, <code>value</code>). */
    public void writeGroup(GroupCode gc,int value) throws IOException {
        writeGroup(gc,Integer.toString(value));
    }

    /** Writes the file and closes the underlying writer. */
    public void close() throws IOException {
        // The entity groups are set aside so the tables go first into the emptied buffer. HEADER
        // is built last because $HANDSEED needs the handles the tables take.
        StringBuilder entities = m_buf;
        m_buf = new StringBuilder();
        _startSection("TABLES"); //$NON-NLS-1$
        _startTable("LTYPE",1); //$NON-NLS-1$
        _startRecord("LTYPE"); //$NON-NLS-1$
        writeGroup(GroupCode.GC2,"CONTINUOUS"); //$NON-NLS-1$
        writeGroup(GroupCode.GC70,0);
        writeGroup(GroupCode.GC3,"Solid line"); //$NON-NLS-1$
        writeGroup(GroupCode.GC72,65);
        writeGroup(GroupCode.GC73,0);
        writeGroup(GroupCode.GC40,0.0);
        writeGroup(GroupCode.GC0,"ENDTAB"); //$NON-NLS-1$
        _startTable("LAYER",m_layers.size()); //$NON-NLS-1$
        // Nothing inside this loop may write a group 8, as that would add to m_layers while it is
        // iterated.
        for( String layer : m_layers ) {
            _startRecord("LAYER"); //$NON-NLS-1$
            writeGroup(GroupCode.GC2,layer);
            writeGroup(GroupCode.GC70,0);
            writeGroup(GroupCode.GC62,m_layerColors.getOrDefault(layer,7));
            writeGroup(GroupCode.GC6,"CONTINUOUS"); //$NON-NLS-1$
        }
        writeGroup(GroupCode.GC0,"ENDTAB"); //$NON-NLS-1$
        writeGroup(GroupCode.GC0,"ENDSEC"); //$NON-NLS-1$
        _startSection("ENTITIES"); //$NON-NLS-1$
        m_buf.append(entities);
        writeGroup(GroupCode.GC0,"ENDSEC"); //$NON-NLS-1$
        writeGroup(GroupCode.GC0,"EOF"); //$NON-NLS-1$
        StringBuilder body = m_buf;
        m_buf = new StringBuilder();
        _startSection("HEADER"); //$NON-NLS-1$
        writeGroup(GroupCode.GC9,"$ACADVER"); //$NON-NLS-1$
        writeGroup(GroupCode.GC1,"AC1009"); //$NON-NLS-1$
        writeGroup(GroupCode.GC9,"$HANDLING"); //$NON-NLS-1$
        writeGroup(GroupCode.GC70,1);
        writeGroup(GroupCode.GC9,"$HANDSEED"); //$NON-NLS-1$
        // The seed is the next unused handle: after 5 handles it is "6".
        writeGroup(GroupCode.GC5,Integer.toHexString(m_handle + 1).toUpperCase());
        writeGroup(GroupCode.GC0,"ENDSEC"); //$NON-NLS-1$
        m_out.append(m_buf).append(body);
        m_out.close();
    }

    private void _startSection(String name) throws IOException {
        writeGroup(GroupCode.GC0,"SECTION"); //$NON-NLS-1$
        writeGroup(GroupCode.GC2,name);
    }

    private void _startTable(String name,int entries) throws IOException {
        writeGroup(GroupCode.GC0,"TABLE"); //$NON-NLS-1$
        writeGroup(GroupCode.GC2,name);
        writeGroup(GroupCode.GC5,nextHandle());
        writeGroup(GroupCode.GC70,entries);
    }

    private void _startRecord(String type) throws IOException {
        writeGroup(GroupCode.GC0,type);
        writeGroup(GroupCode.GC5,nextHandle());
    }
}
