/*
 * Builds the Add menu once for the kernel's menu bar and appends it there: items for lines,
 * circles, arcs, paths, curves and rectangles, then texts and images, then three submenus for
 * symbols, dimensions and copies. Each item is made by _createItem from a localized label, a
 * second localized text, an icon resource path or null, and the command line the item runs. The
 * kernel given as context supplies the graphical interface and its menu bar. A kernel listener
 * keeps the Copy submenu in step with the selection.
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
 * Adds the Add menu: the commands that add components (lines, circles, arcs,
 * paths, curves, rectangles, texts, images, symbols, dimensions) and the
 * copies of the selection.
 */
public class AddAddMenu extends AddMenu {
	/**
	 * Localized label of the menu; the duplicate check below uses the fixed NAME instead, so it
	 * finds the menu in any language.
	 */
	public static final String TEXT = Messages.getString("view.cmds.AddAddMenu.0"); //$NON-NLS-1$
	public static final String NAME = "Add"; //$NON-NLS-1$

	@Override
	protected void _addMenu(Object context) {
		// Final because the anonymous listener at the end of the method reads it.
		final Kernel krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		JMenuBar menuBar = gui.getJMenuBar();
		// Guard against adding a second menu with the same NAME: the command only prints a message
		// to standard error and returns, without registering the input device or building any
		// item.
		if (containsMenu(menuBar, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddAddMenu.1") + NAME + //$NON-NLS-1$
				Messages.getString("view.cmds.AddAddMenu.2")); //$NON-NLS-1$
			return;
		}
		// The input device is added to the interface only on this path, before any item is built.
		gui.addInputDevice(m_inputDevice);
		// Uses the mnemonic key A, and NAME as the name that containsMenu compares against.
		m_menu = ViewUtilities.createMenu(TEXT, NAME, KeyEvent.VK_A);

		// Arguments are the label, a second text, an icon path under cib/cad/img and the command
		// line; the last string is the exact text of the command that the item runs.
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.3"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.4"), "cib/cad/img/addline.gif", "addline")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.5"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.6"), "cib/cad/img/addcircle.gif", "addcircle")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.7"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.8"), "cib/cad/img/addarc.gif", "addarc")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.9"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.10"), "cib/cad/img/addpath.gif", "addpath")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.11"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.12"), "cib/cad/img/addbeziercurve.gif", "addbeziercurve")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.13"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.14"), "cib/cad/img/addrectangle.gif", "addrectangle")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.addSeparator();
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.15"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.16"), "cib/cad/img/addtext.gif", "addtext")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.17"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.18"), "cib/cad/img/addimage.gif", "addimage")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.addSeparator();

		// The submenus have no images of their own; each of the three gets the icon built from a
		// null name.
		JMenu symbolMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddAddMenu.19"), KeyEvent.VK_S); //$NON-NLS-1$
		symbolMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		// Items in this submenu have a null icon path.
		symbolMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.20"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.21"), null, "addsymbol")); //$NON-NLS-1$ //$NON-NLS-2$
		symbolMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.22"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.23"), null, "addtitleblock")); //$NON-NLS-1$ //$NON-NLS-2$
		symbolMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.24"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.25"), null, "adddxfgroup")); //$NON-NLS-1$ //$NON-NLS-2$
		// Runs the same command as the item above, with extra argument text appended to the
		// command line.
		symbolMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.26"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.27"), null, "adddxfgroup #menu(mm)")); //$NON-NLS-1$ //$NON-NLS-2$
		symbolMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.28"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.29"), null, "addmacrocell")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(symbolMenu);

		JMenu dimMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddAddMenu.30"), KeyEvent.VK_D); //$NON-NLS-1$
		dimMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		// The first two dimension items differ from the plain adddim item only by the argument
		// after the command name, 0 or 90.
		dimMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.31"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.32"), "cib/cad/img/adddimhor.gif", "adddim 0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dimMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.33"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.34"), "cib/cad/img/adddimver.gif", "adddim 90")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dimMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.35"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.36"), "cib/cad/img/adddim.gif", "adddim")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dimMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.37"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.38"), "cib/cad/img/adddimpar.gif", "adddimpar")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_menu.add(dimMenu);
		m_menu.addSeparator();

		// Final because the kernel listener below captures it.
		final JMenu copyMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddAddMenu.39"), KeyEvent.VK_C); //$NON-NLS-1$
		copyMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		copyMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.40"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.41"), null, "copytranslate")); //$NON-NLS-1$ //$NON-NLS-2$
		copyMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.42"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.43"), null, "copyrotate")); //$NON-NLS-1$ //$NON-NLS-2$
		copyMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.44"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.45"), null, "copyscale")); //$NON-NLS-1$ //$NON-NLS-2$
		copyMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.46"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.47"), null, "copymirror")); //$NON-NLS-1$ //$NON-NLS-2$
		copyMenu.add(_createItem(Messages.getString("view.cmds.AddAddMenu.48"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAddMenu.49"), null, "copyrectarray")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(copyMenu);

		// The copies need a selection.
		krnl.addListener(new Kernel.Listener() {
			@Override
			public void cmdEnds(String cmdName) {
				// Recomputed each time any command ends, so it follows the selection as it stands
				// after that command; an empty selection disables the whole Copy submenu, and
				// before the first command ends it keeps whatever state createMenu gave it.
				copyMenu.setEnabled(!krnl.getDatabase().getSelectSet().isEmpty());
			}
		});
		// The menu is added to the bar only after all its items and submenus exist.
		menuBar.add(m_menu);
	}
}
