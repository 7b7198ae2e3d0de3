package cib.cad.db.att;

import cib.cad.db.Database;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

/**
 *  Esta clase contiene comandos que permiten
 *  modificar el atributo <code>LineWidth</code> de los
 *  atributos por defecto utilizados al crear los componentes.
 */
public class ModifyDefaultLineWidth implements Cmd {

    /**
     *  Los atributos previos. 
     */
     private Attributes m_svDefault = null;

     /**
      * El mensaje.
      */
     private String m_toString = null;

    /**
     * Modifica el valor del atributo por defecto. El atributo se lee
     * del selector.
     * @see cib.util.cmd.Cmd#doCmd(java.lang.Object)
     */
    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        AttributeManager atm = db.getAttributeManager();
        
        AttributeSelectors ats = AttributeSelectors.getSelectors(krnl);
        // The selector is read before m_svDefault is set. If anything up to here throws,
        // m_svDefault stays null and changesState reports false.
        String attr = ats.lineWidth();
        
        m_svDefault = atm.getDefaultAttributes();
        // This is a new object built from the current defaults with only the line width changed.
        // The object kept in m_svDefault is not the one modified, so undo can put it back.
        Attributes at = new Attributes(atm.getDefaultAttributes());
        at.setLineWidth(attr);
        atm.setDefaultAttributes(at);

        m_toString = Messages.getString("db.att.ModifyDefaultLineWidth.0"); //$NON-NLS-1$
        System.out.println(this);
    }

    /**
     * Restaura el valor previo del atributo por defecto. 
     * @see cib.util.cmd.Cmd#undoCmd(java.lang.Object)
     */
    public void undoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        AttributeManager atm = db.getAttributeManager();
        
        Attributes temp = atm.getDefaultAttributes();
        // This swaps the current and saved defaults, so the same step serves both undo and redo.
        // Calls must alternate, starting after doCmd.
        atm.setDefaultAttributes(m_svDefault);
        m_svDefault = temp;
    }

    /**
     * Restaura el valor del atributo por defecto.
     * @see cib.util.cmd.Cmd#redoCmd(java.lang.Object)
     */
    public void redoCmd(Object context) {
        this.undoCmd(context);
    }

    /**
     * Este comando cambia el estado.
     * @see cib.util.cmd.Cmd#changesState()
     */
    public boolean changesState() {
        // This is true only once doCmd has saved the previous defaults.
        if(m_svDefault != null){
            return true;    
        }
        return false;
    }

    /**
     * Este comando es <b>undoable</b>.
     * @see cib.util.cmd.Cmd#isUndoable()
     */
    public boolean isUndoable() {
        return true;
    }
    
    /**
     * Esta función devuelve el mensaje.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }
}
