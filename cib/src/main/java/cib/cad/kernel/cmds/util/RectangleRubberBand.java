package cib.cad.kernel.cmds.util;

import cib.cad.kernel.Kernel;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Rubber band of a rectangle from a corner to the mouse position, shown on
 * all geometry panels.
 */
public class RectangleRubberBand extends _RubberBand {

    private Point2D m_corner = new Point2D.Double(); // model units

    public RectangleRubberBand(Kernel krnl, Point2D corner) {
	m_corner.setLocation(corner);
	_attach(krnl, null);
    }

    @Override
    protected Shape _getShape(Point2D p) {
	Rectangle2D rect = new Rectangle2D.Double();
	rect.setFrameFromDiagonal(m_corner, p);
	return rect;
    }
}
