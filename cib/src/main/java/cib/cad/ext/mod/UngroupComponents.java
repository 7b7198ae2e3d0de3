/*
 * Dissolves each selected group into its members and records enough to restore it. For every
 * selected Group, doCmd builds an _Ungrouped record whose doit saves the group's list index, layer
 * and name, removes the group from the component set, adds its members, moves them to start at the
 * saved index, copies their bindings from the group and selects them. undoCmd replays the records
 * newest first, and redoCmd replays doit in the original order.
 */
package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.Group;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.NameSpace;
import cib.util.binding.Binding;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.SwappableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>UngroupComponents</code> command dissolves the selected groups:
 * their members take the place of each group in the drawing (drawing order),
 * with their names, layers and bindings, and are selected. The reverse of
 * {@link GroupComponents}. Can be undone.
 */
public class UngroupComponents implements Cmd {

    /**
     * One record per dissolved group, in selection order; undo and redo both walk this list.
     */
    private final List<_Ungrouped> m_groups = new ArrayList<_Ungrouped>();

    /** Returns true if a group is selected. */
    public static boolean isDoable() {
        for (Component comp : Kernel.getInstance().getDatabase().getSelectSet()) {
            if (comp instanceof Group) {
                return true;
            }
        }
        return false;
    }

    public void doCmd(Object context) throws CmdAbortedException {
        Database db = ((Kernel) context).getDatabase();
        // Iterates a copy because doit adds members to the select set while the loop runs.
        for (Component comp : new ArrayList<Component>(db.getSelectSet())) {
            if (comp instanceof Group) {
                _Ungrouped u = new _Ungrouped((Group) comp);
                u.doit(db);
                m_groups.add(u);
            }
        }
        // No group was found: nothing is recorded, so changesState reports false.
        if (m_groups.isEmpty()) {
            System.err.println(Messages.getString("ext.mod.UngroupComponents.0")); //$NON-NLS-1$
            return;
        }
        System.out.println(this);
    }

    public void undoCmd(Object context) {
        Database db = ((Kernel) context).getDatabase();
        // Newest first, so each group's saved index is restored against the list as it stood just
        // after that group was dissolved.
        for (int i = m_groups.size() - 1; i >= 0; i--) {
            m_groups.get(i).undoit(db);
        }
    }

    public void redoCmd(Object context) {
        Database db = ((Kernel) context).getDatabase();
        for (_Ungrouped u : m_groups) {
            u.doit(db);
        }
    }

    public boolean changesState() {
        return !m_groups.isEmpty();
    }

    public boolean isUndoable() {
        return true;
    }

    public String toString() {
        return m_groups.size() + Messages.getString("ext.mod.UngroupComponents.1"); //$NON-NLS-1$
    }

    /** A dissolved group: its place, layer and name in the drawing. */
    private static class _Ungrouped {
        final Group m_group;
        final List<Component> m_members;
        int m_index;
        Layer m_layer;
        String m_name;

        _Ungrouped(Group group) {
            m_group = group;
            // The member order is fixed once here and reused by every redo, so members always land
            // in the same relative order.
            m_members = new ArrayList<Component>(group.getComponentSet());
        }

        void doit(Database db) {
            // Saved afresh on each doit, so a redo records the position the group holds at that
            // moment.
            m_index = db.getComponentList().indexOf(m_group);
            m_layer = db.getLayerMap().get(m_group);
            m_name = db.getNameSpace().getName(m_group);
            db.getComponentSet().remove(m_group);
            Set<Component> cmpSet = db.getComponentSet();
            SwappableList<Component> list = db.getComponentList();
            for (int i = 0; i < m_members.size(); i++) {
                Component comp = m_members.get(i);
                cmpSet.add(comp);
                // Bubbles the member back one swap at a time until it sits at m_index + i. For
                // example, with m_index 2, a first member found at 7 ends at 2 and the second at
                // 3. A member already at or before its slot is not moved.
                for (int j = list.indexOf(comp); j > m_index + i; j--) {
                    list.swap(j, j - 1);
                }
                // Only bindings the group held for this member are carried over to the drawing's
                // binding model.
                Binding<Component> binding = m_group.getBindingModel().get(comp);
                if (binding != null) {
                    db.getBindingModel().put(comp, binding);
                }
                db.getSelectSet().add(comp);
            }
        }

        void undoit(Database db) {
            NameSpace names = db.getNameSpace();
            // Each member's name and layer are read before removeAll and put back afterwards,
            // non-null values only.
            Map<Component, String> memberNames = new HashMap<Component, String>();
            Map<Component, Layer> memberLayers = new HashMap<Component, Layer>();
            for (Component comp : m_members) {
                memberNames.put(comp, names.getName(comp));
                memberLayers.put(comp, db.getLayerMap().get(comp));
            }
            db.getComponentSet().removeAll(m_members);
            for (Component comp : m_members) {
                if (memberNames.get(comp) != null) {
                    names.put(comp, memberNames.get(comp));
                }
                if (memberLayers.get(comp) != null) {
                    db.getLayerMap().put(comp, memberLayers.get(comp));
                }
            }
            db.getComponentSet().add(m_group);
            if (m_layer != null) {
                db.getLayerMap().put(m_group, m_layer);
            }
            if (m_name != null) {
                names.put(m_group, m_name);
            }
            SwappableList<Component> list = db.getComponentList();
            // The same backward bubbling as in doit puts the group back at its saved index.
            for (int j = list.indexOf(m_group); j > m_index; j--) {
                list.swap(j, j - 1);
            }
            db.getSelectSet().add(m_group);
        }
    }
}
