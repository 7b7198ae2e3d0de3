/*
 * Keeps an arc as three points (start, a point on the arc, end), stored as six world coordinates
 * in m_crds. It presents them to the editor as four control points, one arc segment and five
 * features. Every read goes through _getCrds, which converts to user coordinates, and every write
 * builds a full six-value user array and passes it through _setCrds. Centre and radius are never
 * stored; they are recomputed from the three points each time. When getArc yields null, drawing,
 * centre, radius and length fall back to the straight line from start to end.
 */
package cib.cad.db.comp;

import cib.cad.db.feature.DistanceFeature;
import cib.cad.db.feature.Feature;
import cib.cad.db.feature.Point2DFeature;
import cib.util.AttributedShape;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Map;

/**
 * An arc from a start point through a point to an end point. Control points:
 * 0 the arc segment (at the centre), 1 start vertex, 2 the point on the arc
 * (inner point, child of 0), 3 end vertex. Three collinear points give a
 * line. Features: start and end point, centre and radius (changeable), length.
 */
public class ComponentArc2D extends ComponentAdapter implements CtrlSegments {

    private static final long serialVersionUID = 0L;

    /**
     * Order matters: _getFeature and _setFeature pick their branch by index (0 start, 1 end, 2
     * centre, 3 radius), and _getFeature treats any other name as index 4, the length.
     */
    private static final String[] FEATURES = {
        "GEOMETRY.START_POINT_2D", "GEOMETRY.END_POINT_2D", "GEOMETRY.CENTER_2D", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "GEOMETRY.RADIUS", "GEOMETRY.LENGTH" //$NON-NLS-1$ //$NON-NLS-2$
    };

    /** Start point, point on the arc, end point in world coordinates. */
    private double[] m_crds = new double[6];

    /** Creates the arc from sp through p to ep (user coordinates). */
    public ComponentArc2D(Point2D sp, Point2D p, Point2D ep) {
        this(sp.getX(), sp.getY(), p.getX(), p.getY(), ep.getX(), ep.getY());
    }

    /** Creates the arc from (x1, y1) through (x2, y2) to (x3, y3) (user coordinates). */
    public ComponentArc2D(double x1, double y1, double x2, double y2, double x3, double y3) {
        // Stores through _setCrds without calling _notifyWasChanged.
        _setCrds(new double[] {x1, y1, x2, y2, x3, y3});
    }

    /** Returns start point, point on the arc and end point (user coordinates). */
    private double[] _getCrds() {
        // A fresh array on each call, so callers such as _setControlPoints and _setFeature can
        // modify the result without touching m_crds.
        double[] c = new double[6];
        // A count of 3 maps three (x, y) pairs, that is, all six values.
        _w2u().transform(m_crds, 0, c, 0, 3);
        return c;
    }

    /**
     * Overwrites all of m_crds; userCrds must hold at least six values, and callers must notify
     * the change themselves.
     */
    private void _setCrds(double[] userCrds) {
        _u2w().transform(userCrds, 0, m_crds, 0, 3);
    }

    /** Returns the arc in user coordinates, or null if the points are collinear. */
    public Arc2D getArc() {
        // Pairs at 0-1 start, 2-3 the point on the arc, 4-5 end.
        double[] c = _getCrds();
        return Geo2D.calculateArc2D(new Point2D.Double(c[0], c[1]), new Point2D.Double(c[2], c[3]),
            new Point2D.Double(c[4], c[5]), new Arc2D.Double());
    }

    @Override
    public Object clone() {
        ComponentArc2D c = (ComponentArc2D) super.clone();
        // Cloned so the copy does not share m_crds with this arc.
        c.m_crds = m_crds.clone();
        return c;
    }

    @Override
    public void assign(Component comp) {
        // Copies the coordinates before the superclass assignment; the cast throws
        // ClassCastException if comp is not an arc.
        m_crds = ((ComponentArc2D) comp).m_crds.clone();
        super.assign(comp);
    }

    @Override
    public void transformBy(AffineTransform at) {
        // Only the three points are transformed in place; the centre and radius follow because
        // they are recomputed from these points.
        _worldTransform(at).transform(m_crds, 0, m_crds, 0, 3);
        _transformFeatures(at);
        _notifyWasChanged();
    }

    @Override
    public NamedListIterator<AttributedShape> shapeIterator() {
        Shape s = getArc();
        // Collinear points: draw the straight line from start to end and ignore the middle point.
        if (s == null) {
            double[] c = _getCrds();
            s = new Line2D.Double(c[0], c[1], c[4], c[5]);
        }
        return _iterator(Arrays.asList(_attributeShape(new AttributedShape(s))));
    }

