/*
 * Command that moves every selected component to a chosen layer, optionally replacing each
 * component's attributes with the layer's, and supports undo. doCmd records each component's
 * previous layer and attributes in two maps before changing them; undoCmd swaps the recorded
 * values with the current ones, so redoCmd reapplies the change by calling undoCmd again. An empty
 * selection returns early with both maps empty, which makes changesState report false.
 */
package cib.cad.db.layer;

import cib.cad.db.Database;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.NameSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.ReverseAccessMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SetLayer implements Cmd
{
    private String m_toString=null;
    
    /**
     * Previous layer and attributes per component, keyed by the components that were selected when
     * doCmd ran.
     */
    protected Map<Component,Layer> m_layerMap = new HashMap<Component,Layer>();
    protected Map<Component,Attributes> m_attMap = new HashMap<Component,Attributes>();
    
    @Override
    public void doCmd(Object context) throws CmdAbortedException
    {
        Kernel krnl = (Kernel)context;
        Database db = krnl.getDatabase();
        Set<Component> selSet = db.getSelectSet();
        NameSpace ns = db.getNameSpace();
        ReverseAccessMap<Component,Layer> layerMap = db.getLayerMap();
        
        if(selSet.isEmpty())
        {
            System.out.println(Messages.getString("db.layer.SetLayer.0")); //$NON-NLS-1$
            return;
        }
        
        LayerSelector layerSelector = LayerSelector.getLayerSelector(krnl);
        String name = layerSelector.select(Messages.getString("db.layer.SetLayer.1")); //$NON-NLS-1$
        // The name is looked up in the database namespace and cast to Layer; any other kind of
        // object under that name throws ClassCastException.
        Layer layer = (Layer)ns.getObject(name);

        boolean inheritLayerAttributes = krnl.readYesNo(Messages.getString("db.layer.SetLayer.2"),18); //$NON-NLS-1$
        
        for(Component comp:selSet)
        {
            // The old layer is recorded before it is overwritten, and the old attributes are
            // recorded whether or not they get replaced, so undo can restore both.
            m_layerMap.put(comp,layerMap.get(comp));
            layerMap.put(comp,layer);
            m_attMap.put(comp,comp.getAttributes());
            if(inheritLayerAttributes)
                comp.setAttributes(layer.getAttributes());
        }
        
        m_toString = Messages.getString("db.layer.SetLayer.3")+selSet.size()+Messages.getString("db.layer.SetLayer.4"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(this);
    }

    @Override
    public boolean changesState()
    {
        return !m_layerMap.isEmpty();
    }

    @Override
    public void redoCmd(Object context)
    {
        undoCmd(context);
    }

    @Override
    public boolean isUndoable()
    {
        return true;
    }

    @SuppressWarnings("null")
    @Override
    public void undoCmd(Object context)
    {
        Kernel krnl = (Kernel)context;
        Database db = krnl.getDatabase();
        ReverseAccessMap<Component,Layer> layerMap = db.getLayerMap();
        
        if(m_layerMap.isEmpty())
        {
            System.out.println(Messages.getString("db.layer.SetLayer.5")); //$NON-NLS-1$
            return;
        }

        for(Component comp:m_layerMap.keySet())
        {
            Layer old = layerMap.get(comp);
            layerMap.put(comp,m_layerMap.get(comp));
            // Replacing the value of an existing key is not a structural change to a HashMap, so
            // writing into m_layerMap while iterating its keySet does not raise
            // ConcurrentModificationException.
            m_layerMap.put(comp,old);
            
            Attributes att = m_attMap.get(comp);
            m_attMap.put(comp,comp.getAttributes());
            // Reference comparison: setAttributes is skipped when the component already holds the
            // very same Attributes object.
            if(comp.getAttributes()!=att)
                comp.setAttributes(att);
        }
    }
    
    @Override
    public String toString()
    {
        return m_toString==null?super.toString():m_toString;
    }
}
