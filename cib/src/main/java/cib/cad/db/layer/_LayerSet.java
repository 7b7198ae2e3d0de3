/*
 * Layer set that wraps an ObservableSet and adds two rules: a null layer that is always a member,
 * and a default layer that falls back to the null layer whenever it is removed. Element and
 * listener calls are forwarded to the wrapped set. clear, removeAll and retainAll re-add the null
 * layer afterwards, and remove refuses to drop it. setDefaultLayer is the only method that tells
 * listeners about a change of default; the fallbacks assign the field directly.
 */
package cib.cad.db.layer;

import cib.util.coll.ObservableSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class _LayerSet implements LayerSet,Serializable
{
    /** Serialization number. */
    private static final long serialVersionUID = 0l;
    
    /** The actual observable set.
     * @serial
     */
    private ObservableSet<Layer> m_set=null;
    /** The null layer.
     * @serial
     */
    private Layer m_nullLayer=new Layer();
    /** The current default layer.
     * @serial
     */
    private Layer m_defaultLayer=m_nullLayer;
    
    protected _LayerSet(ObservableSet<Layer> set)
    {
        if(set==null) throw new IllegalArgumentException();
        m_set=set;
        // Runs after the field initialisers, so the null layer is a member from construction on.
        add(m_nullLayer);
    }

    @Override
    public void setDefaultLayer(Layer layer)
    {
        // Null selects the null layer; any other layer must already be in the set, otherwise
        // IllegalArgumentException is thrown and the default is unchanged.
        if(layer==null) m_defaultLayer=m_nullLayer;
        else
        {
            if(m_set.contains(layer)==false)
                throw new IllegalArgumentException();
            m_defaultLayer=layer;
        }
        Iterator<ObservableSet.Listener<Layer>> it=listenerIterator();
        while(it.hasNext()) { Object obj=it.next();
            // Listeners are held as ObservableSet.Listener; only those that also implement
            // LayerSet.Listener receive defaultLayerChanged.
            if(obj instanceof LayerSet.Listener)
                ((LayerSet.Listener)obj).defaultLayerChanged();
        }
    }
    
    @Override
    public Layer getDefaultLayer()
    {
        return m_defaultLayer;
    }

    @Override
    public Layer getNullLayer()
    {
        return m_nullLayer;
    }

    @Override
    public Set<Layer> getObservedSet()
    {
        return m_set.getObservedSet();
    }

    @Override
    public boolean addListener(ObservableSet.Listener<Layer> l)
    {
        return m_set.addListener(l);
    }

    @Override
    public boolean removeListener(ObservableSet.Listener<Layer> l)
    {
        return m_set.removeListener(l);
    }

    @Override
    public void clearListeners()
    {
        m_set.clearListeners();
    }

    @Override
    public void wasChanged(Layer o)
    {
        m_set.wasChanged(o);
    }

    @Override
    public void wasCloned(Layer src,Layer dst)
    {
        m_set.wasCloned(src,dst);
    }

    @Override
    public Iterator<ObservableSet.Listener<Layer>> listenerIterator()
    {
        return m_set.listenerIterator();
    }

    @Override
    public boolean add(Layer layer)
    {
        return m_set.add(layer);
    }

    @Override
    public boolean addAll(Collection<? extends Layer> c)
    {
        Iterator<? extends Layer> it = c.iterator();
        while(it.hasNext()) {
            // Every element is checked before anything is added, so a bad collection adds nothing;
            // a null element also fails instanceof and is rejected.
            if(!(it.next() instanceof Layer)) throw new IllegalArgumentException();
        }
        return m_set.addAll(c);
    }

    @Override
    public void clear()
    {
        m_set.clear();
        add(m_nullLayer);
        // The old default was cleared out with everything else, so it is reset to the null layer
        // without notifying listeners.
        m_defaultLayer = m_nullLayer;
    }

    @Override
    public boolean contains(Object o)
    {
        return m_set.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return m_set.containsAll(c);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash code come from the wrapped set, so they follow its contents rather
        // than the default layer.
        return m_set.equals(o);
    }

    @Override
    public int hashCode()
    {
        return m_set.hashCode();
    }

    @Override
    public boolean isEmpty()
    {
        return m_set.isEmpty();
    }

    @Override
    public Iterator<Layer> iterator()
    {
        return m_set.iterator();
    }

    @Override
    public boolean remove(Object o)
    {
        // Identity comparison: removing the null layer does nothing and returns false. Removing
        // the current default resets it to the null layer without sending defaultLayerChanged.
        if(o!=m_nullLayer)
        {
            if(o == m_defaultLayer) m_defaultLayer=m_nullLayer;
            return m_set.remove(o);
        }
        else
            return false;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        boolean status = m_set.removeAll(c);
        // If the default was among the removed layers it falls back to the null layer; the null
        // layer is then re-added in case c contained it, while the returned status is the wrapped
        // set's own result.
        if(!m_set.contains(m_defaultLayer))
            m_defaultLayer = m_nullLayer;
        add(m_nullLayer);
        return status;
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        boolean status = m_set.retainAll(c);
        // Same fallback as removeAll: a default not kept by c becomes the null layer, and the null
        // layer is re-added if c did not include it.
        if(!m_set.contains(m_defaultLayer))
            m_defaultLayer = m_nullLayer;
        add(m_nullLayer);
        return status;
    }

    @Override
    public int size()
    {
        return m_set.size();
    }

    @Override
    public Object[] toArray()
    {
        return m_set.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a)
    {
        return m_set.toArray(a);
    }
    
    @Override
    public String toString()
    {
        return m_set.toString();
    }
}
