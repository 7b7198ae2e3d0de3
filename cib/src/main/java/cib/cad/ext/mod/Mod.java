package cib.cad.ext.mod;

import cib.cad.db.comp.CtrlSegments;
import cib.cad.lang.Messages;
import cib.util.geo.Geo2D;
import cib.util.geo.NoIntersectionException;
import cib.util.geo.NullVectorException;
import cib.util.geo.Vector2D;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Modifications. These are some general modifications for all type of
    components.
*/
public class Mod {
    /** Extends a component by a signed distance from a start and an
	end point of the component.
	@param type The component type.
	@param crds Coordinate array.
	@param ext1 Length to extend from the start point.
	@param ext2 Length to extend from the end point.
	@return True if operation was successful otherwise false.
    */
    public static boolean extendBy(int type, double[] crds,
				   double ext1, double ext2) {
	// Both extents are within eps, so the coordinates are left untouched and the call succeeds.
	if(Math.abs(ext1) < Geo2D.getEps() 
	   && Math.abs(ext2) < Geo2D.getEps())
	    return true;
	
	// Coordinate layout: LINE uses 0..3, QUAD ends at 4,5, CUBIC ends at 6,7, and ARC holds start,
	// median and end at 0..5. On false the crds array is not changed.
	switch(type) {
	case CtrlSegments.LINE: {
	    Line2D line = new Line2D.Double(crds[0], crds[1], crds[2], crds[3]);
	    if(!extendBy(line, ext1, ext2))
		return false;
	    crds[0] = line.getX1();
	    crds[1] = line.getY1();
	    crds[2] = line.getX2();
	    crds[3] = line.getY2();
	    return true;
	}
	case CtrlSegments.QUAD: {
	    // Only the two end points move, along the straight line between them. The control points
	    // keep their coordinates.
	    Line2D lineP1P2 = new Line2D.Double(crds[0], crds[1], crds[4], crds[5]);
	    if(!extendBy(lineP1P2, ext1, ext2))
		return false;
	    crds[0] = lineP1P2.getX1();
	    crds[1] = lineP1P2.getY1();
	    crds[4] = lineP1P2.getX2();
	    crds[5] = lineP1P2.getY2();
	    return true;
	}
	case CtrlSegments.CUBIC: {
	    Line2D lineP1P2 = new Line2D.Double(crds[0], crds[1], crds[6], crds[7]);
	    if(!extendBy(lineP1P2, ext1, ext2))
		return false;
	    crds[0] = lineP1P2.getX1();
	    crds[1] = lineP1P2.getY1();
	    crds[6] = lineP1P2.getX2();
	    crds[7] = lineP1P2.getY2();
	    return true;
	}
	case CtrlSegments.ARC: {
	    Point2D sp = new Point2D.Double(crds[0], crds[1]);
	    Point2D ap = new Point2D.Double(crds[2], crds[3]);
	    Point2D ep = new Point2D.Double(crds[4], crds[5]);
	    if(!extendBy(sp, ap, ep, ext1, ext2))
		return false;
	    crds[0] = sp.getX();
	    crds[1] = sp.getY();
	    crds[2] = ap.getX();
	    crds[3] = ap.getY();
	    crds[4] = ep.getX();
	    crds[5] = ep.getY();
	    return true;
	}
	// Unknown component types are treated as a programming error.
	default: throw new InternalError(Messages.getString("ext.mod.Mod.0")+type); //$NON-NLS-1$
	}
    }

    
    /** Detects whether the signed distance to a specifed point from
	the start point of the component belong to an extent line.
	@param type The component type.
	@param crds The component coordinates.
	@param p The specified point.
	@param close True if the component should be closed otherwise
	false. This param is relevant for arcs only.
	@return The signed distance, or Double.NaN if it can't be
	determined.
    */
    public static double calculateStartExtent(int type, double[] crds,
					      Point2D p, boolean close) {
	// A point on the start gives 0 for every type, before the type is checked.
	if(Geo2D.equality(crds[0], crds[1], p.getX(), p.getY()))
	    return 0;
	switch(type) {
	case CtrlSegments.LINE: 
	    return calculateStartExtent(new Line2D.Double(crds[0], crds[1], 
							  crds[2], crds[3]), p);
	case CtrlSegments.QUAD: 
	    return calculateStartExtent(new Line2D.Double(crds[0], crds[1], 
							  crds[4], crds[5]), p);
	case CtrlSegments.CUBIC: 
	    return calculateStartExtent(new Line2D.Double(crds[0], crds[1], 
							  crds[6], crds[7]), p);
	case CtrlSegments.ARC:
	    return calculateStartExtent(new Point2D.Double(crds[0], crds[1]),
					new Point2D.Double(crds[2], crds[3]),
					new Point2D.Double(crds[4], crds[5]),
					p, close);
	default: throw new InternalError(Messages.getString("ext.mod.Mod.1")+type); //$NON-NLS-1$
	}
    }


