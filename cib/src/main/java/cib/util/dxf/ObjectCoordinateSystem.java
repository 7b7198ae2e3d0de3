package cib.util.dxf;

/**
 * The object coordinate system (OCS) of a DXF entity, given by its extrusion direction
 * (groups 210/220/230, default 0,0,1) and the DXF "arbitrary axis algorithm".
 * Converts OCS coordinates to world coordinates (WCS).
 */
public class ObjectCoordinateSystem {

    /**
     * Threshold of the arbitrary axis algorithm. An extrusion within 1/64 of the z axis in both x
     * and y takes world y as helper axis, otherwise world z.
     */
    private static final double LIMIT = 1.0 / 64;

    private final double[] m_ax; // OCS x axis in WCS
    private final double[] m_ay; // OCS y axis in WCS
    private final double[] m_az; // extrusion direction, OCS z axis in WCS

    /** Creates the OCS of the entity with the groups <code>atts</code>. */
    public ObjectCoordinateSystem(Attributes atts) {
        m_az = _unit(new double[] { atts.getDoubleValue(GroupCode.GC210,0),
            atts.getDoubleValue(GroupCode.GC220,0),atts.getDoubleValue(GroupCode.GC230,1) });
        double[] w = Math.abs(m_az[0]) < LIMIT && Math.abs(m_az[1]) < LIMIT ? new double[] { 0,1,0 } : new double[] { 0,0,1 };
        // For the default extrusion 0,0,1 the helper is 0,1,0, giving x axis 1,0,0 and y axis
        // 0,1,0, so OCS equals WCS.
        m_ax = _unit(_cross(w,m_az));
        m_ay = _unit(_cross(m_az,m_ax));
    }

    /** Returns the WCS x of the OCS point (x,y,z). */
    public double getXinWCS(double x,double y,double z) {
        return x * m_ax[0] + y * m_ay[0] + z * m_az[0];
    }

    /** Returns the WCS y of the OCS point (x,y,z). */
    public double getYinWCS(double x,double y,double z) {
        return x * m_ax[1] + y * m_ay[1] + z * m_az[1];
    }

    /** Returns the WCS z of the OCS point (x,y,z). */
    public double getZinWCS(double x,double y,double z) {
        return x * m_ax[2] + y * m_ay[2] + z * m_az[2];
    }

    private static double[] _cross(double[] a,double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1],a[2] * b[0] - a[0] * b[2],a[0] * b[1] - a[1] * b[0] };
    }

    private static double[] _unit(double[] v) {
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero vector yields 0,0,1, so an extrusion of 0,0,0 behaves like the default.
        return len == 0 ? new double[] { 0,0,1 } : new double[] { v[0] / len,v[1] / len,v[2] / len };
    }
}
