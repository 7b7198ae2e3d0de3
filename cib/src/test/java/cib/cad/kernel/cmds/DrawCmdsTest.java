/*
 * Tests the drawing commands, the title block and macro cell, symbol shapes, the feature commands
 * and the selection commands, typed with queued arguments on the shared kernel. setUp gives each
 * test a fresh Database, an empty argument queue, the standard commands and empty console input,
 * and clears the relative coordinate flag. _add runs a command and finds the one component it
 * added by comparing the component set before and after. _points rounds control points so that
 * computed coordinates compare equal to exact ones, and _text turns attributed text into a plain
 * string.
 */
package cib.cad.kernel.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.ComponentCircle2D;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.db.comp.ComponentImage;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.ComponentSymbol;
import cib.cad.db.layer.Layer;
import cib.cad.db.layer.LayerManager;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.StandardCommands;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.util.AttributedText;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The drawing, feature and selection commands, typed with their arguments
 * queued, on the console.
 */
public class DrawCmdsTest {

    private static File s_dir;

    private Kernel m_krnl;

    private Database m_db;

    @BeforeClass
    public static void setUpClass() throws IOException {
        s_dir = Files.createTempDirectory("drawcmdstest").toFile();
        System.setProperty(Kernel.PROPERTY_FILE, new File(s_dir, "cademia.properties").getPath());
    }

    @AfterClass
    public static void tearDownClass() {
        System.clearProperty(Kernel.PROPERTY_FILE);
        for (File f : s_dir.listFiles()) {
            f.delete();
        }
        s_dir.delete();
    }

