package cib.cad.ext.dxf;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the path of a DXF LWPOLYLINE entity: its vertices 10/20 with their bulges 42, in its
 * object coordinate system at the elevation 38; closed if flag 1 of group 70 is set.
 */
public class ImportLWPolyline {

    /** Returns the path of the entity <code>atts</code>. */
    public static Component create(Kernel krnl,Attributes atts) {
        List<double[]> vertices = new ArrayList<double[]>();
        for( int i=0; i<atts.getLength(); i++ ) {
            int code = atts.getGroupCode(i).getCode();
            // Each group 10 opens a vertex {x, 0, 0}, and the 20 and 42 that follow fill in its y
            // and bulge. Values before the first 10 are ignored.
            if( code == 10 )
                vertices.add(new double[] { ImportAttributes.number(atts,i),0,0 });
            else if( (code == 20 || code == 42) && !vertices.isEmpty() )
                vertices.get(vertices.size() - 1)[code == 20 ? 1 : 2] = ImportAttributes.number(atts,i);
        }
        // Elevation 38 becomes the z of the OCS origin, and a missing one is 0.
        return ImportPolyline.path(_PathBuilder.ocs(atts,atts.getDoubleValue(GroupCode.get(38),0)),vertices,
            (atts.getIntValue(GroupCode.GC70,0) & 1) != 0);
    }
}
