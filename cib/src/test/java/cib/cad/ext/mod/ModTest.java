/*
 * Runs the modification commands of StandardCommands (chamfer, fillet, extend, trim, offset,
 * smash, join, split, break, changeType, group and ungroup) on small drawings through the kernel
 * from Kernel.getInstance. Each test starts from a fresh Database. Components enter through _add,
 * which adds them, selects them and marks the named control points in the database's marker map.
 * The commands then work on that selection and those marks. Results are read back through each
 * component's control point iterator: _vertices lists the vertex points, and _segmentTypes lists
 * the kinds of the points that stand for segments. Undo and redo go through the kernel's history.
 */
package cib.cad.ext.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cib.cad.db.Database;
import cib.cad.db.bnd.BindingDimCtrlPoints;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.StandardCommands;
import cib.util.coll.NamedListIterator;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The modification commands on small drawings, typed with their arguments
 * queued, on the console; control points are marked as SelectControlPoints does.
 */
public class ModTest {

    /**
     * Temp directory that only holds the kernel's properties file; it is removed after the class.
     */
    private static File s_dir;

    /**
     * The shared kernel, given a new console, database and command set before each test.
     */
    private Kernel m_krnl;

    /**
     * The kernel's current database. Tests that switch databases assign it in the same statement,
     * so that _add and the helpers work on the database the commands see.
     */
    private Database m_db;

    @BeforeClass
    public static void setUpClass() throws IOException {
        s_dir = Files.createTempDirectory("modtest").toFile();
        System.setProperty(Kernel.PROPERTY_FILE, new File(s_dir, "cademia.properties").getPath());
    }

    @AfterClass
    public static void tearDownClass() {
        System.clearProperty(Kernel.PROPERTY_FILE);
        s_dir.delete();
    }

