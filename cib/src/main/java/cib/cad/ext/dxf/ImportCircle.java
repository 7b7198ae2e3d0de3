package cib.cad.ext.dxf;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentCircle2D;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Creates the circle of a DXF CIRCLE entity (centre 10/20/30 in its object coordinate system, radius 40).
 */
public class ImportCircle {

    /** Returns the circle of the entity <code>atts</code>. */
    public static Component create(Kernel krnl,Attributes atts) {
        // The centre's z (group 30, default 0) is passed to ocs together with the entity's groups.
        AffineTransform ocs = _PathBuilder.ocs(atts,atts.getDoubleValue(GroupCode.GC30,0));
        Point2D center = new Point2D.Double(atts.getDoubleValue(GroupCode.GC10),atts.getDoubleValue(GroupCode.GC20));
        // The centre is transformed in place and the radius 40 is used as read.
        return new ComponentCircle2D(ocs.transform(center,center),atts.getDoubleValue(GroupCode.GC40));
    }
}
