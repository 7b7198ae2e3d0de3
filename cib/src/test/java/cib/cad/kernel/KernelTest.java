/*
 * Tests the Kernel on kernels made with new Kernel(), each built by _kernel. The console of such a
 * kernel reads the given text as typed input, and a few commands are registered on it. Typed lines
 * and macros run through run(). Queued arguments and their special tokens go through doCmd, and
 * the tests also cover the undo and redo histories, journal recording, open groups and stored
 * properties. Line widths and patterns are read from the AttributeManager singleton, which all
 * tests share, so each test uses names no other test uses. The properties file lives in a temp
 * directory made for the class.
 */
package cib.cad.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.DefineLinePattern;
import cib.cad.db.att.DefineLineWidth;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.ext.mod.CloseGroup;
import cib.cad.ext.mod.OpenGroup;
import cib.cad.kernel.cmds.AddLine;
import cib.cad.kernel.cmds.Play;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The kernel as the program runs it: typed commands and macros, queued
 * arguments, the histories, groups and the properties.
 */
public class KernelTest {

    private static File s_dir;

    /**
     * One AttributeManager for all tests, so a name defined in one test is still defined in the
     * next.
     */
    private final AttributeManager m_atm = AttributeManager.getAttributeManager();

    @BeforeClass
    public static void setUpClass() throws IOException {
        s_dir = Files.createTempDirectory("kerneltest").toFile();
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

    /** A kernel reading the typed input from the text. */
    private static Kernel _kernel(String input) {
        Kernel krnl = new Kernel();
        krnl.setUserInterface(new ConsoleUserInterface(krnl,
            new ByteArrayInputStream(input.getBytes()), new PrintStream(new ByteArrayOutputStream())));
        krnl.addCmd("defineLineWidth", DefineLineWidth.class);
        krnl.addCmd("play", Play.class);
        krnl.addCmd("openGroup", OpenGroup.class);
        krnl.addCmd("closeGroup", CloseGroup.class);
        return krnl;
    }

    @Test
    public void typedCommandsAndMacroReachTheKernel() throws IOException {
        File macro = new File(s_dir, "m.cademia_macro");
        // In the macro, one command line spans two lines and ends with ';'.
        Files.write(macro.toPath(), "defineLineWidth kt.c\n 0.7;\n".getBytes());
        // The first line holds two commands separated by ';'. The second command, written in upper
        // case with a quoted name containing a blank, still reaches defineLineWidth. For that
        // command "abc" is refused and the next line, 0.5, answers the prompt. play then reads the
        // macro path, and noSuchCmd names no registered command.
        Kernel krnl = _kernel("defineLineWidth kt.a 0.3; DEFINELINEWIDTH \"kt b\"\nabc\n0.5\n"
            + "play\n\"" + macro.getPath() + "\"\nnoSuchCmd\n");
        krnl.run();
        assertEquals(0.3, m_atm.getLineWidth("kt.a"), 0);
        assertEquals(0.5, m_atm.getLineWidth("kt b"), 0); // "abc" was rejected, 0.5 asked again
        assertEquals(0.7, m_atm.getLineWidth("kt.c"), 0);
        assertEquals(0, krnl.getCmdExecutionStatus());
    }

    @Test
    public void queuedArgumentsAnswerThePrompts() throws Exception {
        Kernel krnl = _kernel("");
        // "abc" is refused as a width, so 0.9 answers the same prompt.
        krnl.doCmd("defineLineWidth", "kt.d abc 0.9");
        assertEquals(0.9, m_atm.getLineWidth("kt.d"), 0);
        krnl.doCmd("defineLineWidth", "kt.d #menu(OK) 1.1"); // confirms the overwrite
        assertEquals(1.1, m_atm.getLineWidth("kt.d"), 0);
        // #cancel() ends the command, so the width stays 1.1. The rest of the arguments, "1.3 left
        // over", are dropped with it.
        krnl.doCmd("defineLineWidth", "kt.d #cancel() 1.3 left over");
        assertEquals(1.1, m_atm.getLineWidth("kt.d"), 0);
        assertFalse(krnl.hasArgument());
        // #interrupt runs its own command line in the middle of this one. Afterwards 0.35 answers
        // the prompt that was waiting.
        krnl.doCmd("defineLineWidth", "kt.i #interrupt(\"defineLineWidth kt.j 0.25\") 0.35");
        assertEquals(0.25, m_atm.getLineWidth("kt.j"), 0);
        assertEquals(0.35, m_atm.getLineWidth("kt.i"), 0);
        // $w is replaced by the tokens stored under w, and "2*0.75" is read as 1.5.
        krnl.setVariableArgument("w", new CmdLineToken[] {new TextToken("2*0.75")});
        krnl.doCmd("defineLineWidth", "kt.v $w");
        assertEquals(1.5, m_atm.getLineWidth("kt.v"), 0);
        // The queued No answers the first readYesNo. The second finds no argument and no input
        // left and ends with a RuntimeException.
        krnl.addArgument(new MenuItemToken("No"));
        assertFalse(krnl.readYesNo("?", 1));
        try {
            krnl.readYesNo("?", 1); // the input has ended: aborted
            fail();
        } catch (RuntimeException e) {
        }
    }

    @Test
    public void aDashListWithAWordAbortsTheLinePatternLeavingNothingToUndo() {
        Kernel krnl = _kernel("");
        krnl.addCmd("defineLinePattern", DefineLinePattern.class);
        // The word "a" in the dash list aborts the command, so the pattern is not defined and the
        // history gets no entry.
        krnl.doCmd("defineLinePattern", "kt.p 5,a");
        assertFalse(m_atm.containsLinePattern("kt.p"));
        assertFalse(krnl.canUndoMore());
    }

    @Test
    public void recordingHearsEachTokenOnceThoughTheConstructionReadsItAgain() throws IOException {
        Kernel krnl = _kernel("");
        krnl.addCmd("addLine", AddLine.class);
        File journal = new File(s_dir, "j.cademia_macro");
        // The journal is written as commands run. Although addLine reads its arguments again, each
        // token appears once, quoted, and the line ends with ";\n".
        krnl.addListener(new CmdJournaler(journal, krnl));
        krnl.doCmd("addLine", "1 2 3 4");
        assertEquals("addLine \"1\" \"2\" \"3\" \"4\";\n", new String(Files.readAllBytes(journal.toPath())));
    }

    @Test
    public void undoRedoAgain() {
        Kernel krnl = _kernel("");
        krnl.doCmd("defineLineWidth", "kt.e 0.2");
        krnl.doCmd("defineLineWidth", "kt.f 0.4");
        // The iterator starts with the latest command, the one that defined kt.f.
        assertTrue(krnl.undoableCommandsIterator().next().toString().contains("kt.f"));
        krnl.undo();
        krnl.undo();
        assertFalse(m_atm.containsLineWidth("kt.e") || m_atm.containsLineWidth("kt.f") || krnl.canUndoMore());
        krnl.redo();
        assertTrue(m_atm.containsLineWidth("kt.e") && krnl.canRedoMore());
        // A new command after a redo empties the redo history, while the command itself can be
        // undone.
        krnl.setLastCmd("defineLineWidth kt.g 0.6");
        krnl.doCmdLine(krnl.getLastCmd());
        assertEquals(0.6, m_atm.getLineWidth("kt.g"), 0);
        assertFalse(krnl.canRedoMore());
        assertTrue(krnl.canUndoMore());
    }

    /** Moves the first component and selects it, marking its control point 1. */
    public static class MoveFirst extends UndoableCmd {
        public void doCmd(Object context) {
            Database db = ((Kernel) context).getDatabase();
            Component comp = db.getComponentList().get(0);
            _saveState(comp);
            comp.transformBy(AffineTransform.getTranslateInstance(5, 0));
            db.getSelectSet().add(comp);
            db.getMarkerMap().markPrimitive(comp, 2, 1);
        }
    }

    @Test
    public void undoableCmdRestoresSavedStates() {
        Kernel krnl = _kernel("");
        krnl.addCmd("moveFirst", MoveFirst.class);
        Database db = krnl.getDatabase();
        ComponentLine2D line = new ComponentLine2D(0, 0, 1, 0);
        db.getComponentSet().add(line);
        krnl.doCmd("moveFirst", "");
        krnl.undo();
        assertEquals(0, line.getControlPoint(0).getX(), 0);
        assertFalse(db.getSelectSet().contains(line));
        krnl.redo();
        assertEquals(5, line.getControlPoint(0).getX(), 0);
        assertTrue(db.getMarkerMap().primitiveMarked(line, 2, 1) && !db.getMarkerMap().primitiveMarked(line, 2, 0));
    }

    @Test
    public void groupOpenAndClose() {
        Kernel krnl = _kernel("");
        // A one-element array gives the anonymous listener a count it can change.
        final int[] loads = new int[1];
        krnl.addListener(new Kernel.Listener() {
            public void loadEnds() {
                loads[0]++;
            }
        });
        Database root = krnl.getDatabase();
        ComponentGroup group = new ComponentGroup(2);
        root.getComponentSet().add(group);
        root.getSelectSet().add(group);
        // An undoable command runs before the group is opened. canUndoMore being false afterwards
        // shows that opening left the history empty.
        krnl.doCmd("defineLineWidth", "kt.h 0.1");
        krnl.doCmd("openGroup", "");
        assertSame(group, krnl.getOpenGroup());
        assertSame(root, krnl.getRootDatabase());
        assertFalse(krnl.canUndoMore()); // changed the state, not undoable
        ComponentLine2D line = new ComponentLine2D(0, 0, 1, 1);
        // While the group is open, the kernel's database is the group's, so the line goes into the
        // group. The root's layer map still gets an entry for it.
        krnl.getDatabase().getComponentSet().add(line);
        assertTrue(group.getComponentSet().contains(line) && !root.getComponentSet().contains(line));
        assertNotNull(root.getLayerMap().get(line));
        krnl.doCmd("closeGroup", "");
        assertSame(root, krnl.getDatabase());
        assertEquals(0, krnl.getOpenGroupCount());
        // Opening and closing each ended a load, so the count is 2.
        assertEquals(2, loads[0]);
        krnl.openGroup(group, true);
        krnl.closeGroup();
        assertEquals(2, loads[0]); // quietly
    }

    @Test
    public void propertiesKeptAcrossRestart() throws IOException {
        Kernel krnl = _kernel("");
        // The value is stored, and a new kernel reading the same property file finds it.
        // getProperty with a second argument returns that argument for a name that is not set, and
        // MouseStroke-LD has a value without being set.
        krnl.setProperty("kt.prop", "42");
        krnl.storeProperties();
        krnl = _kernel("");
        assertEquals("42", krnl.getProperty("kt.prop"));
        assertEquals("x", krnl.getProperty("kt.none", "x"));
        assertNotNull(krnl.getProperty("MouseStroke-LD")); // a default
    }
}
