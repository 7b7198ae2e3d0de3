package cib.cad.ext.dxf;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.comp.Component;
import cib.cad.db.layer.Layer;
import cib.cad.db.layer.LayerManager;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;
import cib.util.dxf.QuitDXFParserException;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Gives an imported component the layer and the attributes of its DXF entity: layer (group 8),
 * colour (62, by layer if missing), line type (6) and line weight (370). The DXF colours, line
 * weights and text heights become attribute names of the drawing (DXF_COLOR_n, WIDTH_n, SIZE_n);
 * names the drawing already defines keep their definition.
 */
public class ImportAttributes {

    static final String DEFAULT = "DEFAULT"; //$NON-NLS-1$

    private static final GroupCode GC370 = GroupCode.get(370);
    private static final String COLOR = "DXF_COLOR_"; //$NON-NLS-1$
    private static final int[] GREYS = { 51,80,105,130,190,255 };
    private static final float[] VALUES = { 1f,0.8f,0.6f,0.5f,0.3f };

    /** Puts <code>comp</code> (already in the database) on its layer and sets its attributes from <code>atts</code>. */
    public static void apply(Kernel krnl,Component comp,Attributes atts) {
        // An entity without group 8 goes on layer "0".
        Layer layer = layer(krnl,atts.getValue(GroupCode.GC8,"0")); //$NON-NLS-1$
        krnl.getDatabase().getLayerMap().put(comp,layer);
        cib.cad.db.att.Attributes byLayer = layer.getAttributes();
        // The attributes are changed on a copy, which replaces the component's attributes at the
        // end.
        cib.cad.db.att.Attributes at = comp.getAttributes() == null ? new cib.cad.db.att.Attributes()
            : new cib.cad.db.att.Attributes(comp.getAttributes());
        String paint = drawPaint(krnl,atts);
        at.setDrawPaint(paint);
        // Only a component whose fill paint is not DEFAULT gets a fill, and only with a colour
        // that is defined as a fill paint.
        if( !DEFAULT.equals(at.getFillPaint()) && !DEFAULT.equals(paint)
            && AttributeManager.getAttributeManager().containsFillPaint(paint) )
            at.setFillPaint(paint); // a filled entity (SOLID, HATCH) is filled with its colour
        String lineType = atts.getValue(GroupCode.GC6,"BYLAYER"); //$NON-NLS-1$
        if( lineType.equalsIgnoreCase("BYLAYER") ) //$NON-NLS-1$
            at.setLinePattern(byLayer.getLinePattern());
        else
            at.setLinePattern(linePattern(lineType));
        // A missing group 370 (-2) takes the layer's width; other negative values leave the copied
        // width unchanged.
        int weight = atts.getIntValue(GC370,-2);
        if( weight == -2 )
            at.setLineWidth(byLayer.getLineWidth());
        else if( weight >= 0 )
            at.setLineWidth(lineWidth(weight));
        // The visibility always comes from the layer.
        at.setVisibility(byLayer.getVisibility());
        comp.setAttributes(at);
    }

    /** Returns the layer named <code>name</code>, created with default attributes if the drawing has none such. */
    static Layer layer(Kernel krnl,String name) {
        LayerManager lm = LayerManager.getLayerManager();
        if( !lm.containsLayer(name) )
            return lm.addLayer(name,new cib.cad.db.att.Attributes());
        return lm.getLayer(name);
    }

    /** Returns the draw paint name of the entity's colour, resolving BYLAYER through its layer. */
    static String drawPaint(Kernel krnl,Attributes atts) {
        int aci = atts.getIntValue(GroupCode.GC62,ExportEntityHeader.BYLAYER);
        if( aci == ExportEntityHeader.BYLAYER ) {
            LayerManager lm = LayerManager.getLayerManager();
            String name = atts.getValue(GroupCode.GC8,"0"); //$NON-NLS-1$
            return lm.containsLayer(name) ? lm.getLayer(name).getAttributes().getDrawPaint() : DEFAULT;
        }
        // Index 0 and any value outside 1..255 give DEFAULT.
        return aci <= 0 || aci > 255 ? DEFAULT : color(aci);
    }

    /** Returns the name of the draw and fill paint of the AutoCAD colour index <code>aci</code> (1..255), defining it if needed. */
    static String color(int aci) {
        AttributeManager am = AttributeManager.getAttributeManager();
        String name = COLOR + aci;
        // Draw and fill paint are checked separately, so a name the drawing already defines keeps
        // its definition.
        if( !am.containsDrawPaint(name) )
            am.addDrawPaint(name,aciColor(aci));
        if( !am.containsFillPaint(name) )
            am.addFillPaint(name,aciColor(aci));
        return name;
    }

