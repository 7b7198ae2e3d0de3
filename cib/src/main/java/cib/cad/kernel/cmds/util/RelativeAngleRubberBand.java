package cib.cad.kernel.cmds.util;

import cib.cad.kernel.Kernel;
import cib.util.geo.Vector2D;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Rubber band of an angle between two legs at an apex: first the leg to
 * the mouse position; once the point of the first leg is set, both legs and
 * the arc counter-clockwise from the first leg to the one at the mouse.
 */
public class RelativeAngleRubberBand extends _RubberBand {

    private Point2D m_apex = new Point2D.Double(); // model units
    private Point2D m_start = null; // point of the first leg

    public RelativeAngleRubberBand(Kernel krnl, Point2D apex) {
	m_apex.setLocation(apex);
	_attach(krnl, null);
    }

    /** Sets the point that gives the direction of the first leg. */
    public synchronized void setStartAnglePoint(Point2D p) {
	m_start = new Point2D.Double(p.getX(), p.getY());
	_changed();
    }

    /**
     * Returns the angle (radians, [0, 2 PI)) counter-clockwise from the first
     * leg to the leg from the apex to p.
     * @throws cib.util.geo.NullVectorException if a leg has no length (or no start point is set)
     */
    public synchronized double relativeAngleFromPoint(Point2D p) {
	Vector2D leg1 = (m_start == null ? Vector2D.NULL : new Vector2D(m_apex, m_start));
	return leg1.getAngleCCW(new Vector2D(m_apex, p));
    }

    @Override
    protected Shape _getShape(Point2D p) {
	return (m_start == null ? new Line2D.Double(m_apex, p) : _angleShape(m_apex, m_start, p));
    }
}
