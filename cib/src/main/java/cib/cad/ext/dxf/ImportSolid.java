package cib.cad.ext.dxf;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

/**
 * Creates the filled path of a DXF SOLID entity: the corners 10/20, 11/21, 12/22, 13/23 (object
 * coordinate system) taken in the DXF order 1, 2, 4, 3; a triangle if the last two are equal.
 */
public class ImportSolid {

    /** Returns the path of the entity <code>atts</code>, filled with its colour. */
    public static Component create(Kernel krnl,Attributes atts) {
        _PathBuilder b = new _PathBuilder(_PathBuilder.ocs(atts,atts.getDoubleValue(GroupCode.GC30,0)));
        // Corners 3 and 4 are visited in the order 4, 3 so that the outline does not cross itself.
        double x3 = atts.getDoubleValue(GroupCode.GC12), y3 = atts.getDoubleValue(GroupCode.GC22);
        b.moveTo(atts.getDoubleValue(GroupCode.GC10),atts.getDoubleValue(GroupCode.GC20));
        b.lineTo(atts.getDoubleValue(GroupCode.GC11),atts.getDoubleValue(GroupCode.GC21));
        // A missing corner 4 defaults to corner 3, so the next lineTo has no length and is
        // skipped, which leaves a triangle.
        b.lineTo(atts.getDoubleValue(GroupCode.get(13),x3),atts.getDoubleValue(GroupCode.get(23),y3));
        b.lineTo(x3,y3);
        b.close();
        Component comp = b.getPath();
        cib.cad.db.att.Attributes at = new cib.cad.db.att.Attributes();
        String paint = ImportAttributes.drawPaint(krnl,atts);
        // A DEFAULT paint is replaced by colour 7, so the fill gets an explicit colour.
        at.setFillPaint(ImportAttributes.DEFAULT.equals(paint) ? ImportAttributes.color(7) : paint);
        comp.setAttributes(at);
        return comp;
    }
}
