/*
 * Deprecated contract for Updatable links that can be detached from a predecessor or successor,
 * later restored from the returned arguments, and adjusted after cloning.
 */
package cib.cad.db.cnct;

import cib.cad.db.UpdateContext;
import cib.util.update.Updatable;

import java.io.Serializable;

@Deprecated
public interface Connector extends Serializable, Cloneable, Updatable  {

    public Object[]  removePredecessor(Updatable u);

    public Object[]  removeSuccessor(Updatable u);

    public void  addPredecessor(Updatable u, Object[] args);

    public void  addSuccessor(Updatable u, Object[] args);

    public void  postClone(UpdateContext context);

}
