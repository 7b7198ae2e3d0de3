package cib.cad.db;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The marks of one selected component: the component itself is marked while
 * it is selected, and single primitives of it can be marked. Primitives are
 * numbered per chain: chain 2 holds the control points, by their index in
 * <code>controlPointIterator()</code> (the only chain the program uses so far).
 * Obtained from the {@link MarkerMap}.
 */
public class Marker {

    /**
     * A marker is created at selection, so it starts marked; MarkerMap clears it on deselection so
     * stale holders can tell.
     */
    private boolean m_marked = true;

    /**
     * The map is concurrent, but each BitSet is not, so concurrent marking within one chain is
     * unsynchronized.
     */
    private final Map<Integer, BitSet> m_chains = new ConcurrentHashMap<Integer, BitSet>();

    /** Returns true while the component is selected. */
    public boolean isMarked() {
        return m_marked;
    }

    void _setMarked(boolean marked) {
        m_marked = marked;
    }

    /** Marks (true) or unmarks (false) the primitive index of a chain. */
    public void markPrimitive(int chain, int index, boolean flag) {
        if (flag) {
            // A negative index throws IndexOutOfBoundsException; the BitSet grows as needed.
            m_chains.computeIfAbsent(chain, c -> new BitSet()).set(index);
        } else {
            BitSet bits = m_chains.get(chain);
            if (bits != null) {
                bits.clear(index);
            }
        }
    }

    public boolean primitiveMarked(int chain, int index) {
        BitSet bits = m_chains.get(chain);
        return bits != null && bits.get(index);
    }

    public boolean hasMarkedPrimitives(int chain) {
        BitSet bits = m_chains.get(chain);
        return bits != null && !bits.isEmpty();
    }

    /** Returns the highest marked index of the chain plus one (0 if none). */
    public int chainLength(int chain) {
        BitSet bits = m_chains.get(chain);
        // For example, marks at 0 and 4 give 5.
        return bits == null ? 0 : bits.length();
    }

    /** Unmarks all primitives of the chain. */
    public void clearChain(int chain) {
        // An unknown chain is a no-op.
        m_chains.remove(chain);
    }
}
