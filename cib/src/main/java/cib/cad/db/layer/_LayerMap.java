/*
 * Map from components to layers that forwards lookups and updates to a wrapped ReverseAccessMap
 * and keeps it in step with a layer set. The constructor registers a listener on the set; when a
 * layer is removed, each component that mapped to it is put on the set's null layer instead.
 * putAll is not forwarded and always throws.
 */
package cib.cad.db.layer;

import cib.cad.db.comp.Component;
import cib.util.coll.ObservableSet;
import cib.util.coll.ReverseAccessMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** Layer map class; components of a removed layer are moved to the null layer.
 * @see cib.util.coll.ReverseAccessMap
 * @see cib.cad.db.layer.Layer
 * @see cib.cad.db.comp.Component
 *
 */

public class _LayerMap implements ReverseAccessMap<Component,Layer>,Serializable
{
    /** Serialization number. */
    private static final long serialVersionUID = 0l;
    
    /** Layer collection.
     * @serial
     */
    private LayerSet m_layers=null;

    /** The actual map to hold layers and components.
     * @serial
     */
    private ReverseAccessMap<Component,Layer> m_map=null;
    
    /**
     * Both arguments are kept by reference; layers must be non-null because a listener is added to
     * it at once.
     */
    protected _LayerMap(LayerSet layers,ReverseAccessMap<Component,Layer> map)
    {
        m_layers = layers; m_map=map;
        @SuppressWarnings("unused")
        ObservableSet.Listener<Component> dummy = new ObservableSet.Listener<Component>(){
            private static final long serialVersionUID = 0L;};
        m_layers.addListener(new ObservableSet.Listener<Layer>(){
            private static final long serialVersionUID = 0L;

            @Override
            public void wasRemoved(Layer l)
            {
                Layer nullLayer = m_layers.getNullLayer();
                // Components currently on the removed layer; the null check covers the case where
                // the wrapped map returns no set for that layer.
                Set<Component> keySet = m_map.keySet(l);
                if(keySet!=null)
                    for(Component c:keySet)
                        m_map.put(c,nullLayer);
            }});
    }
    
    @Override
    public Component getKey(Layer layer)
    {
        return m_map.getKey(layer);
    }

    @Override
    public Set<Component> keySet(Layer layer)
    {
        return m_map.keySet(layer);
    }
    
    @Override
    public void clear()
    {
        m_map.clear();
    }

    @Override
    public boolean containsKey(Object comp)
    {
        return m_map.containsKey(comp);
    }

    @Override
    public boolean containsValue(Object layer)
    {
        return m_map.containsValue(layer);
    }

    @Override
    public Set<java.util.Map.Entry<Component,Layer>> entrySet()
    {
        return m_map.entrySet();
    }

    @Override
    public Layer get(Object comp)
    {
        return m_map.get(comp);
    }

    @Override
    public boolean isEmpty()
    {
        return m_map.isEmpty();
    }

    @Override
    public Set<Component> keySet()
    {
        return m_map.keySet();
    }

    @Override
    public Layer put(Component comp,Layer layer)
    {
        return m_map.put(comp,layer);
    }

    @Override
    public void putAll(Map<? extends Component,? extends Layer> m)
            throws UnsupportedOperationException
    {
        // Bulk insertion is refused; entries must be added one at a time through put.
        throw new UnsupportedOperationException();
    }

    @Override
    public Layer remove(Object comp)
    {
        return m_map.remove(comp);
    }

    @Override
    public int size()
    {
        return m_map.size();
    }

    @Override
    public Collection<Layer> values()
    {
        return m_map.values();
    }
    
    @Override
    public String toString()
    {
        return m_map.toString();
    }
}
