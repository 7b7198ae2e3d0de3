package cib.cad.db;

import cib.cad.db.att.AttributeManager;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.Group;
import cib.cad.db.layer.Layer;
import cib.cad.db.layer.LayerManager;
import cib.cad.db.layer.LayerSet;
import cib.util.CoordSpace;
import cib.util.NameSpace;
import cib.util.ObservableObject;
import cib.util.binding.BindingModel;
import cib.util.binding.DefaultBindingModel;
import cib.util.coll.CollUtilities;
import cib.util.coll.ObservableSet;
import cib.util.coll.ReverseAccessMap;
import cib.util.coll.SwappableList;
import cib.util.update.Updatable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The drawing: its components (the component set, and the component list that
 * gives the drawing order), the selection (select set and markers), layers,
 * names, attributes, bindings and coordinate settings. A drawing is stored
 * by serializing its <code>Database</code>; the selection is not stored.
 * <p>
 * The component set keeps the rest in step: an added component is appended
 * to the component list, lands on the default layer and gets the default
 * attributes if it has none; a removed component leaves the component list,
 * the select set, the layer map, the name space and the binding model (as the
 * bound object). Changes of components are reported to the set's listeners
 * (<code>wasChanged</code>); {@link #update()} then brings the bound components
 * (dimensions) up to date.
 */
public class Database implements Serializable {

    private static final long serialVersionUID = 0L;

    private final ObservableSet<Component> m_componentSet;

    /**
     * This list mirrors the component set in drawing order and is serialized with the drawing.
     */
    private final SwappableList<Component> m_componentList =
        CollUtilities.swappableList(new ArrayList<Component>());

    private final LayerSet m_layerSet;

    private final ReverseAccessMap<Component, Layer> m_layerMap;

    private final NameSpace m_nameSpace;

    private final AttributeManager m_attributeManager;

    private final BindingModel<Component> m_bindingModel;

    /** The deprecated connector graph, over the updatable components. */
    private final ObservableSet<Object> m_updatables = CollUtilities.observableSet(new LinkedHashSet<Object>());

    /**
     * This must be initialized after m_updatables, since the manager registers its listener on
     * that set.
     */
    private final UpdateManager m_updateManager = new UpdateManager(m_updatables);

    private final CoordSpace m_coordSpace;

    /** The drawing of an open group's database, else null. */
    private final Database m_drawing;

    private final ObservableSet.Listener<Component> m_listener = new _ComponentSetListener();

    /** Reports the changes of the components to the component set. */
    private final ObservableObject.Observer m_observer = new _Observer();

    /**
     * The select set is rebuilt empty on reading. Its concurrent key set allows iteration during
     * removal but rejects null.
     */
    private transient ObservableSet<Component> m_selectSet;

    private transient MarkerMap m_markerMap;

    /** Did a component change since the last update? */
    private transient boolean m_changed;

    /**
     * While this is set, update() returns at once and changes reported by the update itself are
     * ignored.
     */
    private transient boolean m_updating;

    /** Creates an empty drawing with the null layer as default layer. */
    public Database() {
        m_drawing = null;
        m_componentSet = CollUtilities.observableSet(new LinkedHashSet<Component>());
        m_layerSet = LayerManager.createLayerSet(CollUtilities.observableSet(new LinkedHashSet<Layer>()));
        m_layerMap = LayerManager.createLayerMap(m_layerSet,
            CollUtilities.reverseAccessMap(new HashMap<Component, Layer>()));
        m_nameSpace = new NameSpace();
        m_nameSpace.put(m_layerSet.getNullLayer(), "NULL_LAYER"); // the name LayerManager and its callers use //$NON-NLS-1$
        m_attributeManager = AttributeManager.getAttributeManager();
        m_bindingModel = new DefaultBindingModel<Component>();
        m_coordSpace = CoordSpace.getCoordSpace();
        // The listener is added only after every field it uses is set.
        m_componentSet.addListener(m_listener);
        m_attributeManager.setComponentSet(m_componentSet);
        // The transients are made last, so LayerManager receives a fully built database.
        _initTransients();
    }

    /**
     * Creates the database of an open group: the group's components (in the
     * order of its set) and bindings, with the layers, layer map, names,
     * attributes and coordinate settings of the drawing; its own selection.
     * Not stored; {@link #close()} it when the group is closed.
     * @param drawing the database that holds the group (perhaps itself a group's)
     */
    public Database(Database drawing, Group group) {
        m_drawing = drawing;
        m_componentSet = group.getComponentSet();
        m_layerSet = drawing.m_layerSet;
        m_layerMap = drawing.m_layerMap;
        m_nameSpace = drawing.m_nameSpace;
        m_attributeManager = drawing.m_attributeManager;
        m_bindingModel = group.getBindingModel();
        m_coordSpace = drawing.m_coordSpace;
        // Existing group components are copied before the listener is added, so they are not
        // appended twice. No observers are added.
        for (Component comp : m_componentSet) {
            m_componentList.add(comp);
            if (comp instanceof Updatable) {
                m_updatables.add(comp);
            }
        }
        m_componentSet.addListener(m_listener);
        m_attributeManager.setComponentSet(m_componentSet);
        _initTransients();
    }

    /**
     * Detaches the database of a group from the group's component set and
     * clears its selection (does nothing for a drawing).
     */
    public void close() {
        if (m_drawing != null) {
            m_componentSet.removeListener(m_listener);
            // Clearing the selection also drops the markers through the MarkerMap listener.
            m_selectSet.clear();
        }
    }

    private void _initTransients() {
        // A concurrent key set lets callers iterate the selection while components are removed.
        m_selectSet = CollUtilities.observableSet(ConcurrentHashMap.<Component>newKeySet());
        m_markerMap = new MarkerMap(m_selectSet);
        new LayerManager(this);
    }

    /** Returns the components of the drawing. */
    public ObservableSet<Component> getComponentSet() {
        return m_componentSet;
    }

    /**
     * Returns the components in drawing order (first drawn first). Only the
     * order may be changed through the list; add and remove components
     * through the component set.
     */
    public SwappableList<Component> getComponentList() {
        return m_componentList;
    }

    /**
     * Returns the selected components. The select set is not stored with the
     * drawing; it may be iterated while components are removed.
     */
    public ObservableSet<Component> getSelectSet() {
        return m_selectSet;
    }

    /** Returns the markers of the selected components. */
    public MarkerMap getMarkerMap() {
        return m_markerMap;
    }

    public LayerSet getLayerSet() {
        return m_layerSet;
    }

    /** Returns the layer of each component. */
    public ReverseAccessMap<Component, Layer> getLayerMap() {
        return m_layerMap;
    }

    /** Returns the names of the layers and components. */
    public NameSpace getNameSpace() {
        return m_nameSpace;
    }

    public AttributeManager getAttributeManager() {
        return m_attributeManager;
    }

    /** Returns the bindings of the components, by bound component. */
    public BindingModel<Component> getBindingModel() {
        return m_bindingModel;
    }

    /** Returns the deprecated connector graph (see {@link UpdateManager}). */
    @Deprecated
    public UpdateManager getUpdateManager() {
        return m_updateManager;
    }

    /** Returns the coordinate settings of the drawing (the current ones). */
    public CoordSpace getCoordSpace() {
        return m_coordSpace;
    }

    /**
     * Propagates the changes of the components since the last call: updates
     * the bindings (if a component was added, removed or changed) and the
     * deprecated connector graph; a group's database then updates its
     * drawing. The kernel calls it after each command.
     */
    public void update() {
        if (m_updating) {
            return;
        }
        m_updating = true;
        try {
            if (m_changed) {
                // Bindings are updated only after an add, remove or change; the connector graph
                // below is updated on every call.
                m_bindingModel.update(new ComponentBindingContext(m_componentSet));
            }
            m_updateManager.update();
        } finally {
            // The flags are cleared in finally, so a failed update is not retried until a new
            // change arrives.
            m_changed = false;
            m_updating = false;
        }
        // Propagation goes outward: a group's update ends in the top-level drawing's update.
        if (m_drawing != null) {
            m_drawing.update();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // After reading, the selection starts empty and this database's observer is registered
        // again on every component.
        _initTransients();
        for (Component comp : m_componentSet) {
            comp.addObserver(m_observer);
        }
    }

    private void _wasChanged() {
        // Changes caused by the update itself must not schedule another update.
        if (!m_updating) {
            m_changed = true;
        }
    }

    /** Keeps list, layers, names, selection and bindings in step with the component set. */
    private class _ComponentSetListener extends ObservableSet.Listener<Component> {

        private static final long serialVersionUID = 0L;

        @Override
        public void wasAdded(Component comp) {
            // Only the top-level database observes components; an open group's database relies on
            // the drawing's observer.
            if (m_drawing == null) {
                comp.addObserver(m_observer);
            }
            m_componentList.add(comp);
            // A layer assigned before the component was added is kept; otherwise the component
            // gets the default layer.
            if (!m_layerMap.containsKey(comp)) {
                m_layerMap.put(comp, m_layerSet.getDefaultLayer());
            }
            if (comp instanceof Updatable) {
                m_updatables.add(comp);
            }
            _wasChanged();
        }

        @Override
        public void wasRemoved(Component comp) {
            // A removed component is purged from every structure that refers to it, including the
            // binding model as the bound object.
            comp.removeObserver(m_observer);
            m_componentList.remove(comp);
            m_selectSet.remove(comp);
            m_layerMap.remove(comp);
            m_nameSpace.remove(comp);
            m_bindingModel.remove(comp);
            m_updatables.remove(comp);
            _wasChanged();
        }

        @Override
        public void wasChanged(Component comp) {
            m_selectSet.wasChanged(comp);
            m_updatables.wasChanged(comp);
            _wasChanged();
        }

        @Override
        public void wasCloned(Component src, Component dst) {
            m_updatables.wasCloned(src, dst);
        }

        /** A group stored while it is open keeps no trace of its database. */
        private Object writeReplace() {
            // Without this, storing an open group would serialize this inner listener together
            // with its outer group Database. A plain listener is written instead.
            return m_drawing == null ? this : new ObservableSet.Listener<Component>();
        }
    }

    /** Tells the component set that a component has changed. */
    private class _Observer implements ObservableObject.Observer, Serializable {

        private static final long serialVersionUID = 0L;

        @Override
        public void wasChanged(ObservableObject o) {
            // The cast holds because this observer is only registered on components.
            m_componentSet.wasChanged((Component) o);
        }
    }
}
