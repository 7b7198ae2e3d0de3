package cib.cad.db;

import cib.cad.db.comp.Component;
import cib.util.binding.Binding;
import cib.util.binding.BindingModel;

import java.util.List;
import java.util.Map;

/**
 * Context in which a cloned binding is adapted to cloned components (see
 * {@link ComponentBinding#updateClonedBinding(ClonedBindingContext)}): the
 * clones made of each original component, and the binding that was cloned.
 */
public class ClonedBindingContext {

    private final BindingModel<Component> m_model;

    /**
     * Each original component maps to its clones in cloning order; index i in every list comes
     * from the same cloning pass.
     */
    private final Map<Component, List<Component>> m_cloningMap;

    private final Binding<Component> m_originalBinding;

    /**
     * @param model the model that holds the cloned binding
     * @param cloningMap the clones of each original component; the ith
     *        clones of all components were made together
     * @param originalBinding the binding that was cloned
     */
    public ClonedBindingContext(BindingModel<Component> model, Map<Component, List<Component>> cloningMap,
            Binding<Component> originalBinding) {
        // The map is held as given, so later changes to it are seen here.
        m_model = model;
        m_cloningMap = cloningMap;
        m_originalBinding = originalBinding;
    }

    public Map<Component, List<Component>> getCloningMap() {
        return m_cloningMap;
    }

    public Binding<Component> getOriginalBinding() {
        return m_originalBinding;
    }

    /** Adds comp as binding object of binding through the model. */
    public boolean addBindingObject(Binding<Component> binding, Component comp) {
        // The binding object is added through the model rather than on the binding, and the
        // model's result is returned.
        return m_model.addBindingObject(binding, comp);
    }
}
