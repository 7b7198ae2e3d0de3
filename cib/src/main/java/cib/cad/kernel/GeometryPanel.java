package cib.cad.kernel;

import cib.cad.db.comp.Component;
import cib.util.Grid;
import cib.util.geo.Vector2D;
import cib.util.view.Projection2D;

import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Generic interface to a component that displays geometry elements such
 * as the component objects. The views of the components are managed
 * through 'ViewController's.
 */
public interface GeometryPanel {
  /**
   * Contains all 'in model space' graphics.
   */
  public static final String LAYER_COMPONENT_GRAPHICS = "COMPONENT_GRAPHICS";
  /**
   * The default layer.
   */
  public static final String LAYER_DEFAULT = LAYER_COMPONENT_GRAPHICS;
  /**
   * GUI representation of components.
   */
  public static final String LAYER_COMPONENT_CONTROLS = "COMPONENT_CONTROLS";

  // text is (allowed to be) displayed using this panel's projection
  public static final int TEXT_ON = 1;
  // image is (allowed to be) displayed using this panel's projection.
  public static final int IMAGE_ON = 2;
  /**
   * The rendering flags are distinct powers of two, so they can be OR-combined for setFlags and
   * getFlags.
   */
  public static final int RENDER_TRANSPARENTLY = 4;
  /** mask of the fill flags */
  public static final int FILL_MASK = 24;
  /** fill the shapes */
  public static final int FILL_ON = 8;
  /** fill the shapes solidly */
  public static final int FILL_SOLID = 16;
  /** use line patterns */
  public static final int LINE_PATTERN_ON = 32;
  /** use line widths */
  public static final int LINE_WIDTH_ON = 64;

  public static final int CONSTRUCTION_HINTS_ON = 128;

  public static final int RENDER_BEST_QUALITY = 256;

  /**
   * Together with the bits above, this reaches 512; GROUP_CONTEXT_OFF uses the next free bit,
   * 1024.
   */
  public static final int GRID_ON = 512;
  
  /**
   * Switches off the group context.
   */
  public static final int GROUP_CONTEXT_OFF = 1024;

  
  /**
   * Returns the identifier of this panel, used to express a window reference.
   */
  public int getId();
  
  /**
   * Views are kept per component; this returns the controller registered for source.
   */
  public ViewController getViewController(Component source);
  /**
   * The view class is instantiated reflectively, so it needs an accessible no-argument constructor
   * or the declared exceptions are thrown.
   */
  public void putView(Component source, Class<ViewController> viewClass) throws IllegalAccessException, InstantiationException;
  public void updateView(Component source);
  /**
   * Returns whether a view for source was registered and removed.
   */
  public boolean removeView(Component source);
  public void clearViews();
  /**
   * Causes the panel to be updated.
   */
  public void updatePanel();
  /**
   * Requests a repaint, separate from updatePanel.
   */
  public void repaintPanel();
  /** returns the bounding box of the panel's view */
  public Rectangle2D getViewBounds();
  /**
   * Transforms the panel's content immediately by the specified transform.
   */
  public void transformPanelImmediately(AffineTransform t);

  /**
   * Notified around rubberband painting and when the rubberband is reset.
   */
  public interface RubberbandListener{
    public void paintStarts();
    public void paintEnds();
    public void reset();
  }
  /**
   * Registers a rubberband listener and returns true if it was added.
   */
  public boolean addListener(RubberbandListener l);
  public boolean removeListener(RubberbandListener l);
  public Iterator<RubberbandListener> listenerIterator();

  /**
   * Used for painting annotations on a panel.
   */
  public static interface AnnotationRenderer{
    /**
     * Gets the panel as well as the graphics, so one renderer can serve several panels.
     */
    public void paint(GeometryPanel panel, Graphics g);
  }
  /**
   * Registers an annotation renderer and returns true if it was added.
   */
  public boolean addAnnotationRenderer(AnnotationRenderer renderer);
  public boolean removeAnnotationRenderer(AnnotationRenderer renderer);
  public Iterator<AnnotationRenderer> annotationRendererIterator();

