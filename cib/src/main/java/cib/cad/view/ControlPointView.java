/*
 * Draws a control-point handle on a LayeredGraphics2D. A marked point is a 10x10 square or circle
 * on the "COMPONENT_GRAPHICS" layer, and an unmarked point is a small cross on the
 * "COMPONENT_CONTROLS" layer. Each outline is drawn twice, first with a thick white stroke and
 * then in the draw paint with the default stroke, so it stands out on both light and dark content.
 */
package cib.cad.view;

import cib.cad.kernel.LayeredGraphics2D;
import cib.cad.kernel.View;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ControlPointView implements View {

	/**
	 * Any shape value other than SHAPE_CIRCLE is drawn as a square.
	 */
	public static final int SHAPE_SQUARE = 0;
	public static final int SHAPE_CIRCLE = 1;

	public static final Stroke THICK_STROKE = new BasicStroke(3, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 0.0f, null, 0.0f);

	private Point2D m_pnt = new Point2D.Double();
	private int m_ctrlPntName;
	private Paint m_draw = null;
	private Paint m_fill = null;
	private int m_shape = SHAPE_SQUARE;
	private boolean m_marked = false;

	public ControlPointView(int ctrlPntName, Point2D pnt, Paint draw, Paint fill, int shape, boolean marked) {
		m_ctrlPntName = ctrlPntName;
		// Keeps the caller's Point2D object; setControlPoint later changes that same object in
		// place.
		m_pnt = pnt;
		m_draw = draw;
		m_fill = fill;
		m_shape = shape;
		m_marked = marked;
	}

	public double getControlPointX() {
		return m_pnt.getX();
	}

	public double getControlPointY() {
		return m_pnt.getY();
	}

	public int getCtrlPntName() {
		return m_ctrlPntName;
	}

	public void setControlPoint(int ctrlPntName, Point2D pnt) {
		m_ctrlPntName = ctrlPntName;
		m_pnt.setLocation(pnt);
	}

	public void setDrawPaint(Paint p) {
		m_draw = p;
	}

	public void setFillPaint(Paint p) {
		m_fill = p;
	}

	public void setMarked(boolean marked) {
		m_marked = marked;
	}

	/**
	 * For the point (100, 50) the rectangle starts at (94, 44) and is 12 wide and 12 high, which
	 * covers the 10x10 symbol drawn from (95, 45) with a margin for its stroke.
	 */
	public static void calculateBounds(Point2D pnt, Rectangle2D rct) {
		// 12 x 12 pixel square around the point, covering the symbol and its frame
		//
		double offset = 5;

		rct.setRect(pnt.getX() - offset - 1, pnt.getY() - offset - 1, 12, 12);
	}

	// //////////////////////////////////////////////////////////////////////////
	// VIEW INTERFACE
	// /////////////////////////////////////////////////////////////////////////
	// Interface for View. See documentation there.
	//

	public void draw(Graphics g) {
		_draw(g, m_draw, m_fill);
	}

	/**
	 * Hit testing checks only whether the centre point lies inside r, not the drawn bounds.
	 */
	public boolean intersects(Rectangle2D r) {
		return r.contains(m_pnt);
	}

	public Rectangle2D getBounds() {
		Rectangle2D rct = new Rectangle2D.Double();
		calculateBounds(m_pnt, rct);
		return rct;
	}

	// //////////////////////////////////////////////////////////////////////////
	// PRIVATE STUFF
	// /////////////////////////////////////////////////////////////////////////

	private void _draw(Graphics graphics, Paint draw, Paint fill) {
		// The cast means draw accepts only a LayeredGraphics2D.
		LayeredGraphics2D g = (LayeredGraphics2D) graphics;

		if (m_marked) {
			// Nothing is drawn when setLayer returns false.
			if (g.setLayer("COMPONENT_GRAPHICS")) {
				// The symbol's top-left corner sits 5 pixels up and left of the rounded point, so
				// a 10-pixel shape is centred on it.
				int ix = (int) Math.round(m_pnt.getX()) - 5;
				int iy = (int) Math.round(m_pnt.getY()) - 5;
				// The fill is optional; with a null fill only the outline is drawn.
				if (fill != null) {
					g.setPaint(fill);
					g.fillRect(ix, iy, 10, 10);
				}
				g.setPaint(Color.WHITE);
				g.setStroke(THICK_STROKE);
				switch (m_shape) {
				case SHAPE_CIRCLE:
					g.drawOval(ix, iy, 10, 10);
					break;
				case SHAPE_SQUARE:
				default:
					g.drawRect(ix, iy, 10, 10);
				}
				g.setPaint(draw);
				g.setStroke(BasicViewController.DEFAULT_STROKE);
				switch (m_shape) {
				case SHAPE_CIRCLE:
					g.drawOval(ix, iy, 10, 10);
					break;
				case SHAPE_SQUARE:
				default:
					g.drawRect(ix, iy, 10, 10);
				}
			}
		} else {
			if (g.setLayer("COMPONENT_CONTROLS")) {
				int ix = (int) Math.round(m_pnt.getX());
				int iy = (int) Math.round(m_pnt.getY());
				g.setPaint(Color.WHITE);
				g.setStroke(THICK_STROKE);
				// The cross arms run 3 pixels each way from the point: for (10, 10) the lines go
				// from (7, 7) to (13, 13) and from (7, 13) to (13, 7).
				final int halfSize = 3;
				g.drawLine(ix - halfSize, iy - halfSize, ix + halfSize, iy + halfSize);
				g.drawLine(ix - halfSize, iy + halfSize, ix + halfSize, iy - halfSize);
				g.setPaint(draw);
				g.setStroke(BasicViewController.DEFAULT_STROKE);
				g.drawLine(ix - halfSize, iy - halfSize, ix + halfSize, iy + halfSize);
				g.drawLine(ix - halfSize, iy + halfSize, ix + halfSize, iy - halfSize);
			}
		}
	}

}
