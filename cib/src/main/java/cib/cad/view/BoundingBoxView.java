package cib.cad.view;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.LayeredGraphics2D;
import cib.cad.kernel.View;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * The device bounds of a component drawn as a gray frame: stands for a
 * component none of whose geometry is shown (texts and images switched off).
 */
public class BoundingBoxView implements View {

	private final Rectangle2D m_box;
	private final Stroke m_stroke;

	public BoundingBoxView(Rectangle2D box, Stroke stroke) {
		// Cloned so that later changes to the caller's rectangle do not move the frame; getBounds
		// hands out a copy for the same reason.
		m_box = (Rectangle2D) box.clone();
		m_stroke = stroke;
	}

	public void draw(Graphics graphics) {
		// On a layered graphics the frame is drawn only if the component graphics layer could be
		// selected; otherwise nothing is drawn.
		if (graphics instanceof LayeredGraphics2D
				&& !((LayeredGraphics2D) graphics).setLayer(GeometryPanel.LAYER_COMPONENT_GRAPHICS))
			return;
		Graphics2D g = (Graphics2D) graphics;
		g.setPaint(Color.GRAY);
		g.setStroke(m_stroke);
		g.draw(m_box);
	}

	public boolean intersects(Rectangle2D r) {
		return m_box.intersects(r);
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) m_box.clone();
	}
}
