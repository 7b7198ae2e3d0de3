package cib.util.coll;

import java.util.Map;
import java.util.Set;

/**
 * Map that also finds the keys of a value.
 * @see CollUtilities#reverseAccessMap(Map)
 */
public interface ReverseAccessMap<K, V> extends Map<K, V>
{
    /**
     * Returns a key that maps to value, or null if there is none. If several
     * keys map to the value, the one mapped first is returned.
     */
    K getKey(V value);

    /**
     * Returns a new set of all keys that map to value (empty if none); changing
     * the map afterwards does not change the returned set.
     */
    Set<K> keySet(V value);
}
