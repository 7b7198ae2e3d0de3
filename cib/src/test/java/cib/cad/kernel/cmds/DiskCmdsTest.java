/*
 * Tests drawings on disk: a store and load round trip, the store question asked before new, exit
 * and macro load, the modified flag, refusal of files that are not drawings, macro load,
 * replacement of image pictures, and the save and restore commands for construction and attribute
 * settings. Every test works on the shared Kernel.getInstance(), which setUp resets with a fresh
 * Database, an empty argument queue, the standard commands and empty console input, so a prompt
 * not answered by queued arguments finds no typed line. All files go into one temporary directory,
 * which tearDownClass empties and removes. _out captures what a command prints, for the tests that
 * check messages.
 */
package cib.cad.kernel.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentImage;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.layer.Layer;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.StandardCommands;
import cib.cad.kernel.constr.Construction;
import cib.cad.lang.Messages;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drawings on disk (store, load, new, macro load, checksum) and the
 * construction and attribute settings commands, typed with their arguments
 * queued, on the console.
 */
public class DiskCmdsTest {

    private static File s_dir;

    /**
     * The shared kernel instance, so state that one test leaves behind must be reset in setUp.
     */
    private Kernel m_krnl;

    @BeforeClass
    public static void setUpClass() throws IOException {
        s_dir = Files.createTempDirectory("diskcmdstest").toFile();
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
        m_krnl.setDatabase(new Database());
        // Leftover queued arguments from an earlier test would otherwise answer this test's
        // prompts.
        m_krnl.clearArguments();
        StandardCommands.addAll(m_krnl);
        // Marked unmodified before new, so new does not first ask whether to store.
        m_krnl.setUnmodified(); // a fresh drawing: nothing to store
        m_krnl.doCmd("new", "");
    }

