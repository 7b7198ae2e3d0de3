package cib.util.binding;

/**
 * Context in which bindings are updated; tells which objects still take part.
 * @see Binding#update(BindingContext)
 */
public interface BindingContext<T>
{
    /** Returns true if obj is still part of the model being updated. */
    boolean contains(T obj);
}
