package cib.cad.db.comp;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.util.AttributedImage;
import cib.util.AttributedShape;
import cib.util.AttributedText;
import cib.util.binding.Binding;
import cib.util.binding.BindingModel;
import cib.util.binding.DefaultBindingModel;
import cib.util.coll.CollUtilities;
import cib.util.coll.NamedListIterator;
import cib.util.coll.ObservableSet;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A group of components, shown with the shapes, texts and images of its
 * visible components and the texts of its added text features (e.g. DXF block
 * attributes). Its control points depend on the configuration:
 * {@link #PLACEMENT}: 0 the placement point (e.g. the insertion point of a
 * block); {@link #BOUNDS}: 0..3 the corners of the bounds of its components
 * (lower left, lower right, upper right, upper left), or the placement point
 * while it is empty. Setting a control point moves the group.
 */
public class ComponentGroup extends ComponentAdapter implements Group {

    private static final long serialVersionUID = 0L;

    /** Configuration: the control point is the placement point. */
    public static final int PLACEMENT = 1;

    /** Configuration: the control points are the corners of the bounds. */
    public static final int BOUNDS = 2;

    private ObservableSet<Component> m_comps;

    private BindingModel<Component> m_bindings = new DefaultBindingModel<Component>();

    private int m_configuration;

    /** The placement point in world coordinates. */
    private double m_px, m_py;

    /** Tells the component set that one of its components has changed. */
    private transient Observer m_memberObserver;

    /** Creates an empty group with the given configuration. */
    public ComponentGroup(int configuration) {
        // m_comps is still null here, so setConfiguration sends no notification during
        // construction.
        setConfiguration(configuration);
        _init();
    }

    /** Creates a group (configuration BOUNDS) of the components, with the bindings among them. */
    public ComponentGroup(Set<Component> comps, BindingModel<Component> bindingModel) {
        this(BOUNDS);
        // The components are added after _init, so the listener attaches the member observer to
        // each one.
        m_comps.addAll(comps);
        // The caller's binding model is kept as the same object, not copied.
        m_bindings = bindingModel;
    }

    /** Creates the component set, its listener and the observer of the components. */
    private void _init() {
        // LinkedHashSet keeps insertion order. assign pairs components by this order, and the
        // iterators emit shapes in it.
        m_comps = CollUtilities.observableSet(new LinkedHashSet<Component>());
        m_comps.addListener(new ObservableSet.Listener<Component>() {
            private static final long serialVersionUID = 0L;

            @Override
            public void wasAdded(Component comp) {
                // The observer is attached while a component is a member and detached when it
                // leaves, so removed components stop reporting to this group.
                comp.addObserver(m_memberObserver);
                _notifyWasChanged();
            }

            @Override
            public void wasRemoved(Component comp) {
                comp.removeObserver(m_memberObserver);
                _notifyWasChanged();
            }

            @Override
            public void wasChanged(Component comp) {
                _notifyWasChanged();
            }
        });
        _initObserver();
    }

    private void _initObserver() {
        m_memberObserver = new Observer() {
            @Override
            public void wasChanged(cib.util.ObservableObject o) {
                // A member's change is passed to the set, whose listener turns it into a change of
                // this group.
                m_comps.wasChanged((Component) o);
            }
        };
    }

    @Override
    public ObservableSet<Component> getComponentSet() {
        return m_comps;
    }

    @Override
    public BindingModel<Component> getBindingModel() {
        return m_bindings;
    }

    /** Sets the configuration, PLACEMENT or BOUNDS. */
    public void setConfiguration(int configuration) {
        if (configuration != PLACEMENT && configuration != BOUNDS) {
            throw new IllegalArgumentException(String.valueOf(configuration));
        }
        m_configuration = configuration;
        // m_comps is null only during construction, before _init.
        if (m_comps != null) {
            _notifyWasChanged();
        }
    }

    public int getConfiguration() {
        return m_configuration;
    }

    /** Sets the placement point (user coordinates) without moving the group. */
    public void setPlacementPoint(Point2D p) {
        // The point is stored in world coordinates so that transformBy moves it together with the
        // components.
        Point2D w = _toWorld(p.getX(), p.getY());
        m_px = w.getX();
        m_py = w.getY();
        _notifyWasChanged();
    }

    /** Returns the placement point (user coordinates). */
    public Point2D getPlacementPoint() {
        return _toUser(m_px, m_py);
    }

    /** Returns a group of clones of the components, with the bindings among the clones. */
    @Override
    public Object clone() {
        ComponentGroup c = (ComponentGroup) super.clone();
        // _init gives the clone its own set, listener and observer, so adding to the clone leaves
        // this group unchanged.
        c._init();
        // Components are keyed by identity, so distinct but equal components each map to their own
        // clone.
        Map<Component, Component> map = new IdentityHashMap<Component, Component>();
        for (Component comp : m_comps) {
            Component clone = (Component) comp.clone();
            map.put(comp, clone);
            c.m_comps.add(clone);
        }
        c.m_bindings = _copyBindings(m_bindings, map);
        return c;
    }

    /**
     * Takes the state of another group: component by component if both have
     * components of the same kinds in the same order (the components stay the
     * same objects), else clones of its components. The component set and the
     * binding model stay the same objects (an open group's database uses them).
     */
    @Override
    public void assign(Component comp) {
        ComponentGroup rhs = (ComponentGroup) comp;
        List<Component> mine = new ArrayList<Component>(m_comps), theirs = new ArrayList<Component>(rhs.m_comps);
        boolean same = mine.size() == theirs.size();
        // Components are reused only if the sizes match and the classes match position by
        // position.
        for (int i = 0; same && i < mine.size(); i++) {
            same = mine.get(i).getClass() == theirs.get(i).getClass();
        }
        Map<Component, Component> map = new IdentityHashMap<Component, Component>();
        if (same) {
            for (int i = 0; i < mine.size(); i++) {
                mine.get(i).assign(theirs.get(i));
                // The map runs from their component to ours so that copied bindings refer to this
                // group's components.
                map.put(theirs.get(i), mine.get(i));
            }
        } else {
            // Clearing fires wasRemoved for each component, which detaches the member observer.
            m_comps.clear();
            for (Component c : theirs) {
                Component clone = (Component) c.clone();
                map.put(c, clone);
                m_comps.add(clone);
            }
        }
        // The copy is made before clearing, so assigning a group to itself does not lose its
        // bindings.
        BindingModel<Component> bindings = _copyBindings(rhs.m_bindings, map);
        // clear plus putAll keeps the same model object, which others may hold.
        m_bindings.clear();
        m_bindings.putAll(bindings);
        m_configuration = rhs.m_configuration;
        m_px = rhs.m_px;
        m_py = rhs.m_py;
        super.assign(comp);
    }

    /** Copies the bindings of the model to the mapped components. */
    @SuppressWarnings("unchecked")
    private static BindingModel<Component> _copyBindings(BindingModel<Component> model, Map<Component, Component> map) {
        BindingModel<Component> copy = new DefaultBindingModel<Component>();
        for (Map.Entry<Component, Binding<Component>> e : model.entrySet()) {
            Component bound = map.get(e.getKey());
            // Bindings whose key has no mapped counterpart are dropped. Each kept binding is
            // cloned so the copy shares none.
            if (bound != null) {
                copy.put(bound, (Binding<Component>) e.getValue().clone());
            }
        }
        for (Map.Entry<Component, Component> e : map.entrySet()) {
            copy.replaceBindingObject(e.getKey(), e.getValue());
        }
        return copy;
    }

    @Override
    public void transformBy(AffineTransform at) {
        // The loop iterates over a copy, so member notifications during transformBy cannot disturb
        // the iteration over the set.
        for (Component comp : new ArrayList<Component>(m_comps)) {
            comp.transformBy(at);
        }
        // The placement point is in world coordinates, so the world form of at is applied to it.
        Point2D p = _worldTransform(at).transform(new Point2D.Double(m_px, m_py), null);
        m_px = p.getX();
        m_py = p.getY();
        _transformFeatures(at);
        _notifyWasChanged();
    }

    /** Returns the components whose visibility attribute is on. */
    private List<Component> _visible() {
        AttributeManager atm = AttributeManager.getAttributeManager();
        List<Component> comps = new ArrayList<Component>();
        for (Component comp : m_comps) {
            Attributes a = comp.getAttributes();
            // A component without attributes counts as visible.
            if (a == null || atm.getVisibility(a.getVisibility())) {
                comps.add(comp);
            }
        }
        return comps;
    }

    @Override
    public NamedListIterator<AttributedShape> shapeIterator() {
        List<AttributedShape> shapes = new ArrayList<AttributedShape>();
        for (Component comp : _visible()) {
            _addAll(shapes, comp.shapeIterator());
        }
        return _iterator(shapes);
    }

    @Override
    public NamedListIterator<AttributedText> textIterator() {
        List<AttributedText> texts = new ArrayList<AttributedText>();
        for (Component comp : _visible()) {
            _addAll(texts, comp.textIterator());
        }
        texts.addAll(_featureTexts());
        return _iterator(texts);
    }

    @Override
    public NamedListIterator<AttributedImage> imageIterator() {
        List<AttributedImage> images = new ArrayList<AttributedImage>();
        for (Component comp : _visible()) {
            _addAll(images, comp.imageIterator());
        }
        return _iterator(images);
    }

    private static <E> void _addAll(List<E> list, Iterator<E> it) {
        while (it.hasNext()) {
            list.add(it.next());
        }
    }

    /*------------------------------------------------------------
     |    Control points
     +-----------------------------------------------------------*/
    /** Returns the control point locations (user coordinates). */
    private List<Point2D> _controlPoints() {
        List<Point2D> pnts = new ArrayList<Point2D>();
        Rectangle2D r = null;
        if (m_configuration == BOUNDS) {
            // All members count here, including invisible ones. A member without shapes
            // contributes its control points as zero-size rectangles. For example, shape bounds
            // (0,0)-(2,1) plus a point (5,3) give the corners (0,0), (5,0), (5,3) and (0,3).
            for (Component comp : m_comps) {
                Iterator<? extends Object> it = comp.shapeIterator();
                if (!it.hasNext()) {
                    it = comp.controlPointIterator();
                }
                while (it.hasNext()) {
                    Object o = it.next();
                    Rectangle2D b = (o instanceof Point2D ? new Rectangle2D.Double(((Point2D) o).getX(), ((Point2D) o).getY(), 0, 0)
                        : ((AttributedShape) o).getBounds2D());
                    if (r == null) {
                        r = b;
                    } else {
                        r.add(b);
                    }
                }
            }
        }
        // PLACEMENT, or BOUNDS with nothing measurable, yields the single placement point.
        if (r == null) {
            pnts.add(getPlacementPoint());
        } else {
            pnts.add(new Point2D.Double(r.getMinX(), r.getMinY()));
            pnts.add(new Point2D.Double(r.getMaxX(), r.getMinY()));
            pnts.add(new Point2D.Double(r.getMaxX(), r.getMaxY()));
            pnts.add(new Point2D.Double(r.getMinX(), r.getMaxY()));
        }
        return pnts;
    }

    @Override
    public boolean hasControlPoint(int num) {
        return num >= 0 && num < _controlPoints().size();
    }

    @Override
    public Point2D getControlPoint(int num) throws IllegalArgumentException {
        List<Point2D> pnts = _controlPoints();
        if (num < 0 || num >= pnts.size()) {
            throw new IllegalArgumentException(String.valueOf(num));
        }
        return pnts.get(num);
    }

    @Override
    public NamedListIterator<Point2D> controlPointIterator() {
        // The names are fixed at creation. A later change of configuration or members can change
        // the count.
        int[] names = new int[_controlPoints().size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = i;
        }
        return new _ControlPointIterator(this, names);
    }

    /** Moves the group so that the (first) control point given gets its new location. */
    @Override
    protected void _setControlPoints(Map<Integer, Point2D> points) {
        // Only the first entry decides the move. An empty map makes next() throw
        // NoSuchElementException.
        int num = points.keySet().iterator().next();
        Point2D old = getControlPoint(num), p = points.get(num);
        // The group is translated, not resized. For example, moving corner 2 from (2,1) to (3,4)
        // translates everything by (1,3).
        transformBy(AffineTransform.getTranslateInstance(p.getX() - old.getX(), p.getY() - old.getY()));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The observer is transient, so it is rebuilt and attached again. The set and its listener
        // come back through default serialization.
        _initObserver();
        for (Component comp : m_comps) {
            comp.addObserver(m_memberObserver);
        }
    }
}
