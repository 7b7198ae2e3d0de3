package cib.cad.view;

import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.LayeredGraphics2D;
import cib.cad.kernel.View;
import cib.util.geo.Geo2D;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Construction aid of a segment (device coordinates), drawn dashed on the
 * control layer: the line of a line segment, the control polygon of a curve,
 * the radii to the ends of an arc.
 */
public class AxisView implements View {

	/**
	 * Dashes of 4 px with gaps of 3 px; the axis is in device coordinates, so the pattern does not
	 * change with zoom.
	 */
	private static final Stroke AXIS_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
		new float[] { 4f, 3f }, 0f);

	private final int m_name;
	private final Paint m_paint;
	private final Path2D m_axis = new Path2D.Double();

	/**
	 * @param name control point name of the segment
	 * @param type segment type (CtrlSegments.LINE, QUAD, CUBIC, ARC)
	 * @param crds start point, inner points and end point of the segment, device coordinates
	 * @param paint paint of the axis
	 */
	public AxisView(int name, int type, double[] crds, Paint paint) {
		m_name = name;
		m_paint = paint;
		// Number of points: 2 for a line, 4 for a cubic, 3 otherwise (quad and arc). crds must
		// hold 2n values, e.g. crds[0..7] for a cubic.
		int n = (type == CtrlSegments.CUBIC ? 4 : type == CtrlSegments.LINE ? 2 : 3);
		Point2D sp = new Point2D.Double(crds[0], crds[1]);
		// The end point is the last pair: for n = 3 it is crds[4], crds[5].
		Point2D ep = new Point2D.Double(crds[2 * n - 2], crds[2 * n - 1]);
		// For an arc the middle pair is a point on the arc; when no arc is returned, the points
		// are drawn as a polyline below.
		Arc2D arc = (type == CtrlSegments.ARC ?
			Geo2D.calculateArc2D(sp, new Point2D.Double(crds[2], crds[3]), ep, null) : null);
		if (arc != null) {
			// An arc is shown as its two radii: start point, centre, end point.
			m_axis.moveTo(sp.getX(), sp.getY());
			m_axis.lineTo(arc.getCenterX(), arc.getCenterY());
			m_axis.lineTo(ep.getX(), ep.getY());
		} else {
			m_axis.moveTo(crds[0], crds[1]);
			for (int i = 1; i < n; i++)
				m_axis.lineTo(crds[2 * i], crds[2 * i + 1]);
		}
	}

	/** Returns the control point name of the segment. */
	public int getName() {
		return m_name;
	}

	/** Returns the axis, device coordinates. */
	public Shape getAxis() {
		// The path itself is returned, so changes to it change what is drawn.
		return m_axis;
	}

	public void draw(Graphics graphics) {
		// On layered graphics nothing is drawn unless the control layer could be selected.
		if (graphics instanceof LayeredGraphics2D
				&& !((LayeredGraphics2D) graphics).setLayer(GeometryPanel.LAYER_COMPONENT_CONTROLS))
			return;
		Graphics2D g = (Graphics2D) graphics;
		g.setPaint(m_paint);
		g.setStroke(AXIS_STROKE);
		g.draw(m_axis);
	}

	public boolean intersects(Rectangle2D r) {
		return ShapeView._outlineIntersects(m_axis, r);
	}

	public Rectangle2D getBounds() {
		return m_axis.getBounds2D();
	}
}
