package cib.cad.ext.dxf;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

/**
 * Creates the line of a DXF LINE entity (end points 10/20 and 11/21, world coordinates).
 */
public class ImportLine {

    /** Returns the line of the entity <code>atts</code>. */
    public static Component create(Kernel krnl,Attributes atts) {
        // No OCS map is applied, because LINE end points are world coordinates. Their z values are
        // not read.
        return new ComponentLine2D(atts.getDoubleValue(GroupCode.GC10),atts.getDoubleValue(GroupCode.GC20),
            atts.getDoubleValue(GroupCode.GC11),atts.getDoubleValue(GroupCode.GC21));
    }
}
