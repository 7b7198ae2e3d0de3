/*
 * Tests the settings, property, macro, variable and information commands on a new Kernel built by
 * reflection for each test, with only the listed commands registered and a fresh temporary
 * properties file. System.out and System.err both go into one buffer, so tests can look for
 * printed text. The coordinate space from CoordSpace.getCoordSpace() is shared by the whole
 * process, and its scale, natural unit and UCS change how stored coordinates read back. It is
 * therefore reset before and after each test.
 */
package cib.cad.kernel.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.feature.ChoiceFeature;
import cib.cad.db.feature.Feature;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.cmd.Cmd;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The settings, information and macro commands as the program runs them:
 * typed with their arguments into a kernel on the console.
 */
public class SettingsCommandsTest {

    private File m_dir;
    private Kernel m_krnl;
    /**
     * The real output streams, kept so tearDown can restore them.
     */
    private final PrintStream m_out = System.out, m_err = System.err;
    private final ByteArrayOutputStream m_printed = new ByteArrayOutputStream();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        m_dir = Files.createTempDirectory("settingstest").toFile();
        System.setProperty(Kernel.PROPERTY_FILE, new File(m_dir, "cademia.properties").getPath());
        // Builds a kernel apart from the one getInstance returns, so no state or commands carry
        // over between tests; setAccessible lets the call succeed even when the constructor is not
        // public.
        java.lang.reflect.Constructor<Kernel> c = Kernel.class.getDeclaredConstructor();
        c.setAccessible(true);
        m_krnl = c.newInstance();
        m_krnl.setUserInterface(new ConsoleUserInterface(m_krnl, new ByteArrayInputStream(new byte[0]),
            new PrintStream(new ByteArrayOutputStream())));
        // Pairs of command name and command class; the unchecked cast below relies on every second
        // element being a Cmd subclass.
        Object[][] cmds = {{"setScale", SetScale.class}, {"setWorldUnits", SetWorldUnits.class},
            {"setNaturalUnit", SetNaturalUnit.class}, {"setUCS", SetUserCoordinateSystem.class},
            {"settings", DrawingSettings.class}, {"setDimMaster", SetDimMaster.class}, {"addDimPar", AddDimParallel.class},
            {"SetProp", SetProperty.class}, {"DumpProps", DumpProperties.class}, {"SetMouseStrokeProp", SetMouseStrokeProperty.class},
            {"DumpMouseStrokeProp", DumpMouseStrokeProp.class}, {"record", Record.class}, {"suspend", Suspend.class},
            {"resume", Resume.class}, {"stop", Stop.class}, {"play", Play.class}, {"varText", VarText.class},
            {"varMMperNU", VarMMperNU.class}, {"echo", Echo.class}, {"exec", Exec.class}, {"help", Help.class},
            {"helpCmds", HelpCommands.class}};
        for (Object[] cmd : cmds) {
            m_krnl.addCmd((String) cmd[0], (Class<? extends Cmd>) cmd[1]);
        }
        _resetCoordSpace();
        // Redirected after the kernel is set up; the autoflushing stream writes into m_printed at
        // once.
        System.setOut(new PrintStream(m_printed, true));
        System.setErr(new PrintStream(m_printed, true));
    }

    @After
    public void tearDown() {
        System.setOut(m_out);
        System.setErr(m_err);
        System.clearProperty(Kernel.PROPERTY_FILE);
        _resetCoordSpace();
        // Sets 1 mm per natural unit named "mm", in addition to the reset above.
        CoordSpace.getCoordSpace().setMillimetersPerNaturalUnit(1, "mm", false); // as at the start
        for (File f : m_dir.listFiles()) {
            f.delete();
        }
        m_dir.delete();
    }

    /**
     * Scale 1, a natural unit of metres (1000 mm) and an identity UCS, so stored numbers read back
     * as metres.
     */
    private static void _resetCoordSpace() {
        CoordSpace cs = CoordSpace.getCoordSpace();
        cs.setScale(1);
        cs.setMillimetersPerNaturalUnit(1000, "m", false);
        cs.setUserCoordinateSystem(new AffineTransform());
    }

    @Test
    public void unitsAndUcsChangeWhatCoordinatesReadBack() {
        // Under the metre unit the stored values 1, 2 read as metres, so switching to cm makes P1
        // read (100, 200).
        ComponentLine2D line = new ComponentLine2D(1, 2, 3, 2);  // metres
        m_krnl.getDatabase().getComponentSet().add(line);
        m_krnl.doCmd("setNaturalUnit", "cm");
        assertEquals(new Point2D.Double(100, 200), line.getP1());
        // With the origin at (100,200) and the x axis turned upward, world +x becomes user -y, so
        // P2 at (300,200) reads (0,-200).
        m_krnl.doCmd("setUCS", "100 200 90");                      // origin at P1, x axis upwards
        assertEquals(0, line.getP1().distance(0, 0), 1e-9);
        assertEquals(0, line.getP2().distance(0, -200), 1e-9);
        // The stored numbers now mean millimetres, so the 2-unit length is 2 mm, which is 0.2 cm.
        m_krnl.doCmd("setWorldUnits", "mm");                       // the stored numbers stay: 2 mm long
        assertEquals(0, line.getP2().distance(0, -0.2), 1e-9);
        // -5 is rejected as a scale and the next token, 50, is taken.
        m_krnl.doCmd("setScale", "-5 50");                         // a bad scale is asked again
        assertEquals(50, CoordSpace.getCoordSpace().getScale(), 0);
        // Four undos reverse the scale, world units, UCS and natural unit, so P2 reads (3,2) in
        // metres again.
        for (int i = 0; i < 4; i++) {
            m_krnl.undo();
        }
        assertEquals(new Point2D.Double(3, 2), line.getP2());
        assertEquals(1, CoordSpace.getCoordSpace().getScale(), 0);
        // The settings dialog changes several settings; one undo takes them back.
        m_krnl.doCmd("settings", "#menu(Scale) 20 #menu(\"Natural unit\") 1 #menu(Done)");
        assertEquals(new Point2D.Double(1000, 2000), line.getP1());
        assertEquals(20, CoordSpace.getCoordSpace().getScale(), 0);
        m_krnl.undo();
        assertEquals(new Point2D.Double(1, 2), line.getP1());
        assertEquals(1, CoordSpace.getCoordSpace().getScale(), 0);
    }

    @Test
    public void propertiesAreSetDumpedAndKept() throws Exception {
        // The quoted literal keeps the space inside the value.
        m_krnl.doCmd("SetProp", "my.key \"a value\"");
        // Everything after the stroke name is stored as one #interrupt token under the key
        // MouseStroke-RC.
        m_krnl.doCmd("SetMouseStrokeProp", "RC winFit #strokewin0");      // the rest of the line
        Properties stored = new Properties();
        // Reading the file back shows that both settings were written to disk.
        try (InputStream in = new FileInputStream(System.getProperty(Kernel.PROPERTY_FILE))) {
            stored.load(in);
        }
        assertEquals("a value", stored.getProperty("my.key"));
        assertEquals("#interrupt(\"winFit #strokewin0\")", stored.getProperty("MouseStroke-RC"));
        // #menu(OK) closes the dialog each dump shows; the dump text also reaches the redirected
        // output.
        m_krnl.doCmd("DumpProps", "#menu(OK)");
        m_krnl.doCmd("DumpMouseStrokeProp", "#menu(OK)");
        String printed = m_printed.toString();
        assertTrue(printed.contains("\nmy.key = a value"));
        assertTrue(printed.contains("\nRC\t#interrupt(\"winFit #strokewin0\")"));
        assertTrue(printed.contains("\nLD\t#interrupt(\"dragTool #strokestart0\")"));   // a default
        // The selected dimension becomes the master of the dimension settings.
        m_krnl.doCmd("setDimMaster", "");
        // With nothing selected, no terminator property is stored.
        assertNull(m_krnl.getProperty("FEATURE_VALUE.DIM.TERMINATOR"));           // none selected
        m_krnl.doCmd("addDimPar", "0 30 10 20 15 20");
        // The dimension added by the six numbers is the first component in the list.
        ComponentDimSingle master = (ComponentDimSingle) m_krnl.getDatabase().getComponentList().get(0);
        Feature f = master.getFeature("DIM.TERMINATOR");
        f.valueFromString("TICK");
        master.setFeature(f);
        m_krnl.getDatabase().getSelectSet().add(master);
        // The selected dimension with a TICK terminator becomes the master, so the next dimension
        // added takes its terminator.
        m_krnl.doCmd("setDimMaster", "");
        m_krnl.doCmd("addDimPar", "0 30 10 20 15 20");
        Component dim = m_krnl.getDatabase().getComponentList().get(1);
        assertEquals("TICK", ((ChoiceFeature<?>) dim.getFeature("DIM.TERMINATOR")).getChoice());
    }

    @Test
    public void recordedMacroPlaysBackTheSameDrawing() {
        File macro = new File(m_dir, "rec.cademia_macro");
        // The unit is set before recording starts.
        m_krnl.doCmd("setNaturalUnit", "cm");
        m_krnl.doCmd("record", "\"" + macro.getPath() + "\"");
        m_krnl.doCmd("addDimPar", "0 30 10 20 15 20");
        m_krnl.doCmd("suspend", "");
        // This dimension is added while recording is suspended and so stays out of the macro.
        m_krnl.doCmd("addDimPar", "0 -30 10 20 15 20");     // not recorded
        m_krnl.doCmd("resume", "");
        m_krnl.doCmd("addDimPar", "5 50 1 2 3 4");
        m_krnl.doCmd("stop", "");
        // A resume after stop has nothing to resume and prints the message checked below.
        m_krnl.doCmd("resume", "");                          // nothing to resume
        assertTrue(m_printed.toString().contains(Messages.getString("kernel.cmds.Resume.0")));
        List<Point2D> recorded = _points(m_krnl.getDatabase());
        // Points 2 and 3 belong to the unrecorded second dimension, so they are dropped from the
        // expected list.
        recorded.subList(2, 4).clear();
        // The unit is switched and the database replaced, so playback can only give the same
        // points if the macro sets cm itself.
        m_krnl.doCmd("setNaturalUnit", "m");                 // the macro sets the unit it was recorded in
        m_krnl.setDatabase(new Database());
        m_krnl.doCmd("play", "\"" + macro.getPath() + "\"");
        assertEquals(recorded, _points(m_krnl.getDatabase()));
    }

    @Test
    public void recordingHoldsEachCommandTheUserRanOnceWithItsOwnArguments() throws Exception {
        File macro = new File(m_dir, "once.cademia_macro");
        m_krnl.doCmd("record", "\"" + macro.getPath() + "\"");
        // A second record while one is running is refused, so only the first file is written.
        m_krnl.doCmd("record", "\"" + new File(m_dir, "other.cademia_macro").getPath() + "\""); // refused
        m_krnl.doCmd("exec", "\"echo a\"");
        m_krnl.doCmd("exec", "echo b");
        m_krnl.addArgument(new TextToken("words"));
        // The argument is consumed while no command runs and is handled as a command; the expected
        // lines hold no entry for it.
        m_krnl.consumeArgument(); // read while no command runs, as a command
        // The interrupt runs echo c first, and it is recorded as its own command before
        // setNaturalUnit.
        m_krnl.doCmd("setNaturalUnit", "#interrupt(\"echo c\") cm");
        m_krnl.doCmd("stop", "");
        List<String> lines = Files.readAllLines(macro.toPath());
        // The first two lines of the file are skipped; an exec argument given as one literal stays
        // one argument, while unquoted echo b becomes two quoted arguments.
        assertEquals(Arrays.asList("exec \"echo a\";", "exec \"echo\" \"b\";", "echo \"c\";", "setNaturalUnit \"cm\";"),
            lines.subList(2, lines.size()));
        assertFalse(m_printed.toString().contains(Messages.getString("kernel.Kernel.1")));
    }

    /**
     * Collects P1 and P2 of each component in list order; the cast expects the database to hold
     * only single dimensions.
     */
    private static List<Point2D> _points(Database db) {
        List<Point2D> points = new ArrayList<Point2D>();
        for (Component comp : db.getComponentList()) {
            points.add(((ComponentDimSingle) comp).getP1());
            points.add(((ComponentDimSingle) comp).getP2());
        }
        return points;
    }

    @Test
    public void variablesExecAndInformation() {
        // $t holds the text, and varMMperNU stores the current unit (metres) in nu, so the exec
        // line can switch to mm, print the text and switch back.
        m_krnl.doCmd("varText", "$t \"hello world\"");
        m_krnl.doCmd("varMMperNU", "nu");
        m_krnl.doCmd("exec", "\"setNaturalUnit mm; echo $t; setNaturalUnit $nu\"");
        assertEquals("m", CoordSpace.getCoordSpace().getNaturalUnitName());
        m_krnl.doCmd("help", "");
        m_krnl.doCmd("helpCmds", "#menu(OK)");
        String printed = m_printed.toString();
        assertTrue(printed.contains("\nhello world\n"));
        assertTrue(printed.contains(Messages.getString("kernel.cmds.Help.2")));    // no help plug-in here
        // The command list prints each name in lower case, a tab, then its class.
        assertTrue(printed.contains("\nvarmmpernu\tcib.cad.kernel.cmds.VarMMperNU"));
    }
}
