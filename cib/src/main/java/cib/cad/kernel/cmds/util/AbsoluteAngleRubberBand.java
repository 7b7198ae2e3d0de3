package cib.cad.kernel.cmds.util;

import cib.cad.kernel.Kernel;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Rubber band of an absolute angle at an apex: the leg to the mouse
 * position, a leg of the same length along the x axis and the arc between
 * them (counter-clockwise from the x axis).
 */
public class AbsoluteAngleRubberBand extends _RubberBand {

    private Point2D m_apex = new Point2D.Double(); // model units

    public AbsoluteAngleRubberBand(Kernel krnl, Point2D apex) {
	m_apex.setLocation(apex);
	_attach(krnl, null);
    }

    @Override
    protected Shape _getShape(Point2D p) {
	return _angleShape(m_apex, _polar(m_apex, 0, m_apex.distance(p)), p);
    }
}