    /** Detects whether the signed distance to a specifed point from
	the end point of the component belong to an extent line.
	@param type The component type.
	@param crds The component coordinates.
	@param p The specified point.
	@param close True if the component should be closed otherwise
	false. This param is relevant for arcs only.
	@return The signed distance, or Double.NaN if it can't be
	determined.
    */
    public static double calculateEndExtent(int type, double[] crds, 
					    Point2D p, boolean close) {
	// The point order is reversed so the end becomes the start and the start-based calculation can
	// be reused. Eight slots fit the largest layout, the cubic.
	double[] _crds = new double[8];

	switch(type) {
	case CtrlSegments.LINE: 
	    _crds[0] = crds[2];
	    _crds[1] = crds[3];
	    _crds[2] = crds[0];
	    _crds[3] = crds[1];
	    break;
	case CtrlSegments.QUAD: 
	    _crds[0] = crds[4];
	    _crds[1] = crds[5];
	    _crds[2] = crds[2];
	    _crds[3] = crds[3];
	    _crds[4] = crds[0];
	    _crds[5] = crds[1];
	    break;
	case CtrlSegments.CUBIC: 
	    _crds[0] = crds[6];
	    _crds[1] = crds[7];
	    _crds[2] = crds[4];
	    _crds[3] = crds[5];
	    _crds[4] = crds[2];
	    _crds[5] = crds[3];
	    _crds[6] = crds[0];
	    _crds[7] = crds[1];
	    break;
	case CtrlSegments.ARC:
	    _crds[0] = crds[4];
	    _crds[1] = crds[5];
	    _crds[2] = crds[2];
	    _crds[3] = crds[3];
	    _crds[4] = crds[0];
	    _crds[5] = crds[1];
	    break;
	default: throw new InternalError(Messages.getString("ext.mod.Mod.2")+type); //$NON-NLS-1$
	}
	return calculateStartExtent(type, _crds, p, close);
    }

    
    /** Calculates the signed distance from the start point of the
	component to the nearest intersection with the specified line.
	@param type The component type.
	@param crds The component coordinates.
	@param l The specified line.
	@param ext True to look for an extension, false to look for a
	shortening.
	@return The signed distance. Otherwise Double.NaN if no
	intersections occured.
    */
    public static double calculateStartExtent(int type, double[] crds,
					      Line2D l, boolean ext) {
	// When Geo2D finds no intersection, the result is NaN rather than an exception.
	try {
	    switch(type) {
	    case CtrlSegments.LINE: 
		return signedDist(new Line2D.Double(crds[0], crds[1], 
						    crds[2], crds[3]), l, ext);
	    case CtrlSegments.QUAD: 
		return signedDist(new Line2D.Double(crds[0], crds[1], 
						    crds[4], crds[5]), l, ext);
	    case CtrlSegments.CUBIC: 
		return signedDist(new Line2D.Double(crds[0], crds[1], 
						    crds[6], crds[7]), l, ext);
	    case CtrlSegments.ARC: 
		Point2D sp = new Point2D.Double(crds[0], crds[1]);
		Point2D ap = new Point2D.Double(crds[2], crds[3]);
		Point2D ep = new Point2D.Double(crds[4], crds[5]);
		return signedDist(sp, ap, ep, l, ext);
	    default: throw new InternalError(Messages.getString("ext.mod.Mod.3")+type); //$NON-NLS-1$
	    }
	}
	catch(NoIntersectionException e) { return Double.NaN; }
    }

    
    /** Calculates the signed distance from the end point of the
	component to the nearest intersection with the specified line.
	@param type The component type.
	@param crds The component coordinates.
	@param l The specified line.
	@param ext True to look for an extension, false to look for a
	shortening.
	@return The signed distance. Otherwise Double.NaN if no
	intersections occured.
    */
    public static double calculateEndExtent(int type, double[] crds, 
					    Line2D l, boolean ext) {
	// The points are reversed as in the point variant, so the distance is measured from the end
	// point.
	double[] _crds = new double[8];

	switch(type) {
	case CtrlSegments.LINE: 
	    _crds[0] = crds[2];
	    _crds[1] = crds[3];
	    _crds[2] = crds[0];
	    _crds[3] = crds[1];
	    break;
	case CtrlSegments.QUAD: 
	    _crds[0] = crds[4];
	    _crds[1] = crds[5];
	    _crds[2] = crds[2];
	    _crds[3] = crds[3];
	    _crds[4] = crds[0];
	    _crds[5] = crds[1];
	    break;
	case CtrlSegments.CUBIC: 
	    _crds[0] = crds[6];
	    _crds[1] = crds[7];
	    _crds[2] = crds[4];
	    _crds[3] = crds[5];
	    _crds[4] = crds[2];
	    _crds[5] = crds[3];
	    _crds[6] = crds[0];
	    _crds[7] = crds[1];
	    break;
	case CtrlSegments.ARC:
	    _crds[0] = crds[4];
	    _crds[1] = crds[5];
	    _crds[2] = crds[2];
	    _crds[3] = crds[3];
	    _crds[4] = crds[0];
	    _crds[5] = crds[1];
	    break;
	default: throw new InternalError(Messages.getString("ext.mod.Mod.4")+type); //$NON-NLS-1$
	}
	return calculateStartExtent(type, _crds, l, ext);
    }

    
    /** Calculates the signed distance from the start point of the
	component to the nearest intersection with the specified ellipse.
	@param type The component type.
	@param crds The component coordinates.
	@param e The specified ellipse.
	@param ext True to look for an extension, false to look for a
	shortening.
	@return The signed distance. Otherwise Double.NaN if no
	intersections occured.
    */
    public static double calculateStartExtent(int type, double[] crds,
					      Ellipse2D e, boolean ext) {
	try {
	    switch(type) {
	    case CtrlSegments.LINE: 
		return signedDist(new Line2D.Double(crds[0], crds[1], 
						    crds[2], crds[3]), e, ext);
	    case CtrlSegments.QUAD: 
		return signedDist(new Line2D.Double(crds[0], crds[1], 
						    crds[4], crds[5]), e, ext);
	    case CtrlSegments.CUBIC: 
		return signedDist(new Line2D.Double(crds[0], crds[1], 
						    crds[6], crds[7]), e, ext);	
	    case CtrlSegments.ARC: 
		Point2D sp = new Point2D.Double(crds[0], crds[1]);
		Point2D ap = new Point2D.Double(crds[2], crds[3]);
		Point2D ep = new Point2D.Double(crds[4], crds[5]);
		return signedDist(sp, ap, ep, e, ext);
	    default: throw new InternalError(Messages.getString("ext.mod.Mod.5")+type); //$NON-NLS-1$
	    }
	}
	catch(NoIntersectionException x) { return Double.NaN; }
    }


