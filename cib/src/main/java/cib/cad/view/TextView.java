package cib.cad.view;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.LayeredGraphics2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * View of a text: the outlines of its glyphs (device coordinates) filled with
 * the interior paint; the outlines are drawn as well when the text is selected.
 * Small texts are smoothed.
 */
public class TextView extends ShapeView {

	/** Texts whose lines are lower than this (pixels) are painted antialiased. */
	private static final double SMOOTH_HEIGHT = 24;

	private double m_offsetX = 0, m_offsetY = 0;
	private double m_width = 0, m_height = 0;
	private double m_dotsPerPt = 1;

	public TextView(Shape shape, Paint paint, Paint borderPaint, Stroke borderStroke) {
		super(shape, paint, borderPaint, borderStroke);
	}

	/** Sets the offset of the text block from the text's origin, in text points. */
	public void setOffset(double dx, double dy) {
		m_offsetX = dx;
		m_offsetY = dy;
	}

	/** Sets the size of the text block in text points. */
	public void setBoundingBox(double width, double height) {
		m_width = width;
		m_height = height;
	}

	/** Sets the device pixels per text point. */
	public void setDotsPerPt(double dotsPerPt) {
		m_dotsPerPt = dotsPerPt;
	}

	@Override
	public void draw(Graphics graphics) {
		if (graphics instanceof LayeredGraphics2D
				&& !((LayeredGraphics2D) graphics).setLayer(GeometryPanel.LAYER_COMPONENT_GRAPHICS))
			return;
		Graphics2D g = (Graphics2D) graphics;
		Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		// For example, 10 pt lines at 2 pixels per point are 20 px high, below 24, so they are
		// antialiased. With no box set the height is 0 and the text is always smoothed.
		if (m_height * m_dotsPerPt < SMOOTH_HEIGHT)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The glyphs are filled through the interior shape and paint. m_paint is not used here.
		_drawInterior(g);
		// The edge is drawn only when a stroke other than the shared default was given. This
		// identity test relies on the constructor storing that instance for null.
		if (m_borderStroke != BasicViewController.DEFAULT_STROKE && m_borderPaint != null) {
			g.setPaint(m_borderPaint);
			g.setStroke(m_borderStroke);
			g.draw(m_shape);
		}
		// Puts back the antialiasing hint read before drawing.
		if (aa != null)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
	}
}
