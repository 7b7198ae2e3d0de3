package cib.cad.kernel.cmds.util;

import cib.cad.kernel.Kernel;
import cib.util.geo.Geo2D;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Rubber band of an arc by its start point, end point and a point on it:
 * first the chord to the mouse position; once the end point is set, the arc
 * from the start point through the mouse position to the end point (the
 * chord while the three are collinear).
 */
public class ArcBy3PointsRubberBand extends _RubberBand {

    private Point2D m_sp = new Point2D.Double(); // model units
    private Point2D m_ep = null;

    public ArcBy3PointsRubberBand(Kernel krnl, Point2D sp) {
	m_sp.setLocation(sp);
	_attach(krnl, null);
    }

    /** Sets the end point of the arc. */
    public synchronized void setEP(Point2D ep) {
	m_ep = new Point2D.Double(ep.getX(), ep.getY());
	_changed();
    }

    @Override
    protected Shape _getShape(Point2D p) {
	if (m_ep == null)
	    return new Line2D.Double(m_sp, p);
	Arc2D arc = Geo2D.calculateArc2D(m_sp, p, m_ep, null);
	return (arc == null ? new Line2D.Double(m_sp, m_ep) : arc);
    }
}
