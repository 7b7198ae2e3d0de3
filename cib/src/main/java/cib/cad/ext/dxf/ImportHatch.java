/*
 * Builds a filled path from a HATCH entity's boundary loops. Groups are read strictly in file
 * order through one cursor, m_index: each _num call searches forward for the next group with the
 * requested code and consumes it. The reading methods must therefore run in the DXF group order,
 * and a group that is never found aborts the import. Each loop is traced as a polyline or as edges
 * into one _PathBuilder, transformed by the entity's object coordinate system, and is closed. The
 * fill is then chosen from group 70.
 */
package cib.cad.ext.dxf;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.DefaultFillPaint;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.dxf.Attributes;
import cib.util.dxf.GroupCode;
import cib.util.dxf.QuitDXFParserException;
import cib.util.geo.Path2D;

/**
 * Creates the filled path of a DXF HATCH entity from its boundary paths (object coordinate
 * system): polylines with bulges, or edges (lines, circular and elliptic arcs, splines).
 * A solid hatch is filled with its colour, a pattern hatch with a 45 degree line hatch (DXF_HATCH).
 */
public class ImportHatch {

    private static final String PATTERN = "DXF_HATCH"; //$NON-NLS-1$

    private final Attributes m_atts;
    private int m_index;

    private ImportHatch(Attributes atts) {
        m_atts = atts;
    }

    /** Returns the path of the entity <code>atts</code>, with its fill paint set. */
    public static Component create(Kernel krnl,Attributes atts) {
        _PathBuilder b = new _PathBuilder(_PathBuilder.ocs(atts,atts.getDoubleValue(GroupCode.GC30,0)));
        ImportHatch h = new ImportHatch(atts);
        // Without group 91 there are no loops and the path stays empty.
        int loops = atts.valueExists(GroupCode.get(91)) ? h._int(91) : 0;
        for( int l=0; l<loops; l++ ) {
            // Consumes the loop's group 92; its bit value 2 marks a polyline boundary.
            if( (h._int(92) & 2) != 0 )
                h._polyline(b);
            else
                h._edges(b);
            b.close();
        }
        Component comp = b.getPath();
        cib.cad.db.att.Attributes at = new cib.cad.db.att.Attributes();
        String paint = ImportAttributes.drawPaint(krnl,atts);
        // Solid fill flag; a colour left at DEFAULT falls back to colour index 7.
        if( atts.getIntValue(GroupCode.GC70,0) == 1 )
            at.setFillPaint(ImportAttributes.DEFAULT.equals(paint) ? ImportAttributes.color(7) : paint);
        else
            at.setFillPaint(_pattern());
        comp.setAttributes(at);
        return comp;
    }

    private void _polyline(_PathBuilder b) {
        boolean bulges = _int(72) != 0;
        // The closed flag is read only to move the cursor past it.
        _int(73);
        int n = _int(93);
        double x0 = 0, y0 = 0, bulge = 0;
        for( int i=0; i<n; i++ ) {
            double x = _num(10), y = _num(20);
            if( i == 0 ) {
                b.moveTo(x0 = x,y0 = y);
            }
            else
                b.bulgeTo(x,y,bulge);
            // A vertex's bulge applies to the segment after it, so it is kept for the next vertex:
            // with three vertices, bulges b0 and b1 shape v0→v1 and v1→v2.
            bulge = bulges ? _num(42) : 0;
        }
        // The last vertex's bulge shapes the segment back to v0; a straight closing segment is
        // left to close() in create.
        if( n > 1 && bulge != 0 ) // the closing segment is an arc
            b.bulgeTo(x0,y0,bulge);
    }

    private void _edges(_PathBuilder b) {
        int n = _int(93);
        for( int i=0; i<n; i++ ) {
            int type = _int(72);
            if( type == 1 ) {
                double x = _num(10), y = _num(20);
                _start(b,i == 0,x,y);
                b.lineTo(_num(11),_num(21));
            }
            else if( type == 2 || type == 3 ) {
                double cx = _num(10), cy = _num(20);
                // For type 2, the circle uses axes (r,0) and (0,r). For type 3, the minor axis is
                // the major axis turned 90° and scaled by the ratio r.
                double mx = type == 2 ? 1 : _num(11), my = type == 2 ? 0 : _num(21);
                double r = _num(40); // radius, or ratio of the minor axis
                double start = Math.toRadians(_num(50)), end = Math.toRadians(_num(51));
                boolean ccw = _int(73) != 0;
                double nx = -my * r, ny = mx * r;
                if( type == 2 ) {
                    mx = r;
                    ny = r;
                }
                else { // angles to ellipse parameters
                    // Converts the angle to the parameter t of the point cos t·M + sin t·N: with r
                    // = 0.5 and 45°, t = atan2(0.707, 0.354) ≈ 63.4°.
                    start = Math.atan2(Math.sin(start),r * Math.cos(start));
                    end = Math.atan2(Math.sin(end),r * Math.cos(end));
                }
                double sweep = end - start;
                // Normalises the sweep to (0, 2π]; equal angles give a full turn.
                while( sweep <= 1e-12 )
                    sweep += 2 * Math.PI;
                if( !ccw ) { // clockwise edges store the angles mirrored
                    start = -start;
                    sweep = -sweep;
                }
                // The start point is centre + cos(start)·M + sin(start)·N, the same form that
                // ellipseTo traces.
                _start(b,i == 0,cx + Math.cos(start) * mx + Math.sin(start) * nx,cy + Math.cos(start) * my + Math.sin(start) * ny);
                b.ellipseTo(cx,cy,mx,my,nx,ny,start,sweep);
            }
            else if( type == 4 )
                _spline(b,i == 0);
            else
                throw new QuitDXFParserException(Messages.getString("ext.dxf.ImportHatch.0") + ' ' + type); //$NON-NLS-1$
        }
    }

