/*
 * Tests the editing commands on the kernel from Kernel.getInstance(). Before each test it installs
 * a console with empty input, a fresh database and the standard commands. Commands then run with
 * their argument text queued through doCmd or doCmdLine. Helpers create lines, optionally
 * selected, and compare endpoints within 1e-9. Each test checks geometry, component counts,
 * selection, layers, names and bindings after a command and again after undo and redo. Undo
 * history builds up within a test, so the order of the calls in a test matters.
 */
package cib.cad.kernel.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cib.cad.db.Database;
import cib.cad.db.att.Attributes;
import cib.cad.db.bnd.BindingDimCtrlPoints;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.StandardCommands;
import cib.util.binding.BindingModel;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transform, copy, remove, position and history commands, typed with
 * their arguments queued, on the console.
 */
public class EditCmdsTest {

    /**
     * Temporary directory that holds the properties file for the whole class; it is created once
     * and deleted after the last test.
     */
    private static File s_dir;

    private Kernel m_krnl;

    private Database m_db;

    @BeforeClass
    public static void setUpClass() throws IOException {
        s_dir = Files.createTempDirectory("editcmdstest").toFile();
        // The kernel takes its properties file path from this system property, so it must be set
        // before any test obtains the kernel.
        System.setProperty(Kernel.PROPERTY_FILE, new File(s_dir, "cademia.properties").getPath());
    }

    @AfterClass
    public static void tearDownClass() {
        System.clearProperty(Kernel.PROPERTY_FILE);
        s_dir.delete();
    }

