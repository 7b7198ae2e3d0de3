package cib.util.coll;

import java.util.List;

/**
 * List whose elements can exchange their positions, e.g. the drawing order of
 * the components.
 */
public interface SwappableList<E> extends List<E>
{
    /**
     * Exchanges the elements at positions i and j.
     * @throws IndexOutOfBoundsException if i or j is not a valid position
     */
    void swap(int i, int j);
}
