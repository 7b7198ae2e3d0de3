package cib.cad.view;

import cib.cad.db.Database;
import cib.cad.db.Marker;
import cib.cad.db.MarkerMap;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.db.comp.Group;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.LayeredGraphics2D;
import cib.cad.kernel.MouseStroke;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.ViewController;
import cib.cad.lang.Messages;
import cib.util.AttributedShape;
import cib.util.CoordSpace;
import cib.util.Grid;
import cib.util.ObservableObject;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;
import cib.util.view.Projection2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * A window of the desktop that shows the drawing: the geometry panel of the
 * graphical user interface. Each shown component has a view controller that
 * builds its views (device coordinates) under the panel's projection and
 * flags; the views are painted in the drawing order of the database into an
 * image, with temporary geometry, annotations, rubber bands and the
 * microscope on top. A click in the panel digitizes a point for the dialog
 * shown.
 */
public class DrawPanel extends JPanel implements GeometryPanel {

	private static final long serialVersionUID = 0;

	/** The flags of a new panel: texts, images, fills and line widths shown. */
	private static final int DEFAULT_FLAGS = TEXT_ON | IMAGE_ON | FILL_ON | LINE_WIDTH_ON;

	/** View controller classes bound to component classes, on every panel. */
	private static final Map<Class<?>, Class<? extends ViewController>> s_bindings =
		new ConcurrentHashMap<Class<?>, Class<? extends ViewController>>();

	/** Gives the graphics that measures texts while the views are built. */
	private static final BufferedImage s_measureImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

	private static final int MICROSCOPE_SIZE = 120;
	private static final double MICROSCOPE_ZOOM = 4;

	private final Kernel m_krnl;
	private final int m_id;

	private Rectangle2D m_viewPort;
	private Projection2D m_projection;
	private volatile int m_flags = DEFAULT_FLAGS;
	private volatile Grid m_grid = null;
	private volatile boolean m_microscope = false;
	private volatile Point m_mouse = null;
	private volatile AffineTransform m_immediateTrf = null;

	private final Set<RubberbandListener> m_rubberBands = new CopyOnWriteArraySet<RubberbandListener>();
	private final Set<AnnotationRenderer> m_renderers = new CopyOnWriteArraySet<AnnotationRenderer>();
	private final List<_Temp> m_temp = new CopyOnWriteArrayList<_Temp>();

	private final Map<Component, ViewController> m_controllers = new IdentityHashMap<Component, ViewController>();
	private final Map<Component, Class<? extends ViewController>> m_explicit =
		new IdentityHashMap<Component, Class<? extends ViewController>>();
	/** The shown components in drawing order, replaced as a whole. */
	private volatile List<_Shown> m_shown = Collections.emptyList();
	private final Set<Component> m_dirty = Collections.synchronizedSet(
		Collections.newSetFromMap(new IdentityHashMap<Component, Boolean>()));
	private boolean m_allDirty = true;

	private BufferedImage m_image = null;
	private volatile boolean m_imageValid = false;

	/** Marks the changed components for the next update. */
	private final ObservableObject.Observer m_observer = new ObservableObject.Observer() {
		public void wasChanged(ObservableObject o) {
			m_dirty.add((Component) o);
		}
	};

	/** A shown component, its controller and how it was shown last. */
	private static class _Shown {
		private final Component m_comp;
		private final ViewController m_ctrl;
		private final boolean m_accessible;
		private final Marker m_marker;

		_Shown(Component comp, ViewController ctrl, boolean accessible, Marker marker) {
			m_comp = comp;
			m_ctrl = ctrl;
			m_accessible = accessible;
			m_marker = marker;
		}
	}

	/** Temporary geometry in model coordinates. */
	private static class _Temp {
		private static final int POINT = 0, SHAPE = 1, LINE = 2, VECTOR = 3;
		private final int m_kind;
		private final Object m_geometry;
		private final Point2D m_base;

		_Temp(int kind, Object geometry, Point2D base) {
			m_kind = kind;
			m_geometry = geometry;
			m_base = base;
		}
	}

