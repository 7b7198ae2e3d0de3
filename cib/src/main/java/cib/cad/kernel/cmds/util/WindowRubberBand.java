package cib.cad.kernel.cmds.util;

import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.Kernel;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Rubber band of a window from a digitized corner to the mouse position,
 * shown only on the geometry panel that was digitized.
 */
public class WindowRubberBand extends _RubberBand {

    private Point2D m_corner; // model units

    public WindowRubberBand(Kernel krnl, DigitizeObject corner) {
	m_corner = corner.getGeometryPanel().getProjection().getViewToModel().transform(corner.getPoint(), null);
	_attach(krnl, corner.getGeometryPanel());
    }

    @Override
    protected Shape _getShape(Point2D p) {
	Rectangle2D rect = new Rectangle2D.Double();
	rect.setFrameFromDiagonal(m_corner, p);
	return rect;
    }
}
