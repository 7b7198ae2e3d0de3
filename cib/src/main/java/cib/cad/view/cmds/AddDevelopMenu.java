package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Adds the Develop menu: the commands that extend and configure the program
 * (commands, menu items, view controllers, properties, class path, macros).
 * The menu is hidden unless shown with {@link #setVisible(boolean)} (the
 * Misc menu has a check box for it).
 */
public class AddDevelopMenu extends AddMenu {
	public static final String TEXT = Messages.getString("view.cmds.AddDevelopMenu.0"); //$NON-NLS-1$
	public static final String NAME = "Develop"; //$NON-NLS-1$
	/**
	 * Shared by all instances. A visibility set before any menu exists is kept here and applied
	 * when the menu is built.
	 */
	private static boolean s_visible = false;
	/**
	 * The most recently built Develop menu, and null until _addMenu has built one. Until then,
	 * setVisible only records the flag.
	 */
	private static JMenu s_menu = null;

	/** Returns true if the Develop menu is shown. */
	public static boolean isVisible() {
		return s_visible;
	}

	/** Shows or hides the Develop menu. */
	public static void setVisible(boolean visible) {
		s_visible = visible;
		// Without a built menu, the flag alone changes; it takes effect when _addMenu runs.
		if (s_menu != null) {
			s_menu.setVisible(visible);
		}
	}

	@Override
	protected void _addMenu(Object context) {
		Kernel krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		JMenuBar menuBar = gui.getJMenuBar();
		// Returning here leaves s_menu pointing to the menu already on the bar, so setVisible
		// keeps controlling that one.
		if (containsMenu(menuBar, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddDevelopMenu.1") + NAME + //$NON-NLS-1$
				Messages.getString("view.cmds.AddDevelopMenu.2")); //$NON-NLS-1$
			return;
		}
		gui.addInputDevice(m_inputDevice);
		m_menu = ViewUtilities.createMenu(TEXT, NAME, KeyEvent.VK_D);

		// Message keys run .3 to .42 in the order of the items, two per item; inserting an item
		// means new or renumbered keys.
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.3"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.4"), null, "putcmd")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.5"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.6"), null, "removecmd")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.7"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.8"), null, "addmenuitem")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.9"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.10"), null, "putviewcontroller")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.addSeparator();
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.11"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.12"), null, "setprop")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.13"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.14"), null, "setmousestrokeprop")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.15"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.16"), null, "refdlg")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.addSeparator();
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.17"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.18"), null, "addclasspath")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.19"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.20"), null, "addresourcedir")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.addSeparator();
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.21"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.22"), null, "logging")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.23"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.24"), null, "macroload")); //$NON-NLS-1$ //$NON-NLS-2$
		// V and C are the mnemonics of the two submenus. They must stay distinct within the
		// Develop menu.
		JMenu varMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddDevelopMenu.25"), KeyEvent.VK_V); //$NON-NLS-1$
		varMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		varMenu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.26"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.27"), null, "vartext")); //$NON-NLS-1$ //$NON-NLS-2$
		varMenu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.28"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.29"), null, "vardistance")); //$NON-NLS-1$ //$NON-NLS-2$
		varMenu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.30"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.31"), null, "varmmpernu")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(varMenu);
		JMenu conMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddDevelopMenu.32"), KeyEvent.VK_C); //$NON-NLS-1$
		conMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		conMenu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.33"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.34"), null, "consave")); //$NON-NLS-1$ //$NON-NLS-2$
		conMenu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.35"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.36"), null, "conrestore")); //$NON-NLS-1$ //$NON-NLS-2$
		conMenu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.37"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.38"), null, "setconsettings")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(conMenu);
		m_menu.addSeparator();
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.39"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.40"), null, "setviewport")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddDevelopMenu.41"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddDevelopMenu.42"), null, "repaintgui")); //$NON-NLS-1$ //$NON-NLS-2$

		// The hidden or shown state is applied before the menu goes onto the bar. s_menu is then
		// set so later setVisible calls reach this menu.
		m_menu.setVisible(s_visible);
		s_menu = m_menu;
		menuBar.add(m_menu);
	}
}
