package cib.cad.db;

import cib.cad.db.comp.Component;
import cib.util.coll.ObservableSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The markers of the selected components (see {@link Marker}). It follows
 * the select set: a component gets a fresh marker when it is selected and
 * loses it (and its marks) when it is deselected.
 */
public class MarkerMap {

    /**
     * This is concurrent to match the concurrent select set it follows.
     */
    private final Map<Component, Marker> m_markers = new ConcurrentHashMap<Component, Marker>();

    /**
     * @param selectSet the select set whose components are marked
     */
    public MarkerMap(ObservableSet<Component> selectSet) {
        // Components already selected get markers first; the listener then covers later
        // selections.
        for (Component comp : selectSet) {
            m_markers.put(comp, new Marker());
        }
        selectSet.addListener(new ObservableSet.Listener<Component>() {
            private static final long serialVersionUID = 0L;

            @Override
            public void wasAdded(Component comp) {
                // A component that is selected again gets a fresh marker, so no marks survive
                // reselection.
                m_markers.put(comp, new Marker());
            }

            @Override
            public void wasRemoved(Component comp) {
                Marker m = m_markers.remove(comp);
                if (m != null) {
                    // The removed marker is unmarked so that code still holding it sees the
                    // deselection.
                    m._setMarked(false);
                }
            }
        });
    }

    /** Returns the marker of a component, or null if it is not selected. */
    public Marker getMarker(Component comp) {
        return m_markers.get(comp);
    }

    /** Puts every selected component with its marker into map. */
    public void getAllMarkers(Map<Component, Marker> map) {
        // This copies a snapshot; entries already in map for the same components are overwritten.
        map.putAll(m_markers);
    }

    /** Marks a primitive of a selected component. */
    public void markPrimitive(Component comp, int chain, int index) {
        markPrimitive(comp, chain, index, true);
    }

    /**
     * Marks (true) or unmarks (false) a primitive of a selected component.
     * @throws IllegalArgumentException if comp is not selected
     */
    public void markPrimitive(Component comp, int chain, int index, boolean flag) {
        Marker m = m_markers.get(comp);
        if (m == null) {
            // Only marking requires a selected component; the queries and clearChain treat an
            // unselected one as having no marks.
            throw new IllegalArgumentException(comp + " is not selected"); //$NON-NLS-1$
        }
        m.markPrimitive(chain, index, flag);
    }

    /** Returns false for components that are not selected. */
    public boolean primitiveMarked(Component comp, int chain, int index) {
        Marker m = m_markers.get(comp);
        return m != null && m.primitiveMarked(chain, index);
    }

    public boolean hasMarkedPrimitives(Component comp, int chain) {
        Marker m = m_markers.get(comp);
        return m != null && m.hasMarkedPrimitives(chain);
    }

    /** Unmarks all primitives of a chain of the component. */
    public void clearChain(Component comp, int chain) {
        Marker m = m_markers.get(comp);
        if (m != null) {
            m.clearChain(chain);
        }
    }
}
