package cib.util;

import java.awt.geom.Point2D;

/**
 * A rectangular digitizing grid: the points origin + (i*dx, j*dy) for all
 * integers i, j, in model coordinates.
 */
public class Grid implements Cloneable {

    private double m_x0, m_y0;
    private double m_dx, m_dy;

    /** @throws IllegalArgumentException if a spacing is not positive */
    public Grid(double x0, double y0, double dx, double dy) {
        // !(x > 0) also rejects NaN.
        if (!(dx > 0) || !(dy > 0)) {
            throw new IllegalArgumentException("grid spacing " + dx + ", " + dy);
        }
        m_x0 = x0;
        m_y0 = y0;
        m_dx = dx;
        m_dy = dy;
    }

    public Point2D getOrigin() {
        return new Point2D.Double(m_x0, m_y0);
    }

    public double getDX() {
        return m_dx;
    }

    public double getDY() {
        return m_dy;
    }

    /** Returns the grid point nearest to p. */
    public Point2D snap(Point2D p) {
        // rint rounds halves to even. With x0=0 and dx=10, x=15 snaps to 20 and x=25 also snaps to
        // 20.
        return new Point2D.Double(m_x0 + Math.rint((p.getX() - m_x0) / m_dx) * m_dx,
                                  m_y0 + Math.rint((p.getY() - m_y0) / m_dy) * m_dy);
    }

    @Override
    public Grid clone() {
        try {
            // A shallow copy is enough because all fields are primitives.
            return (Grid) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
