package cib.util.geo;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.IllegalPathStateException;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Basic Path2D class.
 *
 */
public class Path2D implements Cloneable, Serializable
{
	/**
	 * Segment type for moveTo segment.
	 */
	public final static int	SEG_MOVETO = 0;
	/**
	 * Segment type for lineTo segment.
	 */
	public final static int	SEG_LINETO = 1;
	/**
	 * Segment type for quadTo segment.
	 */
	public final static int	SEG_QUADTO = 2;
	/**
	 * Segment type for cubicTo segment.
	 */
	public final static int	SEG_CUBICTO = 3;
	/**
	 * Segment type for arcTo segment.
	 */
	public final static int	SEG_ARCTO = 4;
	/**
	 * Segment type for close segment.
	 */
	public final static int	SEG_CLOSE = 5;
	/**
	 * Primitive name for <code>null</code> primitive.
	 */
	public final static int	NULL = -1;

	/**
	 * Indexed by the SEG_* constant (0..5), so the entries must stay in the order of those
	 * constants. removeVertex keeps the segment with the higher value; on a tie the following
	 * segment is removed.
	 */
	private final static int[] SEG_TYPE_PRIORITY =
	{
		5,	// moveto
		1,	// lineto
		3,	// quadto
		4,	// cubicto
		2,	// arcto
		0,	// close
	};
	
	/**
	 * Default serialization writes m_path, m_num, m_autoCleaning, m_subVersion and m_eps. The
	 * three maps are transient: writeObject writes m_pnts by hand, and readObject rebuilds the
	 * name maps from the primitives.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * The actual Path2D itself.
	 */
	private List<Primitive>			m_path = new ArrayList<Primitive>();
	/**
	 * Points referenced by the path segments.
	 */
	private transient Map<Integer, Point2D>			m_pnts = new HashMap<Integer, Point2D>();
	/**
	 * Mapping from primitive name to primitive.
	 */
	private transient Map<Integer, Primitive>		m_name2prim = new HashMap<Integer, Primitive>();
	/**
	 * Mapping from primitive to primitive name.
	 */
	private transient Map<Primitive, Integer>		m_prim2name = new HashMap<Primitive, Integer>();
	/**
	 * Number used to generate names.
	 */
	private long					m_num = 0;
	/**
	 * Is auto clean active?
	 */
	private boolean					m_autoCleaning = true;
	/**
	 * (sub-)version. Necessary to correctly read/convert data written in the older format.
	 */
	private int						m_subVersion = 1;
	/**
	 * 'Personal' working precision (may differ from the default working precision).
	 */
	private double 					m_eps = 0.0;

	//------------------------------------------------------------------------------
	//							General
	//------------------------------------------------------------------------------

	/**
	 * Creates an empty path.
	 */
	public Path2D()
	{
	}

	/**
	 * Creates a path that starts with the given point.
	 * @param sp The start point.
	 */
	public Path2D(Point2D sp)
	{
		// On a new, empty path this only creates the start vertex, so no segment name is produced.
		moveTo(sp);
	}

	/**
	 * Creates a path that starts with the point <code>(x, y)</code>.
	 * @param x The x-coordinate of the start point.
	 * @param y The y-coordinate of the start point.
	 */
	public Path2D(double x, double y)
	{
		moveTo(new Point2D.Double(x, y));
	}
	
	/**
	 * Removes all segments, except the start vertex. The start point is replaced by <code>p</code>.
	 * @param p The new start point.
	 */
	public void reset(Point2D p)
	{
		reset(p.getX(), p.getY());
	}
	
	/**
	 * Removes all segments, except the start vertex. The start point is replaced by the point <code>(x, y)</code>.
	 * @param x The x-coordinate of the start point.
	 * @param y The y-coordinate of the start point.
	 */
	public void reset(double x, double y)
	{
		// Removes from the tail down to index 1, so every index still to be visited stays valid.
		// destruct drops each primitive's names and owned points. The path must hold at least its
		// start vertex, otherwise get(0) throws.
		int n = m_path.size();
		// Destruct all segments and vertices...
		for (int i = n - 1; i > 0; i--)
		{
			Primitive prm = m_path.get(i);						// Segment or vertex
			m_path.remove(i);
			prm.destruct();
		}
		
		// ...except the start vertex. Change its coordinates.
		Vertex vtx = (Vertex) m_path.get(0);					// Starting vertex
		// Only the coordinates change; the start vertex keeps its vertex name and its point name.
		vtx.setPoint(x, y);
	}

