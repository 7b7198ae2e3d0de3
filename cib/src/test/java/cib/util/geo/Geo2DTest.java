/*
 * Tests plane geometry helpers: intersections of lines, circles, ellipses, arcs and paths, arcs
 * and circles through three points, tangent lines and tangent circles, lengths, areas, distances,
 * clipping, a 2D vector type, number formatting and a shared equality tolerance. Results come back
 * as iterators of points, as arrays filled up to a returned count, or as exceptions where a result
 * is undefined. The private helpers collect iterators into lists, compare points within 1e-6 and
 * build circles from a centre and a radius. The last test changes the global tolerance and
 * restores it in finally.
 */
package cib.util.geo;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class Geo2DTest {

    /**
     * Tolerance for results with exact values; numerically computed ones use 1e-7 or the 1e-6 of
     * assertPoint.
     */
    private static final double E = 1e-9;

    private static List<Point2D> list(Iterator<Point2D> it) {
	List<Point2D> l = new ArrayList<Point2D>();
	it.forEachRemaining(l::add);
	return l;
    }

    private static void assertPoint(double x, double y, Point2D p) {
	assertEquals(x, p.getX(), 1e-6);
	assertEquals(y, p.getY(), 1e-6);
    }

    private static Ellipse2D circle(double cx, double cy, double r) {
	// Ellipse2D takes a bounding box, so a circle with centre (cx,cy) and radius r starts at
	// (cx-r, cy-r) and is 2r wide and high.
	return new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
    }

    @Test
    public void testLineIntersections() {
	Line2D a = new Line2D.Double(0, 0, 1, 0), b = new Line2D.Double(2, -1, 2, 1);
	// The flag after a line says whether it is extended past its ends: a, taken as infinite,
	// reaches x=2, and b (x=2 from y=-1 to 1) already contains (2,0).
	assertPoint(2, 0, Geo2D.intersection(a, true, b, false, null));
	try {
	    Geo2D.intersection(a, false, b, false, null);	// beyond the end of a
	    fail();
	} catch (NoIntersectionException e) {
	}
	try {
	    // The parallel lines y=0 and y=1 have no intersection even when both are infinite.
	    Geo2D.intersection(a, true, new Line2D.Double(0, 1, 5, 1), true, null);
	    fail();
	} catch (NoIntersectionException e) {
	}
	// secant, tangent, bounded
	Ellipse2D c = circle(0, 0, 1);
	List<Point2D> p = list(Geo2D.intersection(new Line2D.Double(-2, 0, 2, 0), false, c));
	assertEquals(2, p.size());
	assertPoint(-1, 0, p.get(0));
	assertPoint(1, 0, p.get(1));
	p = list(Geo2D.intersection(new Line2D.Double(-2, 1 + 1e-8, 2, 1 + 1e-8), true, c));
	assertEquals(1, p.size());
	assertPoint(0, 1, p.get(0));
	// Without the flag, the segment from the centre (0,0) to (2,0) crosses the circle only at
	// (1,0).
	assertEquals(1, list(Geo2D.intersection(new Line2D.Double(0, 0, 2, 0), c)).size());
	// Extended, the short segment from (0,0) to (0.5,0) inside the circle meets it twice.
	assertEquals(2, list(Geo2D.intersection(new Line2D.Double(0, 0, 0.5, 0), true, c)).size());
	// arc (upper half in model coordinates) keeps only its own points
	Arc2D upper = Geo2D.calculateArc2D(new Point2D.Double(1, 0), new Point2D.Double(0, 1), new Point2D.Double(-1, 0), null);
	// The line x=0.5 meets the full circle at y=±sqrt(0.75), but only the positive point lies on
	// the arc.
	p = list(Geo2D.intersection(new Line2D.Double(0.5, -2, 0.5, 2), false, upper));
	assertEquals(1, p.size());
	assertPoint(0.5, Math.sqrt(0.75), p.get(0));
	// containment and projection
	assertTrue(Geo2D.containment(a, true, new Point2D.Double(5, 0)));
	assertFalse(Geo2D.containment(a, false, new Point2D.Double(5, 0)));
	assertTrue(Geo2D.containment(c, new Point2D.Double(0, -1)));
	// Projecting (3,4) onto the x axis drops its y part, giving (3,0).
	assertPoint(3, 0, Geo2D.projection(new Point2D.Double(3, 4), a, new Point2D.Double()));
    }

    @Test
    public void testCurveIntersections() {
	// Unit circles with centres 1 apart cross at x=0.5.
	List<Point2D> p = list(Geo2D.intersection(circle(0, 0, 1), circle(1, 0, 1)));
	assertEquals(2, p.size());
	assertEquals(0.5, p.get(0).getX(), E);
	// Centres 2 apart with radii 1 and 1 touch from outside; radii 2 and 1 with centres 1 apart
	// touch from inside; radius 3 encloses the other circle, so there is no point.
	assertEquals(1, list(Geo2D.intersection(circle(0, 0, 1), circle(2, 0, 1))).size());
	assertEquals(1, list(Geo2D.intersection(circle(0, 0, 2), circle(1, 0, 1))).size());
	assertEquals(0, list(Geo2D.intersection(circle(0, 0, 3), circle(1, 0, 1))).size());
	try {
	    // Identical circles share every point, which is reported as an exception rather than as a
	    // list.
	    Geo2D.intersection(circle(0, 0, 1), circle(0, 0, 1));
	    fail();
	} catch (NoIntersectionException e) {
	}
	// general ellipses: 4 points, touching ellipses 1 point
	Ellipse2D wide = new Ellipse2D.Double(-2, -1, 4, 2), high = new Ellipse2D.Double(-1, -2, 2, 4);
	// A 4x2 and a 2x4 ellipse centred at the origin cross in four points.
	assertEquals(4, list(Geo2D.intersection(wide, high)).size());
	// The second wide ellipse spans x from 2 to 6 and touches the first only at (2,0).
	p = list(Geo2D.intersection(wide, new Ellipse2D.Double(2, -1, 4, 2)));
	assertEquals(1, p.size());
	assertPoint(2, 0, p.get(0));
	// arcs: upper half of one circle with lower half of the other
	Arc2D upper = Geo2D.calculateArc2D(new Point2D.Double(1, 0), new Point2D.Double(0, 1), new Point2D.Double(-1, 0), null);
	// lower is the lower half of the unit circle around (1,0), from (0,0) through (1,-1) to (2,0).
	Arc2D lower = Geo2D.calculateArc2D(new Point2D.Double(0, 0), new Point2D.Double(1, -1), new Point2D.Double(2, 0), null);
	// The full circles cross at (0.5, ±sqrt(0.75)), but neither point lies on both halves.
	assertEquals(0, list(Geo2D.intersection(upper, lower)).size());
	// The full circle around (1,0) meets upper only at (0.5, sqrt(0.75)).
	assertEquals(1, list(Geo2D.intersection(circle(1, 0, 1), upper)).size());
	// paths: parabola y = x^2 with a line and with its mirror image y = 2 - x^2
	QuadCurve2D parabola = new QuadCurve2D.Double(-2, 4, 0, -4, 2, 4);
	// The segment (0,1)-(1,1) is extended, so both points x=±1 on y=1 are found.
	p = list(Geo2D.intersection(parabola.getPathIterator(null), new Line2D.Double(0, 1, 1, 1), true));
	assertEquals(2, p.size());
	assertEquals(1, Math.abs(p.get(0).getX()), 1e-9);
	// The second curve is y = 2 - x^2, which meets x^2 where 2x^2 = 2, at (±1,1).
	p = list(Geo2D.intersection(parabola.getPathIterator(null), new QuadCurve2D.Double(-2, -2, 0, 6, 2, -2).getPathIterator(null)));
	assertEquals(2, p.size());
	assertPoint(Math.signum(p.get(0).getX()), 1, p.get(0));
	assertEquals(2, list(Geo2D.intersection(parabola.getPathIterator(null), circle(0, 0, 1))).size());
	// right is the right half of the unit circle from (0,1) through (1,0) to (0,-1), so only the
	// parabola's crossing with x > 0 lies on it.
	Arc2D right = Geo2D.calculateArc2D(new Point2D.Double(0, 1), new Point2D.Double(1, 0), new Point2D.Double(0, -1), null);
	assertEquals(1, list(Geo2D.intersection(parabola.getPathIterator(null), right)).size());
    }

    @Test
    public void testArcsThroughThreePoints() {
	Point2D sp = new Point2D.Double(1, 0), ep = new Point2D.Double(-1, 0);
	// The arc runs from the start through the middle to the end point; the middle (0,1) gives the
	// upper half.
	Arc2D ccw = Geo2D.calculateArc2D(sp, new Point2D.Double(0, 1), ep, new Arc2D.Double());
	assertEquals(0, ccw.getCenterX(), E);
	assertEquals(1, 0.5 * ccw.getWidth(), E);
	assertEquals(-180, ccw.getAngleExtent(), E);	// counter-clockwise in model coordinates
	assertPoint(1, 0, ccw.getStartPoint());
	assertPoint(-1, 0, ccw.getEndPoint());
	// A middle point on the lower half gives the opposite direction, extent +180.
	Arc2D cw = Geo2D.calculateArc2D(sp, new Point2D.Double(0.6, -0.8), ep, null);
	assertEquals(180, cw.getAngleExtent(), E);
	// From (1,0) through (0,-1) to (0,1) the arc covers three quarters of the circle, 270 degrees.
	Arc2D big = Geo2D.calculateArc2D(sp, new Point2D.Double(0, -1), new Point2D.Double(0, 1), null);
	assertEquals(270, big.getAngleExtent(), E);
	// When the end equals the start, the middle point (-1,0) is the opposite point and the arc is
	// the full circle, -360.
	assertEquals(-360, Geo2D.calculateArc2D(sp, ep, sp, null).getAngleExtent(), E);
	// Three collinear points define no arc, so the result is null.
	assertNull(Geo2D.calculateArc2D(sp, new Point2D.Double(0, 0), ep, null));
	// The circle through (0,0), (2,0) and (0,2) has centre (1,1) and radius sqrt(2), so it is
	// 2*sqrt(2) wide.
	Ellipse2D c = Geo2D.calculateEllipse2D(new Point2D.Double(0, 0), new Point2D.Double(2, 0), new Point2D.Double(0, 2), null);
	assertEquals(1, c.getCenterX(), E);
	assertEquals(2 * Math.sqrt(2), c.getWidth(), E);
	// Two equal points give no unique circle, so the result is null.
	assertNull(Geo2D.calculateEllipse2D(sp, sp, ep, null));
	assertTrue(Geo2D.isNull(new Arc2D.Double(0, 0, 0, 0, 0, 0, Arc2D.OPEN)));
	assertFalse(Geo2D.isNull(ccw));
    }

    @Test
    public void testTangents() {
	Ellipse2D c = circle(0, 0, 1);
	Point2D[] tp = new Point2D[2];
	// From (2,0) the touching points on the unit circle have x = r^2/d = 0.5 and y = ±sqrt(1 -
	// 0.25).
	assertEquals(2, Geo2D.calculateTangentLines(new Point2D.Double(2, 0), c, tp));
	assertPoint(0.5, Math.sqrt(0.75), tp[0]);
	assertPoint(0.5, -Math.sqrt(0.75), tp[1]);
	// A point on the circle has one tangent, and a point inside has none.
	assertEquals(1, Geo2D.calculateTangentLines(new Point2D.Double(0, 1), c, tp));
	assertEquals(0, Geo2D.calculateTangentLines(new Point2D.Double(0.5, 0), c, tp));
	Line2D[] tl = new Line2D[4];
	// Two separate equal circles have four common tangents, two outer and two crossing between
	// them.
	assertEquals(4, Geo2D.calculateTangentLines(c, circle(4, 0, 1), tl));
	for (Line2D l : tl) {	// each line touches both circles at its end points
	    assertEquals(1, l.getP1().distance(0, 0), E);
	    assertEquals(1, l.getP2().distance(4, 0), E);
	    assertEquals(1, l.ptLineDist(0, 0), E);
	    assertEquals(1, l.ptLineDist(4, 0), E);
	}
	// Circles touching at (1,0) keep the two outer tangents; the inner ones shrink to a single
	// line of zero length at the touching point.
	assertEquals(3, Geo2D.calculateTangentLines(c, circle(2, 0, 1), tl));
	assertTrue(Geo2D.isNull(tl[2]));
	assertPoint(1, 0, tl[2].getP1());
	// Overlapping circles keep only the two outer tangents, an inner circle touching at (1,0) has
	// one, and a circle wholly inside has none.
	assertEquals(2, Geo2D.calculateTangentLines(c, circle(1, 0, 1), tl));
	assertEquals(1, Geo2D.calculateTangentLines(c, circle(0.5, 0, 0.5), tl));
	assertEquals(0, Geo2D.calculateTangentLines(c, circle(0.2, 0, 0.5), tl));
	// tangent circles of radius 0.5
	Point2D[] ctr = new Point2D[8];
	// Circles of radius 0.5 touching both axes sit in all four quadrants, with centres at (±0.5,
	// ±0.5).
	assertEquals(4, Geo2D.calculateTangentCircles(new Line2D.Double(0, 0, 1, 0), new Line2D.Double(0, 0, 0, 1), 0.5, ctr));
	assertEquals(0.5, Math.abs(ctr[0].getX()), E);
	assertEquals(0.5, Math.abs(ctr[0].getY()), E);
	assertEquals(0, Geo2D.calculateTangentCircles(new Line2D.Double(0, 0, 1, 0), new Line2D.Double(0, 1, 1, 1), 0.5, ctr));
	int n = Geo2D.calculateTangentCircles(new Line2D.Double(-5, 2, 5, 2), circle(0, 0, 2), 0.5, ctr);
	assertEquals(4, n);	// above the line touching at the top, inside at the top, two outside below the line
	for (int i = 0; i < n; i++) {
	    // Every centre is 0.5 from the line y=2, and either 2.5 (touching the circle from outside)
	    // or 1.5 (from inside) from the origin.
	    assertEquals(0.5, Math.abs(ctr[i].getY() - 2), E);
	    double d = ctr[i].distance(0, 0);
	    assertTrue(Math.abs(d - 2.5) < E || Math.abs(d - 1.5) < E);
	}
	n = Geo2D.calculateTangentCircles(circle(0, 0, 1), circle(2.5, 0, 1), 0.5, ctr);
	assertEquals(2, n);	// only the circles touching both from outside fit into the gap
	for (int i = 0; i < n; i++) {
	    // The gap between the circles is 0.5, one diameter, so each centre lies 1 + 0.5 from both
	    // circle centres.
	    assertEquals(1.5, ctr[i].distance(0, 0), E);
	    assertEquals(1.5, ctr[i].distance(2.5, 0), E);
	}
    }

    @Test
    public void testLengthsAreasDistances() {
	QuadCurve2D quad = new QuadCurve2D.Double(0, 0, 0.5, 0, 1, 1);			// (t, t^2)
	CubicCurve2D cubic = new CubicCurve2D.Double(0, 0, 1 / 3.0, 0, 2 / 3.0, 0, 1, 1);	// (t, t^3)
	// Closed form of the length of y = x^2 on [0,1], about 1.4789.
	assertEquals(Math.sqrt(5) / 2 + Math.log(2 + Math.sqrt(5)) / 4, Geo2D.length(quad), 1e-7);
	// Reference length of y = x^3 from a polyline of 100000 pieces.
	double len = 0;
	for (int i = 0; i < 100000; i++) {
	    double t0 = i / 100000.0, t1 = (i + 1) / 100000.0;
	    len += Math.hypot(t1 - t0, t1 * t1 * t1 - t0 * t0 * t0);
	}
	assertEquals(len, Geo2D.length(cubic), 1e-7);
	// The 3-4-5 triangle gives length 5.
	assertEquals(5, Geo2D.length(new Line2D.Double(0, 0, 3, 4)), E);
	// areas are the integral of y dx
	assertEquals(1 / 3.0, Geo2D.area(quad), E);
	assertEquals(1 / 4.0, Geo2D.area(cubic), E);
	// Line (0,1)-(2,2) bounds a trapezoid of area (1+2)/2 * 2 = 3.
	assertEquals(3, Geo2D.area(new Line2D.Double(0, 1, 2, 2)), E);
	Arc2D upper = Geo2D.calculateArc2D(new Point2D.Double(1, 0), new Point2D.Double(0, 1), new Point2D.Double(-1, 0), null);
	// upper runs from x=1 to x=-1, so the integral of y dx is minus the half disk, -pi/2.
	assertEquals(-Math.PI / 2, Geo2D.area(upper), E);
	Arc2D shifted = Geo2D.calculateArc2D(new Point2D.Double(-1, 5), new Point2D.Double(0, 4), new Point2D.Double(1, 5), null);
	// shifted is the lower half of the unit circle around (0,5), run left to right: a 2x5
	// rectangle minus the half disk pi/2.
	assertEquals(2 * 5 - Math.PI / 2, Geo2D.area(shifted), E);
	// distances
	assertEquals(0.5, Geo2D.distance(new Point2D.Double(0, 1.5), upper), E);
	assertEquals(Math.sqrt(2), Geo2D.distance(new Point2D.Double(0, -1), upper), E);	// nearest: an end point
	assertEquals(0.25, Geo2D.distance(new Point2D.Double(0.5, 0.5), new Line2D.Double(0, 0.25, 1, 0.25)), E);
	// The squared distance from (0,0.5) to (x, x^2) is x^4 + 0.25, least at x=0, giving 0.5.
	assertEquals(0.5, Geo2D.distance(new Point2D.Double(0, 0.5), quad), 1e-9);
	// The squared distance t^2 + (t^3+1)^2 grows for t > 0, so the nearest point is (0,0), at
	// distance 1.
	assertEquals(1, Geo2D.distance(new Point2D.Double(0, -1), cubic), 1e-9);
	Arc2D ell = new Arc2D.Double(-2, -1, 4, 2, 0, 180, Arc2D.OPEN);
	// In Arc2D's own angles, 0 to 180 covers the half of the ellipse with y ≤ 0, reaching (0,-1),
	// one unit from (0,-2).
	assertEquals(1, Geo2D.distance(new Point2D.Double(0, -2), ell), 1e-9);
	// clipping
	Line2D l = new Line2D.Double(-5, 5, 15, 5);
	// Both ends lie outside and are moved onto the borders x=0 and x=10.
	assertEquals(2, Geo2D.clip(new Rectangle(0, 0, 10, 10), l));
	assertPoint(0, 5, l.getP1());
	assertPoint(10, 5, l.getP2());
	// Clipping the already clipped line again returns 1, and a line passing below the rectangle
	// returns 0.
	assertEquals(1, Geo2D.clip(new Rectangle(0, 0, 10, 10), l));
	assertEquals(0, Geo2D.clip(new Rectangle(0, 0, 10, 10), new Line2D.Double(-5, -5, 20, -1)));
    }

    @Test
    public void testVectors() {
	// The vector from (1,1) to (1,3) is (0,2).
	Vector2D v = new Vector2D(new Point2D.Double(1, 1), new Point2D.Double(1, 3));
	// Angles are measured counter-clockwise from the receiver to the argument: X to v is pi/2, and
	// v back to X is 3pi/2.
	assertEquals(Math.PI / 2, Vector2D.X_UNIT.getAngleCCW(v), E);
	assertEquals(3 * Math.PI / 2, v.getAngleCCW(Vector2D.X_UNIT), E);
	assertEquals(Math.PI / 2, v.getAngleSmallest(Vector2D.X_UNIT), E);
	// normalize, left, right, rotate and scaleBy change v itself and return it, so v goes (0,2) →
	// (0,1) → (-1,0) → (0,1) → (-2,0), which gives the scalar product -2.
	assertPoint(0, 1, v.normalize());
	assertPoint(-1, 0, v.left());
	assertPoint(0, 1, v.right());
	assertPoint(-2, 0, v.rotate(Math.PI / 2).scaleBy(2));
	// Built from an angle: the unit vector at pi/4.
	assertPoint(Math.sqrt(0.5), Math.sqrt(0.5), new Vector2D(Math.PI / 4));
	assertEquals(-2, v.getScalarProduct(Vector2D.X_UNIT), E);
	try {
	    // A vector of length 1e-9 counts as null and cannot be normalized.
	    new Vector2D(1, 1, 1, 1 + 1e-9).normalize();
	    fail();
	} catch (NullVectorException e) {
	}
	try {
	    // The angle to the null vector is undefined and throws.
	    Vector2D.X_UNIT.getAngleCCW(Vector2D.NULL);
	    fail();
	} catch (NullVectorException e) {
	}
    }

    @Test
    public void testFormattingAndPrecision() {
	Locale def = Locale.getDefault();
	try {
	    // The German locale writes decimal commas; the expected strings with points check that
	    // formatting does not follow the default locale.
	    Locale.setDefault(Locale.GERMANY);
	    // Coordinates keep six decimals, so 1234.5678912 becomes 1234.567891.
	    assertEquals("1234.567891", Geo2D.formatCoordinate(1234.5678912));
	    assertEquals("-2.5", Geo2D.formatCoordinate(-2.5));
	    // -1e-9 rounds to 0 and loses its minus sign.
	    assertEquals("0", Geo2D.formatCoordinate(-1e-9));
	    // Degrees keep four decimals, and general doubles keep eight.
	    assertEquals("33.6901", Geo2D.formatDegrees(33.690067525));
	    assertEquals("0.12345679", Geo2D.formatDouble(0.123456789));
	} finally {
	    Locale.setDefault(def);
	}
	double eps = Geo2D.getEps();
	try {
	    // Points closer than eps count as equal; points 2 eps apart do not.
	    assertTrue(Geo2D.equality(new Point2D.Double(1, 1), new Point2D.Double(1, 1 + 0.5 * eps)));
	    assertFalse(Geo2D.equality(1, 1, 1, 1 + 2 * eps));
	    Geo2D.setEps(0.1);
	    // The squared tolerance follows setEps: 0.1 gives 0.01.
	    assertEquals(0.01, Geo2D.getEpsSqr(), E);
	    assertTrue(Geo2D.equality(1, 1, 1, 1.05));
	    Geo2D.setEps(0);	// restores the default
	    assertEquals(eps, Geo2D.getEps(), 0);
	} finally {
	    // Restoring eps in finally keeps a failing assertion from leaving the changed global
	    // tolerance to other tests.
	    Geo2D.setEps(eps);
	}
    }
}
