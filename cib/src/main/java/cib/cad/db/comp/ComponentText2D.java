package cib.cad.db.comp;

import cib.cad.db.feature.AngleFeature;
import cib.cad.db.feature.Feature;
import cib.cad.db.feature.Point2DFeature;
import cib.util.AttributedText;
import cib.util.coll.NamedListIterator;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.List;
import java.util.Map;

/**
 * A text placed by a transform (origin and direction of the text line). Font
 * family, size and paint come from the attributes. Control point: 0 the
 * origin. Features: the text content (TEXT.CONTENT, a
 * {@link ComponentText2DFeature}), position and angle.
 */
public class ComponentText2D extends ComponentAdapter {

    private static final long serialVersionUID = 0L;

    private static final String[] FEATURES = {
        "TEXT.CONTENT", "GEOMETRY.POSITION_2D", "GEOMETRY.ANGLE" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    };

    /** The text and its placement. */
    private ComponentText2DFeature m_content;

    /**
     * @param text the text
     * @param transform the placement in user coordinates (translation to the origin, rotation)
     */
    public ComponentText2D(AttributedString text, AffineTransform transform) {
        // The content feature carries the name TEXT.CONTENT, so _getFeature and _setFeature can
        // tell it apart by name.
        m_content = new ComponentText2DFeature(FEATURES[0], text, transform);
    }

    /** Returns a copy of the text. */
    public AttributedString getAttributedString() {
        return m_content.getAttributedText().getAttributedString();
    }

    /** Returns the placement in user coordinates. */
    public AffineTransform getTransform() {
        return m_content.getAttributedText().getTransform();
    }

    /** Sets the justification (see {@link AttributedText}). */
    public void setJustification(int justification) {
        m_content.setJustification(justification);
        _notifyWasChanged();
    }

    /** Sets the stretch of the text in its direction. */
    public void setScaleInTextDirection(double scale) {
        m_content.setScaleInTextDirection(scale);
        _notifyWasChanged();
    }

    @Override
    public Object clone() {
        ComponentText2D c = (ComponentText2D) super.clone();
        // The content is cloned so that edits to the clone's text or placement do not reach this
        // component.
        c.m_content = (ComponentText2DFeature) m_content.clone();
        return c;
    }

    @Override
    public void assign(Component comp) {
        // Cloned so that this component and comp never share one content feature.
        m_content = (ComponentText2DFeature) ((ComponentText2D) comp).m_content.clone();
        super.assign(comp);
    }

    @Override
    public void transformBy(AffineTransform at) {
        m_content.transformBy(at);
        _transformFeatures(at);
        _notifyWasChanged();
    }

    @Override
    public NamedListIterator<AttributedText> textIterator() {
        List<AttributedText> texts = _featureTexts();
        // The own text goes first (index 0), ahead of the texts of added features.
        texts.add(0, _attributeText(m_content.getAttributedText()));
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
        AffineTransform t = getTransform();
        return new Point2D.Double(t.getTranslateX(), t.getTranslateY());
    }

    @Override
    public NamedListIterator<Point2D> controlPointIterator() {
        return new _ControlPointIterator(this, new int[] {0});
    }

    /** Moves the text to the origin given. */
    @Override
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        Point2D o = getControlPoint(0);
        Point2D p = points.get(0);
        if (p == null || points.size() != 1) {
            throw new IllegalArgumentException(points.keySet().toString());
        }
        transformBy(AffineTransform.getTranslateInstance(p.getX() - o.getX(), p.getY() - o.getY()));
    }

    @Override
    protected String[] _featureNames() {
        // A copy, so that callers cannot change the names this class compares against.
        return FEATURES.clone();
    }

    @Override
    protected Feature _getFeature(String name) {
        if (name.equals(FEATURES[0])) {
            return (Feature) m_content.clone();
        } else if (name.equals(FEATURES[1])) {
            return new Point2DFeature(name, getControlPoint(0));
        }
        // Any name other than the first two is taken as GEOMETRY.ANGLE. For a rotation by a,
        // scaleX is proportional to cos a and shearY to sin a. A 90° rotation gives atan2(1, 0) =
        // π/2.
        AffineTransform t = getTransform();
        return new AngleFeature(name, Math.atan2(t.getShearY(), t.getScaleX()));
    }

    /** Sets the content, moves the text, or rotates it about its origin. */
    @Override
    protected void _setFeature(Feature feature) {
        String name = feature.getName();
        if (name.equals(FEATURES[0])) {
            // A clone is edited so that, if valueFromString throws, m_content stays unchanged and
            // no change is notified.
            ComponentText2DFeature content = (ComponentText2DFeature) m_content.clone();
            content.valueFromString((String) feature.getValue());
            m_content = content;
            _notifyWasChanged();
        } else if (name.equals(FEATURES[1])) {
            // The position moves the origin just as setting control point 0 does.
            setControlPoint((Point2D) feature.getValue(), 0);
        } else {
            double angle = ((Double) feature.getValue()).doubleValue();
            // Rotates by the difference from the current angle about the origin, so the origin
            // stays put. Going from 30° to 90° rotates by 60°.
            double old = ((Double) _getFeature(name).getValue()).doubleValue();
            Point2D o = getControlPoint(0);
            transformBy(AffineTransform.getRotateInstance(angle - old, o.getX(), o.getY()));
        }
    }
}
