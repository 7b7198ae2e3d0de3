package cib.util.binding;

import java.util.Map;

/**
 * The bindings of a model, by bound object. Putting a binding binds it to its
 * key; binding objects are added through the model, which refuses cycles.
 */
public interface BindingModel<T> extends Map<T, Binding<T>>
{
    /**
     * Adds obj as binding object of binding, which must be in this model.
     * @return false if obj already was a binding object of binding
     * @throws IllegalArgumentException if binding is not in this model, or if
     *         the bound object would depend on itself (directly or through
     *         other bindings)
     */
    boolean addBindingObject(Binding<T> binding, T obj);

    /** Replaces oldObj by newObj as binding object in all bindings of this model. */
    void replaceBindingObject(T oldObj, T newObj);

    /**
     * Updates all bindings; a binding is updated after the bindings of its
     * binding objects.
     */
    void update(BindingContext<T> context);
}
