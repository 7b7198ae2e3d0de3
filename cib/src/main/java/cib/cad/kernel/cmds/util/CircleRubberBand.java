package cib.cad.kernel.cmds.util;

import cib.cad.kernel.Kernel;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Rubber band of a circle around a center through the mouse position,
 * with its radius.
 */
public class CircleRubberBand extends _RubberBand {

    private Point2D m_ctr = new Point2D.Double(); // model units

    public CircleRubberBand(Kernel krnl, Point2D ctr) {
	m_ctr.setLocation(ctr);
	_attach(krnl, null);
    }

    @Override
    protected Shape _getShape(Point2D p) {
	double r = m_ctr.distance(p);
	Path2D path = new Path2D.Double();
	path.append(new Line2D.Double(m_ctr, p), false);
	path.append(new Ellipse2D.Double(m_ctr.getX() - r, m_ctr.getY() - r, 2 * r, 2 * r), false);
	return path;
    }
}
