package cib.util.geo;

import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleBinaryOperator;

/**
 * 2D geometry: equality, distances, lengths, areas, projections, intersections,
 * tangent lines and circles, and the formatting of numbers for the user.
 * <p>
 * All comparisons use the working precision {@link #getEps()}: points closer than
 * eps are equal, vectors and lines shorter than eps are null.
 * <p>
 * Arcs are <code>java.awt.geom.Arc2D</code> objects with the java.awt angle convention
 * (degrees, positive extent turns from +x towards -y). Seen in model coordinates
 * (y up) a positive extent is clockwise; callers use <code>-toRadians(extent)</code>
 * as the counter-clockwise sweep. Ellipses are treated as circles of radius
 * <code>width/2</code> where tangents are concerned.
 * <p>
 * Intersections return the points in an iterator (empty if there are none); they throw
 * {@link NoIntersectionException} where the intersection is not a finite set of points
 * (coincident curves) and, for the single-point line intersection, where there is no point.
 */
public final class Geo2D {

    private static final double DEFAULT_EPS = 1e-6;
    /**
     * One precision is shared by all callers and threads; setEps changes every later comparison in
     * this class.
     */
    private static double s_eps = DEFAULT_EPS;

    /** Evaluates a parametric curve. */
    private interface _Curve {
	void point(double t, double[] xy);
    }

    private Geo2D() {
    }

    //--------------------------------------------------------------------
    //  Precision and formatting
    //--------------------------------------------------------------------

    /** @return the working precision */
    public static double getEps() {
	return s_eps;
    }

    /** @return the square of the working precision */
    public static double getEpsSqr() {
	return s_eps * s_eps;
    }

    /** Sets the working precision.
     * @param eps the new precision; a value &lt;= 0 restores the default precision (1e-6)
     */
    public static void setEps(double eps) {
	// Zero, negative values and NaN all restore 1e-6, since NaN > 0 is false.
	s_eps = eps > 0 ? eps : DEFAULT_EPS;
    }

    /** Formats a coordinate or length for the user ('.' as decimal separator, at most 6 decimals).
     * @param d the value
     * @return the text
     */
    public static String formatCoordinate(double d) {
	return _format(d, "0.######");
    }

    /** Formats an angle given in degrees for the user (at most 4 decimals, no unit).
     * @param deg the angle in degrees
     * @return the text
     */
    public static String formatDegrees(double deg) {
	return _format(deg, "0.####");
    }

    /** Formats a number for the user ('.' as decimal separator, at most 8 decimals).
     * @param d the value
     * @return the text
     */
    public static String formatDouble(double d) {
	return _format(d, "0.########");
    }

    private static String _format(double d, String pattern) {
	// NaN and infinities bypass DecimalFormat and read as Double.toString gives them.
	if (Double.isNaN(d) || Double.isInfinite(d))
	    return Double.toString(d);
	// Locale.ROOT fixes '.' as the separator whatever the default locale is.
	String s = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(d);
	// Small negatives round to "-0", e.g. formatCoordinate(-1e-9); they are shown as "0".
	return s.equals("-0") ? "0" : s;
    }

    //--------------------------------------------------------------------
    //  Equality, null checks, containment
    //--------------------------------------------------------------------

