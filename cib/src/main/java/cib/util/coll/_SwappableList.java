/*
 * Wraps a list and adds swap, passing every read and write straight to the wrapped list. add and
 * remove raise modCount, so iterators from AbstractList fail fast on structural changes; set and
 * swap keep the size and leave it unchanged.
 */
package cib.util.coll;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/** Swappable wrapper of a list. */
class _SwappableList<E> extends AbstractList<E> implements SwappableList<E>, RandomAccess, Serializable
{
    private static final long serialVersionUID = 0L;

    /** The wrapped list. @serial */
    private final List<E> m_list;

    _SwappableList(List<E> list)
    {
        if( list == null )
            throw new NullPointerException();
        m_list = list;
    }

    @Override
    public void swap(int i, int j)
    {
        // The inner set stores element i at j and returns the old element j, which the outer set
        // stores at i; swap(0, 2) on [a, b, c] gives [c, b, a]. An invalid index throws from the
        // wrapped list.
        m_list.set(i, m_list.set(j, m_list.get(i)));
    }

    @Override
    public E get(int index)
    {
        return m_list.get(index);
    }

    @Override
    public E set(int index, E e)
    {
        return m_list.set(index, e);
    }

    @Override
    public void add(int index, E e)
    {
        m_list.add(index, e);
        modCount++;
    }

    @Override
    public E remove(int index)
    {
        modCount++;
        return m_list.remove(index);
    }

    @Override
    public int size()
    {
        return m_list.size();
    }
}
