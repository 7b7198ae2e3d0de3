package cib.cad.kernel.cmds.util;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Base of the rubber bands that follow the mouse with a model space shape.
 * The shape is drawn in XOR mode on the geometry panels (no panels: nothing
 * is drawn); the shape drawn last is erased before the next one is drawn and
 * by {@link #close()}.
 */
abstract class _RubberBand implements GeometryPanel.RubberbandListener {

    private Map<GeometryPanel, Graphics2D> m_panelToGfx = new HashMap<GeometryPanel, Graphics2D>();
    private Map<GeometryPanel, Shape> m_drawn = new HashMap<GeometryPanel, Shape>(); // view units
    private Point2D m_mouse = null; // model units, last mouse position

    /** Returns the model shape shown with the mouse at p (model units), null for none. */
    protected abstract Shape _getShape(Point2D p);

    /**
     * Attaches the band to the panels of the user interface (only) to the
     * given panel if it is not null. Subclasses call it when they are set up.
     */
    protected void _attach(Kernel krnl, GeometryPanel only) {
	Iterator<GeometryPanel> it = krnl.getUserInterface().geometryPanelIterator();
	while (it.hasNext()) {
	    GeometryPanel gp = it.next();
	    if (only != null && gp != only)
		continue;
	    JPanel panel = (JPanel) gp;
	    Graphics2D gfx = (Graphics2D) panel.getGraphics();
	    if (gfx == null)
		continue; // not displayed
	    gfx.setXORMode(panel.getBackground());
	    gfx.setColor(panel.getForeground());
	    synchronized (this) {
		m_panelToGfx.put(gp, gfx);
	    }
	    gp.addListener(this);
	}
    }

    @Override
    public synchronized void reset() {
	m_drawn.clear(); // the panel is repainted: nothing of ours is left on it
    }

    @Override
    public synchronized void paintStarts() {
	_erase();
    }

    @Override
    public void paintEnds() {
	Point2D mouse = null;
	for (GeometryPanel gp : _panels()) {
	    Point p = ((JPanel) gp).getMousePosition();
	    if (p == null)
		continue; // mouse isn't in this view
	    mouse = gp.getProjection().getViewToModel().transform(p, null);
	    break;
	}
	synchronized (this) {
	    if (mouse != null)
		m_mouse = mouse;
	    _draw();
	}
    }

    /** Removes the band from the panels and erases what it shows. */
    public void close() {
	for (GeometryPanel gp : _panels())
	    gp.removeListener(this);
	synchronized (this) {
	    _erase();
	    for (Graphics2D gfx : m_panelToGfx.values())
		gfx.dispose();
	    m_panelToGfx.clear();
	}
    }

    private synchronized GeometryPanel[] _panels() {
	return m_panelToGfx.keySet().toArray(new GeometryPanel[0]);
    }

    /** Shows the shape again after a point of the band was set. */
    protected synchronized void _changed() {
	_draw();
    }

    private void _draw() {
	_erase();
	Shape s = (m_mouse == null ? null : _getShape(m_mouse));
	if (s == null)
	    return;
	for (Map.Entry<GeometryPanel, Graphics2D> e : m_panelToGfx.entrySet()) {
	    Shape vs = e.getKey().getProjection().getModelToView().createTransformedShape(s);
	    e.getValue().draw(vs);
	    m_drawn.put(e.getKey(), vs);
	}
    }

    private void _erase() {
	for (Map.Entry<GeometryPanel, Shape> e : m_drawn.entrySet()) {
	    Graphics2D gfx = m_panelToGfx.get(e.getKey());
	    if (gfx != null)
		gfx.draw(e.getValue()); // XOR: drawing again erases
	}
	m_drawn.clear();
    }

    /** Returns the angle of the direction from c to p (radians, counter-clockwise from the x axis). */
    static double _angle(Point2D c, Point2D p) {
	return Math.atan2(p.getY() - c.getY(), p.getX() - c.getX());
    }

    /** Returns the angle a as an angle in [0, 2 PI). */
    static double _norm(double a) {
	a %= 2 * Math.PI;
	return (a < 0 ? a + 2 * Math.PI : a);
    }

    /** Returns the point at the angle a (radians) and the distance r from c. */
    static Point2D _polar(Point2D c, double a, double r) {
	return new Point2D.Double(c.getX() + r * Math.cos(a), c.getY() + r * Math.sin(a));
    }

    /**
     * Returns a model space arc around c with the radius r from the angle a0
     * counter-clockwise by the sweep (radians).
     */
    static Arc2D _arc(Point2D c, double r, double a0, double sweep) {
	Arc2D arc = new Arc2D.Double();
	arc.setArcByCenter(c.getX(), c.getY(), r, -Math.toDegrees(a0), -Math.toDegrees(sweep), Arc2D.OPEN);
	return arc;
    }

    /**
     * Returns the legs apex-p1 and apex-p2 with an arc at half the shorter
     * leg counter-clockwise from the first leg to the second one.
     */
    static Shape _angleShape(Point2D apex, Point2D p1, Point2D p2) {
	Path2D path = new Path2D.Double();
	path.append(new Line2D.Double(apex, p1), false);
	path.append(new Line2D.Double(apex, p2), false);
	double r = 0.5 * Math.min(apex.distance(p1), apex.distance(p2));
	if (r > 0) {
	    double a1 = _angle(apex, p1);
	    path.append(_arc(apex, r, a1, _norm(_angle(apex, p2) - a1)), false);
	}
	return path;
    }
}
