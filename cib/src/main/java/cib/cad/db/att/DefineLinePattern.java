/*
 * Defines a named dash pattern in the attribute manager, or replaces one, as an undoable command.
 * doCmd reads a name. If the name already exists it warns the user and saves the old array, then
 * parses the dash lengths, stores them and keeps the name and array. undoCmd removes the name or
 * puts the saved array back, and redoCmd stores the kept array again. Both rely on the fields that
 * doCmd fills.
 */
package cib.cad.db.att;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.Arrays;
import java.util.StringTokenizer;

public class DefineLinePattern implements Cmd {

    /**
     * Message returned by toString; it is set only after doCmd has stored the pattern.
     */
    private String   m_toString = null; 

    private String   m_svName = null;
    /**
     * Parsed dash lengths, or null when the user entered no tokens; redoCmd stores this same array
     * again.
     */
    private double[] m_svValue;
    /**
     * True when the name already existed, so undo restores m_overridenValue instead of removing
     * the name and the display is repainted.
     */
    private boolean  m_override = false;
    private double[] m_overridenValue;
    
    public void doCmd(Object context) 
            throws CmdAbortedException {

        Kernel krnl = (Kernel) context;
        AttributeManager atm = AttributeManager.getAttributeManager();

        String name = krnl.readString(Messages.getString("db.att.DefineLinePattern.0")); //$NON-NLS-1$
        if (atm.containsLinePattern(name)) {
            m_override = true;
            m_overridenValue = atm.getLinePattern(name);
            krnl.readOK(Messages.getString("db.att.DefineLinePattern.1"),  //$NON-NLS-1$
                        Messages.getString("db.att.DefineLinePattern.2"), //$NON-NLS-1$
                        Messages.getString("db.att.DefineLinePattern.3")+name+Messages.getString("db.att.DefineLinePattern.4") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                +Arrays.toString(atm.getLinePattern(name))+Messages.getString("db.att.DefineLinePattern.5"), //$NON-NLS-1$
                        10);
        }


        String dashes = krnl.readString(Messages.getString("db.att.DefineLinePattern.6"), ""); //$NON-NLS-1$ //$NON-NLS-2$
        // Commas and spaces both split the input and a run of them counts as one, so "4, 2 1"
        // yields three tokens and the array {4.0, 2.0, 1.0}.
        StringTokenizer st = new StringTokenizer(dashes, ", "); //$NON-NLS-1$
        double[] value = null;
        int nTokens = st.countTokens();
        // Empty or delimiter-only input gives zero tokens, and value stays null; that null is what
        // gets stored as the pattern.
        if (nTokens > 0) {
            value = new double[nTokens];
            for (int i=0; i < nTokens; i++) {
                String token = st.nextToken();
                try {
                    double x = Double.parseDouble(token);
                    value[i] = x;
                } catch (NumberFormatException e) {
                    // A single unparsable token aborts the whole command before anything is stored
                    // or saved for undo.
                    System.err.println(Messages.getString("db.att.DefineLinePattern.8")); //$NON-NLS-1$
                    throw new CmdAbortedException();
                }
            }
        }

        m_svName = name;
        m_svValue = value;

        atm.addLinePattern(name, value);
        // Builds the bracketed form for the message: {4.0, 2.0} becomes "[4.0 2.0 ]" and null
        // becomes "[null]".
        String d = "["; //$NON-NLS-1$
        if (value != null) {
            for (int i=0; i < value.length; i++) {
                d += value[i] + " "; //$NON-NLS-1$
            }
        } else {
            d += "null"; //$NON-NLS-1$
        }
        d += "]"; //$NON-NLS-1$
        
        m_toString = Messages.getString("db.att.DefineLinePattern.13")+name+Messages.getString("db.att.DefineLinePattern.14")+d+Messages.getString("db.att.DefineLinePattern.15"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        System.out.println(this);
        if (m_override) {
            krnl.getUserInterface().repaintUserInterface();
        }
    }

    public void undoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        AttributeManager atm = AttributeManager.getAttributeManager();
        // A name that was new is deleted again; a replaced name gets back the array saved in
        // doCmd.
        if (!m_override) {
            atm.removeLinePattern(m_svName);
        } else {
            atm.addLinePattern(m_svName, m_overridenValue);
            krnl.getUserInterface().repaintUserInterface();
        }
    }

    public void redoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        AttributeManager atm = AttributeManager.getAttributeManager();
        atm.addLinePattern(m_svName, m_svValue);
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
        // Until doCmd has built its message, this falls back to the default Object text.
        return (m_toString == null ? super.toString() : m_toString);
    }
    
}
