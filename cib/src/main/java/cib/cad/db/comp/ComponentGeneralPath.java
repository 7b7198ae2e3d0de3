package cib.cad.db.comp;

import cib.util.AttributedShape;
import cib.util.CoordSpace;
import cib.util.coll.NamedListIterator;
import cib.util.coll.NamedListIteratorAdapter;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A component which represents 
 * a general path (line, quadratic and cubic curve segments).  It has the same methods
 * of {@link java.awt.Shape java.awt.Shape} and constructors
 * as {@link java.awt.geom.GeneralPath java.awt.geom.GeneralPath}, but 
 * the path data is stored internally in world coordinates
 * and converted from and to user coordinates on every access.
 * 
 */
@Deprecated
public class ComponentGeneralPath extends ComponentAdapter implements Shape {
  
  //
  // ------------------- Data Members ---------------------
  //
  /**
   *  Used for versioning purposes.
   */
  private static final long serialVersionUID = 0;
  
  /** 
   * The contained <code>GeneralPath</code> is stored internally
   * with the user-to-world transform applied.
   */
  private transient GeneralPath m_generalPath = null; 
 
  /** 
   * End-of-component marker used during object serialization.
   */
  private static final int END_OF_COMPONENT = -1;
  
  /** 
   * Identity transform used to create a user space shape for
   * bounds and intersection calculations.
   */
  private static final AffineTransform IDENTITY = new AffineTransform();
   
  //
  // ------------------- Interface ---------------------
  //
  /** Default constructor */
  public ComponentGeneralPath() {
    m_generalPath = new GeneralPath();
  }
  
  /** 
   * @param rule the winding rule
   */
  public ComponentGeneralPath(int rule) {
    m_generalPath = new GeneralPath(rule);
  }
  
  /** 
   * @param rule the winding rule
   * @param initialCapacity the initial capacity hint
   */
  public ComponentGeneralPath(int rule, int initialCapacity) {
    m_generalPath = new GeneralPath(rule,initialCapacity);
  }
  
  /** 
   * Creates a general path from a shape
   * @param s the shape from which to create the general path
   */
  public ComponentGeneralPath(Shape s) {
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform u2w = cs.getUserToWorldTransform();
    // The shape arrives in user coordinates and is stored in world coordinates, like every other
    // path edit.
    m_generalPath = new GeneralPath(u2w.createTransformedShape(s));
  }
  
  
  
  /**
   * Clones this object.  The cloned component state is exactly
   * the same as the state of this object.
   */
  public Object clone() {
    final ComponentGeneralPath comp = (ComponentGeneralPath)super.clone();
    // The path is cloned so that edits to the clone leave this component's geometry unchanged.
    comp.m_generalPath = (GeneralPath) m_generalPath.clone();
    return comp;
  }   
  
  /**
   * Assigns the passed in <code>ComponentGeneralPath</code>'s state to this path.
   * Assignment will replace any geometry using the new set of geometry points.  
   * <p>
   * <b>WARNING:</b> this method does not provide the strong exception safety guarantee
   * required to meet the generic component safety criteria.
   */
  public void assign(Component rhs) {
    final ComponentGeneralPath rhsComp = (ComponentGeneralPath) rhs;
    // The right-hand path is cloned so that the two components never share one mutable path.
    m_generalPath = (GeneralPath) rhsComp.m_generalPath.clone();
    super.assign(rhs);
  }
  
