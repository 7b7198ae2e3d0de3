/*
 * Renders into an in-memory image through an anonymous DeviceRenderer and checks single pixels. A
 * filled shape must land where Projection2D maps it, and a justified text of several lines must be
 * vertically centred on its anchor. Each test builds the projection, adds the item, calls _render
 * on the image's Graphics2D and disposes the graphics before it reads pixels.
 */
package cib.util.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;

import org.junit.Test;

import cib.util.AttributedShape;
import cib.util.AttributedText;

public class DeviceRendererTest
{
    @Test
    public void drawsShapesWhereTheProjectionPutsThem() throws NoninvertibleTransformException
    {
        // model 0..10 x 0..10 onto 100 x 100 pixels; the square 0..2 x 0..2 is the lower left corner
        Projection2D p = new Projection2D(new Rectangle2D.Double(0, 0, 10, 10), 100, 100);
        // An anonymous subclass that overrides nothing.
        DeviceRenderer r = new DeviceRenderer(p, 1) {};
        // The scale is 10 px per model unit with y flipped, so model (0,0)..(2,2) covers pixels x
        // 0..20, y 80..100. Pixel (10, 90) therefore lies inside the square and must read RED, the
        // fill.
        r.addShape(new AttributedShape(new Rectangle2D.Double(0, 0, 2, 2), null, Color.BLACK, Color.RED));
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        r._render(g);
        g.dispose();
        assertEquals(Color.RED.getRGB(), img.getRGB(10, 90));
        assertEquals(0xff000000, img.getRGB(10, 10));       // untouched black background
        assertEquals(0xff000000, img.getRGB(50, 50));
    }

    @Test
    public void centresATextWithABlankLineOnItsPoint() throws NoninvertibleTransformException
    {
        // "A", a blank line, "B", centred on the middle of a 400 x 400 pixel page
        Projection2D p = new Projection2D(new Rectangle2D.Double(0, 0, 1, 1), 400, 400);
        DeviceRenderer r = new DeviceRenderer(p, 1) {};
        AttributedString as = new AttributedString("A\n\nB");
        as.addAttribute(TextAttribute.SIZE, Float.valueOf(200f));
        // In the 1 x 1 model the anchor (0.5, 0.5) maps to pixel (200, 200) of the 400 x 400 page.
        AttributedText t = new AttributedText(as, AffineTransform.getTranslateInstance(0.5, 0.5));
        t.setJustification(3 * 1 + 1); // centre, middle
        t.setDrawPaint(Color.WHITE);
        r.addText(t);
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        r._render(g);
        g.dispose();
        // Scans every pixel for non-black ink and keeps the first and the last row that contain
        // any; their midpoint should sit at the anchor.
        int top = -1, bottom = -1;
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                if ((img.getRGB(x, y) & 0xffffff) != 0) {
                    if (top < 0) top = y;
                    bottom = y;
                }
        assertTrue(top >= 0);
        // A above and B below must be spread evenly around row 200; the 10-pixel tolerance allows
        // for differences in glyph ascent and descent.
        assertEquals("the ink is centred on the text's point", 200, (top + bottom) / 2.0, 10);
    }
}