    /** Calculates the signed distance from the end point of the
	component to the nearest intersection with the specified ellipse.
	@param type The component type.
	@param crds The component coordinates.
	@param e The specified ellipse.
	@param ext True to look for an extension, false to look for a
	shortening.
	@return The signed distance. Otherwise Double.NaN if no
	intersections occured.
    */
    public static double calculateEndExtent(int type, double[] crds, 
					    Ellipse2D e, boolean ext) {
	// The points are reversed as in the point variant, so the distance is measured from the end
	// point.
	double[] _crds = new double[8];

	switch(type) {
	case CtrlSegments.LINE: 
	    _crds[0] = crds[2];
	    _crds[1] = crds[3];
	    _crds[2] = crds[0];
	    _crds[3] = crds[1];
	    break;
	case CtrlSegments.QUAD: 
	    _crds[0] = crds[4];
	    _crds[1] = crds[5];
	    _crds[2] = crds[2];
	    _crds[3] = crds[3];
	    _crds[4] = crds[0];
	    _crds[5] = crds[1];
	    break;
	case CtrlSegments.CUBIC: 
	    _crds[0] = crds[6];
	    _crds[1] = crds[7];
	    _crds[2] = crds[4];
	    _crds[3] = crds[5];
	    _crds[4] = crds[2];
	    _crds[5] = crds[3];
	    _crds[6] = crds[0];
	    _crds[7] = crds[1];
	    break;
	case CtrlSegments.ARC:
	    _crds[0] = crds[4];
	    _crds[1] = crds[5];
	    _crds[2] = crds[2];
	    _crds[3] = crds[3];
	    _crds[4] = crds[0];
	    _crds[5] = crds[1];
	    break;
	default: throw new InternalError(Messages.getString("ext.mod.Mod.6")+type); //$NON-NLS-1$
	}
	return calculateStartExtent(type, _crds, e, ext);
    }

    
    /** Returns the start point of the component. 
	@param type The type of the component.
	@param crds Coordinate array.
	@return The start point.
    */
    public static Point2D getStartPoint(int type, double[] crds) {
	switch(type) {
	case CtrlSegments.LINE:
	case CtrlSegments.QUAD:
	case CtrlSegments.CUBIC:
	case CtrlSegments.ARC: return new Point2D.Double(crds[0], crds[1]);
	default: throw new InternalError(Messages.getString("ext.mod.Mod.7")+type); //$NON-NLS-1$
	}
    }