    /*------------------------------------------------------------
     |    Control points
     +-----------------------------------------------------------*/
    @Override
    public boolean hasControlPoint(int num) {
        return num >= 0 && num <= 3;
    }

    @Override
    public Point2D getControlPoint(int num) throws IllegalArgumentException {
        double[] c = _getCrds();
        switch (num) {
        case 0: {
            // Centre of the circle through the three points. If it is null, the midpoint of start
            // and end is used, e.g. start (0,0) and end (4,0) give (2,0).
            Ellipse2D e = Geo2D.calculateEllipse2D(new Point2D.Double(c[0], c[1]),
                new Point2D.Double(c[2], c[3]), new Point2D.Double(c[4], c[5]), null);
            return e != null ? new Point2D.Double(e.getCenterX(), e.getCenterY())
                : new Point2D.Double(0.5 * (c[0] + c[4]), 0.5 * (c[1] + c[5]));
        }
        case 1: case 2: case 3:
            // Maps 1, 2 and 3 to the pairs at 0, 2 and 4; e.g. num 3 reads c[4], c[5], the end
            // point.
            return new Point2D.Double(c[2 * num - 2], c[2 * num - 1]);
        default:
            throw new IllegalArgumentException(String.valueOf(num));
        }
    }

    @Override
    public int getControlPointChildrenCount(int node) {
        // Only the segment, 0, has a child: the point on the arc, 2.
        return node == 0 ? 1 : 0;
    }

    @Override
    public int getControlPointChild(int node, int ith) {
        if (node != 0 || ith != 0) {
            throw new IllegalArgumentException(String.valueOf(ith));
        }
        return 2;
    }

    @Override
    public NamedListIterator<Point2D> controlPointIterator() {
        return new _ControlPointIterator(this, new int[] {0, 1, 2, 3});
    }