	/**
	 * Sets the 'personal' precision. This precision is used instead of the default Geo2D precision 
	 * for the calculations of this path. In order to prevent problems due to rounding errors, the 'personal' 
	 * precision must be reasonably large with respect to the typical size of the Path2D.
	 * @param eps The new working precision.
	 */
	public void setEps(double eps)
	{
		// The test also rejects zero, negatives and NaN, because NaN fails every comparison. Once
		// set, a personal precision cannot be cleared again through this method.
		if (eps > Double.MIN_VALUE)
		{
			m_eps = eps;
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Returns the 'personal' precision. Note that the precision can be set using {@link #setEps(double)}.
	 * @return The precision.
	 */
	public double getEps()
	{
		// Zero is the unset marker. A path without setEps follows the current Geo2D precision,
		// including any later change to it.
		return m_eps<=Double.MIN_VALUE ? Geo2D.getEps() : m_eps;
	}

	/**
	 * Method with same functionality as {@link Geo2D#calculateEllipse2D(Point2D, Point2D, Point2D, Ellipse2D)}, but using appropriate working precision.
	 */
	private Ellipse2D _calculateEllipse2D(Point2D p1, Point2D p2, Point2D p3, Ellipse2D dst)
	// ----
	{
		// Geo2D.setEps changes a class-wide setting. It is swapped in for this one calculation and
		// restored in finally, so an exception from the calculation does not leave this path's
		// precision behind.
		double svEps = Geo2D.getEps();
		try 
		{
			Geo2D.setEps(this.getEps());
			return Geo2D.calculateEllipse2D(p1, p2, p3, dst);
		}
		finally 
		{
			Geo2D.setEps(svEps);
		}
	}
	
	/**
	 * Method with same functionality as {@link Geo2D#calculateArc2D(Point2D, Point2D, Point2D, Arc2D)}, but using appropriate working precision.
	 */
	private Arc2D _calculateArc2D(Point2D sp, Point2D p, Point2D ep, Arc2D dst)
	// ----
	{
		// Same swap and restore as _calculateEllipse2D. The ArcSegment callers treat a null result
		// as a straight chord.
		double svEps = Geo2D.getEps();
		try 
		{
			Geo2D.setEps(this.getEps());
			return Geo2D.calculateArc2D(sp, p, ep, dst);
		}
		finally 
		{
			Geo2D.setEps(svEps);
		}
	}
	
	
	//------------------------------------------------------------------------------
	//							Adding segments and vertices
	//------------------------------------------------------------------------------

	/**
	 * Starts a new sub path at the given point. On an empty path the start vertex is created. 
	 * If the last segment is not a 'moveTo' segment, a new 'moveTo' segment to the given point is added. 
	 * Otherwise nothing happens.
	 * @param p The new point where the sub path starts. 
	 * @return The created segment name. <code>NULL</code> if no segment was added.
	 */
	public int moveTo(Point2D p)
	// ----
	{
		// Only the coordinates of p are stored, in a new point, so later changes to p do not move
		// the path.
		return moveTo(p.getX(), p.getY());
	}
	
	/**
	 * Starts a new sub path at the given point. On an empty path the start vertex is created. 
	 * If the last segment is not a 'moveTo' segment, a new 'moveTo' segment to the given point is added. 
	 * Otherwise nothing happens.
	 * @param x The x-coordinate of the new location where the sub path starts.
	 * @param y The y-coordinate of the new location where the sub path starts.
	 * @return The created segment name. <code>NULL</code> if no segment was added.
	 */
	public int moveTo(double x, double y)
	// ----
	{
		// Put point to pnts list
		if (m_path.size() == 1)
		{
			// There is only a start vertex, so do nothing
			return NULL;
		}
		else if (m_path.isEmpty())
		{
			// There was no segment and no vertex
			int idx = addPoint(new Point2D.Double(x, y));		// Start point

			// Create vertex
			Vertex v = new Vertex(idx);

			// Put primitives to path
			m_path.add(v);
			// Returns NULL although a vertex was added, because only segments have returned names.
			return NULL;
		}
		else
		{
			int nPrims = m_path.size();
			// The last segment sits just before the final vertex, at size - 2. Size is at least 3
			// here, since the path has odd size and is neither empty nor a lone vertex.
			Segment lastSeg = (Segment) m_path.get(nPrims-2);	// Segment
			// Moves are not stacked. After a trailing move, the given coordinates are ignored and
			// that move keeps its end point. A lone start vertex is likewise not relocated.
			if (!(lastSeg instanceof MoveSegment)) 
			{
				// There was an old segment, not a moveTo. So:
				// - Create a new move segment
				// - Create a moveTo point
				// - Create a new vertex that uses this point
				Segment seg = new MoveSegment();							// New moveTo segment
				m_path.add(seg);
				int idx = addPoint(new Point2D.Double(x, y));	// End point of moveTo
				Vertex v = new Vertex(idx);						// New vertex
				m_path.add(v);
				return m_prim2name.get(seg);
			} 
			else
			{
				// There was a moveTo statement at the end. Do nothing
				return NULL;
			}
		}
	}

	/**
	 * Adds a new line segment to the path. All segments should be between a 'moveTo' and a 'close', i.e. cannot be between two close segments. 
	 * @param p The end point of the line segment.
	 * @return The created segment name.
	 */
	public int lineTo(Point2D p)
	// ----
	{
		return lineTo(p.getX(), p.getY());
	}

	/**
	 * Verifies whether it is allowed to add the next segment on the according path.
	 * <p>
	 * The following statements are verified:
	 * <ul>
	 *  <li> path may not be empty. 
	 *  <li> a segment may not be added directly after a close segment.
	 * </ul>
	 * 
	 * @throws IllegalPathStateException Is thrown when one of the above statements is not satisfied.
	 */
	private void _checkPathStateForAdd()
	// ----
	{
		// If the current path is empty then it is not allowed to add the segment.
		if (m_path.size() == 0)
		{
			// An empty path has no current point for a segment to start from.
			throw new IllegalPathStateException("Can't add segment, needs moveto");
		}
		
		// If the previous segment is a close segment then it is not allowed to add a segment.
		if (m_path.size() > 2)
		{
			int nPrims = m_path.size();
			Segment lastSeg = (Segment) m_path.get(nPrims-2);	// Segment

			// After a close, only moveTo may start a new sub path. close() itself does not run
			// this check.
			if (lastSeg instanceof CloseSegment)
			{
				throw new IllegalPathStateException("Can't add segment, needs moveto");
			}
		}
	}
	
	/**
	 * Adds a new line segment to the path starting from the current end location. All segments should be between a 'moveTo' and a 'close', i.e. cannot be between two close segments. 
	 * 
	 * @param x The x-coordinate of the end point of the line segment.
	 * @param y The y-coordinate of the end point of the line segment.
	 * @return The created segment name.
	 */
	public int lineTo(double x, double y)
	// ----
	{
		// Throws IllegalPathStateException on an empty path or directly after a close.
		_checkPathStateForAdd();
		
		// Put point to pnts list
		int idx = addPoint(new Point2D.Double(x, y));	// End point of lineTo

		// Create lineTo
		Segment seg = new LineSegment();					// The segment

		// Put primitives to path
		m_path.add(seg);									// Primitives
		// The segment goes in before its end vertex to keep the alternation. Its start vertex is
		// the previous last vertex.
		m_path.add(new Vertex(idx));						// Primitives

		return m_prim2name.get(seg);
	}

	/**
	 * Adds a new quad segment to the path. All segments should be between a 'moveTo' and a 'close', i.e. cannot be between two close segments. 
	 * @param cp The control point of the quad segment.
	 * @param p The end point of the quad segment.
	 * @return The created segment name.
	 */
	public int quadTo(Point2D cp, Point2D p)
	// ----
	{
		return quadTo(cp.getX(), cp.getY(), p.getX(), p.getY());
	}

	/**
	 * Adds a new quad segment to the path. All segments should be between a 'moveTo' and a 'close', i.e. cannot be between two close segments. 
	 * @param cx The x-coordinate of the control point of the quad segment.
	 * @param cy The y-coordinate of the control point of the quad segment.
	 * @param x The x-coordinate of the end point of the quad segment.
	 * @param y The y-coordinate of the end point of the quad segment.
	 * @return The created segment name.
	 */
	public int quadTo(double cx, double cy, double x, double y)
	// ----
	{
		_checkPathStateForAdd();
			
		// Put point to pnts list
		int c_idx = addPoint(new Point2D.Double(cx, cy));	// Control point of quadTo
		// The control point is owned by the segment: QuadSegment.destruct removes it from m_pnts.
		int v_idx = addPoint(new Point2D.Double(x, y));		// End point of quadTo

		// Create quadTo
		Segment seg = new QuadSegment(c_idx);				// The segment

		// Put primitives to path
		m_path.add(seg);									// Primitives
		m_path.add(new Vertex(v_idx));						// Primitives

		return m_prim2name.get(seg);
	}

	/**
	 * Adds a new cubic segment to the path. All segments should be between a 'moveTo' and a 'close', i.e. cannot be between two close segments. 
	 * @param cp1 The first control point of the cubic segment.
	 * @param cp2 The second control point of the cubic segment.
	 * @param p The end point of the cubic segment.
	 * @return The created segment name.
	 */
	public int cubicTo(Point2D cp1, Point2D cp2, Point2D p)
	// ----
	{
		return cubicTo(cp1.getX(), cp1.getY(), cp2.getX(), cp2.getY(), p.getX(), p.getY());
	}

	/**
	 * Adds a new cubic segment to the path. All segments should be between a 'moveTo' and a 'close', i.e. cannot be between two close segments. 
	 * @param cx1 The x-coordinate of the first control point of the cubic segment.
	 * @param cy1 The y-coordinate of the first control point of the cubic segment.
	 * @param cx2 The x-coordinate of the second control point of the cubic segment.
	 * @param cy2 The y-coordinate of the second control point of the cubic segment.
	 * @param x The x-coordinate of the end point of the cubic segment.
	 * @param y The y-coordinate of the end point of the cubic segment.
	 * @return The created segment name.
	 */
	public int cubicTo(double cx1, double cy1, double cx2, double cy2, double x, double y)
	// ----
	{
		_checkPathStateForAdd();

		// Put points to pnts list
		int c1_idx = addPoint(new Point2D.Double(cx1, cy1));	// First control point of cubicTo
		int c2_idx = addPoint(new Point2D.Double(cx2, cy2));	// Second control point of cubicTo
		int v_idx = addPoint(new Point2D.Double(x, y));			// End point of cubicTo

		// Create cubicTo
		Segment seg = new CubicSegment(c1_idx, c2_idx);			// The segment

		// Put primitives to path
		m_path.add(seg);										// Primitives
		m_path.add(new Vertex(v_idx));							// Primitives

		return m_prim2name.get(seg);
	}

	/**
	 * Adds a new arc segment to the path. All segments should be between a 'moveTo' and a 'close', i.e. cannot be between two close segments. 
	 * @param ap The arc point of the arc segment.
	 * @param p The end point of the arc segment.
	 * @return The created segment name.
	 */
	public int arcTo(Point2D ap, Point2D p)
	// ----
	{
		return arcTo(ap.getX(), ap.getY(), p.getX(), p.getY());
	}

	/**
	 * Adds a new arc segment to the path. All segments should be between a 'moveTo' and a 'close', i.e. cannot be between two close segments. 
	 * @param px The x-coordinate of the arc point of the arc segment.
	 * @param py The y-coordinate of the arc point of the arc segment.
	 * @param x The x-coordinate of the end point of the arc segment.
	 * @param y The y-coordinate of the end point of the arc segment.
	 * @return The created segment name.
	 */
	public int arcTo(double px, double py, double x, double y)
	// ----
	{
		_checkPathStateForAdd();
		
		// Put point to pnts list
		int p_idx = addPoint(new Point2D.Double(px, py));	// Arc point of the arc
		// Only the arc point is stored. The arc is recomputed from start, arc point and end
		// whenever it is needed.
		ArcSegment seg = new ArcSegment(p_idx);				// The segment

		// Put primitive and vertex (end point of arc) to path
		m_path.add(seg);

		int ep_idx = addPoint(new Point2D.Double(x, y));	// End point of arc
		m_path.add(new Vertex(ep_idx));

		return m_prim2name.get(seg);
	}

	/**
	 * Closes the current sub path segment with a line (without explicitly having to give coordinates for a lineto).
	 * <p>
	 * Note: if the start point and current point are the same, the close will still result in a Segment! Note that the isClosed() function treat the current sub path as closed!
	 * <p>
	 * Note, this method is ignored if the path is empty.
	 * 
	 * @return The close segment name; <code>NULL</code> when the path is empty.
	 */
	public int close()
	// ----
	{
		// -1 equals NULL.
		if (m_path.isEmpty())
			return -1;					// Do nothing when there is no start vertex
		// Point name -1 marks a close vertex. It owns no point and resolves to the start vertex of
		// its sub path, so moving that start also moves the close.
		Vertex v = new Vertex(-1);		// Close
		Segment seg = new CloseSegment();

		// Because the add check is skipped, a close may follow a move or another close. clean()
		// removes a close that directly follows a move.
		m_path.add(seg);
		m_path.add(v);

		return m_prim2name.get(seg);
	}

	/**
	 * Sets whether the path is automatically cleaned or not.
	 * <p>
	 * When enabled the removeSegment() and removeVertex() methods will call {@link #clean()} afterwards.
	 * 
	 * @param on <code>true</code> enable cleaning, <code>false</code> disable cleaning.
	 */
	public void setAutoCleaning(boolean on)
	{
		m_autoCleaning = on;
	}

	/**
	 * Returns whether the path is automatically cleaned or not.
	 * @return The cleaning state.
	 */
	public boolean isAutoCleaning()
	{
		return m_autoCleaning;
	}

	/**
	 * Removes all 'close' and 'moveTo' conflicts:
	 * <ul>
	 * <li> a 'moveTo' directly followed by a 'close': the 'close' is removed.
	 * <li> a 'close' as first segment: the 'close' is removed.
	 * <li> two successive 'moveTo' segments: the first target vertex and the second 'moveTo' are removed.
	 * <li> 'moveTo' segments at the end of the path are removed.
	 * <li> 'moveTo' segments at the start of the path are removed.
	 * </ul>
	 */
	public void clean()
	// ----
	{
		// Conflicts: move and close behind each other. remove close.
		for (int i = 2; i < m_path.size() - 2; i += 2)
		{
			// Get the segments
			Segment segi = (Segment) m_path.get(i - 1);	// Segment
			// i walks the vertex indexes: segi is the segment entering vertex i, and segj is the
			// one leaving it. The bound size - 2 keeps i + 2 inside the list.
			Segment segj = (Segment) m_path.get(i + 1);	// Segment

			// Verify
			if (segi instanceof MoveSegment && segj instanceof CloseSegment)
			{
				Vertex vtxj = (Vertex) m_path.get(i + 2);	// Vertex

				// Remove prims
				vtxj.destruct();
				segj.destruct();
				// The higher index is removed first, so i + 1 still holds the segment when it is
				// removed. i -= 2, together with the loop's += 2, revisits the same vertex, which
				// now has a new following segment.
				m_path.remove(i + 2);
				m_path.remove(i + 1);
				
				// Repeat this index
				i -= 2;
			}
		}

		// Conflicts: close behind start. delete close statement.
		if (m_path.size() > 1)
		{
			// Get the first segment
			Segment seg = (Segment) m_path.get(1);	// Segment

			// Verify
			if (seg instanceof CloseSegment)
			{
				// Index 2 is removed before index 1, so the second removal still hits the segment.
				// Vertex 0 then precedes whatever segment followed the close.
				m_path.remove(2);
				m_path.remove(1);
			}
		}

		// Conflicts: move and move behind each other. remove m1.
		for (int i = 2; i < m_path.size() - 2; i += 2)
		{
			// Get the segments
			Segment segi = (Segment) m_path.get(i - 1);	// Segment
			Segment segj = (Segment) m_path.get(i + 1);	// Segment

			// Verify
			if (segi instanceof MoveSegment && segj instanceof MoveSegment)
			{
				// The first move's end vertex and the second move are dropped, so the first move
				// now ends at the second move's end vertex. Example: V0 M V2 M V4 becomes V0 M V4.
				Vertex vtxi = (Vertex) m_path.get(i);	// Vertex

				// Remove prims. Also deletes start/end point of segment.
				vtxi.destruct();
				segj.destruct();
				m_path.remove(i + 1);
				m_path.remove(i);
				
				// Repeat this index
				i -= 2;
			}
		}

		// Conflict: move and nothing behind. delete move statement.
		// Start from behind
		int n = m_path.size();
		// i starts at the last segment and steps back one segment at a time. Removing the trailing
		// pair keeps i - 2 valid, because only entries after it were removed. The loop stops at
		// the first segment that is not a move.
		for (int i = n - 2; i > 0; i -= 2)
		{
			// Get the segment
			Segment seg = (Segment) m_path.get(i);	// Segment

			// Verify
			if (!(seg instanceof MoveSegment))
				break;
			else
			{
				Vertex vtx = (Vertex) m_path.get(i + 1);	// Vertex

				// Remove prims
				vtx.destruct();
				seg.destruct();
				m_path.remove(i + 1);
				m_path.remove(i);
			}
		}
		
		// Conflict: nothing and move at the start. delete move statement.
		// Start from front
		for (int i = 1; i < m_path.size(); i += 2)
		{
			// Get the segment
			Segment seg = (Segment) m_path.get(i);	// Segment

			// Verify
			if (!(seg instanceof MoveSegment))
				break;
			else
			{
				// A leading move is dropped together with vertex 0, so the move's end vertex
				// becomes the new start vertex. i -= 2 rechecks index 1, which now holds the next
				// segment.
				Vertex vtx = (Vertex) m_path.get(0);	// Vertex

				// Remove prims
				vtx.destruct();
				seg.destruct();
				m_path.remove(1);
				m_path.remove(0);
				
				// Repeat this index
				i -= 2;
			}
		}
	}
	
	/**
	 * Finds the starting vertex of the loop. Scans 'left' to the last 'moveTo' segment.
	 * @param closeVertex The vertex.
	 * @return The starting vertex of the loop containing <code>closeVertex</code>.
	 */
	private Vertex _startOfLoop(Vertex closeVertex)
	// ----
	{
		// Find loop
		int pos = m_path.indexOf(closeVertex);	// Scanning position

		// Find 'moveTo'. Scanning to begin.
		for (int i = pos - 1; i > 0; i -= 2)
		{
			// Only odd indexes, the segments, are scanned, going left from the close vertex. The
			// first move found starts the sub path, and its end vertex at i + 1 is the loop start.
			// With no move to the left, the loop starts at vertex 0. indexOf compares by identity,
			// since Vertex does not override equals, and it is a linear scan on every close-vertex
			// lookup.
			Segment seg = (Segment) m_path.get(i);	// Previous segment
			if (seg instanceof MoveSegment) 
			{
				return (Vertex) m_path.get(i + 1); 	// Found start of loop
			}
		}
		return (Vertex) m_path.get(0);			// Start vertex of pol.
	}

	//------------------------------------------------------------------------------
	//							Data
	//------------------------------------------------------------------------------

	/**
	 * Returns the shape of the given segment.
	 * @param name The segment for which the shape is requested. 
	 * @return The shape of segment <code>name</code>.
	 */
	public Shape getSegmentShape(int name)
	// ----
	{
		// An unknown name gives null, which indexOf does not find, so it ends in
		// IllegalArgumentException.
		Object segment = m_name2prim.get(name);
		int segIndex = m_path.indexOf(segment);
		if (segIndex == -1) 
		{
			throw new IllegalArgumentException("Illegal segment name");
		}
		Object start = m_path.get(segIndex - 1);
		Object end = m_path.get(segIndex + 1);

		// A vertex name that is neither first nor last reaches this check. Its neighbours are
		// segments, so it is rejected here.
		if (!(segment instanceof Segment) || !(start instanceof Vertex) || !(end instanceof Vertex)) 
		{
			throw new IllegalPathStateException();
		}

		// For a move segment this returns null.
		return ((Segment) segment).getShape((Vertex) start, (Vertex) end);
	}

	/**
	 * Returns the shape of the complete path.
	 * @return The path shape.
	 */
	public Shape getShape() 
	// ----
	{
		java.awt.geom.Path2D path = new java.awt.geom.Path2D.Double();
		// Even-odd winding makes a sub path lying inside another leave a hole. area() builds its
		// Area from this shape, so it follows the same rule.
		path.setWindingRule(java.awt.geom.Path2D.WIND_EVEN_ODD);
		
		// Starting vertex
		if (m_path.size() >= 1)
		{
			// An empty path yields an empty shape with no current point.
			Vertex vtx = (Vertex) m_path.get(0);		// Start vertex
			Point2D pnt = vtx.getPoint();					// Start point
			path.moveTo(pnt.getX(), pnt.getY());		// Start.
		}

		for (int i = 1; i < m_path.size(); i += 2) 
		{
			// Get the segment
			Object el = m_path.get(i);
			if (!(el instanceof Segment)) 
			{
				throw new IllegalPathStateException("Can't create shape.");
			}

			// Which segment type
			Segment s = (Segment) el;
			// prev and next exist for every odd i, because a non-empty path has odd size.
			Vertex prev = (Vertex) m_path.get(i - 1);	// Vertex
			Vertex next = (Vertex) m_path.get(i + 1);	// Vertex
			switch (s.getType()) 
			{
				case SEG_MOVETO:
					// A move becomes a java.awt moveTo, so a later closePath returns to this
					// point. That is the same sub path start the close vertex resolves to.
					path.moveTo(next.getPoint().getX(), next.getPoint().getY());
					break;
				case SEG_CLOSE:
					path.closePath();
					break;
				default:
					{
						// Each segment shape restarts at prev with its own moveTo. That move is
						// skipped so the segments join into one continuous sub path.
						Shape shape = s.getShape(prev, next);
						double[] crds = new double[6];
						PathIterator pit = shape.getPathIterator(null);	// Path iterator of shape
						while (!pit.isDone())
						{
							int seg = pit.currentSegment(crds);				// Current segment
							switch (seg)
							{
								case PathIterator.SEG_MOVETO:
								{
									// Start point is already in the path
									break;
								}
					
								case PathIterator.SEG_LINETO:
								{
									path.lineTo(crds[0], crds[1]);
									break;
								}
								
								case PathIterator.SEG_QUADTO:
								{
									path.quadTo(crds[0], crds[1], crds[2], crds[3]);
									break;
								}
								
								case PathIterator.SEG_CUBICTO:
								{
									path.curveTo(crds[0], crds[1], crds[2], crds[3], crds[4], crds[5]);
									break;
								}
								
								// Line, quad, cubic and arc shapes are expected to yield only the
								// cases above. Any other code, including a close from the shape's
								// iterator, raises InternalError.
								default:
								{
									throw new InternalError("Unexpected segment type");
								}
							}
							pit.next();
						}
						break;
					}
			}
		}

		return path;
	}

	/**
	 * Returns the length of the Path2D.
	 * @return The length of the Path2D.
	 */
	public double length()
	// ----
	{
		double svEps = Geo2D.getEps();
		// This path's precision applies to every segment length summed below.
		Geo2D.setEps(this.getEps());
		
		// Moves add 0, and a close adds the distance back to the sub path start, so a closed loop
		// counts its closing edge.
		double len = 0;		// The length

		// Loop through segments
		for (int i = 1; i < m_path.size(); i += 2) 
		{
			// Get the segment
			Segment s = (Segment) m_path.get(i);	// Segment

			Vertex prev = (Vertex) m_path.get(i - 1);	// Previous vertex
			Vertex next = (Vertex) m_path.get(i + 1);	// Next vertex
			len += s.length(prev, next);
		}

		Geo2D.setEps(svEps);

		return len;
	}

	/**
	 * Returns the area of the Path2D.
	 * @return The area of the Path2D; <code>Double.NaN</code> (= not a number) if not closed.
	 */
	public double area()
	// ----
	{
		if (!isClosed()) 
		{
			return Double.NaN;
		}
		Shape shape = getShape();		// Path2D shape
		if (shape == null)
			return Double.NaN;

		double area = 0;
		// Area resolves the even-odd shape into its enclosed regions before they are measured.
		Area areaShape = new Area(shape);				// Shape as an area
		double[] subCurveStart = new double[2];		// Closing line
		double[] lastCrds = new double[2];			// Last points
		double[] crds = new double[2];				// Temp

		// Flattening with a tolerance of a tenth of the current Geo2D precision, not this path's
		// own precision, turns curves into lines. Only move, line and close occur then, so
		// two-element arrays suffice.
		PathIterator pit = areaShape.getPathIterator(null, 0.1*Geo2D.getEps());	// Path iterator of shape
		while (!pit.isDone()) 
		{
			int seg = pit.currentSegment(crds);			// Flattened current segment
			
			switch (seg)
			{
				case PathIterator.SEG_MOVETO:
				{
					subCurveStart[0] = crds[0];
					subCurveStart[1] = crds[1];
					lastCrds[0] = crds[0];
					lastCrds[1] = crds[1];
					break;
				}
	
				case PathIterator.SEG_LINETO:
				{
					// Trapezoid rule: each edge adds (x1 - x0) * (y0 + y1) / 2 as a signed term,
					// so the sign of the total follows the traversal direction. Example: (0,0),
					// (1,0), (1,1), (0,1), then close gives the terms 0, 0, -1, 0, for a total of
					// -1.
					area += (crds[0] - lastCrds[0]) * 0.5 * (lastCrds[1] + crds[1]);
					lastCrds[0] = crds[0];
					lastCrds[1] = crds[1];
					break;
				}
				
				case PathIterator.SEG_CLOSE:
				{
					// The close adds the edge from the last point back to the sub path start.
					area += (subCurveStart[0] - lastCrds[0]) * 0.5 * (lastCrds[1] + subCurveStart[1]);
					break;
				}
				
				default:
				{
					throw new InternalError("Unexpected segment type");
				}
			}
			pit.next();
		}

		return area;
	}

	/**
	 * Returns whether the Path2D is closed or not.
	 * @return Whether the Path2D is closed or not.
	 */
	public boolean isClosed()
	// ----
	{
		double svEps = Geo2D.getEps();
		Geo2D.setEps(this.getEps());
		// Every sub path must return to its own start within this path's precision. A close ends
		// its sub path trivially, because its close vertex resolves to that start.
		int startPosLoop = 0;			// Starting position of the current sub loop.
		
		for (int i = 1; i < m_path.size(); i += 2) 
		{
			// Get the segment
			Segment seg = (Segment) m_path.get(i);		// Segment

			// Verify type
			switch (seg.getType())
			{
			case SEG_MOVETO:			
				// The sub path ended by this move runs from startPosLoop to the vertex just before
				// the move.
				Vertex sVtx = (Vertex) m_path.get(startPosLoop);	// Start of sub loop
				Vertex eVtx = (Vertex) m_path.get(i-1);						// End of sub loop
				if (!Geo2D.equality(sVtx.getPoint(), eVtx.getPoint()))
				{
					Geo2D.setEps(svEps);
					return false;
				} 
				// The next sub path starts at the move's end vertex.
				startPosLoop = i + 1;
				break;
				
			case SEG_CLOSE:
				// This points at the close vertex. If nothing follows, the final check compares
				// that vertex with itself and succeeds.
				startPosLoop = i + 1;
				break;
			}
		}

		// Check the last sub loop
		Vertex sVtx = (Vertex) m_path.get(startPosLoop);	// Start of close loop
		Vertex eVtx = (Vertex) m_path.get(m_path.size() - 1);				// End of close loop
		boolean status = Geo2D.equality(sVtx.getPoint(), eVtx.getPoint());	// Equality check

		Geo2D.setEps(svEps);
		
		return status;
	}

	/**
	 * Point names and primitive names are drawn from the same m_num counter. A freshly drawn name
	 * therefore never repeats any point or primitive name drawn earlier. The long counter is
	 * narrowed to int.
	 */
	private int addPoint(Point2D loc)
	// ----
	{
		int name = (int) m_num++;
		m_pnts.put(name, loc);
		return name;
	}



	//------------------------------------------------------------------------------
	//						Vertex utilities
	//------------------------------------------------------------------------------

	/**
	 * Returns the number of vertices in the path.
	 * @return The number of vertices.
	 */
	public int getVertexCount()
	// ----
	{
		// m_path always alternates vertex, segment, vertex, and so on. A non-empty path therefore
		// has odd size 2s + 1, with s segments at odd indexes and s + 1 vertices at even indexes.
		// Example: size 7 gives 4 vertices and 3 segments. A segment at index i starts at vertex i
		// - 1 and ends at vertex i + 1.
		return m_path.isEmpty() ? 0 : (m_path.size() + 1) / 2;
	}

	/**
	 * Gets the name of the vertex at <code>index</code>. The index ordering is according to the path orientation.
	 * @param index The position of the vertex in the path.
	 * @return The vertex name of the vertex at <code>index</code>.
	 */
	public int getVertexName(int index)
	// ----
	{
		if (index >= 0 && index < this.getVertexCount())
		{
			// Vertex k sits at path index 2k. Close vertices are counted too.
			int pathIndex = index + index;					// Index in path list
			Vertex vtx = (Vertex) m_path.get(pathIndex);	// Requested vertex
			return m_prim2name.get(vtx);				// Name of vertex
		}
		throw new IndexOutOfBoundsException("Invalid vertex index " + index);
	}

	/**
	 * Returns whether <code>name</code> is an existing vertex name or not.
	 * @param name Verifies if this name is a vertex name.
	 * @return <code>true</code> when <code>name</code> is an existing vertex name, <code>false</code> otherwise.
	 */
	public boolean containsVertex(int name)
	// ----
	{
		Object obj = m_name2prim.get(name);
		return obj instanceof Vertex;
	}

	/**
	 * Returns the location of the given vertex.
	 * @param name The vertex name.
	 * @param dst If <code>dst != null</code> then <code>dst</code> is used to store the result. 
	 * Else a new <code>Point2D</code> will be created.
	 * @return The location of the given vertex.
	 */
	public Point2D getVertexLocation(int name, Point2D dst)
	// ----
	{
		if (dst == null)
			dst = new Point2D.Double();

		// A close vertex reports the location of its sub path start. A name that is not a vertex
		// fails: a segment name with ClassCastException, an unknown name with
		// NullPointerException.
		Vertex vtx = (Vertex) m_name2prim.get(name);	// The vertex
		// dst receives the coordinates; the stored point is not handed out.
		dst.setLocation(vtx.getPoint());
		return dst;
	}

	/**
	 * Sets the vertex location.
	 * @param name The vertex name.
	 * @param location The new location of the vertex
	 */
	public void setVertexLocation(int name, Point2D location)
	// ----
	{
		Vertex vtx = (Vertex) m_name2prim.get(name);	// Requested vertex
		// This is ignored for a close vertex; move its sub path start instead. The stored point is
		// updated in place.
		vtx.setPoint(location);
	}
	
	/**
	 * Removes the vertex from the path.
	 * <ul>
	 * <li> The first vertex is removed together with the segment after it.
	 * <li> The last vertex is removed together with the segment before it.
	 * <li> For a middle vertex, the segment after it is removed when the priority of the segment before it 
	 * is at least as high, otherwise the segment before it is removed.
	 * </ul>
	 * Priorities: move (highest), cubic, quad, arc, line, close (lowest).
	 * 
	 * @param name The name of the vertex.
	 * @see #setSegment(int, int, double[])
	 */
	public void removeVertex(int name)
	// ----
	{
		// Any segment data ?
		if (m_path.size() <= 1) 
			return;					// No effect
		
		/*
		 * Get the vertex.
		 */
		
		Vertex vtxi = (Vertex) m_name2prim.get(name);	// The vertex. Element i
		// indexOf works by identity. The null from an unknown name is not in the list, so nothing
		// happens.
		int i = m_path.indexOf(vtxi);					// Index of vertex
		if (i == -1)
			return;										// Not found.
		
		/*
		 * Remove the vertex.
		 */

		if (i == 0)
		{
			// First vertex
			vtxi.destruct();

			// The start vertex goes with its outgoing segment, and the vertex at index 2 becomes
			// the new start.
			Segment seg = (Segment) m_path.get(1);	// Segment after vertex
			seg.destruct();								// Delete segment.
			
			// Change path.
			m_path.remove(1);							// Remove segment
			m_path.remove(0);							// Remove vertex
		}
		else if (i == m_path.size() - 1)
		{
			// Last vertex
			vtxi.destruct();

			// The last vertex goes with its incoming segment.
			Segment seg = (Segment) m_path.get(i-1);	// Segment before vertex
			seg.destruct();

			// Change path.
			m_path.remove(i);							// Remove vertex
			m_path.remove(i-1);							// Remove segment before the vertex
		}
		else 
		{
			// Middle vertex. m_path.size() > 2
			
			Segment segi = (Segment) m_path.get(i - 1);	// Segment before vertex
			Segment segj = (Segment) m_path.get(i + 1);	// Segment after vertex

			// Example: with a line (1) before and a cubic (4) after, the line goes and the cubic
			// then starts at the previous vertex. With a cubic before and a line after, the line
			// goes and the cubic then ends at the next vertex. Equal priorities remove the
			// following segment.
			int prioi = SEG_TYPE_PRIORITY[segi.getType()];
			int prioj = SEG_TYPE_PRIORITY[segj.getType()];
			
			if (prioi >= prioj)
			{
				// Remove vertex i and segment j
				
				// Primitives
				vtxi.destruct();
				Segment seg = (Segment) m_path.get(i + 1);	// Segment after vertex
				seg.destruct();							// Delete segment.
				Vertex vtxj = (Vertex) m_path.get(i + 2);		// Next vertex
				// Removing a following close leaves vertex i + 2 behind segment i - 1. That vertex
				// gets its own point at the location it currently resolves to.
				if (vtxj.isCloseVertex())
				{
					vtxj.toCloseVertex(false);
				}
				
				// Change path.
				m_path.remove(i + 1);					// Remove segment
				m_path.remove(i);						// Remove vertex
			}
			else
			{
				// Remove vertex i and segment i-1
				
				vtxi.destruct();
				Segment seg = (Segment) m_path.get(i - 1);	// Segment before vertex
				seg.destruct();

				// Change path.
				m_path.remove(i);							// Remove vertex
				m_path.remove(i-1);							// Remove segment before the vertex
			}
		}
		
		// Removal can leave move and close conflicts, such as a close right after a move. clean()
		// removes them when enabled.
		if (m_autoCleaning)
			clean();
    }
	
	//------------------------------------------------------------------------------
	//						Segment utilities
	//------------------------------------------------------------------------------

	/**
	 * Returns the number of segments in the path.
	 * 
	 * @return The number of segments.
	 */
	public int getSegmentCount()
	// ----
	{
		return m_path.isEmpty() ? 0 : (m_path.size() - 1) / 2;
	}

	/**
	 * Gets the name of the segment at <code>index</code>. The index ordering is according to the path orientation.
	 * @param index The position of the segment in the path.
	 * @return The segment name of the segment at <code>index</code>.
	 */
	public int getSegmentName(int index)
	// ----
	{
		if (index >= 0 && index < this.getSegmentCount())
		{
			// Segment k sits at path index 2k + 1.
			int pathIndex = index + index + 1;				// Index in path list
			Segment seg = (Segment) m_path.get(pathIndex);	// Requested segment
			return m_prim2name.get(seg);				// Name of segment
		}
		throw new IndexOutOfBoundsException("Invalid segment index " + index);
	}
	
	/**
	 * Returns the name of the {@link Segment} preceding the {@link Vertex} with name <code>vertexName</code>.
	 * @param vertexName The name of vertex, of which the preceding segment is requested.
	 * @return The segment name or <code>NULL</code> when no segment leads to the vertex with name <code>vertexName</code>.
	 */
	public int getPreviousSegmentName(int vertexName)
	// ----
	{
		Vertex vtx = (Vertex) m_name2prim.get(vertexName);
		int index = m_path.indexOf(vtx);
		
		// The start vertex has no incoming segment.
		if (index == 0)
		{
			return NULL;
		}
		else
		{
			Segment seg = (Segment) m_path.get(--index);
			return m_prim2name.get(seg);
		}
	}
	
	/**
	 * Returns the name of the {@link Segment} succeeding the {@link Vertex} with name <code>vertexName</code>.
	 * @param vertexName The name of vertex, of which the succeeding segment is requested.
	 * @return The segment name or <code>NULL</code> when no segment proceeds from the vertex with name <code>vertexName</code>.
	 */
	public int getNextSegmentName(int vertexName)
	// ----
	{
		Vertex vtx = (Vertex) m_name2prim.get(vertexName);
		int index = m_path.indexOf(vtx);		// Index in path
		
		if (index >= m_path.size()-1)
		{
			return NULL;
		}
		else
		{
			Segment seg = (Segment) m_path.get(++index);
			return m_prim2name.get(seg);
		}
	}
	
	/**
	 * Returns whether <code>name</code> is an existing segment name or not.
	 * @param name Verifies if this name is a segment name.
	 * @return <code>true</code> when <code>name</code> is an existing segment name, <code>false</code> otherwise.
	 */
	public boolean containsSegment(int name)
	// ----
	{
		Object obj = m_name2prim.get(name);
		return obj instanceof Segment;
	}

	/**
	 * Sets the segment data for a given segment.
	 * @param name The segment name.
	 * @param type The segment type; supported types: {@link #SEG_MOVETO}, {@link #SEG_LINETO}, {@link #SEG_QUADTO}, {@link #SEG_CUBICTO}, {@link #SEG_ARCTO}, {@link #SEG_CLOSE}.
	 * @param crds The segment coordinates, starting with the start point and ending with the end point 
	 * (with the control or arc points in between).
	 */
	public void setSegment(int name, int type, double[] crds)
	// ----
	{
		// Layout of crds by type: move and line (x0, y0, x1, y1); quad (x0, y0, cx, cy, x1, y1);
		// cubic (x0, y0, c1x, c1y, c2x, c2y, x1, y1); arc (x0, y0, ax, ay, x1, y1). Close ignores
		// crds and turns the end vertex into a close vertex. Every other type first gives both
		// vertices their own point, so a former close vertex becomes a regular one.
		Segment seg = (Segment) m_name2prim.get(name);	// Original segment
		int pathIndex = m_path.indexOf(seg);			// Path index
		// The neighbour vertices are shared with the adjacent segments, so new start or end
		// coordinates also reshape those segments.
		Vertex previousVtx = (Vertex) m_path.get(pathIndex - 1);
		Vertex nextVtx = (Vertex) m_path.get(pathIndex+1);
		
		switch (type)
		{
		case SEG_MOVETO:
			
			// Only a change of type builds a new segment, and it is registered under the same
			// name, so callers keep their name. A segment of the same type keeps its points, which
			// are updated in place below.
			if (seg.getType() != SEG_MOVETO)
			{
				// Change internals
				seg = new MoveSegment(name);
				m_path.set(pathIndex, seg);						// Change segment
			}
			break;
			
		case SEG_LINETO:

			if (seg.getType() != SEG_LINETO)
			{
				// Change internals
				seg = new LineSegment(name);
				m_path.set(pathIndex, seg);						// Change segment
			}
			break;
			
		case SEG_QUADTO:

			if (seg.getType() != SEG_QUADTO)
			{
				// Change internals
				int ctrl = addPoint(new Point2D.Double(crds[2], crds[3]));
				seg = new QuadSegment(name, ctrl);
				m_path.set(pathIndex, seg);						// Change segment
			}
			break;
			
		case SEG_CUBICTO:

			if (seg.getType() != SEG_CUBICTO)
			{
				// Change internals
				int ctrl1 = addPoint(new Point2D.Double(crds[2], crds[3]));
				int ctrl2 = addPoint(new Point2D.Double(crds[4], crds[5]));
				seg = new CubicSegment(name, ctrl1, ctrl2);
				m_path.set(pathIndex, seg);						// Change segment
			}
			break;
			
		case SEG_ARCTO:

			if (seg.getType() != SEG_ARCTO)
			{
				// Change internals
				int pnt = addPoint(new Point2D.Double(crds[2], crds[3]));
				seg = new ArcSegment(name, pnt);
				m_path.set(pathIndex, seg);						// Change segment
			}
			break;

		case SEG_CLOSE:

			if (seg.getType() != SEG_CLOSE)
			{
				// Change internals
				seg = new CloseSegment(name);
				m_path.set(pathIndex, seg);						// Change segment
			}
			break;
			
		default:
			{
				// An unknown type is rejected before any segment is replaced.
				throw new IllegalPathStateException();
			}
		}
		
		// Set the segment data
		seg.setSegment(previousVtx, nextVtx, crds);
	}
	
	
	/**
	 * Returns the segment data for a given segment.
	 * 
	 * @param segmentName The segment name of the requested segment.
	 * @param crds All the data will be stored in this array.
	 * @return The segment type; returns SEG_MOVETO, SEG_LINETO, etc. as specified in
	 * {@link #SEG_MOVETO}, {@link #SEG_LINETO}, {@link #SEG_QUADTO}, {@link #SEG_CUBICTO}, {@link #SEG_ARCTO}, {@link #SEG_CLOSE}. 
	 * 
	 */
	public int getSegment(int segmentName, double[] crds)
	// ----
	{
		// crds needs 8 slots for a cubic, using the layout given at setSegment. A close leaves
		// crds untouched and returns only the type.
		Segment seg = (Segment) m_name2prim.get(segmentName);
		int pathIndex = m_path.indexOf(seg);
		Vertex startVtx = (Vertex) m_path.get(pathIndex - 1);
		Vertex endVtx = (Vertex) m_path.get(pathIndex + 1);
		return seg.getSegment(startVtx, endVtx, crds);
    }
	
	/**
	 * Returns a (representative) point on a given segment.
	 * @param name The segment name.
	 * @param pnt If <code>pnt != null</code> then <code>pnt</code> is used to store the point. 
	 * Else a new <code>Point2D</code> will be created.
	 * @return The (representative) requested point on the segment with name <code>name</code>. 
	 */
	public Point2D getPointOnSegment(int name, Point2D pnt)
	// ----
	{
	    Point2D rc;
	    if (pnt == null)
		      pnt = new Point2D.Double();
    	 rc = pnt;
		// Move, line and close give the midpoint of their vertices. Quad and cubic give the curve
		// point at parameter 0.5. An arc gives the middle of the arc.
		Segment seg = (Segment) m_name2prim.get(name);
		int pathIndex = m_path.indexOf(seg);
		Vertex startVtx = (Vertex) m_path.get(pathIndex - 1);
		Vertex endVtx = (Vertex) m_path.get(pathIndex + 1);
		seg.getPointOnSegment(startVtx, endVtx, pnt);
		return rc;
    }
	
	/**
	 * Returns a representative location of a given segment.
	 * @param name The segment name.
	 * @param pnt If <code>pnt != null</code> then <code>pnt</code> is used to store the point. 
	 * Else a new <code>Point2D</code> will be created.
	 * @return The representative location of the segment with name <code>name</code>. 
	 */
	public Point2D getSegmentRepresentativeLocation(int name, Point2D pnt)
	// ----
	{
	    Point2D rc;
	    if (pnt == null)
		      pnt = new Point2D.Double();
    	 rc = pnt;
		// Same as getPointOnSegment except for arcs. An arc reports the centre of the ellipse
		// computed from start, arc point and end, which is not a point on the arc.
		Segment seg = (Segment) m_name2prim.get(name);
		int pathIndex = m_path.indexOf(seg);
		Vertex startVtx = (Vertex) m_path.get(pathIndex - 1);
		Vertex endVtx = (Vertex) m_path.get(pathIndex + 1);
		seg.getRepresentativeLocation(startVtx, endVtx, pnt);
		return rc;
    }
	
	/**
	 * Returns the segment start vertex name.
	 * @param segmentName The segment for which the start point is requested.
	 * @return The name of the start point of the requested segment.
	 */
	public int getSegmentStartVertex(int segmentName)
	// ----
	{
		Segment seg = (Segment) m_name2prim.get(segmentName);
		int pathIndex = m_path.indexOf(seg);
		Vertex vtx = (Vertex) m_path.get(pathIndex - 1);
		return m_prim2name.get(vtx);
	}
	
	/**
	 * Returns the segment end vertex name.
	 * @param segmentName The segment for which the end point is requested.
	 * @return The name of the end point of the requested segment.
	 */
	public int getSegmentEndVertex(int segmentName)
	// ----
	{
		Segment seg = (Segment) m_name2prim.get(segmentName);
		int pathIndex = m_path.indexOf(seg);
		Vertex vtx = (Vertex) m_path.get(pathIndex + 1);
		return m_prim2name.get(vtx);
	}

	/**
	 * Splits a given segment of the path. The two new segments are of the same type as the given segment.
	 * Remark that in general the shape does not change (e.g. a straight line will still be a straight line). Exception is the arc segment. (arcs will be approximated by arcs)
	 * The split point is the point on the segment returned by {@link #getPointOnSegment(int, Point2D)}.
	 * @param name The segment name to split.
	 * @return The name of the new segment (the segment whose first point is same as the second point of the given segment). 
	 */
	public int splitSegment(int name)
	// ----
	{
		Segment seg = (Segment) m_name2prim.get(name);
		int pathIndex = m_path.indexOf(seg);
		Vertex startVtx = (Vertex) m_path.get(pathIndex - 1);
		Vertex endVtx = (Vertex) m_path.get(pathIndex + 1);
		// Eight slots hold the largest layout, a cubic.
		double[] crds = new double[8];			// Coordinates of segment
		int type = seg.getSegment(startVtx, endVtx, crds);
		// The split point is taken before the path changes, while the segment still ends at its
		// original vertex.
		Point2D center = getPointOnSegment(name, null);
		Vertex newVtx = new Vertex(addPoint(center));
		Segment newSeg;
		
		switch (type)
		{
		case SEG_LINETO:
			
			newSeg = new LineSegment();
			// After these inserts the order is start, seg, new vertex, new segment, end. seg now
			// ends at the split point, and the new segment starts there.
			m_path.add(pathIndex + 1, newVtx);
			m_path.add(pathIndex + 2, newSeg);
			crds[2] = center.getX();
			crds[3] = center.getY();
			// crds[0..1] still hold the start point from getSegment.
			seg.setSegment(startVtx, newVtx, crds);
			crds[0] = center.getX();
			crds[1] = center.getY();
			crds[2] = endVtx.getPoint().getX();
			crds[3] = endVtx.getPoint().getY();
			newSeg.setSegment(newVtx, endVtx, crds);
			
			return m_prim2name.get(newSeg);
			
		case SEG_QUADTO:
			
			// The placeholder control point at (0, 0) is overwritten by newSeg.setSegment below.
			newSeg = new QuadSegment(addPoint(new Point2D.Double()));
			m_path.add(pathIndex + 1, newVtx);
			m_path.add(pathIndex + 2, newSeg);
			QuadCurve2D quad = new QuadCurve2D.Double(crds[0], crds[1], crds[2], crds[3], crds[4], crds[5]);
			QuadCurve2D left = new QuadCurve2D.Double();
			QuadCurve2D right = new QuadCurve2D.Double();
			// Subdividing at the parameter midpoint reproduces the curve exactly. left ends at the
			// same point getPointOnSegment returned.
			quad.subdivide(left, right);
			
			crds[0] = left.getX1();						// First point
			crds[1] = left.getY1();
			crds[2] = left.getCtrlX();
			crds[3] = left.getCtrlY();
			crds[4] = left.getX2();
			crds[5] = left.getY2();
			seg.setSegment(startVtx, newVtx, crds);

			crds[0] = right.getX1();
			crds[1] = right.getY1();
			crds[2] = right.getCtrlX();
			crds[3] = right.getCtrlY();
			crds[4] = right.getX2();					// Second point
			crds[5] = right.getY2();
			newSeg.setSegment(newVtx, endVtx, crds);
			
			return m_prim2name.get(newSeg);

		case SEG_CUBICTO:
			
			// Both placeholder control points are overwritten by newSeg.setSegment below.
			newSeg = new CubicSegment(addPoint(new Point2D.Double()), addPoint(new Point2D.Double()));
			m_path.add(pathIndex + 1, newVtx);
			m_path.add(pathIndex + 2, newSeg);
			CubicCurve2D cubic = new CubicCurve2D.Double(crds[0], crds[1], crds[2], crds[3], crds[4], crds[5], crds[6], crds[7]);
			CubicCurve2D left2 = new CubicCurve2D.Double();
			CubicCurve2D right2 = new CubicCurve2D.Double();
			cubic.subdivide(left2, right2);
			
			crds[0] = left2.getX1();					// First point
			crds[1] = left2.getY1();
			crds[2] = left2.getCtrlX1();
			crds[3] = left2.getCtrlY1();
			crds[4] = left2.getCtrlX2();
			crds[5] = left2.getCtrlY2();
			crds[6] = left2.getX2();
			crds[7] = left2.getY2();
			seg.setSegment(startVtx, newVtx, crds);

			crds[0] = right2.getX1();
			crds[1] = right2.getY1();
			crds[2] = right2.getCtrlX1();
			crds[3] = right2.getCtrlY1();
			crds[4] = right2.getCtrlX2();
			crds[5] = right2.getCtrlY2();
			crds[6] = right2.getX2();					// Second point
			crds[7] = right2.getY2();
			newSeg.setSegment(newVtx, endVtx, crds);
			
			return m_prim2name.get(newSeg);
			
		case SEG_ARCTO:
			
			newSeg = new ArcSegment(addPoint(new Point2D.Double()));
			m_path.add(pathIndex + 1, newVtx);
			m_path.add(pathIndex + 2, newSeg);

			Point2D start = new Point2D.Double(crds[0], crds[1]);
			Point2D end = new Point2D.Double(crds[4], crds[5]);
			Arc2D arc = _calculateArc2D(start, center, end, new Arc2D.Double());
		    // Arc2D extents grow towards negative y, while AffineTransform rotations turn +x
		    // towards +y; the sign flip aligns the two.
		    double sweepAngle = -Math.toRadians(arc.getAngleExtent());

		    // Rotation over a quarter of the sweep gives the arc points of both halves
		    AffineTransform trf = AffineTransform.getRotateInstance(0.25*sweepAngle, arc.getCenterX(), arc.getCenterY());
			
		    // Example: for a sweep of 180 degrees the rotation is 45 degrees. The start point then
		    // lands a quarter along the arc, and the split point three quarters along.
		    Point2D arcPnt = new Point2D.Double(crds[0], crds[1]);
		    trf.transform(arcPnt, arcPnt);

		    crds[2] = arcPnt.getX();
			crds[3] = arcPnt.getY();
			crds[4] = center.getX();
			crds[5] = center.getY();
			seg.setSegment(startVtx, newVtx, crds);

			arcPnt.setLocation(center);
		    trf.transform(arcPnt, arcPnt);

			crds[0] = center.getX();
			crds[1] = center.getY();
		    crds[2] = arcPnt.getX();
			crds[3] = arcPnt.getY();
			crds[4] = endVtx.getPoint().getX();
			crds[5] = endVtx.getPoint().getY();
			newSeg.setSegment(newVtx, endVtx, crds);
			
			return m_prim2name.get(newSeg);
			
	
		default:
			// Move and close segments cannot be split.
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Removes a segment from the path by converting it into a 'moveTo' segment between its start and end point. 
	 * This method does the same as {@link #setSegment(int, int, double[])}, with <code>type = SEG_MOVETO</code>, 
	 * followed by {@link #clean()} when auto cleaning is enabled.
	 * @param name The segment name.
	 * @see #setSegment(int, int, double[])
	 */
	public void removeSegment(int name)
	// ----
	{
		Segment seg = (Segment) m_name2prim.get(name);	// Segment to delete
		int pathIndex = m_path.indexOf(seg);			// Path index
		Vertex startVtx = (Vertex) m_path.get(pathIndex - 1);
		Vertex endVtx = (Vertex) m_path.get(pathIndex+1);
		
		// Set segment
		double[] crds = new double[4];
		crds[0] = startVtx.getPoint().getX();
		crds[1] = startVtx.getPoint().getY();
		crds[2] = endVtx.getPoint().getX();
		crds[3] = endVtx.getPoint().getY();
		setSegment(name, SEG_MOVETO, crds);
		
		// With auto cleaning, a move at either end of the path, or next to another move or a
		// close, is tidied up.
		if (m_autoCleaning)
			clean();
	}
	
	//------------------------------------------------------------------------------
	//						Segment point utilities
	//------------------------------------------------------------------------------

	/**
	 * Returns the number of 'internal' points in the segment (all defining points of a segment except the vertices). 
	 * @param segName The segment for which the number of 'internal' points is requested.
	 * @return The number of 'internal' points; <code>0</code> for segments without 'internal' points. 
	 */
	public int getSegmentPointCount(int segName)
	// ----
	{
		Segment seg = (Segment) m_name2prim.get(segName);
		// Quad and arc have 1 internal point, cubic has 2, and move, line and close have 0.
		return seg.getPointCount();
	}
	
	/**
	 * Returns the name of the 'internal' point in a segment (all defining points of a segment except the vertices). 
	 * @param segName The segment for which the 'internal' point name is requested.
	 * @param index The index of the 'internal' point of segment with name <code>segName</code>.
	 * @return The name of the requested 'internal' point. 
	 * @throws IllegalArgumentException When the segment has no such 'internal' point.
	 */
	public int getSegmentPointName(int segName, int index)
	// ----
	{
		Segment seg = (Segment) m_name2prim.get(segName);
		return seg.getPointName(index);
	}
	
	/**
	 * Returns the location of the given point.
	 * @param pntName The point name.
	 * @param dst If <code>dst != null</code> then <code>dst</code> is used to store the result. 
	 * Else a new <code>Point2D</code> will be created.
	 * @return The location of the given point.
	 */
	public Point2D getSegmentPointLocation(int pntName, Point2D dst)
	// ----
	{
		if (dst == null)
			dst = new Point2D.Double();
		
		// The caller receives the coordinates in dst, never the stored point.
		dst.setLocation(m_pnts.get(pntName));
        return dst;
	}

	/**
	 * Sets the location of an 'internal' segment point.
	 * @param pntName The point name.
	 * @param p The new location of the point
	 */
	public void setSegmentPointLocation(int pntName, Point2D p)
	// ----
	{
		Point2D pnt = m_pnts.get(pntName);
		// Updated in place: the owning segment reads the same object, so nothing has to be
		// re-registered.
		pnt.setLocation(p);
	}
	
	/**
	 * Returns whether a point is a 'internal' point in one of the segments or not. 
	 * @param pntName The name of the point that is checked.
	 * @return The test result; <code>true</code> when <code>pntName</code>
	 * is 'internal' point of one of the segments, <code>false</code> otherwise.
	 */
	public boolean containsSegmentPoint(int pntName)
	// ----
	{
      // Linear in the number of segments. Vertex point names share m_pnts but are never reported
      // here.
      int nSegs = this.getSegmentCount();		// Number of segments
      for(int iSeg = 0; iSeg<nSegs; iSeg++)
      {
    	  int segName = this.getSegmentName(iSeg);		// Current segment name
	      int nPnts = this.getSegmentPointCount(segName);		// Number of points in the current segment
	      for(int iPnt = 0; iPnt < nPnts; iPnt++)
	      {
	    	  if(pntName == this.getSegmentPointName(segName,iPnt))
	    		  return true;
	      }
      }
      
      return false;
	}

	/**
	 * Returns the segment name of the segment to which a 'internal' segment point belongs. Every 'internal' 
	 * segment point belongs to only one segment.
	 * @param pntName The point name.
	 * @return The segment name of the segment in which <code>pntName</code> is an 'internal' point;
	 * <code>-1</code> when <code>pntName</code> is not an 'internal' segment point.
	 */
	public int getSegmentOfSegmentPoint(int pntName)
	// ----
	{
      int nSegs = this.getSegmentCount();		// Number of segments
      for(int iSeg = 0; iSeg<nSegs; iSeg++)
      {
    	  int segName = this.getSegmentName(iSeg);		// Current segment name
	      int nPnts = this.getSegmentPointCount(segName);		// Number of points in the current segment
	      for(int iPnt = 0; iPnt < nPnts; iPnt++)
	      {
	    	  if(pntName == this.getSegmentPointName(segName,iPnt))
	    		  return segName;
	      }
      }
      
      return -1;
	}
	
	//------------------------------------------------------------------------------
	//							Other utilities
	//------------------------------------------------------------------------------

	/**
	 * Transforms all points of the path (vertices, control points and arc points) according to the specified <code>AffineTransform</code>.
	 * Each point is replaced by a new transformed point object.
	 * @param at The affine transform to be applied to the coordinates. 
	 */
    public void transformBy(AffineTransform at)
	// ---
	{
      // Replacing the value of an existing key is not a structural change, so putting while
      // iterating the key set does not fail. Close vertices own no point and follow their sub path
      // start.
      Set<Integer> keySet =  m_pnts.keySet();
	  Iterator<Integer> it = keySet.iterator();
	  while (it.hasNext()) 
	  {
		int i = it.next();							// Key
		Point2D p = m_pnts.get(i);	// Value of key
		Point2D pt = new Point2D.Double();
		at.transform(p, pt);
		m_pnts.put(i, pt);
	  }
	}
	

	/**
	 * Writes the state of <code>this</code> Path2D to an ObjectOutputStream. 
	 * The non-transient fields are written by default serialization, followed by the points.
	 * @param out The <code>ObjectOutputStream</code> used to write the state.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	// ---
	{
		// Writes m_path and the scalar fields; the transient maps are skipped.
		out.defaultWriteObject();
		
		// m_pnts
	    int size = m_pnts.size();				// Map size
	    // Stream layout after the defaults: the entry count, then for each point its int name and
	    // x, y as doubles. readObject reads exactly this sequence, and every point comes back as
	    // Point2D.Double.
	    out.writeInt(size);						// Map size
	    Set<Integer> keySet =  m_pnts.keySet();
	    Iterator<Integer> it = keySet.iterator();
		  while (it.hasNext()) 
		  {
			int name = it.next();							// Key
			out.writeInt(name);
			Point2D p = m_pnts.get(name);	// Value of key
			out.writeDouble(p.getX());
			out.writeDouble(p.getY());
		  }
	}

	/**
	 * Recreates a Path2D from an ObjectInputStream.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	// ---
	{
		// Call defaultReadObject first; this will read m_path and the other non-transient fields.

		in.defaultReadObject();
		
		// -------------------------------------------------------------
		// Take care of duplicate names.
		// If a primitive name is duplicated, the second primitive will be renamed.

	    // Check whether there are duplicate names of the primitives (should not be the case)
	    Map<Integer, Primitive> prmNameMap = new HashMap<Integer, Primitive>();	// Temporary set to check the primitive names
	    int n = m_path.size();					// Number of primitives

	    for (int i = 0; i < n; i++)				// Loop through primitives
		{
	    	Primitive prm = m_path.get(i);	// Primitive

	    	// Rename double names (very rare). The same prim will be listed twice
	    	int prmName = prm.getPrimitiveName();
	    	// A repeated name is replaced by a fresh one from m_num, which default serialization
	    	// has already restored. This keeps the name maps rebuilt below one-to-one.
	    	if (prmNameMap.containsKey(prmName)) 
	    	{
	    		System.out.println("Path2D.readObject(): name problem fixed.");
	    		prmName = (int) m_num++;
	    		prm.setPrimitiveName(prmName);
	    	}
	    	prmNameMap.put(prmName, prm);		// Add primitive to temporary set
		}
	    
		// -------------------------------------------------------------
		// m_pnts
		
		m_pnts = new HashMap<Integer, Point2D>();	// Map with points

		// Read the points
		int size = in.readInt();				// Map size
		// Reads the count, then name, x, y per point, as writeObject wrote them.
		for (int i = 0; i < size; i++) 
		{
			int name = in.readInt();			// Key
			Point2D p = new Point2D.Double(in.readDouble(), in.readDouble());	// Value of key
			m_pnts.put(name, p);
		}
		
		// -------------------------------------------------------------
		// m_name2prim
		// m_prim2name

		m_name2prim = new HashMap<Integer, Primitive>();
		// Field initializers do not run during deserialization, so the transient maps stay null
		// until they are recreated here from the primitives' own names.
		m_prim2name = new HashMap<Primitive, Integer>();

		// Restore name mappings of vertices and segments
		for (int i = 0; i < m_path.size(); i++) 
		{
			Primitive obj = m_path.get(i);	// Vertex or Segment
			int name = obj.getPrimitiveName();					// Vertex or segment name
			
			// Sub-version 0 data gets a fresh name from m_num for every primitive.
			if (m_subVersion == 0) 
			{
				name = (int) m_num++;
				obj.setPrimitiveName(name);
			}
			m_name2prim.put(name, obj);
			m_prim2name.put(obj, name);
		}

		// Evolve segments when necessary
		n = m_path.size();					// Number of primitives
		// This must follow the rebuild of m_pnts and the name maps: evolve reads points, and close
		// vertices resolve their point through the path.
		for (int i = 1; i < n; i+=2)		// Loop through segments
		{
			Segment seg = (Segment) m_path.get(i);	// Segment
			seg.evolve((Vertex) m_path.get(i - 1), (Vertex) m_path.get(i + 1));
		}

		// Now saved as version 1
		m_subVersion = 1;
	}

	/**
	 * Dump of the internal fields of the Path2D to System.
	 */
	protected void _dump()
	// ----
	{
		System.out.println("m_path");
		Iterator<Primitive> it = m_path.iterator();	// Iterate m_path
		while (it.hasNext()) 
		{
			System.out.println("  " + it.next());
		}

		System.out.println("m_pnts");
		Set<Integer> set = m_pnts.keySet();
		Iterator<Integer> iit = set.iterator();		// Iterate m_pnts
		while (iit.hasNext()) 
		{
			int key = iit.next();
			Point2D pnt = m_pnts.get(key);
			System.out.println("  " + key + " -> " + pnt);
		}

		System.out.println("m_name2prim");
		set = m_name2prim.keySet();
		iit = set.iterator();						// Iterate m_name2prim
		while (iit.hasNext()) 
		{
			int key = iit.next();
			Object obj = m_name2prim.get(key);
			System.out.println("  " + key + " -> " + obj);
		}

		System.out.println("m_prim2name");
		Set<Primitive> objSet = m_prim2name.keySet();
		Iterator<Primitive> oit = objSet.iterator();	// Iterate m_prim2name
		while (oit.hasNext()) 
		{
			Primitive key = oit.next();
			int val = m_prim2name.get(key);
			System.out.println("  " + val + " <- " + key);
		}

		System.out.println("m_num = " + m_num);
	}

	//------------------------------------------------------------------------------
	//						Clone
	//------------------------------------------------------------------------------
	
	/** 
	 * Creates and returns a copy of this path. The points are copied; the vertices and segments 
	 * are recreated with the same names.
	 * 
	 * @return A clone of this object.
	 */
	@Override
	public Object clone()
	// ----
	{
		// Primitives are inner objects that register in the maps of the path creating them, hence
		// clone.new below. Their constructors draw temporary names from clone.m_num, and those are
		// replaced further down.
		Path2D clone = new Path2D();

		// Clone points
		clone.m_pnts = new HashMap<Integer, Point2D>();
		Iterator<Integer> kit = m_pnts.keySet().iterator();
		while (kit.hasNext()) 
		{
			int key = kit.next();
			// Points are deep copied, so editing one path never moves the other.
			clone.m_pnts.put(key, (Point2D) m_pnts.get(key).clone());
		}

		// Clone path, new names are the same
		clone.m_path = new ArrayList<Primitive>();
		for (int i = 0; i < m_path.size(); i++) 
		{
			Object el = m_path.get(i);
			if (el instanceof Vertex) 
			{
				Vertex vtx = (Vertex) el;
				// Keeps the point name, including -1 for a close vertex.
				clone.m_path.add(clone.new Vertex((int) vtx.m_name));
			} 
			else if (el instanceof Segment) 
			{
				Segment orgSeg = (Segment) el;
				switch (orgSeg.getType()) 
				{
				case SEG_ARCTO:
					clone.m_path.add(clone.new ArcSegment(((ArcSegment) el).getArcPtName()));
					break;
				case SEG_QUADTO:
					clone.m_path.add(clone.new QuadSegment(((QuadSegment) el).getCtrlPtName()));
					break;
				case SEG_CUBICTO:
					clone.m_path.add(clone.new CubicSegment(((CubicSegment) el).getCtrlP1Name(),
							((CubicSegment) el).getCtrlP2Name()));
					break;
				case SEG_MOVETO:
					clone.m_path.add(clone.new MoveSegment());
					break;
				case SEG_LINETO:
					clone.m_path.add(clone.new LineSegment());
					break;
				case SEG_CLOSE:
					clone.m_path.add(clone.new CloseSegment());
					break;
				default:
					throw new IllegalPathStateException();	// Create segment was not possible
				}
			} 
			else 
			{
				throw new IllegalStateException();
			}
		}
		
		// Clone names
		clone.m_num = m_num;
		clone.m_eps = m_eps;
		clone.m_autoCleaning = m_autoCleaning;
		clone.m_subVersion = m_subVersion;

		// Clone hashmaps and names of vertices and segments
		clone.m_name2prim.clear();
		// Clearing drops the temporary names, and each primitive of the clone then takes the name
		// of the original at the same index. m_num is copied after the constructors ran, so names
		// the clone draws later do not collide with the copied ones.
		clone.m_prim2name.clear();
		for (int i = 0; i < clone.m_path.size(); i++) 
		{
			Object src = m_path.get(i); // Always Vertex/Segment
			// Both lists have the same length and order, so index i pairs each original with its
			// copy.
			int name = m_prim2name.get(src);
			Primitive dst = clone.m_path.get(i);	  // Vertex/Segment

			dst.setPrimitiveName(name);
			clone.m_name2prim.put(name, dst);
			clone.m_prim2name.put(dst, name);
		}

		return clone;
	}

	//------------------------------------------------------------------------------
	//								Iteration
	//------------------------------------------------------------------------------
	
	/**
	 * Gets an iterator to iterate the path. The segment points and vertices
	 * are iterated (Segment endpoint == vertex I(i+1)).
	 */
	public Path2DIterator getIterator()
	// ----
	{
		return new Path2DIterator();
	}
	
	/**
	 * Iterates the path.
	 */
	public class Path2DIterator
	{
		/**
		 * -1 stands for the start vertex. After that, pos is the index of the current segment and
		 * advances by 2.
		 */
		private int pos = -1;
		private boolean done = false;

		// ---
		public void next()
		// ---
		{
			pos += 2;
			// Done once pos passes the last segment. On a lone start vertex the first next()
			// already ends the iteration.
			if (m_path.size() <= pos)
				done = true;
		}
		
		// ---
		public boolean isDone()
		// ---
		{
			return done;
		}

		// ---
		public int currentSegment(double[] crds)
		// ---
		{
			// A null crds is replaced by a local array, so the caller only gets the type back.
			if (crds == null)
				crds = new double[6]; // Only six necessary
			// Coordinates omit the segment start, as in java.awt PathIterator. Move and line give
			// the end; quad gives control then end; cubic gives both controls then end; arc gives
			// arc point then end; close gives none. The codes are this class's SEG_* values:
			// SEG_ARCTO (4) equals PathIterator.SEG_CLOSE, so they must not be passed on as
			// java.awt codes.
			if (pos == -1) 
			{
				// Get the start point
				Point2D pt = ((Vertex) m_path.get(0)).getPoint(); // Start point
				
				crds[0] = pt.getX();
				crds[1] = pt.getY();
				return SEG_MOVETO;
			} 
			else 
			{
				Segment cs = (Segment) m_path.get(pos); // Current segment
				Point2D pt = ((Vertex) m_path.get(pos + 1)).getPoint();

				switch (cs.getType())
				{
				case SEG_MOVETO:
					crds[0] = pt.getX();
					crds[1] = pt.getY();
					return SEG_MOVETO;
					
				case SEG_LINETO:
					crds[0] = pt.getX();
					crds[1] = pt.getY();
					return SEG_LINETO;
					
				case SEG_QUADTO:
				{
					int name = ((QuadSegment) cs).getCtrlPtName();
					Point2D cp = m_pnts.get(name);
					crds[0] = cp.getX();
					crds[1] = cp.getY();
					crds[2] = pt.getX();
					crds[3] = pt.getY();
					return SEG_QUADTO;
				}
				case SEG_CUBICTO:
				{
					int name1 = ((CubicSegment) cs).getCtrlP1Name();
					int name2 = ((CubicSegment) cs).getCtrlP2Name();
					Point2D cp1 = m_pnts.get(name1);
					Point2D cp2 = m_pnts.get(name2);
					crds[0] = cp1.getX();
					crds[1] = cp1.getY();
					crds[2] = cp2.getX();
					crds[3] = cp2.getY();
					crds[4] = pt.getX();
					crds[5] = pt.getY();
					return SEG_CUBICTO;
				}
				case SEG_ARCTO:
				{
					int name3 = ((ArcSegment) cs).getArcPtName();
					Point2D cp3 = m_pnts.get(name3);
					crds[0] = cp3.getX();
					crds[1] = cp3.getY();
					crds[2] = pt.getX();
					crds[3] = pt.getY();
					return SEG_ARCTO;
				}
				case SEG_CLOSE:
					return SEG_CLOSE;
				default:
					throw new IllegalPathStateException();			
				}
			}
		}
		
		/**
		 * Gets the segment point. If the current segment
		 * is a 'move' or a close segment, <code>null</code> is returned.
		 * 
		 * @param dst If <code>dst != null</code> then <code>dst</code> is used to store the result.
		 * @return The segment point. Null for move/close segments and for the start point.
		 */
		public Point2D getSegmentPoint(Point2D dst)
		// ---
		{
			if (pos == -1)
				return null; 
			if (dst == null)
				dst = new Point2D.Double();

			double[] crds = new double[6];
			int segType = currentSegment(crds);
			// pos - 1 is the start vertex of the current segment.
			Point2D sp = ((Vertex)m_path.get(pos-1)).getPoint();
			switch (segType)
			{
			case SEG_MOVETO:
				return null;
				
			case SEG_LINETO:
			case SEG_ARCTO:
				dst.setLocation(0.5*(sp.getX() + crds[0]), 0.5*(sp.getY() + crds[1]));
				return dst;
				
			// This is the midpoint between the start and the segment's end, which is not generally
			// on the curve.
			case SEG_QUADTO:
				dst.setLocation(0.5*(sp.getX() + crds[2]), 0.5*(sp.getY() + crds[3]));
				return dst;
				
			case SEG_CUBICTO:
				dst.setLocation(0.5*(sp.getX() + crds[4]), 0.5*(sp.getY() + crds[5]));
				return dst;
				
			case SEG_CLOSE:
				return null;
				
			default:
				throw new IllegalPathStateException();			
			}
		}
	}

	//------------------------------------------------------------------------------
	//							Internal classes
	//------------------------------------------------------------------------------

	/**
	 * Interface for primitives.
	 *
	 */
	private interface Primitive extends Serializable
	{
		/**
		 * Removes the references of this primitive from the path administration.
		 */
		public void destruct();
		/**
		 * Sets the primitive name.
		 * @param name The new name.
		 */
		public void setPrimitiveName(int name);
		/**
		 * Returns the primitive name.
		 * @return The primitive name.
		 */
		public int getPrimitiveName();
	}

	/**
	 * Interface for segments.
	 */
	public interface Segment extends Primitive
	{
		/**
		 * Returns the segment type.
		 * @return One of the <code>SEG_*</code> types.
		 */
		public int getType();
		/**
		 * Returns segment data.
		 * @param start The starting vertex of this segment.
		 * @param end The ending vertex of this segment.
		 * @param crds The information of this segment will be set in this array.
		 * @return The segment type, one of <code>SEG_*</code>.
		 */
		public int getSegment(Vertex start, Vertex end, double[] crds);
		/**
		 * Sets the segment data.
		 * @param start The starting vertex of this segment.
		 * @param end The ending vertex of this segment.
		 * @param crds The information of this segment will be read from this array.
		 */
		public void setSegment(Vertex start, Vertex end, double[] crds);
		/**
		 * Returns the number of 'internal' points in the segment (all defining points of a segment except the vertices) 
		 * @return The number of 'internal' points of the segment; <code>0</code> when none.
		 */
		public int getPointCount();
		/**
		 * Returns the name of the requested 'internal' point of the segment (all defining points of a segment except the vertices) 
		 * @param index The index of the 'internal' point.
		 * @return The name of the 'internal' point.
		 */
		public int getPointName(int index);
		/**
		 * Returns a point on the segment. The resulting point is approximately the 'center' point of the segment, either using 
		 * arithmetic averaging of the begin/endpoint positions if the segment has no 'internal' point (e.g. line segment) 
		 * or using geometric reasoning.
		 * @param start The starting vertex of this segment.
		 * @param end The ending vertex of this segment.
		 * @param dst The destination point, may be <code>null</code>.
		 * @return The point on the segment. <code>If (dst != null), then the same reference else a new point.</code>
		 */
		public Point2D getPointOnSegment(Vertex start, Vertex end, Point2D dst);
		/**
		 * Returns a representative location of the segment.
		 * @param start The starting vertex of this segment.
		 * @param end The ending vertex of this segment.
		 * @param dst The destination point, may be <code>null</code>.
		 * @return The representative location. <code>If (dst != null), then the same reference else a new point.</code>
		 */
		public Point2D getRepresentativeLocation(Vertex start, Vertex end, Point2D dst);
		/**
		 * Returns the shape of the segment.
		 * @param start The starting vertex of this segment.
		 * @param end The ending vertex of this segment.
		 * @return The shape of the segment. Returns <code>null</code> for move segments.
		 */
		public Shape getShape(Vertex start, Vertex end);
		/**
		 * Returns the length of the segment.
		 * @param start The starting vertex of this segment.
		 * @param end The ending vertex of this segment.
		 * @return The length of the segment. (0 for 'moveTo').
		 */
		public double length(Vertex start, Vertex end);
		/**
		 * Calculates the area of the segment. Assuming a close vertex from/to start/end vertex.
		 * @param start The starting vertex of this segment.
		 * @param end The ending vertex of this segment.
		 * @return The signed area of the segment.
		 */
		public double area(Vertex start, Vertex end);
		
		/**
		 * Converts segment data read in an older format, when necessary.
		 * @param start The starting vertex of this segment.
		 * @param end The ending vertex of this segment.
		 */
		public void evolve(Vertex start, Vertex end);
	}

	/**
	 * Class implementing a vertex (i.e. segment limiting point).
	 */
	private class Vertex implements Primitive
	{
		/**
		 * Vertex is an inner class, so serializing it also writes its enclosing Path2D.
		 */
		private static final long serialVersionUID = 0L;
		/**
		 * The associated point. 
		 */
		private long m_name;
		/**
		 * The vertex name.
		 */
		private int m_vertexName;

		/**
		 * Creates a new vertex.
		 * @param name The associated point.
		 */
		public Vertex(int name)
		// ---
		{
			// -1 is allowed and marks a close vertex; smaller values are rejected.
			if (name < -1)
				throw new IllegalArgumentException();
			m_name = name;
			// The current m_num is the vertex name. It is incremented only once, in the last put,
			// so all three uses carry the same name.
			m_vertexName = (int)m_num;
			m_name2prim.put((int)m_num, this);
			m_prim2name.put(this, (int)m_num++);
		}
		
		/**
		 * Gets the point referred by this vertex.
		 * @return The point of this vertex.
		 */
		public Point2D getPoint()
		// ---
		{
			// A close vertex reads the point of its sub path start, so both share one object.
			return m_pnts.get(this.getPointName());
		}

		/**
		 * Sets the point of this vertex. Note that when the 'point'
		 * object is also referred by other vertices/segments, this point is
		 * changed too.
		 * 
		 * @param pnt The new point of the vertex.
		 */
		public void setPoint(Point2D pnt)
		// ---
		{
			setPoint(pnt.getX(), pnt.getY());
		}

		/**
		 * Sets the point of this vertex. Note that when the 'point'
		 * object is also referred by other vertices/segments, this point is
		 * changed too. Close vertices are not changed.
		 * 
		 * @param x The new x-coordinate of the vertex.
		 * @param y The new y-coordinate of the vertex.
		 */
		public void setPoint(double x, double y)
		// ---
		{
			// Close vertices are skipped silently; their location is that of the sub path start.
			if (!isCloseVertex()) 
			{
				Point2D p = m_pnts.get(this.getPointName());
				p.setLocation(x, y);
			}
		}
		
		/**
		 * Sets the point name of this vertex. Care must be taken when the new point name is already in use.
		 * 
		 * @param name The new point name.
		 */
		public void setPointName(int name)
		// ---
		{
			if (name < -1)
				throw new IllegalArgumentException();
			m_name = name;
		}
		
		/**
		 * Returns the name of the point.
		 * 
		 * @return The name of the point.
		 */
		public int getPointName()
		// ---
		{
			if (this.isCloseVertex())
			{
				// Find start of the close loop
				Vertex vtx = _startOfLoop(this);
				// Resolved on every call through _startOfLoop, which is a linear scan of the path.
				return (int)vtx.m_name;
			}
			else
			{
				return (int)this.m_name;
			}
		}
	
		@Override
		public void setPrimitiveName(int name)
		// ----
		{
			m_vertexName = name;
		}
		
		@Override
		public int getPrimitiveName()
		// ----
		{
			return m_vertexName;
		}
		

		/**
		 * A close vertex owns no point, so nothing is removed from m_pnts. destruct must run while
		 * the vertex is still registered, otherwise unboxing the missing name throws
		 * NullPointerException.
		 */
		@Override
		public void destruct()
		// ---
		{
			// Remove point reference
			if (!isCloseVertex())
				m_pnts.remove(this.getPointName());

			// Vertex
			m_name = 0;

			// Remove hashmap entries
			int name = m_prim2name.get(this);
			m_name2prim.remove(name);
			m_prim2name.remove(this);
		}

		/**
		 * Returns whether this vertex is a close vertex.
		 * 
		 * @return <code>true</code> for a close vertex, <code>false</code> otherwise.
		 */
		public boolean isCloseVertex()
		// ---
		{
			if (m_name == -1)
				return true;
			else
				return false;
		}
		
		/**
		 * Makes or reverses a close vertex. Note that the old point of the vertex is lost when it is made a close vertex.
		 * 
		 * @param close <code>true</code> to make this a close vertex (point name -1),
		 * <code>false</code> to give a close vertex its own point again, at its current location.
		 */
		public void toCloseVertex(boolean close)
		// ----
		{
			if (close)
			{
				// Make close vertex
				if (m_name != -1)
				{
					// The point is dropped, and afterwards the vertex reads its sub path start's
					// point.
					m_pnts.remove((int) m_name);			// Remove point resource
					m_name = -1;
				}
			}
			else
			{
				// Make regular vertex
				if (m_name == -1)
				{
					// m_name is still -1 here, so this reads the sub path start. The vertex gets a
					// fresh copy at that location instead of sharing the start's point, and a
					// missing point falls back to (0, 0).
					Point2D p = this.getPoint();				// Current point
					if (p == null)
						p = new Point2D.Double();
					m_name = addPoint(new Point2D.Double(p.getX(), p.getY()));	// Add new point reference
				}
			}
		}
		
		@Override
		public String toString()
		// ---
		{
			Point2D pnt= this.getPoint();
			if (pnt == null)
				return (isCloseVertex() ? "Close Vertex:[" :  "Vertex:[") + "null]";
			else
				return (isCloseVertex() ? "Close:[" :  "Vertex:[") 
					+ Geo2D.formatCoordinate(pnt.getX()) 
					+ ", " 
					+ Geo2D.formatCoordinate(pnt.getY()) 
					+ "]";
		}
	}
	
	//------------------------------------------------------------------------------
	//							Private classes
	//------------------------------------------------------------------------------

	/**
	 * Implements a move segment.
	 *
	 */
	private class MoveSegment implements Segment
	{
		private static final long serialVersionUID = 0L;
		
		/**
		 * The associated segment name.
		 */
		private int m_segmentName;
		
		/**
		 * Creates a new move segment.
		 */
		public MoveSegment()
		// ---
		{
			// Draws a new name. The int constructor serves callers that keep an existing name,
			// such as setSegment.
			this((int) m_num++);
		}
		
		/**
		 * Creates a new move segment.
		 * @param segName The segment name.
		 */
		public MoveSegment(int segName)
		// ---
		{
			m_segmentName = segName;
			m_name2prim.put(segName, this);
			m_prim2name.put(this, segName);
		}

		@Override
		public int getType()
		// ---
		{
			return SEG_MOVETO;
		}
		
		@Override
		public int getSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			// Vertex coordinates
			Point2D p = start.getPoint();
			crds[0] = p.getX();
			crds[1] = p.getY();
			p = end.getPoint();
			crds[2] = p.getX();
			crds[3] = p.getY();

			return SEG_MOVETO;
		}
		
		@Override
		public void setSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			// Both vertices get their own point first; otherwise setPoint would ignore a close
			// vertex and the coordinates in crds would be lost.
			start.toCloseVertex(false);
			end.toCloseVertex(false);
			start.setPoint(crds[0], crds[1]);
			end.setPoint(crds[2], crds[3]);
		}
		
		@Override
		public int getPointCount()
		// ---
		{
			return 0;
		}

		@Override
		public int getPointName(int index)
		// ---
		{
			throw new IllegalArgumentException();
		}
		
		@Override
		public Point2D getPointOnSegment(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			if (dst == null)
				dst = new Point2D.Double();

			Point2D sp = start.getPoint();
			Point2D ep = end.getPoint();
			dst.setLocation(0.5*(sp.getX() + ep.getX()), 0.5*(sp.getY() + ep.getY()));
			return dst;
		}

		@Override
		public Point2D getRepresentativeLocation(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			return getPointOnSegment(start, end, dst);
		}

		@Override
		public Shape getShape(Vertex start, Vertex end)
		// ---
		{
			// The path's getShape handles moves itself and never asks a move for its shape.
			return null;
		}
		
		@Override
		public double length(Vertex start, Vertex end)
		// ---
		{
			return 0;
		}

		@Override
		public double area(Vertex start, Vertex end)
		// ---
		{
			return 0;
		}

		@Override
		public void destruct()
		// ---
		{
			// Remove reference
			int name = m_prim2name.get(this);
			// A move owns no points, so only its name entries go.
			m_name2prim.remove(name);
			m_prim2name.remove(this);
		}
		
		@Override
		public void evolve(Vertex sp, Vertex ep)
		// ----
		{
		}

		@Override
		public void setPrimitiveName(int name)
		// ----
		{
			m_segmentName = name;
		}
		
		@Override
		public int getPrimitiveName()
		// ----
		{
			return m_segmentName;
		}

		@Override
		public String toString()
		// ----
		{
			return "Segment.MOVETO";
		}
	}
	
	/**
	 * Implements a straight line segment.
	 */
	private class LineSegment implements Segment
	{
		private static final long serialVersionUID = 0L;
		
		/**
		 * The associated segment name.
		 */
		private int m_segmentName;
		
		/**
		 * Creates a new line segment.
		 */
		public LineSegment()
		// ---
		{
			this((int) m_num++);
		}
		
		/**
		 * Creates a new line segment with a give name.
		 * @param segName The segment name.
		 */
		public LineSegment(int segName)
		// ---
		{
			m_segmentName = segName;
			m_name2prim.put(segName, this);
			m_prim2name.put(this, segName);
		}

		@Override
		public int getType()
		// ---
		{
			return SEG_LINETO;
		}
		
		@Override
		public int getSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			// Vertex coordinates
			Point2D p = start.getPoint();
			crds[0] = p.getX();
			crds[1] = p.getY();
			p = end.getPoint();
			crds[2] = p.getX();
			crds[3] = p.getY();

			return SEG_LINETO;
		}

		@Override
		public void setSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			// As in MoveSegment.setSegment, a close vertex at either end becomes regular so that
			// the coordinates take effect.
			start.toCloseVertex(false);
			end.toCloseVertex(false);
			start.setPoint(crds[0], crds[1]);
			end.setPoint(crds[2], crds[3]);
		}
		
		@Override
		public int getPointCount()
		// ---
		{
			return 0;
		}

		@Override
		public int getPointName(int index)
		// ---
		{
			throw new IllegalArgumentException();
		}
		
		@Override
		public Point2D getPointOnSegment(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			if (dst == null)
				dst = new Point2D.Double();

			Point2D sp = start.getPoint();
			Point2D ep = end.getPoint();
			dst.setLocation(0.5*(sp.getX() + ep.getX()), 0.5*(sp.getY() + ep.getY()));
			return dst;
		}

		@Override
		public Point2D getRepresentativeLocation(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			return getPointOnSegment(start, end, dst);
		}

		@Override
		public Shape getShape(Vertex start, Vertex end)
		// ---
		{
			return new Line2D.Double(start.getPoint(), end.getPoint());
		}
		
		@Override
		public double length(Vertex start, Vertex end)
		// ---
		{
			return Geo2D.distance(start.getPoint(), end.getPoint());
		}

		@Override
		public double area(Vertex start, Vertex end)
		// ---
		{
			return Geo2D.area(new Line2D.Double(start.getPoint(), end.getPoint()));
		}

		@Override
		public void setPrimitiveName(int name)
		// ----
		{
			m_segmentName = name;
		}
		
		@Override
		public int getPrimitiveName()
		// ----
		{
			return m_segmentName;
		}

		@Override
		public void destruct()
		// ---
		{
			// Remove reference
			int name = m_prim2name.get(this);
			m_name2prim.remove(name);
			m_prim2name.remove(this);
		}

		@Override
		public void evolve(Vertex sp, Vertex ep)
		// ----
		{
		}

		@Override
		public String toString()
		// ----
		{
			return "Segment.LINETO";
		}
	}
	
	/**
	 * Implements a quad curve segment.
	 */
	private class QuadSegment implements Segment
	{
		private static final long serialVersionUID = 0L;
		
		private long m_cp;			// Control point for quad curve. m_cp == name m_pnts.
		
		/**
		 * The associated segment name.
		 */
		private int m_segmentName;

		/**
		 * Creates a new quad segment.
		 * @param name The associated control point.
		 */
		public QuadSegment(int name)
		// ---
		{
			this((int) m_num++, name);
		}

		/**
		 * Creates a new quad segment.
		 * @param segName The segment name.
		 * @param name The associated control point.
		 */
		public QuadSegment(int segName, int name)
		// ---
		{
			m_cp = name;
			m_segmentName = segName;
			m_name2prim.put(segName, this);
			m_prim2name.put(this, segName);
		}

		@Override
		public int getType()
		// ---
		{
			return SEG_QUADTO;
		}

		/**
		 * Gets the name of the control point for this quad curve segment.
		 * A control point is a point that controlls the way of the curve.
		 * @return The ctrl point name.
		 */
		public int getCtrlPtName()
		// ---
		{
			return (int) m_cp;
		}
		
		@Override
		public int getSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			// Vertex coordinates
			Point2D p = start.getPoint();
			crds[0] = p.getX();
			crds[1] = p.getY();
			p = m_pnts.get(this.getCtrlPtName());
			crds[2] = p.getX();
			crds[3] = p.getY();
			p = end.getPoint();
			crds[4] = p.getX();
			crds[5] = p.getY();

			return SEG_QUADTO;
		}

		@Override
		public void setSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			start.toCloseVertex(false);
			end.toCloseVertex(false);
			start.setPoint(crds[0], crds[1]);
			Point2D p = m_pnts.get((int)m_cp);
			p.setLocation(crds[2], crds[3]);
			end.setPoint(crds[4], crds[5]);
		}
		
		@Override
		public int getPointCount()
		// ---
		{
			return 1;
		}

		@Override
		public int getPointName(int index)
		// ---
		{
			return getCtrlPtName();
		}
		
		@Override
		public Point2D getPointOnSegment(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			if (dst == null)
				dst = new Point2D.Double();
			
			double[] crds = new double[16];
			getSegment(start, end, crds);
			// subdivide writes the left half at offset 6 (indexes 6..11) and the right half at
			// offset 10 (10..15). They overlap at 10..11, the shared split point at parameter 0.5,
			// hence 16 slots.
			QuadCurve2D.subdivide(crds, 0, crds, 6, crds, 10);
			dst.setLocation(crds[10], crds[11]);
			return dst;
		}

		@Override
		public Point2D getRepresentativeLocation(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			return getPointOnSegment(start, end, dst);
		}

		@Override
		public Shape getShape(Vertex start, Vertex end)
		// ---
		{
			Point2D p = m_pnts.get((int)m_cp);	// Control point
			return new QuadCurve2D.Double(start.getPoint().getX(), start.getPoint().getY(), p.getX(), p.getY(),
									end.getPoint().getX(), end.getPoint().getY());
		}
		
		@Override
		public double length(Vertex start, Vertex end)
		// ---
		{
			return Geo2D.length((QuadCurve2D) getShape(start, end));
		}

		@Override
		public double area(Vertex start, Vertex end)
		// ---
		{
			return Geo2D.area((QuadCurve2D) getShape(start, end));
		}

		@Override
		public void setPrimitiveName(int name)
		// ----
		{
			m_segmentName = name;
		}
		
		@Override
		public int getPrimitiveName()
		// ----
		{
			return m_segmentName;
		}

		@Override
		public void destruct()
		// ---
		{
			// Control point
			m_pnts.remove(this.getCtrlPtName());
			m_cp = 0;

			// Remove hashmap entries
			int name = m_prim2name.get(this);
			m_name2prim.remove(name);
			m_prim2name.remove(this);
		}
		
		@Override
		public void evolve(Vertex sp, Vertex ep)
		// ----
		{
		}

		@Override
		public String toString()
		// ----
		{
			Point2D p = m_pnts.get((int)m_cp);
			return "Segment.QUADTO:["
			+ Geo2D.formatCoordinate(p.getX()) + ", " + Geo2D.formatCoordinate(p.getY())
			+ "]";
		}
	}

	/**
	 * Implements a cubic curve segment.
	 *
	 */
	private class CubicSegment implements Segment
	{
		private static final long serialVersionUID = 0L;
		
		/**
		 * The associated segment name.
		 */
		private int m_segmentName;
		
		private long m_cp1;			// Control point 1 for cubic curve. m_cp == name m_pnts.
		private long m_cp2;			// Control point 2 for cubic curve. m_cp == name m_pnts.

		/**
		 * Creates a new cubic segment.
		 * @param name1 The first control point.
		 * @param name2 The second control point
		 */
		public CubicSegment(int name1, int name2)
		// ---
		{
			this((int) m_num++, name1, name2);
		}

		/**
		 * Creates a new cubic segment.
		 * @param segName The segment name.
		 * @param name1 The first control point.
		 * @param name2 The second control point
		 */
		public CubicSegment(int segName, int name1, int name2)
		// ---
		{
			m_cp1 = name1;
			m_cp2 = name2;
			m_segmentName = segName;
			m_name2prim.put(segName, this);
			m_prim2name.put(this, segName);
		}

		@Override
		public int getType()
		// ---
		{
			return SEG_CUBICTO;
		}

		/**
		 * Gets the name of the first control point for this cubic curve segment.
		 * A control point is a point that controlls the way of the curve.
		 * @return The ctrl point name.
		 */
		public int getCtrlP1Name()
		// ---
		{
			return (int) m_cp1;
		}

		/**
		 * Gets the name of the second control point for this cubic curve segment.
		 * A control point is a point that controlls the way of the curve.
		 * @return The ctrl point name.
		 */
		public int getCtrlP2Name()
		// ---
		{
			return (int) m_cp2;
		}

		@Override
		public int getSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			// Vertex coordinates
			Point2D p = start.getPoint();
			crds[0] = p.getX();
			crds[1] = p.getY();
			p = m_pnts.get(this.getCtrlP1Name());
			crds[2] = p.getX();
			crds[3] = p.getY();
			p = m_pnts.get(this.getCtrlP2Name());
			crds[4] = p.getX();
			crds[5] = p.getY();
			p = end.getPoint();
			crds[6] = p.getX();
			crds[7] = p.getY();
			
			return SEG_CUBICTO;
		}

		@Override
		public void setSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			start.toCloseVertex(false);
			end.toCloseVertex(false);
			start.setPoint(crds[0], crds[1]);
			Point2D p = m_pnts.get((int)m_cp1);
			p.setLocation(crds[2], crds[3]);
			p = m_pnts.get((int)m_cp2);
			p.setLocation(crds[4], crds[5]);
			end.setPoint(crds[6], crds[7]);
		}
		
