/*
 * Builds the Info menu of the menu bar. It holds single items, a sub-menu of measuring commands
 * and more items, split by separators. AddMenu.doCmd creates the input device disabled, calls
 * _addMenu, then moves the finished menu before the Help menu and enables the device. So the menu
 * must be complete in m_menu when _addMenu returns, and clicks made before placement are ignored.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Adds the Info menu: information on the selection and the drawing,
 * measurements by construction, and the settings of the program.
 */
public class AddInfoMenu extends AddMenu {
	/**
	 * TEXT is the localized label shown to the user, while NAME is a fixed name. Lookups such as
	 * containsMenu and getMenu compare it with the menu's getName(), so it holds across languages.
	 */
	public static final String TEXT = Messages.getString("view.cmds.AddInfoMenu.0"); //$NON-NLS-1$
	public static final String NAME = "Info"; //$NON-NLS-1$

	@Override
	protected void _addMenu(Object context) {
		Kernel krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		JMenuBar menuBar = gui.getJMenuBar();
		// On a duplicate, the method returns before m_menu is assigned and before the input device
		// is added. For a new command object m_menu stays null, so AddMenu.doCmd places nothing
		// and only repaints the bar.
		if (containsMenu(menuBar, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddInfoMenu.1") + NAME + //$NON-NLS-1$
				Messages.getString("view.cmds.AddInfoMenu.2")); //$NON-NLS-1$
			return;
		}
		// The input device is registered before any item exists. Every _CmdListener fires through
		// it, and only while it is enabled.
		gui.addInputDevice(m_inputDevice);
		m_menu = ViewUtilities.createMenu(TEXT, NAME, KeyEvent.VK_I);

		// Message keys come in pairs, label then tool tip, numbered in order from 3 to 43. An item
		// with an image path gets its icon from the class path; a null path or a missing resource
		// gives a null URL. Each item fires its command as interrupting input followed by
		// "setagain", so 'again' repeats it: "info" becomes "info;setagain info".
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.3"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.4"), "cib/cad/img/info.gif", "info")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.5"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.6"), null, "dump")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.7"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.8"), null, "stat")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.9"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.10"), null, "dumpbindings")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.11"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.12"), null, "checksum")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.13"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.14"), null, "settings")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.addSeparator();

		// Sub-menu of the measuring commands, with its own mnemonic M. Its items fire their
		// commands exactly as the top-level items do.
		JMenu conMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddInfoMenu.15"), KeyEvent.VK_M); //$NON-NLS-1$
		conMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		conMenu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.16"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.17"), "cib/cad/img/conpoint.gif", "conpoint")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		conMenu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.18"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.19"), "cib/cad/img/condistance.gif", "condistance")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		conMenu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.20"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.21"), "cib/cad/img/conangle.gif", "conangle")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		conMenu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.22"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.23"), null, "convector")); //$NON-NLS-1$ //$NON-NLS-2$
		conMenu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.24"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.25"), null, "conscale")); //$NON-NLS-1$ //$NON-NLS-2$
		conMenu.addSeparator();
		conMenu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.26"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.27"), null, "conline")); //$NON-NLS-1$ //$NON-NLS-2$
		conMenu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.28"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.29"), null, "conlineseg")); //$NON-NLS-1$ //$NON-NLS-2$
		conMenu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.30"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.31"), null, "concircle")); //$NON-NLS-1$ //$NON-NLS-2$
		conMenu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.32"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.33"), null, "conarc")); //$NON-NLS-1$ //$NON-NLS-2$
		// The sub-menu goes into m_menu only after all its items are added. Any item added later
		// would still show, since Swing holds the sub-menu by reference.
		m_menu.add(conMenu);
		m_menu.addSeparator();

		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.34"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.35"), null, "dumpprops")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.36"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.37"), null, "dumpmousestrokeprop")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.38"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.39"), null, "dumpclasspath")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.40"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.41"), null, "dumpresourcepath")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.addSeparator();
		m_menu.add(_createItem(Messages.getString("view.cmds.AddInfoMenu.42"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddInfoMenu.43"), null, "clearinfoarea")); //$NON-NLS-1$ //$NON-NLS-2$
		// The menu is appended at the end for now, and AddMenu.doCmd then moves it. For example,
		// with the bar [File, Help], Info lands at index 2 and Help is at index 1. Since 2 > 1, it
		// is re-added at index 1, giving [File, Info, Help].
		menuBar.add(m_menu);
	}
}
