package cib.cad.db;

import cib.util.update.UpdateInterface;

import java.io.Serializable;

/**
 * Context of an update of the deprecated connector graph (see
 * {@link UpdateManager}): the component set being updated and the clones made
 * since the last update.
 */
@Deprecated
public interface UpdateContext extends Serializable {

    /** Returns the update graph. */
    public UpdateInterface getUpdateInterface();

    /** Returns true if o is in the component set. */
    public boolean contains(Object o);

    /** Adds o to the component set. */
    public boolean add(Object o);

    /** Removes o from the component set. */
    public boolean remove(Object o);

    /** Returns the number of clones made of src since the last update. */
    public int getCloneCount(Object src);

    /** Returns the ith clone of src. */
    public Object getCloneAt(Object src, int i);
}
