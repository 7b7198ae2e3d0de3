package cib.cad.db.comp;

/**
 * A component made of segments (lines, quadratic and cubic curves, arcs
 * through three points) joined at vertices, like a path. Its control points
 * are named by integers and have a control type:
 * <ul>
 * <li>{@link #VERTEX} (2): a vertex, where segments start and end;</li>
 * <li>a segment type: {@link #MOVE} (4, a jump to the start of a sub path),
 * {@link #LINE} (8), {@link #QUAD} (16), {@link #CUBIC} (32), {@link #ARC}
 * (64) or {@link #CLOSE} (128, the line back to the start of the sub path);
 * the control point of a segment lies at its representative location (the
 * middle of a line or curve, the centre of an arc); setting it moves the
 * whole segment;</li>
 * <li>{@link #POINT} (1): an inner point of a segment (control point of a
 * curve, the point an arc passes through); a child of its segment in the
 * control point tree.</li>
 * </ul>
 * Segment coordinates (user coordinates) are the start point, the inner
 * points and the end point: 2 points for move, line and close, 3 for quad and
 * arc, 4 for cubic; a move gives the point it goes to first, where its
 * sub path starts. Segment types are <code>4 &lt;&lt; t</code> of the
 * <code>cib.util.geo.Path2D</code> segment type t.
 */
public interface CtrlSegments {

    /** Control type of an inner point of a segment. */
    int POINT = 1;
    /** Control type of a vertex. */
    int VERTEX = 2;
    /** Control type of a move segment. */
    int MOVE = 4;
    /** Control type of a line segment. */
    int LINE = 8;
    /** Control type of a quadratic curve segment. */
    int QUAD = 16;
    /** Control type of a cubic curve segment. */
    int CUBIC = 32;
    /** Control type of an arc segment through three points. */
    int ARC = 64;
    /** Control type of a close segment. */
    int CLOSE = 128;

    /**
     * Returns the control type of the control point 'name'.
     * @throws IllegalArgumentException if there is no such control point
     */
    int getCtrlType(int name);

    /**
     * Changes the type of segment 'name' (MOVE, LINE, QUAD, CUBIC or ARC),
     * keeping its vertices; new inner points follow the old shape.
     * @throws UnsupportedOperationException if the component cannot have
     *         segments of that type
     */
    void setCtrlType(int type, int name) throws UnsupportedOperationException;

    /**
     * Copies the coordinates of segment 'name' into crds (at least 8 long).
     * @return the segment type
     */
    int getSegmentCrds(int name, double[] crds);

    /** Sets the coordinates of segment 'name', its vertices included. */
    void setSegmentCrds(int name, double[] crds) throws UnsupportedOperationException;

    /** Returns the number of inner points of segment 'name'. */
    int getSegmentPointCount(int name);

    /** Returns the name of the ith inner point of segment 'name'. */
    int getSegmentPointAt(int name, int ith);

    /** Returns the name of the start vertex of segment 'name'. */
    int getSegmentVertex1(int name);

    /** Returns the name of the end vertex of segment 'name'. */
    int getSegmentVertex2(int name);

    /** Returns the number of segments that start or end at vertex 'name' (0 for a control point that is no vertex). */
    int getVertexSegmentCount(int name);

    /** Returns the ith segment (in segment order) that starts or ends at vertex 'name'. */
    int getVertexSegmentAt(int name, int ith);

    /**
     * Splits segment 'name' in the middle into two segments of its type.
     * @return the name of the new (second) segment
     * @throws UnsupportedOperationException if the component cannot be split
     */
    int split(int name) throws UnsupportedOperationException;
}
