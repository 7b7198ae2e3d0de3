/*
 * Shows a cubic curve as an XOR rubber band in every geometry panel while its four points are
 * picked in turn. The constructor puts all four points on the start point, takes an XOR graphics
 * context from each panel and registers as its listener; close() unregisters and disposes them, so
 * the panel set must stay the same in between. On each paint cycle paintStarts erases the last
 * curve by drawing it again, and paintEnds moves the active point to the mouse and draws the new
 * curve. setP4, setP2 and setP3 fix points and change which point is active.
 */
package cib.cad.kernel.cmds.util;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.util.geo.Geo2D;
import cib.util.view.Projection2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

/**
 * RubberBand for Cubic curve.
 *
 */
public class CubicCurveRubberBand implements GeometryPanel.RubberbandListener {

    private UserInterface m_ui = null;
    /**
     * Curve last drawn, in model units; while it is null, _draw does nothing, so there is nothing
     * on screen to erase.
     */
    private CubicCurve2D m_curve = null;
    private Point2D m_curvePoints[] = { new Point2D.Double(), new Point2D.Double(), new Point2D.Double(),
	    new Point2D.Double() };

    /**
     * Index into m_curvePoints of the point that paintEnds moves to the mouse: 3 (end point) after
     * construction, 1 after setP4, and 2 after setP2 or setP3.
     */
    private int m_curPoint = 0;
    /**
     * One XOR-mode graphics context per panel, created in the constructor and disposed in close;
     * _draw throws InternalError for a panel that has no entry.
     */
    private Map<JPanel, Graphics2D> m_panelToGfx = new HashMap<JPanel, Graphics2D>();

