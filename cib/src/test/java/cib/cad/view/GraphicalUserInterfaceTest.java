/*
 * Starts the program as its own start does: it registers commands on the kernel and runs the start
 * line that opens the window, menus and tool bars. It then runs the kernel's command loop on a
 * daemon thread. Tests drive the window as a user would, typing lines into the command line or
 * dispatching clicks and button presses on the event thread. After each step they poll until the
 * loop thread waits again in the input manager's suspend. Methods run in name order and build on
 * each other's state: a0 sorts before a_, and the flag set in b_ is checked again in c_ on the
 * second panel.
 */
package cib.cad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cib.cad.db.Database;
import cib.cad.db.att.AddAttributeCmds;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.layer.AddLayerCmds;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.StandardCommands;
import cib.cad.kernel.cmds.AddPath;
import cib.cad.kernel.cmds.SetDrawPanelLayout;
import cib.cad.kernel.cmds.StartGui;
import cib.cad.kernel.cmds.WinFlagsConstruction;
import cib.cad.lang.Messages;
import cib.cad.view.cmds.AddHelpMenu;
import cib.cad.view.cmds.AddViewCmds;
import cib.util.CoordSpace;
import cib.cad.view.cmds.AddWindowMenu;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main window as the program runs it (needs a display): the kernel's
 * command loop on its own thread, input typed on the command line and
 * clicked into the draw panel.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GraphicalUserInterfaceTest {

    /**
     * Shared by all tests of the class: the temporary directory for the property file, the kernel,
     * the thread running its loop, and the window.
     */
    private static File s_dir;
    private static Kernel s_krnl;
    private static Thread s_loop;
    private static GraphicalUserInterface s_gui;

    @BeforeClass
    public static void setUpClass() throws Exception {
        s_dir = Files.createTempDirectory("guitest").toFile();
        // Points the kernel's property file into the temporary directory, which tearDownClass
        // deletes.
        System.setProperty(Kernel.PROPERTY_FILE, new File(s_dir, "cademia.properties").getPath());
        s_krnl = Kernel.getInstance();
        // a fresh window and drawing, also when another test made the kernel before
        s_krnl.setUserInterface(new ConsoleUserInterface(s_krnl, new ByteArrayInputStream(new byte[0]), System.out));
        s_krnl.setDatabase(new Database());
        CoordSpace cs = CoordSpace.getCoordSpace(); // the units of a new start: mm
        // A scale of 1 and both unit ratios of 1 make a model unit one millimetre, so the
        // coordinates the tests use are millimetres.
        cs.setScale(1);
        cs.setMillimetersPerWorldUnit(1);
        cs.setMillimetersPerNaturalUnit(1, "mm", false);
        // The commands that the start line and the tests call by name are registered before the
        // line runs.
        StandardCommands.addAll(s_krnl);
        s_krnl.addCmd("GUI", StartGui.class);
        s_krnl.addCmd("AddViewCmds", AddViewCmds.class);
        s_krnl.addCmd("addAttributeCmds", AddAttributeCmds.class);
        s_krnl.addCmd("addLayerCmds", AddLayerCmds.class);
        s_krnl.addCmd("addPath", AddPath.class);
        s_krnl.addCmd("SetLayout", SetDrawPanelLayout.class);
        s_krnl.addCmd("WinFlagsConstruction", WinFlagsConstruction.class);
        // the start of the program (cib.cad.Cademia)
        s_krnl.doCmdLine("GUI; AddViewCmds; addAttributeCmds; addLayerCmds; AddDefaultMenus; AddDefaultTools");
        // The GUI command has replaced the console interface with the window.
        s_gui = (GraphicalUserInterface) s_krnl.getUserInterface();
        s_loop = new Thread(new Runnable() {
            public void run() {
                s_krnl.run();
            }
        });
        // As a daemon, the loop thread cannot keep the JVM alive if the loop never ends.
        s_loop.setDaemon(true);
        s_loop.start();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Waiting first makes the end input arrive while the loop is waiting for input.
        _waitForInput();
        InputDeviceAdapter end = new InputDeviceAdapter();
        s_gui.addInputDevice(end);
        end.fireInput(null); // no more commands: the loop ends
        // Waits at most five seconds for the loop to finish.
        s_loop.join(5000);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                s_gui.dispose();
            }
        });
        s_krnl.fireLoadStarts(); // the tool bars let go of the drawing (their listeners are not serializable)
        System.clearProperty(Kernel.PROPERTY_FILE);
        for (File f : s_dir.listFiles())
            f.delete();
        s_dir.delete();
    }

    /** Waits until the kernel waits in the input manager for input and the command line shows its prompt. */
    private static void _waitForInput() throws Exception {
        // Polls every 10 ms, at most 500 times, which is about five seconds.
        boolean suspended = false;
        for (int i = 0; i < 500 && !(suspended = _suspended()); i++)
            Thread.sleep(10);
        assertTrue(suspended);
        // The empty task runs only after every event already queued, so the prompt and any other
        // updates the kernel posted are shown once it returns.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    private static boolean _suspended() {
        return isSuspendedForInput(s_loop);
    }

    /** Tells whether a kernel thread waits in the input manager for input (also used by AddMenuTest). */
    public static boolean isSuspendedForInput(Thread loop) {
        // A thread waiting in InputManager's suspend counts, and so does one waiting in a nested
        // class of InputManager, because the class name is matched by prefix. Any other wait or
        // any other thread state gives false.
        if (loop.getState() == Thread.State.WAITING)
            for (StackTraceElement e : loop.getStackTrace())
                if (e.getClassName().startsWith(InputManager.class.getName()) && e.getMethodName().equals("suspend"))
                    return true;
        return false;
    }

    /** Types a line on the command line and waits for the kernel to ask again. */
    private static void _type(final String line) throws Exception {
        // The line is sent only while the kernel waits for it, so it is not lost.
        _waitForInput();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The command line is the first text field that the depth-first search of the
                // content pane finds.
                JTextField field = _find(s_gui.getContentPane(), JTextField.class).get(0);
                field.setText(line);
                // A typed newline is what makes the field hand its text to the kernel.
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
            }
        });
        // The pause lets the loop thread leave its wait. Polling at once could still see the old
        // wait and return before the line is run.
        Thread.sleep(50);
        _waitForInput();
    }

    /**
     * Searches depth-first, each parent before its children, so index 0 is the first match in that
     * order.
     */
    private static <T> List<T> _find(Container c, Class<T> cls) {
        List<T> found = new ArrayList<T>();
        for (java.awt.Component child : c.getComponents()) {
            if (cls.isInstance(child))
                found.add(cls.cast(child));
            if (child instanceof Container)
                found.addAll(_find((Container) child, cls));
        }
        return found;
    }

    /**
     * Skips i panels of the window's iterator, so 0 gives the first panel.
     */
    private static DrawPanel _panel(int i) {
        Iterator<GeometryPanel> it = s_gui.geometryPanelIterator();
        for (; i > 0; i--)
            it.next();
        return (DrawPanel) it.next();
    }

    /** Paints the panel as the screen shows it. */
    private static BufferedImage _paint(final DrawPanel panel) throws Exception {
        // Paints off screen, on the event thread, into an RGB image the size the panel has now.
        final BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Graphics2D g = img.createGraphics();
                panel.paint(g);
                g.dispose();
            }
        });
        return img;
    }

    /**
     * Counts the pixels whose RGB equals the colour exactly, with the alpha byte masked off on
     * both sides.
     */
    private static int _count(BufferedImage img, Color color) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff))
                    n++;
        return n;
    }

    @Test
    public void a0_startOpensWindowWithMenusAndToolBars() throws Exception {
        // The window exists after setUpClass, but the loop may not have reached its first wait
        // yet.
        _waitForInput();
        assertTrue(s_gui.isShowing());
        JMenuBar bar = s_gui.getJMenuBar();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < bar.getMenuCount(); i++)
            names.add(bar.getMenu(i).getName());
        // At least nine menus are required, with the window menu among them and the help menu
        // last.
        assertTrue(names.toString(), names.size() >= 9 && names.contains(AddWindowMenu.NAME));
        assertEquals(AddHelpMenu.NAME, names.get(names.size() - 1));
        assertTrue(s_gui.getToolBarPanel().getComponentCount() > 0);
        assertEquals(1, _find(s_gui.getContentPane(), DrawPanel.class).size());
    }

    @Test
    public void a_typedCommandWithClickedPointIsPainted() throws Exception {
        final DrawPanel panel = _panel(0);
        final Point2D[] clicked = new Point2D[1];
        // addPath waits for a start point, which the click below gives.
        _type("addPath");
        SwingUtilities.invokeAndWait(new Runnable() { // the start point clicked
            public void run() {
                // Model point (50, 50) is turned into the device point that is clicked.
                Point2D p = panel.getProjection().getModelToView().transform(new Point2D.Double(50, 50), null);
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
                // The model point of that exact pixel, where the path must start. It lies within a
                // unit of (50, 50) because device coordinates are truncated to whole pixels.
                clicked[0] = panel.ungriddedModelPoint((int) p.getX(), (int) p.getY());
            }
        });
        // The end point is typed in model units, and the next line ends the command.
        _type("250 150");
        _type("#menu(Done)");
        assertEquals(0, s_krnl.getCmdExecutionStatus());
        List<Component> comps = new ArrayList<Component>(s_krnl.getDatabase().getComponentList());
        assertEquals(1, comps.size());
        ComponentPath2D path = (ComponentPath2D) comps.get(0);
        assertEquals(0, clicked[0].distance(path.getStartVertexLocation()), 1e-9);
        assertEquals(0, clicked[0].distance(50, 50), 1);
        // The middle of the drawn line, in device coordinates.
        Point2D mid = panel.getProjection().getModelToView().transform(
            new Point2D.Double((clicked[0].getX() + 250) / 2, (clicked[0].getY() + 150) / 2), null);
        BufferedImage img = _paint(panel);
        // The corner pixel (2, 2) stands for the background colour.
        int bg = img.getRGB(2, 2);
        boolean drawn = false;
        // Allows one pixel in each direction, since the line may fall beside the exact middle
        // after truncation.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                drawn |= img.getRGB((int) mid.getX() + dx, (int) mid.getY() + dy) != bg;
        assertTrue("the line is painted", drawn);
    }

    @Test
    public void b_flagCommandChangesThePainting() throws Exception {
        DrawPanel panel = _panel(0);
        // Red pixels appear only once the construction hints are on.
        assertEquals(0, _count(_paint(panel), Color.RED));
        _type("WinFlagsConstruction #menu(Yes)1");
        // The command's answer was given on the command line, and the first panel now has the
        // flag.
        assertTrue((panel.getFlags() & GeometryPanel.CONSTRUCTION_HINTS_ON) != 0);
        assertTrue("control points and axes are shown", _count(_paint(panel), Color.RED) > 0);
    }

    @Test
    public void c_wrongLayoutIsRefused() throws Exception {
        // Layout 9 is refused and the command is cancelled. The refused value is reported in the
        // window's text area.
        _type("SetLayout 9 #cancel()");
        final String[] info = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                info[0] = _find(s_gui.getContentPane(), JTextArea.class).get(0).getText();
            }
        });
        // The first text area of the content pane holds the kernel's output.
        assertTrue(info[0].contains(Messages.getString("kernel.cmds.SetDrawPanelLayout.3") + "9"));
        // The refused value leaves the one-panel layout in place.
        assertEquals(Desktop.LAYOUT_1_PANEL, s_gui.getDrawPanelLayout());
        _type("SetLayout #menu(2V)");
        assertEquals(Desktop.LAYOUT_2_PANELS_VERTICAL, s_gui.getDrawPanelLayout());
        // The second panel of the new layout has the id 2.
        assertEquals(2, _panel(1).getId());
        // The construction hints set in b_ on the first panel are found on the new panel as well.
        assertTrue((_panel(1).getFlags() & GeometryPanel.CONSTRUCTION_HINTS_ON) != 0); // taken over
    }

    @Test
    public void d_formClosedByOKOrCancelManyTimesDoesNotHang() throws Exception {
        // Twenty rounds are run, the even ones closed by OK and the odd ones by cancel. A round
        // that leaves a command running shows up as a nonzero status.
        for (int i = 0; i < 20; i++) {
            _type("modDefaultLayer");
            BasicUserForm form = null;
            // Polls the open windows every 10 ms, for up to three seconds, until a BasicUserForm
            // is showing.
            for (int t = 0; t < 300 && form == null; t++, Thread.sleep(10))
                for (java.awt.Window w : java.awt.Window.getWindows())
                    if (w instanceof BasicUserForm && w.isShowing())
                        form = (BasicUserForm) w;
            final javax.swing.JButton button = i % 2 == 0 ? form.btnOK : form.btnESC;
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // doClick runs on the event thread, as a real press does.
                    button.doClick();
                }
            });
            // Gives the command up to three seconds to reach status 0 after the click.
            for (int t = 0; t < 300 && s_krnl.getCmdExecutionStatus() != 0; t++)
                Thread.sleep(10);
            assertEquals("try " + i, 0, s_krnl.getCmdExecutionStatus());
        }
    }

    /** The digitizing of a model point in a draw panel, as a click gives it. */
    private static String _dig(DrawPanel panel, double x, double y) {
        // Device coordinates are truncated to whole pixels, and the panel's id is appended after
        // them.
        Point2D p = panel.getProjection().getModelToView().transform(new Point2D.Double(x, y), null);
        return "#dig(" + (int) p.getX() + " " + (int) p.getY() + " " + panel.getId() + ")";
    }

    @Test
    public void e_unselectPointsUnmarksThePointsInTheWindow() throws Exception {
        DrawPanel panel = _panel(0);
        // Adds a line from (50, 50) to (150, 100), which is then the last component of the
        // drawing.
        _type("addLine 50 50 150 100");
        Database db = s_krnl.getDatabase();
        Component line = db.getComponentList().get(db.getComponentList().size() - 1);
        // The window from (40, 40) to (160, 110) holds both end points of the line, so both are
        // marked.
        _type("selectPoints " + _dig(panel, 40, 40) + " " + _dig(panel, 160, 110));
        // This window holds only the end (150, 100). The start stays marked and keeps the line
        // selected.
        _type("unselectPoints " + _dig(panel, 140, 90) + " " + _dig(panel, 160, 110));
        assertTrue(db.getSelectSet().contains(line));
        // Point 0 stays marked and point 1 is unmarked.
        assertTrue(db.getMarkerMap().primitiveMarked(line, 2, 0) && !db.getMarkerMap().primitiveMarked(line, 2, 1));
        // Unmarking the start as well leaves no marked point.
        _type("unselectPoints " + _dig(panel, 40, 40) + " " + _dig(panel, 60, 60));
        assertFalse(db.getSelectSet().contains(line)); // no marked point left
    }
}
