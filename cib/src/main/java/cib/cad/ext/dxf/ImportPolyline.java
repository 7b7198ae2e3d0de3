package cib.cad.ext.dxf;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the path of a DXF POLYLINE entity and its VERTEX records: lines and, where a vertex has
 * a bulge (42), arcs; closed if flag 1 of group 70 is set. 2D polylines lie in their object
 * coordinate system, 3D polylines and meshes in world coordinates (their x,y are taken).
 * Spline frame points and mesh face records are left out.
 */
public class ImportPolyline {

    /** Returns the path of the POLYLINE <code>atts.get(0)</code> with its vertices <code>atts.get(1...)</code>. */
    public static Component create(Kernel krnl,List<Attributes> atts) {
        Attributes polyline = atts.get(0);
        int flags = polyline.getIntValue(GroupCode.GC70,0);
        // Flags 8 (3D polyline), 16 (mesh) and 64 (polyface) use world x,y. Other polylines use
        // their OCS at elevation 30.
        AffineTransform ocs = (flags & (8 | 16 | 64)) != 0 ? new AffineTransform()
            : _PathBuilder.ocs(polyline,polyline.getDoubleValue(GroupCode.GC30,0));
        List<double[]> vertices = new ArrayList<double[]>();
        for( Attributes vertex : atts.subList(1,atts.size()) ) {
            int vflags = vertex.getIntValue(GroupCode.GC70,0);
            // Vertices are skipped if they are spline frame points (16), or face records (128
            // without 64).
            if( (vflags & 16) != 0 || (vflags & (64 | 128)) == 128 )
                continue;
            vertices.add(new double[] { vertex.getDoubleValue(GroupCode.GC10),vertex.getDoubleValue(GroupCode.GC20),
                vertex.getDoubleValue(GroupCode.GC42,0) });
        }
        return path(ocs,vertices,(flags & 1) != 0);
    }

    /** Returns the path through the vertices {x, y, bulge} (in the coordinate system mapped by <code>ocs</code>). */
    static Component path(AffineTransform ocs,List<double[]> vertices,boolean closed) {
        _PathBuilder b = new _PathBuilder(ocs);
        int n = vertices.size();
        for( int i=0; i<n; i++ ) {
            double[] v = vertices.get(i);
            if( i == 0 )
                b.moveTo(v[0],v[1]);
            else
                b.bulgeTo(v[0],v[1],vertices.get(i - 1)[2]);
        }
        // A path with one vertex or none is never closed. The closing segment is an arc only if
        // the last vertex has a bulge; otherwise close() adds the line.
        if( closed && n > 1 ) {
            if( vertices.get(n - 1)[2] != 0 )
                b.bulgeTo(vertices.get(0)[0],vertices.get(0)[1],vertices.get(n - 1)[2]);
            b.close();
        }
        return b.getPath();
    }
}
