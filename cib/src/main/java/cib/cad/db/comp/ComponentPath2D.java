package cib.cad.db.comp;

import cib.cad.db.feature.AreaFeature;
import cib.cad.db.feature.DistanceFeature;
import cib.cad.db.feature.Feature;
import cib.util.AttributedShape;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;
import cib.util.geo.Path2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A path of line, quadratic, cubic and arc segments, possibly with several
 * sub paths, kept as a {@link Path2D} in world coordinates. The control
 * point names are the names of the <code>Path2D</code>: its vertices (type
 * VERTEX), segments (MOVE ... CLOSE) and inner segment points (POINT, the
 * children of their segment). They are iterated in path order: vertex,
 * segment, its inner points, next vertex ... The vertex that ends a close
 * segment is the start vertex of its sub path and is not listed twice. The
 * first sub path begins at the first vertex, with no move before it.
 * Features: length, and the area of a closed path.
 */
public class ComponentPath2D extends ComponentAdapter implements CtrlSegments {

    private static final long serialVersionUID = 0L;

    private static final String[] FEATURES = {"GEOMETRY.LENGTH", "GEOMETRY.AREA"}; //$NON-NLS-1$ //$NON-NLS-2$

    private Path2D m_path = new Path2D();

    /** Creates an empty path; it starts with moveTo. */
    public ComponentPath2D() {
    }

    /** Returns a copy of the path in user coordinates (with the same names). */
    public Path2D getPath() {
        // The copy gets the same auto-cleaning flag and is moved to user coordinates, while m_path
        // stays in world coordinates.
        Path2D p = (Path2D) m_path.clone();
        p.setAutoCleaning(m_path.isAutoCleaning());
        p.transformBy(_w2u());
        return p;
    }

    /** Returns true if the path has no segments. */
    public boolean isEmpty() {
        return m_path.getSegmentCount() == 0;
    }

    /** Sets whether removing vertices cleans the path (see {@link Path2D#clean()}). */
    public void setAutoCleaning(boolean on) {
        m_path.setAutoCleaning(on);
    }

    /** Starts a sub path at (x, y) (user coordinates). @return the move segment name, -1 if none was added */
    public int moveTo(double x, double y) {
        Point2D p = _toWorld(x, y);
        // A change is announced even when -1 says no move was added.
        return _changed(m_path.moveTo(p));
    }

    /** Adds a line to (x, y). @return the segment name */
    public int lineTo(double x, double y) {
        Point2D p = _toWorld(x, y);
        return _changed(m_path.lineTo(p));
    }

    /** Adds a quadratic curve. @return the segment name */
    public int quadTo(double cx, double cy, double x, double y) {
        return _changed(m_path.quadTo(_toWorld(cx, cy), _toWorld(x, y)));
    }

    /** Adds a cubic curve. @return the segment name */
    public int cubicTo(double cx1, double cy1, double cx2, double cy2, double x, double y) {
        return _changed(m_path.cubicTo(_toWorld(cx1, cy1), _toWorld(cx2, cy2), _toWorld(x, y)));
    }

    /** Adds an arc through (px, py) to (x, y). @return the segment name */
    public int arcTo(double px, double py, double x, double y) {
        return _changed(m_path.arcTo(_toWorld(px, py), _toWorld(x, y)));
    }

    /** Closes the current sub path with a line to its start. @return the close segment name */
    public int close() {
        return _changed(m_path.close());
    }

    private int _changed(int name) {
        _notifyWasChanged();
        return name;
    }

    /** Removes the vertex 'name' with one of its segments (see {@link Path2D#removeVertex(int)}). */
    public void removeVertex(int name) {
        m_path.removeVertex(name);
        _notifyWasChanged();
    }

    /** Returns the location of the first vertex (user coordinates). */
    public Point2D getStartVertexLocation() {
        return _userVertex(m_path.getVertexName(0));
    }

    /** Returns the location of the last vertex (user coordinates). */
    public Point2D getEndVertexLocation() {
        return _userVertex(m_path.getVertexName(m_path.getVertexCount() - 1));
    }

    private Point2D _userVertex(int name) {
        return _w2u().transform(m_path.getVertexLocation(name, null), null);
    }

    @Override
    public Object clone() {
        ComponentPath2D c = (ComponentPath2D) super.clone();
        // The copy gets its own path, so edits to it leave this component unchanged.
        c.m_path = (Path2D) m_path.clone();
        c.m_path.setAutoCleaning(m_path.isAutoCleaning());
        return c;
    }

