/*
 * Builds the Edit menu for a kernel whose user interface is a GraphicalUserInterface, and keeps
 * the menu's items enabled or disabled in step with the kernel. _addMenu first refuses to add a
 * second menu with the same name. It then registers the inherited input device and builds undo,
 * redo, again, the Select and Unselect submenus, pick near and remove, wiring each leaf item to a
 * _CmdListener that carries a command name. A Kernel.Listener toggles the items when a command
 * starts, when it ends and when the kernel waits, reading the component and selection sets from
 * the kernel's database. The menu goes onto the bar only after all items and the listener are in
 * place.
 */
package cib.cad.view.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 *  Adds Edit menu.
 *
 */
public class AddEditMenu extends AddMenu {
	public static final String TEXT = Messages.getString("view.cmds.AddEditMenu.0"); //$NON-NLS-1$
	/**
	 * Fixed, untranslated identifier that is passed to createMenu along with TEXT and checked by
	 * containsMenu, so a duplicate is found whatever the display language.
	 */
	public static final String NAME = "Edit"; //$NON-NLS-1$
	
	/**
	 *  Adds menu.
	 *
	 *@param  context  kernel
	 */
	@Override
	protected void _addMenu(Object context) {
		// The context must be a Kernel whose getUserInterface returns a GraphicalUserInterface;
		// any other object fails here or on the next line with a ClassCastException.
		final Kernel krnl = (Kernel)context;
		GraphicalUserInterface gui = (GraphicalUserInterface)krnl.getUserInterface();
		final JMenuBar menuBar = gui.getJMenuBar();
		
		// If a menu with this name is already on the bar, the method only prints a warning to
		// standard error and returns, so no input device, items or kernel listener are added a
		// second time.
		if (containsMenu(menuBar, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddEditMenu.1") + NAME + //$NON-NLS-1$
            	Messages.getString("view.cmds.AddEditMenu.2")); //$NON-NLS-1$
			return;
		}

		// Registers the inherited input device with the GUI before any item is built.
		gui.addInputDevice(m_inputDevice);

		m_menu = ViewUtilities.createMenu(TEXT, NAME, KeyEvent.VK_E);

		final JMenuItem undoItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.3"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/undo.gif"), //$NON-NLS-1$
			'U', KeyEvent.VK_Z, ViewUtilities.SHORTCUT,
   			Messages.getString("view.cmds.AddEditMenu.5")); //$NON-NLS-1$
		// The string is the kernel command that the item triggers. Undo, redo, again and remove
		// pass an extra argument of 1, while the select, unselect and pick-near items use the
		// one-argument constructor.
		undoItem.addActionListener(new _CmdListener("undo", //$NON-NLS-1$
																	   1));
        m_menu.add(undoItem);
        
		final JMenuItem redoItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.7"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/redo.gif"), //$NON-NLS-1$
			'R', KeyEvent.VK_Y, ViewUtilities.SHORTCUT,
   			Messages.getString("view.cmds.AddEditMenu.9")); //$NON-NLS-1$
		redoItem.addActionListener(new _CmdListener("redo", //$NON-NLS-1$
																	   1));
        m_menu.add(redoItem);

        m_menu.addSeparator();

		// Again is bound to F6 with no modifier (0), unlike undo and redo, which use the platform
		// shortcut modifier.
		final JMenuItem againItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.11"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/again.gif"), //$NON-NLS-1$
			'A', KeyEvent.VK_F6, 0,
			Messages.getString("view.cmds.AddEditMenu.13")); //$NON-NLS-1$
		againItem.addActionListener(new _CmdListener("again",  //$NON-NLS-1$
																	   1));
        m_menu.add(againItem);

        m_menu.addSeparator();

		JMenu selectMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddEditMenu.15"), //$NON-NLS-1$
								 KeyEvent.VK_S);
		selectMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));

		final JMenuItem selectAllItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.16"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/selectall.gif"), //$NON-NLS-1$
			'A', KeyEvent.VK_A, ViewUtilities.SHORTCUT,
   			Messages.getString("view.cmds.AddEditMenu.18")); //$NON-NLS-1$
		selectAllItem.addActionListener(new _CmdListener("selectall")); //$NON-NLS-1$
		selectMenu.add(selectAllItem);

        final JMenuItem selectByNameItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.20"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/selectbyname.gif"), //$NON-NLS-1$
			'n', 0, 0,
   			Messages.getString("view.cmds.AddEditMenu.22")); //$NON-NLS-1$
		selectByNameItem.addActionListener(new _CmdListener("selectbyname")); //$NON-NLS-1$
		selectMenu.add(selectByNameItem);

        final JMenuItem selectByPickItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.24"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/selectbypick.gif"), //$NON-NLS-1$
			'p', 0, 0,
   			Messages.getString("view.cmds.AddEditMenu.26")); //$NON-NLS-1$
		selectByPickItem.addActionListener(new _CmdListener("selectbypick")); //$NON-NLS-1$
		selectMenu.add(selectByPickItem);

        final JMenuItem selectByPickInsideItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.28"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/selectbypickinside.gif"), //$NON-NLS-1$
			'i', 0, 0,
   			Messages.getString("view.cmds.AddEditMenu.30")); //$NON-NLS-1$
		selectByPickInsideItem.addActionListener(new _CmdListener("selectbypickinside")); //$NON-NLS-1$
		selectMenu.add(selectByPickInsideItem);

		final JMenuItem selectPointsItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.32"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/selectpoints.gif"), //$NON-NLS-1$
			'c', 0, 0,
   			Messages.getString("view.cmds.AddEditMenu.34")); //$NON-NLS-1$
		selectPointsItem.addActionListener(new _CmdListener("selectpoints")); //$NON-NLS-1$
		selectMenu.add(selectPointsItem);

        m_menu.add(selectMenu);

		JMenu unselectMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddEditMenu.36"), //$NON-NLS-1$
								 KeyEvent.VK_N);
		unselectMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));

		// Unselect all uses the same A key as Select all but adds ALT_MASK to the shortcut
		// modifier, so the two accelerators differ only by Alt.
		final JMenuItem unselectAllItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.37"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/unselectall.gif"), //$NON-NLS-1$
			'A', KeyEvent.VK_A, ViewUtilities.SHORTCUT +
   			                                 InputEvent.ALT_MASK,
   			Messages.getString("view.cmds.AddEditMenu.39")); //$NON-NLS-1$
		unselectAllItem.addActionListener(new _CmdListener("unselectall")); //$NON-NLS-1$
		unselectMenu.add(unselectAllItem);

        final JMenuItem unselectByNameItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.41"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/unselectbyname.gif"), //$NON-NLS-1$
			'n', 0, 0,
   			Messages.getString("view.cmds.AddEditMenu.43")); //$NON-NLS-1$
		unselectByNameItem.addActionListener(new _CmdListener("unselectbyname")); //$NON-NLS-1$
		unselectMenu.add(unselectByNameItem);

        final JMenuItem unselectByPickItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.45"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/unselectbypick.gif"), //$NON-NLS-1$
			'p', 0, 0,
   			Messages.getString("view.cmds.AddEditMenu.47")); //$NON-NLS-1$
		unselectByPickItem.addActionListener(new _CmdListener("unselectbypick")); //$NON-NLS-1$
		unselectMenu.add(unselectByPickItem);

        final JMenuItem unselectByPickInsideItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.49"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/unselectbypickinside.gif"), //$NON-NLS-1$
			'i', 0, 0,
   			Messages.getString("view.cmds.AddEditMenu.51")); //$NON-NLS-1$
		unselectByPickInsideItem.addActionListener(new _CmdListener("unselectbypickinside")); //$NON-NLS-1$
		unselectMenu.add(unselectByPickInsideItem);

		final JMenuItem unselectPointsItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.53"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/unselectpoints.gif"), //$NON-NLS-1$
			'c', 0, 0,
   			Messages.getString("view.cmds.AddEditMenu.55")); //$NON-NLS-1$
		unselectPointsItem.addActionListener(new _CmdListener("unselectpoints")); //$NON-NLS-1$
		unselectMenu.add(unselectPointsItem);

        m_menu.add(unselectMenu);

		// Pick near is a direct item of the Edit menu with no icon (null URL) and no accelerator.
		final JMenuItem pickNearItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.57"), null, //$NON-NLS-1$
		    'P', 0, 0,
   			Messages.getString("view.cmds.AddEditMenu.58")); //$NON-NLS-1$
		pickNearItem.addActionListener(new _CmdListener("picknear")); //$NON-NLS-1$
		m_menu.add(pickNearItem);

        m_menu.addSeparator();

		// The Delete key alone, with modifier 0, triggers remove.
		final JMenuItem removeItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddEditMenu.60"), //$NON-NLS-1$
			getImageURL("cib/cad/img/remove.gif"), //$NON-NLS-1$
			'm', KeyEvent.VK_DELETE, 0,
   			Messages.getString("view.cmds.AddEditMenu.62")); //$NON-NLS-1$
		removeItem.addActionListener(new _CmdListener("remove", //$NON-NLS-1$
																	   1));
        m_menu.add(removeItem);

		// The anonymous listener captures the final local items and the kernel and keeps no state
		// of its own, so each callback recomputes enablement from the kernel and database at the
		// moment it runs.
		krnl.addListener(new Kernel.Listener() {

			@Override
			public void waitingForCmd() {
				Database db = krnl.getDatabase();
				Set<Component> selSet = db.getSelectSet();
				
				undoItem.setEnabled(krnl.canUndoMore());
				redoItem.setEnabled(krnl.canRedoMore());
				againItem.setEnabled(krnl.getLastCmd() != null);
				removeItem.setEnabled(!selSet.isEmpty());
			}

			@Override
			public void cmdStarts(final String cmdName) {
				undoItem.setEnabled(false);
				redoItem.setEnabled(false);
				againItem.setEnabled(false);
				removeItem.setEnabled(false);
			}
			
			@Override
			public void cmdEnds(final String cmdName) {
				Database db = krnl.getDatabase();
				Set<Component> compSet = db.getComponentSet();
				Set<Component> selSet = db.getSelectSet();

				// An empty drawing disables the whole Select submenu; select points and pick near
				// also need at least one component.
				selectMenu.setEnabled(!compSet.isEmpty());
				selectAllItem.setEnabled(compSet.size() != selSet.size());
				selectByNameItem.setEnabled(compSet.size() != selSet.size());
				selectByPickItem.setEnabled(compSet.size() != selSet.size());
				selectByPickInsideItem.setEnabled(compSet.size() != selSet.size());
				selectPointsItem.setEnabled(!compSet.isEmpty());
				// The Unselect submenu is enabled as a whole from a non-empty selection; its items
				// are never toggled one by one.
				unselectMenu.setEnabled(!selSet.isEmpty());
				pickNearItem.setEnabled(!compSet.isEmpty());
			}
		});

		// Added last, so the bar receives a fully populated menu with its listener already
		// registered.
		menuBar.add(m_menu);
	}
}
