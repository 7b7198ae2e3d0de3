package cib.util.coll;

/**
 * Filter deciding which elements an iterator delivers.
 * @see CollUtilities#filterableIterator(java.util.Iterator, IteratorFilter)
 */
public interface IteratorFilter<E>
{
    /** Returns true if the element passes the filter. */
    boolean matches(E e);
}
