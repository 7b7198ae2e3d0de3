package cib.cad.ext.dxf;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.comp.ComponentText2D;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Map;

/**
 * Creates the text of a DXF TEXT, ATTRIB or ATTDEF entity: text 1 (control codes %%d, %%p, %%c,
 * %%nnn and \U+xxxx decoded), height 40, rotation 50, width factor 41, mirroring 71 and the
 * justification 72 and 73 (ATTRIB, ATTDEF: 74), placed in its object coordinate system at the
 * first alignment point 10/20/30, or the second 11/21/31 if justified. Its font family is the one
 * of its style (group 7, see {@link ImportStyle}).
 */
public class ImportText {

    /** Returns the text of the entity <code>atts</code>; <code>styles</code> are the DXF text styles by name. */
    public static ComponentText2D create(Kernel krnl,Attributes atts,Map<String,Attributes> styles) {
        String type = atts.getValue(GroupCode.GC0);
        String styleName = atts.getValue(GroupCode.GC7,"STANDARD"); //$NON-NLS-1$
        Attributes style = styles.get(styleName);
        int h = atts.getIntValue(GroupCode.GC72,0);
        // ATTRIB and ATTDEF keep the vertical justification in 74, while TEXT keeps it in 73.
        int v = atts.getIntValue(type.startsWith("ATT") ? GroupCode.get(74) : GroupCode.GC73,0); //$NON-NLS-1$
        Point2D p = new Point2D.Double(atts.getDoubleValue(GroupCode.GC10),atts.getDoubleValue(GroupCode.GC20));
        // In TEXT, group 50 is in degrees, unlike in MTEXT.
        double angle = Math.toRadians(atts.getDoubleValue(GroupCode.GC50,0));
        // The second point is used only if the text is justified and the point exists. Left
        // baseline text (0, 0) stays at the first point.
        if( (h != 0 || v != 0) && atts.valueExists(GroupCode.GC11) ) {
            Point2D p2 = new Point2D.Double(atts.getDoubleValue(GroupCode.GC11),atts.getDoubleValue(GroupCode.GC21));
            // Aligned and fit text keep the first point and take only their direction from the
            // baseline. Stretching to the second point is not applied.
            if( h == 3 || h == 5 ) // aligned, fit: along the base line from the first to the second point
                angle = Math.atan2(p2.getY() - p.getY(),p2.getX() - p.getX());
            else
                p = p2;
        }
        AffineTransform trf = placement(_PathBuilder.ocs(atts,atts.getDoubleValue(GroupCode.GC30,0)),p,angle);
        // Text generation 71 comes from the entity, or from the style if the entity has none.
        int generation = atts.getIntValue(GroupCode.GC71,style == null ? 0 : style.getIntValue(GroupCode.GC71,0));
        // The mirrors are applied after placement, so they act along the text's own axes. Bit 2
        // mirrors the text backward, and bit 4 turns it upside down.
        if( (generation & 2) != 0 )
            trf.scale(-1,1);
        if( (generation & 4) != 0 )
            trf.scale(1,-1);
        ComponentText2D comp = new ComponentText2D(new AttributedString(decode(atts.getValue(GroupCode.GC1,""))),trf); //$NON-NLS-1$
        comp.setJustification(justification(h,v));
        double width = atts.getDoubleValue(GroupCode.GC41,style == null ? 1 : style.getDoubleValue(GroupCode.GC41,1));
        if( width > 0 && width != 1 )
            comp.setScaleInTextDirection(width);
        double height = atts.getDoubleValue(GroupCode.GC40,0);
        // A height of 0 falls back to the style's fixed height. If that is also 0, attributes()
        // uses 2.5.
        comp.setAttributes(attributes(style == null ? null : styleName,height > 0 ? height : style == null ? 0 : style.getDoubleValue(GroupCode.GC40,0)));
        return comp;
    }

    /** Returns the placement at the OCS point p with the OCS direction angle, in world coordinates. */
    static AffineTransform placement(AffineTransform ocs,Point2D p,double angle) {
        // c holds the point, then the text x axis (cos, sin), then the y axis (-sin, cos). The
        // point is mapped with the translation, while the axes get only the linear part.
        double[] c = { p.getX(),p.getY(),Math.cos(angle),Math.sin(angle),-Math.sin(angle),Math.cos(angle) };
        ocs.transform(c,0,c,0,1);
        ocs.deltaTransform(c,2,c,2,2);
        return new AffineTransform(c[2],c[3],c[4],c[5],c[0],c[1]);
    }

    /** Returns the attributes of a text: font family of the style (if defined), text size of the height (2.5 if none). */
    static cib.cad.db.att.Attributes attributes(String style,double height) {
        cib.cad.db.att.Attributes at = new cib.cad.db.att.Attributes();
        // The family is set only if ImportStyle defined it. Otherwise the text keeps the default
        // font family.
        if( style != null && AttributeManager.getAttributeManager().containsFontFamily(style) )
            at.setFontFamily(style);
        at.setTextSize(ImportAttributes.textSize(height > 0 ? height : 2.5));
        return at;
    }

    /** Returns the justification of the text (see AttributedText) for the DXF justification h (72), v (73). */
    static int justification(int h,int v) {
        // Example: h = 1 (centre) and v = 3 (top) give col 3 and result 5. This matches MTEXT
        // attachment 2.
        if( h == 4 )
            return 4;
        // col is 0, 3 or 6 for left, centre and right. Aligned and fit text are treated as left
        // baseline.
        int col = h == 1 ? 3 : h == 2 ? 6 : 0;
        switch( h == 3 || h == 5 ? 0 : v ) {
        case 1: return 9 + col / 3;
        case 2: return col + 1;
        case 3: return col + 2;
        default: return col;
        }
    }

    /** Decodes the control codes %%d, %%p, %%c, %%%, %%nnn (%%u, %%o are dropped) and \U+xxxx. */
    static String decode(String text) {
        StringBuilder s = new StringBuilder();
        for( int i=0; i<text.length(); i++ ) {
            char c = text.charAt(i);
            // At least one character must follow %%, so a trailing %% is copied unchanged.
            if( c == '%' && text.startsWith("%%",i) && i + 2 < text.length() ) { //$NON-NLS-1$
                char k = Character.toLowerCase(text.charAt(i + 2));
                i += 2;
                if( k == 'd' )
                    s.append('\u00b0');
                else if( k == 'p' )
                    s.append('\u00b1');
                else if( k == 'c' )
                    s.append('\u2205');
                else if( k == '%' )
                    s.append('%');
                else if( text.substring(i).matches("(?s)\\d{3}.*") ) { //$NON-NLS-1$
                    s.append((char)Integer.parseInt(text.substring(i,i + 3)));
                    i += 2;
                }
                else if( k != 'u' && k != 'o' )
                    s.append("%%").append(text.charAt(i)); //$NON-NLS-1$
            }
            else if( c == '\\' && text.substring(i).matches("(?s)\\\\[Uu]\\+[0-9A-Fa-f]{4}.*") ) { //$NON-NLS-1$
                s.append((char)Integer.parseInt(text.substring(i + 3,i + 7),16));
                i += 6;
            }
            else
                s.append(c);
        }
        return s.toString();
    }
}
