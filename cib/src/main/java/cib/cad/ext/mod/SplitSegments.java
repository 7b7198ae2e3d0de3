package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The split command: splits the marked segments (lines, curves, arcs) of the
 * selected components in two halves of their type. Lines, arcs and circles
 * become paths first ({@link ToPath}). The new middle vertices are marked,
 * beside the vertices marked before. See {@link BreakSegments} for the
 * variant that breaks the paths apart.
 */
public class SplitSegments extends UndoableCmd {

    /**
     * The marker chain of the control points. It must match the chain ToPath reads and writes.
     */
    private static final int CHAIN = 2;

    /**
     * The segment types that can be split. MOVE and CLOSE segments are not in the mask.
     */
    private static final int SEGMENTS = CtrlSegments.LINE | CtrlSegments.QUAD | CtrlSegments.CUBIC | CtrlSegments.ARC;

    private ToPath m_toPathCmd = new ToPath();

    /**
     * Stays null unless the command breaks; it is created in doCmd only after the split.
     */
    private ToPath m_breakCmd = null;

    /**
     * The number of segments split. Zero, with no break done, means the command changed nothing.
     */
    private int m_nSplit = 0;

    /**
     * Returns true if a selected component of segments has a marked segment
     * or vertex (for split, break and the change of the segment type).
     */
    public static boolean isDoable() {
        Database db = Kernel.getInstance().getDatabase();
        MarkerMap mm = db.getMarkerMap();
        for (Component comp : db.getSelectSet()) {
            if (comp instanceof CtrlSegments && mm.hasMarkedPrimitives(comp, CHAIN)) {
                NamedListIterator<Point2D> it = comp.controlPointIterator();
                while (it.hasNext()) {
                    it.next();
                    // The type is looked up by name, while the marks are looked up by index.
                    int type = ((CtrlSegments) comp).getCtrlType(it.previousName());
                    if (mm.primitiveMarked(comp, CHAIN, it.previousIndex())
                            && (type & (SEGMENTS | CtrlSegments.VERTEX)) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false: the command splits. The break variant returns true and
     * then cuts the paths at the marked vertices.
     */
    protected boolean _isBreaking() {
        return false;
    }

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        MarkerMap mm = db.getMarkerMap();
        // Lines, arcs and circles become paths first, so that their segments can be split below.
        m_toPathCmd.doCmd(krnl);
        // The copy is taken after the conversion, so the new paths are in it.
        for (Component comp : new ArrayList<Component>(db.getSelectSet())) {
            if (comp instanceof CtrlSegments && mm.hasMarkedPrimitives(comp, CHAIN)) {
                _split(db, comp);
            }
        }
        // The break runs after the split, so the new middle vertices, now marked, are cut as well.
        if (_isBreaking()) {
            m_breakCmd = new ToPath(true);
            m_breakCmd.doCmd(krnl);
        }
        // Nothing was split or broken. The saved states are undone and dropped, the conversion is
        // undone, and fresh commands replace the used ones, so that changesState, undo and redo
        // see nothing.
        if (m_nSplit == 0 && (m_breakCmd == null || !m_breakCmd.changesState())) {
            // nothing done: no trace of the paths made for it
            super.undoCmd(krnl);
            _clearAllSavedStates();
            m_toPathCmd.undoCmd(krnl);
            m_toPathCmd = new ToPath();
            m_breakCmd = null;
            System.err.println(Messages.getString(_isBreaking() ? "ext.mod.SplitSegments.2" : "ext.mod.SplitSegments.0")); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        System.out.println(this);
    }

    /** Splits the marked segments of a component and marks the new vertices. */
    private void _split(Database db, Component comp) {
        // The marked segments and vertices are collected by name before any split, since splitting
        // adds control points and shifts the indices.
        CtrlSegments cs = (CtrlSegments) comp;
        MarkerMap mm = db.getMarkerMap();
        List<Integer> segs = new ArrayList<Integer>();
        Set<Integer> vertices = new HashSet<Integer>();
        NamedListIterator<Point2D> it = comp.controlPointIterator();
        while (it.hasNext()) {
            it.next();
            if (mm.primitiveMarked(comp, CHAIN, it.previousIndex())) {
                int type = cs.getCtrlType(it.previousName());
                if ((type & SEGMENTS) != 0) {
                    segs.add(it.previousName());
                } else if (type == CtrlSegments.VERTEX) {
                    vertices.add(it.previousName());
                }
            }
        }
        if (segs.isEmpty()) {
            return;
        }
        // The state is saved before the first change, so that super.undoCmd can restore it.
        _saveState(comp);
        for (int seg : segs) {
            try {
                // The segment returned by split starts at the new middle vertex, which is then
                // marked.
                vertices.add(cs.getSegmentVertex1(cs.split(seg)));
                m_nSplit++;
            } catch (UnsupportedOperationException e) {
                // not splittable
            }
        }
        // The marks are set again by name, because the indices of the old marks no longer fit
        // after the split.
        mm.clearChain(comp, CHAIN);
        it = comp.controlPointIterator();
        while (it.hasNext()) {
            it.next();
            if (vertices.contains(it.previousName())) {
                mm.markPrimitive(comp, CHAIN, it.previousIndex(), true);
            }
        }
    }

    public void undoCmd(Object context) {
        // Undo runs in the reverse order of doCmd: the break, then the split states, then the
        // conversion.
        if (m_breakCmd != null) {
            m_breakCmd.undoCmd(context);
        }
        super.undoCmd(context);
        m_toPathCmd.undoCmd(context);
    }

    public void redoCmd(Object context) {
        // Redo runs in the order of doCmd.
        m_toPathCmd.redoCmd(context);
        super.redoCmd(context);
        if (m_breakCmd != null) {
            m_breakCmd.redoCmd(context);
        }
    }

    public boolean changesState() {
        return super.changesState() || m_toPathCmd.changesState()
            || (m_breakCmd != null && m_breakCmd.changesState());
    }

    public String toString() {
        // After a break, the summary gives the components replaced and the paths made instead of
        // the segments split.
        if (m_breakCmd != null) {
            return m_breakCmd.getReplacedCount() + Messages.getString("ext.mod.SplitSegments.3") //$NON-NLS-1$
                + m_breakCmd.getPathCount() + Messages.getString("ext.mod.SplitSegments.4"); //$NON-NLS-1$
        }
        return m_nSplit + Messages.getString("ext.mod.SplitSegments.1"); //$NON-NLS-1$
    }
}