    /** Returns the end point of the component. 
	@param type The type of the component.
	@param crds Coordinate array.
	@return The end point.
    */
    public static Point2D getEndPoint(int type, double[] crds) {
	switch(type) {
	case CtrlSegments.LINE: return new Point2D.Double(crds[2], crds[3]);
	case CtrlSegments.QUAD: return new Point2D.Double(crds[4], crds[5]);
	case CtrlSegments.CUBIC: return new Point2D.Double(crds[6], crds[7]);
	case CtrlSegments.ARC: return new Point2D.Double(crds[4], crds[5]);
	default: throw new InternalError(Messages.getString("ext.mod.Mod.8")+type); //$NON-NLS-1$
	}
    }

    
    /** Detects signed distance for line segments.
    */
    private static double signedDist(Line2D lineSeg, Line2D toLine, boolean ext) {
	Set<Point2D> pnts = new HashSet<Point2D>();
	// The candidates are the ends of toLine that lie on the segment plus the segment/line
	// intersection. The set merges equal points, since Point2D compares by coordinates.
	if(Geo2D.containment(lineSeg, true, toLine.getP1()))
	    pnts.add(toLine.getP1());
	if(Geo2D.containment(lineSeg, true, toLine.getP2()))
	    pnts.add(toLine.getP2());
	try {
	    pnts.add(Geo2D.intersection(lineSeg, true, toLine, true, 
					new Point2D.Double()));
	}
	catch(NoIntersectionException e) {}
	Iterator<Point2D> it = pnts.iterator();
	double dist = Double.POSITIVE_INFINITY;
	while(it.hasNext()) {
	    double _dist = calculateStartExtent(lineSeg, it.next());
	    // ext keeps only distances beyond the start (> eps), and shortening keeps only those
	    // inside (< −eps). The nearest survivor wins, its sign is restored on return, and NaN is
	    // returned if none survive.
	    if(!Double.isNaN(_dist)
	       && ((ext && _dist > Geo2D.getEps())
		   || (!ext && _dist < -Geo2D.getEps())))
		dist = Math.min(dist, Math.abs(_dist));
	}
	
	// return result:
	if(Double.isInfinite(dist))
	    return Double.NaN;
	return (ext ? dist : -dist);
    }


