/*
 * Tests a path type whose vertices and segments carry integer names that stay stable across edits,
 * clones and serialization. Segments can be lines, quadratic curves and arcs through a middle
 * point. The tests split segments, remove segments and vertices with and without automatic
 * cleaning of stray move and close segments, and transform a closed path. They also check length,
 * area and closedness against a tolerance set per path.
 */
package cib.util.geo;

import static org.junit.Assert.*;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class Path2DTest {

    private static final double E = 1e-9;

    private static void assertPoint(double x, double y, Point2D p) {
	assertEquals(x, p.getX(), E);
	assertEquals(y, p.getY(), E);
    }

    private static Point2D vertex(Path2D p, int i) {
	// Locations are looked up by name, so the index is first turned into the vertex's name.
	return p.getVertexLocation(p.getVertexName(i), null);
    }

    @Test
    public void testSplitSegment() {
	Path2D p = new Path2D(1, 0);
	// arcTo with middle (0,1) and end (-1,0) returns the new segment's name; the arc is the upper
	// half of the unit circle, of length pi.
	int arc = p.arcTo(new Point2D.Double(0, 1), new Point2D.Double(-1, 0));
	assertTrue(p.getSegmentShape(arc) instanceof Arc2D);
	assertPoint(0, 1, p.getPointOnSegment(arc, null));
	assertEquals(Math.PI, p.length(), E);
	// Splitting returns the name of the second half; the first keeps its name and now ends at
	// (0,1), with its middle point at 45 degrees, while the total length is unchanged.
	int second = p.splitSegment(arc);
	double[] crds = new double[6];
	assertEquals(Path2D.SEG_ARCTO, p.getSegment(arc, crds));
	assertPoint(Math.sqrt(0.5), Math.sqrt(0.5), new Point2D.Double(crds[2], crds[3]));
	assertPoint(0, 1, new Point2D.Double(crds[4], crds[5]));
	p.getSegment(second, crds);
	assertPoint(-Math.sqrt(0.5), Math.sqrt(0.5), new Point2D.Double(crds[2], crds[3]));
	assertEquals(Math.PI, p.length(), E);

	// Quad from (-1,0) with control (-1,-2) to (1,-2); at t=0.5 it passes 0.25*(-1,0) +
	// 0.5*(-1,-2) + 0.25*(1,-2) = (-0.5,-1.5), the new vertex 3.
	int quad = p.quadTo(new Point2D.Double(-1, -2), new Point2D.Double(1, -2));
	double len = p.length();
	p.splitSegment(quad);
	assertEquals(4, p.getSegmentCount());
	assertPoint(-0.5, -1.5, vertex(p, 3));
	// The quad's length is computed numerically, hence the looser tolerance.
	assertEquals(len, p.length(), 1e-7);

	Path2D l = new Path2D(0, 0);
	l.lineTo(2, 0);
	l.splitSegment(l.getSegmentName(0));
	// A line is split at its midpoint, (1,0).
	assertPoint(1, 0, vertex(l, 1));
	assertEquals(2, l.length(), E);
    }

    @Test
    public void testClean() {
	Path2D p = new Path2D(0, 0);
	for (int i = 1; i <= 4; i++)
	    p.lineTo(i, 0);
	// With automatic cleaning, removing the first line removes the move left behind, so the path
	// now starts at (1,0).
	p.removeSegment(p.getSegmentName(0));		// leading moveTo is removed
	assertEquals(3, p.getSegmentCount());
	assertPoint(1, 0, vertex(p, 0));
	// Removing the last line, from (3,0) to (4,0), makes the path end at (3,0).
	p.removeSegment(p.getSegmentName(2));		// trailing moveTo is removed
	assertEquals(2, p.getSegmentCount());
	assertPoint(3, 0, vertex(p, 2));

	Path2D q = new Path2D(0, 0);
	for (int i = 1; i <= 4; i++)
	    q.lineTo(i, 0);
	// With cleaning off, removals leave their move segments in place until clean() is called.
	q.setAutoCleaning(false);
	q.removeSegment(q.getSegmentName(1));
	q.removeSegment(q.getSegmentName(2));
	q.moveTo(5, 5);
	q.close();
	q.clean();	// two moveTos merge, moveTo + close loses the close, trailing moveTo goes
	// Left are a line to (1,0), a move to (3,0) and a line to (4,0).
	assertEquals(3, q.getSegmentCount());
	assertEquals(Path2D.SEG_MOVETO, q.getSegment(q.getSegmentName(1), new double[4]));
	assertPoint(3, 0, vertex(q, 2));
	assertPoint(4, 0, vertex(q, 3));
    }

    @Test
    public void testTransformAndMeasures() {
	Path2D p = new Path2D(0, 0);
	p.lineTo(2, 0);
	// arcTo with middle (3,1) and end (2,2) adds the right half of the unit circle around (2,1);
	// the closed length is 2 + pi + 2 + 2, and the area is the 2x2 square plus half a disk.
	p.arcTo(3, 1, 2, 2);
	p.lineTo(0, 2);
	p.close();
	assertTrue(p.isClosed());
	double len = 6 + Math.PI;
	assertEquals(len, p.length(), E);
	assertEquals(4 + Math.PI / 2, p.area(), 1e-3);

	// Rotating about (1,1) and then scaling by 2 doubles every length, so the length must become
	// 2(6 + pi).
	AffineTransform at = AffineTransform.getRotateInstance(Math.PI / 6, 1, 1);
	at.scale(2, 2);
	p.transformBy(at);
	assertPoint(at.transform(new Point2D.Double(2, 2), null).getX(), at.transform(new Point2D.Double(2, 2), null).getY(), vertex(p, 2));
	assertTrue(p.isClosed());
	assertEquals(2 * len, p.length(), 1e-7);

	Path2D open = new Path2D(0, 0);
	open.lineTo(1, 0);
	// The end lies 1e-3 from the start: open under the default tolerance, so the area is NaN, and
	// closed once eps is 1e-2.
	open.lineTo(0, 1e-3);
	assertFalse(open.isClosed());
	assertTrue(Double.isNaN(open.area()));
	open.setEps(1e-2);
	assertTrue(open.isClosed());
    }

    @Test
    public void testCloneKeepsPrecisionAndCleaning() {
	Path2D p = new Path2D(0, 0);
	p.lineTo(1, 0);
	p.lineTo(0, 1e-3);
	p.setEps(1e-2);
	p.setAutoCleaning(false);
	// The clone keeps both the 1e-2 tolerance and the switched-off cleaning.
	Path2D c = (Path2D) p.clone();
	assertTrue(c.isClosed());			// the precision of the original
	c.removeSegment(c.getSegmentName(1));		// not cleaned: the move at the end stays
	assertEquals(2, c.getSegmentCount());
    }

    @Test
    public void testClonedPathKeepsNamesWhenSerialized() throws Exception {
	Path2D p = new Path2D(0, 0);
	p.lineTo(1, 0);
	p.lineTo(1, 1);
	// Both the clone and its serialized copy must keep every vertex and segment name of the
	// original.
	Path2D c = (Path2D) p.clone();
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	ObjectOutputStream out = new ObjectOutputStream(bos);
	out.writeObject(c);
	out.close();
	Path2D d = (Path2D) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
	for (int i = 0; i < p.getVertexCount(); i++)
	    assertEquals(p.getVertexName(i), d.getVertexName(i));
	for (int i = 0; i < p.getSegmentCount(); i++)
	    assertEquals(p.getSegmentName(i), d.getSegmentName(i));
    }

    @Test
    public void testReopenedCloseVertexHasItsOwnPoint() {
	Path2D p = new Path2D(0, 0);
	p.lineTo(2, 0);
	p.lineTo(2, 2);
	p.close();
	int start = p.getVertexName(0);
	p.removeVertex(p.getVertexName(2));		// the close vertex becomes a regular one
	int end = p.getVertexName(p.getVertexCount() - 1);
	// The reopened last vertex sits at the old start (0,0) but is a separate point: moving it to
	// (5,5) leaves the start vertex where it was.
	assertPoint(0, 0, p.getVertexLocation(end, null));
	p.setVertexLocation(end, new Point2D.Double(5, 5));
	assertPoint(0, 0, p.getVertexLocation(start, null));
	assertPoint(5, 5, p.getVertexLocation(end, null));
    }
}
