/*
 * Wraps a map and keeps an index from each value to the keys that map to it, so getKey,
 * keySet(value) and containsValue are hash lookups instead of scans. put, remove, clear and the
 * entry set's setValue and iterator remove change the backing map first and then the index. Key
 * sets are LinkedHashSets, so the key mapped first comes first. The index is transient and rebuilt
 * from the map on construction and after deserialization.
 */
package cib.util.coll;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reverse access wrapper of a map: keeps an index value -> keys up to date
 * with every change made through the wrapper and its views.
 */
class _ReverseAccessMap<K, V> extends AbstractMap<K, V> implements ReverseAccessMap<K, V>, Serializable
{
    private static final long serialVersionUID = 0L;

    /** The forward map. @serial */
    private final Map<K, V> m_map;

    /** Value -> keys mapping to it; rebuilt after deserialization. */
    private transient Map<V, Set<K>> m_reverse;

    /** Entry set view. */
    private transient Set<Map.Entry<K, V>> m_entrySet;

    _ReverseAccessMap(Map<K, V> map)
    {
        if( map == null )
            throw new NullPointerException();
        m_map = map;
        // A map passed in with content is indexed at once.
        _rebuild();
    }

    @Override
    public K getKey(V value)
    {
        Set<K> keys = m_reverse.get(value);
        // Index sets are never empty, because _unindex drops a set with its last key, so next()
        // cannot fail; after put(a, v) and put(b, v), getKey(v) returns a.
        return keys == null ? null : keys.iterator().next();
    }

    @Override
    public Set<K> keySet(V value)
    {
        Set<K> keys = m_reverse.get(value);
        // A copy, so callers cannot alter the index.
        return keys == null ? new LinkedHashSet<K>() : new LinkedHashSet<K>(keys);
    }

    @Override
    public V put(K key, V value)
    {
        // Checked first because put returns null both for a new key and for a key mapped to null;
        // only an existing mapping must be unindexed.
        boolean had = m_map.containsKey(key);
        V old = m_map.put(key, value);
        // Replacing k -> v1 by k -> v2 takes k out of v1's keys, dropping v1 if k was its last
        // key, and then adds k to v2's keys.
        if( had )
            _unindex(key, old);
        _index(key, value);
        return old;
    }

    @Override
    public V remove(Object key)
    {
        // An absent key returns null without touching the index.
        if( !m_map.containsKey(key) )
            return null;
        V old = m_map.remove(key);
        _unindex(key, old);
        return old;
    }

    @Override
    public void clear()
    {
        m_map.clear();
        m_reverse.clear();
    }

    @Override
    public V get(Object key)
    {
        return m_map.get(key);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return m_map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value)
    {
        // Looks up the index instead of scanning every entry as AbstractMap would.
        return m_reverse.containsKey(value);
    }

    @Override
    public int size()
    {
        return m_map.size();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        // Created lazily; being transient, it is recreated on first use after deserialization.
        if( m_entrySet == null )
            m_entrySet = new _EntrySet();
        return m_entrySet;
    }

    private void _index(K key, V value)
    {
        Set<K> keys = m_reverse.get(value);
        if( keys == null )
            m_reverse.put(value, keys = new LinkedHashSet<K>());
        keys.add(key);
    }

    private void _unindex(Object key, V value)
    {
        Set<K> keys = m_reverse.get(value);
        // Dropping empty sets keeps containsValue false and getKey null for values no key maps to
        // any more.
        if( keys != null && keys.remove(key) && keys.isEmpty() )
            m_reverse.remove(value);
    }

    private void _rebuild()
    {
        m_reverse = new HashMap<V, Set<K>>();
        for(Map.Entry<K, V> e : m_map.entrySet())
            _index(e.getKey(), e.getValue());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // The index is null after defaultReadObject because it is transient, so it must be rebuilt
        // before any lookup.
        _rebuild();
    }

    /** Entry set whose removals and value changes keep the index. */
    private class _EntrySet extends AbstractSet<Map.Entry<K, V>>
    {
        @Override
        public int size()
        {
            return m_map.size();
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator()
        {
            final Iterator<Map.Entry<K, V>> it = m_map.entrySet().iterator();
            return new Iterator<Map.Entry<K, V>>()
            {
                private Map.Entry<K, V> m_current;

                public boolean hasNext()
                {
                    return it.hasNext();
                }

                public Map.Entry<K, V> next()
                {
                    final Map.Entry<K, V> e = m_current = it.next();
                    // The entry is wrapped so that setValue can update the index as well as the
                    // backing entry.
                    return new SimpleEntry<K, V>(e)
                    {
                        private static final long serialVersionUID = 0L;

                        @Override
                        public V setValue(V value)
                        {
                            // The backing entry is written first and its old value moves the key
                            // between index sets; super.setValue then updates the wrapper, so its
                            // getValue shows the new value.
                            V old = e.setValue(value);
                            _unindex(e.getKey(), old);
                            _index(e.getKey(), value);
                            super.setValue(value);
                            return old;
                        }
                    };
                }

                public void remove()
                {
                    // Key and value are read before removal so the index can be updated
                    // afterwards.
                    K key = m_current.getKey();
                    V value = m_current.getValue();
                    it.remove();
                    _unindex(key, value);
                }
            };
        }
    }
}
