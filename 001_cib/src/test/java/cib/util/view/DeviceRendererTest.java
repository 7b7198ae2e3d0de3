package cib.util.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import cib.util.AttributedShape;

public class DeviceRendererTest
{
    @Test
    public void drawsShapesWhereTheProjectionPutsThem() throws NoninvertibleTransformException
    {
        // model 0..10 x 0..10 onto 100 x 100 pixels; the square 0..2 x 0..2 is the lower left corner
        Projection2D p = new Projection2D(new Rectangle2D.Double(0, 0, 10, 10), 100, 100);
        DeviceRenderer r = new DeviceRenderer(p, 1) {};
        r.addShape(new AttributedShape(new Rectangle2D.Double(0, 0, 2, 2), null, Color.BLACK, Color.RED));
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        r._render(g);
        g.dispose();
        assertEquals(Color.RED.getRGB(), img.getRGB(10, 90));
        assertEquals(0xff000000, img.getRGB(10, 10));       // untouched black background
        assertEquals(0xff000000, img.getRGB(50, 50));
    }
}
