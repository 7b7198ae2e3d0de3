package cib.cad.kernel.cmds;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the commands that copy the selected components with a
 * transformation (CopyTranslate, CopyRotate, CopyScale, CopyMirror).
 */
abstract class _CopyTransform extends Copy {

    private String m_toString = null;

    /** Reads the transformation from the user. */
    abstract AffineTransform _readTransform(Kernel krnl) throws CmdAbortedException;

    /** Returns the result text for n copied components. */
    abstract String _resultText(int n);

    protected void _copy(Object context, Map<Component, List<Component>> map) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        // The transformation is read before notifying or copying anything, so a cancel here leaves
        // the drawing unchanged.
        AffineTransform at = _readTransform(krnl);
        _notifyPreDoCopy();
        Set<Component> cmpSet = krnl.getDatabase().getComponentSet();
        // The loop runs over a snapshot of the selection because it adds to the component set of
        // the same database.
        for (Component orig : new ArrayList<Component>(krnl.getDatabase().getSelectSet())) {
            Component clone = (Component) orig.clone();
            clone.transformBy(at);
            cmpSet.add(clone);
            // Each original maps to exactly one transformed clone. The result text counts the
            // map's entries.
            map.put(orig, Collections.singletonList(clone));
        }
        m_toString = _resultText(map.size());
        System.out.println(this);
    }

    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }
}