    /** Sets the three points; the segment (0) moves the points not set themselves. */
    @Override
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        double[] c = _getCrds();
        // Validates every key first: getCtrlType throws for any name outside 0..3 before anything
        // changes.
        for (int name : points.keySet()) {
            getCtrlType(name);
        }
        Point2D seg = points.get(0);
        // The segment is applied first. It translates all three points by the offset from the
        // current centre to the new position, and explicitly set points then overwrite their
        // shifted values. Example: centre (2,0) moved to (5,1) shifts every point by (3,1).
        if (seg != null) {
            Point2D m = getControlPoint(0);
            AffineTransform.getTranslateInstance(seg.getX() - m.getX(), seg.getY() - m.getY()).transform(c, 0, c, 0, 3);
        }
        for (int name = 1; name <= 3; name++) {
            Point2D p = points.get(name);
            if (p != null) {
                c[2 * name - 2] = p.getX();
                c[2 * name - 1] = p.getY();
            }
        }
        // All changes are written back at once.
        _setCrds(c);
        _notifyWasChanged();
    }

    /*------------------------------------------------------------
     |    Segments
     +-----------------------------------------------------------*/
    @Override
    public int getCtrlType(int name) {
        switch (name) {
        case 0: return ARC;
        case 1: case 3: return VERTEX;
        case 2: return POINT;
        default: throw new IllegalArgumentException(String.valueOf(name));
        }
    }

    /** Only ARC: an arc component has no other segment types. */
    @Override
    public void setCtrlType(int type, int name) throws UnsupportedOperationException {
        // The name is checked first, so a wrong name throws IllegalArgumentException even for ARC;
        // ARC itself changes nothing.
        _checkSegment(name);
        if (type != ARC) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getSegmentCrds(int name, double[] crds) {
        _checkSegment(name);
        // crds must hold at least six values.
        System.arraycopy(_getCrds(), 0, crds, 0, 6);
        return ARC;
    }

    @Override
    public void setSegmentCrds(int name, double[] crds) {
        _checkSegment(name);
        // Replaces all three points using the same six-value layout that getSegmentCrds fills.
        _setCrds(crds);
        _notifyWasChanged();
    }

    @Override
    public int getSegmentPointCount(int name) {
        _checkSegment(name);
        return 1;
    }

    @Override
    public int getSegmentPointAt(int name, int ith) {
        // Delegates, so only name 0 with ith 0 is valid, and the result is 2.
        return getControlPointChild(name, ith);
    }

    @Override
    public int getSegmentVertex1(int name) {
        _checkSegment(name);
        return 1;
    }

    @Override
    public int getSegmentVertex2(int name) {
        _checkSegment(name);
        return 3;
    }

    @Override
    public int getVertexSegmentCount(int name) {
        // Start and end each belong to the one segment; names 0 and 2 give 0, and other names
        // throw.
        return getCtrlType(name) == VERTEX ? 1 : 0;
    }

    @Override
    public int getVertexSegmentAt(int name, int ith) {
        _checkVertex(name);
        if (ith != 0) {
            throw new IllegalArgumentException(String.valueOf(ith));
        }
        return 0;
    }

    /** Not supported: an arc component has one segment. */
    @Override
    public int split(int name) throws UnsupportedOperationException {
        _checkSegment(name);
        throw new UnsupportedOperationException();
    }

    private static void _checkSegment(int name) {
        if (name != 0) {
            throw new IllegalArgumentException(String.valueOf(name));
        }
    }

    private static void _checkVertex(int name) {
        if (name != 1 && name != 3) {
            throw new IllegalArgumentException(String.valueOf(name));
        }
    }

    /*------------------------------------------------------------
     |    Features
     +-----------------------------------------------------------*/
    @Override
    protected String[] _featureNames() {
        // Cloned so callers cannot alter the shared static array.
        return FEATURES.clone();
    }

    @Override
    protected Feature _getFeature(String name) {
        // Both the coordinates and the arc are computed up front for every name, even when the
        // branch needs neither.
        double[] c = _getCrds();
        Arc2D arc = getArc();
        if (name.equals(FEATURES[0])) {
            return new Point2DFeature(name, new Point2D.Double(c[0], c[1]));
        } else if (name.equals(FEATURES[1])) {
            return new Point2DFeature(name, new Point2D.Double(c[4], c[5]));
        } else if (name.equals(FEATURES[2])) {
            return new Point2DFeature(name, getControlPoint(0));
        } else if (name.equals(FEATURES[3])) {
            // The radius is half the width of the arc's full ellipse. A null arc gives infinity
            // and makes the radius read-only.
            Feature f = new DistanceFeature(name, arc == null ? Double.POSITIVE_INFINITY : 0.5 * arc.getWidth());
            f.setChangeable(arc != null);
            return f;
        } else {
            // Length is the angle extent in radians times the radius; e.g. an extent of 90 degrees
            // with width 4 gives pi/2 * 2 = pi. A null arc uses the start-to-end distance. Length
            // is never changeable.
            double len = (arc == null ? Math.hypot(c[4] - c[0], c[5] - c[1])
                : Math.toRadians(Math.abs(arc.getAngleExtent())) * 0.5 * arc.getWidth());
            Feature f = new DistanceFeature(name, len);
            f.setChangeable(false);
            return f;
        }
    }

    /** Points set the start or end point; the centre moves the arc; the radius scales it about the centre. */
    @Override
    protected void _setFeature(Feature feature) {
        String name = feature.getName();
        if (name.equals(FEATURES[0])) {
            // Start, end and centre go through setControlPoint with control points 1, 3 and 0.
            setControlPoint((Point2D) feature.getValue(), 1);
        } else if (name.equals(FEATURES[1])) {
            setControlPoint((Point2D) feature.getValue(), 3);
        } else if (name.equals(FEATURES[2])) {
            setControlPoint((Point2D) feature.getValue(), 0);
        } else if (name.equals(FEATURES[3])) {
            Arc2D arc = getArc();
            if (arc == null) {
                throw new IllegalArgumentException(name);
            }
            double r = ((Double) feature.getValue()).doubleValue();
            // Written as !(r > 0) so that NaN is rejected along with zero and negative values.
            if (!(r > 0)) {
                throw new IllegalArgumentException(name);
            }
            // Scales about the centre: move the centre to the origin, scale, then move back (the
            // transform applies the rightmost step first). Example: radius 2 set to 3 gives s =
            // 1.5, so a point 2 from the centre ends 3 away.
            double s = r / (0.5 * arc.getWidth());
            AffineTransform at = AffineTransform.getTranslateInstance(arc.getCenterX(), arc.getCenterY());
            at.scale(s, s);
            at.translate(-arc.getCenterX(), -arc.getCenterY());
            double[] c = _getCrds();
            at.transform(c, 0, c, 0, 3);
            // Writes back and notifies through the segment setter.
            setSegmentCrds(0, c);
        } else {
            throw new IllegalArgumentException(name);
        }
    }
}
