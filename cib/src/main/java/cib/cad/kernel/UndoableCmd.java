package cib.cad.kernel;

import cib.cad.db.Database;
import cib.cad.db.Marker;
import cib.cad.db.MarkerMap;
import cib.cad.db.comp.Component;
import cib.util.cmd.Cmd;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the commands that change components in place and undo by saved
 * states: before a component changes, the command saves its state
 * (<code>_saveObjectState</code>: a clone, <code>_saveSelectState</code>: whether
 * it is selected and which of its control points are marked,
 * <code>_saveState</code>: both). Undo assigns the saved states back, redo the
 * states the command left. The command changes the state as soon as it saved one.
 */
public abstract class UndoableCmd implements Cmd {

    /** The marker chain of the control points. */
    private static final int CHAIN = 2;

    /** The saved object states: component -> clone of its state (DragTool reads it). */
    protected Map<Component, Component> m_cmp2clone = new LinkedHashMap<Component, Component>();

    /**
     * Maps a component to its marked control points, or to null if it was not selected.
     */
    private Map<Component, BitSet> m_selectStates = new LinkedHashMap<Component, BitSet>();

    /** Saves the object and the select state of a component (the first call per component counts). */
    protected void _saveState(Component comp) {
        _saveObjectState(comp);
        _saveSelectState(comp);
    }

    /** Saves a clone of the component (the first call per component counts). */
    protected void _saveObjectState(Component comp) {
        // Only the first save counts, so the clone holds the state from before the command's first
        // change. Later saves within the same command keep it.
        if (!m_cmp2clone.containsKey(comp)) {
            m_cmp2clone.put(comp, (Component) comp.clone());
        }
    }

    /** Saves whether the component is selected and its marked control points (the first call counts). */
    protected void _saveSelectState(Component comp) {
        if (!m_selectStates.containsKey(comp)) {
            m_selectStates.put(comp, _selectState(Kernel.getInstance().getDatabase(), comp));
        }
    }

    /** Tells whether the object state of the component is saved. */
    protected boolean _hasSavedObjectState(Component comp) {
        return m_cmp2clone.containsKey(comp);
    }

    /** Tells whether the select state of the component is saved. */
    protected boolean _hasSavedSelectState(Component comp) {
        return m_selectStates.containsKey(comp);
    }

    /** Forgets all saved states. */
    protected void _clearAllSavedStates() {
        m_cmp2clone.clear();
        m_selectStates.clear();
    }

    public void undoCmd(Object context) {
        _swapStates((Kernel) context);
    }

    public void redoCmd(Object context) {
        _swapStates((Kernel) context);
    }

    public boolean changesState() {
        // A command that saved nothing reports no change of state.
        return !m_cmp2clone.isEmpty() || !m_selectStates.isEmpty();
    }

    public boolean isUndoable() {
        return true;
    }

    /** Restores the saved states and keeps the current ones in their place. */
    private void _swapStates(Kernel krnl) {
        for (Map.Entry<Component, Component> e : m_cmp2clone.entrySet()) {
            // The current state is cloned before assign overwrites it. The map then holds the
            // state to return to, which is why undo and redo are the same swap.
            Component current = (Component) e.getKey().clone();
            e.getKey().assign(e.getValue());
            e.setValue(current);
        }
        Database db = krnl.getDatabase();
        Set<Component> selSet = db.getSelectSet();
        MarkerMap mm = db.getMarkerMap();
        for (Map.Entry<Component, BitSet> e : m_selectStates.entrySet()) {
            Component comp = e.getKey();
            // This is read before the saved selection is applied; read afterwards, it would equal
            // the saved state and the next swap would change nothing.
            BitSet current = _selectState(db, comp);
            BitSet saved = e.getValue();
            if (saved == null) {
                selSet.remove(comp);
            } else {
                selSet.add(comp);
                // The chain is cleared first, so points marked now but not in the saved set end up
                // unmarked.
                mm.clearChain(comp, CHAIN);
                for (int i = saved.nextSetBit(0); i >= 0; i = saved.nextSetBit(i + 1)) {
                    mm.markPrimitive(comp, CHAIN, i, true);
                }
            }
            e.setValue(current);
        }
    }

    /** Returns null if the component is not selected, else its marked control points. */
    private static BitSet _selectState(Database db, Component comp) {
        if (!db.getSelectSet().contains(comp)) {
            return null;
        }
        BitSet marks = new BitSet();
        MarkerMap mm = db.getMarkerMap();
        Marker marker = mm.getMarker(comp);
        // With no marker the loop runs zero times, so a selected component gets an empty set
        // rather than null.
        for (int i = 0, n = marker == null ? 0 : marker.chainLength(CHAIN); i < n; i++) {
            marks.set(i, mm.primitiveMarked(comp, CHAIN, i));
        }
        return marks;
    }
}
