package cib.cad.view.cmds;

import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.view.GraphicalUserInterface;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.view.ViewUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Sets up a menu of the menu bar and fires commands from its items.
 * Subclasses build the menu in <code>_addMenu</code>; the menu is placed
 * before the Help menu, which stays the last one.
 */
public abstract class AddMenu extends CmdAdapter {
	/**
	 * Input types of _CmdListener: INPUT fires the command line as is; COMMAND and
	 * INTERRUPTING_COMMAND add "setagain" with the same line, the latter firing it as interrupting
	 * input.
	 */
	public static final int INPUT = 0;
	public static final int COMMAND = 1;
	public static final int INTERRUPTING_COMMAND = 2;
	protected JMenu m_menu;
	protected InputDeviceAdapter m_inputDevice;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		m_inputDevice = new InputDeviceAdapter();
		// Kept disabled while the menu is built and placed, so items chosen meanwhile are ignored
		// by _CmdListener.
		m_inputDevice.setEnabled(false);
		_addMenu(context);
		JMenuBar menuBar = gui.getJMenuBar();
		// _addMenu may leave m_menu null, and then nothing is placed.
		if (m_menu != null) {
			_placeMenu(menuBar, m_menu);
		}
		menuBar.revalidate();
		menuBar.repaint();
		m_inputDevice.setEnabled(true);
	}

	/** Builds <code>m_menu</code> (and adds the input device to the user interface). */
	protected abstract void _addMenu(Object context) throws CmdAbortedException;

	/** Puts the menu into the menu bar before the Help menu (or last if there is none). */
	private static void _placeMenu(JMenuBar menuBar, JMenu menu) {
		JMenu help = getMenu(menuBar, AddHelpMenu.NAME);
		int index = menuBar.getComponentIndex(menu);
		// With no Help menu, or when this is the Help menu, the menu goes last, unless it is
		// already in the bar.
		if (help == null || help == menu) {
			if (index < 0) {
				menuBar.add(menu);
			}
			return;
		}
		int helpIndex = menuBar.getComponentIndex(help);
		// A menu already left of Help keeps its place; one right of Help, or a new one, is put
		// just before Help.
		if (index < 0 || index > helpIndex) {
			menuBar.add(menu, helpIndex);
		}
	}

	/** Fires the command of a menu item as input, an interrupting input or a command to repeat with 'again'. */
	protected class _CmdListener implements ActionListener {
		private String m_cmd = null;
		private int m_inputType = INTERRUPTING_COMMAND;

		public _CmdListener(String cmd) {
			m_cmd = cmd;
		}

		public _CmdListener(String cmd, int inputType) {
			m_cmd = cmd;
			m_inputType = inputType;
		}

		public void actionPerformed(ActionEvent e) {
			if (m_inputDevice.isEnabled()) {
				switch (m_inputType) {
				case COMMAND:
					m_inputDevice.fireInput(m_cmd + ";setagain " + m_cmd); //$NON-NLS-1$
					break;
				case INTERRUPTING_COMMAND:
					m_inputDevice.fireInterruptingInput(m_cmd + ";setagain " + m_cmd); //$NON-NLS-1$
					break;
				default:
					m_inputDevice.fireInput(m_cmd);
					break;
				}
			}
		}
	}

	/** Creates an item (icon if any, text and tool tip) that fires the command line <code>cmd</code> interruptingly. */
	protected JMenuItem _createItem(String text, String help, String imagePath, String cmd) {
		JMenuItem item = ViewUtilities.createMenuItem(text,
				imagePath == null ? null : getImageURL(imagePath), ' ', 0, 0, help);
		item.addActionListener(new _CmdListener(cmd));
		return item;
	}

	/** Returns the URL of an image resource, null if there is none. */
	protected URL getImageURL(String path) {
		// Resolved by this class's class loader, so the path is relative to the classpath root and
		// has no leading slash.
		return AddMenu.class.getClassLoader().getResource(path);
	}

	/** Returns the menu of the menu bar with the given name, null if there is none. */
	protected static JMenu getMenu(JMenuBar menuBar, String name) {
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			JMenu menu = menuBar.getMenu(i);
			// Matches the component name, not the label, case-sensitively; name must not be null.
			if (menu != null && name.equals(menu.getName())) {
				return menu;
			}
		}
		return null;
	}

	/** Returns true if the menu bar has a menu with the given name. */
	protected boolean containsMenu(JMenuBar menuBar, String name) {
		return getMenu(menuBar, name) != null;
	}
}
