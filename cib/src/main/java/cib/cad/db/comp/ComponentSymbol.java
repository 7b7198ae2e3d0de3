package cib.cad.db.comp;

import cib.util.AttributedShape;
import cib.util.AttributedShapeSerializable;
import cib.util.AttributedText;
import cib.util.coll.NamedListIterator;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A symbol: shapes and texts drawn in paper units around a placement point,
 * so that they keep their size on paper whatever the drawing scale. Shape
 * coordinates and line widths are paper millimetres, text positions paper
 * millimetres and text sizes points. Control point: 0 the placement point.
 */
public class ComponentSymbol extends ComponentAdapter {

    private static final long serialVersionUID = 0L;

    /** The placement: origin and axes in world coordinates (see _toWorldPlacement). */
    private AffineTransform m_placement = _toWorldPlacement(new AffineTransform());

    /**
     * Each shape lies in paper millimetres relative to the placement. Only shapeIterator maps the
     * shapes to user coordinates, so moving the symbol never touches this list.
     */
    private ArrayList<AttributedShapeSerializable> m_shapes = new ArrayList<AttributedShapeSerializable>();

    private ArrayList<AttributedText> m_texts = new ArrayList<AttributedText>();

    /** Creates an empty symbol placed at the origin. */
    public ComponentSymbol() {
    }

    /** Adds a shape (paper units). @return its index */
    public int addPaperUnitsShape(AttributedShapeSerializable shape) {
        m_shapes.add(shape);
        _notifyWasChanged();
        return m_shapes.size() - 1;
    }

    /** Replaces the shape at index ith (paper units). */
    public void setPaperUnitsShape(AttributedShapeSerializable shape, int ith) {
        m_shapes.set(ith, shape);
        _notifyWasChanged();
    }

    /** Adds a text (position in paper millimetres, size in points). @return its index */
    public int addPaperUnitsText(AttributedText text) {
        m_texts.add(text);
        _notifyWasChanged();
        return m_texts.size() - 1;
    }

    /** Returns the transform from paper millimetres to user coordinates. */
    private AffineTransform _paperToUser() {
        AffineTransform trf = _toUserPlacement(m_placement);
        double s = _userPerPaperMM();
        trf.scale(s, s);
        return trf;
    }

    @Override
    public Object clone() {
        // A deep copy, so that changing the clone's shapes, texts or placement leaves this symbol
        // alone.
        ComponentSymbol c = (ComponentSymbol) super.clone();
        c.m_placement = new AffineTransform(m_placement);
        c.m_shapes = new ArrayList<AttributedShapeSerializable>();
        for (AttributedShapeSerializable s : m_shapes) {
            // The path geometry is copied into a new Path2D.Double; the stroke and paints are
            // passed on as they are.
            c.m_shapes.add(new AttributedShapeSerializable(new Path2D.Double(s), s.getStroke(), s.getDrawPaint(), s.getFillPaint()));
        }
        c.m_texts = new ArrayList<AttributedText>();
        for (AttributedText t : m_texts) {
            c.m_texts.add(_copy(t, t.getTransform()));
        }
        return c;
    }

    private static AttributedText _copy(AttributedText t, AffineTransform trf) {
        AttributedText c = new AttributedText(t.getAttributedString(), trf);
        c.setJustification(t.getJustification());
        c.setScaleInTextDirection(t.getScaleInTextDirection());
        c.setDrawPaint(t.getDrawPaint());
        c.setFillPaint(t.getFillPaint());
        return c;
    }

    @Override
    public void assign(Component comp) {
        // Takes the fields from a clone of comp, so that this symbol never shares its lists or
        // placement with comp.
        ComponentSymbol rhs = (ComponentSymbol) ((ComponentSymbol) comp).clone();
        m_placement = rhs.m_placement;
        m_shapes = rhs.m_shapes;
        m_texts = rhs.m_texts;
        super.assign(comp);
    }

    @Override
    public void transformBy(AffineTransform at) {
        // The placement is kept in world coordinates while at is given in user coordinates. So it
        // is converted to user coordinates, followed by at (preConcatenate applies at after the
        // placement), then converted back.
        AffineTransform trf = _toUserPlacement(m_placement);
        trf.preConcatenate(at);
        m_placement = _toWorldPlacement(trf);
        _transformFeatures(at);
        _notifyWasChanged();
    }

    @Override
    public NamedListIterator<AttributedShape> shapeIterator() {
        AffineTransform trf = _paperToUser();
        // The linear scale of paper to user, the square root of the area factor. A rotation with
        // scale 2 has determinant 4, so k = 2; scales 2 and 8 give k = 4.
        float k = (float) Math.sqrt(Math.abs(trf.getDeterminant()));
        List<AttributedShape> shapes = new ArrayList<AttributedShape>();
        for (AttributedShapeSerializable s : m_shapes) {
            Stroke stroke = s.getStroke();
            // Only a BasicStroke can be rebuilt with scaled width and dashes; any other stroke is
            // drawn as stored.
            if (stroke instanceof BasicStroke) {
                BasicStroke b = (BasicStroke) stroke;
                float[] dash = b.getDashArray();
                if (dash != null) {
                    for (int i = 0; i < dash.length; i++) {
                        dash[i] *= k;
                    }
                }
                // Width, dash lengths and dash phase grow with k so that lines keep their paper
                // thickness relative to the shapes.
                stroke = new BasicStroke(b.getLineWidth() * k, b.getEndCap(), b.getLineJoin(), b.getMiterLimit(), dash, b.getDashPhase() * k);
            }
            shapes.add(new AttributedShape(trf.createTransformedShape(s), stroke, s.getDrawPaint(), s.getFillPaint()));
        }
        return _iterator(shapes);
    }

    /** The texts in user coordinates (1 point = 1/72 inch on paper), then the added text features. */
    @Override
    public NamedListIterator<AttributedText> textIterator() {
        AffineTransform paper = _paperToUser();
        List<AttributedText> texts = new ArrayList<AttributedText>();
        for (AttributedText t : m_texts) {
            // concatenate makes the text transform act before the paper transform, and the scale
            // acts first of all, in the text's own units.
            AffineTransform trf = new AffineTransform(paper);
            trf.concatenate(t.getTransform());
            trf.scale(1000, 1000);
            texts.add(_copy(t, trf));
        }
        texts.addAll(_featureTexts());
        return _iterator(texts);
    }

    @Override
    public boolean hasControlPoint(int num) {
        return num == 0;
    }

    @Override
    public Point2D getControlPoint(int num) throws IllegalArgumentException {
        if (num != 0) {
            throw new IllegalArgumentException(String.valueOf(num));
        }
        AffineTransform t = _toUserPlacement(m_placement);
        // The placement point is the translation of the placement in user coordinates.
        return new Point2D.Double(t.getTranslateX(), t.getTranslateY());
    }

    @Override
    public NamedListIterator<Point2D> controlPointIterator() {
        return new _ControlPointIterator(this, new int[] {0});
    }

    /** Moves the symbol to the placement point given. */
    @Override
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        Point2D o = getControlPoint(0);
        Point2D p = points.get(0);
        // Exactly one point, named 0, is accepted; any other map throws with the names it holds.
        if (p == null || points.size() != 1) {
            throw new IllegalArgumentException(points.keySet().toString());
        }
        // Shapes and texts are relative to the placement, so translating by the difference moves
        // the whole symbol.
        transformBy(AffineTransform.getTranslateInstance(p.getX() - o.getX(), p.getY() - o.getY()));
    }
}
