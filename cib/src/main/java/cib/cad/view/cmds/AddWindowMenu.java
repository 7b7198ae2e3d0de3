/*
 * Builds the Window menu and adds it to the menu bar of a kernel's graphical user interface. The
 * menu holds view commands (fit, zoom, scale, move), a Position submenu, grid and layout items, a
 * window flags submenu, and a submenu of construction and drag preference check boxes. Each item's
 * behavior is only the command string given to its inherited _CmdListener. A Kernel.Listener
 * registered at the end keeps the menu in step with the kernel. It toggles the layout item as
 * commands start and finish, and after each command it re-enables the position items from the
 * current selection and re-checks the preference boxes from static flags.
 */
package cib.cad.view.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.ext.mod.DragPreferences;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.constr.ConLineSeg2D;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * All construction happens in _addMenu, and the built menu is kept in the inherited m_menu field.
 */
public class AddWindowMenu extends AddMenu {

	/**
	 * Localized label shown for the menu; the duplicate check below is passed NAME, not this text.
	 */
	public final static String TEXT = Messages.getString("view.cmds.AddWindowMenu.0"); //$NON-NLS-1$
	
	/** The name of the menu.
	 */
	public final static String NAME = "Window";

	/**
	 * Expects obj to be a Kernel whose user interface is a GraphicalUserInterface; any other type
	 * throws a ClassCastException at the casts, before anything is registered or added.
	 */
	protected void _addMenu(Object obj) {
		Kernel krnl = (Kernel)obj;
		GraphicalUserInterface gui = 
			(GraphicalUserInterface)krnl.getUserInterface();
		JMenuBar menuBar = gui.getJMenuBar();
		// When containsMenu reports a menu for NAME, a message goes to standard error and the
		// method returns before the input device is registered or any item is built, so a repeated
		// call adds neither a second menu nor a second registration.
		if (containsMenu(menuBar,NAME)) {
			System.err.println(Messages.getString("view.cmds.AddWindowMenu.1")+NAME+Messages.getString("view.cmds.AddWindowMenu.2")); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		gui.addInputDevice(m_inputDevice);
		m_menu = ViewUtilities.createMenu(TEXT,NAME,KeyEvent.VK_W);
		JMenuItem item = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.3"), //$NON-NLS-1$
										 getImageURL("cib/cad/img/winfit.gif"), //$NON-NLS-1$
										 'F',
										 KeyEvent.VK_F2, 0,
										 Messages.getString("view.cmds.AddWindowMenu.5")); //$NON-NLS-1$
		// The three view items differ only in label, icon, character, function key constant (F2,
		// F3, F4) and command text.
		item.addActionListener(new AddMenu._CmdListener("winfit")); //$NON-NLS-1$
		m_menu.add(item);
		item = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.7"), //$NON-NLS-1$
										 getImageURL("cib/cad/img/winzoom.gif"), //$NON-NLS-1$
										 'Z',
										 KeyEvent.VK_F3, 0,
										 Messages.getString("view.cmds.AddWindowMenu.9")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("winzoom")); //$NON-NLS-1$
		m_menu.add(item);
		item = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.11"), //$NON-NLS-1$
										 getImageURL("cib/cad/img/winscale.gif"), //$NON-NLS-1$
										 'S',
										 KeyEvent.VK_F4, 0,
										 Messages.getString("view.cmds.AddWindowMenu.13")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("winscale")); //$NON-NLS-1$
		m_menu.add(item);
		
		// The Move submenu:
		JMenu m = ViewUtilities.createMenu(Messages.getString("view.cmds.AddWindowMenu.15"), //$NON-NLS-1$
									   KeyEvent.VK_M);
		m.setIcon(ViewUtilities.createMenuImageByName(null, false));
		item = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.16"), //$NON-NLS-1$
										 getImageURL("cib/cad/img/winmoveright.gif"), //$NON-NLS-1$
										 'R',0,0,
										 Messages.getString("view.cmds.AddWindowMenu.18")); //$NON-NLS-1$
		// The four move items send winmove with two numbers: the right and left items put plus or
		// minus 0.5 in the first slot and 0 in the second, while up and down put 0 first and plus
		// or minus 0.5 second. Unlike the three items above, they pass 0 where those pass a
		// function key.
		item.addActionListener(new AddMenu._CmdListener("winmove 0.5 0")); //$NON-NLS-1$
		m.add(item);
		item = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.20"), //$NON-NLS-1$
										 getImageURL("cib/cad/img/winmoveleft.gif"), //$NON-NLS-1$
										 'L',0,0,
										 Messages.getString("view.cmds.AddWindowMenu.22")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("winmove -0.5 0")); //$NON-NLS-1$
		m.add(item);
		item = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.24"), //$NON-NLS-1$
										 getImageURL("cib/cad/img/winmoveup.gif"), //$NON-NLS-1$
										 'U',0,0,
										 Messages.getString("view.cmds.AddWindowMenu.26")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("winmove 0 0.5")); //$NON-NLS-1$
		m.add(item);
		item = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.28"), //$NON-NLS-1$
										 getImageURL("cib/cad/img/winmovedown.gif"), //$NON-NLS-1$
										 'D',0,0,
										 Messages.getString("view.cmds.AddWindowMenu.30")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("winmove 0 -0.5")); //$NON-NLS-1$
		m.add(item);
		m_menu.add(m);	
		
		// begin Position menu
		
		final JMenu positionMenu = 
			ViewUtilities.createMenu(Messages.getString("view.cmds.AddWindowMenu.32"),KeyEvent.VK_P); //$NON-NLS-1$
		positionMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		// The position items are final because the anonymous listener below captures them to
		// enable or disable them after each command; none of them has an image.
		final JMenuItem posBackItem = ViewUtilities.createMenuItem(
				Messages.getString("view.cmds.AddWindowMenu.33"), null, 'B', 0, 0, Messages.getString("view.cmds.AddWindowMenu.34")); //$NON-NLS-1$ //$NON-NLS-2$
		// Unqualified _CmdListener resolves to the same inherited nested class named elsewhere in
		// this method as AddMenu._CmdListener.
		posBackItem.addActionListener(new _CmdListener("posBack")); //$NON-NLS-1$
		positionMenu.add(posBackItem);
		final JMenuItem posBackwardItem = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.36"), null, //$NON-NLS-1$
					'-', 0, 0, Messages.getString("view.cmds.AddWindowMenu.37")); //$NON-NLS-1$
		posBackwardItem.addActionListener(new _CmdListener("posBackward")); //$NON-NLS-1$
		positionMenu.add(posBackwardItem);
		// Swap is the only position item with its own enabling rule: cmdEnds enables it only when
		// exactly two components are selected.
		final JMenuItem posSwapItem = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.39"), null, //$NON-NLS-1$
					'S', 0, 0, Messages.getString("view.cmds.AddWindowMenu.40")); //$NON-NLS-1$
		posSwapItem.addActionListener(new _CmdListener("posSwap")); //$NON-NLS-1$
		positionMenu.add(posSwapItem);
		final JMenuItem posForwardItem = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.42"), null, //$NON-NLS-1$
					'+', 0, 0, Messages.getString("view.cmds.AddWindowMenu.43")); //$NON-NLS-1$
		posForwardItem.addActionListener(new _CmdListener("posForward")); //$NON-NLS-1$
		positionMenu.add(posForwardItem);
		final JMenuItem posFrontItem = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.45"), null, //$NON-NLS-1$
					'F', 0, 0, Messages.getString("view.cmds.AddWindowMenu.46")); //$NON-NLS-1$
		posFrontItem.addActionListener(new _CmdListener("posFront")); //$NON-NLS-1$
		positionMenu.add(posFrontItem);
		
		m_menu.add(positionMenu);
		
		// end Position menu
		
		item = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.48"), //$NON-NLS-1$
										 getImageURL("cib/cad/img/setrectangulargrid.gif"), //$NON-NLS-1$
										 't',0,0,
										 Messages.getString("view.cmds.AddWindowMenu.50")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("setrectangulargrid")); //$NON-NLS-1$
		m_menu.add(item);
		// Final so the kernel listener can capture it; its enabled state follows the kernel's
		// command cycle rather than the selection.
		final JMenuItem setLayoutItem = 
			ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.52"), null, //$NON-NLS-1$
					'L', 0, 0, Messages.getString("view.cmds.AddWindowMenu.53")); //$NON-NLS-1$
		setLayoutItem.addActionListener(new _CmdListener("setlayout")); //$NON-NLS-1$
		m_menu.add(setLayoutItem);
		
		m_menu.addSeparator();
		
		// begin window flags menu
		
		m = ViewUtilities.createMenu(Messages.getString("view.cmds.AddWindowMenu.55"), KeyEvent.VK_R); //$NON-NLS-1$
		m.setIcon(ViewUtilities.createMenuImageByName(null, false));
		
		// Every window flags item passes '?' as its character argument and no image, and each
		// sends a command whose name begins with WinFlags.
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.56"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.57")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsLineWidth")); //$NON-NLS-1$
		m.add(item);
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.59"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.60")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsLinePattern")); //$NON-NLS-1$
		m.add(item);
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.62"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.63")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsFill")); //$NON-NLS-1$
		m.add(item);
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.65"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.66")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsFillTransparency")); //$NON-NLS-1$
		m.add(item);
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.68"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.69")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsText")); //$NON-NLS-1$
		m.add(item);
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.71"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.72")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsImage")); //$NON-NLS-1$
		m.add(item);
		// Separates the first six flag items from the last four (grid, construction, group
		// context, render).
		m.addSeparator();
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.74"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.75")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsGrid")); //$NON-NLS-1$
		m.add(item);
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.77"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.78")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsConstruction")); //$NON-NLS-1$
		m.add(item);
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.79"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.79a")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsGroupContext")); //$NON-NLS-1$
		m.add(item);
		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.80"), null, //$NON-NLS-1$
				'?', 0, 0, Messages.getString("view.cmds.AddWindowMenu.81")); //$NON-NLS-1$
		item.addActionListener(new AddMenu._CmdListener("WinFlagsRender")); //$NON-NLS-1$
		m.add(item);
		m_menu.add(m);

		// end window flags menu

		item = ViewUtilities.createMenuItem(Messages.getString("view.cmds.AddWindowMenu.83"), null, //$NON-NLS-1$
				'T', 0, 0, Messages.getString("view.cmds.AddWindowMenu.84")); //$NON-NLS-1$
		// This item sits directly in the Window menu, outside the flags submenu and between the
		// two separators.
		item.addActionListener(new AddMenu._CmdListener("adddefaulttools")); //$NON-NLS-1$
		m_menu.add(item);		
		
		m_menu.addSeparator();
		
		// begin construction and drag preferences menu
		m = ViewUtilities.createMenu(Messages.getString("view.cmds.AddWindowMenu.86"), 0); //$NON-NLS-1$
		m.setIcon(ViewUtilities.createMenuImageByName(null, false));
		// Clicking a check box toggles its own mark and sends its prefs command. Whenever cmdEnds
		// runs, the mark is overwritten from the stored flags, so the box shows the stored setting
		// rather than the click.
		JCheckBoxMenuItem itemPrefsAbsolute = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.88"), null, //$NON-NLS-1$
					' ', KeyEvent.VK_1, ViewUtilities.SHORTCUT, Messages.getString("view.cmds.AddWindowMenu.89")); //$NON-NLS-1$
		// Preference commands name a group and an option, each wrapped in #menu(...).
		itemPrefsAbsolute.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Absolute)"));  //$NON-NLS-1$
		m.add(itemPrefsAbsolute);
		// Each pair shares a key code (VK_1 here, VK_2 and VK_G below) and differs only in the
		// following argument, SHORTCUT versus SHORTCUT+1.
		JCheckBoxMenuItem itemPrefsRelative = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.92"), null, //$NON-NLS-1$
					' ', KeyEvent.VK_1, ViewUtilities.SHORTCUT+1, Messages.getString("view.cmds.AddWindowMenu.93")); //$NON-NLS-1$
		itemPrefsRelative.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Relative)")); //$NON-NLS-1$
		m.add(itemPrefsRelative);
		m.addSeparator();
		JCheckBoxMenuItem itemPrefsAngular = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.96"), null, //$NON-NLS-1$
					' ', KeyEvent.VK_2, ViewUtilities.SHORTCUT, Messages.getString("view.cmds.AddWindowMenu.97")); //$NON-NLS-1$
		itemPrefsAngular.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Angular)")); //$NON-NLS-1$
		m.add(itemPrefsAngular);
		JCheckBoxMenuItem itemPrefsOrthogonal = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.100"), null, //$NON-NLS-1$
					' ', KeyEvent.VK_2, ViewUtilities.SHORTCUT+1, Messages.getString("view.cmds.AddWindowMenu.101")); //$NON-NLS-1$
		itemPrefsOrthogonal.addActionListener(new _CmdListener("prefs #menu(Construction) #menu(Orthogonal)")); //$NON-NLS-1$
		m.add(itemPrefsOrthogonal);
		m.addSeparator();

		// The four drag mode items get no key code, only a label and a tooltip.
		JCheckBoxMenuItem itemPrefsDragMoveComp = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.104"), null, //$NON-NLS-1$
					' ', 0, 0, Messages.getString("view.cmds.AddWindowMenu.105")); //$NON-NLS-1$
		// Two-word options such as Move comp and Move point are wrapped in escaped quotes inside
		// #menu(...); one-word options are not.
		itemPrefsDragMoveComp.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(\"Move comp\")"));  //$NON-NLS-1$
		m.add(itemPrefsDragMoveComp);
		JCheckBoxMenuItem itemPrefsDragMovePoint = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.108"), null, //$NON-NLS-1$
					' ', 0, 0, Messages.getString("view.cmds.AddWindowMenu.109")); //$NON-NLS-1$
		itemPrefsDragMovePoint.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(\"Move point\")")); //$NON-NLS-1$
		m.add(itemPrefsDragMovePoint);
		JCheckBoxMenuItem itemPrefsDragOffset = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.112"), null, //$NON-NLS-1$
					' ', 0, 0, Messages.getString("view.cmds.AddWindowMenu.113")); //$NON-NLS-1$
		itemPrefsDragOffset.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Offset)")); //$NON-NLS-1$
		m.add(itemPrefsDragOffset);
		JCheckBoxMenuItem itemPrefsDragExtend = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.116"), null, //$NON-NLS-1$
					' ', 0, 0, Messages.getString("view.cmds.AddWindowMenu.117")); //$NON-NLS-1$
		itemPrefsDragExtend.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Extend)")); //$NON-NLS-1$
		m.add(itemPrefsDragExtend);
		m.addSeparator();
		JCheckBoxMenuItem itemPrefsDragOriginal = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.120"), null, //$NON-NLS-1$
					' ', KeyEvent.VK_G, ViewUtilities.SHORTCUT, Messages.getString("view.cmds.AddWindowMenu.121")); //$NON-NLS-1$
		itemPrefsDragOriginal.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Original)"));  //$NON-NLS-1$
		m.add(itemPrefsDragOriginal);
		JCheckBoxMenuItem itemPrefsDragClone = 
			ViewUtilities.createCheckBoxMenuItem(Messages.getString("view.cmds.AddWindowMenu.124"), null, //$NON-NLS-1$
					' ', KeyEvent.VK_G, ViewUtilities.SHORTCUT+1, Messages.getString("view.cmds.AddWindowMenu.125")); //$NON-NLS-1$
		itemPrefsDragClone.addActionListener(new _CmdListener("prefs #menu(Drag) #menu(Clone)")); //$NON-NLS-1$
		m.add(itemPrefsDragClone);

		m_menu.add(m);
		
		// end construction and drag preferences menu
		
		krnl.addListener(new Kernel.Listener() {
			 // The layout item is enabled only between commands: enabled while the kernel waits
			 // and disabled once any command starts. cmdEnds leaves it untouched.
			 public void waitingForCmd() {
				 setLayoutItem.setEnabled(true);
			 }

			 public void cmdStarts(String cmdName) {
				 setLayoutItem.setEnabled(false);
			 }

			// After each command, enabled and checked states are rebuilt from the current kernel
			// state rather than tracked change by change. This way the menu reflects whatever the
			// command did, including a prefs command sent from this menu.
			public void cmdEnds(String cmdName) {
				 Database db = krnl.getDatabase();
				 Set<Component> selSet = db.getSelectSet();
				 // Example: with one selected component, the submenu and every position item
				 // except Swap are enabled. With two, all five are enabled. With none, the whole
				 // submenu is disabled. Before the first cmdEnds, the items keep whatever state
				 // they were created with.
				 positionMenu.setEnabled(!selSet.isEmpty());
				 posBackItem.setEnabled(!selSet.isEmpty());
				 posBackwardItem.setEnabled(!selSet.isEmpty());
				 posSwapItem.setEnabled(selSet.size() == 2);
				 posForwardItem.setEnabled(!selSet.isEmpty());
				 posFrontItem.setEnabled(!selSet.isEmpty());

				 // Each pair is set from one flag and its negation, so after this runs exactly one
				 // box of the pair is checked.
				 itemPrefsAbsolute.setState(!ConPoint2D.getRelCoordFlag());
				 itemPrefsRelative.setState(ConPoint2D.getRelCoordFlag());
				 itemPrefsAngular.setState(!ConLineSeg2D.isOrthogonalMode());
				 itemPrefsOrthogonal.setState(ConLineSeg2D.isOrthogonalMode());

				 // Drag mode values 0, 1, 2 and 3 check Move comp, Move point, Offset and Extend
				 // respectively; any other value leaves all four unchecked. getDragMode is read
				 // separately for each comparison.
				 itemPrefsDragMoveComp.setState(
				 		DragPreferences.getDragMode() == 0);
				 itemPrefsDragMovePoint.setState(
				 		DragPreferences.getDragMode() == 1);
				 itemPrefsDragOffset.setState(
				 		DragPreferences.getDragMode() == 2);
				 itemPrefsDragExtend.setState(
				 		DragPreferences.getDragMode() == 3);

				 // Original and Clone follow getIsCloning in the same complementary way as the
				 // pairs above.
				 itemPrefsDragOriginal.setState(!DragPreferences.getIsCloning());
				 itemPrefsDragClone.setState(DragPreferences.getIsCloning());		 
			}
		 });

		// The menu is attached to the bar last, once every item and the kernel listener are in
		// place.
		menuBar.add(m_menu);
	}
}
