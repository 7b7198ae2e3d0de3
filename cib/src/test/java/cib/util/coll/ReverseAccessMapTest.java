/*
 * Tests a map that can also find the keys holding a given value, built around an existing HashMap
 * whose entries it must pick up. The first test checks that the reverse lookup follows puts,
 * overwrites, removals, changes made through the entrySet and keySet views, and a serialization
 * round trip. The second checks that the key set returned for a value can be iterated while those
 * same keys are moved to another value.
 */
package cib.util.coll;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class ReverseAccessMapTest
{
    @Test
    public void reverseLookupFollowsEveryChange() throws Exception
    {
        Map<String, String> backing = new HashMap<String, String>();
        // An entry already in the backing map before wrapping must be found by reverse lookup as
        // well.
        backing.put("x", "L0");
        ReverseAccessMap<String, String> m = CollUtilities.reverseAccessMap(backing);
        m.put("a", "L1");
        m.put("b", "L1");
        m.put("c", "L2");
        assertEquals("x", m.getKey("L0"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), m.keySet("L1"));
        // Overwriting the value of "a" takes it out of the key set of L1.
        m.put("a", "L2");                       // overwrite moves "a"
        assertEquals(new HashSet<String>(Arrays.asList("b")), m.keySet("L1"));
        m.remove("b");
        // Once no key holds L1, getKey returns null and keySet("L1") is empty rather than null.
        assertNull(m.getKey("L1"));
        assertFalse(m.containsValue("L1"));
        assertTrue(m.keySet("L1").isEmpty());

        // Changes made through the views must reach the reverse lookup: setValue on an entry here,
        // and remove on a keySet iterator below.
        for(Map.Entry<String, String> e : m.entrySet())   // change through the views
            if( e.getKey().equals("c") )
                e.setValue("L3");
        Iterator<String> it = m.keySet().iterator();
        while( it.hasNext() )
            if( it.next().equals("x") )
                it.remove();
        assertEquals("c", m.getKey("L3"));
        assertEquals(new HashSet<String>(Arrays.asList("a")), m.keySet("L2"));
        assertNull(m.getKey("L0"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(m);
        @SuppressWarnings("unchecked")
        ReverseAccessMap<String, String> copy = (ReverseAccessMap<String, String>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The deserialized copy answers reverse lookups and equals the original as a map.
        assertEquals("a", copy.getKey("L2"));
        assertEquals(m, copy);
    }

    @Test
    public void keySetOfValueIsASnapshot()
    {
        // as the layer map does when a layer is removed: move all its keys elsewhere
        ReverseAccessMap<String, String> m = CollUtilities.reverseAccessMap(new HashMap<String, String>());
        m.put("a", "L1");
        m.put("b", "L1");
        // Each put moves k from L1 to the value "null"; the loop can only visit both keys if
        // keySet("L1") is a snapshot rather than a live view.
        for(String k : m.keySet("L1"))
            m.put(k, "null");
        assertEquals(2, m.keySet("null").size());
        assertFalse(m.containsValue("L1"));
    }
}
