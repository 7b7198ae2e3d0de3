package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.bnd.BindingDimCtrlPoints;
import cib.cad.db.comp.AddableFeatures;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.ComponentCircle2D;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.db.feature.Feature;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.Kernel;
import cib.util.binding.Binding;
import cib.util.cmd.Cmd;
import cib.util.coll.NamedListIterator;
import cib.util.coll.SwappableList;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the markedly selected lines, arcs and circles into paths of the same
 * geometry, so that their segments can be split or change their type (their
 * own classes allow neither). In its breaking form it cuts the markedly
 * selected components of segments at their marked vertices into separate
 * paths instead: the parts of a cut sub path become paths of their own, a
 * closed sub path opens at its first cut; the sub paths without a cut stay
 * together in the first path.
 * <p>
 * The paths take the place of the component: drawing order, layer, name,
 * attributes, added features (the first path), the selection with the marked
 * control points that have a counterpart, and the bindings that refer to it.
 * Used by {@link ChangeSegmentType} and {@link SplitSegments}.
 */
public class ToPath implements Cmd {

    /**
     * The marker chain of the control points. It must match the chain used by SplitSegments.
     */
    private static final int CHAIN = 2;

    private final boolean m_breaking;

    /**
     * Kept in the order done; undo walks the list backwards.
     */
    private final List<_Replacement> m_replacements = new ArrayList<_Replacement>();

    /** Creates the command that turns lines, arcs and circles into paths. */
    public ToPath() {
        this(false);
    }

    /**
     * @param breaking if true, the command cuts components of segments at
     *        their marked vertices instead
     */
    public ToPath(boolean breaking) {
        m_breaking = breaking;
    }

    public void doCmd(Object context) {
        Database db = ((Kernel) context).getDatabase();
        MarkerMap mm = db.getMarkerMap();
        // The copy is needed because a replacement adds its paths to the selection while the loop
        // runs.
        for (Component comp : new ArrayList<Component>(db.getSelectSet())) {
            // Skips components with no marked point, and those not of the kind the mode handles.
            if (!mm.hasMarkedPrimitives(comp, CHAIN) || !(m_breaking ? comp instanceof CtrlSegments
                    : comp instanceof ComponentLine2D || comp instanceof ComponentArc2D || comp instanceof ComponentCircle2D)) {
                continue;
            }
            Set<Integer> cuts = new HashSet<Integer>();
            // The old marks, by index, are kept so that undo can mark the component again.
            BitSet marks = new BitSet();
            NamedListIterator<Point2D> it = comp.controlPointIterator();
            while (it.hasNext()) {
                it.next();
                if (mm.primitiveMarked(comp, CHAIN, it.previousIndex())) {
                    marks.set(it.previousIndex());
                    // Only an exact VERTEX type is a cut point.
                    if (m_breaking && ((CtrlSegments) comp).getCtrlType(it.previousName()) == CtrlSegments.VERTEX) {
                        cuts.add(it.previousName());
                    }
                }
            }
            _Replacement r = new _Replacement(db, comp, marks, cuts);
            // Breaking replaces a component only if a sub path was cut. Converting replaces it if
            // any path was built. Without cuts, all sub paths stay together in one path.
            if (m_breaking ? r.m_cut : !r.m_pieces.isEmpty()) {
                r.doit(db);
                m_replacements.add(r);
            }
        }
    }

    public void undoCmd(Object context) {
        Database db = ((Kernel) context).getDatabase();
        // Reverse order, so each component goes back to the drawing order its doit found.
        for (int i = m_replacements.size() - 1; i >= 0; i--) {
            m_replacements.get(i).undoit(db);
        }
    }

    public void redoCmd(Object context) {
        Database db = ((Kernel) context).getDatabase();
        for (_Replacement r : m_replacements) {
            r.doit(db);
        }
    }

    public boolean changesState() {
        return !m_replacements.isEmpty();
    }

    public boolean isUndoable() {
        return true;
    }

    /** Returns the number of components replaced. */
    public int getReplacedCount() {
        return m_replacements.size();
    }

    /** Returns the number of paths that replaced them. */
    public int getPathCount() {
        int n = 0;
        for (_Replacement r : m_replacements) {
            n += r.m_pieces.size();
        }
        return n;
    }