  //*********************** Painting methods *******************************
  /**
   * Draws a point on this panel's current projection.
   * @param p point to draw
   */
  public void draw(Point2D p);
  /**
   * Draws the specified shape.
   * @param s shape to draw
   */
  public void draw(Shape s);
  
  /**
   * Counterpart of draw(Point2D), for a point drawn earlier.
   */
  public void undraw(Point2D p);
  public void undraw(Shape s);
  public void drawLine(Line2D line);
  public void undrawLine(Line2D line);
  /**
   * The vector is drawn at basePoint; undrawVector takes no base point.
   */
  public void drawVector(Vector2D v, Point2D basePoint);
  public void undrawVector(Vector2D v);
  
  /**
   * Returns an iterator to the object-instances
   * displayed on this panel.
   * @return component iterator
   */
  public Iterator<Component> objectIterator();
  /**
   * Returns all instances that are
   * within the specifed boundary.
   * @param bounds region
   * @param allowIntersection if true partially visible objects will be returned
   */
  public Iterator<Component> objectIterator(Rectangle2D bounds, boolean allowIntersection);
  
  /**
   * Gets an iterator that returns intersection points between the
   * specified boundary and the component geometry.
   * @param c model space component
   * @param bounds region that is intersected
   * @return point iterator
   */
  public PointIterator intersectionPointIterator(Component c, Rectangle2D bounds);
  
  /**
   * Gets an iterator over the segments of the specified component
   * that intersect the specified boundary.
   * @param c model space component
   * @param bounds region that is intersected
   * @return segment iterator
   */
  public SegmentIterator intersectionSegmentIterator(Component c, Rectangle2D bounds);
  
  /**
   * Iterates over points.
   */
  public interface PointIterator{
    /** Reports if this iterator has more points. */
    public boolean hasNext();
    /**
     * Stores the next model space point in the specified instance.
     * @return point type
     */
    public int next(Point2D p) throws NoSuchElementException;
  }
  /**
   * Iterates over segments.
   */
  public interface SegmentIterator{
    /** Reports if this iterator has more segments. */
    public boolean hasNext();
    /**
     * Stores the next segment's coordinates in the specified array.
     * @param coords flat structure of control points
     * @return segment type
     */
    public int next(double[] coords) throws NoSuchElementException;
    /**
     * Returns the control point name of the previous segment.
     */
    public int previousCtrlPntName();
  }

  /**
   * Sets the grid to use for digitizing.
   * @param grid grid
   * @param keepGridAttached if true arg will be reference
   */
  public void setGrid(Grid grid,boolean keepGridAttached);
  /**
   * Returns the grid used for digitizing, as set with setGrid.
   */
  public Grid getGrid();
  
  /**
   * Enables or disables the microscope of the panel.
   */
  public boolean enableMicroscope(boolean flag);
  
  /**
   * Determines if the microscope is enabled.
   * @return if <code>true</code> the microscope is enabled.
   */
  public boolean microscopeEnabled();
  
  /**
   * Returns the current rendering flags as a combination of the bit constants above.
   */
  public int getFlags();
  /**
   * Sets the rendering flags of this panel.
   */
  public void setFlags(int flags);
  
  /**
   * Sets the specified projection.
   * @param projection new projection for this panel
   */
  public void setProjection(Projection2D projection);
  
  /**
   * Returns the current projection.
   * @return original projection
   */
  public Projection2D getProjection();
  
  /**
   * Returns the model-space coordinates as
   * represented by the specified position under the 
   * current projection.
   * @param ix x position
   * @param iy y position
   * @return ungridded point, model coordinates
   */
  public Point2D ungriddedModelPoint(int ix,int iy);
  
  /**
   * Returns the model-space coordinates of the specified position,
   * snapped to the grid.
   * @param ix x position
   * @param iy y position
   */
  public Point2D griddedModelPoint(int ix, int iy);
}
