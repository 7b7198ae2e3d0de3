/*
 * Sets the default attributes to those of the default layer, as an undoable command. doCmd keeps
 * the previous defaults. undoCmd swaps the kept defaults with the current ones, and redoCmd calls
 * undoCmd, so each further call flips between the two.
 */
package cib.cad.db.att;

import cib.cad.db.Database;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

public class ModifyDefAttributesByDefLayer implements Cmd {

    /**
     * Defaults to install on the next undo or redo; after each swap it holds the value that was
     * just replaced.
     */
    private Attributes m_svDefaultAttribute = null;
    private String m_toString = null; 

     public void doCmd(Object context) 
            throws CmdAbortedException {

        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        Layer defLayer = db.getLayerSet().getDefaultLayer();
        AttributeManager atm = db.getAttributeManager();

        m_svDefaultAttribute = atm.getDefaultAttributes();
        atm.setDefaultAttributes(defLayer.getAttributes());

        m_toString = Messages.getString("db.att.ModifyDefAttributesByDefLayer.0");  //$NON-NLS-1$
        System.out.println(this);
    }
    
    public void undoCmd(Object context) {

        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        AttributeManager atm = db.getAttributeManager();
        // The current defaults are read before being overwritten, so the swap keeps both values.
        // After doCmd, undo restores the old defaults and keeps the layer's, which redo then puts
        // back.
        Attributes att = atm.getDefaultAttributes();
        atm.setDefaultAttributes(m_svDefaultAttribute);
        m_svDefaultAttribute = att;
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