    /** A segment of a component: name, type, coordinates, vertices, inner points. */
    private static class _Seg {
        int m_name, m_type, m_v1, m_v2;
        /**
         * Holds the start point in [0], [1], then up to three more points. A cubic uses [2] to
         * [7].
         */
        double[] m_crds = new double[8];
        int[] m_pts;
    }

    /** Returns the sub paths of a component of segments (move segments left out). */
    private static List<List<_Seg>> _subPaths(Component comp) {
        CtrlSegments cs = (CtrlSegments) comp;
        List<List<_Seg>> subs = new ArrayList<List<_Seg>>();
        List<_Seg> sub = null;
        NamedListIterator<Point2D> it = comp.controlPointIterator();
        while (it.hasNext()) {
            it.next();
            int name = it.previousName();
            // Skips the names that are only points or vertices, leaving the segments.
            if ((cs.getCtrlType(name) & ~(CtrlSegments.POINT | CtrlSegments.VERTEX)) == 0) {
                continue;
            }
            _Seg s = new _Seg();
            s.m_name = name;
            s.m_type = cs.getSegmentCrds(name, s.m_crds);
            // A move segment ends the current sub path. The next segment starts a new one.
            if (s.m_type == CtrlSegments.MOVE) {
                sub = null;
                continue;
            }
            s.m_v1 = cs.getSegmentVertex1(name);
            s.m_v2 = cs.getSegmentVertex2(name);
            s.m_pts = new int[cs.getSegmentPointCount(name)];
            for (int i = 0; i < s.m_pts.length; i++) {
                s.m_pts[i] = cs.getSegmentPointAt(name, i);
            }
            // A new sub path also starts where a segment does not begin at the end vertex of the
            // one before.
            if (sub == null || sub.get(sub.size() - 1).m_v2 != s.m_v1) {
                sub = new ArrayList<_Seg>();
                subs.add(sub);
            }
            sub.add(s);
        }
        return subs;
    }

    /**
     * A component replaced by paths, with all it takes to swap them: the
     * place, layer and name, the marks and the changes of the bindings.
     */
    private static class _Replacement {
        final Component m_old;
        final List<ComponentPath2D> m_pieces = new ArrayList<ComponentPath2D>();
        final BitSet m_oldMarks;
        final Map<ComponentPath2D, BitSet> m_newMarks = new LinkedHashMap<ComponentPath2D, BitSet>();
        /** Old control point name -> {index of the path, name in the path}. */
        final Map<Integer, int[]> m_names = new LinkedHashMap<Integer, int[]>();
        final List<Join.BindingDoer> m_bindingDoers = new ArrayList<Join.BindingDoer>();
        final List<Join.BindingDimControlPointsDoer> m_dimDoers = new ArrayList<Join.BindingDimControlPointsDoer>();
        /** Was a sub path cut? */
        boolean m_cut = false;
        int m_index;
        Layer m_layer;
        String m_name;

