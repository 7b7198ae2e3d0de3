package cib.util.update;

import java.util.Set;

/**
 * Acyclic dependency graph of updatable nodes. An edge src -> dst means that
 * dst depends on src: after src has changed, dst is updated after src.
 */
public interface UpdateInterface
{
    /**
     * Adds the edge src -> dst, adding missing nodes.
     * @return false if the edge already existed
     * @throws GraphException if the edge would close a cycle
     */
    boolean addEdge(Updatable src, Updatable dst) throws GraphException;

    /**
     * Removes the edge src -> dst; nodes left without edges leave the graph.
     * @return false if there was no such edge
     */
    boolean removeEdge(Updatable src, Updatable dst);

    /**
     * Removes node u with all its edges.
     * @return false if u was not in the graph
     */
    boolean removeNode(Updatable u);

    /** Returns the node u of the graph, or null if u is not in the graph. */
    Updatable getNode(Updatable u);

    /** Returns a new set of the direct predecessors of u (empty if none). */
    Set<Updatable> getPredecessors(Updatable u);

    /** Returns a new set of the direct successors of u (empty if none). */
    Set<Updatable> getSuccessors(Updatable u);

    /** Marks u as changed; ignored if u is not in the graph. */
    void wasChanged(Updatable u);

    /**
     * Updates the changed nodes and all nodes depending on them, each once and
     * after all its changed predecessors, then clears the changed marks.
     */
    void update(Object context);
}
