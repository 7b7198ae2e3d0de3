/*
 * Keeps the graph as two mirrored adjacency maps with equal key sets, and a node is a member only
 * while it is a key. addEdge refuses any edge whose destination already reaches its source, so the
 * graph stays acyclic. update turns the changed marks into a topological order with _order, clears
 * the marks and runs each node's update in that order. While it runs, m_toUpdate holds the nodes
 * not yet finished, so wasChanged skips marks for nodes still to come.
 */
package cib.util.update;

import cib.cad.lang.Messages;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Update graph implementation. Edges that would close a cycle are refused, so
 * the nodes can always be updated in dependency (topological) order.
 */
public class UpdateInterfaceInstance implements UpdateInterface, Serializable
{
    private static final long serialVersionUID = 0L;

    /** Node -> direct successors. @serial */
    private final Map<Updatable, Set<Updatable>> m_successors = new LinkedHashMap<Updatable, Set<Updatable>>();

    /** Node -> direct predecessors. @serial */
    private final Map<Updatable, Set<Updatable>> m_predecessors = new LinkedHashMap<Updatable, Set<Updatable>>();

    /** Nodes marked as changed since the last update. @serial */
    private final Set<Updatable> m_changed = new LinkedHashSet<Updatable>();

    /** Nodes whose update by the running update has not finished; null outside update. */
    private transient Set<Updatable> m_toUpdate = null;

    @Override
    public boolean addEdge(Updatable src, Updatable dst) throws GraphException
    {
        if( src == null || dst == null )
            throw new NullPointerException();
        // Checked before the cycle test, so adding an existing edge again returns false instead of
        // throwing.
        if( getSuccessors(src).contains(dst) )
            return false;
        // The edge closes a cycle when dst already reaches src: with a -> b and b -> c, addEdge(c,
        // a) finds a -> b -> c and throws.
        if( src.equals(dst) || _reaches(dst, src) )
            throw new GraphException(Messages.getString("util.update.UpdateInterfaceInstance.0") + ' ' + src + " -> " + dst); //$NON-NLS-1$ //$NON-NLS-2$
        // Both maps get an entry for both nodes, even with an empty set, so later code can call
        // get on either map for any member without a null check.
        _node(m_successors, src).add(dst);
        _node(m_predecessors, src);
        _node(m_successors, dst);
        _node(m_predecessors, dst).add(src);
        return true;
    }

    @Override
    public boolean removeEdge(Updatable src, Updatable dst)
    {
        Set<Updatable> succ = m_successors.get(src);
        if( succ == null || !succ.remove(dst) )
            return false;
        m_predecessors.get(dst).remove(src);
        // A node stays only while it has an edge; dropping it also clears its changed mark.
        _dropIfIsolated(src);
        _dropIfIsolated(dst);
        return true;
    }

    @Override
    public boolean removeNode(Updatable u)
    {
        Set<Updatable> succ = m_successors.remove(u);
        if( succ == null )
            return false;
        Set<Updatable> pred = m_predecessors.remove(u);
        m_changed.remove(u);
        // Both sets of u were taken out of the maps first; each neighbour then loses u from its
        // mirrored set and drops out if u was its only edge.
        for(Updatable s : succ)
        {
            m_predecessors.get(s).remove(u);
            _dropIfIsolated(s);
        }
        for(Updatable p : pred)
        {
            m_successors.get(p).remove(u);
            _dropIfIsolated(p);
        }
        return true;
    }

    @Override
    public Updatable getNode(Updatable u)
    {
        return m_successors.containsKey(u) ? u : null;
    }

    @Override
    public Set<Updatable> getPredecessors(Updatable u)
    {
        Set<Updatable> pred = m_predecessors.get(u);
        return pred == null ? new LinkedHashSet<Updatable>() : new LinkedHashSet<Updatable>(pred);
    }

    @Override
    public Set<Updatable> getSuccessors(Updatable u)
    {
        Set<Updatable> succ = m_successors.get(u);
        return succ == null ? new LinkedHashSet<Updatable>() : new LinkedHashSet<Updatable>(succ);
    }

