package cib.cad.ext.dxf;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

/**
 * Creates the path of a DXF ELLIPSE entity (world coordinates): centre 10/20, end point of the
 * major axis 11/21 relative to the centre, ratio of the minor to the major axis 40, start and end
 * parameter 41/42 (radians); a full ellipse is a closed path.
 */
public class ImportEllipse {

    /** Returns the path of the entity <code>atts</code>. */
    public static Component create(Kernel krnl,Attributes atts) {
        double mx = atts.getDoubleValue(GroupCode.GC11), my = atts.getDoubleValue(GroupCode.GC21);
        double ratio = atts.getDoubleValue(GroupCode.GC40);
        if( atts.getDoubleValue(GroupCode.GC230,1) < 0 ) // seen from below: the minor axis turns the other way
            ratio = -ratio;
        double t0 = atts.getDoubleValue(GroupCode.GC41,0);
        double sweep = atts.getDoubleValue(GroupCode.GC42,2 * Math.PI) - t0;
        // The sweep is made positive by whole turns; for example, 41 = π and 42 = π/2 give 3π/2,
        // and equal parameters give a full turn.
        while( sweep <= 1e-12 )
            sweep += 2 * Math.PI;
        _PathBuilder b = new _PathBuilder();
        // The minor axis is the major axis turned 90 degrees and scaled by the ratio; for example,
        // major axis (2,0) with ratio 0.5 gives (0,1).
        b.ellipseTo(atts.getDoubleValue(GroupCode.GC10),atts.getDoubleValue(GroupCode.GC20),mx,my,-ratio * my,ratio * mx,t0,sweep);
        // Only a sweep of a full turn, within 1e-9, closes the path.
        if( sweep >= 2 * Math.PI - 1e-9 )
            b.close();
        return b.getPath();
    }
}