    /** Returns the colour index of a draw paint name written by {@link #color(int)}, or -1. */
    static int colorIndex(String name) {
        if( name != null && name.startsWith(COLOR) ) {
            try {
                // For example, "DXF_COLOR_12" gives 12; a suffix that is not a number gives -1.
                return Integer.parseInt(name.substring(COLOR.length()));
            }
            catch( NumberFormatException e ) {
                return -1;
            }
        }
        return -1;
    }

    /** Returns the RGB colour of an AutoCAD colour index (1..255); 7, white on black screens, is black on paper. */
    static Color aciColor(int aci) {
        switch( aci ) {
        case 1: return Color.RED;
        case 2: return Color.YELLOW;
        case 3: return Color.GREEN;
        case 4: return Color.CYAN;
        case 5: return Color.BLUE;
        case 6: return Color.MAGENTA;
        case 7: return Color.BLACK;
        case 8: return new Color(128,128,128);
        case 9: return new Color(192,192,192);
        default:
            // 250..255 are greys from GREYS; for example, 252 gives 105,105,105.
            if( aci >= 250 )
                return new Color(GREYS[aci - 250],GREYS[aci - 250],GREYS[aci - 250]);
            // The tens give the hue and the units give saturation and value: 34 has hue (3 - 1) /
            // 24, saturation 1 (even) and value VALUES[2] = 0.6; odd indexes get saturation 0.5.
            return Color.getHSBColor((aci / 10 - 1) / 24f,aci % 2 == 0 ? 1f : 0.5f,VALUES[aci % 10 / 2]);
        }
    }

    /** Returns the line pattern name of a DXF line type: its own if imported, else the default (solid). */
    static String linePattern(String lineType) {
        AttributeManager am = AttributeManager.getAttributeManager();
        // CONTINUOUS, and any line type not imported as a pattern, become the solid DEFAULT.
        return lineType.equalsIgnoreCase("CONTINUOUS") || !am.containsLinePattern(lineType) ? DEFAULT : lineType; //$NON-NLS-1$
    }

    /** Returns the name of the line width of a DXF line weight (1/100 mm), defining it if needed. */
    static String lineWidth(int weight) {
        AttributeManager am = AttributeManager.getAttributeManager();
        String name = "WIDTH_" + weight; //$NON-NLS-1$
        if( !am.containsLineWidth(name) )
            am.addLineWidth(name,weight / 100.0);
        return name;
    }

    /** Returns the name of the text size that shows texts <code>height</code> drawing units high, defining it if needed. */
    static String textSize(double height) {
        CoordSpace cs = CoordSpace.getCoordSpace();
        // Millimetres on paper. With 1 mm per natural unit and scale 1, height 2.5 gives 2.5 mm,
        // named "SIZE_25" (tenths of a mm, up to three decimals, Locale.ROOT for a dot separator).
        double mm = height * cs.getMillimetersPerNaturalUnit() / cs.getScale();
        String name = "SIZE_" + new DecimalFormat("0.###",DecimalFormatSymbols.getInstance(Locale.ROOT)).format(mm * 10); //$NON-NLS-1$ //$NON-NLS-2$
        AttributeManager am = AttributeManager.getAttributeManager();
        if( !am.containsTextSize(name) )
            am.addTextSize(name,mm);
        return name;
    }

    /** Returns the value of the group at <code>index</code> as a number. */
    static double number(Attributes atts,int index) {
        try {
            return Double.parseDouble(atts.getValue(index));
        }
        catch( NumberFormatException e ) {
            // A group that is not a number aborts the import, with a message naming the group code
            // and its value.
            throw new QuitDXFParserException(Messages.getString("ext.dxf.ImportAttributes.0") + ' ' //$NON-NLS-1$
                + atts.getGroupCode(index) + ": " + atts.getValue(index)); //$NON-NLS-1$
        }
    }

    /** Returns the visibility name VISIBLE or INVISIBLE, defining it if needed. */
    static String visibility(boolean visible) {
        AttributeManager am = AttributeManager.getAttributeManager();
        String name = visible ? "VISIBLE" : "INVISIBLE"; //$NON-NLS-1$ //$NON-NLS-2$
        if( !am.containsVisibility(name) )
            am.addVisibility(name,visible);
        return name;
    }
}
