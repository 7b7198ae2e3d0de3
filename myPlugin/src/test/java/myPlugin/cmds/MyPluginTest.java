/*
 * Builds a jar from the example plug-in's compiled classes, starts the graphical interface and
 * adds the jar as a plug-in. It then checks three things. The plug-in's menu is appended as the
 * last menu. Running its start command a second time adds no further menu. The addComp command
 * appends a dimension line whose length and label follow from its two points. The window is
 * disposed and the temporary files are removed in the finally block.
 */
package myPlugin.cmds;

import static org.junit.Assert.assertEquals;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.cmds.AddPlugin;
import cib.cad.kernel.cmds.StartGui;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.AttributedCharacterIterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JMenuBar;

import myPlugin.cmps.ComponentDimLine;

import org.junit.Test;

/**
 * The example plug-in loaded into the program's window (needs a display).
 */
public class MyPluginTest {

    @Test
    public void pluginAddsItsMenuOnceAndItsDimensionLine() throws Exception {
        File dir = Files.createTempDirectory("myplugin").toFile();
        // Points the kernel's property file into the fresh temporary directory.
        System.setProperty(Kernel.PROPERTY_FILE, new File(dir, "cademia.properties").getPath());
        File jar = new File(dir, "myPlugin.jar");
        // Class directory of AddMenu; every regular file below it goes into the jar under a
        // '/'-separated name.
        Path classes = Paths.get(AddMenu.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, out);
            }
        }
        Kernel krnl = Kernel.getInstance();
        krnl.addCmd("GUI", StartGui.class);
        krnl.addCmd("AddPlugin", AddPlugin.class);
        krnl.doCmdLine("GUI");
        // After GUI has run, the user interface is cast to GraphicalUserInterface so the menu bar
        // can be reached.
        GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
        try {
            krnl.doCmd("AddPlugin", TextToken.stringToLiteral(jar.getPath()));
            JMenuBar bar = gui.getJMenuBar();
            // Counted after the plug-in has added its menu, for comparison after the second start.
            int nMenus = bar.getMenuCount();
            // The plug-in's menu is the last one, titled with the localized string from Messages.
            assertEquals(Messages.getString("myPlugin.cms.AddMenu.1"), bar.getMenu(nMenus - 1).getText());
            krnl.doCmd("addMyPluginMenu", ""); // a second start is refused
            assertEquals(nMenus, bar.getMenuCount());

            // The points are (10, 10) and (110, 60), so the length is hypot(100, 50) =
            // 111.80339...
            krnl.doCmd("addComp", "10 10 !110 !60");
            List<Component> comps = krnl.getDatabase().getComponentList();
            // The new dimension line is the last entry in the component list.
            ComponentDimLine dim = (ComponentDimLine) comps.get(comps.size() - 1);
            assertEquals(Math.hypot(100, 50), (Double) dim.getFeature("GEOMETRY.LENGTH").getValue(), 1e-9);
            // Collects the characters of the dimension line's first text into a string.
            AttributedCharacterIterator it = dim.textIterator().next().getAttributedString().getIterator();
            StringBuilder s = new StringBuilder();
            for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next())
                s.append(c);
            // The label shows the length with three decimals: 111.80339... becomes 111.803.
            assertEquals("111.803", s.toString());
        } finally {
            // Runs even when an assertion fails, so the window is closed and the jar removed.
            gui.dispose();
            jar.delete();
            dir.delete();
        }
    }
}
