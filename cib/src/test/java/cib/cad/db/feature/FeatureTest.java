/*
 * Tests how feature values convert to and from text: valueFromString parses what the user typed
 * and localizedValueToString formats it back. assertRejected checks that bad text throws
 * IllegalArgumentException and leaves the value as it was. The distance, angle, area, integer,
 * point, string, boolean, choice and line width features are each tried with good and bad input.
 */
package cib.cad.db.feature;

import static org.junit.Assert.*;

import cib.cad.lang.Messages;

import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class FeatureTest
{
    /** Sets the text and returns the text form read back. */
    private static String roundTrip(Feature f, String text)
    {
        f.valueFromString(text);
        return f.localizedValueToString();
    }

    private static void assertRejected(Feature f, String text)
    {
        String before = f.localizedValueToString();
        try
        {
            f.valueFromString(text);
            fail(f.getName() + " accepted '" + text + "'");
        }
        catch(IllegalArgumentException e)
        {
            assertEquals(before, f.localizedValueToString());
        }
    }

    @Test
    public void numbersAnglesAndPointsConvertToAndFromText()
    {
        DistanceFeature len = new DistanceFeature("GEOMETRY.LENGTH", 2.5);
        assertEquals("2.5", len.localizedValueToString());
        // Surrounding blanks are trimmed and the exponent form is read: 1.25e-1 is 0.125. A comma
        // as the decimal sign is rejected.
        assertEquals("0.125", roundTrip(len, " 1.25e-1 "));
        assertEquals(0.125, (Double) len.getValue(), 0);
        assertRejected(len, "abc");
        assertRejected(len, "1,5");

        AngleFeature ang = new AngleFeature("GEOMETRY.ANGLE", Math.PI / 2);
        // The angle is held in radians and shown in degrees, so π/2 reads as "90" and "45" sets
        // π/4.
        assertEquals("90", ang.localizedValueToString());
        ang.valueFromString("45");
        assertEquals(Math.PI / 4, ang.getAngle(), 1e-12);

        assertRejected(new AreaFeature("GEOMETRY.AREA", 1), "-2");
        IntegerFeature i = new IntegerFeature("N", 3);
        assertEquals("-7", roundTrip(i, "-7"));
        assertRejected(i, "2.5");

        Point2DFeature p = new Point2DFeature("GEOMETRY.START_POINT_2D", new Point2D.Double(1.5, -2));
        assertEquals("1.5 -2", p.localizedValueToString());
        // Comma or blank separate the coordinates and -4e1 is read as -40. The output always uses
        // a blank. The clone is not changed by the later edit.
        assertEquals("3 -40", roundTrip(p, "3, -4e1"));
        assertRejected(p, "3");
        Point2DFeature copy = (Point2DFeature) p.clone();
        p.valueFromString("0 0");
        assertEquals(new Point2D.Double(3, -40), copy.getPoint2D());
    }

    @Test
    public void textBooleanChoiceAndAttributeValues()
    {
        StringFeature s = new StringFeature("DIM_TEXT.PREFIX", "");
        assertEquals("R=", roundTrip(s, "R="));
        // A prefix must stay on one line.
        assertRejected(s, "two\nlines");

        BooleanFeature b = new BooleanFeature("DIM.PROJ_LEFT", false);
        // The localized text from the message bundle is read as true, and "FALSE" is read
        // regardless of case.
        assertEquals("true", roundTrip(b, Messages.getString("view.FeatureDialog.89")));
        assertEquals("false", roundTrip(b, "FALSE"));
        assertRejected(b, "maybe");

        Map<String, Integer> choices = new LinkedHashMap<String, Integer>();
        choices.put("LEFT", 0);
        choices.put("CENTER", 1);
        ChoiceFeature<Integer> c = new ChoiceFeature<Integer>("DIM_TEXT.JUSTIFICATION", 1, choices);
        // The localized map goes from shown text to choice key. The loop finds the shown text for
        // LEFT.
        Map<String, String> loc = c.localizedChoiceMap(null);
        assertEquals(2, loc.size());
        String leftText = null;
        for(Map.Entry<String, String> e : loc.entrySet())
            if( e.getValue().equals("LEFT") )
                leftText = e.getKey();
        c.valueFromString(leftText);             // localized text accepted too
        assertEquals(Integer.valueOf(0), c.getValue());
        assertEquals(leftText, c.localizedValueToString());
        assertRejected(c, "RIGHT");

        LineWidthFeature lw = new LineWidthFeature("ATTRIBUTES.LINE_WIDTH", "DEFAULT");
        // The line width shows the localized name of its DEFAULT value, and an unknown width name
        // is rejected.
        assertEquals(Messages.getString("db.att.Attribute.LineWidth.Name.DEFAULT"), lw.localizedValueToString());
        assertRejected(lw, "NO_SUCH_WIDTH");
    }
}
