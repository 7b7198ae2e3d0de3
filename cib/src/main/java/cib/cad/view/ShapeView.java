package cib.cad.view;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.LayeredGraphics2D;
import cib.cad.kernel.View;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * View of a shape in device coordinates: its outline drawn with a border
 * paint and stroke, or (if a paint is given) the outline area filled and its
 * edge drawn; an optional interior filled below.
 */
public class ShapeView implements View {

	protected Shape m_shape;
	protected Paint m_paint;
	protected Paint m_borderPaint;
	protected Stroke m_borderStroke;
	private Shape m_interiorShape = null;
	private Paint m_interiorPaint = null;
	private boolean m_interiorPickable = false;

	/**
	 * @param shape the shape, device coordinates
	 * @param paint fills the shape (an outline built from a wide line), null: the shape is only drawn
	 * @param borderPaint draws the edge of the shape
	 * @param borderStroke stroke of the edge
	 */
	public ShapeView(Shape shape, Paint paint, Paint borderPaint, Stroke borderStroke) {
		m_shape = shape;
		m_paint = paint;
		m_borderPaint = borderPaint;
		// A null stroke becomes the shared default instance, so draw and getBounds never meet
		// null. TextView tests for this same instance to skip the edge.
		m_borderStroke = (borderStroke == null ? BasicViewController.DEFAULT_STROKE : borderStroke);
	}

	/** Sets the interior (device coordinates) filled with the interior paint. */
	public void setInteriorShape(Shape s) {
		m_interiorShape = s;
	}

	public void setInteriorPaint(Paint p) {
		m_interiorPaint = p;
	}

	/** If true, the view is also picked inside its interior, else only on its outline. */
	public void setInteriorPickable(boolean flag) {
		m_interiorPickable = flag;
	}

	public void draw(Graphics graphics) {
		// On a layered graphics nothing is drawn unless the component layer can be set.
		if (graphics instanceof LayeredGraphics2D
				&& !((LayeredGraphics2D) graphics).setLayer(GeometryPanel.LAYER_COMPONENT_GRAPHICS))
			return;
		Graphics2D g = (Graphics2D) graphics;
		// The interior is filled first so the filled outline and the edge paint over it.
		_drawInterior(g);
		if (m_paint != null) {
			g.setPaint(m_paint);
			g.fill(m_shape);
		}
		if (m_borderPaint != null) {
			g.setPaint(m_borderPaint);
			g.setStroke(m_borderStroke);
			g.draw(m_shape);
		}
	}

	/** Fills the interior, if any. */
	protected void _drawInterior(Graphics2D g) {
		if (m_interiorShape != null && m_interiorPaint != null) {
			g.setPaint(m_interiorPaint);
			g.fill(m_interiorShape);
		}
	}

	public boolean intersects(Rectangle2D r) {
		if (!getBounds().intersects(r))
			return false;
		// A filled shape is hit anywhere inside it. Otherwise only its lines are hit, which is
		// tested last because it walks the whole path.
		if (m_paint != null && m_shape.intersects(r))
			return true;
		if (m_interiorPickable && m_interiorShape != null && m_interiorShape.intersects(r))
			return true;
		return _outlineIntersects(m_shape, r);
	}

	/** Returns the device bounds of the shape and its interior, widened by the edge. */
	public Rectangle2D getBounds() {
		Rectangle2D b = m_shape.getBounds2D();
		if (m_interiorShape != null)
			b.add(m_interiorShape.getBounds2D());
		// Half the stroke sticks out on each side. For example, a 3 px stroke turns a 10 by 10 box
		// into 13 by 13, moved 1.5 px up and left. A stroke that is not a BasicStroke counts as 1
		// px.
		double w = (m_borderStroke instanceof BasicStroke ? ((BasicStroke) m_borderStroke).getLineWidth() : 1) / 2;
		return new Rectangle2D.Double(b.getX() - w, b.getY() - w, b.getWidth() + 2 * w, b.getHeight() + 2 * w);
	}

	/** Tells whether the lines of the (flattened) outline cross or lie in the rectangle. */
	static boolean _outlineIntersects(Shape s, Rectangle2D r) {
		double[] c = new double[6];
		double x0 = 0, y0 = 0, x = 0, y = 0;
		// A flatness of 0.25 device pixels turns curves into lines within a quarter pixel. A
		// flattening iterator yields only move, line and close segments.
		for (PathIterator it = s.getPathIterator(null, 0.25); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				x0 = x = c[0];
				y0 = y = c[1];
				if (r.contains(x, y))
					return true;
				break;
			case PathIterator.SEG_LINETO:
				if (r.intersectsLine(x, y, c[0], c[1]))
					return true;
				x = c[0];
				y = c[1];
				break;
			case PathIterator.SEG_CLOSE:
				// Closing goes back to the start of the subpath, which then becomes the current
				// point.
				if (r.intersectsLine(x, y, x0, y0))
					return true;
				x = x0;
				y = y0;
				break;
			}
		}
		return false;
	}
}
