package cib.cad.ext.dxf;

import cib.cad.db.comp.ComponentPath2D;
import cib.util.dxf.Attributes;
import cib.util.dxf.ObjectCoordinateSystem;
import cib.util.geo.Geo2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Builds a {@link ComponentPath2D} from points given in the object coordinate system (OCS)
 * of a DXF entity: lines, bulged polyline segments, arcs, elliptic arcs.
 */
class _PathBuilder {

    private final ComponentPath2D m_path = new ComponentPath2D();
    private final AffineTransform m_toWCS;
    /**
     * m_x, m_y is the current point and m_sx, m_sy the start of the current sub path. Both are in
     * OCS coordinates, not world coordinates.
     */
    private double m_x, m_y, m_sx, m_sy;
    private boolean m_started = false;

    /** Creates a builder for points in world coordinates. */
    _PathBuilder() {
        this(new AffineTransform());
    }

    /** Creates a builder for points in the coordinate system mapped to world coordinates by <code>toWCS</code>. */
    _PathBuilder(AffineTransform toWCS) {
        m_toWCS = toWCS;
    }

    /** Returns the map from the OCS of the entity (at elevation <code>z</code>) to world x,y. */
    static AffineTransform ocs(Attributes atts,double z) {
        ObjectCoordinateSystem ocs = new ObjectCoordinateSystem(atts);
        // The matrix columns are the images of the OCS x and y axes and of the origin at elevation
        // z. Only their world x,y are kept, so the path is projected onto world XY.
        return new AffineTransform(ocs.getXinWCS(1,0,0),ocs.getYinWCS(1,0,0),ocs.getXinWCS(0,1,0),
            ocs.getYinWCS(0,1,0),ocs.getXinWCS(0,0,z),ocs.getYinWCS(0,0,z));
    }

    ComponentPath2D getPath() {
        return m_path;
    }

    /** Starts a sub path. */
    void moveTo(double x,double y) {
        Point2D p = _wcs(x,y);
        m_path.moveTo(p.getX(),p.getY());
        // The start is recorded so that close() can return to it.
        _at(m_sx = x,m_sy = y);
    }

    /** Starts the path at (x,y), or continues it there with a line if it does not end there. */
    void connect(double x,double y) {
        // The first point of a builder always starts with moveTo.
        if( !m_started )
            moveTo(x,y);
        else
            lineTo(x,y);
    }

    /** Adds a line (none if it has no length). */
    void lineTo(double x,double y) {
        if( _same(x,y) )
            return;
        Point2D p = _wcs(x,y);
        m_path.lineTo(p.getX(),p.getY());
        _at(x,y);
    }

    /** Adds a polyline segment with the bulge of its start vertex (tan of a quarter of the arc angle, &gt;0 ccw). */
    void bulgeTo(double x,double y,double bulge) {
        // A bulge near 0 or a segment with no length falls back to a line. lineTo skips the zero
        // length case itself.
        if( Math.abs(bulge) < 1e-12 || _same(x,y) ) {
            lineTo(x,y);
            return;
        }
        // This is the arc point halfway along: the chord midpoint, offset by bulge times half the
        // chord. Example: from (0,0) to (2,0) with bulge 1 it is (1,-1).
        arcTo(0.5 * (m_x + x) + 0.5 * bulge * (y - m_y),0.5 * (m_y + y) - 0.5 * bulge * (x - m_x),x,y);
    }

    /** Adds an arc through (px,py) to (x,y). */
    void arcTo(double px,double py,double x,double y) {
        Point2D p = _wcs(px,py), e = _wcs(x,y);
        m_path.arcTo(p.getX(),p.getY(),e.getX(),e.getY());
        _at(x,y);
    }

    /**
     * Adds the elliptic arc c + cos(t)*m + sin(t)*n for t from <code>t0</code> over <code>sweep</code>
     * (radians, negative clockwise) as cubic curves, starting with a line to its start if needed.
     */
    void ellipseTo(double cx,double cy,double mx,double my,double nx,double ny,double t0,double sweep) {
        connect(cx + Math.cos(t0) * mx + Math.sin(t0) * nx,cy + Math.cos(t0) * my + Math.sin(t0) * ny);
        // Each cubic covers at most a quarter turn. The 1e-9 keeps an exact quarter turn at one
        // cubic, so a sweep of π gives 2.
        int n = Math.max(1,(int)Math.ceil(Math.abs(sweep) / (Math.PI / 2) - 1e-9));
        // k places the unit circle control points. For d = π/2, k ≈ 0.5523.
        double d = sweep / n, k = 4.0 / 3 * Math.tan(d / 4);
        for( int i=0; i<n; i++ ) {
            double a = t0 + i * d, b = a + d;
            // The control points are computed on the unit circle and then mapped through m and n,
            // so the same cubics fit the ellipse.
            double[] u = { Math.cos(a) - k * Math.sin(a),Math.sin(a) + k * Math.cos(a),
                Math.cos(b) + k * Math.sin(b),Math.sin(b) - k * Math.cos(b),Math.cos(b),Math.sin(b) };
            double[] w = new double[6];
            for( int j=0; j<6; j+=2 ) {
                Point2D p = _wcs(cx + u[j] * mx + u[j + 1] * nx,cy + u[j] * my + u[j + 1] * ny);
                w[j] = p.getX();
                w[j + 1] = p.getY();
            }
            m_path.cubicTo(w[0],w[1],w[2],w[3],w[4],w[5]);
        }
        // cubicTo does not update the current point, so the arc end is stored here.
        _at(cx + Math.cos(t0 + sweep) * mx + Math.sin(t0 + sweep) * nx,cy + Math.cos(t0 + sweep) * my + Math.sin(t0 + sweep) * ny);
    }

    /** Closes the sub path with a line back to its start (none where it ends there already), as AddPath does. */
    void close() {
        // Nothing is added if the path was never started or already ends at its start (Geo2D
        // tolerance). The sub path is not marked as closed.
        if( m_started && !Geo2D.equality(m_x,m_y,m_sx,m_sy) )
            lineTo(m_sx,m_sy);
    }

    private Point2D _wcs(double x,double y) {
        return m_toWCS.transform(new Point2D.Double(x,y),null);
    }

    private boolean _same(double x,double y) {
        // This is an absolute tolerance in OCS units.
        return Math.abs(x - m_x) < 1e-12 && Math.abs(y - m_y) < 1e-12;
    }

    private void _at(double x,double y) {
        m_x = x;
        m_y = y;
        m_started = true;
    }
}
