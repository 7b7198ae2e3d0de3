/*
 * Exercises UpdateInterfaceInstance as a dependency graph of Updatable nodes. Edges are added and
 * removed, edges that would close a loop are refused with GraphException, and update() calls the
 * nodes marked by wasChanged together with the nodes that depend on them. Each Node appends its
 * name to the shared m_log when it is updated, so the tests read the call order from that list.
 * Node is an inner class, not a static one, so it can reach m_log.
 */
package cib.util.update;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UpdateInterfaceInstanceTest
{
    /**
     * Records node names in update order. JUnit 4 makes a new instance for each test method, so
     * the log starts empty every time.
     */
    private final List<String> m_log = new ArrayList<String>();

    private class Node implements Updatable
    {
        final String m_name;
        /**
         * Optional hook that runs after the name is logged; the test uses it to call back into the
         * graph during an update.
         */
        Runnable m_onUpdate;
        Node(String name) { m_name = name; }
        public void update(Object context) { m_log.add(m_name); if( m_onUpdate != null ) m_onUpdate.run(); }
        @Override public String toString() { return m_name; }
    }

    @Test
    public void updatesChangedNodesAndDependentsInDependencyOrder() throws GraphException
    {
        final UpdateInterfaceInstance g = new UpdateInterfaceInstance();
        Node a = new Node("a"), b = new Node("b"), c = new Node("c"), d = new Node("d"), e = new Node("e");
        g.addEdge(c, d);        // diamond a -> b, c -> d, plus e -> b
        g.addEdge(b, d);
        g.addEdge(a, b);
        g.addEdge(a, c);
        g.addEdge(e, b);
        // Adding an edge that already exists returns false instead of throwing.
        assertFalse(g.addEdge(a, b));
        g.wasChanged(d);        // a change of d during its own update needs no new mark
        // d marks itself changed while it is being updated; the empty second update further down
        // shows that this mark is not kept.
        d.m_onUpdate = new Runnable() { public void run() { g.wasChanged(d); } };
        g.wasChanged(a);
        g.update(null);
        // a, b, c and d are each updated once, and e is skipped because it does not depend on a. a
        // comes first and d last, while b and c may come in either order.
        assertEquals(4, m_log.size());
        assertEquals("a", m_log.get(0));
        assertEquals("d", m_log.get(3));
        assertTrue(m_log.containsAll(Arrays.asList("b", "c")));

        m_log.clear();
        g.update(null);         // nothing changed any more
        assertTrue(m_log.isEmpty());
        g.wasChanged(b);        // only b and what depends on it
        g.update(null);
        // Marking b updates b and then its dependent d; a, c and e stay untouched.
        assertEquals(Arrays.asList("b", "d"), m_log);
    }

    @Test
    public void refusesCyclesAndDropsIsolatedNodes() throws GraphException
    {
        UpdateInterfaceInstance g = new UpdateInterfaceInstance();
        Node a = new Node("a"), b = new Node("b"), c = new Node("c");
        g.addEdge(a, b);
        g.addEdge(b, c);
        // Each of these edges would close a loop: c->a and b->a through a->b->c, and a->a on
        // itself. So every addEdge call must throw.
        for(Node[] edge : new Node[][] { { c, a }, { b, a }, { a, a } })
        {
            try
            {
                g.addEdge(edge[0], edge[1]);
                fail("cycle accepted: " + edge[0] + " -> " + edge[1]);
            }
            catch(GraphException e) {}
        }
        // None of the refused edges was kept.
        assertTrue(g.getSuccessors(c).isEmpty());
        assertTrue(g.removeEdge(a, b));
        // Removing a->b leaves a without edges, so the graph drops a; b stays because of b->c.
        assertNull(g.getNode(a));
        assertSame(b, g.getNode(b));
        // Removing b also removes b->c, so c is left isolated and is dropped too.
        assertTrue(g.removeNode(b));
        assertNull(g.getNode(c));
        g.wasChanged(c);        // not in the graph: ignored
        g.update(null);
        // Nothing was updated, since no node remains in the graph.
        assertTrue(m_log.isEmpty());
    }
}
