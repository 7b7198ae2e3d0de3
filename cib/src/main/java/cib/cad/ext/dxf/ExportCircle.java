package cib.cad.ext.dxf;

import cib.util.dxf.DXFWriter;
import cib.util.dxf.GroupCode;

import java.io.IOException;

/**
 * A writer of a DXF CIRCLE entity.
 */
public class ExportCircle extends ExportEntityHeader {

    private final double m_centerX, m_centerY, m_radius;

    /** Creates the writer of the circle with that centre and radius. */
    public ExportCircle(double centerX,double centerY,double radius) {
        m_centerX = centerX;
        m_centerY = centerY;
        m_radius = radius;
    }

    @Override
    public boolean commit(DXFWriter writer) throws IOException {
        writer.writeGroup(GroupCode.GC0,"CIRCLE"); //$NON-NLS-1$
        writer.writeGroup(GroupCode.GC5,writer.nextHandle());
        writer.writeGroup(GroupCode.GC100,"AcDbEntity"); //$NON-NLS-1$
        // The layer and colour groups go between the AcDbEntity and AcDbCircle markers, so the
        // base commit must run exactly here.
        super.commit(writer);
        writer.writeGroup(GroupCode.GC100,"AcDbCircle"); //$NON-NLS-1$
        writer.writeGroup(GroupCode.GC10,m_centerX);
        writer.writeGroup(GroupCode.GC20,m_centerY);
        // Only centre X and Y are written, so the circle always lies in the plane z = 0.
        writer.writeGroup(GroupCode.GC40,m_radius);
        return true;
    }
}
