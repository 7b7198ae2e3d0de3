package cib.cad.db;

import cib.cad.db.comp.Component;
import cib.util.binding.BindingContext;

import java.util.Set;

/**
 * Context of the update of the component bindings: the components that are
 * still part of the drawing.
 */
public class ComponentBindingContext implements BindingContext<Component> {

    private final Set<Component> m_components;

    /**
     * @param components the components of the drawing (not copied)
     */
    public ComponentBindingContext(Set<Component> components) {
        // The set is live: a component removed after this context is made already counts as gone.
        m_components = components;
    }

    @Override
    public boolean contains(Component comp) {
        return m_components.contains(comp);
    }
}