		@Override
		public int getPointCount()
		// ---
		{
			return 2;
		}

		@Override
		public int getPointName(int index)
		// ---
		{
			switch (index)
			{
			case 0:
				return getCtrlP1Name();
				
			case 1:
				return getCtrlP2Name();
				
			default:
				throw new IllegalArgumentException();
			}
		}
		
		@Override
		public Point2D getPointOnSegment(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			if (dst == null)
				dst = new Point2D.Double();
		
			double[] crds = new double[24];
			getSegment(start, end, crds);
			// The left half goes at offset 8 (8..15) and the right half at 16 (16..23). The left
			// half ends at 14..15, the point at parameter 0.5, hence 24 slots.
			CubicCurve2D.subdivide(crds, 0, crds, 8, crds, 16);
			dst.setLocation(crds[14], crds[15]);
			return dst;
		}

		@Override
		public Point2D getRepresentativeLocation(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			return getPointOnSegment(start, end, dst);
		}

		@Override
		public Shape getShape(Vertex start, Vertex end)
		// ---
		{
			Point2D cp1 = m_pnts.get((int)m_cp1);	// Control point 1
			Point2D cp2 = m_pnts.get((int)m_cp2);	// Control point 2
			return new CubicCurve2D.Double(start.getPoint().getX(), start.getPoint().getY(), cp1.getX(), cp1.getY(),
									cp2.getX(), cp2.getY(), end.getPoint().getX(), end.getPoint().getY());
		}
		
