package cib.cad.db;

import cib.cad.db.cnct.Connector;
import cib.util.coll.ObservableSet;
import cib.util.update.GraphException;
import cib.util.update.Updatable;
import cib.util.update.UpdateInterface;
import cib.util.update.UpdateInterfaceInstance;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** manage updates of model elements. Each model element that changes is added to
    an internal list. The changed state is propagated to all associated
    elements.
 */
@Deprecated
public class UpdateManager extends UpdateInterfaceInstance {
    private static final long serialVersionUID= 0;

    /** listener for changes in the network of updatable objects.
     */
    public interface Listener {
        /** a new binding was added */
        public void bindingAdded(Updatable src, Updatable dst);

        /** an existing binding was removed */
        public void bindingRemoved(Updatable src, Updatable dst);
    }
    
    /**
     * Changed and removed elements are gathered between updates and replayed by update().
     */
    private Set<Updatable> m_changedElements= new HashSet<Updatable>();
    private Set<Updatable> m_removedElements= new HashSet<Updatable>();
    /**
     * Each source maps to its clones in cloning order; getCloneAt's index refers to this order.
     */
    private Map<Updatable, List<Updatable>> m_clonedElements=
        new HashMap<Updatable, List<Updatable>>();
    private UpdateContext m_context= null;
    /**
     * These fields are transient; readObject resets them, because defaultReadObject leaves
     * transient fields at their default values.
     */
    private transient boolean m_isUpdating=false;
    private transient Set<Listener> m_listeners=new HashSet<Listener>();

    /** add a listener for changes in this network.
        @return true if the listener was not already in the list */
    public boolean addListener(Listener l) {
        return m_listeners.add(l);
    }

    /** remove a listener for changes in this network. 
        @return false if the element was not in the list */
    public boolean removeListener(Listener l) {
        return m_listeners.remove(l);
    }

    /** a new binding was added */
    private void _notifyBindingAdded(Updatable src, Updatable dst)
    {
        for (Listener l: m_listeners) l.bindingAdded(src, dst);
    }

    /** an existing binding was removed */
    private void _notifyBindingRemoved(Updatable src, Updatable dst)
    {
        for (Listener l: m_listeners) l.bindingRemoved(src, dst);
    }

    public UpdateManager(final ObservableSet<Object> cmpSet) {
        final ObservableSet<Object> _cmpSet= cmpSet;

        // update listener for the design database
        cmpSet.addListener((ObservableSet.Listener) new ObservableSet.Listener<Updatable>() { 
                private static final long serialVersionUID= 0;
                @Override
                    public void wasAdded(Updatable o) { 
                    // Only elements already nodes of the graph are recorded; contains() checks
                    // getNode.
                    if (contains(o)) { 
                        if (!m_isUpdating) m_changedElements.add(o);
                        else if (stillToUpdate(o)) ;
                        else System.err.println("Unexpected wasAdded event during update");
                    }
                }
                @Override
                    public void wasChanged(Updatable o) { 
                    if (contains(o)) { 
                        if (!m_isUpdating) m_changedElements.add(o);
                        // expected during update for elements that are still to be updated
                        else if (stillToUpdate(o)) ;
                        else System.err.println("Unexpected wasChanged event during update");
                    }
                }
                // removed elements are remembered until the next update
                @Override
                    public void wasRemoved(Updatable o) { 
                    // Removals made during an update are not recorded.
                    if (!m_isUpdating && contains(o)) m_removedElements.add(o);
                }
                // after cloning, remember the clones of each source element
                @Override
                    public void wasCloned(Updatable src, Updatable dst) { 
                    // Clones are recorded even during an update; update() clears them at its end.
                    if (contains(src)) {
                        List<Updatable> clones= m_clonedElements.get(src);
                        if (clones==null) {
                            clones= new ArrayList<Updatable>();
                            m_clonedElements.put(src, clones);
                        }
                        clones.add(dst);
                    }
                }
            });

        // and now construct update context
        m_context=new UpdateContext() {
                private static final long serialVersionUID= 0;
                @Override
                public UpdateInterface getUpdateInterface() { 
                    return UpdateManager.this;
                }
                @Override
                public boolean contains(Object o) { 
                    return _cmpSet.contains(o);
                }
                @Override
                public boolean add(Object o) { 
                    return _cmpSet.add(o);
                }
                @Override
                public boolean remove(Object o) { 
                    return _cmpSet.remove(o);
                }
                @Override
                public int getCloneCount(Object src) {
                    // This returns 0 for a source with no recorded clones.
                    List clones= m_clonedElements.get(src);
                    return clones==null?0:clones.size();
                }
                @Override
                public Object getCloneAt(Object src, int i) {
                    List clones= m_clonedElements.get(src);
                    // Precondition: i < getCloneCount(src); a source without clones has no list
                    // here.
                    return clones.get(i);
                }
            };
    }

    public boolean addEdge(Updatable src, Updatable dst)
        throws GraphException  
    { 
        // Listeners are told only when the graph actually changed.
        if (!super.addEdge(src, dst)) return false;
        _notifyBindingAdded(src, dst);
        return true;
    }

    public boolean removeEdge(Updatable src, Updatable dst)
    {
        if (!super.removeEdge(src, dst)) return false;
        _notifyBindingRemoved(src, dst);
        return true;
    }

    // notify listeners about all bindings of the node before removing it
    public boolean removeNode(Updatable u) {
        // The listeners are told before removal, while the node's neighbours can still be read.
        for (Updatable src: getPredecessors(u)) _notifyBindingRemoved(src, u);
        for (Updatable dst: getSuccessors(u)) _notifyBindingRemoved(u, dst);
        return super.removeNode(u);
    }

    /** update method with internal context */
    public void update() { update (m_context); }

    /**  update all removed and changed elements and their predecessors.
         @param context the context passed to the graph update.
    */
    public void update(Object context)  {
        // connectors need this explicit initialization, since they
        // want to find out which neighbours have been cloned
        for (Updatable u: m_clonedElements.keySet()) {
            // postClone gets the internal context, not the context argument.
            for (Updatable u2: getPredecessors(u)) { 
                if (u2 instanceof Connector) { 
                    ((Connector) u2).postClone(m_context);
                }
            }
        }
        // block recording of changes during update, since the update
        // may generate notifications that are already known.
        m_isUpdating=true;

        // update removed elements
        for (Updatable u: m_removedElements) { 
            // A removed element and its predecessors are marked changed, so the graph update
            // reaches whatever depended on it.
            wasChanged(u);
            for (Updatable u2: getPredecessors(u)) wasChanged(u2);
        }
        m_removedElements.clear();
        
        // now update the rest
        for (Updatable u: m_changedElements) { 
            wasChanged(u);
            for (Updatable u2: getPredecessors(u)) wasChanged(u2);
        }
        m_changedElements.clear();

        // finally update the graph
        super.update(context);

        // Clones are forgotten after each update, so clone indices start again at 0.
        m_clonedElements.clear();

        m_isUpdating=false;
    }

    /**
     * Only the context forms of update are supported.
     */
    public void update(Iterator it) {  throw new UnsupportedOperationException(); }

    public boolean contains(Updatable u) { 
        if (getNode(u)!=null) return true;
        return false;
    }

    public boolean contains(Object o) {
        return o instanceof Updatable?contains((Updatable) o):false;
    }

    /** transient fields have to be initialized. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        m_isUpdating= false;
        m_listeners= new HashSet<Listener>();
    }


}
