/*
 * Builds the Attributes menu once for the kernel's menu bar and appends it. It has three submenus:
 * one that sets the default attributes used for new components, one that defines named values for
 * each attribute, and one for layers. After them come items that dump, save and restore the
 * attributes. Each item is made by _createItem from a localized label, a second text, an icon path
 * or null, and the command line it runs. The kernel passed as context supplies the graphical
 * interface and its menu bar.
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
 * Adds the Attributes menu: the default attributes of new components, the
 * definition of attributes, the layers, and saving and restoring the
 * attributes. (The attributes of the selection are changed in the Modify
 * menu.)
 */
public class AddAttributesMenu extends AddMenu {
	/**
	 * Localized label of the menu; the duplicate check uses the fixed NAME, not this text.
	 */
	public static final String TEXT = Messages.getString("view.cmds.AddAttributesMenu.0"); //$NON-NLS-1$
	public static final String NAME = "Attributes"; //$NON-NLS-1$

	@Override
	protected void _addMenu(Object context) {
		// The context must be the Kernel, and its user interface a GraphicalUserInterface;
		// otherwise the casts throw ClassCastException.
		Kernel krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		JMenuBar menuBar = gui.getJMenuBar();
		// If the bar already holds a menu with this NAME, a message goes to standard error and
		// nothing is registered or built, so repeated runs leave a single menu.
		if (containsMenu(menuBar, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddAttributesMenu.1") + NAME + //$NON-NLS-1$
				Messages.getString("view.cmds.AddAttributesMenu.2")); //$NON-NLS-1$
			return;
		}
		// The input device is added to the interface only when the menu is really built.
		gui.addInputDevice(m_inputDevice);
		// Mnemonic key T; the Add menu uses A.
		m_menu = ViewUtilities.createMenu(TEXT, NAME, KeyEvent.VK_T);

		// Each command in this submenu is "moddef" followed by the attribute part of a "mod"
		// command. It is the same form that the attribute combo boxes build when nothing is
		// selected; for example, "modvisibility" becomes "moddefvisibility", as in the item for
		// visibility below.
		JMenu defMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddAttributesMenu.3"), KeyEvent.VK_D); //$NON-NLS-1$
		defMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		// The default items reuse the icons of the matching mod commands, such as modlinewidth.gif
		// for moddeflinewidth.
		defMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.4"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.5"), "cib/cad/img/modlinewidth.gif", "moddeflinewidth")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		defMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.6"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.7"), "cib/cad/img/modlinepattern.gif", "moddeflinepattern")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		defMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.8"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.9"), "cib/cad/img/moddrawpaint.gif", "moddefdrawpaint")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		defMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.10"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.11"), "cib/cad/img/modfillpaint.gif", "moddeffillpaint")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		defMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.12"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.13"), "cib/cad/img/modfontfamily.gif", "moddeffontfamily")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		defMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.14"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.15"), "cib/cad/img/modtextsize.gif", "moddeftextsize")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Visibility has no icon here, just as the visibility combo box returns no icon for its
		// values.
		defMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.16"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.17"), null, "moddefvisibility")); //$NON-NLS-1$ //$NON-NLS-2$
		defMenu.addSeparator();
		// The two items after the separator work on the default attributes as a whole, not on a
		// single attribute.
		defMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.18"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.19"), null, "moddefattribute")); //$NON-NLS-1$ //$NON-NLS-2$
		defMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.20"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.21"), null, "moddefattbydeflayer")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(defMenu);

		// Commands in this submenu start with "def" and define named values of one attribute; none
		// of these items has an icon.
		JMenu defineMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddAttributesMenu.22"), KeyEvent.VK_F); //$NON-NLS-1$
		defineMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		defineMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.23"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.24"), null, "deflinewidth")); //$NON-NLS-1$ //$NON-NLS-2$
		defineMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.25"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.26"), null, "deflinepattern")); //$NON-NLS-1$ //$NON-NLS-2$
		defineMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.27"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.28"), null, "defdrawpaint")); //$NON-NLS-1$ //$NON-NLS-2$
		defineMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.29"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.30"), null, "deffillpaint")); //$NON-NLS-1$ //$NON-NLS-2$
		defineMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.31"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.32"), null, "deffontfamily")); //$NON-NLS-1$ //$NON-NLS-2$
		defineMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.33"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.34"), null, "deftextsize")); //$NON-NLS-1$ //$NON-NLS-2$
		defineMenu.addSeparator();
		// A separate item that runs adddinattributes, set apart from the single-attribute
		// definitions.
		defineMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.35"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.36"), null, "adddinattributes")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(defineMenu);

		// Layer commands, with the mnemonic L; dumplayers sits after the separator.
		JMenu layerMenu = ViewUtilities.createMenu(Messages.getString("view.cmds.AddAttributesMenu.37"), KeyEvent.VK_L); //$NON-NLS-1$
		layerMenu.setIcon(ViewUtilities.createMenuImageByName(null, false));
		layerMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.38"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.39"), null, "addlayer")); //$NON-NLS-1$ //$NON-NLS-2$
		layerMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.40"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.41"), null, "setdefaultlayer")); //$NON-NLS-1$ //$NON-NLS-2$
		layerMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.42"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.43"), null, "moddefaultlayer")); //$NON-NLS-1$ //$NON-NLS-2$
		layerMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.44"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.45"), null, "adddinlayers")); //$NON-NLS-1$ //$NON-NLS-2$
		layerMenu.addSeparator();
		layerMenu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.46"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.47"), null, "dumplayers")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(layerMenu);
		m_menu.addSeparator();

		// Dumps the attributes from the top level of the menu, set apart by separators from the
		// submenus above and from save and restore below.
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.48"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.49"), null, "dumpattributes")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.addSeparator();
		// Save and restore are plain items with no icon, running attrisave and attrirestore.
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.50"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.51"), null, "attrisave")); //$NON-NLS-1$ //$NON-NLS-2$
		m_menu.add(_createItem(Messages.getString("view.cmds.AddAttributesMenu.52"), //$NON-NLS-1$
			Messages.getString("view.cmds.AddAttributesMenu.53"), null, "attrirestore")); //$NON-NLS-1$ //$NON-NLS-2$
		// The menu joins the bar only after every submenu and item has been added.
		menuBar.add(m_menu);
	}
}
