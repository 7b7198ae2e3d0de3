/*
 * Tests a two-way mapping between objects and unique names. A name belongs to at most one object,
 * renaming frees the old name, and removing an object or giving it a null name drops its entry.
 * The second test checks that the mapping survives Java serialization, even for objects that are
 * equal by equals.
 */
package cib.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class NameSpaceTest {

    @Test
    public void namesAreUniqueAndFollowRenameAndRemove() {
        NameSpace ns = new NameSpace();
        Object a = new Object(), b = new Object();
        ns.put(a, "wall");
        assertSame(a, ns.getObject("wall"));
        assertEquals("wall", ns.getName(a));
        try {
            // A second object may not take a name already held, and the failed put must leave b
            // with no name at all.
            ns.put(b, "wall");
            fail("duplicate name accepted");
        } catch (IllegalArgumentException e) {
            assertNull(ns.getName(b));
        }
        // Renaming a frees "wall", which is why b can take it two lines below.
        ns.put(a, "door");
        assertFalse(ns.containsName("wall"));
        ns.put(b, "wall");
        assertEquals("door", ns.remove(a));
        assertFalse(ns.containsObject(a));
        assertFalse(ns.containsName("door"));
        // Putting a null name removes b's entry, so its old name becomes free again.
        ns.put(b, null);
        assertFalse(ns.containsName("wall"));
    }

    @Test
    public void equalObjectsKeepTheirOwnNamesAcrossSerialization() throws Exception {
        NameSpace ns = new NameSpace();
        // Two empty lists are equal by equals, so they can only keep separate names if the
        // namespace tells objects apart by identity.
        ArrayList<String> a = new ArrayList<String>(), b = new ArrayList<String>();
        ns.put(a, "a");
        ns.put(b, "b");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Writing the namespace and both lists into one stream keeps their shared references,
            // so after reading, copy[1] and copy[2] are the very instances the copied namespace
            // holds.
            out.writeObject(new Object[] {ns, a, b});
        }
        Object[] copy = (Object[]) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        NameSpace ns2 = (NameSpace) copy[0];
        assertSame(copy[1], ns2.getObject("a"));
        assertEquals("b", ns2.getName(copy[2]));
        assertEquals("a", ns2.getName(copy[1]));
    }
}
