package cib.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The names of the objects of a drawing (layers, components): each object has
 * at most one name and each name belongs to at most one object. Objects are
 * told apart by identity.
 */
public class NameSpace implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Both maps always hold the same pairs in opposite directions; names are compared by equals,
     * case-sensitively.
     */
    private final Map<String, Object> m_objects = new HashMap<String, Object>();
    /**
     * Identity, so equal but distinct objects can carry different names.
     */
    private final Map<Object, String> m_names = new IdentityHashMap<Object, String>();

    /**
     * Gives an object a name, replacing its former name; a null name removes
     * the object's name.
     * @throws IllegalArgumentException if the name belongs to another object
     */
    public void put(Object obj, String name) {
        if (obj == null) {
            throw new IllegalArgumentException("null object");
        }
        if (name == null) {
            remove(obj);
            return;
        }
        Object owner = m_objects.get(name);
        // Giving an object its own name again changes nothing.
        if (owner == obj) {
            return;
        }
        if (owner != null) {
            throw new IllegalArgumentException("name in use: " + name);
        }
        // The old name is freed only after the checks, so a rejected name leaves everything
        // unchanged.
        remove(obj);
        m_objects.put(name, obj);
        m_names.put(obj, name);
    }

    /**
     * Removes the name of an object.
     * @return the removed name, or null if the object had none
     */
    public String remove(Object obj) {
        String name = m_names.remove(obj);
        if (name != null) {
            m_objects.remove(name);
        }
        return name;
    }

    /** Returns the name of an object, or null. */
    public String getName(Object obj) {
        return m_names.get(obj);
    }

    /** Returns the object of a name, or null. */
    public Object getObject(String name) {
        return m_objects.get(name);
    }

    public boolean containsName(String name) {
        return m_objects.containsKey(name);
    }

    public boolean containsObject(Object obj) {
        return m_names.containsKey(obj);
    }
}
