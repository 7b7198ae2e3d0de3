package cib.util.binding;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Binding of one object (the bound object) to others (the binding objects):
 * when binding objects change, {@link #update(BindingContext)} adapts the
 * bound object to them. Bindings are kept in a {@link BindingModel}.
 */
public abstract class Binding<T> implements Cloneable, Serializable
{
    private static final long serialVersionUID = 0L;

    /** The object adapted by this binding. @serial */
    private T m_boundObject = null;

    /** The objects the bound object depends on. @serial */
    private Set<T> m_bindingObjects = new LinkedHashSet<T>();

    /** Returns the bound object, null before the binding was put into a model. */
    public T getBoundObject()
    {
        return m_boundObject;
    }

    /** Returns a new set of the binding objects. */
    public Set<T> getBindingObjects()
    {
        return new LinkedHashSet<T>(m_bindingObjects);
    }

    /**
     * Removes a binding object.
     * @return false if obj was no binding object
     */
    public boolean removeBindingObject(T obj)
    {
        return m_bindingObjects.remove(obj);
    }

    /** Adapts the bound object to the binding objects. */
    public abstract void update(BindingContext<T> context);

    /**
     * Returns a copy with its own set of binding objects; the bound and the
     * binding objects themselves are shared.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone()
    {
        try
        {
            Binding<T> b = (Binding<T>) super.clone();
            // super.clone copies the field reference only; without a new set, adding to the copy
            // would also change the original.
            b.m_bindingObjects = new LinkedHashSet<T>(m_bindingObjects);
            return b;
        }
        catch(CloneNotSupportedException e)
        {
            // Cannot happen, since this class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    /** Sets the bound object; subclasses may refuse unsuitable objects. */
    protected void _setBoundObject(T boundObject)
    {
        m_boundObject = boundObject;
    }

    /** Adds a binding object. @return false if it was already one */
    protected boolean _addBindingObject(T obj)
    {
        // Refused explicitly because a LinkedHashSet would accept null.
        if( obj == null )
            throw new NullPointerException();
        return m_bindingObjects.add(obj);
    }

    /** Replaces the binding object oldObj by newObj, keeping its position. */
    protected void _replaceBindingObject(T oldObj, T newObj)
    {
        // Leaves the set untouched when oldObj is absent.
        if( !m_bindingObjects.contains(oldObj) )
            return;
        Set<T> objs = new LinkedHashSet<T>();
        for(T o : m_bindingObjects)
            objs.add(o == oldObj || o.equals(oldObj) ? newObj : o);
        m_bindingObjects = objs;
    }
}
