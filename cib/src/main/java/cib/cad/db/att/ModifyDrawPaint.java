package cib.cad.db.att;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *  Esta clase contiene comandos que permiten
 *  modificar el atributo <code>DrawPaint</code> a los
 *  componentes seleccionados.
 */
public class ModifyDrawPaint implements Cmd {

    /**
     * El mapa que almacena los atributos que se
     * se sustituyen.
     */
    protected Map<Component, Attributes> m_map = new HashMap<>();

    /**
     * El mensaje.
     */
    private String m_toString = null;


    /**
     * If el conjunto de selección está vacío no hace nada,
     * en otro caso aplica los atributos especificados por los 
     * diálogos a los componentes seleccionados.
     * @see cib.util.cmd.Cmd#doCmd(java.lang.Object)
     */
    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        Set<Component> selSet = db.getSelectSet();
        if(selSet.isEmpty()){
            System.out.println(Messages.getString("db.att.ModifyDrawPaint.0")); //$NON-NLS-1$
            return;
        }
        // The draw paint is read once from the kernel's attribute selectors and applied to every
        // selected component.
        AttributeSelectors ats = AttributeSelectors.getSelectors(krnl);
        String attr = ats.drawPaint();
        Iterator<Component> it = selSet.iterator();
        while (it.hasNext()) {
            Component comp = it.next();
            Attributes svat = comp.getAttributes();
            m_map.put(comp, svat);
            // The setter below acts on this new object, never on svat, so the instance stored in
            // m_map for undo is not the one being changed.
            Attributes at = new Attributes(svat);
            at.setDrawPaint(attr);
            comp.setAttributes(at);
        }
        m_toString = Messages.getString("db.att.ModifyDrawPaint.1") + selSet.size() + Messages.getString("db.att.ModifyDrawPaint.2"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(this);
        
    }

    /**
     * Restaura los atributos previos para cada uno de los 
     * componentes.
     * @see cib.util.cmd.Cmd#undoCmd(java.lang.Object)
     */
    public void undoCmd(Object context) {
        // Swap: each component gets its saved attributes back, and m_map keeps the ones it
        // displaced, so calling this again reapplies the change. Replacing the value of an
        // existing key is not a structural change to a HashMap, so the put inside the keySet loop
        // does not throw ConcurrentModificationException.
        Iterator<Component> it = m_map.keySet().iterator();
        while (it.hasNext()) {
            Component comp = it.next();
            Attributes svat = comp.getAttributes();
            comp.setAttributes(m_map.get(comp));
            m_map.put(comp,svat);
        }
    }

    /**
     * Restaura los atributos de los componentes a los almacenados.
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
        // False when doCmd returned early on an empty selection, since nothing was saved.
        return !m_map.isEmpty();
    }

    /**
     * Este comando es <b>undoable</b>.
     * @see cib.util.cmd.Cmd#isUndoable()
     */
    public boolean isUndoable() {
        return true;
    }
    
    /**
     * Esta función devuelve el mensaje para el comando.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }
}
