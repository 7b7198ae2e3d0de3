/*
 * Lets painting code treat several layer graphics as one Graphics2D: state changes go to each
 * distinct layer graphics, while drawing and state queries go only to the current layer. The
 * constructor builds an identity-deduplicated list of the layers, so a graphics mapped under
 * several names gets each state change exactly once. setLayer only switches which graphics
 * receives drawing. create() copies each distinct graphics once and keeps the name-to-copy
 * sharing. Only such a copy owns its graphics, so dispose() frees graphics only on copies made by
 * create().
 */
package cib.cad.kernel;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;

/**
 * A graphics that paints on several layers of a geometry panel at once
 * (<code>GeometryPanel.LAYER_COMPONENT_GRAPHICS</code>,
 * <code>GeometryPanel.LAYER_COMPONENT_CONTROLS</code> ...), each a graphics
 * of its own. The layers share the graphics state: paint, stroke, font,
 * composite, hints, transform and clip set here apply to every layer. The
 * painting goes to the current layer, chosen with {@link #setLayer(String)};
 * at first it is the default layer.
 */
public class LayeredGraphics2D extends Graphics2D {

    /**
     * Layer name to graphics, in the order of the given map; several names may map to the same
     * graphics object.
     */
    private final Map<String, Graphics2D> m_layers;

    /**
     * Each distinct graphics of m_layers once, by identity, in first-seen order. The setters loop
     * over this list, not m_layers, because relative changes would otherwise repeat: with names
     * "a" and "b" both mapped to g1, translate(10, 0) over m_layers would move g1 by 20.
     */
    private final List<Graphics2D> m_all = new ArrayList<Graphics2D>();

    /**
     * The current layer: the target of every drawing call and the source of every getter. It is
     * always one of the values of m_layers.
     */
    private Graphics2D m_g;

    /**
     * True only for instances built by create(), whose layer graphics are copies that this
     * instance must dispose.
     */
    private final boolean m_owner;

    /**
     * @param layers the graphics of the layers painted now, by layer name;
     *        it holds the default layer or at least one layer
     */
    public LayeredGraphics2D(Map<String, Graphics2D> layers) {
        // A wrapper built here never owns its layers, so its dispose() leaves them open and the
        // caller must dispose them.
        this(layers, false);
    }

    private LayeredGraphics2D(Map<String, Graphics2D> layers, boolean owner) {
        // Copied so that later changes to the caller's map do not change the layers.
        m_layers = new LinkedHashMap<String, Graphics2D>(layers);
        m_owner = owner;
        // An identity set, so sameness means the same object, whatever equals() says.
        Set<Graphics2D> seen = Collections.newSetFromMap(new IdentityHashMap<Graphics2D, Boolean>());
        for (Graphics2D g : m_layers.values()) {
            if (seen.add(g)) {
                m_all.add(g);
            }
        }
        // Example: {"a" -> g1, "b" -> g1, "c" -> g2} with no default layer gives m_all [g1, g2]
        // and current g1. An empty map makes m_all.get(0) throw IndexOutOfBoundsException.
        m_g = m_layers.containsKey(GeometryPanel.LAYER_DEFAULT) ?
            m_layers.get(GeometryPanel.LAYER_DEFAULT) : m_all.get(0);
    }

    /**
     * Directs the painting to a layer.
     * @return false if the layer is not painted now; the painting then stays on the current layer
     */
    public boolean setLayer(String layer) {
        // An unknown name gives null here, so the current layer is kept and false is returned.
        Graphics2D g = m_layers.get(layer);
        if (g == null) {
            return false;
        }
        // Only drawing and getters follow the switch. Setters have already reached every layer, so
        // nothing has to be copied over.
        m_g = g;
        return true;
    }

    /** Returns a copy painting on copies of the layers; its <code>dispose()</code> frees them. */
    @Override public Graphics create() {
        // Keyed by identity so that a graphics shared by several names is copied once, and those
        // names share the one copy as they shared the original.
        Map<Graphics2D, Graphics2D> copies = new IdentityHashMap<Graphics2D, Graphics2D>();
        Map<String, Graphics2D> layers = new LinkedHashMap<String, Graphics2D>();
        for (Map.Entry<String, Graphics2D> e : m_layers.entrySet()) {
            Graphics2D copy = copies.get(e.getValue());
            if (copy == null) {
                // Graphics.create() gives a new graphics with the layer's current state, so the
                // copy starts with the same transform, clip, paint and so on.
                copy = (Graphics2D) e.getValue().create();
                copies.put(e.getValue(), copy);
            }
            layers.put(e.getKey(), copy);
        }
        // Owner true: the new instance disposes these copies when it is disposed.
        LayeredGraphics2D g = new LayeredGraphics2D(layers, true);
        // Overrides the constructor's choice so that the copy keeps this instance's current layer.
        // copies holds m_g because m_g is always a value of m_layers.
        g.m_g = copies.get(m_g);
        return g;
    }