  //
  // ---------------------------------------------------------------------
  //   Methods to serialize and de-serialize this component...
  // ---------------------------------------------------------------------
  //
  /**
   * Writes this component out to the stream, the path segment by segment.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    
    // The stream order is default fields, winding rule, segments, then the end marker. readObject
    // reads them back in the same order. The path is transient, so this code is the only place it
    // is written.
    out.defaultWriteObject();
    out.writeInt(m_generalPath.getWindingRule());
    // Six floats hold the largest segment, a cubic with three points.
    float[] coord = new float[6];
    PathIterator it = m_generalPath.getPathIterator(null);
    while ( ! it.isDone() ) {
      // The segment type goes before its coordinates so the reader knows how many floats follow.
      int seg = it.currentSegment(coord);
      out.writeInt(seg);
      int nCoord = 0;
      switch (seg) {
      case PathIterator.SEG_MOVETO:
      case PathIterator.SEG_LINETO:
        nCoord = 2;
        break;
      case PathIterator.SEG_QUADTO:
        nCoord = 4;
        break;
      case PathIterator.SEG_CUBICTO:
        nCoord = 6;
        break;
      case PathIterator.SEG_CLOSE:
        nCoord = 0;
        break;
      default :
        // PathIterator defines only the five segment types above.
        throw new Error("Unexpected segment type");
      }
      for (int i=0; i<nCoord; i++) {
        // The coordinates are written in world space exactly as stored, so a stream does not
        // depend on the coordinate space active when it is read.
        out.writeFloat(coord[i]);
      } 
      it.next();
    }
    
    // Write an end of component marker.
    out.writeInt(END_OF_COMPONENT);
  }
  
  private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException  {
    in.defaultReadObject();
    int rule = in.readInt();
    // The winding rule is restored before any segment is added.
    m_generalPath = new GeneralPath(rule); 
    
    boolean eoc = false;
    // Segments are read until the end marker. A stream that ends without the marker makes readInt
    // throw EOFException.
    do {
      // Get segment type.
      int seg = in.readInt();
      
      // Handle each segment type...
      switch (seg) {
      // -1 differs from every SEG_ constant, so the marker cannot be taken for a segment.
      case END_OF_COMPONENT : 
        eoc = true;
        break;
      case PathIterator.SEG_MOVETO:
        // Java evaluates arguments left to right, so x is read before y, matching the write order.
        m_generalPath.moveTo(in.readFloat(),in.readFloat());
        break;
      case PathIterator.SEG_LINETO:
        m_generalPath.lineTo(in.readFloat(),in.readFloat());
        break;
      case PathIterator.SEG_QUADTO:
        m_generalPath.quadTo(in.readFloat(),in.readFloat(),
                             in.readFloat(),in.readFloat());
        break;
      case PathIterator.SEG_CUBICTO:
        m_generalPath.curveTo(in.readFloat(),in.readFloat(),
                              in.readFloat(),in.readFloat(),
                              in.readFloat(),in.readFloat());
        break;
      case PathIterator.SEG_CLOSE:
        m_generalPath.closePath();
        break;
      default :
        // An unknown type means the reader is out of step with the stream, and nothing after it
        // can be decoded.
        throw new Error("Unexpected segment type");
      }      
    }
    while ( !eoc );
  }
  
  //
  // ------------------- GeneralPath Methods --------------------
  //
  /**
   * Not supported.
   * @param pathIterator
   * @param connect whether to connect the new geometry to the existing path
   * @see GeneralPath#append(PathIterator, boolean)
   */
  public void append(java.awt.geom.PathIterator pathIterator, boolean connect){
    // This always throws, so callers must append a Shape instead.
    throw new UnsupportedOperationException();
  }
  
  /**
   * @see GeneralPath#append(Shape, boolean)
   * @param s
   * @param connect
   */
  public void append(Shape s, boolean connect) {
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform u2w = cs.getUserToWorldTransform();
    // The appended shape is converted from user to world coordinates so the stored path stays
    // entirely in world space.
    m_generalPath.append(u2w.createTransformedShape(s),connect);
    _notifyWasChanged();
  }
  
  /**
   * @see GeneralPath#closePath()
   */
  public void closePath() {
    m_generalPath.closePath();
    _notifyWasChanged();
  }
  
  /**
   * @see GeneralPath#contains(double, double)
   * @param x
   * @param y
   *
   * @return
   */
  public boolean contains(double x, double y) {
    return contains(new Point2D.Double(x,y));
  }
  
  /**
   * @see GeneralPath#contains(double, double, double, double)
   * @param x
   * @param y
   * @param w
   * @param h
   *
   * @return
   */
  public boolean contains(double x,double y,double w,double h) {
    Rectangle2D r  = new Rectangle2D.Double();
    r.setFrame(x,y,w,h);
    return contains(r);
  }
  
