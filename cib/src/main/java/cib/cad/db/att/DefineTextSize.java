/*
 * Defines a named text size, or overwrites an existing one, as an undoable command. doCmd asks for
 * a name and, when the name is taken, warns the user and remembers the old size. It then reads the
 * new size and stores it. undoCmd deletes the name or writes the remembered size back, and redoCmd
 * stores the new size again. Both use the state that doCmd recorded.
 */
package cib.cad.db.att;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

public class DefineTextSize implements Cmd {

    private String m_toString = null; 

    private String   m_svName = null;
    private double   m_svValue;
    /**
     * True only when the name was already defined; it selects restore-and-repaint over removal on
     * undo, and a repaint after do and redo.
     */
    private boolean  m_override = false;
    private double   m_overridenValue;
    
    public void doCmd(Object context) 
            throws CmdAbortedException {

        Kernel krnl = (Kernel) context;
        AttributeManager atm = AttributeManager.getAttributeManager();

        String name = krnl.readString(Messages.getString("db.att.DefineTextSize.0")); //$NON-NLS-1$
        if (atm.containsTextSize(name)) {
            m_override = true;
            m_overridenValue = atm.getTextSize(name);
            krnl.readOK(Messages.getString("db.att.DefineTextSize.1"),        //$NON-NLS-1$
                        Messages.getString("db.att.DefineTextSize.2"),  //$NON-NLS-1$
                        Messages.getString("db.att.DefineTextSize.3")+name+Messages.getString("db.att.DefineTextSize.4")  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                +atm.getTextSize(name)+Messages.getString("db.att.DefineTextSize.5"),  //$NON-NLS-1$
                        10);
        }

        double value = krnl.readDouble(Messages.getString("db.att.DefineTextSize.6")); //$NON-NLS-1$
        // Whatever exception the store raises is reported and turned into an aborted command; the
        // fields for undo are left unset.
        try {
            atm.addTextSize(name, value);
        } catch (Exception e) {
            System.out.println(Messages.getString("db.att.DefineTextSize.7")+value + Messages.getString("db.att.DefineTextSize.8")); //$NON-NLS-1$ //$NON-NLS-2$
            throw new CmdAbortedException();
        }

        // Recorded after a successful store, so redo reapplies the same size under the same name.
        m_svName = name;
        m_svValue = value;
        
        m_toString = Messages.getString("db.att.DefineTextSize.9")+name+Messages.getString("db.att.DefineTextSize.10")+value+Messages.getString("db.att.DefineTextSize.11"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        System.out.println(this);
        if (m_override) {
            krnl.getUserInterface().repaintUserInterface();
        }
    }

    public void undoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        AttributeManager atm = AttributeManager.getAttributeManager();
        // A newly created size is removed on undo; an overwritten one gets its earlier value back.
        if (!m_override) {
            atm.removeTextSize(m_svName);
        } else {
            atm.addTextSize(m_svName, m_overridenValue);
            krnl.getUserInterface().repaintUserInterface();
        }
        
    }

    public void redoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        AttributeManager atm = AttributeManager.getAttributeManager();
        atm.addTextSize(m_svName, m_svValue);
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
        // Uses the default Object text when doCmd has not yet produced a message.
        return (m_toString == null ? super.toString() : m_toString);
    }

}