    @Override
    public void assign(Component comp) {
        Path2D p = ((ComponentPath2D) comp).m_path;
        m_path = (Path2D) p.clone();
        m_path.setAutoCleaning(p.isAutoCleaning());
        super.assign(comp);
    }

    @Override
    public void transformBy(AffineTransform at) {
        m_path.transformBy(_worldTransform(at));
        _transformFeatures(at);
        _notifyWasChanged();
    }

    @Override
    public NamedListIterator<AttributedShape> shapeIterator() {
        AttributedShape s = new AttributedShape(_w2u().createTransformedShape(m_path.getShape()));
        return _iterator(Arrays.asList(_attributeShape(s)));
    }

    /*------------------------------------------------------------
     |    Structure
     +-----------------------------------------------------------*/
    /**
     * Segment names, Path2D segment types and vertex names (segment i runs
     * from vertex i to vertex i+1; a close vertex is replaced by the start
     * vertex of its sub path).
     */
    private static class _Topo {
        /**
         * Segment i runs from vtxs[i] to vtxs[i + 1], so the callers need one more vertex than
         * segments.
         */
        int[] segs, types, vtxs;
    }

    private _Topo _topo() {
        _Topo t = new _Topo();
        int n = m_path.getSegmentCount();
        t.segs = new int[n];
        t.types = new int[n];
        t.vtxs = new int[m_path.getVertexCount()];
        double[] crds = new double[8];
        Path2D.Path2DIterator it = m_path.getIterator();
        // The iterator is advanced in step with the segment index, so types[i] is the type of
        // segs[i].
        for (int i = 0; i < n; i++) {
            it.next();
            t.segs[i] = m_path.getSegmentName(i);
            t.types[i] = it.currentSegment(crds);
        }
        // start is the index of the first vertex of the current sub path, moved on by each move.
        // Example: LINE, LINE, CLOSE, MOVE, LINE gives vtxs v0 v1 v2 v0 v4 v5, and the move runs
        // from v0 to v4.
        int start = 0;
        for (int i = 0; i < t.vtxs.length; i++) {
            if (i > 0 && t.types[i - 1] == Path2D.SEG_MOVETO) {
                start = i;
            }
            t.vtxs[i] = (i > 0 && t.types[i - 1] == Path2D.SEG_CLOSE ? t.vtxs[start] : m_path.getVertexName(i));
        }
        return t;
    }

    private static int _segIndex(_Topo t, int name) {
        for (int i = 0; i < t.segs.length; i++) {
            if (t.segs[i] == name) {
                return i;
            }
        }
        throw new IllegalArgumentException(String.valueOf(name));
    }

    /** Returns the names of the control points in iteration order. */
    private int[] _controlPointNames() {
        _Topo t = _topo();
        List<Integer> names = new ArrayList<Integer>();
        for (int i = 0; i < t.vtxs.length; i++) {
            // A vertex after a close repeats its sub path start, which is already listed.
            if (i == 0 || t.types[i - 1] != Path2D.SEG_CLOSE) {
                names.add(t.vtxs[i]);
            }
            if (i < t.segs.length) {
                names.add(t.segs[i]);
                for (int j = 0; j < m_path.getSegmentPointCount(t.segs[i]); j++) {
                    names.add(m_path.getSegmentPointName(t.segs[i], j));
                }
            }
        }
        int[] a = new int[names.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = names.get(i);
        }
        return a;
    }

