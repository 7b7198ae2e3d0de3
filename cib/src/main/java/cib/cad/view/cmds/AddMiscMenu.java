package cib.cad.view.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentDimSingle;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The 'cib.cad.view.cmds.AddMiscMenu' class adds a menu to the graphical user
 * interface that contains the 'Miscellaneous' commands.
 */
public class AddMiscMenu extends AddMenu {
	// **************************************** Named constants

	/**
	 * The 'TEXT' constant specifies the text of the 'Misc' menu.
	 */
	public static final String TEXT = Messages.getString("view.cmds.AddMiscMenu.0"); //$NON-NLS-1$
	/**
	 * The 'NAME' constant specifies a name to identify the menu (used to check
	 * if a menu has already been added).
	 */
	public static final String NAME = "Misc"; //$NON-NLS-1$

	// **************************************** Methods

	/* (non-Javadoc)
	 * @see cib.cad.view.cmds.AddMenu#_addMenu(java.lang.Object)
	 */
	protected void _addMenu(final Object context) {
		// The context must be a Kernel whose user interface is a GraphicalUserInterface; otherwise
		// these casts throw ClassCastException before anything is added.
		final Kernel krnl = (Kernel) context;
		final GraphicalUserInterface gui = (GraphicalUserInterface) krnl
				.getUserInterface();
		final JMenuBar menuBar = gui.getJMenuBar();
		// See if the menu has already been added.
		if (containsMenu(menuBar, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddMiscMenu.1") + NAME + //$NON-NLS-1$
												Messages.getString("view.cmds.AddMiscMenu.2"));     //$NON-NLS-1$
			// Returning here, before the input device, items and listeners are registered, keeps a
			// repeated call from adding a duplicate menu or a second kernel listener.
			return;
		}
		// Add the input device to the graphical user interface.
		gui.addInputDevice(m_inputDevice);
		// Build the 'Misc' menu.
		m_menu = ViewUtilities.createMenu(TEXT, NAME, 'C');
		// Add the 'setscale' command to the menu.
		JMenuItem scaleItem = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddMiscMenu.3"), //$NON-NLS-1$
				getImageURL("cib/cad/img/setscale.gif"), 'S', 0, 0, //$NON-NLS-1$
												Messages.getString("view.cmds.AddMiscMenu.5"));             //$NON-NLS-1$
		scaleItem.addActionListener(new _CmdListener("setscale", 1)); //$NON-NLS-1$
		m_menu.add(scaleItem);
		// Add the 'setucs' command to the menu.
		JMenuItem ucsItem = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddMiscMenu.7"), //$NON-NLS-1$
				getImageURL("cib/cad/img/setucs.gif"), 'U', 0, 0,     //$NON-NLS-1$
																Messages.getString("view.cmds.AddMiscMenu.9")); //$NON-NLS-1$
		ucsItem.addActionListener(new _CmdListener("setucs", 1)); //$NON-NLS-1$
		m_menu.add(ucsItem);
		// Add the 'setNaturalUnit' command to the menu.
		JMenuItem setNaturalUnitItem = ViewUtilities.createMenuItem(
				Messages.getString("view.cmds.AddMiscMenu.11"), null, 'U', 0, 0, Messages.getString("view.cmds.AddMiscMenu.12")); //$NON-NLS-1$ //$NON-NLS-2$
		setNaturalUnitItem.addActionListener(new _CmdListener(
				"setNaturalUnit", 1)); //$NON-NLS-1$
		m_menu.add(setNaturalUnitItem);
		// Add a separator to the menu.
		m_menu.addSeparator();
		// Add the 'setDimMaster' command to the menu.
		JMenuItem setDimMasterItem = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddMiscMenu.14"), //$NON-NLS-1$
				null, 'M', 0, 0,                 Messages.getString("view.cmds.AddMiscMenu.15"));                  //$NON-NLS-1$
		// The kernel listener below never touches this item; its enabled state is set only when
		// the menu opens.
		setDimMasterItem.addActionListener(new _CmdListener("setDimMaster", 2)); //$NON-NLS-1$
		m_menu.add(setDimMasterItem);
		// Add a separator to the menu.
		m_menu.addSeparator();
		// Add the 'addPlugin' command to the menu.
		JMenuItem pluginItem = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddMiscMenu.17"), null, //$NON-NLS-1$
				'P', 0, 0, Messages.getString("view.cmds.AddMiscMenu.18")); //$NON-NLS-1$
		pluginItem.addActionListener(new _CmdListener("addPlugin")); //$NON-NLS-1$
		m_menu.add(pluginItem);
		// Add the 'dumpPlugins' command to the menu.
		pluginItem = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddMiscMenu.20"), null, 'P', 0, 0, //$NON-NLS-1$
				Messages.getString("view.cmds.AddMiscMenu.21")); //$NON-NLS-1$
		pluginItem.addActionListener(new _CmdListener("dumpPlugins")); //$NON-NLS-1$
		m_menu.add(pluginItem);
		// Add a separator to the menu.
		m_menu.addSeparator();
		// Add an option to show or hide the develop menu.
		final JCheckBoxMenuItem cbItem = new JCheckBoxMenuItem(Messages.getString("view.cmds.AddMiscMenu.23"),         //$NON-NLS-1$
																																									AddDevelopMenu.isVisible());
		// The check state is read from AddDevelopMenu once, when the menu is built, so later
		// visibility changes made elsewhere do not show in the box.
		cbItem.addActionListener(new ActionListener() {

			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				AddDevelopMenu.setVisible(cbItem.getState());
			}
		});
		m_menu.add(cbItem);
		// Add a kernel listener to see if the current command is finished.
		krnl.addListener(new Kernel.Listener() {

			/* (non-Javadoc)
			 * @see cib.cad.kernel.Kernel.Listener#waitingForCmd()
			 */
			public void waitingForCmd() {
				// Only these three items follow the command state; the dim master, plugin and
				// develop-menu entries are left as they are.
				scaleItem.setEnabled(true);
				ucsItem.setEnabled(true);
				setNaturalUnitItem.setEnabled(true);
			}

			/* (non-Javadoc)
			 * @see cib.cad.kernel.Kernel.Listener#cmdStarts(java.lang.String)
			 */
			public void cmdStarts(String cmdName) {
				// Any starting command disables them, whatever its name.
				scaleItem.setEnabled(false);
				ucsItem.setEnabled(false);
				setNaturalUnitItem.setEnabled(false);
			}
		});
		// Add a menu listener to see if a single dimension component is selected.
		m_menu.addMenuListener(new MenuListener() {

			public void menuCanceled(MenuEvent event) {
			}

			public void menuDeselected(MenuEvent event) {
			}

			public void menuSelected(MenuEvent event) {
				boolean dimMasterSelected = false;
				Database db = krnl.getDatabase();
				Set<Component> selSet = db.getSelectSet();
				// An empty or multiple selection leaves the item disabled; with exactly one
				// element the loop checks just that component.
				if (selSet.size() == 1) {
					for (Component comp : selSet) {
						if (comp instanceof ComponentDimSingle) dimMasterSelected = true;
					}
				}
				// This runs on every opening, so selection changes made while the menu was closed
				// are picked up.
				setDimMasterItem.setEnabled(dimMasterSelected);
			}
		});
		// Add the menu to the menu bar.
		menuBar.add(m_menu);
	}
}
