package cib.util;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A shape with the paints and the stroke to render it: it is drawn with the
 * draw paint and stroke and filled with the fill paint; a null paint means
 * not drawn (default black in views) or not filled. It holds its shape by
 * reference, so changes of that shape show.
 */
public class AttributedShape implements Shape {

    /**
     * Left null by the protected constructor until a subclass sets it; the Shape methods need it
     * set.
     */
    protected Shape m_shape;
    protected Paint m_drawPaint;
    protected Paint m_fillPaint;
    protected Stroke m_stroke;

    /** For subclasses that set the fields themselves. */
    protected AttributedShape() {
    }

    public AttributedShape(Shape shape) {
        // No stroke and no paints.
        this(shape, null, null, null);
    }

    public AttributedShape(Shape shape, Stroke stroke, Paint drawPaint, Paint fillPaint) {
        m_shape = shape;
        m_stroke = stroke;
        m_drawPaint = drawPaint;
        m_fillPaint = fillPaint;
    }

    public Paint getDrawPaint() {
        return m_drawPaint;
    }

    public void setDrawPaint(Paint paint) {
        m_drawPaint = paint;
    }

    public Paint getFillPaint() {
        return m_fillPaint;
    }

    public void setFillPaint(Paint paint) {
        m_fillPaint = paint;
    }

    public Stroke getStroke() {
        return m_stroke;
    }

    public void setStroke(Stroke stroke) {
        m_stroke = stroke;
    }

    /**
     * The Shape methods delegate to the held shape, so bounds and hit tests ignore the stroke
     * width.
     */
    public Rectangle getBounds() {
        return m_shape.getBounds();
    }

    public Rectangle2D getBounds2D() {
        return m_shape.getBounds2D();
    }

    public boolean contains(double x, double y) {
        return m_shape.contains(x, y);
    }

    public boolean contains(Point2D p) {
        return m_shape.contains(p);
    }

    public boolean intersects(double x, double y, double w, double h) {
        return m_shape.intersects(x, y, w, h);
    }

    public boolean intersects(Rectangle2D r) {
        return m_shape.intersects(r);
    }

    public boolean contains(double x, double y, double w, double h) {
        return m_shape.contains(x, y, w, h);
    }

    public boolean contains(Rectangle2D r) {
        return m_shape.contains(r);
    }

    /**
     * The path follows the held shape's current state, not a copy.
     */
    public PathIterator getPathIterator(AffineTransform at) {
        return m_shape.getPathIterator(at);
    }

    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return m_shape.getPathIterator(at, flatness);
    }
}
