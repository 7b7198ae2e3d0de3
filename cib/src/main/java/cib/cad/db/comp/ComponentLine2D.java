/*
 * A straight segment component that stores its two end points in world coordinates. It converts
 * them to user coordinates on every read and back to world coordinates on every write. Control
 * points 0 and 1 are the vertices, and 2 is the midpoint, which stands for the one segment. All
 * segment queries accept only the name 2. The four features (start, end, length, angle) are
 * computed from the user-space points, and setting one writes the result back through setLine,
 * which notifies listeners.
 */
package cib.cad.db.comp;

import cib.cad.db.feature.AngleFeature;
import cib.cad.db.feature.DistanceFeature;
import cib.cad.db.feature.Feature;
import cib.cad.db.feature.Point2DFeature;
import cib.util.AttributedShape;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Vector2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Map;

/**
 * A line segment. Control points: 0 start vertex, 1 end vertex, 2 the line
 * segment (at its middle). Features: start and end point, length, angle.
 */
public class ComponentLine2D extends ComponentAdapter implements CtrlSegments {

    private static final long serialVersionUID = 0L;

    /**
     * _getFeature and _setFeature select by index into this array, so the order of the entries
     * must stay as it is.
     */
    private static final String[] FEATURES = {
        "GEOMETRY.START_POINT_2D", "GEOMETRY.END_POINT_2D", "GEOMETRY.LENGTH", "GEOMETRY.ANGLE" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    };

    /** Start and end point in world coordinates. */
    private double m_x1, m_y1, m_x2, m_y2;

    /** Creates the line from (x1, y1) to (x2, y2) (user coordinates). */
    public ComponentLine2D(double x1, double y1, double x2, double y2) {
        // Calls _setLine rather than setLine, so building the object sends no change notification.
        _setLine(x1, y1, x2, y2);
    }

    /** Creates the line of the given line (user coordinates). */
    public ComponentLine2D(Line2D line) {
        this(line.getX1(), line.getY1(), line.getX2(), line.getY2());
    }

    /** Returns the start point (user coordinates). */
    public Point2D getP1() {
        return _toUser(m_x1, m_y1);
    }

    /** Returns the end point (user coordinates). */
    public Point2D getP2() {
        return _toUser(m_x2, m_y2);
    }

    /** Sets the line (user coordinates). */
    public void setLine(double x1, double y1, double x2, double y2) {
        _setLine(x1, y1, x2, y2);
        _notifyWasChanged();
    }

    private void _setLine(double x1, double y1, double x2, double y2) {
        // Both points are converted before any field is written, so the fields always hold world
        // coordinates.
        Point2D p1 = _toWorld(x1, y1), p2 = _toWorld(x2, y2);
        m_x1 = p1.getX();
        m_y1 = p1.getY();
        m_x2 = p2.getX();
        m_y2 = p2.getY();
    }

    @Override
    public void assign(Component comp) {
        // Throws ClassCastException for any other component type. The world fields are copied
        // directly, with no conversion, before the superclass copies its own state.
        ComponentLine2D rhs = (ComponentLine2D) comp;
        m_x1 = rhs.m_x1;
        m_y1 = rhs.m_y1;
        m_x2 = rhs.m_x2;
        m_y2 = rhs.m_y2;
        super.assign(comp);
    }

    @Override
    public void transformBy(AffineTransform at) {
        // Both end points are packed into one array, so that a single transform call maps the two
        // points in place.
        double[] c = {m_x1, m_y1, m_x2, m_y2};
        _worldTransform(at).transform(c, 0, c, 0, 2);
        m_x1 = c[0];
        m_y1 = c[1];
        m_x2 = c[2];
        m_y2 = c[3];
        // The features are transformed and listeners are notified only after the new coordinates
        // are stored.
        _transformFeatures(at);
        _notifyWasChanged();
    }

    @Override
    public NamedListIterator<AttributedShape> shapeIterator() {
        AttributedShape s = _attributeShape(new AttributedShape(new Line2D.Double(getP1(), getP2())));
        return _iterator(Arrays.asList(s));
    }

    /*------------------------------------------------------------
     |    Control points
     +-----------------------------------------------------------*/
    @Override
    public boolean hasControlPoint(int num) {
        // The valid names are exactly 0, 1 and 2, matching getControlPoint and getCtrlType.
        return num >= 0 && num <= 2;
    }

    @Override
    public Point2D getControlPoint(int num) throws IllegalArgumentException {
        switch (num) {
        case 0: return getP1();
        case 1: return getP2();
        // The midpoint is averaged in world coordinates and then converted; for example, (0,0) to
        // (4,2) gives (2,1).
        case 2: return _toUser(0.5 * (m_x1 + m_x2), 0.5 * (m_y1 + m_y2));
        default: throw new IllegalArgumentException(String.valueOf(num));
        }
    }

    @Override
    public NamedListIterator<Point2D> controlPointIterator() {
        return new _ControlPointIterator(this, new int[] {0, 1, 2});
    }

