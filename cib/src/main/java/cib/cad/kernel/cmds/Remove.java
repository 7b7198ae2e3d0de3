/*
 * Removes the selected components from the database as an undoable command. Before removing
 * anything, doCmd scans the component list in drawing order and stores five parallel records: each
 * component, its index, layer and name, plus the bindings involved. Undo puts each component back
 * at its recorded index, restores its layer, name and bindings, and selects the components again.
 * Redo only removes the same components from the component set again.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.binding.Binding;
import cib.util.binding.BindingModel;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.SwappableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes the selected components. Undo puts them back at their places in
 * the drawing order, with their layers, names and bindings, and the bindings
 * of the other components to them; they are selected again.
 */
public class Remove implements Cmd {

    /** The removed components in drawing order. */
    private List<Component> m_comps = new ArrayList<Component>();

    /** Their positions in the drawing order. */
    private List<Integer> m_positions = new ArrayList<Integer>();

    /**
     * Layer of each removed component at the same index as m_comps; may hold null, which undo
     * skips.
     */
    private List<Layer> m_layers = new ArrayList<Layer>();

    /**
     * Name of each removed component at the same index as m_comps; null entries mean no name and
     * are skipped on undo.
     */
    private List<String> m_names = new ArrayList<String>();

    /** The bindings of the removed components and copies of the bindings of others to them. */
    private Map<Component, Binding<Component>> m_bindings = new LinkedHashMap<Component, Binding<Component>>();

    private String m_toString = null;

    /**
     * Collects the selected components by walking the drawing order, so m_positions is ascending.
     * It then saves the bindings and removes the components. An empty selection only prints a
     * message and records nothing, so changesState stays false.
     */
    @SuppressWarnings("unchecked")
    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        Set<Component> selSet = db.getSelectSet();
        if (selSet.isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds.Remove.0")); //$NON-NLS-1$
            return;
        }
        SwappableList<Component> cmpList = db.getComponentList();
        for (int i = 0; i < cmpList.size(); i++) {
            Component comp = cmpList.get(i);
            if (selSet.contains(comp)) {
                m_comps.add(comp);
                m_positions.add(Integer.valueOf(i));
                m_layers.add(db.getLayerMap().get(comp));
                m_names.add(db.getNameSpace().getName(comp));
            }
        }
        // A hash set makes the membership tests in the binding scan fast, where m_comps would be
        // scanned linearly.
        Set<Component> removed = new HashSet<Component>(m_comps);
        // A removed component's own binding is kept as it is. Another component's binding that
        // refers to any removed component is cloned, so the state at removal time is kept whatever
        // later happens to the live binding.
        for (Map.Entry<Component, Binding<Component>> e : db.getBindingModel().entrySet()) {
            Binding<Component> b = e.getValue();
            if (removed.contains(e.getKey())) {
                m_bindings.put(e.getKey(), b);
            } else if (!Collections.disjoint(b.getBindingObjects(), removed)) {
                m_bindings.put(e.getKey(), (Binding<Component>) b.clone());
            }
        }
        // Removing through the component set happens only after every position has been read, so
        // the recorded indices refer to the list as it was.
        db.getComponentSet().removeAll(m_comps);
        m_toString = m_comps.size() + Messages.getString("kernel.cmds.Remove.1"); //$NON-NLS-1$
        System.out.println(this);
    }

    /**
     * Restores in ascending position order, so when a component goes back, all earlier components
     * are already in place and its recorded index is correct.
     */
    @SuppressWarnings("unchecked")
    public void undoCmd(Object context) {
        Database db = ((Kernel) context).getDatabase();
        SwappableList<Component> cmpList = db.getComponentList();
        for (int k = 0; k < m_comps.size(); k++) {
            Component comp = m_comps.get(k);
            db.getComponentSet().add(comp);
            // Moves the list's last entry down one place per swap until it reaches the recorded
            // index. For example, if the list reads A, C, B after B is added and B's index is 1,
            // one swap(2, 1) gives A, B, C.
            for (int j = cmpList.size() - 1; j > m_positions.get(k).intValue(); j--) {
                cmpList.swap(j, j - 1);
            }
            if (m_layers.get(k) != null) {
                db.getLayerMap().put(comp, m_layers.get(k));
            }
            if (m_names.get(k) != null) {
                db.getNameSpace().put(comp, m_names.get(k));
            }
        }
        BindingModel<Component> model = db.getBindingModel();
        // Own bindings go back as stored. Other components get a fresh clone, which keeps the
        // stored copy apart from the model for another undo after a redo.
        for (Map.Entry<Component, Binding<Component>> e : m_bindings.entrySet()) {
            Binding<Component> b = e.getValue();
            model.put(e.getKey(), m_comps.contains(e.getKey()) ? b : (Binding<Component>) b.clone());
        }
        db.getSelectSet().addAll(m_comps);
    }

    public void redoCmd(Object context) {
        ((Kernel) context).getDatabase().getComponentSet().removeAll(m_comps);
    }

    /**
     * True only when doCmd removed at least one component.
     */
    public boolean changesState() {
        return !m_comps.isEmpty();
    }

    public boolean isUndoable() {
        return true;
    }

    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }
}