    /** Detects signed distances for line segment vs. ellipse.
    */
    private static double signedDist(Line2D lineSeg, Ellipse2D toEllipse, 
				     boolean ext) {
	double dist;
	try {
	    Iterator<Point2D> it = Geo2D.intersection(lineSeg, true, 
						      toEllipse);
	    dist = Double.POSITIVE_INFINITY;
	    while(it.hasNext()) {
		double _dist = calculateStartExtent(lineSeg, it.next());
		if(!Double.isNaN(_dist)
		   && ((ext && _dist > Geo2D.getEps()) 
		       || (!ext && _dist < -Geo2D.getEps())))
		    dist = Math.min(dist, Math.abs(_dist));
	    }
	    if(Double.isInfinite(dist))
		return Double.NaN;
	}
	catch(NoIntersectionException x) {
	    return Double.NaN;
	}
	return (ext ? dist : -dist);
    }


    /** Detects signed distances for arc segment vs. line.
    */
    private static double signedDist(Point2D sp, Point2D ap, Point2D ep,
				     Line2D toLine, boolean ext) {
	double dist;
	try {
	    // A null ellipse means the three points are collinear, so the chord sp-ep is used instead.
	    Ellipse2D ell = Geo2D.calculateEllipse2D(sp, ap, ep, 
						     new Ellipse2D.Double());
	    if(ell == null)
		return signedDist(new Line2D.Double(sp, ep), toLine, ext);
	    // The intersections are taken with the whole ellipse. Each one is then measured along the
	    // arc, which may yield NaN and be skipped.
	    Iterator<Point2D> it = Geo2D.intersection(toLine, true, ell);
	    dist = Double.POSITIVE_INFINITY;
	    while(it.hasNext()) {
		double _dist = calculateStartExtent(sp, ap, ep, it.next(), ext);
		if(!Double.isNaN(_dist)
		   && ((ext && _dist > Geo2D.getEps()) 
		       || (!ext && _dist < -Geo2D.getEps())))
		dist = Math.min(dist, Math.abs(_dist));
	    }
	    if(Double.isInfinite(dist))
		return Double.NaN;
	}
	catch(NoIntersectionException x) {
	    return Double.NaN;
	}
	return (ext ? dist : -dist);
    }