    @Override public void dispose() {
        // A non-owner does nothing here, so disposing a wrapper from the public constructor leaves
        // its layers usable.
        if (m_owner) {
            for (Graphics2D g : m_all) {
                g.dispose();
            }
        }
    }

    // The state, set on every layer.

    @Override public void setColor(Color c) { for (Graphics2D g : m_all) g.setColor(c); }
    @Override public void setPaint(Paint paint) { for (Graphics2D g : m_all) g.setPaint(paint); }
    @Override public void setStroke(Stroke s) { for (Graphics2D g : m_all) g.setStroke(s); }
    @Override public void setFont(Font font) { for (Graphics2D g : m_all) g.setFont(font); }
    @Override public void setComposite(Composite comp) { for (Graphics2D g : m_all) g.setComposite(comp); }
    @Override public void setBackground(Color color) { for (Graphics2D g : m_all) g.setBackground(color); }
    @Override public void setPaintMode() { for (Graphics2D g : m_all) g.setPaintMode(); }
    @Override public void setXORMode(Color c) { for (Graphics2D g : m_all) g.setXORMode(c); }
    @Override public void setRenderingHint(RenderingHints.Key key, Object value) { for (Graphics2D g : m_all) g.setRenderingHint(key, value); }
    @Override public void setRenderingHints(Map<?, ?> hints) { for (Graphics2D g : m_all) g.setRenderingHints(hints); }
    @Override public void addRenderingHints(Map<?, ?> hints) { for (Graphics2D g : m_all) g.addRenderingHints(hints); }
    /**
     * Each distinct graphics moves exactly once, because m_all holds no duplicates.
     */
    @Override public void translate(int x, int y) { for (Graphics2D g : m_all) g.translate(x, y); }
    @Override public void translate(double tx, double ty) { for (Graphics2D g : m_all) g.translate(tx, ty); }
    @Override public void rotate(double theta) { for (Graphics2D g : m_all) g.rotate(theta); }
    @Override public void rotate(double theta, double x, double y) { for (Graphics2D g : m_all) g.rotate(theta, x, y); }
    @Override public void scale(double sx, double sy) { for (Graphics2D g : m_all) g.scale(sx, sy); }
    @Override public void shear(double shx, double shy) { for (Graphics2D g : m_all) g.shear(shx, shy); }
    @Override public void transform(AffineTransform tx) { for (Graphics2D g : m_all) g.transform(tx); }
    @Override public void setTransform(AffineTransform tx) { for (Graphics2D g : m_all) g.setTransform(tx); }
    /**
     * Intersects each layer's own clip, so layers that started with different clips still differ
     * afterwards. getClip reports only the current layer's.
     */
    @Override public void clip(Shape s) { for (Graphics2D g : m_all) g.clip(s); }
    @Override public void clipRect(int x, int y, int width, int height) { for (Graphics2D g : m_all) g.clipRect(x, y, width, height); }
    @Override public void setClip(int x, int y, int width, int height) { for (Graphics2D g : m_all) g.setClip(x, y, width, height); }
    @Override public void setClip(Shape clip) { for (Graphics2D g : m_all) g.setClip(clip); }

    // The state, read from the current layer.

