package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import java.awt.event.KeyEvent;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Adds the Help menu: the help, the developers' help, the list of commands,
 * the introduction, updates, the CADENAS web site and the about box.
 */
public class AddHelpMenu extends AddMenu {
	public static final String TEXT = Messages.getString("view.cmds.AddHelpMenu.0"); //$NON-NLS-1$
	public static final String NAME = "Help"; //$NON-NLS-1$

	@Override
	protected void _addMenu(Object context) {
		Kernel krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		JMenuBar menuBar = gui.getJMenuBar();
		if (containsMenu(menuBar, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddHelpMenu.1") + NAME + //$NON-NLS-1$
				Messages.getString("view.cmds.AddHelpMenu.2")); //$NON-NLS-1$
			return;
		}
		gui.addInputDevice(m_inputDevice);
		// H is the mnemonic of the Help menu. AddDefaultMenus adds this menu last.
		m_menu = ViewUtilities.createMenu(TEXT, NAME, KeyEvent.VK_H);

		// Built with createMenuItem rather than _createItem, so this item can carry KeyEvent.VK_F1
		// with a modifier mask of 0, i.e. plain F1.
		JMenuItem helpItem = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddHelpMenu.3"), //$NON-NLS-1$
			getImageURL("cib/cad/img/help.gif"), ' ', KeyEvent.VK_F1, 0, //$NON-NLS-1$
			Messages.getString("view.cmds.AddHelpMenu.4")); //$NON-NLS-1$
		// Because this item bypasses _createItem, its "help" command listener is attached here by
		// hand.
		helpItem.addActionListener(new _CmdListener("help")); //$NON-NLS-1$
		m_menu.add(helpItem);
		m_menu.add(_createItem(Messages.getString("view.cmds.AddHelpMenu.5"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddHelpMenu.6"), null, "helpdev")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddHelpMenu.7"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddHelpMenu.8"), null, "helpCmds")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddHelpMenu.9"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddHelpMenu.10"), null, "intro")); //$NON-NLS-1$ //$NON-NLS-2$
		// Separators split the help items, the update and web site items, and the about box.
		m_menu.addSeparator();
		m_menu.add(_createItem(Messages.getString("view.cmds.AddHelpMenu.11"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddHelpMenu.12"), null, "checkForUpdates")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddHelpMenu.13"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddHelpMenu.14"), null, "visitCADENAS")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.addSeparator();
		m_menu.add(_createItem(Messages.getString("view.cmds.AddHelpMenu.15"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddHelpMenu.16"), null, "about")); //$NON-NLS-1$ //$NON-NLS-2$
		menuBar.add(m_menu);
	}
}
