/*
 * Models a circle as a centre and radius in world coordinates and presents it as five control
 * points: the centre, two vertices on the horizontal diameter, and two half-circle arc segments
 * joining them. Control points, segment coordinates and features are derived on demand from
 * getCenter and getRadius. The control point, segment and feature setters all end in setCircle,
 * which rejects a non-positive radius, converts to world units and notifies the change. Segment
 * methods accept only names 3 and 4.
 */
package cib.cad.db.comp;

import cib.cad.db.feature.AreaFeature;
import cib.cad.db.feature.DistanceFeature;
import cib.cad.db.feature.Feature;
import cib.cad.db.feature.Point2DFeature;
import cib.util.AttributedShape;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Map;

/**
 * A circle, made of two half circle arcs. Control points: 0 the centre,
 * 1 the vertex at 0 degrees, 2 the vertex at 180 degrees, 3 the upper arc
 * segment from 1 to 2 (at 90 degrees), 4 the lower arc segment from 2 to 1
 * (at 270 degrees). Setting the centre moves the circle, setting any other
 * control point sets the radius. Features: centre, radius, length, area.
 */
public class ComponentCircle2D extends ComponentAdapter implements CtrlSegments {

    private static final long serialVersionUID = 0L;

    /**
     * _getFeature tests indices 0, 1 and 2 and treats any other name as the area; _setFeature
     * accepts only 0 and 1.
     */
    private static final String[] FEATURES = {
        "GEOMETRY.CENTER_2D", "GEOMETRY.RADIUS", "GEOMETRY.LENGTH", "GEOMETRY.AREA" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    };

    /** Centre and radius in world coordinates. */
    private double m_cx, m_cy, m_r;

    /** Creates the circle (user coordinates). */
    public ComponentCircle2D(Point2D center, double radius) {
        // Sets the fields without notifying the change.
        _setCircle(center, radius);
    }

    /** Returns the centre (user coordinates). */
    public Point2D getCenter() {
        return _toUser(m_cx, m_cy);
    }

    /** Returns the radius (user coordinates). */
    public double getRadius() {
        // Converts the world radius to user units; _setCircle divides by the same factor.
        return m_r * _userPerWorld();
    }

    /** Sets centre and radius (user coordinates). */
    public void setCircle(Point2D center, double radius) {
        _setCircle(center, radius);
        _notifyWasChanged();
    }

    private void _setCircle(Point2D center, double radius) {
        // Also rejects NaN. The check runs before any field changes, so a failed call leaves the
        // circle as it was.
        if (!(radius > 0)) {
            throw new IllegalArgumentException(String.valueOf(radius));
        }
        Point2D c = _toWorld(center.getX(), center.getY());
        m_cx = c.getX();
        m_cy = c.getY();
        m_r = radius / _userPerWorld();
    }

    @Override
    public void assign(Component comp) {
        // Throws ClassCastException if comp is not a circle.
        ComponentCircle2D rhs = (ComponentCircle2D) comp;
        m_cx = rhs.m_cx;
        m_cy = rhs.m_cy;
        m_r = rhs.m_r;
        super.assign(comp);
    }

    /** Transforms the centre; the radius scales with the mean scale of the transform. */
    @Override
    public void transformBy(AffineTransform at) {
        Point2D c = _worldTransform(at).transform(new Point2D.Double(m_cx, m_cy), null);
        m_cx = c.getX();
        m_cy = c.getY();
        // The radius scales by the square root of the absolute determinant, which preserves area.
        // E.g. scaling x by 4 and y by 1 gives det 4, so r doubles and the shape stays a circle.
        // Rotations and mirrors (|det| 1) keep r.
        m_r *= Math.sqrt(Math.abs(at.getDeterminant()));
        _transformFeatures(at);
        _notifyWasChanged();
    }

    @Override
    public NamedListIterator<AttributedShape> shapeIterator() {
        Point2D c = getCenter();
        double r = getRadius();
        // The circle's bounding square, side 2r.
        Ellipse2D e = new Ellipse2D.Double(c.getX() - r, c.getY() - r, 2 * r, 2 * r);
        return _iterator(Arrays.asList(_attributeShape(new AttributedShape(e))));
    }

    /*------------------------------------------------------------
     |    Control points
     +-----------------------------------------------------------*/
    @Override
    public boolean hasControlPoint(int num) {
        return num >= 0 && num <= 4;
    }

    @Override
    public Point2D getControlPoint(int num) throws IllegalArgumentException {
        Point2D c = getCenter();
        double r = getRadius();
        switch (num) {
        case 0: return c;
        // Vertices at 0 and 180 degrees; cases 3 and 4 are the arc handles at 90 and 270 degrees.
        case 1: return new Point2D.Double(c.getX() + r, c.getY());
        case 2: return new Point2D.Double(c.getX() - r, c.getY());
        case 3: return new Point2D.Double(c.getX(), c.getY() + r);
        case 4: return new Point2D.Double(c.getX(), c.getY() - r);
        default: throw new IllegalArgumentException(String.valueOf(num));
        }
    }

    @Override
    public NamedListIterator<Point2D> controlPointIterator() {
        // Walks the centre, then 0, 90, 180 and 270 degrees.
        return new _ControlPointIterator(this, new int[] {0, 1, 3, 2, 4});
    }