    @Override public Color getColor() { return m_g.getColor(); }
    /**
     * The getters read only the current layer. They match the other layers as far as the layers
     * agreed before the shared setters were applied.
     */
    @Override public Paint getPaint() { return m_g.getPaint(); }
    @Override public Stroke getStroke() { return m_g.getStroke(); }
    @Override public Font getFont() { return m_g.getFont(); }
    @Override public Composite getComposite() { return m_g.getComposite(); }
    @Override public Color getBackground() { return m_g.getBackground(); }
    @Override public Object getRenderingHint(RenderingHints.Key key) { return m_g.getRenderingHint(key); }
    @Override public RenderingHints getRenderingHints() { return m_g.getRenderingHints(); }
    @Override public AffineTransform getTransform() { return m_g.getTransform(); }
    @Override public Shape getClip() { return m_g.getClip(); }
    @Override public Rectangle getClipBounds() { return m_g.getClipBounds(); }
    /**
     * Uses the current layer's graphics; the font is the one passed in, not necessarily the font
     * set on the layers.
     */
    @Override public FontMetrics getFontMetrics(Font f) { return m_g.getFontMetrics(f); }
    @Override public FontRenderContext getFontRenderContext() { return m_g.getFontRenderContext(); }
    @Override public GraphicsConfiguration getDeviceConfiguration() { return m_g.getDeviceConfiguration(); }
    /**
     * Tests against the current layer's transform and clip only.
     */
    @Override public boolean hit(Rectangle rect, Shape s, boolean onStroke) { return m_g.hit(rect, s, onStroke); }

    // The painting, on the current layer.

    @Override public void draw(Shape s) { m_g.draw(s); }
    /**
     * Fills on the current layer only; the other layers stay unchanged.
     */
    @Override public void fill(Shape s) { m_g.fill(s); }
    @Override public void clearRect(int x, int y, int width, int height) { m_g.clearRect(x, y, width, height); }
    /**
     * Moves pixels within the current layer only; no other layer's pixels are read or written.
     */
    @Override public void copyArea(int x, int y, int width, int height, int dx, int dy) { m_g.copyArea(x, y, width, height, dx, dy); }
    @Override public void drawLine(int x1, int y1, int x2, int y2) { m_g.drawLine(x1, y1, x2, y2); }
    @Override public void fillRect(int x, int y, int width, int height) { m_g.fillRect(x, y, width, height); }
    @Override public void drawOval(int x, int y, int width, int height) { m_g.drawOval(x, y, width, height); }
    @Override public void fillOval(int x, int y, int width, int height) { m_g.fillOval(x, y, width, height); }
    @Override public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) { m_g.drawArc(x, y, width, height, startAngle, arcAngle); }
    @Override public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) { m_g.fillArc(x, y, width, height, startAngle, arcAngle); }
    @Override public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { m_g.drawRoundRect(x, y, width, height, arcWidth, arcHeight); }
    @Override public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { m_g.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }
    @Override public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) { m_g.drawPolyline(xPoints, yPoints, nPoints); }
    @Override public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) { m_g.drawPolygon(xPoints, yPoints, nPoints); }
    @Override public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) { m_g.fillPolygon(xPoints, yPoints, nPoints); }
    /**
     * The text is drawn with the font and paint last set through this class, as applied to the
     * current layer.
     */
    @Override public void drawString(String str, int x, int y) { m_g.drawString(str, x, y); }
    @Override public void drawString(String str, float x, float y) { m_g.drawString(str, x, y); }
    @Override public void drawString(AttributedCharacterIterator iterator, int x, int y) { m_g.drawString(iterator, x, y); }
    @Override public void drawString(AttributedCharacterIterator iterator, float x, float y) { m_g.drawString(iterator, x, y); }
    @Override public void drawGlyphVector(GlyphVector gv, float x, float y) { m_g.drawGlyphVector(gv, x, y); }
    /**
     * Returns the current layer's result: whether that layer finished drawing the image.
     */
    @Override public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) { return m_g.drawImage(img, xform, obs); }
    @Override public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) { m_g.drawImage(img, op, x, y); }
    @Override public void drawRenderedImage(RenderedImage img, AffineTransform xform) { m_g.drawRenderedImage(img, xform); }
    @Override public void drawRenderableImage(RenderableImage img, AffineTransform xform) { m_g.drawRenderableImage(img, xform); }
    @Override public boolean drawImage(Image img, int x, int y, ImageObserver observer) { return m_g.drawImage(img, x, y, observer); }
    @Override public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) { return m_g.drawImage(img, x, y, bgcolor, observer); }
    @Override public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) { return m_g.drawImage(img, x, y, width, height, observer); }
    @Override public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) { return m_g.drawImage(img, x, y, width, height, bgcolor, observer); }
    @Override public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) { return m_g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer); }
    /**
     * As with every drawing overload here, a switch by setLayer takes effect on the next call.
     */
    @Override public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) { return m_g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer); }
}
