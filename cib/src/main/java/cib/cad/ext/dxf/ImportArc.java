package cib.cad.ext.dxf;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Creates the arc of a DXF ARC entity: centre 10/20/30 (object coordinate system), radius 40,
 * counterclockwise from the start angle 50 to the end angle 51 (degrees).
 */
public class ImportArc {

    /** Returns the arc of the entity <code>atts</code>. */
    public static Component create(Kernel krnl,Attributes atts) {
        AffineTransform ocs = _PathBuilder.ocs(atts,atts.getDoubleValue(GroupCode.GC30,0));
        double cx = atts.getDoubleValue(GroupCode.GC10), cy = atts.getDoubleValue(GroupCode.GC20);
        double r = atts.getDoubleValue(GroupCode.GC40);
        double start = Math.toRadians(atts.getDoubleValue(GroupCode.GC50,0));
        // A missing end angle means 360, so a missing start and end together make a full circle.
        double end = Math.toRadians(atts.getDoubleValue(GroupCode.GC51,360));
        // The end is raised by whole turns until it lies after the start, so the sweep runs
        // counterclockwise and is positive. For example, 350 to 10 degrees sweeps 20 degrees, and
        // equal angles sweep a full turn.
        while( end <= start )
            end += 2 * Math.PI;
        // The start point, the midpoint of the sweep and the end point, each mapped through the
        // object coordinate system.
        Point2D[] p = new Point2D[3];
        for( int i=0; i<3; i++ ) {
            double a = start + i * 0.5 * (end - start);
            p[i] = ocs.transform(new Point2D.Double(cx + r * Math.cos(a),cy + r * Math.sin(a)),null);
        }
        return new ComponentArc2D(p[0],p[1],p[2]);
    }
}