        _Replacement(Database db, Component old, BitSet marks, Set<Integer> cuts) {
            m_old = old;
            m_oldMarks = marks;
            List<List<List<_Seg>>> pieces = new ArrayList<List<List<_Seg>>>();
            List<List<_Seg>> uncut = new ArrayList<List<_Seg>>();
            for (List<_Seg> sub : _subPaths(old)) {
                int v1 = sub.get(0).m_v1, v2 = sub.get(sub.size() - 1).m_v2;
                // A sub path counts as closed if it ends on its start vertex, or on a point equal
                // to its start point.
                boolean closed = v1 == v2 || Geo2D.equality(old.getControlPoint(v1), old.getControlPoint(v2));
                int first = -1;
                for (int i = 0; i < sub.size() && first < 0; i++) {
                    // The start vertex of an open sub path is not a cut, since nothing lies before
                    // it. In a closed sub path any marked vertex cuts.
                    if (cuts.contains(sub.get(i).m_v1) && (i > 0 || closed)) {
                        first = i;
                    }
                }
                if (first < 0) {
                    uncut.add(sub);
                    continue;
                }
                m_cut = true;
                if (closed) {
                    // Opens the closed sub path at its first cut. Example: five segments, first
                    // cut at the start of segment 2, gives the order 2, 3, 4, 0, 1.
                    Collections.rotate(sub, -first);
                }
                List<_Seg> part = null;
                for (_Seg s : sub) {
                    // Once the path is cut, a close segment of zero length is dropped. Any other
                    // becomes a line, so the opened part keeps the closing edge.
                    if (s.m_type == CtrlSegments.CLOSE) {
                        if (Geo2D.equality(s.m_crds[0], s.m_crds[1], s.m_crds[2], s.m_crds[3])) {
                            continue;
                        }
                        s.m_type = CtrlSegments.LINE;
                    }
                    // A new part starts at the beginning and at each cut vertex.
                    if (part == null || cuts.contains(s.m_v1)) {
                        part = new ArrayList<_Seg>();
                        pieces.add(Collections.singletonList(part));
                    }
                    part.add(s);
                }
            }
            if (!uncut.isEmpty()) {
                // The uncut sub paths come first, so the first path, the one that gets the name
                // and the added features, holds them.
                pieces.add(0, uncut);
            }
            for (List<List<_Seg>> piece : pieces) {
                m_pieces.add(_build(piece, m_pieces.size()));
            }
            // No sub path had a segment; doCmd then does not apply this replacement.
            if (m_pieces.isEmpty()) {
                return;
            }
            ComponentPath2D first = m_pieces.get(0);
            if (old.getAttributes() != null) {
                for (ComponentPath2D path : m_pieces) {
                    path.setAttributes(old.getAttributes());
                }
            }
            if (old instanceof AddableFeatures) {
                for (Iterator<Feature> it = old.featureIterator(); it.hasNext();) {
                    Feature f = it.next();
                    if (((AddableFeatures) old).isAddedFeature(f.getName())) {
                        // Added features go to the first path only.
                        first.addFeature(f);
                    }
                }
            }
            _mapMarks();
            _mapBindings(db);
        }

        /** Builds a path of sub paths, noting the names of its control points. */
        private ComponentPath2D _build(List<List<_Seg>> subs, int iPath) {
            ComponentPath2D path = new ComponentPath2D();
            for (List<_Seg> sub : subs) {
                // Each sub path of the new path starts with a move to the start point of its first
                // segment.
                path.moveTo(sub.get(0).m_crds[0], sub.get(0).m_crds[1]);
                for (_Seg s : sub) {
                    double[] c = s.m_crds;
                    int seg;
                    switch (s.m_type) {
                    case CtrlSegments.LINE: seg = path.lineTo(c[2], c[3]); break;
                    case CtrlSegments.QUAD: seg = path.quadTo(c[2], c[3], c[4], c[5]); break;
                    case CtrlSegments.CUBIC: seg = path.cubicTo(c[2], c[3], c[4], c[5], c[6], c[7]); break;
                    case CtrlSegments.ARC: seg = path.arcTo(c[2], c[3], c[4], c[5]); break;
                    // Only close segments reach the default: uncut sub paths keep them.
                    default: seg = path.close(); break;
                    }
                    // A vertex shared by two segments is named twice; _name keeps the first
                    // mapping.
                    _name(s.m_v1, iPath, path.getSegmentVertex1(seg));
                    _name(s.m_name, iPath, seg);
                    _name(s.m_v2, iPath, path.getSegmentVertex2(seg));
                    // Only as many inner points are mapped as both the old and the new segment
                    // have.
                    for (int i = 0; i < Math.min(s.m_pts.length, path.getSegmentPointCount(seg)); i++) {
                        _name(s.m_pts[i], iPath, path.getSegmentPointAt(seg, i));
                    }
                }
            }
            return path;
        }

        private void _name(int oldName, int iPath, int newName) {
            // The first mapping of an old name wins.
            if (!m_names.containsKey(oldName)) {
                m_names.put(oldName, new int[] {iPath, newName});
            }
        }

        /** Marks on the paths the counterparts of the marked control points. */
        private void _mapMarks() {
            List<Set<Integer>> marked = new ArrayList<Set<Integer>>();
            for (int i = 0; i < m_pieces.size(); i++) {
                marked.add(new HashSet<Integer>());
            }
            NamedListIterator<Point2D> it = m_old.controlPointIterator();
            while (it.hasNext()) {
                it.next();
                // Marked points without a counterpart, such as dropped close segments or move
                // segments, lose their marks.
                int[] to = m_names.get(it.previousName());
                if (m_oldMarks.get(it.previousIndex()) && to != null) {
                    marked.get(to[0]).add(to[1]);
                }
            }
            for (int i = 0; i < m_pieces.size(); i++) {
                BitSet marks = new BitSet();
                it = m_pieces.get(i).controlPointIterator();
                while (it.hasNext()) {
                    it.next();
                    // Sets or clears each index of the path, so the set covers all of its points.
                    marks.set(it.previousIndex(), marked.get(i).contains(it.previousName()));
                }
                m_newMarks.put(m_pieces.get(i), marks);
            }
        }

