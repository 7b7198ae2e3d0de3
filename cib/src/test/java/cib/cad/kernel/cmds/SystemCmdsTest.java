/*
 * Tests plug-in loading, resource directories, the update check and printing by registering four
 * commands on the kernel from Kernel.getInstance() and running them as typed commands. The
 * class-wide temporary directory holds the properties file, a compiled plug-in and its jar, a
 * resource tree and print output, and all of it is deleted after the class. The plug-in test
 * compiles Java source at run time, so it needs the system Java compiler. The update test starts a
 * stub server as a separate Java process.
 */
package cib.cad.kernel.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cib.cad.db.comp.ComponentLine2D;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.lang.Messages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plug-ins, the update check and printing, run as typed commands.
 */
public class SystemCmdsTest {

    private static File s_dir;

    @BeforeClass
    public static void setUpClass() throws IOException {
        s_dir = Files.createTempDirectory("systemcmdstest").toFile();
        System.setProperty(Kernel.PROPERTY_FILE, new File(s_dir, "cademia.properties").getPath());
    }

    @AfterClass
    public static void tearDownClass() throws IOException {
        System.clearProperty(Kernel.PROPERTY_FILE);
        // Walking in reverse order deletes files before the directories that hold them.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(s_dir.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Each test gets the kernel with a console reading empty input and the four commands under
     * test added.
     */
    private static Kernel _kernel() {
        Kernel krnl = Kernel.getInstance();
        krnl.setUserInterface(new ConsoleUserInterface(krnl,
            new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream())));
        krnl.addCmd("AddPlugin", AddPlugin.class);
        krnl.addCmd("AddResourceDir", AddResourceDir.class);
        krnl.addCmd("checkForUpdates", CheckForUpdates.class);
        krnl.addCmd("print0", PrintDefault.class);
        return krnl;
    }

    /** Runs the command line and returns what it printed on the standard output. */
    private static String _out(Kernel krnl, String cmdLine) {
        // System.out is restored in finally, so a failing command cannot leave the output
        // redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            krnl.doCmdLine(cmdLine);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void pluginJarIsServedAndStarted() throws Exception {
        File src = new File(s_dir, "tiny/Start.java");
        src.getParentFile().mkdirs();
        // The plug-in's command stores the URL the kernel gives for plugin TINY, which proves both
        // that the start command ran and that the URL was known by then.
        Files.write(src.toPath(), ("package tiny; public class Start extends cib.util.cmd.CmdAdapter {"
            + " public void doCmd(Object c) { cib.cad.kernel.Kernel k = (cib.cad.kernel.Kernel) c;"
            + " k.setProperty(\"tiny.started\", String.valueOf(k.getPluginURL(\"TINY\"))); } }").getBytes());
        // The class path is the location Kernel was loaded from, so the source compiles against
        // the kernel classes; 0 means the compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", new File(Kernel.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), src.getPath()));
        File jar = new File(s_dir, "tiny.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(AddPlugin.DESCRIPTOR));
            // The descriptor names the plug-in TINY, names tinyStart as its start command and maps
            // tinyStart to the compiled class.
            out.write("plugin.name=TINY\nplugin.start=tinyStart\ntinyStart=tiny.Start\n".getBytes());
            out.putNextEntry(new JarEntry("tiny/Start.class"));
            out.write(Files.readAllBytes(new File(s_dir, "tiny/Start.class").toPath()));
        }
        Kernel krnl = _kernel();
        // stringToLiteral quotes the path, so a path with spaces stays one argument.
        krnl.doCmd("AddPlugin", TextToken.stringToLiteral(jar.getPath()));
        String url = jar.toURI().toURL().toString();
        assertEquals(url, krnl.getProperty("tiny.started"));
        assertEquals(url, String.valueOf(krnl.getPluginURL("TINY")));
        // The jar path is kept in the property AddPlugin.PROPERTY.
        assertEquals(jar.getPath(), krnl.getProperty(AddPlugin.PROPERTY));
        // loaded once only: the start command does not run again
        krnl.setProperty("tiny.started", "-");
        krnl.doCmd("AddPlugin", TextToken.stringToLiteral(jar.getPath()));
        assertEquals("-", krnl.getProperty("tiny.started"));
    }

    @Test
    public void resourceDirServesItsFiles() throws IOException {
        File dir = new File(s_dir, "res");
        new File(dir, "img").mkdirs();
        // A one-byte file is enough, since only the lookup through the kernel's class loader is
        // checked.
        Files.write(new File(dir, "img/x.gif").toPath(), new byte[] {1});
        Kernel krnl = _kernel();
        krnl.doCmd("AddResourceDir", TextToken.stringToLiteral(dir.getPath()));
        assertNotNull(krnl.getClassLoader().getResource("img/x.gif"));
    }

    @Test
    public void updateCheckAnswersNewerAndCurrent() throws Exception {
        Kernel krnl = _kernel();
        // 99.1 must be reported as newer; the current version must get the other message, which is
        // built from two parts around the version.
        for (String version : new String[] {"99.1", About.getVersion()}) {
            // The stub path depends on the working directory: the parent is used when ../cib
            // exists.
            File stub = new File(new File("../cib").isDirectory() ? ".." : ".", "stubs/UpdateServer.java");
            // The java launcher runs the stub source with port 0 and the version to announce; the
            // first line it prints is taken as the address.
            Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                stub.getPath(), "0", version).redirectErrorStream(true).start();
            try {
                String address = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
                krnl.setProperty(CheckForUpdates.PROPERTY, address);
                String out = _out(krnl, "checkForUpdates");
                String expected = version.equals("99.1")
                    ? Messages.getString("kernel.cmds.CheckForUpdates.3") + "99.1"
                    : Messages.getString("kernel.cmds.CheckForUpdates.5") + version + Messages.getString("kernel.cmds.CheckForUpdates.6");
                assertTrue(out, out.contains(expected));
            } finally {
                // The server is destroyed in finally so it does not outlive the test.
                server.destroy();
            }
        }
    }

    @Test
    public void printToTheStandInPrinterWritesPostScript() throws IOException {
        Kernel krnl = _kernel();
        krnl.getDatabase().getComponentSet().add(new ComponentLine2D(0, 0, 100, 50));
        File ps = new File(s_dir, "print.ps");
        // The printer output goes to this file through _Print.PROPERTY.
        krnl.setProperty(_Print.PROPERTY, ps.getPath());
        assertTrue(_out(krnl, "print0 0 0 !100 !50").contains(Messages.getString("kernel.cmds._Print.7")));
        String text = new String(Files.readAllBytes(ps.toPath()), StandardCharsets.ISO_8859_1);
        // A PostScript file begins with %! and prints its page with showpage.
        assertTrue(text.startsWith("%!PS"));
        assertTrue(text.contains("showpage"));
    }
}
