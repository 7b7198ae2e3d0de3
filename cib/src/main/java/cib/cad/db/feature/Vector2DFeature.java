package cib.cad.db.feature;

import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;

/**
 * A vector in user coordinates. Text form "x y".
 */
public class Vector2DFeature extends Feature {

    private static final long serialVersionUID = 0L;

    private Vector2D m_vector = new Vector2D();

    public Vector2DFeature(String name, Vector2D vector) {
        super(name);
        m_vector.setLocation(vector);
    }

    /** Returns a copy of the vector. */
    public Vector2D getVector2D() {
        return new Vector2D(m_vector);
    }

    /** Returns a copy of the vector (<code>Vector2D</code>). */
    @Override
    public Object getValue() {
        return getVector2D();
    }

    @Override
    public void valueFromString(String text) {
        double[] xy = _parsePair(text);
        // xy[0] is x and xy[1] is y, the order localizedValueToString writes them in.
        m_vector.setLocation(xy[0], xy[1]);
    }

    @Override
    public String localizedValueToString() {
        return Geo2D.formatCoordinate(m_vector.getX()) + ' ' + Geo2D.formatCoordinate(m_vector.getY());
    }

    @Override
    public Object clone() {
        Vector2DFeature f = (Vector2DFeature) super.clone();
        // Without a fresh vector the clone would share m_vector with this feature, and moving one
        // would move both.
        f.m_vector = new Vector2D(m_vector);
        return f;
    }
}
