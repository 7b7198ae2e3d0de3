/*
 * Shows a line from a fixed start point to the mouse as an XOR rubber band in every geometry
 * panel, optionally held horizontal or vertical. The constructor takes an XOR graphics context
 * from each panel and registers as its listener; close() unregisters and disposes them. In each
 * paint cycle paintStarts erases the old line by redrawing it and then collapses it, and paintEnds
 * sets the end from the first panel holding the mouse and draws it.
 */
package cib.cad.kernel.cmds.util;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.util.geo.Geo2D;
import cib.util.view.Projection2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Line rubberband. The line is displayed in XOR mode. It is dependent on the
 * view so when the view zooms it causes the line to grow or shrink in length
 * determined by the zoom factor.
 */
public class LineRubberBand implements GeometryPanel.RubberbandListener {

    private UserInterface m_ui = null;
    private Line2D m_line = new Line2D.Double(); // model units
    /**
     * XOR graphics context per panel, made in the constructor and disposed in close; a panel added
     * later has no entry, and _draw then throws InternalError.
     */
    private Map<JPanel, Graphics2D> m_panelToGfx = new HashMap<JPanel, Graphics2D>();
    /**
     * When true, paintEnds snaps the free end so the line runs horizontally or vertically from the
     * start point.
     */
    private boolean m_orthogonalMode = false;

    public LineRubberBand(Kernel krnl, Point2D pnt) {

	m_ui = krnl.getUserInterface();

	m_line.setLine(pnt, pnt);

	Iterator<GeometryPanel> it = m_ui.geometryPanelIterator();
	while (it.hasNext()) {
	    GeometryPanel gp = it.next();
	    JPanel panel = (JPanel) gp;

	    Graphics2D gfx = (Graphics2D) panel.getGraphics();

	    gfx.setXORMode(panel.getBackground());
	    gfx.setColor(panel.getForeground());

	    m_panelToGfx.put(panel, gfx);

	    gp.addListener(this);
	}
    }

    public void setOrthogonalMode(boolean on) {
	// The line is collapsed first, so the next paintStarts erases nothing that was drawn under the
	// previous mode.
	reset();
	m_orthogonalMode = on;
    }

    public boolean getOrthogonalMode() {
	return m_orthogonalMode;
    }

    @Override
    public void reset() {
	// Keeps the start point and moves the end onto it; _draw skips lines shorter than
	// Geo2D.getEps(), so the line is neither drawn nor erased.
	m_line.setLine(m_line.getP1(), m_line.getP1());
    }

    @Override
    public void paintStarts() {
	_draw();
	// Once erased, the line is collapsed so that a paintEnds with the mouse outside every panel
	// leaves nothing to draw.
	m_line.setLine(m_line.getX1(), m_line.getY1(), m_line.getX1(), m_line.getY1());
    }

    @Override
    public void paintEnds() {

	m_line.setLine(m_line.getX1(), m_line.getY1(), m_line.getX1(), m_line.getY1());

	// We use the first GeometryPanel we can find with the mouse in it...
	Iterator<GeometryPanel> it = m_ui.geometryPanelIterator();
	while (it.hasNext()) {

	    GeometryPanel gp = it.next();
	    JPanel panel = (JPanel) gp;
	    Point2D p = panel.getMousePosition();
	    if (p == null)
		continue;	// mouse isn't in this view

	    Point2D pin = new Point2D.Double();
	    Point2D pout = new Point2D.Double();

	    Projection2D prj2D = gp.getProjection();

	    pin.setLocation(p.getX(), p.getY());
	    prj2D.getViewToModel().transform(pin, pout);

	    // Keeps the axis along which the mouse moved farther: from start (0, 0), mouse (3, 5)
	    // gives dx 3 < dy 5, so the end becomes (0, 5), a vertical line; on a tie the line is
	    // horizontal.
	    if (m_orthogonalMode) {
		double dx = Math.abs(pout.getX() - m_line.getX1());
		double dy = Math.abs(pout.getY() - m_line.getY1());

		if (dx < dy)
		    pout.setLocation(m_line.getX1(), pout.getY());
		else
		    pout.setLocation(pout.getX(), m_line.getY1());

	    }

	    m_line.setLine(m_line.getX1(), m_line.getY1(), pout.getX(), pout.getY());

	    // We have established the end of the line so we leave.
	    break;
	}
	_draw();
    }

    public void close() {
	Iterator<GeometryPanel> it = m_ui.geometryPanelIterator();

	while (it.hasNext()) {
	    GeometryPanel gp = it.next();
	    gp.removeListener(this);
	    JPanel panel = (JPanel) gp;

	    Graphics gfx = m_panelToGfx.get(panel);
	    gfx.dispose();
	}
    }

    private void _draw() {
	if (Geo2D.length(m_line) < Geo2D.getEps()) {
	    return; // too short, don't show
	}

	Iterator<GeometryPanel> it = m_ui.geometryPanelIterator();
	while (it.hasNext()) {
	    GeometryPanel panel = it.next();

	    Graphics2D gfx = m_panelToGfx.get(panel);
	    if (gfx == null)
		throw new InternalError("LineRubberBand: gfx == null");

	    Projection2D prj2D = panel.getProjection();
	    AffineTransform m2v = prj2D.getModelToView();

	    if (!_mustClip()) {
		gfx.draw(m2v.createTransformedShape(m_line));
	    } else {
		Point2D scrPoint1 = new Point2D.Double();
		m2v.transform(m_line.getP1(), scrPoint1);
		Point2D scrPoint2 = new Point2D.Double();
		m2v.transform(m_line.getP2(), scrPoint2);

		Line2D scrLine = new Line2D.Double(scrPoint1, scrPoint2);

		if (Geo2D.clip(((JPanel) panel).getVisibleRect(), scrLine) != 0) {
		    gfx.draw(scrLine);
		}
	    }
	}
    }

    private boolean _mustClip() {
	return false;	// NEVER CLIP
    }
}
