/*
 * Tests that points and angles come out of queued argument text: a dimension command taking an
 * absolute point and then a relative one, a vector construction cancelled at its angle, and an
 * angle built from three points. Each test builds its own Kernel through _kernel, with console
 * input taken from a string and output discarded. Queued arguments are used before console lines,
 * so whatever remains of the typed text shows what a prompt did or did not read.
 */
package cib.cad.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.kernel.cmds.AddDimParallel;
import cib.cad.kernel.cmds.GetConVector2D;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Points and angles read from queued arguments through the first-commit
 * constructions (Kernel.readPoint, Construction), on the console.
 */
public class ReadPointTest {

    private static File s_dir;

    @BeforeClass
    public static void setUpClass() throws IOException {
        // Set before any test constructs a Kernel, so the property file it uses lies in this
        // throwaway directory.
        s_dir = Files.createTempDirectory("readpointtest").toFile();
        System.setProperty(Kernel.PROPERTY_FILE, new File(s_dir, "cademia.properties").getPath());
    }

    @AfterClass
    public static void tearDownClass() {
        System.clearProperty(Kernel.PROPERTY_FILE);
        s_dir.delete();
    }

    /**
     * A new Kernel rather than the shared instance, so queued arguments and registered commands
     * start empty; only addDimPar is registered here.
     */
    private static Kernel _kernel(String input) {
        Kernel krnl = new Kernel();
        krnl.setUserInterface(new ConsoleUserInterface(krnl,
            new ByteArrayInputStream(input.getBytes()), new PrintStream(new ByteArrayOutputStream())));
        krnl.addCmd("addDimPar", AddDimParallel.class);
        return krnl;
    }

    @Test
    public void commandReadsTypedAndRelativePoints() {
        Kernel krnl = _kernel("");
        // After #menu(Absolute) the first point is 10 20, and @5 @5 is taken relative to it: 10+5,
        // 20+5 gives 15 25.
        krnl.doCmd("addDimPar", "0 30 #menu(Absolute) 10 20 @5 @5");
        Iterator<Component> it = krnl.getDatabase().getComponentSet().iterator();
        ComponentDimSingle dim = (ComponentDimSingle) it.next();
        assertEquals(new Point2D.Double(10, 20), dim.getP1());
        assertEquals(new Point2D.Double(15, 25), dim.getP2());
        krnl.doCmd("addDimPar", "0 30 1 2 #cancel()"); // aborted: nothing added
        assertEquals(1, krnl.getDatabase().getComponentSet().size());
    }

    @Test
    public void vectorCancelledAtItsAngleIsNotConfirmed() throws Exception {
        // The vector is cancelled before any prompt reads the console, so this line must still be
        // unread afterwards.
        Kernel krnl = _kernel("7\n"); // typed: what a confirmation would take as the length
        krnl.addCmd("conVector", GetConVector2D.class);
        krnl.doCmd("conVector", "#menu(\"Point point\") 0 0 10 0 #menu(Angle) #cancel()");
        assertEquals(7, krnl.readDouble("?"), 0); // the typed line is left for the next prompt
    }

    @Test
    public void angleConstructedFromThreePoints() throws Exception {
        // apex, first leg, second leg (relative angle band), then the default of the confirmation
        Kernel krnl = _kernel("\n\n");
        // Legs from the apex 1 1: to 1 5 is 0 4 (up), and to -3 1 is -4 0 (left), a quarter turn,
        // so 90 degrees; the two blank console lines answer the remaining prompts with their
        // defaults.
        krnl.addArgument(new MenuItemToken("Construct rel"));
        for (String s : "1 1 1 5 -3 1".split(" ")) {
            krnl.addArgument(new TextToken(s));
        }
        assertEquals(90, Math.toDegrees(krnl.getConstruction().angle2D("?")), 1e-9);
        // All six numbers and the menu item must have been consumed.
        assertTrue(!krnl.hasArgument());
    }
}
