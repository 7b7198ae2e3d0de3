package cib.cad.ext.dxf;

import cib.cad.db.comp.ComponentText2D;
import cib.cad.kernel.Kernel;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Map;

/**
 * Creates the text of a DXF MTEXT entity: the text of the groups 3 and 1 with paragraph breaks
 * (\P) as new lines and the other formatting codes removed, the insertion point 10/20 and the
 * direction 11/21 (or the rotation 50, radians) in world coordinates, the height 40 and the
 * attachment point 71 as justification. Its font family is the one of its style (group 7).
 */
public class ImportMText {

    /** The justification (see AttributedText) of the attachment points 1..9. */
    private static final int[] JUSTIFICATION = { 2,5,8,1,4,7,9,10,11 };

    /** Returns the text of the entity <code>atts</code>; <code>styles</code> are the DXF text styles by name. */
    public static ComponentText2D create(Kernel krnl,Attributes atts,Map<String,Attributes> styles) {
        // Groups 3 and 1 are appended in file order, so a long text split into several 3 chunks
        // and a final 1 is joined again.
        StringBuilder text = new StringBuilder();
        for( int i=0; i<atts.getLength(); i++ ) {
            int code = atts.getGroupCode(i).getCode();
            if( code == 1 || code == 3 )
                text.append(atts.getValue(i));
        }
        double angle = atts.getDoubleValue(GroupCode.GC50,0);
        // The direction 11/21 overrides rotation 50, and a missing 21 counts as 0. Group 50 is
        // taken as radians here, unlike in TEXT.
        if( atts.valueExists(GroupCode.GC11) )
            angle = Math.atan2(atts.getDoubleValue(GroupCode.GC21,0),atts.getDoubleValue(GroupCode.GC11));
        Point2D p = new Point2D.Double(atts.getDoubleValue(GroupCode.GC10),atts.getDoubleValue(GroupCode.GC20));
        // The identity OCS leaves the insertion point in world coordinates.
        ComponentText2D comp = new ComponentText2D(new AttributedString(decode(text.toString())),
            ImportText.placement(new AffineTransform(),p,angle));
        int attachment = atts.getIntValue(GroupCode.GC71,1);
        // An attachment outside 1..9 is treated as 1 (top left). Example: attachment 5 (middle
        // centre) gives JUSTIFICATION[4] = 4.
        comp.setJustification(JUSTIFICATION[attachment >= 1 && attachment <= 9 ? attachment - 1 : 0]);
        String styleName = atts.getValue(GroupCode.GC7,"STANDARD"); //$NON-NLS-1$
        Attributes style = styles.get(styleName);
        // The width factor comes only from the style. A factor of 1 or one that is not positive
        // leaves the text unscaled.
        double width = style == null ? 1 : style.getDoubleValue(GroupCode.GC41,1);
        if( width > 0 && width != 1 )
            comp.setScaleInTextDirection(width);
        comp.setAttributes(ImportText.attributes(style == null ? null : styleName,atts.getDoubleValue(GroupCode.GC40,0)));
        return comp;
    }

    /** Returns the plain text of MTEXT: \P new line, \~ blank, \\ \{ \} the character, other codes and braces removed. */
    static String decode(String text) {
        StringBuilder s = new StringBuilder();
        for( int i=0; i<text.length(); i++ ) {
            char c = text.charAt(i);
            // Unescaped braces only group formatting, so they are dropped.
            if( c == '{' || c == '}' )
                continue;
            // A backslash that is the last character is kept as it is.
            if( c != '\\' || i + 1 == text.length() ) {
                s.append(c);
                continue;
            }
            // An escape letter not handled below is dropped together with its backslash.
            char k = text.charAt(++i);
            if( k == 'P' )
                s.append('\n');
            else if( k == '~' )
                s.append(' ');
            else if( k == '\\' || k == '{' || k == '}' )
                s.append(k);
            else if( k == 'U' || k == 'u' )
                s.append('\\').append(k); // \U+xxxx, decoded with the %% codes
            else if( "ACcFfHQTWpS".indexOf(k) >= 0 ) { //$NON-NLS-1$
                // A code with parameters runs to the next ';', and without one the rest of the
                // text is dropped. Example: \S1^2; becomes 1/2.
                int end = text.indexOf(';',i);
                if( k == 'S' && end > i ) // stacked a^b or a/b: shown as a/b
                    s.append(text.substring(i + 1,end).replace('^','/').replace('#','/'));
                i = end < 0 ? text.length() : end;
            }
        }
        return ImportText.decode(s.toString());
    }
}
