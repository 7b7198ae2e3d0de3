package cib.cad.ext.dxf;

import cib.util.dxf.DXFWriter;
import cib.util.dxf.GroupCode;

import java.io.IOException;

/**
 * A writer of a DXF TEXT entity (one line): insertion point, height, rotation, width factor,
 * mirroring and justification; characters beyond ISO-8859-1 are written as \U+xxxx.
 */
public class ExportText extends ExportEntityHeader {

    private final String m_text;
    private final double m_x, m_y, m_height, m_rotation, m_width;
    private final boolean m_mirrored;
    private final int m_justification;

    /**
     * Creates the writer of a text.
     * @param rotation direction of the text, degrees
     * @param width width factor
     * @param mirrored true if the text is mirrored in its direction
     * @param justification justification as in AttributedText (0..11)
     */
    public ExportText(String text,double x,double y,double height,double rotation,double width,boolean mirrored,int justification) {
        m_text = text;
        m_x = x;
        m_y = y;
        m_height = height;
        m_rotation = rotation;
        m_width = width;
        m_mirrored = mirrored;
        m_justification = justification;
    }

    @Override
    public boolean commit(DXFWriter writer) throws IOException {
        // Justification 0..8 is three groups of three: h = j / 3 and v comes from j % 3 through
        // {0,2,3}. 9..11 give h = 0..2 with v = 1. For example, j = 5 gives h = 1 and v = 3, and j
        // = 10 gives h = 1 and v = 1.
        int h = m_justification >= 9 ? m_justification - 9 : m_justification / 3;
        int v = m_justification >= 9 ? 1 : new int[] { 0,2,3 }[m_justification % 3];
        writer.writeGroup(GroupCode.GC0,"TEXT"); //$NON-NLS-1$
        writer.writeGroup(GroupCode.GC5,writer.nextHandle());
        writer.writeGroup(GroupCode.GC100,"AcDbEntity"); //$NON-NLS-1$
        super.commit(writer);
        writer.writeGroup(GroupCode.GC100,"AcDbText"); //$NON-NLS-1$
        writer.writeGroup(GroupCode.GC10,m_x);
        writer.writeGroup(GroupCode.GC20,m_y);
        writer.writeGroup(GroupCode.GC40,m_height);
        writer.writeGroup(GroupCode.GC1,_encode(m_text));
        // Rotation 0, width factor 1 and no mirroring are the DXF defaults and are left out.
        if( m_rotation != 0 )
            writer.writeGroup(GroupCode.GC50,m_rotation);
        if( m_width != 1 )
            writer.writeGroup(GroupCode.GC41,m_width);
        if( m_mirrored )
            writer.writeGroup(GroupCode.GC71,2);
        // The alignment point 11/21 is written only when the justification is not 0/0; it is the
        // same point as the insertion point.
        if( h != 0 || v != 0 ) {
            writer.writeGroup(GroupCode.GC72,h);
            writer.writeGroup(GroupCode.GC11,m_x);
            writer.writeGroup(GroupCode.GC21,m_y);
        }
        // Group 73 belongs to a second AcDbText section, so the marker is repeated before it.
        writer.writeGroup(GroupCode.GC100,"AcDbText"); //$NON-NLS-1$
        if( v != 0 )
            writer.writeGroup(GroupCode.GC73,v);
        return true;
    }

    private static String _encode(String text) {
        StringBuilder s = new StringBuilder();
        for( char c : text.toCharArray() ) {
            // Characters up to 0xFF are kept, others are escaped; for example, U+03A9 becomes
            // \U+03A9. A character outside the BMP becomes two escapes, one per UTF-16 unit.
            if( c > 0xff )
                s.append(String.format("\\U+%04X",(int)c)); //$NON-NLS-1$
            else
                s.append(c);
        }
        return s.toString();
    }
}
