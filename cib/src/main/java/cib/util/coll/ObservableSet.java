package cib.util.coll;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 * Set that notifies its listeners when elements are added, removed, changed
 * or cloned. Listeners are serializable: they are part of the stored set
 * (e.g. the layer map keeps its listener on the layer set across save and load).
 * @see CollUtilities#observableSet(Set)
 */
public interface ObservableSet<E> extends Set<E>
{
    /**
     * Listener for changes of an observable set; all methods do nothing by
     * default.
     */
    class Listener<E> implements Serializable
    {
        /**
         * Listeners are written with the set. A subclass with a field that is not serializable
         * makes saving the set fail with NotSerializableException.
         */
        private static final long serialVersionUID = 0L;

        /** Element o was added to the set. */
        public void wasAdded(E o) {}

        /** Element o was removed from the set. */
        public void wasRemoved(E o) {}

        /** Element o of the set has changed. */
        public void wasChanged(E o) {}

        /** Element src of the set was cloned into dst. */
        public void wasCloned(E src, E dst) {}
    }

    /** Adds a listener; returns false if it was already registered. */
    boolean addListener(Listener<E> l);

    /** Removes a listener; returns false if it was not registered. */
    boolean removeListener(Listener<E> l);

    /** Removes all listeners. */
    void clearListeners();

    /** Returns an iterator over the registered listeners (a snapshot). */
    Iterator<Listener<E>> listenerIterator();

    /** Returns a read-only view of the observed set, without notifications. */
    Set<E> getObservedSet();

    /** Notifies the listeners that element o has changed, if o is in the set. */
    void wasChanged(E o);

    /** Notifies the listeners that src was cloned into dst, if src is in the set. */
    void wasCloned(E src, E dst);
}