		@Override
		public double length(Vertex start, Vertex end)
		// ---
		{
			return Geo2D.length((CubicCurve2D) getShape(start, end));
		}

		@Override
		public double area(Vertex start, Vertex end)
		// ---
		{
			return Geo2D.area((CubicCurve2D) getShape(start, end));
		}

		@Override
		public void setPrimitiveName(int name)
		// ----
		{
			m_segmentName = name;
		}

		@Override
		public int getPrimitiveName()
		// ----
		{
			return m_segmentName;
		}

		@Override
		public void destruct()
		// ---
		{
			// Control point 1
			m_pnts.remove(this.getCtrlP1Name());
			m_cp1 = 0;

			// Control point 2
			m_pnts.remove(this.getCtrlP2Name());
			m_cp2 = 0;

			// Remove hashmap entries
			int name = m_prim2name.get(this);
			m_name2prim.remove(name);
			m_prim2name.remove(this);
		}
		
		@Override
		public void evolve(Vertex sp, Vertex ep)
		// ----
		{
		}

		@Override
		public String toString()
		// ----
		{
			Point2D cp1 = m_pnts.get((int)m_cp1);
			Point2D cp2 = m_pnts.get((int)m_cp2);
			return "Segment.CURVETO:["
			+ Geo2D.formatCoordinate(cp1.getX()) + ", " + Geo2D.formatCoordinate(cp1.getY()) + "] ["
			+ Geo2D.formatCoordinate(cp2.getX()) + ", " + Geo2D.formatCoordinate(cp2.getY()) + "]";
		}
	}
	
	/**
	 * Implements an arc segment, defined by its start point, an arc point and its end point.
	 */
	private class ArcSegment implements Segment
	{
		private static final long serialVersionUID = 0L;

		/**
		 * Serial version. Sub numbering necessary to convert data 
		 */
		private int m_subVersion = 1;
		
		/**
		 * The associated segment name.
		 */
		private int m_segmentName;
		
		/**
		 * Control point for arc.
		 */
		private long m_cp;	
		
		/**
		 * Alpha for arc (used by the older format).
		 */
		private double m_alpha;

		/**
		 * Creates a new arc segment.
		 * @param arcPoint The arc point.
		 */
		public ArcSegment(int arcPoint)
		// ---
		{
			this((int) m_num++, arcPoint);
		}

		/**
		 * Creates a new arc segment.
		 * @param segName The segment name.
		 * @param arcPoint The arc point.
		 */
		public ArcSegment(int segName, int arcPoint)
		// ---
		{
			m_cp = arcPoint;
			m_segmentName = segName;
			m_name2prim.put(segName, this);
			m_prim2name.put(this, segName);
		}

		@Override
		public int getType()
		// ---
		{
			return SEG_ARCTO;
		}

		/**
		 * Gets the name of the arc point for this arc segment.
		 * A arc point is a point that controlls the way of the curve.
		 * @return The arc point name.
		 */
		public int getArcPtName()
		// ---
		{
			return (int) m_cp;
		}
		
		@Override
		public int getSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			// Vertex coordinates
			Point2D p = start.getPoint();
			crds[0] = p.getX();
			crds[1] = p.getY();
			p = m_pnts.get(this.getArcPtName());
			crds[2] = p.getX();
			crds[3] = p.getY();
			p = end.getPoint();
			crds[4] = p.getX();
			crds[5] = p.getY();

			return SEG_ARCTO;
		}

		@Override
		public void setSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			start.toCloseVertex(false);
			end.toCloseVertex(false);
			start.setPoint(crds[0], crds[1]);
			Point2D pArc = m_pnts.get(this.getArcPtName());
			pArc.setLocation(crds[2], crds[3]);
			end.setPoint(crds[4], crds[5]);
		}
		
		@Override
		public int getPointCount()
		// ---
		{
			return 1;
		}

		@Override
		public int getPointName(int index)
		// ---
		{
			if (index == 0)
				return getArcPtName();
			else
				throw new IllegalArgumentException();
		}

		@Override
		public Point2D getPointOnSegment(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			if (dst == null)
				dst = new Point2D.Double();

			Point2D sp = start.getPoint();
			Point2D ep = end.getPoint();
			Point2D p = m_pnts.get(this.getArcPtName());
			
			// Null means no arc was computed from the three points, and the chord midpoint stands
			// in.
			Arc2D arc = _calculateArc2D(sp, p, ep, new Arc2D.Double());
			if (arc == null)
			{
				dst.setLocation(0.5*(sp.getX() + ep.getX()), 0.5*(sp.getY() + ep.getY()));
				return dst;
			}
			// Arc2D angles are in degrees and grow towards negative y, the opposite of Math.cos
			// and Math.sin here, hence the negation. Example: start 0 and extent -180 give 90
			// degrees, which is the point (cx, cy + r).
			double alfaStart = -arc.getAngleStart();					// Start angle of the arc (counter-clockwise)
			double alfaSweep = -arc.getAngleExtent();					// Sweep angle 
			double angle = Math.toRadians(alfaStart + 0.5*alfaSweep);	// Angle to middle of arc
			double centerX = arc.getCenterX();
			double centerY = arc.getCenterY();
			// The radius is measured from the start point, which lies on the circle.
			double r = Geo2D.distance(sp, new Point2D.Double(centerX, centerY)); 
			
			double x = centerX + r*Math.cos(angle);
			double y = centerY + r*Math.sin(angle);
			dst.setLocation(x, y);
			
			return dst;
		}

		@Override
		public Point2D getRepresentativeLocation(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			if (dst == null)
				dst = new Point2D.Double();

			Point2D sp = start.getPoint();
			Point2D ep = end.getPoint();
			
			// The centre of the computed ellipse is not a point on the arc. The chord midpoint is
			// used when no ellipse is computed.
			Ellipse2D ellipse = _calculateEllipse2D(sp, m_pnts.get(this.getArcPtName()), ep, new Ellipse2D.Double());
			if (ellipse == null)
				dst.setLocation(0.5*(sp.getX() + ep.getX()), 0.5*(sp.getY() + ep.getY()));
			else
				dst.setLocation(ellipse.getCenterX(), ellipse.getCenterY());
			
			return dst;
		}

		@Override
		public Shape getShape(Vertex start, Vertex end)
		// ---
		{
			Point2D sp = start.getPoint();
			Point2D p = m_pnts.get(this.getArcPtName());
			Point2D ep = end.getPoint();
			
			Arc2D arc = _calculateArc2D(sp, p, ep, new Arc2D.Double());		// Create the arc...
			// Falls back to a straight line when no arc exists, so length and area below handle
			// both shapes.
			return (arc == null) ? new Line2D.Double(sp, ep) : arc;
		}
		
		@Override
		public double length(Vertex start, Vertex end)
		// ---
		{
			Shape shape = getShape(start, end);
			
			if (shape instanceof Arc2D)
			{
				// Sweep * radius
				Arc2D arc = (Arc2D) shape;					// Shape is arc
				double alfaSweep = Math.abs(arc.getAngleExtent());			// Sweep angle
				double r = Geo2D.distance(start.getPoint(), new Point2D.Double(arc.getCenterX(), arc.getCenterY()));
				// Example: an extent of 90 degrees at radius 2 gives pi, about 3.14.
				return Math.toRadians(alfaSweep) * r;		// Arc length
			}
			else
			{
				// Line
				Line2D line = (Line2D) shape;				// Shape is line
				return Geo2D.length(line);
			}
		}
		
		@Override
		public double area(Vertex start, Vertex end)
		// ---
		{
			Shape shape = getShape(start, end);

			return (shape instanceof Arc2D) ? Geo2D.area((Arc2D) shape) 
									   : Geo2D.area((Line2D) shape);
		}

		@Override
		public void setPrimitiveName(int name)
		// ----
		{
			m_segmentName = name;
		}
		
		@Override
		public int getPrimitiveName()
		// ----
		{
			return m_segmentName;
		}

		@Override
		public void destruct()
		// ---
		{
			// Control point
			m_pnts.remove(this.getArcPtName());
			m_cp = 0;

			// Remove hashmap entries
			int name = m_prim2name.get(this);
			m_name2prim.remove(name);
			m_prim2name.remove(this);
		}

		@Override
		public void evolve(Vertex start, Vertex end)
		// ----
		{
			// Old format had m_alpha, convert this to the new arc point definition
			if (m_subVersion == 0)
			{
				// Runs only for segments whose m_subVersion is 0, since new segments start at 1.
				// The point under m_cp is treated as the centre. It is moved in place to radius
				// distance from there, along the start direction turned by half of m_alpha, so the
				// same name then holds an arc point.
				m_subVersion = 1;

				Point2D startPoint = start.getPoint();
				Point2D center = m_pnts.get((int)m_cp);
				double radius = Geo2D.distance(startPoint, center);
				Vector2D vcs = new Vector2D(center, startPoint);
				double angle = Vector2D.X_UNIT.getAngleCCW(vcs);
				angle += 0.5 * m_alpha;
				
				Vector2D vArcPoint = new Vector2D(angle);
				vArcPoint = vArcPoint.scaleBy(radius);

				center.setLocation(center.getX() + vArcPoint.x, center.getY() + vArcPoint.y);
			}
		}
		
		@Override
		public String toString()
		// ----
		{
			Point2D cp = m_pnts.get(getArcPtName());
			return "Segment.ARCTO:["
			+ Geo2D.formatCoordinate(cp.getX()) + ", " + Geo2D.formatCoordinate(cp.getY()) + "] ";
		}
	}
	
	/**
	 * Implements a close segment.
	 * A close segment returns a path to the start of its sub path.
	 */
	private class CloseSegment implements Segment
	{
		private static final long serialVersionUID = 0L;
		
		/**
		 * The associated segment name.
		 */
		private int m_segmentName;
		
		/**
		 * Creates a new close segment.
		 */
		public CloseSegment()
		// ---
		{
			this((int) m_num++);
		}
		
		/**
		 * Creates a new close segment.
		 * @param segName The segment name.
		 */
		public CloseSegment(int segName)
		// ---
		{
			m_segmentName = segName;
			m_name2prim.put(segName, this);
			m_prim2name.put(this, segName);
		}

		@Override
		public int getType()
		// ---
		{
			return SEG_CLOSE;
		}
		
		@Override
		public int getSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			// Leaves crds untouched and reports only the type.
			return SEG_CLOSE;
		}

		@Override
		public void setSegment(Vertex start, Vertex end, double[] crds)
		// ---
		{
			start.toCloseVertex(false);
			// The end vertex loses its point and from then on resolves to the sub path start.
			end.toCloseVertex(true);
		}
		
		@Override
		public int getPointCount()
		// ---
		{
			return 0;
		}

		@Override
		public int getPointName(int index)
		// ---
		{
			// Can't return the point. This point may have an internal name
			// and does not exist in the point list of the outside world.
			throw new IllegalArgumentException();
		}

		@Override
		public Point2D getPointOnSegment(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			if (dst == null)
				dst = new Point2D.Double();

			Point2D sp = start.getPoint();
			Point2D ep = end.getPoint();
			dst.setLocation(0.5*(sp.getX() + ep.getX()), 0.5*(sp.getY() + ep.getY()));
			return dst;
		}

		@Override
		public Point2D getRepresentativeLocation(Vertex start, Vertex end, Point2D dst)
		// ---
		{
			return getPointOnSegment(start, end, dst);
		}

		@Override
		public Shape getShape(Vertex start, Vertex end)
		// ---
		{
			// The end vertex resolves to the sub path start, so this is the line from the last
			// vertex back to that start.
			return new Line2D.Double(start.getPoint(), end.getPoint());
		}
		
		@Override
		public double length(Vertex start, Vertex end)
		// ---
		{
			return Geo2D.distance(start.getPoint(), end.getPoint());
		}

		@Override
		public double area(Vertex start, Vertex end)
		// ---
		{
			return Geo2D.area(new Line2D.Double(start.getPoint(), end.getPoint()));
		}

		@Override
		public void setPrimitiveName(int name)
		// ----
		{
			m_segmentName = name;
		}
	
		@Override
		public int getPrimitiveName()
		// ----
		{
			return m_segmentName;
		}
		
		@Override
		public void destruct()
		// ---
		{
			// Remove reference
			int name = m_prim2name.get(this);
			m_name2prim.remove(name);
			m_prim2name.remove(this);
		}
		
		@Override
		public void evolve(Vertex sp, Vertex ep)
		// ----
		{
		}

		@Override
		public String toString()
		// ----
		{
			return "Segment.CLOSE";
		}
	}
	
	/**
	 * Gets a string representation of this Path2D.
	 * @return The String.
	 */
	@Override
	public String toString()
	// ---
	{
		String string = new String("Path2D:\n  " + new MoveSegment().toString() + "\n");
		ListIterator<Primitive> lit = m_path.listIterator();		// Iterate m_path
		while (lit.hasNext()) 
		{
			string += "  " + lit.next().toString() + "\n";
		}
		return string;
	}
}
