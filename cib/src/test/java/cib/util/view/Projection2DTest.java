/*
 * Checks Projection2D, which maps a model viewport onto a device area with one scale for both
 * axes. It centres the spare space and flips y, so the model's top edge lands on device row 0. The
 * tests cover gaps in both directions and the round trip through the inverse transform. They also
 * check that invalid viewports or device sizes are refused, with the old state kept.
 */
package cib.util.view;

import static org.junit.Assert.*;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class Projection2DTest
{
    /**
     * Transforms one point; passing null as the destination makes the transform return a new
     * Point2D.
     */
    private static Point2D _t(AffineTransform t, double x, double y)
    {
        return t.transform(new Point2D.Double(x, y), null);
    }

    @Test
    public void fitsViewportCentredWithKeptAspectAndRoundTrips() throws NoninvertibleTransformException
    {
        // 10 x 5 model units onto a 400 x 100 device: scale 20, gap 100 left and right
        Projection2D p = new Projection2D(new Rectangle2D.Double(-5, 0, 10, 5), 400, 100);
        AffineTransform m2v = p.getModelToView();
        // The scale is min(400/10, 100/5) = 20, so the model spans 200 px and leaves (400 - 200) /
        // 2 = 100 px on each side.
        assertEquals(100, p.getDeviceDX(), 1e-9);
        assertEquals(0, p.getDeviceDY(), 1e-9);
        assertEquals(new Point2D.Double(100, 0), _t(m2v, -5, 5));     // upper left, y flipped
        assertEquals(new Point2D.Double(300, 100), _t(m2v, 5, 0));
        // Maps a point to the view and back through getViewToModel to check that the two
        // transforms are inverses.
        Point2D v = _t(m2v, 1.25, 3.5);
        Point2D back = _t(p.getViewToModel(), v.getX(), v.getY());
        assertEquals(1.25, back.getX(), 1e-12);
        assertEquals(3.5, back.getY(), 1e-12);

        // a page that is too high: gap above and below
        p.setDeviceDimensions(200, 300);
        // setProjection is called after the device size changes so that the transforms are
        // rebuilt.
        p.setProjection();
        // Now the scale is min(200/10, 300/5) = 20, so the model is 100 px high and leaves (300 -
        // 100) / 2 = 100 px above and below.
        assertEquals(0, p.getDeviceDX(), 1e-9);
        assertEquals(100, p.getDeviceDY(), 1e-9);
        assertEquals(new Point2D.Double(0, 100), _t(p.getModelToView(), -5, 5));
    }

    @Test
    public void refusesEmptyViewportAndKeepsTheOld() throws NoninvertibleTransformException
    {
        Projection2D p = new Projection2D(new Rectangle2D.Double(0, 0, 10, 10), 100, 100);
        AffineTransform m2v = p.getModelToView();
        // A zero width or a NaN size returns false and changes neither the viewport nor the
        // transform.
        assertFalse(p.setViewPort(3, 3, 0, 5));
        assertFalse(p.setViewPort(new Rectangle2D.Double(0, 0, Double.NaN, 1)));
        assertEquals(new Rectangle2D.Double(0, 0, 10, 10), p.getViewPort());
        assertEquals(m2v, p.getModelToView());
        // Viewport 20 x 10 at (2, 4) on a 100 x 100 device gives scale min(5, 10) = 5. The model
        // is then 50 px high with a 25 px gap above, so the top-left corner (2, 14) goes to (0,
        // 25), and getMaxU is 2 + 20 = 22.
        assertTrue(p.setViewPort(2, 4, 20, 10));
        assertEquals(22, p.getMaxU(), 0);
        assertEquals(new Point2D.Double(0, 25), _t(p.getModelToView(), 2, 14));
        try
        {
            // A device of zero width cannot be inverted, so the constructor throws.
            new Projection2D(new Rectangle2D.Double(0, 0, 1, 1), 0, 10);
            fail("empty device accepted");
        }
        catch(NoninvertibleTransformException e) {}
    }
}