    @Override
    public void wasChanged(Updatable u)
    {
        // A node whose update in the running update has not finished is not marked, since it is
        // already in the order. A node already updated gets a mark for the next call.
        if( getNode(u) != null && !stillToUpdate(u) )
            m_changed.add(u);
    }

    /**
     * Returns true while an update runs and the update of u has not finished.
     * A change of such a node needs no new mark.
     */
    protected boolean stillToUpdate(Updatable u)
    {
        return m_toUpdate != null && m_toUpdate.contains(u);
    }

    @Override
    public void update(Object context)
    {
        // A node's update that calls update on the same graph ends here, because m_toUpdate is set
        // only during a run.
        if( m_toUpdate != null )
            throw new IllegalStateException(Messages.getString("util.update.UpdateInterfaceInstance.1")); //$NON-NLS-1$
        // The order is taken before the marks are cleared, and they are cleared before any node
        // runs, so marks set during the run are kept for the next call.
        List<Updatable> order = _order();
        m_changed.clear();
        m_toUpdate = new LinkedHashSet<Updatable>(order);
        try
        {
            for(Updatable u : order)
            {
                // An earlier node's update may have removed this node; it is then skipped but
                // still leaves m_toUpdate.
                if( getNode(u) != null )
                    u.update(context);
                m_toUpdate.remove(u);
            }
        }
        finally
        {
            // Reset even when a node throws, so later update calls are not refused.
            m_toUpdate = null;
        }
    }

    /** Changed nodes and all nodes reachable from them, predecessors first. */
    private List<Updatable> _order()
    {
        // Depth-first walk over successors from every changed node; reached holds each node once.
        Set<Updatable> reached = new LinkedHashSet<Updatable>();
        Deque<Updatable> stack = new ArrayDeque<Updatable>(m_changed);
        while( !stack.isEmpty() )
        {
            Updatable u = stack.pop();
            if( reached.add(u) )
                stack.addAll(m_successors.get(u));
        }
        // Only edges out of reached nodes are counted; their ends are reached too, and
        // predecessors outside the set need no update.
        Map<Updatable, Integer> inDegree = new HashMap<Updatable, Integer>();
        for(Updatable u : reached)
            for(Updatable s : m_successors.get(u))
                inDegree.merge(s, 1, Integer::sum);
        List<Updatable> order = new ArrayList<Updatable>(reached.size());
        for(Updatable u : reached)
            if( !inDegree.containsKey(u) )
                order.add(u);
        // The list serves as its own queue: a node is appended when its last reached predecessor
        // is placed. With a -> b, a -> c, b -> c and only a changed, the in-degrees are b 1 and c
        // 2, giving a, b, c.
        for(int i = 0; i < order.size(); i++)
            for(Updatable s : m_successors.get(order.get(i)))
                if( inDegree.merge(s, -1, Integer::sum) == 0 )
                    order.add(s);
        return order;
    }

    /** True if a path leads from 'from' to 'to'. */
    private boolean _reaches(Updatable from, Updatable to)
    {
        // Walks the copies from getSuccessors, so a 'from' outside the graph reaches only itself.
        Set<Updatable> seen = new LinkedHashSet<Updatable>();
        Deque<Updatable> stack = new ArrayDeque<Updatable>();
        stack.push(from);
        while( !stack.isEmpty() )
        {
            Updatable u = stack.pop();
            if( u.equals(to) )
                return true;
            if( seen.add(u) )
                stack.addAll(getSuccessors(u));
        }
        return false;
    }

    private static Set<Updatable> _node(Map<Updatable, Set<Updatable>> map, Updatable u)
    {
        Set<Updatable> set = map.get(u);
        if( set == null )
            map.put(u, set = new LinkedHashSet<Updatable>());
        return set;
    }

    private void _dropIfIsolated(Updatable u)
    {
        // Expects u to be a key in both maps.
        if( m_successors.get(u).isEmpty() && m_predecessors.get(u).isEmpty() )
        {
            m_successors.remove(u);
            m_predecessors.remove(u);
            m_changed.remove(u);
        }
    }
}
