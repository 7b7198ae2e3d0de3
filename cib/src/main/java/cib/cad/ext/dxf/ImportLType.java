package cib.cad.ext.dxf;

import cib.cad.db.att.AttributeManager;
import cib.cad.kernel.Kernel;
import cib.util.CoordSpace;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the line pattern of a DXF LTYPE table entry under its name: the dash and gap lengths
 * (groups 49, scaled by $LTSCALE) become paper millimetres, dots short dashes. Line patterns the
 * drawing already defines keep their definition.
 */
public class ImportLType {

    /** Length of a dot, paper mm. */
    private static final double DOT = 0.1;

    /** Defines the line pattern described by <code>atts</code>; <code>scale</code> is the DXF line type scale. */
    public static void create(Kernel krnl,Attributes atts,double scale) {
        String name = atts.getValue(GroupCode.GC2);
        AttributeManager am = AttributeManager.getAttributeManager();
        // BYLAYER and BYBLOCK only refer to another pattern, so they are never defined. A name the
        // manager already knows keeps its pattern.
        if( am.containsLinePattern(name) || name.equalsIgnoreCase("BYLAYER") || name.equalsIgnoreCase("BYBLOCK") ) //$NON-NLS-1$ //$NON-NLS-2$
            return;
        CoordSpace cs = CoordSpace.getCoordSpace();
        // Converts DXF pattern units to paper mm. Example: scale 2, 1000 mm per natural unit and
        // drawing scale 100 give 20, so a dash of 0.5 becomes 10 mm.
        double toPaper = scale * cs.getMillimetersPerNaturalUnit() / cs.getScale();
        List<Double> dashes = new ArrayList<Double>();
        for( int i=0; i<atts.getLength(); i++ ) {
            if( atts.getGroupCode(i).getCode() == 49 ) {
                double length = Math.abs(ImportAttributes.number(atts,i)) * toPaper;
                // Gaps are negative and dots are 0 in DXF. All lengths become positive, and any
                // length below DOT becomes DOT.
                dashes.add(length < DOT ? DOT : length);
            }
        }
        // With no group 49 the pattern stays null.
        double[] pattern = null;
        if( !dashes.isEmpty() ) {
            pattern = new double[dashes.size()];
            for( int i=0; i<pattern.length; i++ )
                pattern[i] = dashes.get(i);
        }
        am.addLinePattern(name,pattern);
    }
}
