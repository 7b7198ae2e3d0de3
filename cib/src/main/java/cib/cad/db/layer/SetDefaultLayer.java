/*
 * Command that makes a chosen layer the default, optionally copying that layer's attributes into
 * the database's default attributes, and supports undo. doCmd saves the current default layer name
 * and default attributes, prompts for a layer and a yes/no answer, applies the change and prints a
 * summary. undoCmd swaps the saved values with the live ones, so calling it again, as redoCmd
 * does, reapplies the change.
 */
package cib.cad.db.layer;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

public class SetDefaultLayer implements Cmd
{
    /**
     * Summary built at the end of doCmd; it stays null if the command is aborted earlier, and
     * toString then falls back to Object's form.
     */
    private String m_toString=null;
    
    /**
     * Saved state that undoCmd exchanges with the current state, so after an undo these fields
     * hold what a redo must restore.
     */
    private String m_svDefaultLayerName=null;
    private Attributes m_svDefaultAttribute=null;
    
    @Override
    public void doCmd(Object context) throws CmdAbortedException
    {
        Kernel krnl = (Kernel)context;
        Database db = krnl.getDatabase();
        LayerManager lm = LayerManager.getLayerManager();
        // Saved before the prompts, so nothing in the database has changed yet if the command is
        // aborted during them.
        m_svDefaultAttribute = db.getAttributeManager().getDefaultAttributes();
        m_svDefaultLayerName = lm.getDefaultLayer();
        
        LayerSelector layerSelector = LayerSelector.getLayerSelector(krnl);
        String name = layerSelector.select(Messages.getString("db.layer.SetDefaultLayer.0")); //$NON-NLS-1$
        
        boolean useLayerAttributes = krnl.readYesNo(Messages.getString("db.layer.SetDefaultLayer.1"),2); //$NON-NLS-1$
        Layer layer = lm.setDefaultLayer(name);
        // With a no answer the default attributes are left alone, but undo still writes back the
        // saved attributes.
        if(useLayerAttributes)
            db.getAttributeManager().setDefaultAttributes(layer.getAttributes());
        
        String locName = lm.getLocalizedLayerName(name);
        String semantics = lm.getLocalizedLayerSemantics(name);
        m_toString = Messages.getString("db.layer.SetDefaultLayer.2")+locName+Messages.getString("db.layer.SetDefaultLayer.3")+semantics+Messages.getString("db.layer.SetDefaultLayer.4")+layer.getAttributes().toString()+Messages.getString("db.layer.SetDefaultLayer.5"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        System.out.println(this);
    }

    @Override
    public boolean changesState()
    {
        return true;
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

    @Override
    public void undoCmd(Object context)
    {
        Kernel krnl = (Kernel)context;
        Database db = krnl.getDatabase();
        AttributeManager atm = db.getAttributeManager();
        LayerManager lm = LayerManager.getLayerManager();
        String defaultLayerName = lm.getDefaultLayer();
        // Values are exchanged, not just restored: with default layer A before doCmd and B after,
        // undo sets A and keeps B, and a following redo sets B and keeps A again.
        lm.setDefaultLayer(m_svDefaultLayerName);
        m_svDefaultLayerName = defaultLayerName;
        Attributes defAtt = atm.getDefaultAttributes();
        atm.setDefaultAttributes(m_svDefaultAttribute);
        m_svDefaultAttribute = defAtt;
    }
    
    @Override
    public String toString()
    {
        return m_toString==null?super.toString():m_toString;
    }
}