    /**
     * Only the first edge of a loop begins a subpath; later edges call connect.
     */
    private void _start(_PathBuilder b,boolean first,double x,double y) {
        if( first )
            b.moveTo(x,y);
        else
            b.connect(x,y);
    }

    // spline edge: degree 94, rational 73, periodic 74, knots 95 (values 40), control points 96 (10/20, weights 42)
    private void _spline(_PathBuilder b,boolean first) {
        int degree = _int(94);
        boolean rational = _int(73) != 0;
        _int(74);
        double[] knots = new double[_int(95)];
        double[][] ctrl = new double[_int(96)][];
        for( int i=0; i<knots.length; i++ )
            knots[i] = _num(40);
        for( int i=0; i<ctrl.length; i++ )
            ctrl[i] = new double[] { _num(10),_num(20),rational ? _num(42) : 1 };
        int n = ctrl.length;
        // Valid needs the knot count n + degree + 1. For example, four control points of degree 3
        // need eight knots and are sampled at 33 points over [knots[degree], knots[n]]. Otherwise
        // the control points are joined directly, and with no control points nothing is drawn.
        boolean valid = n > degree && degree > 0 && knots.length == n + degree + 1;
        int samples = valid ? 8 * n : n - 1;
        for( int i=0; i<=samples; i++ ) {
            double[] p = valid ? _deBoor(degree,knots,ctrl,knots[degree] + (knots[n] - knots[degree]) * i / samples) : ctrl[i];
            if( i == 0 )
                _start(b,first,p[0],p[1]);
            else
                b.lineTo(p[0],p[1]);
        }
    }

    // Returns the point of the (rational) B-spline at parameter t
    private static double[] _deBoor(int p,double[] u,double[][] c,double t) {
        int k = p;
        // Finds the span with u[k] ≤ t < u[k+1], stopping at the last span so the domain's end
        // point still evaluates.
        while( k < c.length - 1 && t >= u[k + 1] )
            k++;
        double[][] d = new double[p + 1][];
        for( int j=0; j<=p; j++ ) {
            double[] q = c[j + k - p];
            // Works in weighted coordinates (x·w, y·w, w) and divides by w at the end, which also
            // covers rational splines.
            d[j] = new double[] { q[0] * q[2],q[1] * q[2],q[2] };
        }
        for( int r=1; r<=p; r++ ) {
            for( int j=p; j>=r; j-- ) {
                double den = u[j + 1 + k - r] - u[j + k - p];
                // Repeated knots give a zero denominator; the blend factor is then 0.
                double a = den == 0 ? 0 : (t - u[j + k - p]) / den;
                for( int x=0; x<3; x++ )
                    d[j][x] = (1 - a) * d[j - 1][x] + a * d[j][x];
            }
        }
        return new double[] { d[p][0] / d[p][2],d[p][1] / d[p][2] };
    }

    private int _int(int code) {
        return (int)_num(code);
    }

    // Returns the value of the next group 'code' from the current position on
    private double _num(int code) {
        for( ; m_index<m_atts.getLength(); m_index++ ) {
            if( m_atts.getGroupCode(m_index).getCode() == code )
                return ImportAttributes.number(m_atts,m_index++);
        }
        throw new QuitDXFParserException(Messages.getString("util.dxf.AttributesAdapter.0") + ' ' + code //$NON-NLS-1$
            + ' ' + Messages.getString("util.dxf.AttributesAdapter.1") + " HATCH"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // the fill paint of pattern hatches
    private static String _pattern() {
        AttributeManager am = AttributeManager.getAttributeManager();
        // Defined only once per drawing: three parallel 45° segments, each reaching 0.3 beyond the
        // range 0..3.
        if( !am.containsFillPaint(PATTERN) ) {
            DefaultFillPaint dfp = new DefaultFillPaint(null,3,3);
            double[][] lines = { { 3.3,3.3,-0.3,-0.3 },{ 0.3,3.3,-0.3,2.7 },{ 3.3,0.3,2.7,-0.3 } };
            for( double[] l : lines ) {
                Path2D path = new Path2D();
                path.moveTo(l[0],l[1]);
                path.lineTo(l[2],l[3]);
                dfp.add(path,new cib.cad.db.att.Attributes());
            }
            am.addFillPaint(PATTERN,dfp);
        }
        return PATTERN;
    }
}
