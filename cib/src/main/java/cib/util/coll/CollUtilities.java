package cib.util.coll;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Factories of the collection types of this package.
 */
public class CollUtilities
{
    private CollUtilities() {}

    /**
     * Returns an iterator over the elements of it that match the filter (all
     * elements if filter is null). The returned iterator does not support remove.
     */
    public static <E> Iterator<E> filterableIterator(final Iterator<E> it, final IteratorFilter<? super E> filter)
    {
        return new Iterator<E>()
        {
            private E m_next;
            private boolean m_hasNext;

            public boolean hasNext()
            {
                // Looks ahead to the next match. Repeated hasNext calls skip nothing, because
                // m_hasNext stays set until next().
                while( !m_hasNext && it.hasNext() )
                {
                    E e = it.next();
                    if( filter == null || filter.matches(e) )
                    {
                        m_next = e;
                        m_hasNext = true;
                    }
                }
                return m_hasNext;
            }

            public E next()
            {
                if( !hasNext() )
                    throw new NoSuchElementException();
                // Cleared so the next hasNext fetches the following match. m_next is nulled to
                // drop the reference.
                m_hasNext = false;
                E e = m_next;
                m_next = null;
                return e;
            }

            public void remove()
            {
                // hasNext may already have moved the underlying iterator past the returned
                // element, so removing through it would hit the wrong one.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Returns a reverse access map backed by map. Change the map only through
     * the returned one, or the reverse lookup goes stale. Serializable if map is.
     */
    public static <K, V> ReverseAccessMap<K, V> reverseAccessMap(Map<K, V> map)
    {
        return new _ReverseAccessMap<K, V>(map);
    }

    /**
     * Returns an observable set backed by set. Only changes made through the
     * returned set are notified. Serializable if set and the listeners are.
     */
    public static <E> ObservableSet<E> observableSet(Set<E> set)
    {
        return new _ObservableSet<E>(set);
    }

    /** Returns a swappable list backed by list. Serializable if list is. */
    public static <E> SwappableList<E> swappableList(List<E> list)
    {
        return new _SwappableList<E>(list);
    }
}