    @Before
    public void setUp() {
        m_krnl = Kernel.getInstance();
        m_krnl.setUserInterface(new ConsoleUserInterface(m_krnl,
            new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream())));
        m_krnl.setDatabase(m_db = new Database());
        // Drops arguments that an earlier test queued but no prompt used, so they cannot answer
        // this test's prompts.
        m_krnl.clearArguments();
        // Registers the command names that the tests pass to doCmd.
        StandardCommands.addAll(m_krnl);
    }

    /** Adds a component, selects it and marks the control points named. */
    private <C extends Component> C _add(C comp, int... marked) {
        m_db.getComponentSet().add(comp);
        m_db.getSelectSet().add(comp);
        NamedListIterator<Point2D> it = comp.controlPointIterator();
        while (it.hasNext()) {
            it.next();
            for (int name : marked) {
                // previousName is the name of the point that next just returned.
                if (name == it.previousName()) {
                    m_db.getMarkerMap().markPrimitive(comp, 2, it.previousIndex());
                }
            }
        }
        return comp;
    }

    /**
     * The first pair of coordinates starts the path and each further pair adds a line. The path is
     * left open unless the caller closes it.
     */
    private static ComponentPath2D _path(double... xy) {
        ComponentPath2D path = new ComponentPath2D();
        path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            path.lineTo(xy[i], xy[i + 1]);
        }
        return path;
    }

    /** Returns the vertices of a component of segments in order, "x y" each. */
    private static List<String> _vertices(Component comp) {
        List<String> list = new ArrayList<String>();
        NamedListIterator<Point2D> it = comp.controlPointIterator();
        while (it.hasNext()) {
            Point2D p = it.next();
            if (((CtrlSegments) comp).getCtrlType(it.previousName()) == CtrlSegments.VERTEX) {
                // Rounds to three decimals: for example, 1.70710678 becomes 1.707, and 2 becomes
                // "2.0".
                list.add(Math.round(p.getX() * 1000) / 1000.0 + " " + Math.round(p.getY() * 1000) / 1000.0);
            }
        }
        return list;
    }

    private static List<Integer> _segmentTypes(Component comp) {
        List<Integer> list = new ArrayList<Integer>();
        NamedListIterator<Point2D> it = comp.controlPointIterator();
        while (it.hasNext()) {
            it.next();
            int type = ((CtrlSegments) comp).getCtrlType(it.previousName());
            // The VERTEX and POINT bits are masked out. A point with any other bit left stands for
            // a segment, and its full type is listed.
            if ((type & ~(CtrlSegments.VERTEX | CtrlSegments.POINT)) != 0) {
                list.add(type);
            }
        }
        return list;
    }

    private List<Component> _comps() {
        // List order is the order the components were added, which the tests use to index new
        // components.
        return new ArrayList<Component>(m_db.getComponentList());
    }


    @Test
    public void chamferAndFilletTheMarkedCorners() {
        ComponentPath2D path = _add(_path(0, 10, 0, 0, 10, 0));
        m_db.getMarkerMap().markPrimitive(path, 2, 2); // the corner vertex (0,0)
        assertTrue(Chamfer.isDoable());
        // "a b" picks chamfering by two distances. The corner (0,0) is replaced by (0,2), 2 along
        // the side to (0,10), and (3,0), 3 along the side to (10,0).
        m_krnl.doCmd("chamfer", "#menu(\"a b\") 2 3 #menu(OK)");
        assertEquals(Arrays.asList("0.0 10.0", "0.0 2.0", "3.0 0.0", "10.0 0.0"), _vertices(path));

        // l1 is marked at point 1, its end (0,20), and l2 at point 0, its start (0,20): the two
        // ends meeting at the corner. Removing the path from the selection leaves only the lines
        // for the fillet.
        ComponentLine2D l1 = _add(new ComponentLine2D(0, 30, 0, 20), 1);
        ComponentLine2D l2 = _add(new ComponentLine2D(0, 20, 10, 20), 0);
        m_db.getSelectSet().remove(path);
        // A radius of 2 shortens l1 to end at (0,22) and moves l2's start to (2,20). It adds a new
        // arc of radius 2 as the fourth component, at index 3.
        m_krnl.doCmd("fillet", "2");
        assertEquals(0, l1.getP2().distance(0, 22), 1e-9);
        assertEquals(0, l2.getP1().distance(2, 20), 1e-9);
        ComponentArc2D arc = (ComponentArc2D) _comps().get(3);
        assertEquals(2, arc.getArc().getWidth() / 2, 1e-9);
        // One undo puts l1's end back at (0,20) and removes the arc, leaving three components.
        m_krnl.undo();
        assertEquals(new Point2D.Double(0, 20), l1.getP2());
        assertEquals(3, m_db.getComponentSet().size());

        // across the two ends of one open path, the arc closes the path
        m_krnl.setDatabase(m_db = new Database());
        // The path runs from (50,60) round to (60,50). Marking indexes 0 and 8 selects its first
        // and last vertex, the two open ends.
        ComponentPath2D open = _add(_path(50, 60, 50, 120, 150, 120, 150, 50, 60, 50));
        m_db.getMarkerMap().markPrimitive(open, 2, 0);
        m_db.getMarkerMap().markPrimitive(open, 2, 8); // 5 vertices and 4 lines
        // The arc is added to the path itself, so the path is still the only component. Its fifth
        // segment is an arc, and the sixth vertex is back at the start (50,60).
        m_krnl.doCmd("fillet", "10");
        assertEquals(Arrays.asList(open), _comps());
        assertEquals(Arrays.asList(8, 8, 8, 8, CtrlSegments.ARC), _segmentTypes(open));
        assertEquals("50.0 60.0", _vertices(open).get(5)); // the arc ends at the start vertex

        // between a line and an arc, a radius that does not fit leaves the path as it was
        m_krnl.setDatabase(m_db = new Database());
        // A line from (10,10) to (50,10) followed by an arc segment that ends at (50,40).
        ComponentPath2D bent = _add(_path(10, 10, 50, 10));
        bent.arcTo(56, 25, 50, 40);
        m_db.getMarkerMap().markPrimitive(bent, 2, 2); // the corner vertex (50,10)
        m_krnl.doCmd("fillet", "100");
        assertEquals(Arrays.asList("10.0 10.0", "50.0 10.0", "50.0 40.0"), _vertices(bent));
        m_db.getMarkerMap().markPrimitive(bent, 2, 1); // its line segment too: no corner, passed over
        m_krnl.doCmd("fillet", "3");
        // Only the corner gets the radius-3 fillet, which adds one vertex, for four in all.
        assertEquals(4, _vertices(bent).size());
    }

    @Test
    public void aChamferAngleThatLeavesNoTriangleFailsTheCorner() {
        ComponentPath2D path = _add(_path(0, 10, 0, 0, 10, 0));
        m_db.getMarkerMap().markPrimitive(path, 2, 2); // the right-angled corner (0,0)
        for (String mode : new String[] {"a alfa", "b beta"}) {
            // The corner is 90 degrees, so an angle of 100 makes the triangle's angles add past
            // 180 and no chamfer exists. Both angle modes are checked to leave the three vertices
            // as they were.
            m_krnl.doCmd("chamfer", "#menu(\"" + mode + "\") 2 100 #menu(OK)"); // 100 + 90 degrees: past 180
            assertEquals(mode, Arrays.asList("0.0 10.0", "0.0 0.0", "10.0 0.0"), _vertices(path));
        }
    }

    @Test
    public void undoRemovesEachArcOrLineInsertedBetweenEnds() {
        // Each command runs on two separate corners, at x=0 and x=100. Each corner adds one
        // component, taking the count from 4 to 6, and a single undo must remove both.
        for (String cmd : new String[] {"fillet 2", "chamfer #menu(\"a b\") 2 3 #menu(OK)"}) {
            m_krnl.setDatabase(m_db = new Database());
            _add(new ComponentLine2D(0, 30, 0, 20), 1);
            _add(new ComponentLine2D(0, 20, 10, 20), 0);
            _add(new ComponentLine2D(100, 30, 100, 20), 1);
            _add(new ComponentLine2D(100, 20, 110, 20), 0);
            // doCmdLine takes the command name and its arguments as one line.
            m_krnl.doCmdLine(cmd);
            assertEquals(cmd, 6, m_db.getComponentSet().size());
            m_krnl.undo();
            assertEquals(cmd, 4, m_db.getComponentSet().size());
            m_krnl.redo();
            assertEquals(cmd, 6, m_db.getComponentSet().size());
        }
    }

    @Test
    public void extendAndTrimTheMarkedEnds() {
        // The line is marked at point 1, its end (5,0), and extending by 3 moves that end to
        // (8,0).
        ComponentLine2D line = _add(new ComponentLine2D(0, 0, 5, 0), 1);
        m_krnl.doCmd("extend", "3");
        assertEquals(new Point2D.Double(8, 0), line.getP2());
        // Trims to the line from (6,-1) to (6,1), which crosses at x=6.
        m_krnl.doCmd("trim", "#menu(\"To line\") 6 -1 6 1");
        assertEquals(6, line.getP2().getX(), 1e-9);
        m_krnl.doCmd("trim", "10"); // longer than the line: nothing trimmed, nothing to undo
        assertEquals(6, line.getP2().getX(), 1e-9);
        // A single undo therefore reverses the trim to x=6 and brings the end back to (8,0).
        m_krnl.undo();
        assertEquals(new Point2D.Double(8, 0), line.getP2());
    }

    @Test
    public void offsetThroughAPoint() {
        _add(new ComponentLine2D(0, 0, 10, 0));
        // The line y=0 offset through (5,2) becomes the line from (0,2) to (10,2).
        m_krnl.doCmd("offset", "#menu(\"Through point\") #menu(Placement) 5 2");
        assertEquals(2, m_db.getComponentSet().size());
        assertEquals(Arrays.asList("0.0 2.0", "10.0 2.0"), _vertices(_comps().get(1)));

        m_db.getSelectSet().clear();
        // The rectangle runs from (0,0) to (30,20). The point (40,10) lies 10 outside its side
        // x=30, so the copy is 10 larger on every side. The close segment shows up as a fifth
        // vertex equal to the first. The copy is found at index 3, after the line, its offset and
        // the rectangle.
        ComponentPath2D rect = _path(0, 0, 30, 0, 30, 20, 0, 20); // closed by a close segment
        rect.close();
        _add(rect);
        m_krnl.doCmd("offset", "#menu(Placement) 40 10");
        assertEquals(Arrays.asList("-10.0 -10.0", "40.0 -10.0", "40.0 30.0", "-10.0 30.0", "-10.0 -10.0"),
            _vertices(_comps().get(3)));

        m_db.getSelectSet().clear();
        // The rectangle from addRectangle is at index 4, and its offset copy at index 5.
        m_krnl.doCmd("addRectangle", "110 20 170 60");
        m_db.getSelectSet().add(_comps().get(4));
        m_krnl.doCmd("offset", "#menu(Placement) 115 40"); // nearest its fourth side
        assertEquals(Arrays.asList("115.0 25.0", "165.0 25.0", "165.0 55.0", "115.0 55.0", "115.0 25.0"),
            _vertices(_comps().get(5)));
    }

    @Test
    public void smashClosesEachSubPathToItsStart() {
        // Two closed sub paths: a rectangle and the triangle (200,0), (210,0), (210,10).
        ComponentPath2D path = _path(0, 100, 50, 100, 50, 150, 0, 150); // the rectangle of addRectangle 0 100 50 150
        path.close();
        path.moveTo(200, 0);
        path.lineTo(210, 0);
        path.lineTo(210, 10);
        path.close();
        _add(path);
        // Smash gives one component per segment: four for the rectangle and three for the
        // triangle. The close segments run back to each sub path's start, as in "0.0 150.0 0.0
        // 100.0" and "210.0 10.0 200.0 0.0". The lines are sorted, so the order of the components
        // does not matter.
        m_krnl.doCmd("smash", "");
        List<String> lines = new ArrayList<String>();
        for (Component comp : _comps()) {
            lines.add(String.join(" ", _vertices(comp)));
        }
        Collections.sort(lines);
        assertEquals(Arrays.asList("0.0 100.0 50.0 100.0", "0.0 150.0 0.0 100.0", "200.0 0.0 210.0 0.0",
            "210.0 0.0 210.0 10.0", "210.0 10.0 200.0 0.0", "50.0 100.0 50.0 150.0", "50.0 150.0 0.0 150.0"), lines);
    }

    @Test
    public void smashOfManyCurvedPathsIsUndoneToThePaths() {
        List<Component> paths = new ArrayList<Component>();
        // Each of the 40 paths has a line and a quadratic segment, so smashing gives 80
        // components. One undo must restore the original 40 path objects.
        for (int i = 0; i < 40; i++) {
            ComponentPath2D path = _path(0, 10 * i, 10, 10 * i);
            path.quadTo(15, 10 * i + 5, 20, 10 * i);
            paths.add(_add(path));
        }
        m_krnl.doCmd("smash", "");
        assertEquals(80, m_db.getComponentSet().size());
        m_krnl.undo();
        assertEquals(40, m_db.getComponentSet().size());
        assertTrue(m_db.getComponentSet().containsAll(paths));
    }

    @Test
    public void joinTouchingLinesAndArcs() {
        Layer layer = m_db.getLayerSet().getDefaultLayer();
        ComponentLine2D l1 = _add(new ComponentLine2D(0, 0, 1, 0));
        // The middle point (1.7071068, 0.2928932) is 1 minus and 1 plus the square root of one
        // half off the corner: the middle of the quarter circle of radius 1 around (1,1). The last
        // line is drawn from (3,1) back to (2,1), against the direction of the others.
        _add(new ComponentArc2D(1, 0, 1.7071068, 0.2928932, 2, 1));
        _add(new ComponentLine2D(3, 1, 2, 1));
        m_krnl.doCmd("join", "");
        ComponentPath2D path = (ComponentPath2D) _comps().get(0);
        assertEquals(1, m_db.getComponentSet().size());
        List<String> vertices = _vertices(path);
        // The path may run from either end, so the list is turned to start at (0,0) before it is
        // compared.
        if (!vertices.get(0).equals("0.0 0.0")) {
            Collections.reverse(vertices); // the direction follows the selection order
        }
        assertEquals(Arrays.asList("0.0 0.0", "1.0 0.0", "2.0 1.0", "3.0 1.0"), vertices);
        assertSame(layer, m_db.getLayerMap().get(path));
        m_krnl.undo();
        assertEquals(3, m_db.getComponentSet().size());
        assertTrue(m_db.getComponentSet().contains(l1));
    }

    @Test
    public void splitBreakAndChangeTypeOfMarkedSegments() {
        ComponentLine2D line = _add(new ComponentLine2D(0, 0, 4, 0), 2); // its segment
        // A name and a dimension bound to the line's point 1, (4,0), check that split hands both
        // over to the new path.
        m_db.getNameSpace().put(line, "L1");
        ComponentDimSingle dim = new ComponentDimSingle(line.getP1(), line.getP2(), new Point2D.Double(2, 2));
        m_db.getComponentSet().add(dim);
        BindingDimCtrlPoints b = new BindingDimCtrlPoints();
        m_db.getBindingModel().put(dim, b);
        m_db.getBindingModel().addBindingObject(b, line);
        b.setBindingControlPoint2(line, 1);
        assertTrue(SplitSegments.isDoable());
        // The marked segment is split at its middle (2,0), and the line becomes a path. The name
        // L1 and the binding move to the path, while the bound point stays (4,0). The new middle
        // vertex is marked, and undo brings back the line with its old mark.
        m_krnl.doCmd("split", "");
        ComponentPath2D path = (ComponentPath2D) _comps().get(0);
        assertEquals(Arrays.asList("0.0 0.0", "2.0 0.0", "4.0 0.0"), _vertices(path));
        assertSame(path, m_db.getNameSpace().getObject("L1"));
        assertSame(path, b.getComponent2());
        assertEquals(new Point2D.Double(4, 0), b.getPoint2());
        assertTrue(m_db.getMarkerMap().primitiveMarked(path, 2, 2)); // the new middle vertex
        m_krnl.undo();
        assertSame(line, _comps().get(0));
        assertTrue(m_db.getMarkerMap().primitiveMarked(line, 2, 2)); // as it was
        m_krnl.redo();
        assertSame(path, _comps().get(0));

        // Breaking at the marked vertex (2,0) gives two paths; with the dimension that makes three
        // components.
        m_krnl.doCmd("break", ""); // at the marked middle vertex
        assertEquals(3, m_db.getComponentSet().size());
        assertEquals(Arrays.asList("0.0 0.0", "2.0 0.0"), _vertices(_comps().get(0)));
        assertEquals(Arrays.asList("2.0 0.0", "4.0 0.0"), _vertices(_comps().get(1)));

        // a closed square broken at two corners opens into two paths
        m_krnl.setDatabase(m_db = new Database());
        // The marks go on the vertices with y=4, (4,4) and (0,4). Because the square ends on its
        // start, it comes apart into the top side and one path from (0,4) through (0,0) to (4,4).
        ComponentPath2D square = _path(0, 0, 4, 0, 4, 4, 0, 4, 0, 0); // ends on its start, as addRectangle draws
        _add(square);
        NamedListIterator<Point2D> it = square.controlPointIterator();
        while (it.hasNext()) {
            Point2D p = it.next();
            if (square.getCtrlType(it.previousName()) == CtrlSegments.VERTEX && p.getY() == 4) {
                m_db.getMarkerMap().markPrimitive(square, 2, it.previousIndex());
            }
        }
        m_krnl.doCmd("break", "");
        assertEquals(Arrays.asList("4.0 4.0", "0.0 4.0"), _vertices(_comps().get(0)));
        assertEquals(Arrays.asList("0.0 4.0", "0.0 0.0", "4.0 0.0", "4.0 4.0"), _vertices(_comps().get(1)));
        m_krnl.undo();
        assertEquals(Arrays.asList(square), _comps());

        m_krnl.setDatabase(m_db = new Database());
        _add(new ComponentLine2D(0, 0, 4, 0), 2);
        // Point 2 of the line is its segment, and changing it to Arc turns the line into a path
        // with one arc segment.
        m_krnl.doCmd("changeType", "#menu(Arc)");
        path = (ComponentPath2D) _comps().get(0);
        assertEquals(Arrays.asList(CtrlSegments.ARC), _segmentTypes(path));

        // a move changed to a line joins the sub paths; no vertex moves
        m_krnl.setDatabase(m_db = new Database());
        // Two sub paths with a move between them. Every point is marked, including the point of
        // the move.
        path = _path(0, 0, 70, 0, 70, 60);
        path.moveTo(100, 20);
        path.lineTo(150, 20);
        it = _add(path).controlPointIterator();
        while (it.hasNext()) { // all marked, as a window around them does
            it.next();
            m_db.getMarkerMap().markPrimitive(path, 2, it.previousIndex());
        }
        m_krnl.doCmd("changeType", "#menu(Line)");
        // Four segment points remain after the change, and the vertices are the same five as
        // before.
        assertEquals(Arrays.asList(8, 8, 8, 8), _segmentTypes(path));
        assertEquals(Arrays.asList("0.0 0.0", "70.0 0.0", "70.0 60.0", "100.0 20.0", "150.0 20.0"), _vertices(path));
    }

    @Test
    public void ungroupRestoresTheMembers() {
        ComponentLine2D l1 = _add(new ComponentLine2D(0, 0, 1, 0));
        ComponentLine2D l2 = _add(new ComponentLine2D(0, 1, 1, 1));
        Layer layer = m_db.getLayerSet().getDefaultLayer();
        // The two selected lines become one group. Ungroup then gives back l1 and l2 themselves,
        // selected and on the default layer. After that nothing selected is a group, so
        // UngroupComponents is no longer doable.
        m_krnl.doCmd("group", "");
        ComponentGroup group = (ComponentGroup) _comps().get(0);
        assertTrue(UngroupComponents.isDoable());
        m_krnl.doCmd("ungroup", "");
        assertEquals(new HashSet<Component>(Arrays.asList(l1, l2)), new HashSet<Component>(_comps()));
        assertTrue(m_db.getSelectSet().contains(l2) && !UngroupComponents.isDoable());
        assertSame(layer, m_db.getLayerMap().get(l2));
        // Undo returns to the group alone, and redo takes the group out again.
        m_krnl.undo();
        assertEquals(Arrays.asList(group), _comps());
        m_krnl.redo();
        assertEquals(2, _comps().size());
        assertFalse(m_db.getComponentSet().contains(group));
    }
}