    /** @param p1 a point
     * @param p2 a point
     * @return whether the points are closer than eps
     */
    public static boolean equality(Point2D p1, Point2D p2) {
	return equality(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    /** @return whether the points (x1, y1) and (x2, y2) are closer than eps */
    public static boolean equality(double x1, double y1, double x2, double y2) {
	double dx = x2 - x1, dy = y2 - y1;
	// Squared distances avoid the root; points exactly eps apart are not equal.
	return dx * dx + dy * dy < getEpsSqr();
    }

    /** @param v a vector
     * @return whether the vector is shorter than eps
     */
    public static boolean isNull(Vector2D v) {
	return v.x * v.x + v.y * v.y < getEpsSqr();
    }

    /** @param line a line
     * @return whether the line is shorter than eps
     */
    public static boolean isNull(Line2D line) {
	return equality(line.getP1(), line.getP2());
    }

    /** @param ell an ellipse
     * @return whether width and height are smaller than eps
     */
    public static boolean isNull(Ellipse2D ell) {
	return Math.max(ell.getWidth(), ell.getHeight()) < s_eps;
    }

    /** @param arc an arc
     * @return whether the arc is (about) shorter than eps
     */
    public static boolean isNull(Arc2D arc) {
	double r = 0.5 * Math.max(arc.getWidth(), arc.getHeight());
	// The arc length is estimated as the larger half-axis times the sweep in radians; half-axis 2
	// with extent 90 gives about 3.14.
	return r * Math.abs(Math.toRadians(arc.getAngleExtent())) < s_eps;
    }

    /** Tests whether a point lies on a line.
     * @param line the line
     * @param unbounded true for the infinite line, false for the segment
     * @param p the point
     * @return whether p is closer than eps to the line
     */
    public static boolean containment(Line2D line, boolean unbounded, Point2D p) {
	// An unbounded null line has no direction, so the distance to its P1 is used.
	double d = unbounded ? (isNull(line) ? p.distance(line.getP1()) : line.ptLineDist(p)) : line.ptSegDist(p);
	return d < s_eps;
    }

    /** Tests whether a point lies on the boundary of an ellipse.
     * @param ell the ellipse
     * @param p the point
     * @return whether p is (radially) closer than eps to the ellipse
     */
    public static boolean containment(Ellipse2D ell, Point2D p) {
	return Math.abs(_ellipseDist(ell.getCenterX(), ell.getCenterY(), 0.5 * ell.getWidth(),
		0.5 * ell.getHeight(), p.getX(), p.getY())) < s_eps;
    }

    //--------------------------------------------------------------------
    //  Distances, lengths, areas, projection, clipping
    //--------------------------------------------------------------------

    /** @return the distance between two points */
    public static double distance(Point2D p1, Point2D p2) {
	return p1.distance(p2);
    }

    /** @return the distance between (x1, y1) and (x2, y2) */
    public static double distance(double x1, double y1, double x2, double y2) {
	return Point2D.distance(x1, y1, x2, y2);
    }

    /** @return the distance of a point to a line segment */
    public static double distance(Point2D p, Line2D line) {
	return line.ptSegDist(p);
    }

    /** @return the distance of a point to a quad curve */
    public static double distance(Point2D p, QuadCurve2D quad) {
	return _distance(_bezier(_crds(quad)), 0, 1, 32, p);
    }

    /** @return the distance of a point to a cubic curve */
    public static double distance(Point2D p, CubicCurve2D cubic) {
	return _distance(_bezier(_crds(cubic)), 0, 1, 32, p);
    }

    /** @return the distance of a point to the (open) arc */
    public static double distance(Point2D p, Arc2D arc) {
	double a = 0.5 * arc.getWidth(), b = 0.5 * arc.getHeight();
	double cx = arc.getCenterX(), cy = arc.getCenterY();
	if (Math.abs(a - b) < s_eps) {
	    double dc = p.distance(cx, cy);
	    // For a circle, p is projected radially onto it. If that point lies on the arc, or p is at
	    // the center (where every point is a away), the radial gap is the answer; otherwise the
	    // nearer end point wins.
	    if (dc < s_eps || _onArc(arc, cx + (p.getX() - cx) * a / dc, cy + (p.getY() - cy) * a / dc))
		return Math.abs(dc - a);
	    return Math.min(p.distance(arc.getStartPoint()), p.distance(arc.getEndPoint()));
	}
	// Angles follow the java.awt parametrization of _ellipse, so the sampling covers exactly the
	// arc.
	double t0 = Math.toRadians(arc.getAngleStart());
	double t1 = t0 + Math.toRadians(arc.getAngleExtent());
	return _distance(_ellipse(cx, cy, a, b), t0, t1, 64, p);
    }

    /** @return the length of a line */
    public static double length(Line2D line) {
	return line.getP1().distance(line.getP2());
    }

    /** @return the length of a vector */
    public static double length(Vector2D v) {
	return v.length();
    }

    /** @return the length of a quad curve */
    public static double length(QuadCurve2D quad) {
	return _bzLength(_crds(quad), 0);
    }

    /** @return the length of a cubic curve */
    public static double length(CubicCurve2D cubic) {
	return _bzLength(_crds(cubic), 0);
    }

    /** Signed area between the line and the x axis: the integral of y dx from P1 to P2.
     * Summed over a closed path, this is the area of the path as {@link Path2D#area()} computes it.
     * @param line the line
     * @return the signed area
     */
    public static double area(Line2D line) {
	// Trapezoid rule, exact for a line: P1 (0,1) to P2 (2,3) gives 2 * 0.5 * 4 = 4.
	return (line.getX2() - line.getX1()) * 0.5 * (line.getY1() + line.getY2());
    }

    /** Signed area between the curve and the x axis (integral of y dx from start to end).
     * @param quad the curve
     * @return the signed area
     */
    public static double area(QuadCurve2D quad) {
	return _bzArea(_crds(quad));
    }

    /** Signed area between the curve and the x axis (integral of y dx from start to end).
     * @param cubic the curve
     * @return the signed area
     */
    public static double area(CubicCurve2D cubic) {
	return _bzArea(_crds(cubic));
    }

    /** Signed area between the arc and the x axis (integral of y dx from start to end point).
     * @param arc the arc
     * @return the signed area
     */
    public static double area(Arc2D arc) {
	double a = 0.5 * arc.getWidth(), b = 0.5 * arc.getHeight();
	double t0 = Math.toRadians(arc.getAngleStart());
	double t1 = t0 + Math.toRadians(arc.getAngleExtent());
	// x = cx + a cos t, y = cy - b sin t
	double cyPart = arc.getCenterY() * a * (Math.cos(t1) - Math.cos(t0));
	double sinPart = a * b * ((t1 - t0) / 2 - (Math.sin(2 * t1) - Math.sin(2 * t0)) / 4);
	return cyPart + sinPart;
    }

    /** Projects a point perpendicularly onto the infinite line.
     * @param p the point
     * @param line the line; if it is null, its P1 is the result
     * @param dst receives the result (a new point if null)
     * @return dst
     */
    public static Point2D projection(Point2D p, Line2D line, Point2D dst) {
	if (dst == null)
	    dst = new Point2D.Double();
	double x1 = line.getX1(), y1 = line.getY1();
	double dx = line.getX2() - x1, dy = line.getY2() - y1;
	double len2 = dx * dx + dy * dy;
	// A null line gives t = 0, so the result is P1.
	double t = len2 == 0 ? 0 : ((p.getX() - x1) * dx + (p.getY() - y1) * dy) / len2;
	dst.setLocation(x1 + t * dx, y1 + t * dy);
	return dst;
    }

    /** Clips a line to a rectangle (Liang-Barsky).
     * @param rect the rectangle
     * @param line the line; replaced by the visible part
     * @return 0 if no part is visible, 1 if the line lies inside, 2 if it was clipped
     */
    public static int clip(Rectangle2D rect, Line2D line) {
	double x1 = line.getX1(), y1 = line.getY1();
	double dx = line.getX2() - x1, dy = line.getY2() - y1;
	// p[i] < 0 means the line enters across edge i and p[i] > 0 means it leaves; q[i] is how far
	// P1 lies inside that edge.
	double[] p = { -dx, dx, -dy, dy };
	double[] q = { x1 - rect.getMinX(), rect.getMaxX() - x1, y1 - rect.getMinY(), rect.getMaxY() - y1 };
	double u1 = 0, u2 = 1;
	for (int i = 0; i < 4; i++) {
	    // Parallel to this edge: wholly outside if P1 is beyond it, otherwise no restriction.
	    if (p[i] == 0) {
		if (q[i] < 0)
		    return 0;
	    } else if (p[i] < 0) {
		u1 = Math.max(u1, q[i] / p[i]);
	    } else {
		u2 = Math.min(u2, q[i] / p[i]);
	    }
	}
	if (u1 > u2)
	    return 0;
	// The line is left unchanged when it lies wholly inside; this includes a null line inside the
	// rectangle.
	if (u1 == 0 && u2 == 1)
	    return 1;
	// (-1,0.5)-(2,0.5) against the unit square gives u1 = 1/3 and u2 = 2/3, i.e. (0,0.5)-(1,0.5).
	line.setLine(x1 + u1 * dx, y1 + u1 * dy, x1 + u2 * dx, y1 + u2 * dy);
	return 2;
    }

    //--------------------------------------------------------------------
    //  Circles and arcs through three points
    //--------------------------------------------------------------------

    /** Calculates the circle through three points. If p1 and p3 coincide, the circle
     * has the diameter p1-p2.
     * @param p1 first point
     * @param p2 second point
     * @param p3 third point
     * @param dst receives the circle (a new ellipse if null)
     * @return dst, or null if the points are collinear (or coincide)
     */
    public static Ellipse2D calculateEllipse2D(Point2D p1, Point2D p2, Point2D p3, Ellipse2D dst) {
	double[] c = _center(p1, p2, p3);
	if (c == null)
	    return null;
	if (dst == null)
	    dst = new Ellipse2D.Double();
	// The radius is measured to the middle point, so in the diameter case (center at the midpoint
	// of p1-p2) it is half the diameter.
	double r = p2.distance(c[0], c[1]);
	dst.setFrameFromCenter(c[0], c[1], c[0] + r, c[1] + r);
	return dst;
    }

    /** Calculates the arc from sp through p to ep (type OPEN). Its start point is sp and
     * its end point ep. If sp and ep coincide, the result is the full circle with the diameter sp-p
     * (extent -360, i.e. counter-clockwise in model coordinates).
     * @param sp start point
     * @param p a point on the arc between sp and ep
     * @param ep end point
     * @param dst receives the arc (a new arc if null)
     * @return dst, or null if the points are collinear (or coincide)
     */
    public static Arc2D calculateArc2D(Point2D sp, Point2D p, Point2D ep, Arc2D dst) {
	double[] c = _center(sp, p, ep);
	if (c == null)
	    return null;
	if (dst == null)
	    dst = new Arc2D.Double();
	double r = p.distance(c[0], c[1]);
	// atan2 with y up gives model angles; java.awt wants them negated in degrees, as in the start
	// angle below.
	double as = Math.atan2(sp.getY() - c[1], sp.getX() - c[0]);	// model (counter-clockwise) angles
	double extent;
	if (equality(sp, ep)) {
	    extent = -360;
	} else {
	    double de = _norm(Math.atan2(ep.getY() - c[1], ep.getX() - c[0]) - as);
	    double dp = _norm(Math.atan2(p.getY() - c[1], p.getX() - c[0]) - as);
	    // Going counter-clockwise from sp, the sweep is de if p comes before ep, else the
	    // clockwise sweep de - 2pi; it is negated for java.awt. Example: sp (1,0), p (0,1), ep
	    // (-1,0) around the origin give de = pi, dp = pi/2, extent -180.
	    extent = -Math.toDegrees(dp < de ? de : de - 2 * Math.PI);
	}
	dst.setArcByCenter(c[0], c[1], r, -Math.toDegrees(as), extent, Arc2D.OPEN);
	return dst;
    }

    /* center of the circle through three points, null if collinear */
    private static double[] _center(Point2D p1, Point2D p2, Point2D p3) {
	if (equality(p1, p2) || equality(p2, p3))
	    return null;
	// p1 = p3 means a full circle, so p1-p2 is taken as its diameter.
	if (equality(p1, p3))
	    return new double[] { 0.5 * (p1.getX() + p2.getX()), 0.5 * (p1.getY() + p2.getY()) };
	double ax = p2.getX() - p1.getX(), ay = p2.getY() - p1.getY();
	double bx = p3.getX() - p1.getX(), by = p3.getY() - p1.getY();
	// |cross| / |p3 - p1| is the distance of p2 from the line p1-p3.
	double cross = ax * by - ay * bx;
	// collinear if p2 lies within eps of the line p1-p3
	if (Math.abs(cross) < s_eps * Math.hypot(bx, by))
	    return null;
	double a2 = ax * ax + ay * ay, b2 = bx * bx + by * by;
	// Circumcenter relative to p1: p1 (0,0), p2 (2,0), p3 (0,2) give cross = 4 and a2 = b2 = 4,
	// hence center (1,1).
	double ux = (by * a2 - ay * b2) / (2 * cross);
	double uy = (ax * b2 - bx * a2) / (2 * cross);
	return new double[] { p1.getX() + ux, p1.getY() + uy };
    }

    private static double _norm(double a) {
	// Java's % keeps the sign of a, so negative results are shifted into [0, 2pi).
	a %= 2 * Math.PI;
	return a < 0 ? a + 2 * Math.PI : a;
    }

    //--------------------------------------------------------------------
    //  Intersections
    //--------------------------------------------------------------------

    /** Intersects two lines.
     * @param l1 first line
     * @param unbounded1 true to treat l1 as infinite line
     * @param l2 second line
     * @param unbounded2 true to treat l2 as infinite line
     * @param dst receives the point (a new point if null)
     * @return dst
     * @throws NoIntersectionException if the lines are parallel or null, or the point is outside a bounded line
     */
    public static Point2D intersection(Line2D l1, boolean unbounded1, Line2D l2, boolean unbounded2, Point2D dst) {
	double[] p = _lineLine(_crds(l1), unbounded1, _crds(l2), unbounded2);
	if (p == null)
	    throw new NoIntersectionException();
	if (dst == null)
	    dst = new Point2D.Double();
	dst.setLocation(p[0], p[1]);
	return dst;
    }

    /** Intersects a line segment with an ellipse.
     * @return the points (ordered from P1 to P2)
     */
    public static Iterator<Point2D> intersection(Line2D line, Ellipse2D ell) {
	return intersection(line, false, ell);
    }

    /** Intersects a line with an ellipse. A tangent gives one point.
     * @param line the line
     * @param unbounded true to treat the line as infinite
     * @param ell the ellipse
     * @return the points (ordered from P1 to P2)
     */
    public static Iterator<Point2D> intersection(Line2D line, boolean unbounded, Ellipse2D ell) {
	List<Point2D> pnts = new ArrayList<Point2D>();
	_lineEllipse(_crds(line), unbounded, _frame(ell), null, pnts);
	return pnts.iterator();
    }

    /** Intersects a line with an (open) arc.
     * @param line the line
     * @param unbounded true to treat the line as infinite
     * @param arc the arc
     * @return the points (ordered from P1 to P2)
     */
    public static Iterator<Point2D> intersection(Line2D line, boolean unbounded, Arc2D arc) {
	List<Point2D> pnts = new ArrayList<Point2D>();
	_lineEllipse(_crds(line), unbounded, _frame(arc), arc, pnts);
	return pnts.iterator();
    }

    /** Intersects two ellipses.
     * @return the points
     * @throws NoIntersectionException if the ellipses coincide
     */
    public static Iterator<Point2D> intersection(Ellipse2D e1, Ellipse2D e2) {
	List<Point2D> pnts = new ArrayList<Point2D>();
	_ellipseEllipse(_frame(e1), _frame(e2), null, null, pnts);
	return pnts.iterator();
    }

    /** Intersects an ellipse with an (open) arc.
     * @return the points
     * @throws NoIntersectionException if the arc lies on the ellipse
     */
    public static Iterator<Point2D> intersection(Ellipse2D ell, Arc2D arc) {
	List<Point2D> pnts = new ArrayList<Point2D>();
	_ellipseEllipse(_frame(ell), _frame(arc), null, arc, pnts);
	return pnts.iterator();
    }

    /** Intersects two (open) arcs.
     * @return the points
     * @throws NoIntersectionException if the arcs lie on the same ellipse
     */
    public static Iterator<Point2D> intersection(Arc2D arc1, Arc2D arc2) {
	List<Point2D> pnts = new ArrayList<Point2D>();
	_ellipseEllipse(_frame(arc1), _frame(arc2), arc1, arc2, pnts);
	return pnts.iterator();
    }

    /** Intersects a path with a line.
     * @param pit the path
     * @param line the line
     * @param unbounded true to treat the line as infinite
     * @return the points
     */
    public static Iterator<Point2D> intersection(PathIterator pit, Line2D line, boolean unbounded) {
	double[] l = _crds(line);
	List<Point2D> pnts = new ArrayList<Point2D>();
	for (double[] bz : _pieces(pit)) {
	    // Four coordinates make a line piece, which is intersected exactly; curve pieces are
	    // sampled.
	    if (bz.length == 4) {
		double[] p = _lineLine(bz, false, l, unbounded);
		if (p != null)
		    _add(pnts, p[0], p[1]);
	    } else {
		_curveLine(bz, l, unbounded, pnts);
	    }
	}
	return pnts.iterator();
    }

    /** Intersects a path with an ellipse.
     * @return the points
     */
    public static Iterator<Point2D> intersection(PathIterator pit, Ellipse2D ell) {
	return _pathEllipse(pit, _frame(ell), null);
    }

    /** Intersects a path with an (open) arc.
     * @return the points
     */
    public static Iterator<Point2D> intersection(PathIterator pit, Arc2D arc) {
	return _pathEllipse(pit, _frame(arc), arc);
    }

    /** Intersects two paths. Curves are intersected by subdivision.
     * @return the points
     */
    public static Iterator<Point2D> intersection(PathIterator pit1, PathIterator pit2) {
	List<double[]> pieces2 = _pieces(pit2);
	List<Point2D> pnts = new ArrayList<Point2D>();
	for (double[] a : _pieces(pit1)) {
	    for (double[] b : pieces2) {
		if (a.length == 4 && b.length == 4) {
		    double[] p = _lineLine(a, false, b, false);
		    if (p != null)
			_add(pnts, p[0], p[1]);
		} else if (a.length == 4) {
		    _curveLine(b, a, false, pnts);
		} else if (b.length == 4) {
		    _curveLine(a, b, false, pnts);
		} else {
		    _curveCurve(a, b, 0, pnts);
		}
	    }
	}
	return pnts.iterator();
    }

    private static Iterator<Point2D> _pathEllipse(PathIterator pit, double[] f, Arc2D arc) {
	List<Point2D> pnts = new ArrayList<Point2D>();
	for (double[] bz : _pieces(pit)) {
	    if (bz.length == 4) {
		_lineEllipse(bz, false, f, arc, pnts);
	    } else {
		List<Point2D> found = new ArrayList<Point2D>();
		_roots(_bezier(bz), 0, 1, 64, _ellipseDist(f), found);
		for (Point2D p : found)
		    if (arc == null || _onArc(arc, p.getX(), p.getY()))
			_add(pnts, p.getX(), p.getY());
	    }
	}
	return pnts.iterator();
    }

    /* line-line; crds {x1,y1,x2,y2}; null if none */
    private static double[] _lineLine(double[] a, boolean unbA, double[] b, boolean unbB) {
	double dx1 = a[2] - a[0], dy1 = a[3] - a[1], dx2 = b[2] - b[0], dy2 = b[3] - b[1];
	double len1 = Math.hypot(dx1, dy1), len2 = Math.hypot(dx2, dy2);
	if (len1 < s_eps || len2 < s_eps)
	    return null;
	double cross = dx1 * dy2 - dy1 * dx2;
	// parallel if the shorter line deviates less than eps from the direction of the longer
	if (Math.abs(cross) < s_eps * Math.max(len1, len2))
	    return null;
	double ex = b[0] - a[0], ey = b[1] - a[1];
	// t and u are the parameters of the crossing on a and b, 0 at the start and 1 at the end.
	double t = (ex * dy2 - ey * dx2) / cross;
	double u = (ex * dy1 - ey * dx1) / cross;
	// eps / len turns the distance tolerance into parameter units, so crossings up to eps past an
	// end still count.
	if (!unbA && (t < -s_eps / len1 || t > 1 + s_eps / len1))
	    return null;
	if (!unbB && (u < -s_eps / len2 || u > 1 + s_eps / len2))
	    return null;
	return new double[] { a[0] + t * dx1, a[1] + t * dy1 };
    }

    /* line-ellipse; f = {cx, cy, a, b}; points on arc only if arc != null */
    private static void _lineEllipse(double[] l, boolean unbounded, double[] f, Arc2D arc, List<Point2D> pnts) {
	double dx = l[2] - l[0], dy = l[3] - l[1];
	double len = Math.hypot(dx, dy);
	if (len < s_eps)
	    return;
	double[] ts;
	if (Math.max(f[2], f[3]) < s_eps) {
	    // point-like ellipse
	    double t = ((f[0] - l[0]) * dx + (f[1] - l[1]) * dy) / (len * len);
	    if (Point2D.distance(l[0] + t * dx, l[1] + t * dy, f[0], f[1]) >= s_eps)
		return;
	    ts = new double[] { t };
	} else {
	    // One half-axis zero and the other not: such a flat ellipse yields no points here.
	    if (Math.min(f[2], f[3]) <= 0)
		return;
	    // normalized coordinates: the ellipse becomes the unit circle
	    double u1 = (l[0] - f[0]) / f[2], v1 = (l[1] - f[1]) / f[3];
	    double du = dx / f[2], dv = dy / f[3];
	    double qa = du * du + dv * dv, qb = 2 * (u1 * du + v1 * dv), qc = u1 * u1 + v1 * v1 - 1;
	    // t0, the vertex of the quadratic, is the point of the line nearest the center in
	    // normalized coordinates. Its radial gap decides between a miss, a tangent and two points.
	    double t0 = -qb / (2 * qa);
	    double gap = _ellipseDist(f[0], f[1], f[2], f[3], l[0] + t0 * dx, l[1] + t0 * dy);
	    if (Math.abs(gap) < s_eps) {
		ts = new double[] { t0 };	// tangent
	    } else if (gap > 0) {
		return;
	    } else {
		// max(0, ...) absorbs a slightly negative discriminant from rounding. Since qa > 0, the
		// two t come out ascending, i.e. from P1 to P2.
		double sq = Math.sqrt(Math.max(0, qb * qb - 4 * qa * qc));
		ts = new double[] { (-qb - sq) / (2 * qa), (-qb + sq) / (2 * qa) };
	    }
	}
	for (double t : ts) {
	    if (!unbounded && (t < -s_eps / len || t > 1 + s_eps / len))
		continue;
	    double x = l[0] + t * dx, y = l[1] + t * dy;
	    if (arc == null || _onArc(arc, x, y))
		_add(pnts, x, y);
	}
    }

    /* ellipse-ellipse; points filtered by the arcs when not null */
    private static void _ellipseEllipse(double[] f1, double[] f2, Arc2D arc1, Arc2D arc2, List<Point2D> pnts) {
	// Frames equal within eps are the same ellipse, which has infinitely many common points with
	// itself.
	if (Math.abs(f1[0] - f2[0]) < s_eps && Math.abs(f1[1] - f2[1]) < s_eps
		&& Math.abs(f1[2] - f2[2]) < s_eps && Math.abs(f1[3] - f2[3]) < s_eps)
	    throw new NoIntersectionException();
	List<Point2D> found = new ArrayList<Point2D>();
	if (Math.abs(f1[2] - f1[3]) < s_eps && Math.abs(f2[2] - f2[3]) < s_eps) {
	    _circleCircle(f1[0], f1[1], f1[2], f2[0], f2[1], f2[2], found);
	} else {
	    // one sample beyond each end, so that touching points at t = 0 are found too
	    double step = Math.PI / 64;
	    // 130 intervals from -step to 2pi + step: (2pi + 2pi/64) / 130 = pi/64, the same spacing
	    // as step.
	    _roots(_ellipse(f1[0], f1[1], f1[2], f1[3]), -step, 2 * Math.PI + step, 130, _ellipseDist(f2), found);
	}
	for (Point2D p : found) {
	    if ((arc1 == null || _onArc(arc1, p.getX(), p.getY())) && (arc2 == null || _onArc(arc2, p.getX(), p.getY())))
		_add(pnts, p.getX(), p.getY());
	}
    }

    /* circle-circle; touching circles give one point; concentric circles none */
    private static void _circleCircle(double x1, double y1, double r1, double x2, double y2, double r2, List<Point2D> pnts) {
	double d = Point2D.distance(x1, y1, x2, y2);
	// d < eps means concentric: no points, or infinitely many. Beyond r1 + r2, or inside |r1 -
	// r2|, both with eps slack, the circles miss.
	if (d < s_eps || d > r1 + r2 + s_eps || d < Math.abs(r1 - r2) - s_eps)
	    return;
	double ux = (x2 - x1) / d, uy = (y2 - y1) / d;
	// a is the distance from center 1 to the common chord, and sqrt(h2) is the half chord. r1 = r2
	// = 5 with d = 6 gives a = 3, h = 4.
	double a = (d * d + r1 * r1 - r2 * r2) / (2 * d);
	double h2 = r1 * r1 - a * a;
	// Touching within eps, or h2 <= 0 from rounding, gives the single point on the center line.
	if (Math.abs(d - (r1 + r2)) < s_eps || Math.abs(d - Math.abs(r1 - r2)) < s_eps || h2 <= 0) {
	    _add(pnts, x1 + a * ux, y1 + a * uy);
	    return;
	}
	double h = Math.sqrt(h2);
	_add(pnts, x1 + a * ux - h * uy, y1 + a * uy + h * ux);
	_add(pnts, x1 + a * ux + h * uy, y1 + a * uy - h * ux);
    }

    /* curve piece with a line (implicit: signed distance) */
    private static void _curveLine(double[] bz, double[] l, boolean unbounded, List<Point2D> pnts) {
	double dx = l[2] - l[0], dy = l[3] - l[1];
	double len = Math.hypot(dx, dy);
	if (len < s_eps)
	    return;
	List<Point2D> found = new ArrayList<Point2D>();
	// Signed distance to the infinite line: the cross product of the direction with the point's
	// offset, divided by the length.
	_roots(_bezier(bz), 0, 1, 64, (x, y) -> (dx * (y - l[1]) - dy * (x - l[0])) / len, found);
	for (Point2D p : found) {
	    double t = ((p.getX() - l[0]) * dx + (p.getY() - l[1]) * dy) / (len * len);
	    if (unbounded || (t >= -s_eps / len && t <= 1 + s_eps / len))
		_add(pnts, p.getX(), p.getY());
	}
    }

    /* curve-curve by subdivision until both pieces are flat */
    private static void _curveCurve(double[] a, double[] b, int depth, List<Point2D> pnts) {
	double[] ba = _bounds(a), bb = _bounds(b);
	// Control-point boxes that are disjoint (with eps slack) cannot hold a crossing.
	if (ba[0] > bb[2] + s_eps || bb[0] > ba[2] + s_eps || ba[1] > bb[3] + s_eps || bb[1] > ba[3] + s_eps)
	    return;
	double fa = _flatness(a), fb = _flatness(b);
	Line2D ca = new Line2D.Double(a[0], a[1], a[a.length - 2], a[a.length - 1]);
	Line2D cb = new Line2D.Double(b[0], b[1], b[b.length - 2], b[b.length - 1]);
	// Two flat pieces along one line, both longer than 10 eps, have no isolated crossing, so they
	// yield none.
	if (fa < s_eps && fb < s_eps && length(ca) > 10 * s_eps && length(cb) > 10 * s_eps
		&& ca.ptLineDist(cb.getP1()) < s_eps && ca.ptLineDist(cb.getP2()) < s_eps)
	    return;	// the pieces run along each other: no isolated points
	double tol = 0.01 * s_eps;
	// Depth above 50 forces both pieces flat and ends the recursion.
	boolean aFlat = depth > 50 || fa < tol;
	boolean bFlat = depth > 50 || fb < tol;
	if (aFlat && bFlat) {
	    double[] p = _lineLine(_crds(ca), false, _crds(cb), false);
	    if (p != null)
		_add(pnts, p[0], p[1]);
	    return;
	}
	// The piece with the larger box (width plus height) is split, unless it is already flat, so
	// both pieces shrink alike.
	if (!aFlat && (bFlat || ba[2] - ba[0] + ba[3] - ba[1] >= bb[2] - bb[0] + bb[3] - bb[1])) {
	    double[][] h = _split(a);
	    _curveCurve(h[0], b, depth + 1, pnts);
	    _curveCurve(h[1], b, depth + 1, pnts);
	} else {
	    double[][] h = _split(b);
	    _curveCurve(a, h[0], depth + 1, pnts);
	    _curveCurve(a, h[1], depth + 1, pnts);
	}
    }

    /* Finds the points of a curve where g (a signed distance) vanishes: sign changes
       are bisected, near-zero minima of |g| are taken as touching points. */
    private static void _roots(_Curve c, double t0, double t1, int n, DoubleBinaryOperator g, List<Point2D> out) {
	double[] xy = new double[2];
	double[] h = new double[n + 1];
	for (int i = 0; i <= n; i++) {
	    c.point(t0 + (t1 - t0) * i / n, xy);
	    h[i] = g.applyAsDouble(xy[0], xy[1]);
	}
	for (int i = 0; i <= n; i++) {
	    double ta = t0 + (t1 - t0) * i / n;
	    double tb = t0 + (t1 - t0) * (i + 1) / n;
	    double t = Double.NaN;
	    // An exact zero at a sample counts directly; the last sample, i = n, is checked only for
	    // this.
	    if (h[i] == 0) {
		t = ta;
	    } else if (i < n && h[i] * h[i + 1] < 0) {
		double ha = h[i];
		// 60 halvings narrow the interval by a factor of 2^60, below the resolution of t.
		for (int k = 0; k < 60; k++) {
		    double tm = 0.5 * (ta + tb);
		    c.point(tm, xy);
		    double hm = g.applyAsDouble(xy[0], xy[1]);
		    if (ha * hm <= 0) {
			tb = tm;
		    } else {
			ta = tm;
			ha = hm;
		    }
		}
		t = 0.5 * (ta + tb);
	    } else if (i > 0 && i < n && Math.abs(h[i]) < Math.abs(h[i - 1]) && Math.abs(h[i]) <= Math.abs(h[i + 1])
		    && h[i] * h[i - 1] > 0 && h[i] * h[i + 1] > 0) {
		// A local minimum of |g| without a sign change may be a touching point. It is refined over
		// the two neighbouring intervals and taken only if |g| drops below eps.
		double tm = _minimize(c, t0 + (t1 - t0) * (i - 1) / n, tb, (x, y) -> Math.abs(g.applyAsDouble(x, y)));
		c.point(tm, xy);
		if (Math.abs(g.applyAsDouble(xy[0], xy[1])) < s_eps)
		    t = tm;
	    }
	    if (!Double.isNaN(t)) {
		c.point(t, xy);
		// The same point found from adjoining intervals is merged by _add.
		_add(out, xy[0], xy[1]);
	    }
	}
    }

    /* golden section search for the minimum of f along the curve in [ta, tb] */
    private static double _minimize(_Curve c, double ta, double tb, DoubleBinaryOperator f) {
	// The golden ratio conjugate, about 0.618. Each step reuses one inner point, so it needs only
	// one new evaluation.
	final double gr = 0.5 * (Math.sqrt(5) - 1);
	double[] xy = new double[2];
	double x1 = tb - gr * (tb - ta), x2 = ta + gr * (tb - ta);
	c.point(x1, xy);
	double f1 = f.applyAsDouble(xy[0], xy[1]);
	c.point(x2, xy);
	double f2 = f.applyAsDouble(xy[0], xy[1]);
	// 80 steps shrink the interval to 0.618^80, roughly 2e-17 of its width; f is assumed to have a
	// single minimum in it.
	for (int k = 0; k < 80; k++) {
	    if (f1 < f2) {
		tb = x2;
		x2 = x1;
		f2 = f1;
		x1 = tb - gr * (tb - ta);
		c.point(x1, xy);
		f1 = f.applyAsDouble(xy[0], xy[1]);
	    } else {
		ta = x1;
		x1 = x2;
		f1 = f2;
		x2 = ta + gr * (tb - ta);
		c.point(x2, xy);
		f2 = f.applyAsDouble(xy[0], xy[1]);
	    }
	}
	return 0.5 * (ta + tb);
    }

    /* distance of p to the curve over [t0, t1]: best sample refined by golden section */
    private static double _distance(_Curve c, double t0, double t1, int n, Point2D p) {
	// Squared distances suffice for the comparison; the root is taken once, at the end.
	DoubleBinaryOperator f = (x, y) -> p.distanceSq(x, y);
	double[] xy = new double[2];
	int best = 0;
	double min = Double.POSITIVE_INFINITY;
	for (int i = 0; i <= n; i++) {
	    c.point(t0 + (t1 - t0) * i / n, xy);
	    double d = f.applyAsDouble(xy[0], xy[1]);
	    if (d < min) {
		min = d;
		best = i;
	    }
	}
	// The refinement spans the neighbours of the best sample, clamped to [t0, t1].
	double ta = t0 + (t1 - t0) * Math.max(0, best - 1) / n;
	double tb = t0 + (t1 - t0) * Math.min(n, best + 1) / n;
	c.point(_minimize(c, ta, tb, f), xy);
	// The min keeps the best sample if the search found nothing nearer.
	return Math.sqrt(Math.min(min, f.applyAsDouble(xy[0], xy[1])));
    }

    /* whether (x, y), a point on the arc's ellipse, lies within the arc's angles */
    private static boolean _onArc(Arc2D arc, double x, double y) {
	// Ends are accepted within eps first, since the angle test alone would reject points just
	// beyond them.
	if (equality(x, y, arc.getStartPoint().getX(), arc.getStartPoint().getY())
		|| equality(x, y, arc.getEndPoint().getX(), arc.getEndPoint().getY()))
	    return true;
	if (arc.getWidth() <= 0 || arc.getHeight() <= 0)
	    return false;
	// Coordinates are normalized by the frame, giving the angle that Arc2D uses for non-circular
	// arcs. containsAngle measures toward -y, hence the negated atan2.
	double nx = (x - arc.getX()) / arc.getWidth() - 0.5;
	double ny = (y - arc.getY()) / arc.getHeight() - 0.5;
	return arc.containsAngle(-Math.toDegrees(Math.atan2(ny, nx)));
    }

    /* approximate signed distance of (x, y) to an ellipse, measured along the ray from the center */
    private static double _ellipseDist(double cx, double cy, double a, double b, double x, double y) {
	double dx = x - cx, dy = y - cy;
	double dc = Math.hypot(dx, dy);
	// For a circle the radial gap is exact; a degenerate ellipse falls back to its larger
	// half-axis.
	if (Math.abs(a - b) < s_eps || Math.min(a, b) <= 0)
	    return dc - Math.max(a, b);
	double rho = Math.hypot(dx / a, dy / b);
	// The ray from the center meets the ellipse at distance dc / rho, so the result is negative
	// inside. At the center, the smaller half-axis is returned as the depth.
	return rho == 0 ? -Math.min(a, b) : dc - dc / rho;
    }

    private static DoubleBinaryOperator _ellipseDist(double[] f) {
	return (x, y) -> _ellipseDist(f[0], f[1], f[2], f[3], x, y);
    }

    //--------------------------------------------------------------------
    //  Tangents
    //--------------------------------------------------------------------

    /** Calculates the tangent points of the tangents from a point to a circle.
     * @param p the point
     * @param c the circle
     * @param tangentPoints receives the tangent points (length 2)
     * @return 0 if p lies inside the circle, 1 if it lies on the circle (the tangent point is p),
     * otherwise 2
     */
    public static int calculateTangentLines(Point2D p, Ellipse2D c, Point2D[] tangentPoints) {
	double r = 0.5 * c.getWidth(), cx = c.getCenterX(), cy = c.getCenterY();
	double d = p.distance(cx, cy);
	// Within eps of the circle, p itself is the only tangent point; tangentPoints needs room for
	// 2.
	if (Math.abs(d - r) < s_eps) {
	    tangentPoints[0] = new Point2D.Double(p.getX(), p.getY());
	    return 1;
	}
	if (d < r)
	    return 0;
	Vector2D u = new Vector2D(cx, cy, p.getX(), p.getY()).scaleBy(r / d);
	// For r = 1 and d = 2, the tangent points lie 60 degrees either side of the direction to p.
	double alpha = Math.acos(r / d);
	Vector2D v = new Vector2D(u).rotate(alpha);
	tangentPoints[0] = new Point2D.Double(cx + v.x, cy + v.y);
	u.rotate(-alpha);
	tangentPoints[1] = new Point2D.Double(cx + u.x, cy + u.y);
	return 2;
    }

    /** Calculates the common tangents of two circles, outer tangents first. Each line runs
     * from the tangent point on c1 to the tangent point on c2; where the circles touch, the
     * tangent through the contact point is a null line at that point.
     * @param c1 first circle
     * @param c2 second circle
     * @param tangents receives the lines (length 4)
     * @return the number of tangents (0 to 4)
     */
    public static int calculateTangentLines(Ellipse2D c1, Ellipse2D c2, Line2D[] tangents) {
	double r1 = 0.5 * c1.getWidth(), r2 = 0.5 * c2.getWidth();
	double x1 = c1.getCenterX(), y1 = c1.getCenterY(), x2 = c2.getCenterX(), y2 = c2.getCenterY();
	double d = Point2D.distance(x1, y1, x2, y2);
	if (d < s_eps)
	    return 0;
	double vx = (x2 - x1) / d, vy = (y2 - y1) / d;
	int n = 0;
	// s = 1 gives the outer tangents, s = -1 the inner ones. Disjoint circles give 4, touching
	// from outside 3, overlapping 2, touching from inside 1, nested or concentric 0.
	for (int s = 1; s >= -1; s -= 2) {
	    // tangent with unit normal m: m.c1 - k = r1, m.c2 - k = s*r2
	    double gap = d - Math.abs(s * r2 - r1);
	    // A negative gap means no tangents of this kind: nested circles have no outer tangent,
	    // overlapping ones no inner.
	    if (gap < -s_eps)
		continue;
	    double cos = Math.max(-1, Math.min(1, (s * r2 - r1) / d));
	    // Touching within eps: sin = 0 gives a single tangent, whose line collapses to the contact
	    // point.
	    double sin = gap < s_eps ? 0 : Math.sqrt(1 - cos * cos);
	    for (int h = 1; h >= (sin == 0 ? 1 : -1); h -= 2) {
		double mx = cos * vx - h * sin * vy, my = cos * vy + h * sin * vx;
		// The end points lie on the two circles along the common normal m.
		tangents[n++] = new Line2D.Double(x1 - r1 * mx, y1 - r1 * my, x2 - s * r2 * mx, y2 - s * r2 * my);
	    }
	}
	return n;
    }

    /** Calculates the centers of the circles with radius r tangent to two infinite lines.
     * @param l1 first line
     * @param l2 second line
     * @param r the radius
     * @param centers receives the centers
     * @return the number of centers (4, or 0 for parallel lines)
     */
    public static int calculateTangentCircles(Line2D l1, Line2D l2, double r, Point2D[] centers) {
	List<Point2D> pnts = new ArrayList<Point2D>();
	for (int s1 = -1; s1 <= 1; s1 += 2) {
	    for (int s2 = -1; s2 <= 1; s2 += 2) {
		// Centers lie on both lines moved by r to either side. The four sign pairs give four
		// centers, parallel lines none, and _add merges equal ones.
		double[] p = _lineLine(_offset(l1, s1 * r), true, _offset(l2, s2 * r), true);
		if (p != null)
		    _add(pnts, p[0], p[1]);
	    }
	}
	return _fill(pnts, centers);
    }

    /** Calculates the centers of the circles with radius r tangent to an infinite line and a circle.
     * @param l the line
     * @param c the circle
     * @param r the radius
     * @param centers receives the centers (up to 8)
     * @return the number of centers
     */
    public static int calculateTangentCircles(Line2D l, Ellipse2D c, double r, Point2D[] centers) {
	double rc = 0.5 * c.getWidth();
	List<Point2D> pnts = new ArrayList<Point2D>();
	for (int s = -1; s <= 1; s += 2) {
	    double[] ol = _offset(l, s * r);
	    // Centers lie at distance r from the line, and at rc + r (outside touching) or |rc - r|
	    // (inside touching) from the circle's center.
	    for (double rr : new double[] { rc + r, Math.abs(rc - r) })
		_lineEllipse(ol, true, new double[] { c.getCenterX(), c.getCenterY(), rr, rr }, null, pnts);
	}
	return _fill(pnts, centers);
    }

    /** Calculates the centers of the circles with radius r tangent to two circles.
     * @param c1 first circle
     * @param c2 second circle
     * @param r the radius
     * @param centers receives the centers (up to 8)
     * @return the number of centers
     */
    public static int calculateTangentCircles(Ellipse2D c1, Ellipse2D c2, double r, Point2D[] centers) {
	double r1 = 0.5 * c1.getWidth(), r2 = 0.5 * c2.getWidth();
	List<Point2D> pnts = new ArrayList<Point2D>();
	// Every combination of outer and inner distance to the two centers.
	for (double rr1 : new double[] { r1 + r, Math.abs(r1 - r) }) {
	    for (double rr2 : new double[] { r2 + r, Math.abs(r2 - r) }) {
		List<Point2D> found = new ArrayList<Point2D>();
		_circleCircle(c1.getCenterX(), c1.getCenterY(), rr1, c2.getCenterX(), c2.getCenterY(), rr2, found);
		for (Point2D p : found)
		    _add(pnts, p.getX(), p.getY());
	    }
	}
	return _fill(pnts, centers);
    }

    /* line moved by dist to its left */
    private static double[] _offset(Line2D l, double dist) {
	double dx = l.getX2() - l.getX1(), dy = l.getY2() - l.getY1();
	double len = Math.hypot(dx, dy);
	if (len == 0)
	    return _crds(l);
	double ox = -dy / len * dist, oy = dx / len * dist;
	return new double[] { l.getX1() + ox, l.getY1() + oy, l.getX2() + ox, l.getY2() + oy };
    }

    private static int _fill(List<Point2D> pnts, Point2D[] dst) {
	// Results beyond dst.length are dropped.
	int n = Math.min(pnts.size(), dst.length);
	for (int i = 0; i < n; i++)
	    dst[i] = pnts.get(i);
	return n;
    }

    //--------------------------------------------------------------------
    //  Helpers: points, frames, Bezier pieces
    //--------------------------------------------------------------------

    /* adds (x, y) unless an equal point is present */
    private static void _add(List<Point2D> pnts, double x, double y) {
	// A linear scan with eps equality; the first of several near-equal points is kept.
	for (Point2D p : pnts)
	    if (equality(p.getX(), p.getY(), x, y))
		return;
	pnts.add(new Point2D.Double(x, y));
    }

    private static double[] _frame(java.awt.geom.RectangularShape s) {
	return new double[] { s.getCenterX(), s.getCenterY(), 0.5 * s.getWidth(), 0.5 * s.getHeight() };
    }

    private static double[] _crds(Line2D l) {
	return new double[] { l.getX1(), l.getY1(), l.getX2(), l.getY2() };
    }

    private static double[] _crds(QuadCurve2D q) {
	return new double[] { q.getX1(), q.getY1(), q.getCtrlX(), q.getCtrlY(), q.getX2(), q.getY2() };
    }

    private static double[] _crds(CubicCurve2D c) {
	return new double[] { c.getX1(), c.getY1(), c.getCtrlX1(), c.getCtrlY1(), c.getCtrlX2(), c.getCtrlY2(),
		c.getX2(), c.getY2() };
    }

    /* the pieces of a path as Bezier control points (4, 6 or 8 coordinates) */
    private static List<double[]> _pieces(PathIterator pit) {
	List<double[]> pieces = new ArrayList<double[]>();
	double[] c = new double[6];
	double sx = 0, sy = 0, x = 0, y = 0;
	for (; !pit.isDone(); pit.next()) {
	    int type = pit.currentSegment(c);
	    switch (type) {
	    case PathIterator.SEG_MOVETO:
		// MOVETO starts a subpath but adds no piece.
		sx = x = c[0];
		sy = y = c[1];
		continue;
	    case PathIterator.SEG_LINETO:
		pieces.add(new double[] { x, y, c[0], c[1] });
		break;
	    case PathIterator.SEG_QUADTO:
		pieces.add(new double[] { x, y, c[0], c[1], c[2], c[3] });
		break;
	    case PathIterator.SEG_CUBICTO:
		pieces.add(new double[] { x, y, c[0], c[1], c[2], c[3], c[4], c[5] });
		break;
	    case PathIterator.SEG_CLOSE:
		// CLOSE adds the closing line only if the subpath does not already end at its start.
		if (!equality(x, y, sx, sy))
		    pieces.add(new double[] { x, y, sx, sy });
		x = sx;
		y = sy;
		continue;
	    }
	    // The current point becomes the end of the piece just added.
	    double[] last = pieces.get(pieces.size() - 1);
	    x = last[last.length - 2];
	    y = last[last.length - 1];
	}
	return pieces;
    }

    private static _Curve _bezier(double[] bz) {
	return (t, xy) -> _bzEval(bz, t, xy);
    }

    /* ellipse in the java.awt arc parametrization: t in radians, y axis down */
    private static _Curve _ellipse(double cx, double cy, double a, double b) {
	return (t, xy) -> {
	    xy[0] = cx + a * Math.cos(t);
	    xy[1] = cy - b * Math.sin(t);
	};
    }

    /* point (xy[0], xy[1]) and, if xy has 4 elements, derivative (xy[2], xy[3]) at t */
    private static void _bzEval(double[] bz, double t, double[] xy) {
	int n = bz.length / 2 - 1;
	double[] w = bz.clone();
	// de Casteljau: each pass lowers the degree by one, stopping before the last linear step.
	// w[0..3] then hold the final two points, whose difference times n is the derivative.
	for (int k = n; k > 1; k--) {
	    for (int i = 0; i < 2 * k; i++)
		w[i] += t * (w[i + 2] - w[i]);
	}
	xy[0] = w[0] + t * (w[2] - w[0]);
	xy[1] = w[1] + t * (w[3] - w[1]);
	if (xy.length >= 4) {
	    xy[2] = n * (w[2] - w[0]);
	    xy[3] = n * (w[3] - w[1]);
	}
    }

    /* de Casteljau split at t = 0.5 */
    private static double[][] _split(double[] bz) {
	int m = bz.length / 2;
	double[] l = new double[bz.length], r = new double[bz.length];
	double[] w = bz.clone();
	// The left half takes the first point of each level, the right half the last; each level
	// averages neighbouring points.
	for (int k = 0; k < m; k++) {
	    l[2 * k] = w[0];
	    l[2 * k + 1] = w[1];
	    r[2 * (m - 1 - k)] = w[2 * (m - 1 - k)];
	    r[2 * (m - 1 - k) + 1] = w[2 * (m - 1 - k) + 1];
	    for (int i = 0; i < 2 * (m - 1 - k); i++)
		w[i] = 0.5 * (w[i] + w[i + 2]);
	}
	return new double[][] { l, r };
    }

    /* {minX, minY, maxX, maxY} of the control points */
    private static double[] _bounds(double[] bz) {
	double[] b = { bz[0], bz[1], bz[0], bz[1] };
	for (int i = 2; i < bz.length; i += 2) {
	    b[0] = Math.min(b[0], bz[i]);
	    b[1] = Math.min(b[1], bz[i + 1]);
	    b[2] = Math.max(b[2], bz[i]);
	    b[3] = Math.max(b[3], bz[i + 1]);
	}
	return b;
    }

    /* largest distance of a control point from the chord */
    private static double _flatness(double[] bz) {
	Line2D chord = new Line2D.Double(bz[0], bz[1], bz[bz.length - 2], bz[bz.length - 1]);
	double f = 0;
	for (int i = 2; i < bz.length - 2; i += 2)
	    f = Math.max(f, chord.ptSegDist(bz[i], bz[i + 1]));
	return f;
    }

    /* length: subdivide until control polygon and chord agree, then Gravesen's estimate */
    private static double _bzLength(double[] bz, int depth) {
	int n = bz.length / 2 - 1;
	double chord = Point2D.distance(bz[0], bz[1], bz[2 * n], bz[2 * n + 1]);
	double poly = 0;
	for (int i = 0; i < n; i++)
	    poly += Point2D.distance(bz[2 * i], bz[2 * i + 1], bz[2 * i + 2], bz[2 * i + 3]);
	// The control polygon minus the chord bounds the error; the depth cap of 30 keeps the
	// recursion finite.
	if (poly - chord < 0.01 * s_eps || depth > 30)
	    return (2 * chord + (n - 1) * poly) / (n + 1);
	double[][] h = _split(bz);
	return _bzLength(h[0], depth + 1) + _bzLength(h[1], depth + 1);
    }

    /* integral of y dx over t in [0, 1]; 3-point Gauss-Legendre is exact up to degree 5 */
    private static double _bzArea(double[] bz) {
	double[] ts = { 0.5 - 0.5 * Math.sqrt(0.6), 0.5, 0.5 + 0.5 * Math.sqrt(0.6) };
	double[] ws = { 5.0 / 18, 8.0 / 18, 5.0 / 18 };
	double[] xy = new double[4];
	double a = 0;
	for (int i = 0; i < 3; i++) {
	    _bzEval(bz, ts[i], xy);
	    // The integrand y(t) x'(t) has degree 2n - 1, at most 5 for a cubic, so the 3-point rule
	    // is exact.
	    a += ws[i] * xy[1] * xy[2];
	}
	return a;
    }
}
