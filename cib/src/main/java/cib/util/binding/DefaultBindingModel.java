/*
 * Keeps bindings in a LinkedHashMap keyed by bound object and updates them in dependency order.
 * put binds a binding to its key before storing it. addBindingObject accepts only the binding that
 * the model stores for its bound object, and uses _dependsOn to refuse a binding object that would
 * make that object depend on itself. update walks depth first through _update: the bindings of a
 * binding's objects update before it, and a shared done set makes each binding update at most
 * once.
 */
package cib.util.binding;

import cib.cad.lang.Messages;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Binding model kept in a linked hash map (iteration in insertion order).
 */
public class DefaultBindingModel<T> extends AbstractMap<T, Binding<T>> implements BindingModel<T>, Serializable
{
    private static final long serialVersionUID = 0L;

    /** Bound object -> binding. @serial */
    private final Map<T, Binding<T>> m_bindings = new LinkedHashMap<T, Binding<T>>();

    /**
     * Binds binding to key and stores it, replacing the binding of key.
     * @throws IllegalArgumentException if the binding refuses key as bound object
     */
    @Override
    public Binding<T> put(T key, Binding<T> binding)
    {
        if( key == null || binding == null )
            throw new NullPointerException();
        // A subclass that refuses key can throw here, before the map is changed.
        binding._setBoundObject(key);
        return m_bindings.put(key, binding);
    }

    @Override
    public boolean addBindingObject(Binding<T> binding, T obj)
    {
        T bound = binding.getBoundObject();
        // Compares by identity, so an equal copy of the stored binding is also refused.
        if( bound == null || m_bindings.get(bound) != binding )
            throw new IllegalArgumentException(Messages.getString("util.binding.DefaultBindingModel.0")); //$NON-NLS-1$
        // Example: if the binding of B already lists A, then adding B to the binding of A finds B
        // -> A and throws.
        if( _dependsOn(obj, bound, new HashSet<T>()) )
            throw new IllegalArgumentException(Messages.getString("util.binding.DefaultBindingModel.1") + ' ' + bound); //$NON-NLS-1$
        return binding._addBindingObject(obj);
    }

    @Override
    public void replaceBindingObject(T oldObj, T newObj)
    {
        for(Binding<T> b : m_bindings.values())
            b._replaceBindingObject(oldObj, newObj);
    }

    @Override
    public void update(BindingContext<T> context)
    {
        Set<Binding<T>> done = new HashSet<Binding<T>>();
        // Iterates over a snapshot of the values, so map changes made during updates do not affect
        // this loop.
        for(Binding<T> b : new ArrayList<Binding<T>>(m_bindings.values()))
            _update(b, context, done);
    }

    private void _update(Binding<T> b, BindingContext<T> context, Set<Binding<T>> done)
    {
        // b is marked before its prerequisites are visited, so the recursion also ends on a cycle.
        if( !done.add(b) )
            return;
        for(T o : b.getBindingObjects())
        {
            Binding<T> pre = m_bindings.get(o);
            if( pre != null )
                _update(pre, context, done);
        }
        b.update(context);
    }

    /** True if obj is target or depends on target through bindings. */
    private boolean _dependsOn(T obj, T target, Set<T> seen)
    {
        if( obj.equals(target) )
            return true;
        Binding<T> b = m_bindings.get(obj);
        // Objects without a binding are leaves, and the seen set keeps shared dependencies from
        // being walked twice.
        if( b == null || !seen.add(obj) )
            return false;
        for(T o : b.getBindingObjects())
            if( _dependsOn(o, target, seen) )
                return true;
        return false;
    }

    @Override
    public Binding<T> get(Object key)
    {
        return m_bindings.get(key);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return m_bindings.containsKey(key);
    }

    @Override
    public Binding<T> remove(Object key)
    {
        return m_bindings.remove(key);
    }

    @Override
    public int size()
    {
        return m_bindings.size();
    }

    @Override
    public Set<Map.Entry<T, Binding<T>>> entrySet()
    {
        return m_bindings.entrySet();
    }
}
