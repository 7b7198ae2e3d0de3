package cib.cad.db.feature;

import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;

/**
 * A point in user coordinates. Text form "x y".
 */
public class Point2DFeature extends Feature {

    private static final long serialVersionUID = 0L;

    private Point2D.Double m_point = new Point2D.Double();

    public Point2DFeature(String name, Point2D point) {
        super(name);
        // Only the coordinates are taken, so later changes to the caller's point do not reach this
        // feature.
        m_point.setLocation(point);
    }

    /** Returns a copy of the point. */
    public Point2D getPoint2D() {
        return (Point2D) m_point.clone();
    }

    /** Returns a copy of the point (<code>Point2D</code>). */
    @Override
    public Object getValue() {
        return getPoint2D();
    }

    @Override
    public void valueFromString(String text) {
        double[] xy = _parsePair(text);
        m_point.setLocation(xy[0], xy[1]);
    }

    @Override
    public String localizedValueToString() {
        return Geo2D.formatCoordinate(m_point.x) + ' ' + Geo2D.formatCoordinate(m_point.y);
    }

    @Override
    public Object clone() {
        Point2DFeature f = (Point2DFeature) super.clone();
        // Without a fresh point the clone would share m_point with this feature, and moving one
        // would move both.
        f.m_point = (Point2D.Double) m_point.clone();
        return f;
    }
}
