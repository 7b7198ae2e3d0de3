/*
 * Paints a crossing mark made of two pairs of close parallel lines through a model point, one pair
 * at the stored angle and one at a right angle to it, each line reaching across the panel. It is
 * added to or removed from every panel of the kernel's user interface as an annotation renderer,
 * and each panel calls paint with its own projection. _getLineInScreenUnits turns the model point
 * and angle into a long screen-space line that paint then offsets.
 */
package cib.cad.kernel.cmds.util;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;
import cib.util.view.Projection2D;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * Draws an icon used to indicate that an orthogonal constraint has been applied.
 *
 */
public class OrthoConstraintIndicator implements GeometryPanel.AnnotationRenderer {
    /**
     * Point through which both pairs of lines pass, in model units; m_angle gives the direction of
     * the first pair in radians.
     */
    private Point2D m_pnt = new Point2D.Double();   // model units
    private double m_angle = 0.0;   // radians

    public OrthoConstraintIndicator() {}

    public OrthoConstraintIndicator(double x, double y, double angle) {
	m_pnt.setLocation(x, y);
	m_angle = angle;
    }

    public void setPoint(double x, double y) {
	m_pnt.setLocation(x, y);
    }

    public double getX() {
	return m_pnt.getX();
    }

    public double getY() {
	return m_pnt.getY();
    }

    public void setAngle(double angle) {
	m_angle = angle;
    }

    public double getAngle() {
	return m_angle;
    }

    public void addToAllPanels() {
	Kernel krnl = Kernel.getInstance();
	UserInterface ui = krnl.getUserInterface();

	Iterator<GeometryPanel> it = ui.geometryPanelIterator();

	while (it.hasNext()) {
	    GeometryPanel gp = it.next();
	    gp.addAnnotationRenderer(this);
	}
    }

    public void removeFromAllPanels() {
	Kernel krnl = Kernel.getInstance();
	UserInterface ui = krnl.getUserInterface();

	Iterator<GeometryPanel> it = ui.geometryPanelIterator();

	while (it.hasNext()) {
	    GeometryPanel gp = it.next();
	    gp.removeAnnotationRenderer(this);
	}
    }

    @Override
    public synchronized void paint(GeometryPanel p, Graphics _g) {
	Graphics2D g = (Graphics2D) _g;
	g.setPaint(Kernel.getInstance().getTempGeometryDrawPaint());

	Stroke stroke = new BasicStroke((float) 1.0);
	g.setStroke(stroke);

	Line2D dir = _getLineInScreenUnits(p, m_pnt.getX(), m_pnt.getY(), m_angle);

	Vector2D vec = new Vector2D(dir.getP1(), dir.getP2());
	// A zero-length direction gives no usable offset, so nothing is drawn.
	if (Geo2D.isNull(vec))
	    return;

	// first segment, parallel line
	vec.left();
	// The offset, 2 pixels long, is built from the direction turned by left(); each line is drawn
	// once on each side of dir, which makes a pair of parallel strokes.
	vec.normalize();
	vec.scaleBy(2.0);
	Line2D l = new Line2D.Double(dir.getX1() + vec.x, dir.getY1() + vec.y, dir.getX2() + vec.x,
		dir.getY2() + vec.y);
	g.draw(l);
	l.setLine(dir.getX1() - vec.x, dir.getY1() - vec.y, dir.getX2() - vec.x, dir.getY2() - vec.y);
	g.draw(l);

	// second segment, perpendicular line
	dir = _getLineInScreenUnits(p, m_pnt.getX(), m_pnt.getY(), m_angle + Math.PI / 2.0);

	// The offset vector is turned again so that it offsets the second line, which is drawn at the
	// angle plus a quarter turn.
	vec.left();
	l.setLine(dir.getX1() + vec.x, dir.getY1() + vec.y, dir.getX2() + vec.x, dir.getY2() + vec.y);
	g.draw(l);
	l.setLine(dir.getX1() - vec.x, dir.getY1() - vec.y, dir.getX2() - vec.x, dir.getY2() - vec.y);
	g.draw(l);
    }

    private Line2D _getLineInScreenUnits(GeometryPanel p, double x, double y, double angle) {
	Vector2D vec = new Vector2D(angle);
	// The second model point is set at least 1 unit away, and farther for points far from the
	// origin; for example, (300, 400) gives 500, so the two points stay apart after transforming.
	double scale = Math.max(1.0, Math.sqrt(x * x + y * y));
	vec.scaleBy(scale);

	Line2D dir = new Line2D.Double(x, y, x + vec.x, y + vec.y);

	/*
	 * Transform the line to screen units and extend both of its ends far
	 * enough that it crosses the whole panel.
	 */

	Projection2D prj2D = p.getProjection();
	AffineTransform m2v = prj2D.getModelToView();

	Point2D p1 = new Point2D.Double();
	Point2D p2 = new Point2D.Double();
	m2v.transform(dir.getP1(), p1);
	m2v.transform(dir.getP2(), p2);

	JPanel panel = (JPanel) p;
	// Each end is extended by |x| + width + |y| + height pixels; for example, an end at (100, 50)
	// in an 800 by 600 panel gives 1550, which is enough to pass beyond the panel edge in any
	// direction.
	double maxDx = Math.abs(p1.getX()) + panel.getWidth();
	double maxDy = Math.abs(p1.getY()) + panel.getHeight();
	double maxD = maxDx + maxDy;
	Vector2D v = new Vector2D(p2, p1);
	v.normalize();
	v.scaleBy(maxD);
	Vector2D q1 = new Vector2D(p1);
	q1.add(v);

	maxDx = Math.abs(p2.getX()) + panel.getWidth();
	maxDy = Math.abs(p2.getY()) + panel.getHeight();
	maxD = maxDx + maxDy;
	v.setLocation(p1, p2);
	v.normalize();
	v.scaleBy(maxD);
	Vector2D q2 = new Vector2D(p2);
	q2.add(v);

	return new Line2D.Double(q1, q2);
    }
}