    /** Detects signed distances for arc segment vs. ellipse.
    */
    private static double signedDist(Point2D sp, Point2D ap, Point2D ep,
				     Ellipse2D toEllipse, boolean ext) {
	double dist;
	try {
	    Ellipse2D ellSeg = Geo2D.calculateEllipse2D(sp, ap, ep, 
							new Ellipse2D.Double());
	    if(ellSeg == null)
		return signedDist(new Line2D.Double(sp, ep), toEllipse, ext);
	    Iterator<Point2D> it = Geo2D.intersection(ellSeg, toEllipse);
	    dist = Double.POSITIVE_INFINITY;
	    while(it.hasNext()) {
		double _dist = calculateStartExtent(sp, ap, ep, it.next(), ext);
		if(!Double.isNaN(_dist)
		   && ((ext && _dist > Geo2D.getEps()) 
		       || (!ext && _dist < -Geo2D.getEps())))
		dist = Math.min(dist, Math.abs(_dist));
	    }
	    if(Double.isInfinite(dist))
		return Double.NaN;
	}
	catch(NoIntersectionException x) {
	    return Double.NaN;
	}
	return (ext ? dist : -dist);
    }

	
    /** Extends the line by an extent length at start and end of line.
     */
    private static boolean extendBy(Line2D line, double ext1, double ext2) {
	if(Math.abs(ext1) < Geo2D.getEps() 
	   && Math.abs(ext2) < Geo2D.getEps())
	    return true;
	// A line shorter than eps has no direction. The new length len+ext1+ext2 may not drop below
	// −eps. Example: len 10, ext1 −4 and ext2 −7 give −1, so the call returns false.
	double len = Geo2D.length(line);
	if(len > Geo2D.getEps() && len+ext1+ext2 > -Geo2D.getEps()) {
	    Point2D p1 = line.getP1();
	    Point2D p2 = line.getP2();
	    Vector2D v = new Vector2D(p1, p2);
	    v.normalize();
	    // A positive ext1 moves P1 away from P2, and a positive ext2 moves P2 further out.
	    // Example: (0,0)-(10,0) with ext1=2 and ext2=3 becomes (−2,0)-(13,0).
	    p1.setLocation(p1.getX()-v.x*ext1, p1.getY()-v.y*ext1);
	    p2.setLocation(p2.getX()+v.x*ext2, p2.getY()+v.y*ext2);
	    line.setLine(p1, p2);
	    return true;
	}
	return false;
    }

    
    /** Detects whether the signed distance to a specifed point from the
	start point of a line with respect to the extent of the line is
	an extent line. Passed line and point might be not collinear.
    */
    private static double calculateStartExtent(Line2D line, Point2D p) {
	// Projection of p onto the line, signed so that positive means before P1 (an extension) and
	// negative means inside. p need not be collinear. Example: for (0,0)-(10,0), p=(−3,0) gives 3,
	// p=(4,0) gives −4, and p=(12,0) gives NaN because 10−12 < −eps.
	if(Geo2D.equality(line.getP1(), p))
	    return 0;
	try {
	    Point2D extPnt = line.getP1();
	    Vector2D extVec = (new Vector2D(line.getP2(), line.getP1()))
		.normalize();
	    Vector2D vec = new Vector2D(extPnt, p);
	    double signedDist = vec.getScalarProduct(extVec);

	    // calculate depending on length of line:
	    if(Geo2D.length(line) + signedDist < -Geo2D.getEps())
		return Double.NaN;
	    else
		return signedDist;
	}
	catch(NullVectorException e) {
	    // A zero-length line has no direction, so the result is NaN.
	    return Double.NaN;
	}
    }