    /*------------------------------------------------------------
     |    Control points
     +-----------------------------------------------------------*/
    @Override
    public boolean hasControlPoint(int num) {
        // A name counts as a control point exactly when getCtrlType knows it.
        try {
            getCtrlType(num);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public Point2D getControlPoint(int num) throws IllegalArgumentException {
        Point2D p;
        switch (getCtrlType(num)) {
        case VERTEX: p = m_path.getVertexLocation(num, null); break;
        case POINT: p = m_path.getSegmentPointLocation(num, null); break;
        default: p = m_path.getSegmentRepresentativeLocation(num, null); break;
        }
        return _w2u().transform(p, p);
    }

    @Override
    public int getControlPointChildrenCount(int node) {
        // Only segments have children. Vertices and inner points give 0.
        return (getCtrlType(node) & ~(POINT | VERTEX)) != 0 ? m_path.getSegmentPointCount(node) : 0;
    }

    @Override
    public int getControlPointChild(int node, int ith) {
        if (ith < 0 || ith >= getControlPointChildrenCount(node)) {
            throw new IllegalArgumentException(String.valueOf(ith));
        }
        return m_path.getSegmentPointName(node, ith);
    }

    @Override
    public NamedListIterator<Point2D> controlPointIterator() {
        return new _ControlPointIterator(this, _controlPointNames());
    }

    /**
     * Sets vertices and inner points; a segment moves its vertices and inner
     * points that are not set themselves (each point moves once).
     */
    @Override
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        // Points set explicitly are collected first, so no segment offset can override them.
        Map<Integer, Point2D> targets = new HashMap<Integer, Point2D>();
        for (Map.Entry<Integer, Point2D> e : points.entrySet()) {
            if ((getCtrlType(e.getKey()) & (POINT | VERTEX)) != 0) {
                targets.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<Integer, Point2D> e : points.entrySet()) {
            int seg = e.getKey();
            if ((getCtrlType(seg) & (POINT | VERTEX)) != 0) {
                continue;
            }
            // All locations are read from the unchanged path, because m_path is written only after
            // every target is known.
            Point2D loc = getControlPoint(seg);
            double dx = e.getValue().getX() - loc.getX(), dy = e.getValue().getY() - loc.getY();
            List<Integer> moved = new ArrayList<Integer>();
            moved.add(getSegmentVertex1(seg));
            moved.add(getSegmentVertex2(seg));
            for (int i = 0; i < getSegmentPointCount(seg); i++) {
                moved.add(getSegmentPointAt(seg, i));
            }
            for (int name : moved) {
                // A point reached by several moved segments takes the offset of the first one in
                // map order only.
                if (!targets.containsKey(name)) {
                    Point2D p = getControlPoint(name);
                    p.setLocation(p.getX() + dx, p.getY() + dy);
                    targets.put(name, p);
                }
            }
        }
        AffineTransform u2w = _u2w();
        for (Map.Entry<Integer, Point2D> e : targets.entrySet()) {
            // Targets are in user coordinates. The path is stored in world coordinates.
            Point2D p = u2w.transform(e.getValue(), null);
            if (getCtrlType(e.getKey()) == VERTEX) {
                m_path.setVertexLocation(e.getKey(), p);
            } else {
                m_path.setSegmentPointLocation(e.getKey(), p);
            }
        }
        _notifyWasChanged();
    }

    /** Removes a vertex (see {@link #removeVertex(int)}) or a segment (it becomes a move). */
    @Override
    public void removeControlPoint(int num) throws UnsupportedOperationException {
        int type = getCtrlType(num);
        if (type == VERTEX) {
            m_path.removeVertex(num);
        } else if (type == POINT) {
            // Inner points belong to their segment and cannot be removed alone.
            throw new UnsupportedOperationException();
        } else {
            m_path.removeSegment(num);
        }
        _notifyWasChanged();
    }

    /*------------------------------------------------------------
     |    Segments
     +-----------------------------------------------------------*/
    @Override
    public int getCtrlType(int name) {
        if (m_path.containsVertex(name)) {
            return VERTEX;
        } else if (m_path.containsSegment(name)) {
            // The segment type becomes a bit: the control type is MOVE shifted left by the Path2D
            // type.
            return MOVE << m_path.getSegment(name, new double[8]);
        } else if (m_path.containsSegmentPoint(name)) {
            return POINT;
        }
        throw new IllegalArgumentException(String.valueOf(name));
    }

    private int _checkSegment(int name) {
        int type = getCtrlType(name);
        if ((type & (POINT | VERTEX)) != 0) {
            throw new IllegalArgumentException(String.valueOf(name));
        }
        return type;
    }

    /** Sets the type; new inner points follow the old shape (a line becomes a straight curve). */
    @Override
    public void setCtrlType(int type, int name) throws UnsupportedOperationException {
        int old = _checkSegment(name);
        // CLOSE and the point types cannot be targets. Requesting the current type changes nothing
        // and sends no notice.
        if (type != MOVE && type != LINE && type != QUAD && type != CUBIC && type != ARC) {
            throw new IllegalArgumentException(String.valueOf(type));
        }
        if (type == old) {
            return;
        }
        double[] c = new double[8];
        getSegmentCrds(name, c);
        // n is the index of the end point in c: 2 for a line, 4 for a quad or arc, 6 for a cubic.
        // For a move, s = 2 swaps back the reversed pair from getSegmentCrds, so start and end
        // follow the segment.
        int n = (old == CUBIC ? 6 : old == QUAD || old == ARC ? 4 : 2);
        int s = (old == MOVE ? 2 : 0); // a move's crds give where it goes to first
        double sx = c[s], sy = c[s + 1], ex = c[n - s], ey = c[n - s + 1];
        double[] crds = {sx, sy, ex, ey, 0, 0, 0, 0};
        if (type == QUAD || type == ARC) {
            // The quad control keeps an old middle point, the mean of cubic controls, or the chord
            // middle.
            Point2D q = (old == QUAD || old == ARC ? new Point2D.Double(c[2], c[3])
                : old == CUBIC ? new Point2D.Double(0.5 * (c[2] + c[4]), 0.5 * (c[3] + c[5]))
                : new Point2D.Double(0.5 * (sx + ex), 0.5 * (sy + ey)));
            if (type == ARC) {
                // An arc must pass through q, so it takes a point of the old segment.
                q = _w2u().transform(m_path.getPointOnSegment(name, null), null);
                // The half circle point is the chord middle plus the half chord turned by 90
                // degrees. Example: (0, 0) to (2, 0) gives (1, 1).
                if (Geo2D.calculateArc2D(new Point2D.Double(sx, sy), q, new Point2D.Double(ex, ey), new Arc2D.Double()) == null) {
                    // a straight segment: bend it to a half circle (the path cannot hold a straight arc)
                    q.setLocation(0.5 * (sx + ex - ey + sy), 0.5 * (sy + ey + ex - sx));
                }
            }
            crds = new double[] {sx, sy, q.getX(), q.getY(), ex, ey, 0, 0};
        } else if (type == CUBIC) {
            double c1x, c1y, c2x, c2y;
            if (old == QUAD) {
                // Each cubic control lies 2/3 of the way to the quad control. Example: s (0, 0), c
                // (3, 3), e (6, 0) gives (2, 2) and (4, 2).
                c1x = sx + 2.0 / 3 * (c[2] - sx);
                c1y = sy + 2.0 / 3 * (c[3] - sy);
                c2x = ex + 2.0 / 3 * (c[2] - ex);
                c2y = ey + 2.0 / 3 * (c[3] - ey);
            } else if (old == ARC) {
                Arc2D a = new Arc2D.Double();
                Geo2D.calculateArc2D(new Point2D.Double(sx, sy), new Point2D.Double(c[2], c[3]), new Point2D.Double(ex, ey), a);
                if (Math.abs(a.getAngleExtent()) >= 360) {
                    throw new UnsupportedOperationException(); // no one cubic follows a full circle
                }
                // counter-clockwise (a negative extent) the tangents are (cy - y, x - cx)
                double k = -4.0 / 3 * Math.tan(Math.toRadians(a.getAngleExtent()) / 4);
                c1x = sx + k * (a.getCenterY() - sy);
                c1y = sy + k * (sx - a.getCenterX());
                c2x = ex - k * (a.getCenterY() - ey);
                c2y = ey - k * (ex - a.getCenterX());
            } else {
                // A straight cubic has its controls at the thirds of the chord.
                c1x = sx + (ex - sx) / 3;
                c1y = sy + (ey - sy) / 3;
                c2x = sx + 2 * (ex - sx) / 3;
                c2y = sy + 2 * (ey - sy) / 3;
            }
            crds = new double[] {sx, sy, c1x, c1y, c2x, c2y, ex, ey};
        }
        // Four pairs are converted whatever the type. The unused pairs hold zeros.
        _u2w().transform(crds, 0, crds, 0, 4);
        // This inverts MOVE << type from getCtrlType. The -2 holds only while MOVE is 1 << 2.
        m_path.setSegment(name, Integer.numberOfTrailingZeros(type) - 2, crds);
        _notifyWasChanged();
    }

    @Override
    public int getSegmentCrds(int name, double[] crds) {
        int type = _checkSegment(name);
        // Move and close have no coordinates of their own, so their two vertices are reported.
        if (type == CLOSE || type == MOVE) {
            int[] v = _crdsVertices(name, type);
            Point2D p1 = m_path.getVertexLocation(v[0], null);
            Point2D p2 = m_path.getVertexLocation(v[1], null);
            crds[0] = p1.getX();
            crds[1] = p1.getY();
            crds[2] = p2.getX();
            crds[3] = p2.getY();
        } else {
            m_path.getSegment(name, crds);
        }
        _w2u().transform(crds, 0, crds, 0, _pointCount(type));
        return type;
    }

    /** Sets the segment coordinates; for move and close segments its two vertices (see getSegmentCrds). */
    @Override
    public void setSegmentCrds(int name, double[] crds) {
        int type = _checkSegment(name);
        double[] w = new double[8];
        // crds must hold at least 2 * _pointCount(type) values.
        _u2w().transform(crds, 0, w, 0, _pointCount(type));
        if (type == CLOSE || type == MOVE) {
            int[] v = _crdsVertices(name, type);
            m_path.setVertexLocation(v[0], new Point2D.Double(w[0], w[1]));
            m_path.setVertexLocation(v[1], new Point2D.Double(w[2], w[3]));
        } else {
            m_path.setSegment(name, Integer.numberOfTrailingZeros(type) - 2, w);
        }
        _notifyWasChanged();
    }

    /** The vertices of the coordinates of a move or close segment: a move gives where it goes to first. */
    private int[] _crdsVertices(int name, int type) {
        int v1 = getSegmentVertex1(name), v2 = getSegmentVertex2(name);
        return type == MOVE ? new int[] {v2, v1} : new int[] {v1, v2};
    }

    private static int _pointCount(int type) {
        // The count includes the start point: 2 for move, line and close, 3 for quad and arc, 4
        // for cubic.
        return type == CUBIC ? 4 : type == QUAD || type == ARC ? 3 : 2;
    }

    @Override
    public int getSegmentPointCount(int name) {
        _checkSegment(name);
        return m_path.getSegmentPointCount(name);
    }

    @Override
    public int getSegmentPointAt(int name, int ith) {
        return getControlPointChild(name, ith);
    }

    @Override
    public int getSegmentVertex1(int name) {
        _Topo t = _topo();
        return t.vtxs[_segIndex(t, name)];
    }

    @Override
    public int getSegmentVertex2(int name) {
        _Topo t = _topo();
        return t.vtxs[_segIndex(t, name) + 1];
    }

    private List<Integer> _vertexSegments(int name) {
        if (getCtrlType(name) != VERTEX) {
            throw new IllegalArgumentException(String.valueOf(name));
        }
        _Topo t = _topo();
        List<Integer> segs = new ArrayList<Integer>();
        for (int i = 0; i < t.segs.length; i++) {
            // A sub path start vertex also gets the close segment ending there, and each move
            // counts at both its ends.
            if (t.vtxs[i] == name || t.vtxs[i + 1] == name) {
                segs.add(t.segs[i]);
            }
        }
        return segs;
    }

    @Override
    public int getVertexSegmentCount(int name) {
        return getCtrlType(name) == VERTEX ? _vertexSegments(name).size() : 0;
    }

    @Override
    public int getVertexSegmentAt(int name, int ith) {
        List<Integer> segs = _vertexSegments(name);
        if (ith < 0 || ith >= segs.size()) {
            throw new IllegalArgumentException(String.valueOf(ith));
        }
        return segs.get(ith);
    }

    /** Splits a line, curve or arc segment (see {@link Path2D#splitSegment(int)}). */
    @Override
    public int split(int name) throws UnsupportedOperationException {
        int type = _checkSegment(name);
        // Move and close are rejected here with IllegalArgumentException rather than
        // UnsupportedOperationException.
        if (type == MOVE || type == CLOSE) {
            throw new IllegalArgumentException(String.valueOf(name));
        }
        return _changed(m_path.splitSegment(name));
    }

    /*------------------------------------------------------------
     |    Features
     +-----------------------------------------------------------*/
    @Override
    protected String[] _featureNames() {
        // Area is offered only for a non-empty closed path.
        return m_path.getSegmentCount() > 0 && m_path.isClosed() ? FEATURES.clone() : new String[] {FEATURES[0]};
    }

    @Override
    protected Feature _getFeature(String name) {
        // Length scales by k and area by k squared. Example: with k = 2, a world length of 10
        // gives 20 and a world area of 10 gives 40. The area is taken as an absolute value so it
        // is never negative.
        double k = _userPerWorld();
        Feature f = name.equals(FEATURES[0]) ? new DistanceFeature(name, k * m_path.length())
            : new AreaFeature(name, k * k * Math.abs(m_path.area()));
        // Both values are derived from the path and cannot be set.
        f.setChangeable(false);
        return f;
    }
}
