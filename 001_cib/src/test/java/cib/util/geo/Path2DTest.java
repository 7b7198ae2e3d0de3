package cib.util.geo;

import static org.junit.Assert.*;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

import org.junit.Test;

public class Path2DTest {

    private static final double E = 1e-9;

    private static void assertPoint(double x, double y, Point2D p) {
	assertEquals(x, p.getX(), E);
	assertEquals(y, p.getY(), E);
    }

    private static Point2D vertex(Path2D p, int i) {
	return p.getVertexLocation(p.getVertexName(i), null);
    }

    @Test
    public void testSplitSegment() {
	Path2D p = new Path2D(1, 0);
	int arc = p.arcTo(new Point2D.Double(0, 1), new Point2D.Double(-1, 0));
	assertTrue(p.getSegmentShape(arc) instanceof Arc2D);
	assertPoint(0, 1, p.getPointOnSegment(arc, null));
	assertEquals(Math.PI, p.length(), E);
	int second = p.splitSegment(arc);
	double[] crds = new double[6];
	assertEquals(Path2D.SEG_ARCTO, p.getSegment(arc, crds));
	assertPoint(Math.sqrt(0.5), Math.sqrt(0.5), new Point2D.Double(crds[2], crds[3]));
	assertPoint(0, 1, new Point2D.Double(crds[4], crds[5]));
	p.getSegment(second, crds);
	assertPoint(-Math.sqrt(0.5), Math.sqrt(0.5), new Point2D.Double(crds[2], crds[3]));
	assertEquals(Math.PI, p.length(), E);

	int quad = p.quadTo(new Point2D.Double(-1, -2), new Point2D.Double(1, -2));
	double len = p.length();
	p.splitSegment(quad);
	assertEquals(4, p.getSegmentCount());
	assertPoint(-0.5, -1.5, vertex(p, 3));
	assertEquals(len, p.length(), 1e-7);

	Path2D l = new Path2D(0, 0);
	l.lineTo(2, 0);
	l.splitSegment(l.getSegmentName(0));
	assertPoint(1, 0, vertex(l, 1));
	assertEquals(2, l.length(), E);
    }

    @Test
    public void testClean() {
	Path2D p = new Path2D(0, 0);
	for (int i = 1; i <= 4; i++)
	    p.lineTo(i, 0);
	p.removeSegment(p.getSegmentName(0));		// leading moveTo is removed
	assertEquals(3, p.getSegmentCount());
	assertPoint(1, 0, vertex(p, 0));
	p.removeSegment(p.getSegmentName(2));		// trailing moveTo is removed
	assertEquals(2, p.getSegmentCount());
	assertPoint(3, 0, vertex(p, 2));

	Path2D q = new Path2D(0, 0);
	for (int i = 1; i <= 4; i++)
	    q.lineTo(i, 0);
	q.setAutoCleaning(false);
	q.removeSegment(q.getSegmentName(1));
	q.removeSegment(q.getSegmentName(2));
	q.moveTo(5, 5);
	q.close();
	q.clean();	// two moveTos merge, moveTo + close loses the close, trailing moveTo goes
	assertEquals(3, q.getSegmentCount());
	assertEquals(Path2D.SEG_MOVETO, q.getSegment(q.getSegmentName(1), new double[4]));
	assertPoint(3, 0, vertex(q, 2));
	assertPoint(4, 0, vertex(q, 3));
    }

    @Test
    public void testTransformAndMeasures() {
	Path2D p = new Path2D(0, 0);
	p.lineTo(2, 0);
	p.arcTo(3, 1, 2, 2);
	p.lineTo(0, 2);
	p.close();
	assertTrue(p.isClosed());
	double len = 6 + Math.PI;
	assertEquals(len, p.length(), E);
	assertEquals(4 + Math.PI / 2, p.area(), 1e-3);

	AffineTransform at = AffineTransform.getRotateInstance(Math.PI / 6, 1, 1);
	at.scale(2, 2);
	p.transformBy(at);
	assertPoint(at.transform(new Point2D.Double(2, 2), null).getX(), at.transform(new Point2D.Double(2, 2), null).getY(), vertex(p, 2));
	assertTrue(p.isClosed());
	assertEquals(2 * len, p.length(), 1e-7);

	Path2D open = new Path2D(0, 0);
	open.lineTo(1, 0);
	open.lineTo(0, 1e-3);
	assertFalse(open.isClosed());
	assertTrue(Double.isNaN(open.area()));
	open.setEps(1e-2);
	assertTrue(open.isClosed());
    }
}
