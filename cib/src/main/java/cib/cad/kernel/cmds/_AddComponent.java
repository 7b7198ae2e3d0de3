package cib.cad.kernel.cmds;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.util.cmd.Cmd;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;

/**
 * Base of the commands that add one component to the drawing: undo removes
 * it from the component set of the drawing worked on, redo adds it again.
 */
abstract class _AddComponent implements Cmd {

    /** The component added, null until it is. */
    protected Component m_comp = null;

    /** The result line. */
    protected String m_toString = null;

    /** Adds the component to the drawing worked on and prints the result line. */
    protected void _add(Kernel krnl, Component comp, String toString) {
        // m_comp is set before the add, so from here on changesState reports a change and undo
        // removes this component.
        m_comp = comp;
        krnl.getDatabase().getComponentSet().add(comp);
        m_toString = toString;
        System.out.println(this);
    }

    /**
     * Undo and redo act on the database of the kernel given as context, which must be the same
     * drawing the component was added to.
     */
    public void undoCmd(Object context) {
        ((Kernel) context).getDatabase().getComponentSet().remove(m_comp);
    }

    public void redoCmd(Object context) {
        ((Kernel) context).getDatabase().getComponentSet().add(m_comp);
    }

    /**
     * False until _add has run, so a command ended before adding leaves nothing to undo.
     */
    public boolean changesState() {
        return m_comp != null;
    }

    public boolean isUndoable() {
        return true;
    }

    @Override
    public String toString() {
        return (m_toString == null) ? super.toString() : m_toString;
    }

    /** Returns a point as the text "(x, y)". */
    static String _point(Point2D p) {
        return "(" + Geo2D.formatCoordinate(p.getX()) + ", " + Geo2D.formatCoordinate(p.getY()) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
