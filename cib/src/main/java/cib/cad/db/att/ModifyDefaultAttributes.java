package cib.cad.db.att;

import cib.cad.db.Database;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

/**
 *  Esta clase contiene comandos que permiten
 *  modificar los atributos por defecto utilizados
 *  al crear los componentes.
 */
public class ModifyDefaultAttributes implements Cmd {

    /**
     *  Los atributos previos. 
     */
     private Attributes m_svDefAttribute = null;

     /**
      * El mensaje.
      */
     private String m_toString = null;

    /**
     * Modifica el valor de los atributos por defecto. Los atributos
     * se leen de los selectores.
     * @see cib.util.cmd.Cmd#doCmd(java.lang.Object)
     */
    public void doCmd(Object context) throws CmdAbortedException {
        // The context must be a Kernel; any other object fails here with a ClassCastException.
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        AttributeManager atm = db.getAttributeManager();
        m_svDefAttribute = atm.getDefaultAttributes();
        
        AttributeSelectors ats = AttributeSelectors.getSelectors(krnl);
        // This object is built from scratch rather than copied: every field comes from the
        // selectors, and the saved object is never modified.
        Attributes at = new Attributes();
        at.setLineWidth(ats.lineWidth());
        at.setLinePattern(ats.linePattern());
        at.setDrawPaint(ats.drawPaint());
        at.setFillPaint(ats.fillPaint());
        at.setFontFamily(ats.fontFamily());
        at.setTextSize(ats.textSize());
        at.setVisibility(ats.visibility());
        atm.setDefaultAttributes(at);

        // The defaults are read back from the manager, so the message shows what was actually
        // stored.
        m_toString = Messages.getString("db.att.ModifyDefaultAttributes.0") + //$NON-NLS-1$
            atm.getDefaultAttributes().toString() + Messages.getString("db.att.ModifyDefaultAttributes.1"); //$NON-NLS-1$
        System.out.println(this);
    }

    /**
     * Restaura el valor previo de los atributos por defecto. 
     * @see cib.util.cmd.Cmd#undoCmd(java.lang.Object)
     */
    public void undoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        AttributeManager atm = db.getAttributeManager();
        
        Attributes att = atm.getDefaultAttributes();
        // Undo swaps the stored defaults with the saved ones, so afterwards m_svDefAttribute holds
        // this command's value. redoCmd relies on that swap, so undo and redo must strictly
        // alternate and must only follow doCmd.
        atm.setDefaultAttributes(m_svDefAttribute);
        m_svDefAttribute = att;
    }

    /**
     * Restaura el valor de los atributos por defecto.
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
        return true;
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
        // Until doCmd runs there is no message, so Object's default text is used.
        return m_toString == null ? super.toString() : m_toString;
    }
}
