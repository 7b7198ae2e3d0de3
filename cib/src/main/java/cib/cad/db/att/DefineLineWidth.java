/*
 * Defines a named line width, or replaces an existing one, as an undoable command. doCmd reads a
 * name and, if it already exists, warns the user and saves the previous width. It then reads the
 * new width and stores it. undoCmd removes the name or restores the saved width, and redoCmd
 * stores the new width again. Both depend on the fields that doCmd filled.
 */
package cib.cad.db.att;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

public class DefineLineWidth implements Cmd {

    private String   m_toString = null; 

    private String   m_svName = null;
    private double   m_svValue;
    /**
     * Set when the name already existed; it decides whether undo restores m_overridenValue or
     * removes the name, and whether the display is repainted.
     */
    private boolean  m_override = false;
    private double   m_overridenValue;
    
    public void doCmd(Object context) 
            throws CmdAbortedException {

        Kernel krnl = (Kernel) context;
        AttributeManager atm = AttributeManager.getAttributeManager();

        String name = krnl.readString(Messages.getString("db.att.DefineLineWidth.0")); //$NON-NLS-1$
        if (atm.containsLineWidth(name)) {
            m_override = true;
            m_overridenValue = atm.getLineWidth(name);
            krnl.readOK(Messages.getString("db.att.DefineLineWidth.1"),        //$NON-NLS-1$
                        Messages.getString("db.att.DefineLineWidth.2"),  //$NON-NLS-1$
                        Messages.getString("db.att.DefineLineWidth.3")+name+Messages.getString("db.att.DefineLineWidth.4")  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                +atm.getLineWidth(name)+Messages.getString("db.att.DefineLineWidth.5"),  //$NON-NLS-1$
                        10);
        }

        double value = krnl.readDouble(Messages.getString("db.att.DefineLineWidth.6")); //$NON-NLS-1$
        // Any exception from storing the width becomes a printed message and an aborted command,
        // and in that case the name and value are not saved for undo.
        try {
            atm.addLineWidth(name, value);
        } catch (Exception e) {
            System.out.println(Messages.getString("db.att.DefineLineWidth.7")+value + Messages.getString("db.att.DefineLineWidth.8")); //$NON-NLS-1$ //$NON-NLS-2$
            throw new CmdAbortedException();
        }

        // Saved only after the store succeeded, so undo and redo act on exactly the name and value
        // that went in.
        m_svName = name;
        m_svValue = value;
        
        m_toString = Messages.getString("db.att.DefineLineWidth.9")+name+Messages.getString("db.att.DefineLineWidth.10")+value+Messages.getString("db.att.DefineLineWidth.11"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        System.out.println(this);
        if (m_override) {
            krnl.getUserInterface().repaintUserInterface();
        }
    }

    public void undoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        AttributeManager atm = AttributeManager.getAttributeManager();
        // Undoing a new name deletes it; undoing a replacement writes back the old width and
        // repaints.
        if (!m_override) {
            atm.removeLineWidth(m_svName);
        } else {
            atm.addLineWidth(m_svName, m_overridenValue);
            krnl.getUserInterface().repaintUserInterface();
        }
        
    }

    public void redoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        AttributeManager atm = AttributeManager.getAttributeManager();
        atm.addLineWidth(m_svName, m_svValue);
        if (m_override) {
            krnl.getUserInterface().repaintUserInterface();
        }
    }

    public boolean changesState() {
        return true;
    }
    
    public boolean isUndoable() {
        return true;
    }

    @Override
    public String toString() {
        // Falls back to the default Object text until doCmd has built the message.
        return (m_toString == null ? super.toString() : m_toString);
    }

}
