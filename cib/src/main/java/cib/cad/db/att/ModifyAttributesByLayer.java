/*
 * Replaces the attributes of each selected component with those of its layer, as an undoable
 * command. doCmd records each selected component's old attributes in m_map as it goes. undoCmd
 * swaps the recorded attributes with the current ones, so the same call serves as redo.
 */
package cib.cad.db.att;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModifyAttributesByLayer implements Cmd {

    /**
     * Per component, the attributes to put back on the next undo or redo; after each swap it holds
     * the values that were swapped out.
     */
    protected Map<Component,Attributes> m_map = new HashMap<Component,Attributes>();
    private String m_toString = null; 

    public void doCmd(Object context) 
            throws CmdAbortedException {

        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        Map<Component, Layer> layerMap = db.getLayerMap();
        Set<Component> selSet = db.getSelectSet();

        // With nothing selected the command ends without changes and m_map stays empty, which undo
        // then reports.
        if (selSet.isEmpty()) {
            System.out.println(Messages.getString("db.att.ModifyAttributesByLayer.0")); //$NON-NLS-1$
            return;
        }

        Iterator<Component> it = selSet.iterator();
        
        while (it.hasNext()) {
            Component comp = it.next();
            // Recorded even for components that have no layer entry; their attributes stay as they
            // were.
            m_map.put(comp, comp.getAttributes());
            if (layerMap.containsKey(comp)) {
                comp.setAttributes(layerMap.get(comp).getAttributes());
            }
        }
        // The count covers the whole selection, including components that had no layer.
        m_toString = Messages.getString("db.att.ModifyAttributesByLayer.1")+selSet.size()+Messages.getString("db.att.ModifyAttributesByLayer.2"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(this);
    }
    
    public void undoCmd(Object context) {

        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        if (m_map.isEmpty()) {
            System.out.println(Messages.getString("db.att.ModifyAttributesByLayer.3")); //$NON-NLS-1$
            return;
        }
        // Current attributes go into a new map while the recorded ones are restored, and that map
        // becomes m_map, so a second call reverses the first.
        Iterator<Component> it = m_map.keySet().iterator();
        Map<Component,Attributes> map = new HashMap<Component,Attributes>();

        while (it.hasNext()) {
            Component comp = it.next();
            map.put(comp, comp.getAttributes());
            comp.setAttributes(m_map.get(comp));
        }
        m_map = map;

    }

    public void redoCmd(Object context) {
        undoCmd(context);
    }

    public boolean changesState() {
        return true;
    }
    
    public boolean isUndoable() {
        return true;
    }

    @Override
    public String toString() {
        return (m_toString == null ? super.toString() : m_toString);
    }

}
