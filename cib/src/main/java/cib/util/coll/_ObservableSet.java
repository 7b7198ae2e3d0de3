/*
 * Wraps a set so that every change made through the wrapper reaches the registered listeners. add,
 * remove, clear, removeAll, retainAll and the iterator's remove first change the backing set and
 * then fire wasAdded or wasRemoved, always over a copy of the listener set. wasChanged and
 * wasCloned are fired by callers, and listeners hear them only when the element is in the set.
 * Changes made directly to the backing set fire nothing.
 */
package cib.util.coll;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Observable wrapper of a set. Every change made through the wrapper (also
 * through its iterator) is reported to the listeners after it happened.
 */
class _ObservableSet<E> extends AbstractSet<E> implements ObservableSet<E>, Serializable
{
    private static final long serialVersionUID = 0L;

    /** The observed set. @serial */
    private final Set<E> m_set;

    /** The listeners, in registration order. @serial */
    private final Set<Listener<E>> m_listeners = new LinkedHashSet<Listener<E>>();

    _ObservableSet(Set<E> set)
    {
        if( set == null )
            throw new NullPointerException();
        m_set = set;
    }

    @Override
    public boolean addListener(Listener<E> l)
    {
        // Null listeners are refused so that firing never meets a null entry; registering the same
        // listener twice returns false and it still hears each event once.
        if( l == null )
            throw new NullPointerException();
        return m_listeners.add(l);
    }

    @Override
    public boolean removeListener(Listener<E> l)
    {
        return m_listeners.remove(l);
    }

    @Override
    public void clearListeners()
    {
        m_listeners.clear();
    }

    @Override
    public Iterator<Listener<E>> listenerIterator()
    {
        // Iterates a copy, so its remove only changes the copy and never unregisters a listener.
        return _listeners().iterator();
    }

    @Override
    public Set<E> getObservedSet()
    {
        return Collections.unmodifiableSet(m_set);
    }

    @Override
    public void wasChanged(E o)
    {
        // An element that is not in the set is ignored, so listeners hear only of their own
        // elements.
        if( m_set.contains(o) )
            for(Listener<E> l : _listeners())
                l.wasChanged(o);
    }

    @Override
    public void wasCloned(E src, E dst)
    {
        if( m_set.contains(src) )
            for(Listener<E> l : _listeners())
                l.wasCloned(src, dst);
    }

    @Override
    public boolean add(E e)
    {
        // Only real additions are reported; adding an element that is already present returns
        // false and fires nothing.
        if( !m_set.add(e) )
            return false;
        for(Listener<E> l : _listeners())
            l.wasAdded(e);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object o)
    {
        if( !m_set.remove(o) )
            return false;
        _fireRemoved((E) o);
        return true;
    }

    @Override
    public void clear()
    {
        // Elements are copied before clearing so that each can still be reported; clearing {a, b}
        // fires wasRemoved(a) and wasRemoved(b) while size() is already 0.
        List<E> removed = new ArrayList<E>(m_set);
        m_set.clear();
        for(E e : removed)
            _fireRemoved(e);
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        boolean changed = false;
        // Goes through remove, so each element actually removed fires one event; a duplicate in c
        // finds nothing the second time and fires nothing.
        for(Object o : c)
            changed |= remove(o);
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        // Collected first and removed afterwards, because removing while iterating m_set would
        // break that iteration.
        List<E> removed = new ArrayList<E>();
        for(E e : m_set)
            if( !c.contains(e) )
                removed.add(e);
        return removeAll(removed);
    }

    @Override
    public boolean contains(Object o)
    {
        return m_set.contains(o);
    }

    @Override
    public int size()
    {
        return m_set.size();
    }

    @Override
    public Iterator<E> iterator()
    {
        final Iterator<E> it = m_set.iterator();
        return new Iterator<E>()
        {
            private E m_current;

            public boolean hasNext()
            {
                return it.hasNext();
            }

            public E next()
            {
                // Kept so that remove can name the element in its event.
                return m_current = it.next();
            }

            public void remove()
            {
                // The backing iterator throws if next was not called first, so the event fires
                // only after a real removal.
                it.remove();
                _fireRemoved(m_current);
            }
        };
    }

    private void _fireRemoved(E e)
    {
        for(Listener<E> l : _listeners())
            l.wasRemoved(e);
    }

    /** Snapshot of the listeners, so that a listener may (un)register listeners. */
    private List<Listener<E>> _listeners()
    {
        // A listener that registers or removes listeners during a callback neither breaks the
        // current loop nor changes who hears the current event.
        return new ArrayList<Listener<E>>(m_listeners);
    }
}
