package cib.cad.ext.dxf;

import cib.util.dxf.DXFWriter;
import cib.util.dxf.GroupCode;

import java.io.IOException;
import java.util.List;

/**
 * A writer of a 2D DXF POLYLINE entity with its VERTEX records and SEQEND: vertices with the
 * bulge (42) of the segment they start, open or closed.
 */
public class ExportPolyline extends ExportEntityHeader {

    private final List<double[]> m_vertices;
    private final boolean m_closed;

    /** Creates the writer of the polyline through the vertices {x, y, bulge}. */
    public ExportPolyline(List<double[]> vertices,boolean closed) {
        m_vertices = vertices;
        m_closed = closed;
    }

    @Override
    public boolean commit(DXFWriter writer) throws IOException {
        // Fewer than two vertices give no segment, so nothing is written and false is returned.
        if( m_vertices.size() < 2 )
            return false;
        writer.writeGroup(GroupCode.GC0,"POLYLINE"); //$NON-NLS-1$
        writer.writeGroup(GroupCode.GC5,writer.nextHandle());
        writer.writeGroup(GroupCode.GC100,"AcDbEntity"); //$NON-NLS-1$
        // The ExportEntityHeader groups follow every AcDbEntity marker: of the POLYLINE, of each
        // VERTEX and of the SEQEND.
        super.commit(writer);
        writer.writeGroup(GroupCode.GC100,"AcDb2dPolyline"); //$NON-NLS-1$
        // With 66 = 1, VERTEX records follow; the polyline's own point is always 0,0,0 because the
        // vertices carry the coordinates.
        writer.writeGroup(GroupCode.GC66,1);
        writer.writeGroup(GroupCode.GC10,0.0);
        writer.writeGroup(GroupCode.GC20,0.0);
        writer.writeGroup(GroupCode.GC30,0.0);
        writer.writeGroup(GroupCode.GC70,m_closed ? 1 : 0);
        for( double[] v : m_vertices ) {
            writer.writeGroup(GroupCode.GC0,"VERTEX"); //$NON-NLS-1$
            writer.writeGroup(GroupCode.GC5,writer.nextHandle());
            writer.writeGroup(GroupCode.GC100,"AcDbEntity"); //$NON-NLS-1$
            super.commit(writer);
            writer.writeGroup(GroupCode.GC100,"AcDbVertex"); //$NON-NLS-1$
            writer.writeGroup(GroupCode.GC100,"AcDb2dVertex"); //$NON-NLS-1$
            writer.writeGroup(GroupCode.GC10,v[0]);
            writer.writeGroup(GroupCode.GC20,v[1]);
            // A bulge of 0 (a straight segment) is the DXF default, so group 42 is left out.
            if( v[2] != 0 )
                writer.writeGroup(GroupCode.GC42,v[2]);
        }
        writer.writeGroup(GroupCode.GC0,"SEQEND"); //$NON-NLS-1$
        writer.writeGroup(GroupCode.GC5,writer.nextHandle());
        writer.writeGroup(GroupCode.GC100,"AcDbEntity"); //$NON-NLS-1$
        super.commit(writer);
        return true;
    }
}
