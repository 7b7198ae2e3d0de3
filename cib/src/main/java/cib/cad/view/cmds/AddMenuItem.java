package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.cmd.CmdAbortedException;
import cib.util.view.ViewUtilities;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The command "AddMenuItem menu text cmdline": adds an item with the text to
 * the menu (found by its name, e.g. "File", or by its label; a new menu of
 * that name is put before the Help menu) that runs the command line.
 */
public class AddMenuItem extends AddMenu {
	private String m_toString = null;

	@Override
	protected void _addMenu(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String menuName = krnl.readString(Messages.getString("view.cmds.AddMenuItem.0")); //$NON-NLS-1$
		String text = krnl.readString(Messages.getString("view.cmds.AddMenuItem.1")); //$NON-NLS-1$
		String cmd = krnl.readString(Messages.getString("view.cmds.AddMenuItem.2")); //$NON-NLS-1$
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		JMenuBar menuBar = gui.getJMenuBar();
		m_menu = getMenu(menuBar, menuName);
		// If no menu has exactly that name, the first menu whose name or label matches ignoring
		// case is taken; the loop stops at that match.
		for (int i = 0; m_menu == null && i < menuBar.getMenuCount(); i++) {
			JMenu menu = menuBar.getMenu(i);
			if (menu != null && (menuName.equalsIgnoreCase(menu.getName()) || menuName.equalsIgnoreCase(menu.getText()))) {
				m_menu = menu;
			}
		}
		if (m_menu == null) {
			// A new menu gets menuName as both label and name; doCmd then places it before Help.
			m_menu = ViewUtilities.createMenu(menuName, menuName, 0);
		}
		// Each run of the command adds its own new input device.
		gui.addInputDevice(m_inputDevice);
		// The command line serves as the item's tool tip.
		JMenuItem item = ViewUtilities.createMenuItem(text, null, ' ', 0, 0, cmd);
		// Fired as an interrupting command that 'again' can repeat.
		item.addActionListener(new _CmdListener(cmd));
		m_menu.add(item);
		m_toString = Messages.getString("view.cmds.AddMenuItem.3") + text + //$NON-NLS-1$
			Messages.getString("view.cmds.AddMenuItem.4") + m_menu.getText() + //$NON-NLS-1$
			Messages.getString("view.cmds.AddMenuItem.5"); //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
