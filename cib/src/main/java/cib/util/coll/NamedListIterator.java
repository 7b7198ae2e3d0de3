package cib.util.coll;

import java.util.ListIterator;

/**
 * List iterator whose elements carry an integer name besides their index,
 * e.g. the control points, shapes, texts and images of a component.
 * @deprecated kept for the component interface; names are plain integers.
 */
@Deprecated
public interface NamedListIterator<E> extends ListIterator<E>
{
    /**
     * Returns the name of the element returned by the last call to
     * <code>next()</code> (the element at <code>previousIndex()</code>).
     * @throws java.util.NoSuchElementException if there is no previous element
     */
    int previousName();
}
