/*
 * Starts the window the way the program does and keeps a copy of the kernel's listener list as it
 * was beforehand. The kernel loop then runs on a daemon thread. Tests click menu items and pick
 * combo box entries on the event thread, type follow-up input, and check the drawing and the
 * attribute manager. Methods run in name order and depend on each other: c_ uses the path drawn in
 * a_ and the line width that the menu item added in b_ registers. tearDownClass ends the loop,
 * drops every listener added since the snapshot and puts a console interface back in place.
 */
package cib.cad.view.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cib.cad.db.Database;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.kernel.ConsoleUserInterface;
import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.StandardCommands;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.cad.view.GraphicalUserInterfaceTest;
import cib.cad.view.LineWidthComboBox;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The default menus and tool bars as the program puts them up (needs a
 * display): menu items and combo boxes fire commands that the kernel runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddMenuTest {

    private static File s_dir;
    private static Kernel s_krnl;
    private static Thread s_loop;
    private static GraphicalUserInterface s_gui;
    /**
     * The kernel's listeners as they were before the window came up, kept for tearDownClass.
     */
    private static List<Kernel.Listener> s_listeners;

    /**
     * Reads the kernel's private listener list by reflection. The list returned is the kernel's
     * own, so changing it changes the kernel.
     */
    @SuppressWarnings("unchecked")
    private static List<Kernel.Listener> _listeners() throws Exception {
        Field f = Kernel.class.getDeclaredField("m_listeners");
        f.setAccessible(true);
        return (List<Kernel.Listener>) f.get(s_krnl);
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        s_dir = Files.createTempDirectory("menutest").toFile();
        System.setProperty(Kernel.PROPERTY_FILE, new File(s_dir, "cademia.properties").getPath());
        s_krnl = Kernel.getInstance();
        // a fresh window and drawing, also when another test made the kernel before
        s_krnl.setUserInterface(new ConsoleUserInterface(s_krnl, new ByteArrayInputStream(new byte[0]),
            new PrintStream(System.out)));
        s_krnl.setDatabase(new Database());
        // Copied, so additions made to the live list later do not appear in the snapshot.
        s_listeners = new ArrayList<Kernel.Listener>(_listeners());
        StandardCommands.addAll(s_krnl);
        s_krnl.addCmd("AddViewCmds", AddViewCmds.class);
        // Besides the standard commands, only AddViewCmds is registered here before the start line
        // runs.
        s_krnl.doCmdLine("GUI; AddViewCmds; addAttributeCmds; addLayerCmds; AddDefaultMenus; AddDefaultTools");
        s_gui = (GraphicalUserInterface) s_krnl.getUserInterface();
        s_loop = new Thread(new Runnable() {
            public void run() {
                s_krnl.run();
            }
        });
        s_loop.setDaemon(true);
        s_loop.start();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        _waitForInput();
        InputDeviceAdapter end = new InputDeviceAdapter();
        s_gui.addInputDevice(end);
        // A null input tells the loop that there are no more commands, so it ends.
        end.fireInput(null);
        s_loop.join(5000);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                s_gui.dispose();
            }
        });
        // the window's listeners leave the drawing and the kernel: later tests store drawings without them
        s_krnl.fireStoreStarts();
        // retainAll removes every listener not in the snapshot, which means those added since
        // setUpClass.
        _listeners().retainAll(s_listeners);
        // A console interface reading empty input replaces the disposed window as the kernel's
        // user interface.
        s_krnl.setUserInterface(new ConsoleUserInterface(s_krnl, new ByteArrayInputStream(new byte[0]),
            new PrintStream(System.out)));
        System.clearProperty(Kernel.PROPERTY_FILE);
        for (File f : s_dir.listFiles())
            f.delete();
        s_dir.delete();
    }

    /** Waits until the kernel waits in the input manager for input. */
    private static void _waitForInput() throws Exception {
        // Polls every 10 ms, at most 500 times. The assertion checks the state once more after the
        // loop.
        for (int i = 0; i < 500 && !_suspended(); i++)
            Thread.sleep(10);
        assertTrue(_suspended());
        // The empty task returns only after the events queued before it have run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    private static boolean _suspended() {
        return GraphicalUserInterfaceTest.isSuspendedForInput(s_loop);
    }

    /** Runs r on the event thread (as a click does), then waits until the kernel asks again. */
    private static void _onEdt(Runnable r) throws Exception {
        _waitForInput();
        SwingUtilities.invokeAndWait(r);
        Thread.sleep(50);
        _waitForInput();
    }

    private static void _type(final String line) throws Exception {
        _onEdt(new Runnable() {
            public void run() {
                // The command line is the first text field found, and the typed newline hands its
                // text to the kernel.
                JTextField field = _find(s_gui.getContentPane(), JTextField.class).get(0);
                field.setText(line);
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
            }
        });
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
     * Looks for an item with exactly the given text. getItem gives null for entries that are not
     * menu items, and these are skipped. A missing item fails with its text as the message.
     */
    private static void _click(String menuName, String itemText) throws Exception {
        JMenu menu = AddMenu.getMenu(s_gui.getJMenuBar(), menuName);
        for (int i = 0; i < menu.getItemCount(); i++) {
            final JMenuItem item = menu.getItem(i);
            if (item != null && item.getText().equals(itemText)) {
                _onEdt(new Runnable() {
                    public void run() {
                        // A press time of zero keeps the click immediate.
                        item.doClick(0);
                    }
                });
                return;
            }
        }
        throw new AssertionError(itemText);
    }

    private static List<Component> _components() {
        // A copy, so later changes to the drawing leave the list a test holds unchanged.
        return new ArrayList<Component>(s_krnl.getDatabase().getComponentList());
    }

    @Test
    public void a_defaultMenuItemRunsItsCommand() throws Exception {
        JMenuBar bar = s_gui.getJMenuBar();
        String[] names = { "File", "Edit", "Attributes", "Add", "Modify", "Misc", "Info", "Window", "Develop", "Help" };
        // Exactly these ten menus, in this order.
        assertEquals(names.length, bar.getMenuCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], bar.getMenu(i).getName());
        // The develop menu, ninth in the bar, is present but hidden.
        assertFalse(bar.getMenu(8).isVisible());
        _click("Add", Messages.getString("view.cmds.AddAddMenu.9")); // Path
        // The click started the command. Its two points and Done are then given on the command
        // line.
        _type("0.05 0.05");
        _type("0.25 0.15");
        _type("#menu(Done)");
        // Status 0 after Done, with one path in the drawing.
        assertEquals(0, s_krnl.getCmdExecutionStatus());
        assertEquals(1, _components().size());
        assertTrue(_components().get(0) instanceof ComponentPath2D);
    }

    @Test
    public void b_addedMenuItemGoesBeforeHelp() throws Exception {
        // Adds a Tools menu with one item that runs adddinattributes.
        _type("AddMenuItem Tools \"DIN attributes\" adddinattributes");
        JMenuBar bar = s_gui.getJMenuBar();
        // The new menu goes just before Help, which stays last.
        assertEquals("Tools", bar.getMenu(bar.getMenuCount() - 2).getName());
        assertEquals(AddHelpMenu.NAME, bar.getMenu(bar.getMenuCount() - 1).getName());
        _click("Tools", "DIN attributes");
        // The command run by the item has registered the line width WIDTH_50.
        assertTrue(AttributeManager.getAttributeManager().containsLineWidth("WIDTH_50"));
    }

    @Test
    public void c_comboBoxSetsTheAttributeOfTheSelection() throws Exception {
        // The path drawn in a_, selected so that the combo box applies to it.
        final Component path = _components().get(0);
        s_krnl.getDatabase().getSelectSet().add(path);
        final LineWidthComboBox box = _find(s_gui.getContentPane(), LineWidthComboBox.class).get(0);
        _onEdt(new Runnable() {
            public void run() {
                // The entries are labels. The one whose text is the bundle's name for WIDTH_50 is
                // chosen, and that entry exists only after b_.
                for (int i = 0; i < box.getItemCount(); i++)
                    if (((JLabel) box.getItemAt(i)).getText().equals(Messages.getString("db.att.Attribute.LineWidth.Name.WIDTH_50")))
                        box.setSelectedIndex(i);
            }
        });
        // The kernel has run the resulting command by the time _onEdt returns, because _onEdt
        // waits for the next input request.
        assertEquals("WIDTH_50", path.getAttributes().getLineWidth());
    }
}
