package cib.cad.ext.dxf;

import cib.util.dxf.DXFWriter;
import cib.util.dxf.GroupCode;

import java.io.IOException;

/**
 * A writer of a DXF LINE entity.
 */
public class ExportLine extends ExportEntityHeader {

    private final double m_x1, m_y1, m_x2, m_y2;

    /** Creates the writer of the line from (x1,y1) to (x2,y2). */
    public ExportLine(double x1,double y1,double x2,double y2) {
        m_x1 = x1;
        m_y1 = y1;
        m_x2 = x2;
        m_y2 = y2;
    }

    @Override
    public boolean commit(DXFWriter writer) throws IOException {
        writer.writeGroup(GroupCode.GC0,"LINE"); //$NON-NLS-1$
        writer.writeGroup(GroupCode.GC5,writer.nextHandle());
        writer.writeGroup(GroupCode.GC100,"AcDbEntity"); //$NON-NLS-1$
        // The layer and colour groups go between the AcDbEntity and AcDbLine markers, so the base
        // commit must run exactly here.
        super.commit(writer);
        writer.writeGroup(GroupCode.GC100,"AcDbLine"); //$NON-NLS-1$
        writer.writeGroup(GroupCode.GC10,m_x1);
        writer.writeGroup(GroupCode.GC20,m_y1);
        // Groups 11 and 21 hold the end point, and 10 and 20 the start. No Z groups are written.
        writer.writeGroup(GroupCode.GC11,m_x2);
        writer.writeGroup(GroupCode.GC21,m_y2);
        return true;
    }
}