        /** Moves the bindings from the component to the paths, dimension points included. */
        private void _mapBindings(Database db) {
            for (Binding<Component> binding : db.getBindingModel().values()) {
                if (!binding.getBindingObjects().contains(m_old)) {
                    continue;
                }
                for (ComponentPath2D path : m_pieces) {
                    // Every binding of the component gets each path in its place.
                    m_bindingDoers.add(new Join.BindingDoer(binding, m_old, path));
                }
                if (binding instanceof BindingDimCtrlPoints) {
                    BindingDimCtrlPoints dim = (BindingDimCtrlPoints) binding;
                    int[] to1 = m_names.get(dim.getPointName1());
                    // A dimension point follows its counterpart into the path that holds it. The
                    // last flag is true for the first point and false for the second.
                    if (dim.getComponent1() == m_old && to1 != null) {
                        m_dimDoers.add(new Join.BindingDimControlPointsDoer(dim, m_old, dim.getPointName1(),
                            m_pieces.get(to1[0]), to1[1], true));
                    }
                    int[] to2 = m_names.get(dim.getPointName2());
                    if (dim.getComponent2() == m_old && to2 != null) {
                        m_dimDoers.add(new Join.BindingDimControlPointsDoer(dim, m_old, dim.getPointName2(),
                            m_pieces.get(to2[0]), to2[1], false));
                    }
                }
            }
        }

        /** Puts the paths in place of the component. */
        void doit(Database db) {
            // Place, layer and name are read before the component is removed; undoit uses them.
            m_index = db.getComponentList().indexOf(m_old);
            m_layer = db.getLayerMap().get(m_old);
            m_name = db.getNameSpace().getName(m_old);
            db.getComponentSet().remove(m_old);
            for (int i = 0; i < m_pieces.size(); i++) {
                ComponentPath2D path = m_pieces.get(i);
                // Path i goes to the old place plus i, so the paths keep their order where the
                // component was.
                _insert(db, path, m_index + i);
                _select(db, path, m_newMarks.get(path));
            }
            if (m_name != null) {
                // Only the first path takes the name.
                db.getNameSpace().put(m_pieces.get(0), m_name);
            }
            for (Join.BindingDoer d : m_bindingDoers) {
                d.doit();
            }
            for (Join.BindingDimControlPointsDoer d : m_dimDoers) {
                d.doit();
            }
        }

        /** Puts the component back in place of the paths. */
        void undoit(Database db) {
            // The bindings go back before the paths leave the drawing, the reverse of doit.
            for (Join.BindingDoer d : m_bindingDoers) {
                d.undoit();
            }
            for (Join.BindingDimControlPointsDoer d : m_dimDoers) {
                d.undoit();
            }
            db.getComponentSet().removeAll(m_pieces);
            // Goes back to the place recorded by the last doit.
            _insert(db, m_old, m_index);
            if (m_name != null) {
                db.getNameSpace().put(m_old, m_name);
            }
            _select(db, m_old, m_oldMarks);
        }

        /** Adds a component to the drawing at a place of the drawing order, on the layer. */
        private void _insert(Database db, Component comp, int index) {
            db.getComponentSet().add(comp);
            if (m_layer != null) {
                db.getLayerMap().put(comp, m_layer);
            }
            SwappableList<Component> list = db.getComponentList();
            // Only moves the component down toward the index. If the add puts it at or before the
            // index, it stays where it is.
            for (int j = list.indexOf(comp); j > index && j > 0; j--) {
                list.swap(j, j - 1);
            }
        }

        private static void _select(Database db, Component comp, BitSet marks) {
            db.getSelectSet().add(comp);
            for (int i = marks.nextSetBit(0); i >= 0; i = marks.nextSetBit(i + 1)) {
                db.getMarkerMap().markPrimitive(comp, CHAIN, i, true);
            }
        }
    }
}
