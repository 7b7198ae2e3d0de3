/*
 * Tests ComponentPath2D, where every vertex, segment and inner curve point is a named control
 * point, and segments are asked for their vertices, inner points and coordinates by those names.
 * Paths are built with moveTo, lineTo, quadTo, arcTo and close. The tests then check that names
 * survive serialization, clone and assign, that segments change type between line, arc and cubic,
 * and how split works. They also check how marked points move between setControlPointStarts and
 * setControlPointEnds. assertPoint is shared with the other component tests by static import.
 */
package cib.cad.db.comp;

import static org.junit.Assert.*;

import cib.util.coll.NamedListIterator;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** CtrlSegments on a path: naming, vertex segments, close, split, segment types, moving marked points. */
@SuppressWarnings("deprecation")
public class ComponentPath2DTest {

    /**
     * Compares both coordinates within 1e-9.
     */
    static void assertPoint(double x, double y, Point2D p) {
        assertEquals(x, p.getX(), 1e-9);
        assertEquals(y, p.getY(), 1e-9);
    }

    /** Control point types in iteration order. */
    private static List<Integer> types(ComponentPath2D path) {
        List<Integer> types = new ArrayList<Integer>();
        NamedListIterator<Point2D> it = path.controlPointIterator();
        while (it.hasNext()) {
            it.next();
            // previousName gives the name of the point that next just returned, so each type is
            // read in iteration order.
            types.add(path.getCtrlType(it.previousName()));
        }
        return types;
    }

    @Test
    public void testStructure() throws Exception {
        ComponentPath2D path = new ComponentPath2D();
        path.moveTo(0, 0);
        int l1 = path.lineTo(10, 0);
        int q = path.quadTo(15, 5, 10, 10);
        int c = path.close();
        // The line, quad and close segments, their three vertices and the quad's one inner point
        // make seven control points.
        assertEquals(Arrays.asList(2, 8, 2, 16, 1, 2, 128), types(path));

        // v0 is the start at (0,0), v1 is the vertex shared by the line and the quad at (10,0),
        // and v2 is the quad's end at (10,10).
        int v0 = path.getSegmentVertex1(l1), v1 = path.getSegmentVertex2(l1), v2 = path.getSegmentVertex2(q);
        assertEquals(v1, path.getSegmentVertex1(q));
        assertEquals(v0, path.getSegmentVertex2(c));              // the close segment ends at the start
        // A vertex lists its segments in order. v0 has the line first and the close segment
        // second, and v1 has the quad second.
        assertEquals(Arrays.asList(l1, c), Arrays.asList(path.getVertexSegmentAt(v0, 0), path.getVertexSegmentAt(v0, 1)));
        assertEquals(2, path.getVertexSegmentCount(v1));
        assertEquals(q, path.getVertexSegmentAt(v1, 1));
        // A segment's inner points are also its control point children.
        assertEquals(path.getSegmentPointAt(q, 0), path.getControlPointChild(q, 0));
        // Eight slots fit the largest segment, a cubic. getSegmentCrds fills them from the start
        // vertex on and returns the type: six values for the quad, four for the close segment from
        // (10,10) back to (0,0).
        double[] crds = new double[8];
        assertEquals(CtrlSegments.QUAD, path.getSegmentCrds(q, crds));
        assertArrayEquals(new double[] {10, 0, 15, 5, 10, 10}, Arrays.copyOf(crds, 6), 1e-9);
        assertEquals(CtrlSegments.CLOSE, path.getSegmentCrds(c, crds));
        assertArrayEquals(new double[] {10, 10, 0, 0}, Arrays.copyOf(crds, 4), 1e-9);
        // The segment's own control point is the curve at t=0.5. That is 0.25·10+0.5·15+0.25·10 =
        // 12.5 and 0.25·0+0.5·5+0.25·10 = 5.
        assertPoint(12.5, 5, path.getControlPoint(q));              // middle of the curve
        assertTrue(path.hasFeature("GEOMETRY.AREA"));
        try {
            path.getCtrlType(9999);
            fail();
        } catch (IllegalArgumentException e) {
            // no such control point
        }

        // serialized and cloned paths keep the names; the clone is independent
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new ObjectOutputStream(bos).writeObject(path);
        ComponentPath2D copy = (ComponentPath2D) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
        assertPoint(12.5, 5, copy.getControlPoint(q));
        ComponentPath2D clone = (ComponentPath2D) path.clone();
        // Translating the clone by (1,2) moves its v2 from (10,10) to (11,12) and leaves the
        // original alone. assign then copies the clone's geometry back under the same names.
        clone.transformBy(AffineTransform.getTranslateInstance(1, 2));
        assertPoint(11, 12, clone.getControlPoint(v2));
        assertPoint(10, 10, path.getControlPoint(v2));
        path.assign(clone);
        assertPoint(11, 12, path.getControlPoint(v2));
    }