    /** Extends an arc by extent lengths at its start and end point and
	moves the median point accordingly. Degenerated arcs are
	extended as lines.
     */
    private static boolean extendBy(Point2D sp, Point2D ap, Point2D ep, 
				    double ext1, double ext2) {
	if(Math.abs(ext1) < Geo2D.getEps() 
	   && Math.abs(ext2) < Geo2D.getEps())
	    return true;
	Arc2D arc = Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());
	if(arc != null) {
	    // A NaN or near-zero radius would make ext/r meaningless.
	    double r = 0.5 * arc.getWidth();
	    if(Double.isNaN(r) || r < Geo2D.getEps()) 
		return false;
	    // An arc length divided by the radius gives an angle. Example: r=5 and ext1=5π/2 give π/2.
	    double startAngleExtent = ext1 / r;
	    double endAngleExtent = ext2 / r;
	    double sweepAngle = -Math.toRadians(arc.getAngleExtent());
	    Point2D cp = new Point2D.Double(arc.getCenterX(), 
					    arc.getCenterY());
	    double newAbsSweepAngle = Math.abs(sweepAngle) 
		+ startAngleExtent + endAngleExtent;
	    // The new sweep must stay within [0, 2π] up to eps. Shrinking past zero or growing past a
	    // full circle returns false and leaves the points unchanged.
	    if(newAbsSweepAngle >= -Geo2D.getEps()
	       && newAbsSweepAngle <= 2*Math.PI + Geo2D.getEps()) {
		Vector2D cpsp = new Vector2D(cp, sp);
		// sp turns against the sweep direction and ep turns with it, so positive extents lengthen
		// the arc at both ends.
		double spAngle = -Math.signum(sweepAngle)
		    * startAngleExtent;
		cpsp.rotate(spAngle);
		sp.setLocation(cp.getX() + cpsp.x, cp.getY() + cpsp.y);
		Vector2D cpep = new Vector2D(cp, ep);
		double epAngle = Math.signum(sweepAngle)
		    * endAngleExtent;
		cpep.rotate(epAngle);
		ep.setLocation(cp.getX() + cpep.x, cp.getY() + cpep.y);
		Vector2D cpap = new Vector2D(cp, ap);
		// Turning ap by the mean of both turns keeps it at the angular middle if it was there
		// before.
		double apAngle = 0.5 * (spAngle + epAngle);
		cpap.rotate(apAngle);
		ap.setLocation(cp.getX() + cpap.x, cp.getY() + cpap.y);
		return true;
	    }
	}
	else {
	    // A degenerate arc is extended like a line, and ap is reset to the midpoint of the new
	    // chord.
	    double len = Geo2D.distance(sp, ep);
	    if(len > Geo2D.getEps() && len+ext1+ext2 > -Geo2D.getEps()) {
		Vector2D v = new Vector2D(sp, ep);
		v.normalize();
		sp.setLocation(sp.getX()-v.x*ext1, sp.getY()-v.y*ext1);
		ep.setLocation(ep.getX()+v.x*ext2, ep.getY()+v.y*ext2);
		ap.setLocation(0.5*(sp.getX()+ep.getX()),
				    0.5*(sp.getY()+ep.getY()));
		return true;
	    }
	}
	// Reached when the radius is too small, the sweep is out of range, or the chord is too short.
	return false;
    }


    /** Detects whether the signed distance to a specifed point from the
	start point of an arc with respect to the extent of the arc is
	an extent line.
    */
    private static double calculateStartExtent(Point2D sp, Point2D ap,
					       Point2D ep, Point2D p, 
					       boolean ext) {
	if(Geo2D.equality(sp, p))
	    return 0;
	Arc2D arc = Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());
	if(arc != null) {
	    // The sweep is the negated Arc2D angle extent in radians, so its sign gives the arc's
	    // turning direction. The branches below use it to pick which side of the start point p
	    // lies on.
	    double sweepAngle = -Math.toRadians(arc.getAngleExtent());
	    double r = 0.5 * arc.getWidth();
	    
	    // calculate depending on sweep angle:
	    Vector2D radVec = new Vector2D(arc.getCenterX(), arc.getCenterY(), 
					   p.getX(), p.getY());
	    if(Geo2D.isNull(radVec))
		return Double.NaN;
	    radVec.normalize().scaleBy(r);
	    radVec.add(arc.getCenterX(), arc.getCenterY());
	    // p is first projected onto the circle. If it lands on the end point, the answer depends
	    // on ext: going backwards round the rest of the circle gives r*(2π−|sweep|), and
	    // shortening gives −r*|sweep|. Example: r=1 and sweep π/2 give 3π/2 or −π/2.
	    if(Geo2D.equality(ep, radVec))
		return (ext 
			? r * (2*Math.PI - Math.abs(sweepAngle)) 
			: -r * Math.abs(sweepAngle));
	    Point2D cp = new Point2D.Double(arc.getCenterX(), arc.getCenterY());
	    Vector2D cpsp = new Vector2D(cp, sp);
	    Vector2D cpp = new Vector2D(cp, p);
	    if(!(Geo2D.isNull(cpsp) || Geo2D.isNull(cpp))) {
		double angCCW = cpsp.getAngleCCW(cpp);
		double angle;
		// If p falls inside the swept span, the angle is negative (a shortening). Otherwise it is
		// positive and measured backwards from the start (an extension). The result r*angle is an
		// arc length.
		if(sweepAngle < 0)
		    if(angCCW - sweepAngle + Geo2D.getEps() 
		       > 2*Math.PI)
			angle = -(2*Math.PI - angCCW);
		    else
			angle = angCCW;
		else
		    if(sweepAngle - angCCW > Geo2D.getEps())
			angle = -angCCW;
		    else
			angle = 2*Math.PI - angCCW;
		return r * angle;
	    }
	    // The center coincides with the start point or with p, so no angle exists.
	    return Double.NaN;
	}
	// A degenerate arc (calculateArc2D returned null) is measured along its chord sp-ep.
	return calculateStartExtent(new Line2D.Double(sp, ep), p);
    }
}