    /** Sets the vertices; the segment (2) moves the vertices not set themselves. */
    @Override
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        // Starts from the current points, so a vertex that is not named keeps its position.
        Point2D p1 = getP1(), p2 = getP2();
        // getCtrlType throws for any name outside 0 to 2, so one bad key rejects the whole map
        // before anything moves.
        for (int name : points.keySet()) {
            getCtrlType(name);
        }
        Point2D seg = points.get(2);
        // The segment target shifts both vertices by its offset from the current midpoint. For
        // example, midpoint (2,1) moved to (5,1) gives dx = 3, so (0,0)-(4,2) becomes (3,0)-(7,2).
        if (seg != null) {
            Point2D m = getControlPoint(2);
            double dx = seg.getX() - m.getX(), dy = seg.getY() - m.getY();
            p1.setLocation(p1.getX() + dx, p1.getY() + dy);
            p2.setLocation(p2.getX() + dx, p2.getY() + dy);
        }
        // Explicit vertex targets are applied after the shift, so they override it: a vertex given
        // together with the segment ends up exactly where it was asked to be.
        if (points.containsKey(0)) {
            p1 = points.get(0);
        }
        if (points.containsKey(1)) {
            p2 = points.get(1);
        }
        // A single setLine call stores both points and sends one notification.
        setLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    /*------------------------------------------------------------
     |    Segments
     +-----------------------------------------------------------*/
    @Override
    public int getCtrlType(int name) {
        switch (name) {
        case 0: case 1: return VERTEX;
        case 2: return LINE;
        default: throw new IllegalArgumentException(String.valueOf(name));
        }
    }

    /** Only LINE: a line component has no other segment types. */
    @Override
    public void setCtrlType(int type, int name) throws UnsupportedOperationException {
        // The name is checked first, so a wrong name throws IllegalArgumentException even when the
        // type is LINE.
        _checkSegment(name);
        if (type != LINE) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getSegmentCrds(int name, double[] crds) {
        _checkSegment(name);
        // crds needs room for at least four values; it receives the start and end in user
        // coordinates.
        Point2D p1 = getP1(), p2 = getP2();
        crds[0] = p1.getX();
        crds[1] = p1.getY();
        crds[2] = p2.getX();
        crds[3] = p2.getY();
        return LINE;
    }

    @Override
    public void setSegmentCrds(int name, double[] crds) {
        _checkSegment(name);
        setLine(crds[0], crds[1], crds[2], crds[3]);
    }

    @Override
    public int getSegmentPointCount(int name) {
        _checkSegment(name);
        // A straight line has no inner points, which is why getSegmentPointAt always throws once
        // the name is valid.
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
        return 0;
    }

    @Override
    public int getSegmentVertex2(int name) {
        _checkSegment(name);
        return 1;
    }

    @Override
    public int getVertexSegmentCount(int name) {
        // Names 0 and 1 each touch the one segment, name 2 gives 0, and other names throw through
        // getCtrlType.
        return getCtrlType(name) == VERTEX ? 1 : 0;
    }

    @Override
    public int getVertexSegmentAt(int name, int ith) {
        _checkVertex(name);
        if (ith != 0) {
            throw new IllegalArgumentException(String.valueOf(ith));
        }
        // The only segment is control point 2.
        return 2;
    }

    /** Not supported: a line component has one segment. */
    @Override
    public int split(int name) throws UnsupportedOperationException {
        _checkSegment(name);
        throw new UnsupportedOperationException();
    }

    private static void _checkSegment(int name) {
        if (name != 2) {
            throw new IllegalArgumentException(String.valueOf(name));
        }
    }

    private static void _checkVertex(int name) {
        if (name != 0 && name != 1) {
            throw new IllegalArgumentException(String.valueOf(name));
        }
    }

    /*------------------------------------------------------------
     |    Features
     +-----------------------------------------------------------*/
    @Override
    protected String[] _featureNames() {
        // A copy is returned so that callers cannot change the shared static array.
        return FEATURES.clone();
    }

    @Override
    protected Feature _getFeature(String name) {
        // Any name that matches none of the first three entries falls through to the angle branch.
        Point2D p1 = getP1(), p2 = getP2();
        if (name.equals(FEATURES[0])) {
            return new Point2DFeature(name, p1);
        } else if (name.equals(FEATURES[1])) {
            return new Point2DFeature(name, p2);
        } else if (name.equals(FEATURES[2])) {
            return new DistanceFeature(name, p1.distance(p2));
        } else {
            // The angle is in radians from the positive x axis; for example, (0,0) to (0,3) gives
            // pi/2.
            return new AngleFeature(name, Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()));
        }
    }

    /** Points set the vertices; length and angle move the end point. */
    @Override
    protected void _setFeature(Feature feature) {
        String name = feature.getName();
        // The current points are the defaults, so only the named value changes.
        Point2D p1 = getP1(), p2 = getP2();
        if (name.equals(FEATURES[0])) {
            p1 = (Point2D) feature.getValue();
        } else if (name.equals(FEATURES[1])) {
            p2 = (Point2D) feature.getValue();
        } else {
            // Both values are taken from the current points, so whichever one is not being set
            // keeps its present value.
            double len = p1.distance(p2);
            double angle = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
            if (name.equals(FEATURES[2])) {
                len = ((Double) feature.getValue()).doubleValue();
            } else {
                angle = ((Double) feature.getValue()).doubleValue();
            }
            // The start point stays where it is; only the end point is rebuilt from p1 using the
            // resulting angle and length.
            p2 = new Vector2D(angle).scaleBy(len).add(p1);
        }
        // Every branch ends here, so each feature change is converted to world coordinates and
        // notified exactly once.
        setLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }
}
