package myPlugin.cmds;

import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Command to add a menu to the gui. We also add an input device that
 * fires the "addComp" input when the menu item is selected.
 */
public class AddMenu extends CmdAdapter {

    // /////////////
    // Class variables.

    /**
     * This is used to ensure that our plugin can only be used once.
     */
    private static int s_started = 0;

    // /////////////
    // Cmd methods.
    public void doCmd(Object context) throws CmdAbortedException {
        // Post-increment: only the first call sees 0 and continues. The counter is static, so
        // every later call on any instance aborts.
        if (s_started++ != 0) {
            throw new CmdAbortedException(
                        Messages.getString("myPlugin.cms.AddMenu.0")); //$NON-NLS-1$
        }
        final Kernel krnl = (Kernel) context;
        GraphicalUserInterface gui =
            (GraphicalUserInterface) krnl.getUserInterface();

        // Register our input device with the gui.
        final InputDeviceAdapter inputDevice = new InputDeviceAdapter();
        // The device is registered here and captured by the listener below, so selecting the item
        // feeds input into the gui.
        gui.addInputDevice(inputDevice);

        // Create a menu.
        JMenuBar menuBar = gui.getJMenuBar();
        JMenu menu = new JMenu(Messages.getString("myPlugin.cms.AddMenu.1")); //$NON-NLS-1$
        menuBar.add(menu);

        // Create an item to be added to our menu.
        JMenuItem menuItem =
            new JMenuItem(Messages.getString("myPlugin.cms.AddMenu.2")); //$NON-NLS-1$
        // Each selection fires "addComp" through the device; this needs inputDevice to be final so
        // the anonymous class can capture it.
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                inputDevice.fireInput("addComp");
            }
        });
        menu.add(menuItem);
    }
}
