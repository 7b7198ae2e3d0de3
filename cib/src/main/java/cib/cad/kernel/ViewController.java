package cib.cad.kernel;

import cib.cad.db.Marker;
import cib.cad.db.comp.Component;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ListIterator;

/**
 * Builds and paints the views of one component on a geometry panel
 * (see {@link GeometryPanel#putView}).
 */
public interface ViewController {

    /**
     * Returns the component given to setComponent; the views built by updateViews and painted by
     * draw are views of this component.
     */
    Component getComponent();

    /**
     * Sets the component shown, its marker (null if not selected) and whether
     * it is accessible (in the open group, or no group open): inaccessible
     * components are painted faintly.
     */
    void setComponent(Component c, Marker m, boolean isAccessible);

    /**
     * Rebuilds the views.
     * @param modelToView the panel's projection
     * @param panelBounds the device bounds of the panel
     * @param panelFlags the panel's flags (<code>GeometryPanel.TEXT_ON</code> ...)
     * @param graphics a graphics of the panel, for measuring texts
     */
    void updateViews(AffineTransform modelToView, Rectangle2D panelBounds, int panelFlags, Graphics graphics);

    /** Returns the views (a copy). */
    ListIterator<View> viewIterator();

    /** Paints the views; the graphics is a {@link LayeredGraphics2D}. */
    void draw(Graphics graphics);

    /** Tells whether a view (other than an axis) touches the rectangle (device coordinates). */
    boolean intersects(Rectangle2D r);

    /** Returns the device bounds of the views with a margin, null if there are none. */
    Rectangle2D getBounds();

    /** Returns the device bounds of the geometry without line widths and margin, null if none. */
    Rectangle2D getRawBounds();
}