    @Before
    public void setUp() {
        m_krnl = Kernel.getInstance();
        m_krnl.setUserInterface(new ConsoleUserInterface(m_krnl,
            new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream())));
        m_krnl.setDatabase(m_db = new Database());
        m_krnl.clearArguments();
        StandardCommands.addAll(m_krnl);
        // Cleared so that typed numbers are read as absolute coordinates whatever an earlier test
        // left.
        ConPoint2D.setRelCoordFlag(false);
    }

    /** Runs the command and returns the component it added (null if none). */
    private Component _add(String name, String args) {
        // Copies of the set are compared, because the database's set changes while the command
        // runs; more than one new component fails the test.
        Set<Component> before = new HashSet<Component>(m_db.getComponentSet());
        m_krnl.doCmd(name, args);
        Set<Component> added = new HashSet<Component>(m_db.getComponentSet());
        added.removeAll(before);
        assertTrue(added.size() <= 1);
        return added.isEmpty() ? null : added.iterator().next();
    }

    private static List<Point2D> _points(Component comp) {
        List<Point2D> points = new ArrayList<Point2D>();
        for (Iterator<Point2D> it = comp.controlPointIterator(); it.hasNext();) {
            Point2D p = it.next();
            // Rounded to six decimals: for example 4.9999999 becomes 5.0, so equals against exact
            // points works.
            points.add(new Point2D.Double(Math.round(p.getX() * 1e6) / 1e6, Math.round(p.getY() * 1e6) / 1e6));
        }
        return points;
    }

    private static String _text(AttributedText t) {
        StringBuilder sb = new StringBuilder();
        AttributedCharacterIterator it = t.getAttributedString().getIterator();
        // Walks the characters until CharacterIterator.DONE, dropping the attributes.
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            sb.append(c);
        }
        return sb.toString();
    }

    private static Point2D _p(double x, double y) {
        return new Point2D.Double(x, y);
    }

    @Test
    public void drawingCommandsAddTheirComponents() throws IOException {
        ComponentLine2D line = (ComponentLine2D) _add("addLine", "0 0 10 0");
        assertEquals(Arrays.asList(_p(0, 0), _p(10, 0)), Arrays.asList(line.getP1(), line.getP2()));
        ComponentCircle2D circle = (ComponentCircle2D) _add("addCircle", "5 5 #menu(Radius) 2");
        assertEquals(_p(5, 5), circle.getCenter());
        assertEquals(2, circle.getRadius(), 1e-9);
        // start, end, a point on the arc: the component keeps the middle point
        ComponentArc2D arc = (ComponentArc2D) _add("AddArc", "#menu(Circumference) 0 0 10 0 5 5");
        assertEquals(Arrays.asList(_p(5, 0), _p(0, 0), _p(5, 5), _p(10, 0)), _points(arc));
        ComponentPath2D rect = (ComponentPath2D) _add("addRectangle", "0 0 4 3");
        assertTrue(_points(rect).containsAll(Arrays.asList(_p(0, 0), _p(4, 0), _p(4, 3), _p(0, 3))));
        // A height of 0 gives no area, so no component is added and _add returns null.
        assertEquals(null, _add("addRectangle", "0 0 4 0")); // no area
        ComponentPath2D bezier = (ComponentPath2D) _add("addBezierCurve", "0 0 10 0 0 5 10 5");
        assertTrue(_points(bezier).containsAll(Arrays.asList(_p(0, 0), _p(10, 0), _p(0, 5), _p(10, 5))));
        assertTrue(_add("addPath", "0 0 10 0 10 10 #menu(Done)") instanceof ComponentPath2D);
        assertEquals(_p(1, 2), _add("addText", "1 2 \"hello\"").getControlPoint(0));
        File png = new File(s_dir, "i.png");
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 4 by 2 pixel picture placed from 0 0 to 8 4; control point 2 is the far corner.
        ComponentImage image = (ComponentImage) _add("addImage", png.getPath() + " 0 0 8 4");
        assertEquals(_p(8, 4), image.getControlPoint(2));
        // undo and redo of an added component
        m_krnl.doCmd("undo", "");
        assertFalse(m_db.getComponentSet().contains(image));
        m_krnl.doCmd("redo", "");
        assertTrue(m_db.getComponentSet().contains(image));
    }

    @Test
    public void titleBlockAndMacroCell() throws IOException {
        ComponentSymbol block = (ComponentSymbol) _add("addTitleBlock", "200 0 #menu(Title) Shaft #menu(Done)");
        assertEquals(_p(200, 0), block.getControlPoint(0));
        List<String> texts = new ArrayList<String>();
        for (Iterator<AttributedText> it = block.textIterator(); it.hasNext();) {
            texts.add(_text(it.next()));
        }
        assertEquals(14, texts.size()); // 13 labels, 1 field filled in
        assertTrue(texts.contains("Shaft"));
        // A cancelled title block adds nothing.
        assertEquals(null, _add("addTitleBlock", "0 0 #cancel()"));
        // the cell is undone as a whole: the macro's commands leave no history
        File macro = new File(s_dir, "cell.cademia_macro");
        Files.write(macro.toPath(), "addline 0 0 10 0;\naddcircle 0 0 #menu(Radius) 1;\n".getBytes());
        _add("addLine", "1 1 2 2");
        // The macro's line from 0 0 to 10 0 is placed at 100 50, so its end is 110 50.
        ComponentGroup cell = (ComponentGroup) _add("AddMacroCell", macro.getPath() + " 100 50");
        assertEquals(2, cell.getComponentSet().size());
        assertTrue(cell.getComponentSet().stream().anyMatch(c -> c instanceof ComponentLine2D
            && ((ComponentLine2D) c).getP2().distance(110, 50) < 1e-9));
        // The first undo removes the whole cell and the second the line added before it, so only
        // the title block is left.
        m_krnl.doCmd("undo", "");
        m_krnl.doCmd("undo", "");
        assertEquals(new HashSet<Component>(Arrays.asList(block)), new HashSet<Component>(m_db.getComponentSet()));
    }

    @Test
    public void aSymbolArcStartsWhereTheShapeGotTo() {
        // a quarter around 10 0, then another: a half circle from 0 0 to 20 0, twice as wide as high
        ComponentSymbol sym = (ComponentSymbol) _add("addSymbol",
            "0 0 #menu(Shape) #menu(Done) 0 0 #menu(Arc) 10 0 90 #menu(Arc) 10 0 90 #menu(Done) #menu(Done)");
        // The second arc continues from the end of the first: together they span 20 wide and 10
        // high, a ratio of 2.
        Rectangle2D b = sym.shapeIterator().next().getBounds2D();
        assertEquals(2, b.getWidth() / b.getHeight(), 1e-6);
        // after a close, a half circle from the start 0 0 around 0 5 to 0 10, inside the triangle's square
        sym = (ComponentSymbol) _add("addSymbol", "0 0 #menu(Shape) #menu(Done) 0 0 #menu(Line) 10 0"
            + " #menu(Line) 10 10 #menu(Close) #menu(Arc) 0 5 180 #menu(Done) #menu(Done)");
        // If the arc bulged the other way it would reach x = -5, giving a width of 15 and a ratio
        // of 2/3 instead of 1.
        b = sym.shapeIterator().next().getBounds2D();
        assertEquals(1, b.getHeight() / b.getWidth(), 1e-6);
    }

    @Test
    public void featuresAddedChangedAndRemoved() {
        ComponentLine2D line = (ComponentLine2D) _add("addLine", "0 0 10 0");
        // Nothing is selected yet, so neither command can run.
        assertFalse(AddStringFeature.isDoable() || ChangeFeatures.isDoable());
        m_db.getSelectSet().add(line);
        // The selected line has no features yet, so only removal is not doable.
        assertTrue(AddStringFeature.isDoable() && AddTextFeature.isDoable() && !RemoveFeature.isDoable());
        m_krnl.doCmd("AddStringFeature", "PART A-1");
        // PART is taken, so the name is asked again: PART2 gets the value x.
        m_krnl.doCmd("AddStringFeature", "PART PART2 x"); // the name in use is asked again
        m_krnl.doCmd("AddTextFeature", "NOTE \"see here\" 5 5");
        assertEquals("A-1", line.getFeature("PART").getValue());
        assertTrue(line.hasFeature("PART2") && RemoveFeature.isDoable());
        boolean shown = false;
        for (Iterator<AttributedText> it = line.textIterator(); it.hasNext();) {
            shown |= _text(it.next()).equals("see here");
        }
        assertTrue(shown);
        // change a feature and the layer, undo both
        Layer layer = LayerManager.getLayerManager().addLayer("WALLS", line.getAttributes());
        Layer before = m_db.getLayerMap().get(line);
        // The PART item takes B-2 and the layer item takes WALLS; OK applies both at once.
        m_krnl.doCmd("ChangeFeatures", "#menu(PART) B-2 #menu(" + Messages.getString("FEATURE.ATTRIBUTES.LAYER") + ") WALLS #menu(OK)");
        assertEquals("B-2", line.getFeature("PART").getValue());
        assertSame(layer, m_db.getLayerMap().get(line));
        // One undo reverts both the feature and the layer, so the change is a single step.
        m_krnl.doCmd("undo", "");
        assertEquals("A-1", line.getFeature("PART").getValue());
        assertSame(before, m_db.getLayerMap().get(line));
        m_krnl.doCmd("RemoveFeature", "PART");
        assertFalse(line.hasFeature("PART"));
        m_krnl.doCmd("undo", "");
        assertEquals("A-1", line.getFeature("PART").getValue());
    }

    @Test
    public void selectionByNameAllAndWindows() {
        ComponentLine2D line = (ComponentLine2D) _add("addLine", "0 0 10 0");
        Component rect = _add("addRectangle", "20 20 30 30");
        Set<Component> selSet = m_db.getSelectSet();
        m_db.getNameSpace().put(line, "L1");
        // nobody matches no name, so only L1 is selected.
        m_krnl.doCmd("selectByName", "nobody L1 #menu(Done)");
        assertEquals(Set.of(line), selSet);
        m_krnl.doCmd("unselectByName", "L1 #menu(Done)");
        assertTrue(selSet.isEmpty());
        // The window reaches y 25 while the rectangle reaches 30, so only the line lies fully
        // inside.
        m_krnl.doCmd("selectByPickInside", "-1 -1 11 25 #menu(Done)"); // the rectangle is not inside
        assertEquals(Set.of(line), selSet);
        m_krnl.doCmd("selectByPick", "25 25 40 40 #menu(Done)"); // touches the rectangle
        assertEquals(Set.of(line, rect), selSet);
        m_krnl.doCmd("unselectAll", " #menu(Done)");
        assertTrue(selSet.isEmpty());
        // Selection changes are undoable: the selection from before unselectAll returns.
        m_krnl.doCmd("undo", "");
        assertEquals(Set.of(line, rect), selSet);
        m_krnl.doCmd("unselectByPick", "5 -1 6 1 #cancel()"); // cancelled: the selection is restored
        assertEquals(Set.of(line, rect), selSet);
        // an open group: only its members are taken
        ComponentGroup group = new ComponentGroup(ComponentGroup.BOUNDS);
        ComponentLine2D member = new ComponentLine2D(0, 5, 1, 5);
        group.getComponentSet().add(member);
        m_db.getComponentSet().add(group);
        // With the group open, selectAll takes its member and none of the drawing's other
        // components, nor the group itself.
        m_krnl.openGroup(group, true);
        m_krnl.doCmd("selectAll", "#menu(Done)");
        assertEquals(Set.of(member), m_krnl.getDatabase().getSelectSet());
        // Closed so the shared kernel is not left inside the group for the next test.
        m_krnl.closeGroup();
    }
}
