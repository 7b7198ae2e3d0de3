package cib.cad.db.comp;

import cib.util.coll.NamedListIteratorAdapter;

import java.awt.geom.Point2D;

/**
 * Named iterator over the control points of a component, given by their names
 * in iteration order; elements are read with getControlPoint and set with
 * setControlPoint.
 */
@SuppressWarnings("deprecation")
class _ControlPointIterator extends NamedListIteratorAdapter<Point2D> {

    private final Component m_comp;
    private final int[] m_names;

    _ControlPointIterator(Component comp, int[] names) {
        m_comp = comp;
        // The names array is kept as given. Points are read from the component on every access, so
        // they reflect changes made through _set.
        m_names = names;
    }

    @Override
    protected int _size() {
        return m_names.length;
    }

    @Override
    protected Point2D _get(int index) {
        return m_comp.getControlPoint(m_names[index]);
    }

    @Override
    protected void _set(int index, Point2D p) {
        // Writes through to the component, which decides what else moves with the point.
        m_comp.setControlPoint(p, m_names[index]);
    }

    @Override
    protected int _name(int index) {
        return m_names[index];
    }
}
