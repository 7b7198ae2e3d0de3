package cib.cad.kernel;

import java.awt.Point;

/**
 * This class functions like a point. However in addition allows to
 * add a window specifier.
 */
public class DigitizeObject{
  /**
   * May be null; neither the constructor nor setGeometryPanel checks it.
   */
  private GeometryPanel m_panel = null;
  private int m_ix = 0, m_iy = 0;

  /**
   * Creates a DigitizeObject that specifies the specified location
   * on the specified panel.
   * @param win window the point lies on
   * @param ix x location
   * @param iy y location
   */
  public DigitizeObject(GeometryPanel win, int ix, int iy){
    m_panel = win;
    m_ix = ix;
    m_iy = iy;
  }
  
  /**
   * Returns the GeometryPanel (the window) that this object is associated
   * with.
   * @return window
   */
  public GeometryPanel getGeometryPanel(){return m_panel;}
  /**
   * Sets the GeometryPanel associated with this instance.
   * @param win window
   */
  public void setGeometryPanel(GeometryPanel win){
    m_panel = win;
  }
  
  /**
   * Gets the X-value of the point represented by this instance.
   * @return x value
   */
  public int getX(){return m_ix;}
  /**
   * Gets the Y-value of the point represented by this instance.
   * @return y value
   */
  public int getY(){return m_iy;}
  
  /**
   * Sets the specified point's coordinates to this
   * object's coordinates and returns it.
   * @param dst holds the coordinates represented by this instance
   * @return dst
   */
  public Point getPoint(Point dst){
    // Fills the caller's point to avoid an allocation; dst must not be null.
    dst.setLocation(m_ix,m_iy);
    return dst;
  }
  
  /**
   * Returns a new point instance that represents
   * the coordinates of this object (=digitized point).
   * @return the point representing the coordinates of this instance
   */
  public Point getPoint(){
    // Returns a new Point on each call, so changing it does not affect this object.
    return new Point(m_ix,m_iy);
  }
  
  /**
   * Sets the coordinate of this object to the
   * specified coordinates.
   * @param ix x value
   * @param iy y value
   */
  public void setLocation(int ix, int iy){
    m_ix = ix;
    m_iy = iy;
  }
    
  /**
   * Sets the location of this instance to that of the
   * specified point.
   * @param p source point
   */
  public void setLocation(Point p){
    // Copies the coordinates; later changes to p are not reflected here.
    m_ix = p.x;
    m_iy = p.y;
  }
}