    /** The centre moves the circle; then the radius is set to reach the other points set. */
    @Override
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        Point2D c = getCenter();
        double r = getRadius();
        // First pass: validates every key (names outside 0..4 throw before any change) and picks
        // up a new centre, so the radius below is measured from it.
        for (Map.Entry<Integer, Point2D> e : points.entrySet()) {
            getCtrlType(e.getKey());
            if (e.getKey() == 0) {
                c = e.getValue();
            }
        }
        // Every other point sets the radius as its distance from the centre; with several, the
        // last in map order wins. A point on the centre is skipped because it would give radius 0.
        // Example: centre (0,0) and point (3,4) give r 5.
        for (Map.Entry<Integer, Point2D> e : points.entrySet()) {
            if (e.getKey() != 0 && !Geo2D.equality(c, e.getValue())) {
                r = c.distance(e.getValue());
            }
        }
        // If no point changed r, the old radius is kept.
        setCircle(c, r);
    }

    /*------------------------------------------------------------
     |    Segments
     +-----------------------------------------------------------*/
    @Override
    public int getCtrlType(int name) {
        switch (name) {
        case 0: return POINT;
        case 1: case 2: return VERTEX;
        case 3: case 4: return ARC;
        default: throw new IllegalArgumentException(String.valueOf(name));
        }
    }

    /** Only ARC: a circle has no other segment types. */
    @Override
    public void setCtrlType(int type, int name) throws UnsupportedOperationException {
        _checkSegment(name);
        if (type != ARC) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getSegmentCrds(int name, double[] crds) {
        int v1 = getSegmentVertex1(name);
        // Start, handle, end: segment 3 gives vertex 1, handle 3, vertex 2; segment 4 gives vertex
        // 2, handle 4, vertex 1. crds needs six values.
        int[] names = {v1, name, v1 == 1 ? 2 : 1};
        for (int i = 0; i < 3; i++) {
            Point2D p = getControlPoint(names[i]);
            crds[2 * i] = p.getX();
            crds[2 * i + 1] = p.getY();
        }
        return ARC;
    }

    /** Sets the circle through the three points of the arc, if they are not collinear. */
    @Override
    public void setSegmentCrds(int name, double[] crds) {
        _checkSegment(name);
        // Both arcs share one circle, so setting either replaces the whole circle. If the result
        // is null, nothing changes and no notification is sent.
        Ellipse2D e = Geo2D.calculateEllipse2D(new Point2D.Double(crds[0], crds[1]),
            new Point2D.Double(crds[2], crds[3]), new Point2D.Double(crds[4], crds[5]), null);
        if (e != null) {
            setCircle(new Point2D.Double(e.getCenterX(), e.getCenterY()), 0.5 * e.getWidth());
        }
    }

    @Override
    public int getSegmentPointCount(int name) {
        _checkSegment(name);
        // The arcs have no inner point, so getSegmentPointAt always throws.
        return 0;
    }

    @Override
    public int getSegmentPointAt(int name, int ith) {
        _checkSegment(name);
        throw new IllegalArgumentException(String.valueOf(ith));
    }

    @Override
    public int getSegmentVertex1(int name) {
        _checkSegment(name);
        // Arc 3 runs from vertex 1 to vertex 2, and arc 4 runs back from 2 to 1.
        return name == 3 ? 1 : 2;
    }

    @Override
    public int getSegmentVertex2(int name) {
        _checkSegment(name);
        return name == 3 ? 2 : 1;
    }

    @Override
    public int getVertexSegmentCount(int name) {
        // Each vertex joins both arcs.
        return getCtrlType(name) == VERTEX ? 2 : 0;
    }

    @Override
    public int getVertexSegmentAt(int name, int ith) {
        _checkVertex(name);
        if (ith != 0 && ith != 1) {
            throw new IllegalArgumentException(String.valueOf(ith));
        }
        // For either vertex, ith 0 gives arc 3 and ith 1 gives arc 4.
        return 3 + ith;
    }

    /** Not supported: a circle keeps its two arcs. */
    @Override
    public int split(int name) throws UnsupportedOperationException {
        _checkSegment(name);
        throw new UnsupportedOperationException();
    }

    private static void _checkSegment(int name) {
        if (name != 3 && name != 4) {
            throw new IllegalArgumentException(String.valueOf(name));
        }
    }

    private static void _checkVertex(int name) {
        if (name != 1 && name != 2) {
            throw new IllegalArgumentException(String.valueOf(name));
        }
    }

    /*------------------------------------------------------------
     |    Features
     +-----------------------------------------------------------*/
    @Override
    protected String[] _featureNames() {
        return FEATURES.clone();
    }

    @Override
    protected Feature _getFeature(String name) {
        double r = getRadius();
        if (name.equals(FEATURES[0])) {
            return new Point2DFeature(name, getCenter());
        } else if (name.equals(FEATURES[1])) {
            return new DistanceFeature(name, r);
        }
        // Index 2 gives the length 2*pi*r, and any other name gives the area pi*r*r; both are
        // read-only. Example: r = 2 gives 4*pi for each.
        Feature f = name.equals(FEATURES[2]) ? new DistanceFeature(name, 2 * Math.PI * r)
            : new AreaFeature(name, Math.PI * r * r);
        f.setChangeable(false);
        return f;
    }

    @Override
    protected void _setFeature(Feature feature) {
        String name = feature.getName();
        if (name.equals(FEATURES[0])) {
            // The centre moves the circle and keeps its radius; the radius keeps the centre. The
            // value must be a Double.
            setCircle((Point2D) feature.getValue(), getRadius());
        } else if (name.equals(FEATURES[1])) {
            setCircle(getCenter(), ((Double) feature.getValue()).doubleValue());
        } else {
            throw new IllegalArgumentException(name);
        }
    }
}