    @Before
    public void setUp() {
        // getInstance may hand back the same kernel to every test, so the interface, database,
        // queued arguments and commands are set up again each time.
        m_krnl = Kernel.getInstance();
        // With an empty input stream the console has nothing to read, so every argument must come
        // from the queued text; output is thrown away.
        m_krnl.setUserInterface(new ConsoleUserInterface(m_krnl,
            new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream())));
        m_krnl.setDatabase(m_db = new Database());
        // Drops argument tokens that an earlier test may have left queued.
        m_krnl.clearArguments();
        StandardCommands.addAll(m_krnl);
    }

    /**
     * Adds the line to the component set and, when select is true, to the select set, which is
     * what the edit commands act on.
     */
    private ComponentLine2D _line(double x1, double y1, double x2, double y2, boolean select) {
        ComponentLine2D line = new ComponentLine2D(x1, y1, x2, y2);
        m_db.getComponentSet().add(line);
        if (select) {
            m_db.getSelectSet().add(line);
        }
        return line;
    }

    /**
     * Compares by distance rather than equality so that rounding from rotation and mirroring is
     * tolerated.
     */
    private static void _assertLine(ComponentLine2D line, double x1, double y1, double x2, double y2) {
        assertEquals(new Point2D.Double(x1, y1).distance(line.getP1()), 0, 1e-9);
        assertEquals(new Point2D.Double(x2, y2).distance(line.getP2()), 0, 1e-9);
    }

    @Test
    public void transformsAreUndoneAndRedone() {
        ComponentLine2D line = _line(0, 0, 10, 0, true);
        // Translating (0,0)-(10,0) by (5,0) gives (5,0)-(15,0).
        m_krnl.doCmd("translate", "5 0 5"); // dx dy, confirmed length
        _assertLine(line, 5, 0, 15, 0);
        // Rotating 90 degrees about the origin maps (5,0) to (0,5) and (15,0) to (0,15).
        m_krnl.doCmd("rotate", "0 0 90");
        _assertLine(line, 0, 5, 0, 15);
        // Scaling by 2 about the origin maps (0,5) to (0,10) and (0,15) to (0,30).
        m_krnl.doCmd("scale", "0 0 2");
        _assertLine(line, 0, 10, 0, 30);
        // Mirroring in the line through (0,0) and (10,10) swaps x and y, so (0,10) becomes (10,0).
        m_krnl.doCmd("mirror", "0 0 10 10");
        _assertLine(line, 10, 0, 30, 0);
        // Four undos reverse the four transforms; canUndoMore being false shows the history held
        // exactly these entries.
        for (int i = 0; i < 4; i++) {
            m_krnl.doCmd("undo", "");
        }
        _assertLine(line, 0, 0, 10, 0);
        assertFalse(m_krnl.canUndoMore());
        for (int i = 0; i < 4; i++) {
            m_krnl.doCmd("redo", "");
        }
        _assertLine(line, 10, 0, 30, 0);
        m_db.getSelectSet().clear();
        // The unchanged count of 4 undoable commands shows that a translate with an empty
        // selection adds no history entry.
        m_krnl.doCmd("translate", "5 0 5"); // nothing selected: no change, no history entry
        _assertLine(line, 10, 0, 30, 0);
        assertFalse(m_krnl.canRedoMore());
        assertEquals(4, _count(m_krnl.undoableCommandsIterator()));
    }

    @Test
    public void rectArrayCopiesKeepLayerAndRebindDimensions() {
        ComponentLine2D line = _line(0, 0, 10, 0, true);
        Layer layer = new Layer();
        m_db.getLayerSet().add(layer);
        m_db.getLayerMap().put(line, layer);
        // The dimension measures the line and is bound to its control points 0 and 1, so copies
        // must be rebound to copied lines.
        ComponentDimSingle dim = new ComponentDimSingle(line.getP1(), line.getP2(), new Point2D.Double(5, 2));
        m_db.getComponentSet().add(dim);
        m_db.getSelectSet().add(dim);
        BindingModel<Component> model = m_db.getBindingModel();
        BindingDimCtrlPoints b = new BindingDimCtrlPoints();
        model.put(dim, b);
        model.addBindingObject(b, line);
        b.setBindingControlPoint1(line, 0);
        b.setBindingControlPoint2(line, 1);

        // 2 rows by 3 columns give 6 places; the original fills one, so each of the 2 selected
        // components gets 5 copies: 10 new, 12 in all, and the selection becomes the 10 copies.
        m_krnl.doCmd("copyRectArray", "2 3 20 15"); // rows, columns, row and column distances
        assertEquals(12, m_db.getComponentSet().size());
        Set<Component> selSet = m_db.getSelectSet();
        assertEquals(10, selSet.size());
        assertFalse(selSet.contains(line));
        List<Point2D> starts = new ArrayList<Point2D>();
        // Line copies must keep the original's layer; dimension copies must be bound to a copied
        // line in the selection and start where that line starts.
        for (Component c : selSet) {
            if (c instanceof ComponentLine2D) {
                starts.add(((ComponentLine2D) c).getP1());
                assertSame(layer, m_db.getLayerMap().get(c));
            } else {
                BindingDimCtrlPoints cb = (BindingDimCtrlPoints) model.get(c);
                ComponentLine2D measured = (ComponentLine2D) cb.getComponent1();
                assertTrue(selSet.contains(measured));
                assertEquals(measured.getP1(), ((ComponentDimSingle) c).getP1());
            }
        }
        // Columns step 15 in x and rows step 20 in y, giving starts at x 0, 15, 30 and y 0, 20;
        // (0,0) is the original and so is left out.
        for (Point2D p : Arrays.asList(new Point2D.Double(15, 0), new Point2D.Double(30, 0),
                new Point2D.Double(0, 20), new Point2D.Double(15, 20), new Point2D.Double(30, 20))) {
            assertTrue(p.toString(), starts.contains(p));
        }
        // Undo removes the 10 copies and selects the original line and dimension again; selSet is
        // the same live set, so it shows the change.
        m_krnl.doCmd("undo", "");
        assertEquals(2, m_db.getComponentSet().size());
        assertEquals(2, selSet.size());
        assertTrue(selSet.contains(line));
        m_krnl.doCmd("redo", "");
        assertEquals(12, m_db.getComponentSet().size());
        // The original binding plus one for each of the 5 copied dimensions gives 6.
        assertEquals(6, model.size());
    }

    @Test
    public void removeIsUndoneWithPlaceLayerNameAndBindings() {
        // front and back stay unselected on either side of line, so the list order after undo
        // shows where line was put back.
        ComponentLine2D front = _line(0, 0, 1, 0, false);
        ComponentLine2D line = _line(0, 0, 10, 0, true);
        ComponentLine2D back = _line(0, 0, 2, 0, false);
        Layer layer = new Layer();
        m_db.getLayerSet().add(layer);
        m_db.getLayerMap().put(line, layer);
        m_db.getNameSpace().put(line, "L1");
        ComponentDimSingle dim = new ComponentDimSingle(line.getP1(), line.getP2(), new Point2D.Double(5, 2));
        m_db.getComponentSet().add(dim);
        BindingDimCtrlPoints b = new BindingDimCtrlPoints();
        m_db.getBindingModel().put(dim, b);
        m_db.getBindingModel().addBindingObject(b, line);
        b.setBindingControlPoint1(line, 0);

        // Removing the selected line keeps the dimension but clears its binding to the line.
        m_krnl.doCmd("remove", "");
        assertEquals(Arrays.asList(front, back, dim), m_db.getComponentList());
        assertNull(((BindingDimCtrlPoints) m_db.getBindingModel().get(dim)).getComponent1()); // freed
        // Undo must put line back at its old list index and also restore its layer, its name "L1",
        // the dimension's binding and its selection.
        m_krnl.doCmd("undo", "");
        assertEquals(Arrays.asList(front, line, back, dim), m_db.getComponentList());
        assertSame(layer, m_db.getLayerMap().get(line));
        assertSame(line, m_db.getNameSpace().getObject("L1"));
        assertSame(line, ((BindingDimCtrlPoints) m_db.getBindingModel().get(dim)).getComponent1());
        assertTrue(m_db.getSelectSet().contains(line));
        m_krnl.doCmd("redo", "");
        assertFalse(m_db.getComponentSet().contains(line));
    }

    @Test
    public void positionCommandsAreUndone() {
        // a and c are selected; b and d are not.
        ComponentLine2D a = _line(0, 0, 1, 0, true), b = _line(0, 0, 2, 0, false);
        ComponentLine2D c = _line(0, 0, 3, 0, true), d = _line(0, 0, 4, 0, false);
        List<Component> list = m_db.getComponentList();
        // posFront moves the selected components to the end of the list in their relative order:
        // b, d, a, c.
        m_krnl.doCmd("posFront", "");
        assertEquals(Arrays.asList(b, d, a, c), list);
        m_krnl.doCmd("undo", "");
        assertEquals(Arrays.asList(a, b, c, d), list);
        // posForward moves each selected component one step toward the end: a passes b and c
        // passes d.
        m_krnl.doCmd("posForward", "");
        assertEquals(Arrays.asList(b, a, d, c), list);
        // From b, a, d, c with a and c selected, posSwap exchanges the two selected ones, giving
        // b, c, d, a.
        m_krnl.doCmd("posSwap", "");
        assertEquals(Arrays.asList(b, c, d, a), list);
        m_krnl.doCmd("undo", "");
        m_krnl.doCmd("undo", "");
        assertEquals(Arrays.asList(a, b, c, d), list);
        m_krnl.doCmd("redo", "");
        assertEquals(Arrays.asList(b, a, d, c), list);
    }

    @Test
    public void stepPositionsUndoneDuringASelectionRestoreTheOrder() {
        // Only c is selected at first.
        ComponentLine2D a = _line(0, 0, 10, 0, false), b = _line(0, 5, 10, 5, false), c = _line(0, 9, 10, 9, true);
        List<Component> list = m_db.getComponentList();
        // posBackward moves c one step toward the start, past b.
        m_krnl.doCmd("posBackward", "");
        assertEquals(Arrays.asList(a, c, b), list);
        // The window picks a as well; #interrupt(undo) runs the undo while the selection command
        // is open, and the order must return to a, b, c even though the selection has changed.
        m_krnl.doCmd("selectByPickInside", "-1 -1 11 1 #interrupt(undo) #menu(Done)"); // a selected too
        assertEquals(Arrays.asList(a, b, c), list);
        m_db.getSelectSet().clear();
        m_db.getSelectSet().add(a);
        m_krnl.doCmd("posForward", "");
        assertEquals(Arrays.asList(b, a, c), list);
        m_krnl.doCmd("selectByPickInside", "-1 8 11 10 #interrupt(undo) #menu(Done)"); // c selected too
        assertEquals(Arrays.asList(a, b, c), list);
    }

    @Test
    public void attributesUndoneDuringASelectionAreThoseOfTheComponentsChanged() {
        // Registers the attribute commands; the loop gives each one a fresh database so earlier
        // commands leave no trace.
        m_krnl.doCmd("addAttributeCmds", "");
        for (String cmd : new String[] {"modDrawPaint DEFAULT", "modFillPaint DEFAULT", "modLineWidth DEFAULT",
                "modAttByLayer"}) {
            m_krnl.setDatabase(m_db = new Database());
            ComponentLine2D a = _line(0, 0, 10, 0, true), b = _line(0, 5, 10, 5, false);
            Attributes atA = a.getAttributes(), atB = b.getAttributes();
            m_krnl.doCmdLine(cmd);
            // Each command replaces the Attributes object of the selected line a, so the object
            // identity shows the change.
            assertTrue(cmd, atA != a.getAttributes());
            m_db.getSelectSet().clear();
            // Undo while b is being picked must restore a's old attributes, not those of the newly
            // picked b.
            m_krnl.doCmd("selectByPickInside", "-1 4 11 6 #interrupt(undo) #menu(Done)"); // b selected
            assertSame(cmd, atA, a.getAttributes());
            assertSame(cmd, atB, b.getAttributes());
        }
    }

    @Test
    public void againRepeatsTheLineSetAndCommandsAreRegistered() {
        ComponentLine2D line = _line(0, 0, 10, 0, true);
        // Semicolons separate the commands; setagain stores the line that again repeats, so the
        // first translate moves the line to (5,0)-(15,0).
        m_krnl.doCmdLine("translate 5 0 5; setagain translate 5 0 5");
        // again moves the line to (10,0)-(20,0); the next assertion expects setagain with "again"
        // to leave the stored translate line in place.
        m_krnl.doCmdLine("again; setagain again");
        _assertLine(line, 10, 0, 20, 0);
        assertEquals("translate 5 0 5", m_krnl.getLastCmd());
        m_krnl.doCmd("undo", "");
        // After undo the line is at (5,0)-(15,0), and again moves it back to (10,0)-(20,0).
        m_krnl.doCmd("again", "");
        _assertLine(line, 10, 0, 20, 0);
        assertFalse(m_krnl.canRedoMore()); // the repeated command cleared the redo history
        assertEquals(2, _count(m_krnl.undoableCommandsIterator()));

        m_krnl.doCmd("putCmd", "move " + Translate.class.getName());
        m_krnl.doCmd("move", "0 5 5");
        _assertLine(line, 10, 5, 20, 5);
        // The test expects the non-command class and the removed move name to leave the line
        // unchanged.
        m_krnl.doCmd("putCmd", "bad java.lang.String"); // not a command
        m_krnl.doCmd("removeCmd", "move");
        m_krnl.doCmd("move", "0 5 5");
        m_krnl.doCmd("bad", "");
        _assertLine(line, 10, 5, 20, 5);
    }

    /**
     * Counts the elements left by advancing the iterator to its end.
     */
    private static int _count(java.util.Iterator<?> it) {
        int n = 0;
        for (; it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }
}
