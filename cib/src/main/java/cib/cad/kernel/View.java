package cib.cad.kernel;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

/**
 * A piece of the picture of a component on a geometry panel, in device
 * coordinates (a shape, a text, an image, a control point ...), built by the
 * component's {@link ViewController}.
 */
public interface View {

    /** Paints the view; the graphics is a {@link LayeredGraphics2D}. */
    void draw(Graphics g);

    /** Tells whether the view touches the rectangle (device coordinates). */
    boolean intersects(Rectangle2D r);

    /** Returns the device bounds of the view. */
    Rectangle2D getBounds();
}
