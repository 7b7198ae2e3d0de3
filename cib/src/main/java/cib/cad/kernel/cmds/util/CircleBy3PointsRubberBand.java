package cib.cad.kernel.cmds.util;

import cib.cad.kernel.Kernel;
import cib.util.geo.Geo2D;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Rubber band of a circle through three points: first the line from the
 * first point to the mouse position; once the second point is set, the
 * circle through both and the mouse position (the two lines while the three
 * are collinear).
 */
public class CircleBy3PointsRubberBand extends _RubberBand {

    private Point2D m_p1 = new Point2D.Double(); // model units
    private Point2D m_p2 = null;

    public CircleBy3PointsRubberBand(Kernel krnl, Point2D p1) {
	m_p1.setLocation(p1);
	_attach(krnl, null);
    }

    /** Sets the second point of the circle. */
    public synchronized void setP2(Point2D p2) {
	m_p2 = new Point2D.Double(p2.getX(), p2.getY());
	_changed();
    }

    @Override
    protected Shape _getShape(Point2D p) {
	if (m_p2 == null)
	    return new Line2D.Double(m_p1, p);
	Ellipse2D circle = Geo2D.calculateEllipse2D(m_p1, m_p2, p, null);
	if (circle != null)
	    return circle;
	Path2D path = new Path2D.Double();
	path.moveTo(m_p1.getX(), m_p1.getY());
	path.lineTo(m_p2.getX(), m_p2.getY());
	path.lineTo(p.getX(), p.getY());
	return path;
    }
}