	/**
	 * Creates a panel.
	 * @param krnl the kernel whose drawing is shown
	 * @param id the window id (1, 2, 4 or 8)
	 * @param isDoubleBuffered as for a JPanel
	 */
	public DrawPanel(Kernel krnl, int id, boolean isDoubleBuffered) {
		super(null, isDoubleBuffered);
		m_krnl = krnl;
		m_id = id;
		setForeground(Color.BLACK);
		CoordSpace cs = CoordSpace.getCoordSpace();
		double k = cs.getScale() / cs.getMillimetersPerNaturalUnit();
		// The projection is built before the panel has a size; _resized rebuilds it and all views
		// once the panel is laid out.
		m_viewPort = new Rectangle2D.Double(0, 0, 297 * k, 210 * k);
		m_projection = _createProjection(m_viewPort);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				_resized();
			}
		});
		MouseInputAdapter mouseHandler = new MouseInputAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// the click that ends a mouse stroke (glass pane shown) is not a digitized point
				if (MouseStroke.getLogicalMouseButton(e) == MouseStroke.LEFT_BUTTON
						&& (getRootPane() == null || !getRootPane().getGlassPane().isVisible()))
					_digitize(e.getX(), e.getY());
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				_mouseMoved(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				_mouseMoved(e.getPoint());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				m_mouse = null;
				if (m_microscope)
					repaint(_microscopeBounds());
			}
		};
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
	}

	/**
	 * Binds a view controller class to a component class (and its subclasses;
	 * the binding of the nearest class counts) on every panel. The panels use
	 * it when their views are rebuilt (<code>repaintUserInterface()</code>).
	 */
	public static void putViewController(Class<? extends Component> compClass, Class<? extends ViewController> ctrlClass) {
		s_bindings.put(compClass, ctrlClass);
	}

	public int getId() {
		return m_id;
	}

	// ---------------------------------------------------------------- views

	public synchronized ViewController getViewController(Component source) {
		return m_controllers.get(source);
	}

	@SuppressWarnings("deprecation")
	public synchronized void putView(Component source, Class<ViewController> viewClass)
			throws IllegalAccessException, InstantiationException {
		ViewController ctrl = viewClass.newInstance();
		m_explicit.put(source, viewClass);
		m_controllers.put(source, ctrl);
		// The list is copied and the copy is published afterwards, so readers of m_shown never see
		// it half changed.
		List<_Shown> shown = new ArrayList<_Shown>(m_shown);
		for (int i = 0; i < shown.size(); i++) {
			_Shown s = shown.get(i);
			if (s.m_comp == source) {
				shown.set(i, new _Shown(source, ctrl, s.m_accessible, s.m_marker));
				ctrl.setComponent(source, s.m_marker, s.m_accessible);
				_updateViews(ctrl);
			}
		}
		m_shown = shown;
		_changed();
	}

	public synchronized void updateView(Component source) {
		ViewController ctrl = m_controllers.get(source);
		if (ctrl != null) {
			_updateViews(ctrl);
			_changed();
		}
	}

	/** Removes the view of the component; it is shown again after the next update of the panel. */
	public synchronized boolean removeView(Component source) {
		// The explicit binding goes too. Since the component is still in the database, the next
		// updatePanel shows it again with its default controller.
		m_explicit.remove(source);
		if (m_controllers.remove(source) == null)
			return false;
		source.removeObserver(m_observer);
		List<_Shown> shown = new ArrayList<_Shown>(m_shown);
		for (Iterator<_Shown> it = shown.iterator(); it.hasNext();)
			if (it.next().m_comp == source)
				it.remove();
		m_shown = shown;
		_changed();
		return true;
	}

	/** Removes all views; the components are shown again after the next update of the panel. */
	public synchronized void clearViews() {
		for (Component c : m_controllers.keySet())
			c.removeObserver(m_observer);
		m_controllers.clear();
		m_explicit.clear();
		m_shown = Collections.emptyList();
		_changed();
	}

	/**
	 * Brings the views in step with the drawing: the components of the database
	 * (while a group is open: its members accessible, the rest as context) in
	 * drawing order; the views of changed, selected and newly shown components
	 * are rebuilt.
	 */
	public synchronized void updatePanel() {
		List<_Shown> wanted = new ArrayList<_Shown>();
		Database root = m_krnl.getRootDatabase();
		Database db = m_krnl.getDatabase();
		if (db == root)
			_addAll(wanted, root.getComponentList(), root.getMarkerMap(), true);
		else
			_expand(wanted, root.getComponentList(), m_krnl.getOpenGroup(), db);
		Map<Component, ViewController> old = new IdentityHashMap<Component, ViewController>(m_controllers);
		Map<Component, _Shown> before = new IdentityHashMap<Component, _Shown>();
		for (_Shown s : m_shown)
			before.put(s.m_comp, s);
		m_controllers.clear();
		List<_Shown> shown = new ArrayList<_Shown>(wanted.size());
		for (_Shown w : wanted) {
			Component c = w.m_comp;
			// A component listed twice keeps only its first place in the drawing order.
			if (m_controllers.containsKey(c))
				continue; // listed twice
			// Components removed from old here are shown again. Whatever is left in old afterwards
			// is no longer shown: its observer and explicit binding are dropped below.
			ViewController ctrl = old.remove(c);
			Class<? extends ViewController> cls = _controllerClass(c);
			// A view is rebuilt when all are dirty or its component changed or has a marker. It is
			// also rebuilt when its controller is new, or when its accessibility or marker
			// presence differs from the last update.
			boolean rebuild = m_allDirty || m_dirty.contains(c) || w.m_marker != null;
			if (ctrl == null || ctrl.getClass() != cls) {
				ctrl = _newController(cls);
				rebuild = true;
			}
			_Shown s = before.get(c);
			if (s == null || s.m_accessible != w.m_accessible || (s.m_marker == null) != (w.m_marker == null))
				rebuild = true;
			c.addObserver(m_observer);
			ctrl.setComponent(c, w.m_marker, w.m_accessible);
			if (rebuild)
				_updateViews(ctrl);
			m_controllers.put(c, ctrl);
			shown.add(new _Shown(c, ctrl, w.m_accessible, w.m_marker));
		}
		for (Component c : old.keySet()) {
			c.removeObserver(m_observer);
			m_explicit.remove(c);
		}
		m_dirty.clear();
		m_allDirty = false;
		// m_shown is replaced whole, never changed in place. Unsynchronized readers such as
		// painting, the iterators and getViewBounds therefore always see one consistent list.
		m_shown = shown;
		_changed();
	}

	/** Rebuilds all views (after the attribute definitions changed) and repaints. */
	public void repaintPanel() {
		synchronized (this) {
			m_allDirty = true;
		}
		updatePanel();
	}

	/** Returns the device bounds of all views (without line widths), null if there are none. */
	public Rectangle2D getViewBounds() {
		// The result is null when no view has bounds.
		Rectangle2D bounds = null;
		for (_Shown s : m_shown) {
			Rectangle2D r = s.m_ctrl.getRawBounds();
			if (r == null)
				continue;
			if (bounds == null)
				bounds = r;
			else
				bounds.add(r);
		}
		return bounds;
	}

	public void transformPanelImmediately(AffineTransform t) {
		m_immediateTrf = new AffineTransform(t);
		if (SwingUtilities.isEventDispatchThread())
			paintImmediately(0, 0, getWidth(), getHeight());
		else
			repaint();
	}

	// ---------------------------------------------------------------- listeners

	public boolean addListener(RubberbandListener l) {
		return m_rubberBands.add(l);
	}

	public boolean removeListener(RubberbandListener l) {
		boolean removed = m_rubberBands.remove(l);
		if (removed)
			repaint();
		return removed;
	}

	/** Iterates over the rubber bands; removing one repaints the panel. */
	public Iterator<RubberbandListener> listenerIterator() {
		return new _SnapshotIterator<RubberbandListener>(m_rubberBands);
	}

	public boolean addAnnotationRenderer(AnnotationRenderer renderer) {
		boolean added = m_renderers.add(renderer);
		repaint();
		return added;
	}

	public boolean removeAnnotationRenderer(AnnotationRenderer renderer) {
		boolean removed = m_renderers.remove(renderer);
		repaint();
		return removed;
	}

	/** Iterates over the annotation renderers; removing one repaints the panel. */
	public Iterator<AnnotationRenderer> annotationRendererIterator() {
		return new _SnapshotIterator<AnnotationRenderer>(m_renderers);
	}

	/** Iterates over a copy of a set, removing from the set itself. */
	private class _SnapshotIterator<T> implements Iterator<T> {
		private final Set<T> m_set;
		private final Iterator<T> m_it;
		private T m_last = null;

		_SnapshotIterator(Set<T> set) {
			m_set = set;
			// The set is copied, so the sets may change while iterating. remove() throws unless
			// next() came first, and removes only once per next().
			m_it = new ArrayList<T>(set).iterator();
		}

		public boolean hasNext() {
			return m_it.hasNext();
		}

		public T next() {
			return m_last = m_it.next();
		}

		public void remove() {
			if (m_last == null)
				throw new IllegalStateException();
			m_set.remove(m_last);
			m_last = null;
			repaint();
		}
	}

	// ---------------------------------------------------------------- temporary geometry

	public void draw(Point2D p) {
		// The point is copied, so moving the caller's point later does not move the mark. undraw
		// still finds it by equals.
		_addTemp(new _Temp(_Temp.POINT, new Point2D.Double(p.getX(), p.getY()), null));
	}

	public void draw(Shape s) {
		_addTemp(new _Temp(_Temp.SHAPE, s, null));
	}

	public void undraw(Point2D p) {
		_removeTemp(_Temp.POINT, p);
	}

	public void undraw(Shape s) {
		_removeTemp(_Temp.SHAPE, s);
	}

	/** Draws the infinite line through the points of the line. */
	public void drawLine(Line2D line) {
		_addTemp(new _Temp(_Temp.LINE, line, null));
	}

	public void undrawLine(Line2D line) {
		_removeTemp(_Temp.LINE, line);
	}

	public void drawVector(Vector2D v, Point2D basePoint) {
		_addTemp(new _Temp(_Temp.VECTOR, v, new Point2D.Double(basePoint.getX(), basePoint.getY())));
	}

	public void undrawVector(Vector2D v) {
		_removeTemp(_Temp.VECTOR, v);
	}

	/** Removes all temporary geometry. */
	public void clearTempGeometry() {
		if (!m_temp.isEmpty()) {
			m_temp.clear();
			repaint();
		}
	}

	private void _addTemp(_Temp t) {
		m_temp.add(t);
		repaint();
	}

	private void _removeTemp(int kind, Object geometry) {
		// m_temp is a copy-on-write list, so removing while iterating its snapshot is allowed.
		// Every entry of the kind that is identical or equal is removed.
		for (_Temp t : m_temp)
			if (t.m_kind == kind && (t.m_geometry == geometry || t.m_geometry.equals(geometry)))
				m_temp.remove(t);
		repaint();
	}

	// ---------------------------------------------------------------- objects

	/** Iterates over the accessible components shown, in drawing order. */
	public Iterator<Component> objectIterator() {
		List<Component> list = new ArrayList<Component>();
		for (_Shown s : m_shown)
			if (s.m_accessible)
				list.add(s.m_comp);
		return list.iterator();
	}

	/**
	 * Iterates over the accessible components whose views touch (or, if
	 * intersection is not allowed, lie inside) the device rectangle, the
	 * front-most first.
	 */
	public Iterator<Component> objectIterator(Rectangle2D bounds, boolean allowIntersection) {
		List<Component> list = new ArrayList<Component>();
		List<_Shown> shown = m_shown;
		// The list is walked backwards so that the last drawn, front-most component comes first.
		// Containment is tested on the raw bounds, and a view without bounds never lies inside.
		for (int i = shown.size() - 1; i >= 0; i--) {
			_Shown s = shown.get(i);
			if (!s.m_accessible)
				continue;
			if (allowIntersection) {
				if (s.m_ctrl.intersects(bounds))
					list.add(s.m_comp);
			} else {
				Rectangle2D r = s.m_ctrl.getRawBounds();
				if (r != null && r.getMinX() >= bounds.getMinX() && r.getMaxX() <= bounds.getMaxX()
						&& r.getMinY() >= bounds.getMinY() && r.getMaxY() <= bounds.getMaxY())
					list.add(s.m_comp);
			}
		}
		return list.iterator();
	}

	/**
	 * Iterates over the control points of the component (not the move and
	 * close segments) that lie in the device rectangle, the nearest to its
	 * centre first; <code>next</code> returns the control point name.
	 */
	public PointIterator intersectionPointIterator(Component c, Rectangle2D bounds) {
		AffineTransform m2v = getProjection().getModelToView();
		final List<Point2D> points = new ArrayList<Point2D>();
		final List<Integer> names = new ArrayList<Integer>();
		final List<Double> dists = new ArrayList<Double>();
		for (NamedListIterator<Point2D> it = c.controlPointIterator(); it.hasNext();) {
			Point2D p = it.next();
			int name = it.previousName();
			if (c instanceof CtrlSegments) {
				int type = ((CtrlSegments) c).getCtrlType(name);
				if (type == CtrlSegments.MOVE || type == CtrlSegments.CLOSE)
					continue;
			}
			Point2D v = m2v.transform(p, null);
			if (!bounds.contains(v))
				continue;
			double d = v.distance(bounds.getCenterX(), bounds.getCenterY());
			int i = 0;
			// This is an insertion sort by distance to the centre. On equal distances the control
			// point order is kept.
			while (i < dists.size() && dists.get(i) <= d)
				i++;
			points.add(i, p);
			names.add(i, name);
			dists.add(i, d);
		}
		return new PointIterator() {
			private int m_i = 0;

			public boolean hasNext() {
				return m_i < points.size();
			}

			public int next(Point2D p) {
				if (!hasNext())
					throw new NoSuchElementException();
				p.setLocation(points.get(m_i));
				return names.get(m_i++);
			}
		};
	}

	/**
	 * Iterates over the segments of the component that pass through the
	 * device rectangle. <code>next</code> gives the model coordinates (start
	 * point, inner points, end point) and returns the segment type
	 * (CtrlSegments.LINE, QUAD, CUBIC, ARC); <code>previousCtrlPntName</code>
	 * the segment's control point name (-1 for components without segments).
	 */
	public SegmentIterator intersectionSegmentIterator(Component c, Rectangle2D bounds) {
		AffineTransform m2v = getProjection().getModelToView();
		final List<double[]> crds = new ArrayList<double[]>();
		final List<int[]> typeNames = new ArrayList<int[]>();
		double[] seg = new double[8];
		if (c instanceof CtrlSegments) {
			CtrlSegments cs = (CtrlSegments) c;
			for (NamedListIterator<Point2D> it = c.controlPointIterator(); it.hasNext();) {
				it.next();
				int name = it.previousName();
				int type = cs.getCtrlType(name);
				if (type == CtrlSegments.LINE || type == CtrlSegments.QUAD || type == CtrlSegments.CUBIC
						|| type == CtrlSegments.ARC) {
					cs.getSegmentCrds(name, seg);
					_addSegment(crds, typeNames, type, name, seg, m2v, bounds);
				}
			}
		} else {
			double[] pc = new double[6];
			for (Iterator<AttributedShape> sit = c.shapeIterator(); sit.hasNext();) {
				double x0 = 0, y0 = 0;
				for (PathIterator it = sit.next().getPathIterator(null); !it.isDone(); it.next()) {
					int type = it.currentSegment(pc);
					int n = (type == PathIterator.SEG_QUADTO ? 2 : type == PathIterator.SEG_CUBICTO ? 3 : 1);
					if (type == PathIterator.SEG_MOVETO) {
						seg[0] = x0 = pc[0];
						seg[1] = y0 = pc[1];
						continue;
					}
					if (type == PathIterator.SEG_CLOSE) {
						pc[0] = x0;
						pc[1] = y0;
					}
					System.arraycopy(pc, 0, seg, 2, 2 * n);
					// The type code is 4 << n, so 8, 16 or 32 for 1, 2 or 3 points after the
					// start, and _addSegment reads it through the CtrlSegments type constants. A
					// close becomes a line back to the subpath start (x0, y0).
					_addSegment(crds, typeNames, 4 << n, -1, seg, m2v, bounds);
					// The end point of this segment is carried into seg[0..1] as the start of the
					// next one.
					seg[0] = seg[2 * n];
					seg[1] = seg[2 * n + 1];
				}
			}
		}
		return new SegmentIterator() {
			private int m_i = 0;

			public boolean hasNext() {
				return m_i < crds.size();
			}

			public int next(double[] coords) {
				if (!hasNext())
					throw new NoSuchElementException();
				double[] s = crds.get(m_i);
				System.arraycopy(s, 0, coords, 0, s.length);
				return typeNames.get(m_i++)[0];
			}

			public int previousCtrlPntName() {
				// This is valid only after next(); before the first call, m_i - 1 is -1 and the
				// list lookup throws.
				return typeNames.get(m_i - 1)[1];
			}
		};
	}

	/** Adds the segment (model coordinates in seg) if it passes through the device rectangle. */
	private static void _addSegment(List<double[]> crds, List<int[]> typeNames, int type, int name, double[] seg,
			AffineTransform m2v, Rectangle2D bounds) {
		// The point count is 4 for a cubic, 2 for a line and 3 for a quad or an arc. An arc whose
		// Arc2D cannot be calculated is tested as the straight line from start to end.
		int n = (type == CtrlSegments.CUBIC ? 4 : type == CtrlSegments.LINE ? 2 : 3);
		Shape s;
		Point2D sp = new Point2D.Double(seg[0], seg[1]);
		Point2D ep = new Point2D.Double(seg[2 * n - 2], seg[2 * n - 1]);
		Arc2D arc;
		if (type == CtrlSegments.QUAD)
			s = new QuadCurve2D.Double(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]);
		else if (type == CtrlSegments.CUBIC)
			s = new CubicCurve2D.Double(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5], seg[6], seg[7]);
		else if (type == CtrlSegments.ARC
				&& (arc = Geo2D.calculateArc2D(sp, new Point2D.Double(seg[2], seg[3]), ep, null)) != null)
			s = arc;
		else
			s = new Line2D.Double(sp, ep);
		if (!ShapeView._outlineIntersects(m2v.createTransformedShape(s), bounds))
			return;
		// The coordinates are copied because the caller reuses seg for every segment.
		double[] c = new double[2 * n];
		System.arraycopy(seg, 0, c, 0, c.length);
		crds.add(c);
		typeNames.add(new int[] { type, name });
	}

	// ---------------------------------------------------------------- grid, flags, projection

	public void setGrid(Grid grid, boolean keepGridAttached) {
		// Unless keepGridAttached is set, the panel holds a clone, so later changes to the
		// caller's grid do not reach it.
		m_grid = (grid == null || keepGridAttached ? grid : grid.clone());
		_changed();
	}

	public Grid getGrid() {
		return m_grid;
	}

	/** Shows or hides the microscope (the drawing around the mouse magnified); returns whether it was shown. */
	public boolean enableMicroscope(boolean flag) {
		boolean old = m_microscope;
		m_microscope = flag;
		// Only the lens area is repainted.
		repaint(_microscopeBounds());
		return old;
	}

	public boolean microscopeEnabled() {
		return m_microscope;
	}

	public int getFlags() {
		return m_flags;
	}

	/** Sets the flags and rebuilds the views. */
	public void setFlags(int flags) {
		synchronized (this) {
			m_flags = flags;
			// m_allDirty is set under the lock so that the following updatePanel rebuilds every
			// view.
			m_allDirty = true;
		}
		updatePanel();
	}

	/** Shows the viewport of the projection (the device size is the panel's) and rebuilds the views. */
	public void setProjection(Projection2D projection) {
		synchronized (this) {
			Rectangle2D vp = projection.getViewPort();
			Projection2D p = _createProjection(vp);
			// A viewport that gives no invertible projection is ignored, and the old one stays.
			// The immediate transform is dropped either way.
			if (p != null) {
				m_viewPort = vp;
				m_projection = p;
			}
			m_immediateTrf = null;
			m_allDirty = true;
		}
		updatePanel();
	}

	/** Returns a copy of the projection. */
	public synchronized Projection2D getProjection() {
		// A new projection is built on each call, so callers may change it freely.
		return _createProjection(m_viewPort);
	}

	public synchronized Point2D ungriddedModelPoint(int ix, int iy) {
		return m_projection.getViewToModel().transform(new Point2D.Double(ix, iy), null);
	}

	/** Returns the model point at the position, snapped to the grid if one is set and shown. */
	public Point2D griddedModelPoint(int ix, int iy) {
		Point2D p = ungriddedModelPoint(ix, iy);
		Grid grid = m_grid;
		// Points are snapped only while a grid is set and GRID_ON is in the flags.
		return (grid != null && (m_flags & GRID_ON) != 0 ? grid.snap(p) : p);
	}

	// ---------------------------------------------------------------- painting

	@Override
	protected void paintComponent(Graphics graphics) {
		// Rubber bands are told before the buffer is drawn over them. paintEnds follows only after
		// this paint, through invokeLater.
		for (RubberbandListener l : m_rubberBands)
			l.paintStarts();
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0)
			return;
		Graphics2D g = (Graphics2D) graphics.create();
		if (m_image == null || m_image.getWidth() != w || m_image.getHeight() != h) {
			m_image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			m_imageValid = false;
		}
		if (!m_imageValid) {
			// The image is marked valid before rendering. A _changed() that arrives while
			// rendering therefore marks it invalid again, and the next paint renders anew.
			m_imageValid = true;
			Graphics2D ig = m_image.createGraphics();
			_render(ig, w, h);
			ig.dispose();
		}
		AffineTransform t = m_immediateTrf;
		if (t != null) {
			// A transformed image may not cover the whole panel, so the background is filled
			// first. setProjection and _resized drop this transform.
			g.setColor(getBackground());
			g.fillRect(0, 0, w, h);
			g.drawImage(m_image, t, null);
		} else {
			g.drawImage(m_image, 0, 0, null);
		}
		_setHints(g);
		_paintTemp(g);
		for (AnnotationRenderer r : m_renderers) {
			Graphics2D rg = (Graphics2D) g.create();
			r.paint(this, rg);
			rg.dispose();
		}
		Point mouse = m_mouse;
		if (m_microscope && mouse != null)
			_paintMicroscope(g, mouse);
		g.dispose();
		if (!m_rubberBands.isEmpty()) {
			// after the painted buffer is on the screen
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (RubberbandListener l : m_rubberBands)
						l.paintEnds();
				}
			});
		}
	}

	/** Paints the background, the grid and the views (controls on top). */
	private void _render(Graphics2D g, int w, int h) {
		g.setColor(getBackground());
		g.fillRect(0, 0, w, h);
		_setHints(g);
		Grid grid = m_grid;
		if (grid != null && (m_flags & GRID_ON) != 0)
			_paintGrid(g, grid, w, h);
		List<_Shown> shown = m_shown;
		// There are two passes over all views: first every component's graphics, then every
		// component's controls. This way no component covers the controls of another.
		for (String layer : new String[] { LAYER_COMPONENT_GRAPHICS, LAYER_COMPONENT_CONTROLS }) {
			LayeredGraphics2D lg = new LayeredGraphics2D(Collections.singletonMap(layer, g));
			for (_Shown s : shown)
				s.m_ctrl.draw(lg);
		}
	}

	private void _setHints(Graphics2D g) {
		if ((m_flags & RENDER_BEST_QUALITY) != 0) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		}
	}

	/** Dots at the grid points, thinned out to at least 6 pixels apart. */
	private void _paintGrid(Graphics2D g, Grid grid, int w, int h) {
		AffineTransform m2v = getProjection().getModelToView();
		Rectangle2D vis;
		try {
			vis = m2v.createInverse().createTransformedShape(new Rectangle2D.Double(0, 0, w, h)).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			return;
		}
		Point2D o = grid.getOrigin();
		double dx = grid.getDX(), dy = grid.getDY();
		double scale = Math.abs(m2v.getScaleX());
		// kx and ky thin the dots so they stay at least 6 pixels apart. For example, dx = 1 at 2
		// pixels per unit gives 2-pixel spacing and kx = ceil(6 / 2) = 3, so every third column is
		// drawn. They are never below 1.
		long kx = Math.max(1, (long) Math.ceil(6 / (dx * scale))), ky = Math.max(1, (long) Math.ceil(6 / (dy * scale)));
		// The start index is floored to a multiple of kx, so the thinned dots stay on the same
		// grid points while the view pans.
		long i0 = (long) Math.floor((vis.getMinX() - o.getX()) / dx / kx) * kx;
		long i1 = (long) Math.ceil((vis.getMaxX() - o.getX()) / dx);
		long j0 = (long) Math.floor((vis.getMinY() - o.getY()) / dy / ky) * ky;
		long j1 = (long) Math.ceil((vis.getMaxY() - o.getY()) / dy);
		g.setColor(Color.GRAY);
		Point2D p = new Point2D.Double();
		for (long i = i0; i <= i1; i += kx)
			for (long j = j0; j <= j1; j += ky) {
				p.setLocation(o.getX() + i * dx, o.getY() + j * dy);
				m2v.transform(p, p);
				g.fillRect((int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, 1);
			}
	}

	private void _paintTemp(Graphics2D g) {
		AffineTransform m2v = getProjection().getModelToView();
		g.setPaint(m_krnl.getTempGeometryDrawPaint());
		g.setStroke(new BasicStroke(1));
		double far = getWidth() + getHeight();
		for (_Temp t : m_temp) {
			switch (t.m_kind) {
			case _Temp.POINT: {
				Point2D p = m2v.transform((Point2D) t.m_geometry, null);
				int x = (int) Math.round(p.getX()), y = (int) Math.round(p.getY());
				g.drawLine(x - 4, y - 4, x + 4, y + 4);
				g.drawLine(x - 4, y + 4, x + 4, y - 4);
				break;
			}
			case _Temp.SHAPE:
				g.draw(m2v.createTransformedShape((Shape) t.m_geometry));
				break;
			case _Temp.LINE: {
				Line2D l = (Line2D) t.m_geometry;
				Point2D p1 = m2v.transform(l.getP1(), null), p2 = m2v.transform(l.getP2(), null);
				double len = p1.distance(p2);
				if (len == 0)
					break;
				// The line is stretched both ways from p1 by far + |x1| + |y1| pixels. That is at
				// least the distance from p1 to any point of the panel, so both ends fall outside
				// it. For example, p1 = (10, 20), p2 = (13, 24), len 5 and far 1000 give f = 206
				// and a half-length of 1030.
				double f = (far + Math.abs(p1.getX()) + Math.abs(p1.getY())) / len;
				double ux = (p2.getX() - p1.getX()) * f, uy = (p2.getY() - p1.getY()) * f;
				g.draw(new Line2D.Double(p1.getX() - ux, p1.getY() - uy, p1.getX() + ux, p1.getY() + uy));
				break;
			}
			case _Temp.VECTOR: {
				Vector2D v = (Vector2D) t.m_geometry;
				Point2D b = m2v.transform(t.m_base, null);
				Point2D e = m2v.transform(new Point2D.Double(t.m_base.getX() + v.x, t.m_base.getY() + v.y), null);
				double len = b.distance(e);
				g.draw(new Line2D.Double(b, e));
				if (len > 0) {
					// The two barbs are 8 pixels back along the vector and 4 pixels to each side.
					// For a vector pointing along +x they end at (e.x - 8, e.y + 4) and (e.x - 8,
					// e.y - 4). A zero-length vector gets no barbs.
					double ux = (e.getX() - b.getX()) / len * 8, uy = (e.getY() - b.getY()) / len * 8;
					g.draw(new Line2D.Double(e.getX(), e.getY(), e.getX() - ux - uy / 2, e.getY() - uy + ux / 2));
					g.draw(new Line2D.Double(e.getX(), e.getY(), e.getX() - ux + uy / 2, e.getY() - uy - ux / 2));
				}
				break;
			}
			}
		}
	}

	/** The drawing around the mouse, magnified in the lower right corner, with a cross hair at the mouse. */
	private void _paintMicroscope(Graphics2D g, Point mouse) {
		Rectangle lens = _microscopeBounds();
		Graphics2D mg = (Graphics2D) g.create();
		mg.clip(lens);
		mg.setColor(getBackground());
		mg.fill(lens);
		// The mouse pixel maps to the centre of the lens at 4× zoom, so the 120-pixel lens shows
		// about 30×30 pixels around the mouse. The lens sits 8 pixels from the lower right corner.
		AffineTransform t = AffineTransform.getTranslateInstance(lens.getCenterX(), lens.getCenterY());
		t.scale(MICROSCOPE_ZOOM, MICROSCOPE_ZOOM);
		t.translate(-mouse.x, -mouse.y);
		mg.drawImage(m_image, t, null);
		mg.setColor(m_krnl.getTempGeometryDrawPaint());
		int cx = (int) lens.getCenterX(), cy = (int) lens.getCenterY();
		mg.drawLine(cx - 6, cy, cx + 6, cy);
		mg.drawLine(cx, cy - 6, cx, cy + 6);
		mg.dispose();
		g.setColor(Color.GRAY);
		g.draw(lens);
	}

	private Rectangle _microscopeBounds() {
		return new Rectangle(getWidth() - MICROSCOPE_SIZE - 8, getHeight() - MICROSCOPE_SIZE - 8, MICROSCOPE_SIZE, MICROSCOPE_SIZE);
	}

	// ---------------------------------------------------------------- private

	/** Collects the components with their markers. */
	private static void _addAll(List<_Shown> list, Collection<Component> comps, MarkerMap markers, boolean accessible) {
		for (Component c : comps)
			list.add(new _Shown(c, null, accessible, markers == null ? null : markers.getMarker(c)));
	}

	/**
	 * Collects the components while a group is open: the open group as its
	 * members (accessible), the groups that hold it expanded, the others as
	 * context unless it is switched off.
	 */
	private void _expand(List<_Shown> list, Collection<Component> comps, Group open, Database db) {
		for (Component c : comps) {
			// The open group is replaced by the members of db, in place. Groups holding it are
			// expanded recursively, and other components are context without markers, unless
			// GROUP_CONTEXT_OFF is set.
			if (c == open)
				_addAll(list, db.getComponentList(), db.getMarkerMap(), true);
			else if (c instanceof Group && _contains((Group) c, open))
				_expand(list, new ArrayList<Component>(((Group) c).getComponentSet()), open, db);
			else if ((m_flags & GROUP_CONTEXT_OFF) == 0)
				list.add(new _Shown(c, null, false, null));
		}
	}

	/**
	 * The search is depth-first through nested groups, comparing by identity.
	 */
	private static boolean _contains(Group group, Component comp) {
		for (Component c : group.getComponentSet())
			if (c == comp || (c instanceof Group && _contains((Group) c, comp)))
				return true;
		return false;
	}

	/** Returns the controller class of the component: put for it, bound to its class, or the basic one. */
	private Class<? extends ViewController> _controllerClass(Component c) {
		// A controller put for this very component wins. Otherwise the class chain is walked
		// upward; at each level the class's own binding beats those of its directly declared
		// interfaces. Without any binding the basic controller is used.
		Class<? extends ViewController> cls = m_explicit.get(c);
		for (Class<?> k = c.getClass(); cls == null && k != null; k = k.getSuperclass()) {
			cls = s_bindings.get(k);
			for (Class<?> i : k.getInterfaces())
				if (cls == null)
					cls = s_bindings.get(i);
		}
		return (cls == null ? BasicViewController.class : cls);
	}

	private static ViewController _newController(Class<? extends ViewController> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			System.err.println(Messages.getString("view.DrawPanel.0") + cls.getName() + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			return new BasicViewController();
		}
	}

	/** Rebuilds the views of a controller under the current projection and flags. */
	private void _updateViews(ViewController ctrl) {
		// Texts are measured on a 1×1 image with fractional metrics, independent of the screen
		// graphics. The device bounds are at least 1×1 before the panel is laid out.
		Graphics2D g = s_measureImage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		try {
			ctrl.updateViews(m_projection.getModelToView(),
				new Rectangle2D.Double(0, 0, Math.max(1, getWidth()), Math.max(1, getHeight())), m_flags, g);
		} catch (RuntimeException e) {
			System.err.println(Messages.getString("view.DrawPanel.1") + ctrl.getComponent() + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			g.dispose();
		}
	}

	private synchronized void _resized() {
		Projection2D p = _createProjection(m_viewPort);
		if (p != null)
			m_projection = p;
		m_immediateTrf = null;
		for (_Shown s : m_shown)
			_updateViews(s.m_ctrl);
		_changed();
	}

	/** Returns the projection of the viewport onto the panel, null if it cannot be shown. */
	private Projection2D _createProjection(Rectangle2D viewPort) {
		try {
			// A panel without a size is treated as 1×1 pixels. A null result leaves callers with
			// the projection they already had.
			return new Projection2D(viewPort, Math.max(1, getWidth()), Math.max(1, getHeight()));
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	private void _changed() {
		m_imageValid = false;
		repaint();
	}

	private void _mouseMoved(Point p) {
		m_mouse = p;
		// Each rubber band gets a start and end pair on every mouse move, without a repaint of the
		// panel.
		for (RubberbandListener l : m_rubberBands) {
			l.paintStarts();
			l.paintEnds();
		}
		if (m_microscope)
			repaint(_microscopeBounds());
	}

	/** Fires a digitized point if the dialog shown accepts one from this panel. */
	private void _digitize(int x, int y) {
		UserInterface ui = m_krnl.getUserInterface();
		if (!(ui instanceof GraphicalUserInterface))
			return;
		CmdLineDialog dlg = ui.getActiveCmdLineDialogAt(0);
		// The panel id is a single bit tested against the dialog's window mask. For example, mask
		// 6 accepts panels 2 and 4.
		if (dlg != null && (dlg.digitizeEnabledWinMask() & m_id) != 0)
			((GraphicalUserInterface) ui)._fireInput(new DigitizeToken(x, y, m_id).toString());
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Observers are detached when the panel leaves its container. m_allDirty makes the next
		// update rebuild every view and attach them again.
		synchronized (this) {
			for (Component c : m_controllers.keySet())
				c.removeObserver(m_observer);
			m_allDirty = true;
		}
	}
}
