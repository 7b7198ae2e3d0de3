package cib.cad.kernel.cmds.util;

import cib.cad.kernel.Kernel;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Rubber band of the angles of an arc on a given circle: first the radius
 * towards the mouse position; once the start angle is set, the arc
 * counter-clockwise from the start angle to the radius towards the mouse.
 */
public class ArcAngleRubberBand extends _RubberBand {

    private Point2D m_ctr = new Point2D.Double(); // model units
    private double m_rad;
    private double m_startAngle = Double.NaN; // radians, NaN: not set yet

    public ArcAngleRubberBand(Kernel krnl, Point2D ctr, double rad) {
	m_ctr.setLocation(ctr);
	m_rad = rad;
	_attach(krnl, null);
    }

    /** Sets the start angle of the arc (radians, counter-clockwise from the x axis). */
    public synchronized void setStartAngle(double angle) {
	m_startAngle = angle;
	_changed();
    }

    /**
     * Returns the sweep angle (radians, [0, 2 PI)) counter-clockwise from the
     * start angle to the direction from the center to p.
     */
    public synchronized double sweepAngleFromPoint(Point2D p) {
	return _norm(_angle(m_ctr, p) - (Double.isNaN(m_startAngle) ? 0 : m_startAngle));
    }

    @Override
    protected Shape _getShape(Point2D p) {
	Line2D radius = new Line2D.Double(m_ctr, _polar(m_ctr, _angle(m_ctr, p), m_rad));
	if (Double.isNaN(m_startAngle))
	    return radius;
	Path2D path = new Path2D.Double();
	path.append(new Line2D.Double(m_ctr, _polar(m_ctr, m_startAngle, m_rad)), false);
	path.append(radius, false);
	path.append(_arc(m_ctr, m_rad, m_startAngle, sweepAngleFromPoint(p)), false);
	return path;
    }
}
