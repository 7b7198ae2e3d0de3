package cib.cad.kernel.cmds;

import cib.cad.db.ClonedBindingContext;
import cib.cad.db.ComponentBinding;
import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.lang.Messages;
import cib.util.binding.Binding;
import cib.util.binding.BindingModel;
import cib.util.cmd.CmdAbortedException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the commands that copy the selected components. A subclass makes
 * the clones in {@link #_copy}: it calls {@link #_notifyPreDoCopy()} first,
 * adds each clone to the component set and lists it under its original. The
 * copy then puts the clones on the layers of their originals, clones the
 * bindings of the originals (a copied dimension follows the copies of its
 * components) and selects the clones instead of the originals. Undo removes
 * the clones and restores the selection, redo brings the clones back.
 */
public abstract class Copy extends UndoableCmd {

    /** The clones made of each original component; the ith clones were made together. */
    protected Map<Component, List<Component>> m_componentMap = new LinkedHashMap<Component, List<Component>>();

    /** The layer of each clone. */
    private Map<Component, Layer> m_layers = new LinkedHashMap<Component, Layer>();

    /** The binding of each clone that has one. */
    private Map<Component, Binding<Component>> m_bindings = new LinkedHashMap<Component, Binding<Component>>();

    /**
     * Makes the clones: adds each to the component set and puts the list of
     * the clones of each original into map.
     */
    protected abstract void _copy(Object context, Map<Component, List<Component>> map)
        throws CmdAbortedException;

    /** Called by {@link #_copy} before it makes clones: saves the selection for undo. */
    protected void _notifyPreDoCopy() {
        for (Component comp : Kernel.getInstance().getDatabase().getSelectSet()) {
            _saveSelectState(comp);
        }
    }

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        // With no selection nothing is copied and the maps stay empty, so changesState returns
        // false.
        if (db.getSelectSet().isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds.Copy.0")); //$NON-NLS-1$
            return;
        }
        _copy(context, m_componentMap);
        Map<Component, Layer> lm = db.getLayerMap();
        BindingModel<Component> model = db.getBindingModel();
        for (Map.Entry<Component, List<Component>> e : m_componentMap.entrySet()) {
            Component orig = e.getKey();
            // The binding of the original is looked up once, but each clone gets its own clone of
            // it below.
            Binding<Component> binding = model.get(orig);
            for (Component clone : e.getValue()) {
                // The original may have no layer; the null is kept here so the clone still counts,
                // and _putLayers skips it.
                m_layers.put(clone, lm.get(orig));
                db.getComponentSet().wasCloned(orig, clone);
                if (binding != null) {
                    @SuppressWarnings("unchecked")
                    Binding<Component> b = (Binding<Component>) binding.clone();
                    model.put(clone, b);
                    // updateClonedBinding gets the whole map of clones, so a bound copy can follow
                    // the copies of its components; this needs every clone to exist, which is why
                    // it runs after _copy.
                    if (b instanceof ComponentBinding) {
                        ((ComponentBinding) b).updateClonedBinding(new ClonedBindingContext(model, m_componentMap, binding));
                    }
                    m_bindings.put(clone, b);
                }
            }
        }
        _putLayers(db);
        _selectClones(db);
    }

    public void undoCmd(Object context) {
        Database db = ((Kernel) context).getDatabase();
        // The clones are removed before super.undoCmd restores the selection saved by
        // _notifyPreDoCopy.
        db.getComponentSet().removeAll(_clones());
        super.undoCmd(context);
    }

    public void redoCmd(Object context) {
        Database db = ((Kernel) context).getDatabase();
        // Redo puts back the same clone objects with their layers and bindings.
        db.getComponentSet().addAll(_clones());
        _putLayers(db);
        for (Map.Entry<Component, Binding<Component>> e : m_bindings.entrySet()) {
            db.getBindingModel().put(e.getKey(), e.getValue());
        }
        super.redoCmd(context);
        // This runs after super.redoCmd, so the clones end up selected whatever that call does to
        // the selection.
        _selectClones(db);
    }

    public boolean changesState() {
        // True once at least one clone was made; every clone has an entry here, even one with a
        // null layer.
        return !m_layers.isEmpty();
    }

    private List<Component> _clones() {
        // Returns the clones in the order they were made, as a new list rather than the live key
        // set.
        return new ArrayList<Component>(m_layers.keySet());
    }

    private void _putLayers(Database db) {
        for (Map.Entry<Component, Layer> e : m_layers.entrySet()) {
            if (e.getValue() != null) {
                db.getLayerMap().put(e.getKey(), e.getValue());
            }
        }
    }

    /** Selects the clones instead of their originals. */
    private void _selectClones(Database db) {
        Set<Component> selSet = db.getSelectSet();
        // Only originals that were copied are deselected.
        selSet.removeAll(m_componentMap.keySet());
        selSet.addAll(_clones());
    }
}
