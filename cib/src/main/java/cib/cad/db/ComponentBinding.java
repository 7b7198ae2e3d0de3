package cib.cad.db;

import cib.cad.db.comp.Component;
import cib.util.binding.Binding;

/**
 * A binding between components of the drawing, kept in the database's binding
 * model: {@link #update(cib.util.binding.BindingContext)} receives a
 * {@link ComponentBindingContext}.
 */
public abstract class ComponentBinding extends Binding<Component> {

    /**
     * Bindings are serialized with the drawing, so this id must stay compatible for stored
     * drawings to load.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Adapts this binding, a clone of the context's original binding that is
     * bound to a clone of the original bound object, to the clones of the
     * binding objects (see {@link ClonedBindingContext}).
     */
    public abstract void updateClonedBinding(ClonedBindingContext context);
}
