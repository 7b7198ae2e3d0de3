/*
 * Checks the PDF export command against the CAD kernel. One test exports a line, an arc and a text
 * and then inspects the content of the written page. The other packs the compiled classes into a
 * jar and loads it as a plug-in in the graphical interface. It then checks the command, the extra
 * library on the class loader and the menu entry. Both tests share a temporary directory that is
 * created before the class runs, holds the kernel's properties file and is removed afterwards.
 */
package pdf.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cib.cad.db.comp.ComponentArc2D;
import cib.cad.db.comp.ComponentLine2D;
import cib.cad.db.comp.ComponentText2D;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.cmds.AddPlugin;
import cib.cad.kernel.cmds.StartGui;
import cib.cad.view.GraphicalUserInterface;
import cib.cad.view.cmds.AddFileMenu;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JMenu;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PDF export plug-in and the export of a drawing.
 */
public class ExportPDFTest {

    /**
     * Holds the properties file, the PDF, the plug-in jar and the iText.jar that the plug-in
     * places beside it.
     */
    private static File s_dir;

    @BeforeClass
    public static void setUpClass() throws Exception {
        s_dir = Files.createTempDirectory("exportpdf").toFile();
        // Points the kernel's property file into the temporary directory before any test uses the
        // kernel.
        System.setProperty(Kernel.PROPERTY_FILE, new File(s_dir, "cademia.properties").getPath());
    }

    @AfterClass
    public static void tearDownClass() {
        for (File f : s_dir.listFiles())
            f.delete();
        s_dir.delete();
    }

    @Test
    public void exportWritesLineArcAndText() throws Exception {
        Kernel krnl = Kernel.getInstance();
        // A console interface with empty input and discarded output lets commands run without a
        // display.
        krnl.setUserInterface(new ConsoleUserInterface(krnl,
            new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream())));
        // The command must be registered under this name before doCmd can run it.
        krnl.addCmd("exportpdf", ExportPDF.class);
        Set<cib.cad.db.comp.Component> comps = krnl.getDatabase().getComponentSet();
        comps.add(new ComponentLine2D(0, 0, 100, 0));
        comps.add(new ComponentArc2D(0, 0, 50, 30, 100, 0));
        comps.add(new ComponentText2D(new AttributedString("Hallo PDF"), AffineTransform.getTranslateInstance(20, 10)));
        File pdf = new File(s_dir, "out.pdf");
        // Arguments are a corner at (-10, -10), two values marked with !, and the output path
        // turned into a text literal by stringToLiteral.
        krnl.doCmd("exportpdf", "-10 -10 !110 !60 " + TextToken.stringToLiteral(pdf.getPath()));

        // everything is drawn into one form XObject of the page
        PdfReader reader = new PdfReader(pdf.getPath());
        PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // Takes the page's first XObject and reads its stream bytes, which iText returns decoded.
        PRStream form = (PRStream) PdfReader.getPdfObject(xobjects.get((PdfName) xobjects.getKeys().iterator().next()));
        // ISO-8859-1 maps each byte to one char, so PDF operators can be compared as text.
        String content = new String(PdfReader.getStreamBytes(form), StandardCharsets.ISO_8859_1);
        reader.close();
        // 1 mm = 72 / 25.4 pt: the line from (0, 0) to (100, 0) lies 10 mm above and right of the corner
        assertTrue(content, content.contains("28.35 28.35 m\n311.81 28.35 l\nS"));
        // the arc through (50, 30) is drawn as Bezier curves up to that point
        assertTrue(content, content.contains("170.08 113.39 c"));
        // The figures above follow from 72 / 25.4 pt per mm: 10 mm is 28.35 pt and 110 mm is
        // 311.81 pt, and the arc point (50, 30) shifted by 10 mm is (60, 40) mm, or 170.08, 113.39
        // pt. The text is written as a literal string shown with Tj.
        assertTrue(content, content.contains("(Hallo PDF)Tj"));
    }

    /** Needs a display. */
    @Test
    public void pluginAddsTheCommandAndTheMenuItem() throws Exception {
        // The jar is written into s_dir so that the library the plug-in adds beside it can be
        // checked there.
        File jar = new File(s_dir, "exportpdf.jar");
        // The code source of ExportPDF is its class directory; every regular file below it becomes
        // a jar entry.
        Path classes = Paths.get(ExportPDF.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            // The cast lets the Stream be walked in a for-each loop through its iterator.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names use '/' whatever the platform's separator is.
                out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, out);
            }
        }
        Kernel krnl = Kernel.getInstance();
        krnl.addCmd("GUI", StartGui.class);
        krnl.addCmd("AddFileMenu", AddFileMenu.class);
        krnl.addCmd("AddPlugin", AddPlugin.class);
        // The window and its File menu exist before the plug-in is added.
        krnl.doCmdLine("GUI; AddFileMenu");
        GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
        try {
            krnl.doCmd("AddPlugin", TextToken.stringToLiteral(jar.getPath()));
            assertEquals(ExportPDF.class, krnl.getCmdClass("exportpdf"));
            // Adding the plug-in also placed iText.jar from the plug-in's directory on the
            // kernel's class loader.
            assertTrue(Arrays.asList(krnl.getClassLoader().getURLs()).contains(new File(s_dir, "iText.jar").toURI().toURL()));
            JMenu file = gui.getJMenuBar().getMenu(0);
            int i = 0;
            // Searches for the item named Export DXF and skips null entries, which JMenu.getItem
            // returns for separators; the PDF item must come right after it.
            while (file.getItem(i) == null || !"Export DXF".equals(file.getItem(i).getName()))
                i++;
            assertEquals("Export PDF", file.getItem(i + 1).getName());
        } finally {
            // The window is disposed even when an assertion fails.
            gui.dispose();
        }
    }
}
