package cib.cad.ext.dxf;

import cib.cad.db.layer.LayerManager;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

/**
 * Creates the layer of a DXF LAYER table entry with its colour, line type and line weight;
 * a layer that is off or frozen becomes invisible. Layers the drawing already has stay as they are.
 */
public class ImportLayer {

    /** Creates the layer described by <code>atts</code>. */
    public static void create(Kernel krnl,Attributes atts) {
        String name = atts.getValue(GroupCode.GC2);
        LayerManager lm = LayerManager.getLayerManager();
        if( lm.containsLayer(name) )
            return;
        int color = atts.getIntValue(GroupCode.GC62,7);
        cib.cad.db.att.Attributes at = new cib.cad.db.att.Attributes();
        // Colour 0, or one beyond ±255, falls back to 7. A negative colour marks the layer as off,
        // and its absolute value is the colour.
        at.setDrawPaint(ImportAttributes.color(color == 0 || Math.abs(color) > 255 ? 7 : Math.abs(color)));
        at.setLinePattern(ImportAttributes.linePattern(atts.getValue(GroupCode.GC6,"CONTINUOUS"))); //$NON-NLS-1$
        int weight = atts.getIntValue(GroupCode.get(370),-3);
        // Negative weights leave the line width unset. This includes the default -3 used when
        // group 370 is missing.
        if( weight >= 0 )
            at.setLineWidth(ImportAttributes.lineWidth(weight));
        boolean frozen = (atts.getIntValue(GroupCode.GC70,0) & 1) != 0;
        // A layer that is off (negative colour) or frozen becomes invisible.
        at.setVisibility(ImportAttributes.visibility(color >= 0 && !frozen));
        lm.addLayer(name,at);
    }
}