    public CubicCurveRubberBand(Kernel krnl, Point2D p1) {

	m_ui = krnl.getUserInterface();

	m_curvePoints[0].setLocation(p1);
	m_curvePoints[1].setLocation(p1);
	m_curvePoints[2].setLocation(p1);
	m_curvePoints[3].setLocation(p1);
	m_curPoint = 3;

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

    /**
     * Fixes the end point; with index 1 active, paintEnds moves both control points together, so
     * the curve looks like a quadratic until setP2.
     */
    public void setP4(Point2D p4) {
	m_curvePoints[3].setLocation(p4);
	m_curPoint = 1;
    }

    /**
     * Fixes the first control point and puts the second one on it, so the second starts from there
     * when the mouse takes it over.
     */
    public void setP2(Point2D p2) {
	m_curvePoints[1].setLocation(p2);
	m_curvePoints[2].setLocation(p2);
	m_curPoint = 2;
    }

    public void setP3(Point2D p3) {
	m_curvePoints[2].setLocation(p3);
	m_curPoint = 2;
    }

    private CubicCurve2D _getCurve() {
	return new CubicCurve2D.Double(m_curvePoints[0].getX(), m_curvePoints[0].getY(), m_curvePoints[1].getX(),
		m_curvePoints[1].getY(), m_curvePoints[2].getX(), m_curvePoints[2].getY(), m_curvePoints[3].getX(),
		m_curvePoints[3].getY());
    }

    @Override
    public void reset() {
	// With no curve stored, the next paintStarts draws nothing and so erases nothing.
	m_curve = null;
    }

    @Override
    public void paintStarts() {
	// Drawing the same curve again in XOR mode restores the pixels under it, which erases the old
	// curve.
	_draw();
	m_curve = null;
    }

    @Override
    public void paintEnds() {

	// Cleared first so that, if the mouse is in no panel, nothing is drawn and the next
	// paintStarts has nothing to erase.
	m_curve = null;

	Iterator<GeometryPanel> it = m_ui.geometryPanelIterator();
	while (it.hasNext()) {

	    GeometryPanel gp = it.next();
	    JPanel panel = (JPanel) gp;
	    Point2D p = panel.getMousePosition();
	    if (p == null)
		continue;	// mouse isn't in this view

	    /*
	     * We use the first GeometryPanel we can find with the mouse in it.
	     * We squeeze any one of the four points of the curve to catch our
	     * mouse without worrying which point is in the current order.
	     */

	    Point2D pin = new Point2D.Double();
	    Point2D pout = new Point2D.Double();

	    Projection2D prj2D = gp.getProjection();

	    pin.setLocation(p.getX(), p.getY());
	    // The mouse position is in view pixels, and this panel's inverse projection turns it into
	    // model units; for example, a view that only scales by 2 maps pixel (100, 40) to model
	    // (50, 20).
	    prj2D.getViewToModel().transform(pin, pout);
	    m_curvePoints[m_curPoint].setLocation(pout);

	    // While the first control point is being picked, the second follows it so that both stay
	    // equal.
	    if (m_curPoint == 1)
		m_curvePoints[m_curPoint + 1].setLocation(pout);

	    m_curve = _getCurve();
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

    /**
     * Draws m_curve in every panel through that panel's own model-to-view transform, so each view
     * shows it at its own zoom and pan.
     */
    private void _draw() {
	if (m_curve == null)
	    return;

	if (!_mustClip()) {
	    Iterator<GeometryPanel> it = m_ui.geometryPanelIterator();
	    while (it.hasNext()) {
		GeometryPanel panel = it.next();

		Graphics2D gfx = m_panelToGfx.get(panel);
		if (gfx == null)
		    throw new InternalError("CubicCurveRubberBand: gfx == null");
		gfx.setColor(((JPanel) panel).getForeground());

		Projection2D prj2D = panel.getProjection();
		AffineTransform m2v = prj2D.getModelToView();
		gfx.draw(m2v.createTransformedShape(m_curve));
	    }
	    return;
	}

// NEVER USED
	Iterator<GeometryPanel> it = m_ui.geometryPanelIterator();
	while (it.hasNext()) {
	    GeometryPanel panel = it.next();
	    Graphics2D gfx = m_panelToGfx.get(panel);
	    if (gfx == null)
		throw new InternalError("CubicCurveRubberBand: gfx == null");
	    gfx.setColor(((JPanel) panel).getForeground());

	    Projection2D prj2D = panel.getProjection();
	    AffineTransform m2v = prj2D.getModelToView();

	    PathIterator pit = m_curve.getPathIterator(null, Geo2D.getEps());
	    Shape seg = null;
	    double[] mvto = new double[2];
	    double[] last = new double[2];
	    double[] crds = new double[6];
	    while (!pit.isDone()) {
		int type = pit.currentSegment(crds);
		switch (type) {
		case PathIterator.SEG_MOVETO:
		    mvto[0] = crds[0];
		    mvto[1] = crds[1];
		    seg = null;
		    last[0] = crds[0];
		    last[1] = crds[1];
		    break;

		case PathIterator.SEG_CLOSE:
		    seg = new Line2D.Double(last[0], last[1], mvto[0], mvto[1]);
		    break;

		case PathIterator.SEG_LINETO:
		    seg = new Line2D.Double(last[0], last[1], crds[0], crds[1]);
		    _draw((JPanel) panel, gfx, m2v, (Line2D) seg);
		    last[0] = crds[0];
		    last[1] = crds[1];
		    break;

		default:
		    throw new Error("Not a flattening path iterator");
		}
		pit.next();
	    }
	}
    }

    // curve is in model units.
    private void _draw(JPanel panel, Graphics2D gfx, AffineTransform m2v, Line2D c) {
	Point2D scrPoint1 = new Point2D.Double();
	m2v.transform(c.getP1(), scrPoint1);
	Point2D scrPoint2 = new Point2D.Double();
	m2v.transform(c.getP2(), scrPoint2);

	Line2D scrLine = new Line2D.Double(scrPoint1, scrPoint2);

	if (Geo2D.clip(panel.getVisibleRect(), scrLine) != 0) {
	    gfx.draw(scrLine);
	}
    }

    private boolean _mustClip() {
	return false;	// NEVER CLIP
    }
}
