/*
 * Tests a set wrapper that tells its listeners about additions, removals, changes and clones of
 * its members. A recorder listener turns each notification into a short string, so a whole
 * sequence of operations can be compared against one expected list. The first test checks that
 * each real change is reported once and that no-op calls and non-members are ignored. The second
 * checks that a listener may remove itself while being notified and that the remaining listeners
 * are still registered after serialization.
 */
package cib.util.coll;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

public class ObservableSetTest
{
    /** Records the notifications as strings. */
    static class Recorder extends ObservableSet.Listener<String>
    {
        private static final long serialVersionUID = 0L;
        /**
         * Entries are "+o" for added, "-o" for removed, "*o" for changed and "s>d" for a clone of
         * s named d.
         */
        List<String> log = new ArrayList<String>();
        @Override public void wasAdded(String o) { log.add("+" + o); }
        @Override public void wasRemoved(String o) { log.add("-" + o); }
        @Override public void wasChanged(String o) { log.add("*" + o); }
        @Override public void wasCloned(String s, String d) { log.add(s + ">" + d); }
    }

    @Test
    public void notifiesEachRealChangeOnce()
    {
        ObservableSet<String> set = CollUtilities.observableSet(new LinkedHashSet<String>());
        Recorder r = new Recorder();
        assertTrue(set.addListener(r));
        // Registering the same listener again is refused, so each notification reaches r only
        // once.
        assertFalse(set.addListener(r));
        set.add("a");
        set.add("a");                       // no change, no notification
        // addAll reports one addition per element, in the order of the list.
        set.addAll(Arrays.asList("b", "c", "d"));
        // Removing a non-member reports nothing.
        set.remove("x");
        set.remove("b");
        // Removal through the iterator is reported too; the LinkedHashSet backing makes "a" the
        // first element.
        Iterator<String> it = set.iterator();
        it.next();
        it.remove();                        // removes "a"
        set.retainAll(Arrays.asList("c"));  // removes "d"
        set.wasChanged("c");
        set.wasChanged("zz");               // not a member: ignored
        set.wasCloned("c", "c2");
        set.wasCloned("zz", "zz2");         // not a member: ignored
        // clear reports a removal for "c", the only member left.
        set.clear();
        assertEquals(Arrays.asList("+a", "+b", "+c", "+d", "-b", "-a", "-d", "*c", "c>c2", "-c"), r.log);
        // The observed set reflects the backing set but rejects changes, as the next block checks.
        assertTrue(set.getObservedSet().isEmpty());
        try
        {
            set.getObservedSet().add("q");
            fail("observed set is read-only");
        }
        catch(UnsupportedOperationException e) {}
    }

    @Test
    public void listenersMayDetachWhileNotifiedAndSurviveSerialization() throws Exception
    {
        final ObservableSet<String> set = CollUtilities.observableSet(new LinkedHashSet<String>());
        set.addListener(new ObservableSet.Listener<String>()
        {
            private static final long serialVersionUID = 0L;
            // This listener detaches during its first notification; adding "a" must still reach
            // the Recorder registered after it.
            @Override public void wasAdded(String o) { set.removeListener(this); }
        });
        set.addListener(new Recorder());
        set.add("a");
        set.add("b");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the Recorder is left by now, so the copy must carry exactly one listener, whose log
        // already holds "+a" and "+b".
        new ObjectOutputStream(bytes).writeObject(set);
        @SuppressWarnings("unchecked")
        ObservableSet<String> copy = (ObservableSet<String>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        Iterator<ObservableSet.Listener<String>> it = copy.listenerIterator();
        Recorder r = (Recorder) it.next();
        assertFalse(it.hasNext());
        copy.remove("a");
        // The deserialized recorder keeps its earlier log and still receives notifications from
        // the copy.
        assertEquals(Arrays.asList("+a", "+b", "-a"), r.log);
    }
}
