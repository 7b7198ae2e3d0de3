/*
 * Checks the developers' help module. Its help set file parses with JavaHelp, its ID content
 * resolves to a page that mentions CADEMIA, and its table of contents has one top entry. A second
 * test packs the compiled module into a jar in a fresh temporary directory and adds it as a
 * plug-in to a kernel with a console interface. It then checks the plug-in URL, the devHelp
 * command and jh.jar on the class loader.
 */
package cib.cadhelp.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.cmds.AddPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.help.HelpSet;
import javax.help.Map;
import javax.help.TOCView;

import org.junit.Test;

/**
 * The developers' help set and the help plug-in.
 */
public class CadHelpTest {

    @Test
    public void helpSetParsesAndContentResolves() throws Exception {
        // The help set is located as a resource through the module's class loader; null gives
        // JavaHelp no extra class loader.
        HelpSet hs = new HelpSet(null, CadHelp.class.getClassLoader().getResource("cib/cadhelp/dev/Help.hs"));
        // Looks up the ID content in the combined map of all the set's maps.
        URL page = hs.getCombinedMap().getURLFromID(Map.ID.create("content", hs));
        try (InputStream in = page.openStream()) {
            // The page is decoded as ISO-8859-1, which accepts any byte.
            assertTrue(new String(in.readAllBytes(), "ISO-8859-1").contains("CADEMIA"));
        }
        // The TOC tree's root has exactly one child, the single top entry.
        assertEquals(1, ((TOCView) hs.getNavigatorView("TOC")).getDataAsTree().getChildCount());
    }

    @Test
    public void pluginJarRegistersItsCommands() throws Exception {
        File dir = Files.createTempDirectory("cadhelpdev").toFile();
        // Points the kernel's property file into the temporary directory.
        System.setProperty(Kernel.PROPERTY_FILE, new File(dir, "cademia.properties").getPath());
        File jar = new File(dir, "cadhelp-dev.jar");
        // Every regular file below the class directory goes into the jar, with '/' as the
        // separator in entry names.
        Path classes = Paths.get(CadHelp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, out);
            }
        }
        Kernel krnl = Kernel.getInstance();
        // Empty input and discarded output let the commands run without a display.
        krnl.setUserInterface(new ConsoleUserInterface(krnl,
            new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream())));
        krnl.addCmd("AddPlugin", AddPlugin.class);
        // The jar path is passed as a text literal.
        krnl.doCmd("AddPlugin", TextToken.stringToLiteral(jar.getPath()));
        // The plug-in is known under the name CADEMIA_helpdev, with the jar's URL.
        assertEquals(jar.toURI().toURL(), krnl.getPluginURL("CADEMIA_helpdev"));
        // Class names are compared, which holds even when the command class was loaded by a
        // different class loader from the test's.
        assertEquals(cib.cadhelp.dev.cmds.Help.class.getName(), krnl.getCmdClass("devHelp").getName());
        // the start command pluginHelpDev added jh.jar beside the plug-in
        assertTrue(Arrays.asList(krnl.getClassLoader().getURLs()).contains(new File(dir, "jh.jar").toURI().toURL()));
        jar.delete();
        dir.delete();
    }
}