  /**
   * @see GeneralPath#contains(Point2D)
   * @param p
   *
   * @return
   */
  public boolean contains(Point2D p) {
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform u2w = cs.getUserToWorldTransform();
    final Point2D pt = new Point2D.Double();
    // The user point is mapped to world coordinates before it is tested against the stored world
    // path.
    u2w.transform(p, pt);
    return m_generalPath.contains(pt);
  }
  
  /**
   * @see GeneralPath#contains(Rectangle2D)
   * @param r
   *
   * @return
   */
  public boolean contains(Rectangle2D r) {
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform u2w = cs.getUserToWorldTransform();
    // Only the two diagonal corners are mapped, so the tested rectangle equals the image of the
    // user rectangle only when the transform keeps axes aligned (scale, translate, flip).
    final Point2D p1 = new Point2D.Double(r.getMinX(), r.getMinY());
    final Point2D p2 = new Point2D.Double(r.getMaxX(), r.getMaxY());
    final Point2D p1t = new Point2D.Double();
    final Point2D p2t = new Point2D.Double();
    u2w.transform(p1, p1t);
    u2w.transform(p2, p2t);
    final Rectangle2D rt = new Rectangle2D.Double(); 
    // setFrameFromDiagonal orders the corners, so an axis flip still gives a positive size. For
    // example, user (0,0,2,1) under a y flip maps to corners (0,0) and (2,-1), giving the frame
    // x=0, y=-1, w=2, h=1.
    rt.setFrameFromDiagonal(p1t, p2t);
    return m_generalPath.contains(rt);
  }
  
  /**
   * This transforms this path to the user transform specified by the 
   * passed in at argument.
   * 
   * @param at the transform
   * @see GeneralPath#createTransformedShape(AffineTransform)
   * @return the transformed shape
   */
  public Shape createTransformedShape(AffineTransform at) {
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform trf = cs.getWorldToUserTransform();
    if ( at != null ) {
      // preConcatenate makes the result world to user first and at second, so at acts on user
      // coordinates. A null at yields plain user coordinates.
      trf.preConcatenate(at);
    }
    return m_generalPath.createTransformedShape(trf);
  }
  