    @Test
    public void testArcChangedToCubicKeepsItsShape() {
        double[] c = new double[8];
        ComponentPath2D path = new ComponentPath2D();                // a quarter of a circle of radius 5
        path.moveTo(5, 0);
        // arcTo takes a point on the arc and then the end. Through (5/√2, 5/√2) from (5,0) to
        // (0,5) it is a quarter circle about the origin.
        int quarter = path.arcTo(5 / Math.sqrt(2), 5 / Math.sqrt(2), 0, 5);
        path.setCtrlType(CtrlSegments.CUBIC, quarter);
        path.getSegmentCrds(quarter, c);
        // The inner cubic points of a quarter arc lie at 4/3·tan(θ/4)·r from the ends along the
        // tangents. With θ=π/2 and r=5 this is about 2.761.
        double k = 4.0 / 3 * Math.tan(Math.PI / 8) * 5;
        assertArrayEquals(new double[] {5, 0, 5, k, k, 5, 0, 5}, c, 1e-9);
        path = new ComponentPath2D();                                // 270 degrees, its arc point far from the ends
        path.moveTo(5, 0);
        // Going counter-clockwise from 0° through 243° to 270° makes a 270° arc.
        int large = path.arcTo(5 * Math.cos(Math.toRadians(243)), 5 * Math.sin(Math.toRadians(243)), 0, -5);
        path.setCtrlType(CtrlSegments.CUBIC, large);
        path.getSegmentCrds(large, c);
        // (P0+3P1+3P2+P3)/8 is the cubic at t=0.5. For this arc it should sit at 135°, radius 5,
        // in the second quadrant.
        double mx = (c[0] + 3 * c[2] + 3 * c[4] + c[6]) / 8, my = (c[1] + 3 * c[3] + 3 * c[5] + c[7]) / 8;
        assertEquals(5, Math.hypot(mx, my), 1e-9);                   // the cubic's middle lies on the circle
        assertTrue(mx < 0 && my > 0);                                // on the long way round
        path = new ComponentPath2D();                                // a full circle
        path.moveTo(5, 0);
        // Start and end are both (5,0), passing through (-5,0), so the arc is a full circle.
        // Converting it to a cubic throws UnsupportedOperationException.
        int full = path.arcTo(-5, 0, 5, 0);
        try {
            path.setCtrlType(CtrlSegments.CUBIC, full);
            fail();
        } catch (UnsupportedOperationException e) {
            // no one cubic follows a full circle
        }
    }

    @Test
    public void testSplitAndSegmentType() {
        ComponentPath2D path = new ComponentPath2D();
        path.moveTo(0, 0);
        int l1 = path.lineTo(6, 0);
        path.lineTo(6, 6);
        double[] crds = new double[8];

        // split halves l1 from (0,0) to (6,0). l1 now ends at the new vertex (3,0), and the
        // returned line l2 starts there.
        int l2 = path.split(l1);
        int mid = path.getSegmentVertex2(l1);
        assertEquals(mid, path.getSegmentVertex1(l2));
        assertPoint(3, 0, path.getControlPoint(mid));
        assertEquals(CtrlSegments.LINE, path.getCtrlType(l2));

        path.setCtrlType(CtrlSegments.CUBIC, l2);                  // a straight cubic with 2 inner points
        assertEquals(CtrlSegments.CUBIC, path.getSegmentCrds(l2, crds));
        // The straight cubic's inner points sit at thirds of (3,0)-(6,0), so at x 4 and 5.
        assertArrayEquals(new double[] {3, 0, 4, 0, 5, 0, 6, 0}, crds, 1e-9);
        assertEquals(2, path.getControlPointChildrenCount(l2));
        // l1, from (0,0) to (3,0), becomes a half circle with centre (1.5,0) and radius 1.5, so
        // its arc point is (1.5,1.5).
        path.setCtrlType(CtrlSegments.ARC, l1);
        assertEquals(CtrlSegments.ARC, path.getSegmentCrds(l1, crds));
        assertPoint(1.5, 1.5, new Point2D.Double(crds[2], crds[3])); // a line bends to a half circle (Path2D has no straight arcs)
        try {
            path.setCtrlType(CtrlSegments.CLOSE, l1);
            fail();
        } catch (IllegalArgumentException e) {
            // close segments are not made by a type change
        }

        // a marked segment with its marked inner points moves every point once
        path.setControlPointStarts();
        NamedListIterator<Point2D> it = path.controlPointIterator();
        while (it.hasNext()) {
            Point2D p = it.next();
            int name = it.previousName();
            // && binds tighter than ||, so a point is moved when it is l2 itself, or a POINT that
            // is one of l2's first two inner points. The count check keeps getSegmentPointAt from
            // being asked when l2 has no inner points.
            if (name == l2 || path.getCtrlType(name) == CtrlSegments.POINT && path.getSegmentPointCount(l2) > 0
                && (name == path.getSegmentPointAt(l2, 0) || name == path.getSegmentPointAt(l2, 1))) {
                it.set(new Point2D.Double(p.getX(), p.getY() + 1));
            }
        }
        path.setControlPointEnds();
        path.getSegmentCrds(l2, crds);
        assertArrayEquals(new double[] {3, 1, 4, 1, 5, 1, 6, 1}, crds, 1e-9);
        // For the arc l1, slots 4 and 5 hold its end, which is the vertex shared with l2. Its
        // start at (0,0) stays.
        path.getSegmentCrds(l1, crds);
        assertPoint(3, 1, new Point2D.Double(crds[4], crds[5]));    // the shared vertex moved with it
        assertPoint(0, 0, path.getStartVertexLocation());
    }
}
