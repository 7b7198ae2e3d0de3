package cib.util.coll;

import java.util.NoSuchElementException;

/**
 * Base of named list iterators over indexed elements. Subclasses give the
 * size and the element access; the name of an element is its index unless
 * {@link #_name(int)} is overridden. Adding and removing are not supported.
 */
@SuppressWarnings("deprecation")
public abstract class NamedListIteratorAdapter<E> implements NamedListIterator<E>
{
    /** Index of the element returned by the next call to next(). */
    private int m_cursor = 0;

    /** Index of the element last returned by next() or previous(), -1 if none. */
    private int m_last = -1;

    /** Returns an iterator over the single element e, named 0. */
    public static <E> NamedListIterator<E> singletonNamedListIterator(final E e)
    {
        // Size fixed at 1; set stays unsupported because _set is not overridden.
        return new NamedListIteratorAdapter<E>()
        {
            @Override
            protected int _size()
            {
                return 1;
            }

            @Override
            protected E _get(int index)
            {
                return e;
            }
        };
    }

    /** Returns the number of elements. */
    protected abstract int _size();

    /** Returns the element at index. */
    protected abstract E _get(int index);

    /** Replaces the element at index; unsupported unless overridden. */
    protected void _set(int index, E e)
    {
        throw new UnsupportedOperationException();
    }

    /** Returns the name of the element at index; the index by default. */
    protected int _name(int index)
    {
        return index;
    }

    @Override
    public boolean hasNext()
    {
        // The size is read on every call, so a subclass whose size changes is followed.
        return m_cursor < _size();
    }

    @Override
    public E next()
    {
        if( !hasNext() )
            throw new NoSuchElementException();
        // Cursor 0: returns element 0 and leaves cursor 1, previousIndex 0.
        m_last = m_cursor++;
        return _get(m_last);
    }

    @Override
    public boolean hasPrevious()
    {
        return m_cursor > 0;
    }

    @Override
    public E previous()
    {
        if( !hasPrevious() )
            throw new NoSuchElementException();
        // Moves the cursor back, so next() then previous() returns the same element twice. Cursor
        // 2 returns element 1 and leaves cursor 1.
        m_last = --m_cursor;
        return _get(m_last);
    }

    @Override
    public int nextIndex()
    {
        return m_cursor;
    }

    @Override
    public int previousIndex()
    {
        return m_cursor - 1;
    }

    @Override
    public int previousName()
    {
        // Based on the cursor, not m_last: after next, next, previous the cursor is 1, and this
        // names element 0, not the element 1 just returned.
        if( m_cursor == 0 )
            throw new NoSuchElementException();
        return _name(m_cursor - 1);
    }

    /** Replaces the element last returned by next() or previous(). */
    @Override
    public void set(E e)
    {
        // Needs a prior next or previous. m_last is never reset, since remove and add are
        // unsupported.
        if( m_last < 0 )
            throw new IllegalStateException();
        _set(m_last, e);
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(E e)
    {
        throw new UnsupportedOperationException();
    }
}