  /**
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @param x3
   * @param y3
   * @see GeneralPath#curveTo(float, float, float, float, float, float)
   */
  public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3){
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform u2w = cs.getUserToWorldTransform();
    final Point2D p1 = new Point2D.Double(x1,y1);
    final Point2D p2 = new Point2D.Double(x2,y2);
    final Point2D p3 = new Point2D.Double(x3,y3);
    final Point2D p1t = new Point2D.Double();
    final Point2D p2t = new Point2D.Double();
    final Point2D p3t = new Point2D.Double();
    u2w.transform(p1, p1t);
    u2w.transform(p2, p2t);
    u2w.transform(p3, p3t);
    // GeneralPath stores floats here, so world coordinates are rounded to float precision.
    m_generalPath.curveTo((float)p1t.getX(), (float)p1t.getY(), 
                          (float)p2t.getX(), (float)p2t.getY(), 
                          (float)p3t.getX(), (float)p3t.getY());
    _notifyWasChanged();
  }
  
  /**
   * @see GeneralPath#getBounds()
   */
  public Rectangle getBounds(){
    // IDENTITY yields the path in user coordinates, so the bounds are user bounds rather than
    // bounds of the stored world path.
    final Shape uShape = createTransformedShape(IDENTITY);
    return uShape.getBounds();
  }
  
  /**
   * @see GeneralPath#getBounds2D()
   */
  public Rectangle2D getBounds2D(){
    final Shape uShape = createTransformedShape(IDENTITY);
    return uShape.getBounds2D();
  }
  
  /**
   * @see GeneralPath#getCurrentPoint()
   */
  public Point2D getCurrentPoint(){
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform w2u = cs.getWorldToUserTransform();
    final Point2D p = m_generalPath.getCurrentPoint();
    // The path has no current point until its first moveTo, or after reset.
    if ( p == null ) {
      return null;
    }
    final Point2D pt = new Point2D.Double();
    return w2u.transform(p, pt);
  }
  
  /**
   * Returns a PathIterator to traverse the shape of this path.  The contained
   * {@link java.awt.geom.PathIterator PathIterator} will transform the rendering to the passed in
   * at transform if supplied.
   * 
   * @see GeneralPath#getPathIterator(AffineTransform)
   * @param at the transform
   * @return
   */
  public PathIterator getPathIterator(AffineTransform at) {
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform trf = cs.getWorldToUserTransform();
    if ( at != null ) {
      trf.preConcatenate(at);
    }
    // The iterator yields user coordinates, with at applied after the world-to-user mapping.
    return m_generalPath.getPathIterator(trf);
  }
  
  /**
   * Returns a PathIterator to traverse the shape of this path. The contained
   * {@link java.awt.geom.PathIterator PathIterator} will transform the rendering
   * to the passed in at , and the curve flatness is limited to that specified by
   * the flatness parameter.
   * @see GeneralPath#getPathIterator(AffineTransform, double)
   * @param at the transform to apply
   * @param flatness the flatness limit.
   * @return the path iterator
   */
  public PathIterator getPathIterator(AffineTransform at, double flatness) {
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform trf = cs.getWorldToUserTransform();
    if ( at != null ) {
      trf.preConcatenate(at);
    }
    return m_generalPath.getPathIterator(trf, flatness);
  }
  
  /**
   * @see GeneralPath#getWindingRule()
   */
  public int getWindingRule() {
    return m_generalPath.getWindingRule();
  }
  
  /**
   * @see GeneralPath#intersects(double, double, double, double)
   */
  public boolean intersects(double x,double y,double w,double h) {
    // The rectangle is in user coordinates, so it is tested against the user-space shape.
    final Shape uShape = createTransformedShape(IDENTITY);
    return uShape.intersects(x,y,w,h);
  }
  
  /**
   * @see GeneralPath#intersects(Rectangle2D)
   */
  public boolean intersects(Rectangle2D r) {
    final Shape uShape = createTransformedShape(IDENTITY);
    return uShape.intersects(r);
  }

  /**
   * @param x
   * @param y
   * @see GeneralPath#lineTo(float, float)
   */ 
  public void lineTo(double x,double y){
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform u2w = cs.getUserToWorldTransform();
    final Point2D p = new Point2D.Double(x,y);
    final Point2D pt = new Point2D.Double();
    u2w.transform(p, pt);
    m_generalPath.lineTo((float)pt.getX(), (float)pt.getY());
    _notifyWasChanged();
  }
  
  /**
   * @param x
   * @param y
   * @see GeneralPath#moveTo(float, float)
   */
  public  void moveTo(double x,double y){
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform u2w = cs.getUserToWorldTransform();
    final Point2D p = new Point2D.Double(x,y);
    final Point2D pt = new Point2D.Double();
    u2w.transform(p, pt);
    m_generalPath.moveTo((float)pt.getX(), (float)pt.getY());
    _notifyWasChanged();
  }
  
  /**
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @see GeneralPath#quadTo(float, float, float, float)
   */
  public void quadTo(double x1,double y1,double x2,double y2){
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform u2w = cs.getUserToWorldTransform();
    final Point2D p1 = new Point2D.Double(x1,y1);
    final Point2D p2 = new Point2D.Double(x2,y2);
    final Point2D p1t = new Point2D.Double();
    final Point2D p2t = new Point2D.Double();
    u2w.transform(p1, p1t);
    u2w.transform(p2, p2t);
    m_generalPath.quadTo((float)p1t.getX(), (float)p1t.getY(), 
                         (float)p2t.getX(), (float)p2t.getY());
    _notifyWasChanged();
  }
  
  /**
   * @see GeneralPath#reset()
   */
  public void reset(){
    m_generalPath.reset();
    _notifyWasChanged();
  }
  
  /**
   * @param rule
   * @see GeneralPath#setWindingRule(int)
   */
  public void setWindingRule(int rule){
    // GeneralPath rejects an invalid rule with IllegalArgumentException before any notification is
    // sent.
    m_generalPath.setWindingRule(rule);
    _notifyWasChanged();
  }
  
  /**
   * @see GeneralPath#transform(AffineTransform)
   */
  public void transform(AffineTransform at){
    final CoordSpace cs = CoordSpace.getCoordSpace();
    final AffineTransform trf = cs.getWorldToUserTransform();
    // at is given in user coordinates, so it is sandwiched: world to user, at, then user to world.
    // For example, if user to world scales by 2 and at translates by (1,0), the stored path moves
    // by (2,0).
    trf.preConcatenate(at);
    trf.preConcatenate(cs.getUserToWorldTransform());
    m_generalPath.transform(trf);
    _notifyWasChanged();
  }
  
  public void transformBy(AffineTransform trf) {
    transform(trf);
    _notifyWasChanged();
  }
  
  private AttributedShape getShape() {
    return _attributeShape(new AttributedShape(this));
  }
  
  public NamedListIterator<AttributedShape> shapeIterator() {
    return NamedListIteratorAdapter.singletonNamedListIterator(getShape());
  }

  public boolean hasControlPoint(final int name) {
    // Control points are the vertices from getPoints, which re-parses the whole path on every
    // call.
    final int n = getPoints().size();
    if (name >=0 && name < n) {
      return true;
    } else {
      return false;
    }
  }

  public Point2D getControlPoint(int name) throws IllegalArgumentException {
    final List<Point2D.Double> pnts = getPoints();
    // A negative name is not checked here, so List.get then throws IndexOutOfBoundsException.
    if ( name >= pnts.size()) {
      throw new IllegalArgumentException();
    }
    return pnts.get(name);
  }

  public void setControlPoint(Point2D pnt, int name) throws UnsupportedOperationException {
    System.err.println("Not yet implemented");
  }

  public NamedListIterator<Point2D> controlPointIterator() {
    return new NamedListIteratorAdapter<Point2D>() {
      @Override
      protected int _size() {
        // The size is recomputed on each call so that the iterator follows edits to the path.
        return getPoints().size();
      }
      @Override
      protected Point2D _get(final int index)  {
        final List<Point2D.Double> pnts = getPoints();
        if ( index >= pnts.size() ) {
          throw new IllegalArgumentException();
        }
        return pnts.get(index);
      }
      @Override
      protected void _set(int index, Point2D p) {
        System.err.println("Not yet implemented");
      }
    };
  }
  
  //
  // ------------------ Helper Methods --------------
  //
  /**
   * Parse the shape's path iterator and return just the vertex data.
   */
  private List<Point2D.Double> getPoints() {
    // The points are in user coordinates and named by their order along the path. A quad adds its
    // control point, then its end point. A cubic adds two control points, then its end point. A
    // close adds nothing. For example, moveTo, lineTo, quadTo give 0, 1, 2 (control) and 3 (end).
    double[] crds = new double[6];
    final List<Point2D.Double> pnts = new ArrayList<Point2D.Double>();
    final PathIterator pit = getPathIterator(null);
    while (! pit.isDone() ) {
      int seg = pit.currentSegment(crds);
      switch (seg) {
      case PathIterator.SEG_MOVETO:
        pnts.add(new Point2D.Double(crds[0], crds[1]));
        break;
      case PathIterator.SEG_LINETO:
        pnts.add(new Point2D.Double(crds[0], crds[1]));
        break;
      case PathIterator.SEG_QUADTO:
        pnts.add(new Point2D.Double(crds[0], crds[1]));
        pnts.add(new Point2D.Double(crds[2], crds[3]));
        break;
      case PathIterator.SEG_CUBICTO:
        pnts.add(new Point2D.Double(crds[0], crds[1]));
        pnts.add(new Point2D.Double(crds[2], crds[3]));
        pnts.add(new Point2D.Double(crds[4], crds[5]));
        break;
      case PathIterator.SEG_CLOSE:
        /* nothing */
        break;
      default :
        throw new Error("  Unexpected segment type");
      }
      pit.next();
    }
    return pnts;
  }
  
}
