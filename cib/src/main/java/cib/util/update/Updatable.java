package cib.util.update;

/**
 * Node of an update graph: brought up to date after one of its predecessors
 * (or itself) has changed.
 * @see UpdateInterface
 */
public interface Updatable
{
    /**
     * Brings this node up to date.
     * @param context the context given to {@link UpdateInterface#update(Object)}
     */
    void update(Object context);
}