    /** Runs a command and returns what it printed. */
    private String _out(String cmd, String args) {
        // System.out and System.err both go into one buffer; the finally block restores them even
        // if the command throws, so later tests print normally again.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        System.setErr(new PrintStream(bytes));
        try {
            m_krnl.doCmd(cmd, args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    @Test
    public void storeThenLoadGivesTheSameDrawing() {
        Database db = m_krnl.getDatabase();
        AttributeManager atm = db.getAttributeManager();
        // The width is registered only in the manager; removing it after the store (below) shows
        // that the loaded value 0.7 came from the file.
        atm.addLineWidth("dt.w", 0.7);
        Layer layer = new Layer();
        db.getLayerSet().add(layer);
        db.getNameSpace().put(layer, "walls");
        ComponentLine2D line = new ComponentLine2D(1, 2, 3, 4);
        Attributes att = new Attributes(atm.getDefaultAttributes());
        att.setLineWidth("dt.w");
        line.setAttributes(att);
        db.getComponentSet().add(line);
        db.getLayerMap().put(line, layer);
        db.getComponentSet().add(new ComponentLine2D(0, 0, 5, 0));
        // Counts of storeStarts, storeEnds, loadStarts and loadEnds, in that order; across
        // storeas, new and load the test expects one store and two loads.
        final int[] events = new int[4];
        m_krnl.addListener(new Kernel.Listener() {
            public void storeStarts() { events[0]++; }
            public void storeEnds() { events[1]++; }
            public void loadStarts() { events[2]++; }
            public void loadEnds() { events[3]++; }
        });
        // Taken before storing, so it can be compared with the checksum printed after the drawing
        // is loaded back.
        String sum = _out("checksum", "");
        File file = new File(s_dir, "d1.cademia");
        m_krnl.doCmd("storeas", '"' + new File(s_dir, "d1").getPath() + '"'); // the extension is added
        atm.removeLineWidth("dt.w");

        m_krnl.doCmd("new", "");
        assertTrue(m_krnl.getDatabase().getComponentSet().isEmpty());
        m_krnl.doCmd("load", '"' + file.getPath() + '"');
        db = m_krnl.getDatabase();
        assertEquals(2, db.getComponentSet().size());
        // The first component in the list must be the line on the named layer, so the layer, the
        // layer map and the line width are checked on it.
        Component loaded = db.getComponentList().get(0);
        Layer walls = (Layer) db.getNameSpace().getObject("walls");
        assertSame(walls, db.getLayerMap().get(loaded));
        assertTrue(db.getLayerSet().contains(walls));
        assertEquals("dt.w", loaded.getAttributes().getLineWidth());
        // The loaded database's attribute manager becomes the one returned by
        // AttributeManager.getAttributeManager().
        assertSame(db.getAttributeManager(), AttributeManager.getAttributeManager());
        assertEquals(0.7, AttributeManager.getAttributeManager().getLineWidth("dt.w"), 0);
        assertEquals(sum, _out("checksum", ""));
        assertTrue(sum.matches("(?s).*[0-9a-f]{8}.*"));
        assertEquals("1 1 2 2", events[0] + " " + events[1] + " " + events[2] + " " + events[3]);
        // A freshly loaded drawing has nothing to undo.
        assertFalse(m_krnl.canUndoMore());
    }

    @Test
    public void changesAreStoredOnRequestBeforeNew() {
        ComponentLine2D line = new ComponentLine2D(0, 0, 1, 0);
        m_krnl.getDatabase().getComponentSet().add(line);
        // Selected so that translate moves it: the start point 0 0 ends up at 0 5 in the stored
        // file.
        m_krnl.getDatabase().getSelectSet().add(line);
        File file = new File(s_dir, "d2.cademia");
        m_krnl.doCmd("storeas", '"' + file.getPath() + '"');
        assertFalse(Store._isModified(m_krnl));
        m_krnl.doCmd("translate", "0 5 5"); // dx dy, confirmed length
        assertTrue(Store._isModified(m_krnl));
        // Yes answers the store question, and storeas above set d2.cademia as the drawing's file;
        // loading it back shows the moved line.
        m_krnl.doCmd("new", "#menu(Yes)"); // stores to the drawing's file
        m_krnl.doCmd("load", '"' + file.getPath() + '"');
        assertFalse(Store._isModified(m_krnl));
        ComponentLine2D loaded = (ComponentLine2D) m_krnl.getDatabase().getComponentList().get(0);
        assertEquals(new Point2D.Double(0, 5), loaded.getP1());
    }

    @Test
    public void cancelAtTheStoreQuestionKeepsTheDrawing() {
        m_krnl.doCmd("addLine", "0 0 10 10");
        m_krnl.doCmd("new", "#cancel()");
        assertEquals(1, m_krnl.getDatabase().getComponentSet().size());
        assertTrue(Store._isModified(m_krnl));
    }

    /**
     * The drawing's file is set first so that the store asked by new has a target.
     */
    @Test
    public void aStoreThatFailsBeforeNewKeepsTheDrawing() throws IOException {
        File file = new File(s_dir, "f.cademia");
        m_krnl.doCmd("storeas", '"' + file.getPath() + '"');
        File tmp = new File(s_dir, "f.cademia.tmp"), inTmp = new File(tmp, "x");
        // A non-empty directory under the temporary file's name makes writing that file fail; the
        // finally block removes both so tearDownClass, which deletes only one level, can delete
        // the directory.
        assertTrue(tmp.mkdir() && inTmp.createNewFile()); // the temporary file cannot be written
        try {
            m_krnl.doCmd("addLine", "0 0 10 10");
            _out("new", "#menu(Yes)"); // asks to store first: the store fails
            assertEquals(1, m_krnl.getDatabase().getComponentSet().size());
            assertTrue(Store._isModified(m_krnl));
        } finally {
            inTmp.delete();
            tmp.delete();
        }
    }

    /**
     * The store question follows changes since the last store, not the undo history.
     */
    @Test
    public void theStoreQuestionIsAskedByChangesSinceStored() throws IOException {
        m_krnl.doCmd("addLine", "0 0 10 10");
        m_krnl.doCmd("store", '"' + new File(s_dir, "a.cademia").getPath() + '"');
        assertFalse(Store._isModified(m_krnl)); // though it can be undone
        m_krnl.doCmd("newGroup", "");
        m_krnl.doCmd("addLine", "5 5 20 0");
        m_krnl.doCmd("closeGroup", "");
        assertTrue(Store._isModified(m_krnl)); // though it cannot be undone
        m_krnl.doCmd("exit", "#cancel()"); // asks, and is cancelled (else the test's JVM would end here)
        File macro = new File(s_dir, "d.cademia_macro");
        Files.write(macro.toPath(), "addLine 0 0 5 0;\n".getBytes());
        // No declines storing the modified drawing; the macro's drawing is modified afterwards.
        m_krnl.doCmd("macroload", '"' + macro.getPath() + "\" #menu(No)");
        assertTrue(Store._isModified(m_krnl));
        // a store run as a part of a command leaves that command unmodified too
        File storing = new File(s_dir, "s.cademia_macro");
        Files.write(storing.toPath(), ("addLine 0 0 5 0;\nstoreAs \"" + new File(s_dir, "s.cademia").getPath() + "\";\n").getBytes());
        // The macro stores as its last step, so nothing is left unstored when it ends.
        m_krnl.doCmd("macroload", '"' + storing.getPath() + "\" #menu(No)");
        assertFalse(Store._isModified(m_krnl));
        m_krnl.doCmd("addLine", "1 1 2 2");
        assertTrue(Store._isModified(m_krnl));
        // No discards the changes, and the new drawing is unmodified.
        m_krnl.doCmd("new", "#menu(No)");
        assertFalse(Store._isModified(m_krnl));
        // a store that interrupts a command does not store what the command adds after it
        m_krnl.doCmd("addLine", "10 10 #interrupt(\"storeAs " + new File(s_dir, "i1.cademia").getPath() + "\") 60 60");
        assertEquals(1, m_krnl.getDatabase().getComponentSet().size());
        assertTrue(Store._isModified(m_krnl));
        // The macro stops after the first point; the queued arguments after the macro name supply
        // the interrupt and the end point 60 60.
        Files.write(macro.toPath(), "addLine 0 0;\n".getBytes()); // also where that command is a part of another
        m_krnl.doCmd("macroload", '"' + macro.getPath() + "\" #menu(No) #interrupt(\"storeAs "
            + new File(s_dir, "i2.cademia").getPath() + "\") 60 60");
        assertEquals(1, m_krnl.getDatabase().getComponentSet().size());
        assertTrue(Store._isModified(m_krnl));
    }

    @Test
    public void aFileThatIsNotADrawingIsRefused() throws IOException {
        Database db = m_krnl.getDatabase();
        File text = new File(s_dir, "text.cademia");
        Files.write(text.toPath(), "addLine 0 0 1 1;".getBytes());
        File other = new File(s_dir, "other.cademia");
        // A valid serialized object that is not a drawing, next to a file holding plain text.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
            out.writeObject(new Attributes());
        }
        for (File f : new File[] {text, other}) {
            // Each refusal prints a message naming the file, and the current database stays in
            // place.
            assertTrue(_out("load", '"' + f.getPath() + '"').contains(f.getPath()));
            assertSame(db, m_krnl.getDatabase());
        }
    }

    @Test
    public void macroLoadMakesANewDrawing() throws IOException {
        m_krnl.getDatabase().getComponentSet().add(new ComponentLine2D(0, 0, 1, 0));
        File macro = new File(s_dir, "m.cademia_macro");
        Files.write(macro.toPath(), "addLine 0 0 5 0;\naddLine 0 0 0 5;\n".getBytes());
        // The macro's drawing replaces the one holding the earlier line, so only its two lines
        // remain, and it leaves no undo history.
        m_krnl.doCmd("macroload", '"' + macro.getPath() + '"');
        assertEquals(2, m_krnl.getDatabase().getComponentSet().size());
        assertFalse(m_krnl.canUndoMore());
    }

    @Test
    public void modifiedImagesShowTheNewPictureInProportion() throws IOException {
        // A 2 by 1 pixel picture shown 4 by 2 at offset 1 1.
        ComponentImage image = new ComponentImage(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), 4, 2,
            AffineTransform.getTranslateInstance(1, 1));
        m_krnl.getDatabase().getComponentSet().add(image);
        m_krnl.getDatabase().getSelectSet().add(image);
        File png = new File(s_dir, "p.png");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        m_krnl.doCmd("modifyImages", '"' + png.getPath() + '"');
        assertEquals(10, image.getImage(0).getImage().getWidth());
        // Width 4 is kept; the 10 by 10 picture makes the height 4 as well, so the corner is 1+4,
        // 1+4.
        assertEquals(new Point2D.Double(5, 5), image.getControlPoint(2)); // 4 wide, as high as the picture
        Files.write(png.toPath(), "no image".getBytes());
        m_krnl.doCmd("modifyImages", '"' + png.getPath() + '"'); // refused
        // The refused modification adds no undo step, so this undo reverts the first one and the 2
        // pixel wide picture returns.
        m_krnl.undo();
        assertEquals(2, image.getImage(0).getImage().getWidth());
    }

    @Test
    public void constructionAndAttributeSettingsAreSavedAndRestored() {
        Construction con = m_krnl.getConstruction();
        // Starts from a known state so the restore can be checked against 0.
        con.setState(0);
        m_krnl.doCmd("consave", "");
        m_krnl.doCmd("setconsettings", "#menu(Relative) #menu(Orthogonal) #menu(Done)");
        assertEquals(Construction.RELATIVE | Construction.ORTHOGONAL, con.getState());
        // Cancelling while choosing discards the Absolute choice.
        m_krnl.doCmd("setconsettings", "#menu(Absolute) #cancel()"); // cancelled: as before
        assertEquals(Construction.RELATIVE | Construction.ORTHOGONAL, con.getState());
        m_krnl.doCmd("conrestore", "");
        assertEquals(0, con.getState());
        assertTrue(_out("condistance", "2.5").contains("2.5"));

        AttributeManager atm = m_krnl.getDatabase().getAttributeManager();
        // The default is replaced directly through the manager, so only attrirestore can bring
        // this value back; the values are compared as text.
        Attributes saved = atm.getDefaultAttributes();
        m_krnl.doCmd("attrisave", "");
        Attributes other = new Attributes(saved);
        atm.addLineWidth("dt.other", 0.1);
        other.setLineWidth("dt.other");
        atm.setDefaultAttributes(other);
        m_krnl.doCmd("attrirestore", "");
        assertEquals(saved.toString(), atm.getDefaultAttributes().toString());
        // The restore is one undo step: undo brings back the very object set before it, and redo
        // restores the saved values again.
        m_krnl.undo();
        assertSame(other, atm.getDefaultAttributes());
        m_krnl.redo();
        assertEquals(saved.toString(), atm.getDefaultAttributes().toString());
        assertTrue(_out("attrirestore", "").contains(Messages.getString("kernel.cmds.AttriRestore.0"))); // none left
    }
}
