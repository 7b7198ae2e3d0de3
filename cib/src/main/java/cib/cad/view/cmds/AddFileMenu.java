/*
 * Builds the File menu for a kernel's GraphicalUserInterface after the same duplicate-name check
 * used by the Edit menu. It wires new, open, save, save as, print, DXF import and export, play,
 * exec and exit items to kernel command names. A Kernel.Listener disables eight of these items
 * when a command starts and re-enables them when the kernel waits. Play and exec are never
 * toggled.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 *  Adds File menu.
 *
 */
public class AddFileMenu extends AddMenu {
	public static final String TEXT = Messages.getString("view.cmds.AddFileMenu.0"); //$NON-NLS-1$
	public static final String NAME = "File"; //$NON-NLS-1$
	
	/**
	 *  Adds menu.
	 *
	 *@param  context  kernel
	 */
	@Override
	protected void _addMenu(Object context) {
		final Kernel krnl = (Kernel)context;
		GraphicalUserInterface gui = (GraphicalUserInterface)krnl.getUserInterface();
		final JMenuBar menuBar = gui.getJMenuBar();
		
		// A menu already named "File" on the bar causes only a warning on standard error and an
		// early return, with nothing registered.
		if (containsMenu(menuBar, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddFileMenu.1") + NAME + //$NON-NLS-1$
            	Messages.getString("view.cmds.AddFileMenu.2")); //$NON-NLS-1$
			return;
		}

		gui.addInputDevice(m_inputDevice);

		// VK_F is the mnemonic for the top-level menu.
		m_menu = ViewUtilities.createMenu(TEXT, NAME, KeyEvent.VK_F);

		final JMenuItem newItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.3"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/new.gif"),  //$NON-NLS-1$
			'N', KeyEvent.VK_N, ViewUtilities.SHORTCUT,
   			Messages.getString("view.cmds.AddFileMenu.5")); //$NON-NLS-1$
		// New, load, store, storeas, print, importdxf, exportdxf and exit pass an extra argument
		// of 1; play and exec use the one-argument constructor.
		newItem.addActionListener(new _CmdListener("new",  //$NON-NLS-1$
																		 1));
        m_menu.add(newItem);

		final JMenuItem openItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.7"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/load.gif"),  //$NON-NLS-1$
			'O', KeyEvent.VK_O, ViewUtilities.SHORTCUT,
   			Messages.getString("view.cmds.AddFileMenu.9")); //$NON-NLS-1$
		// The Open item issues the "load" command, so its label and its command name differ.
		openItem.addActionListener(new _CmdListener("load",  //$NON-NLS-1$
																		 1));
        m_menu.add(openItem);

		final JMenuItem saveItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.11"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/store.gif"),  //$NON-NLS-1$
			'S', KeyEvent.VK_S, ViewUtilities.SHORTCUT,
   			Messages.getString("view.cmds.AddFileMenu.13")); //$NON-NLS-1$
		// Save issues "store", and Save as below issues "storeas".
		saveItem.addActionListener(new _CmdListener("store",  //$NON-NLS-1$
																		 1));
        m_menu.add(saveItem);

		final JMenuItem saveAsItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.15"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/storeas.gif"),  //$NON-NLS-1$
			'a', 0, 0,
   			Messages.getString("view.cmds.AddFileMenu.17")); //$NON-NLS-1$
		saveAsItem.addActionListener(new _CmdListener("storeas",  //$NON-NLS-1$
																		 1));
        m_menu.add(saveAsItem);

        m_menu.addSeparator();

		final JMenuItem printItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.19"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/print.gif"),  //$NON-NLS-1$
			'P', KeyEvent.VK_P, ViewUtilities.SHORTCUT,
   			Messages.getString("view.cmds.AddFileMenu.21")); //$NON-NLS-1$
		printItem.addActionListener(new _CmdListener("print", //$NON-NLS-1$
																		1));
        m_menu.add(printItem);

        m_menu.addSeparator();

		JMenuItem importDXFItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.23"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/importdxf.gif"),  //$NON-NLS-1$
			'I', 0, 0,
   			Messages.getString("view.cmds.AddFileMenu.25")); //$NON-NLS-1$
		// setName gives the item a fixed Swing component name that does not depend on its
		// translated label.
		importDXFItem.setName("Import DXF"); //$NON-NLS-1$
		importDXFItem.addActionListener(new _CmdListener("importdxf",  //$NON-NLS-1$
																				1));
        m_menu.add(importDXFItem);

		// Export DXF has no icon (null URL) and no accelerator.
		JMenuItem exportDXFItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.27"), null,  //$NON-NLS-1$
			'E', 0, 0,
   			Messages.getString("view.cmds.AddFileMenu.28")); //$NON-NLS-1$
		exportDXFItem.setName("Export DXF"); //$NON-NLS-1$
		exportDXFItem.addActionListener(new _CmdListener("exportdxf",  //$NON-NLS-1$
																				1));
        m_menu.add(exportDXFItem);

        m_menu.addSeparator();

		// Play is bound to F9 with no modifier.
		JMenuItem playItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.30"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/play.gif"),  //$NON-NLS-1$
			'l', KeyEvent.VK_F9, 0,
   			Messages.getString("view.cmds.AddFileMenu.32")); //$NON-NLS-1$
		playItem.addActionListener(new _CmdListener("play")); //$NON-NLS-1$
		m_menu.add(playItem);

		// Exec has no icon and no accelerator, and the kernel listener never enables or disables
		// it.
		JMenuItem execItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.34"), null, //$NON-NLS-1$
		    'X', 0, 0,
   			Messages.getString("view.cmds.AddFileMenu.35")); //$NON-NLS-1$
		execItem.addActionListener(new _CmdListener("exec")); //$NON-NLS-1$
		m_menu.add(execItem);

        m_menu.addSeparator();

		// Exit is bound to Alt+F4.
		final JMenuItem exitItem = ViewUtilities.createMenuItem(
		    Messages.getString("view.cmds.AddFileMenu.37"),  //$NON-NLS-1$
			getImageURL("cib/cad/img/quit.gif"),  //$NON-NLS-1$
			'x', KeyEvent.VK_F4, InputEvent.ALT_MASK,
   			Messages.getString("view.cmds.AddFileMenu.39")); //$NON-NLS-1$
		exitItem.addActionListener(new _CmdListener("exit",  //$NON-NLS-1$
																		 1));
        m_menu.add(exitItem);

		// The listener ignores kernel state. waitingForCmd enables all eight file items and
		// cmdStarts disables them all. It does not override cmdEnds, so nothing changes here when
		// a command ends.
		krnl.addListener(new Kernel.Listener() {
			
			@Override
			public void waitingForCmd() {
				newItem.setEnabled(true);
				openItem.setEnabled(true);
				saveItem.setEnabled(true);
				saveAsItem.setEnabled(true);
				printItem.setEnabled(true);
				importDXFItem.setEnabled(true);
				exportDXFItem.setEnabled(true);
				exitItem.setEnabled(true);
			}

			@Override
			public void cmdStarts(final String cmdName) {
				newItem.setEnabled(false);
				openItem.setEnabled(false);
				saveItem.setEnabled(false);
				saveAsItem.setEnabled(false);
				printItem.setEnabled(false);
				importDXFItem.setEnabled(false);
				exportDXFItem.setEnabled(false);
				exitItem.setEnabled(false);
			}
		});

		// The menu is added to the bar only after all items and the listener exist.
		menuBar.add(m_menu);
	}
}
