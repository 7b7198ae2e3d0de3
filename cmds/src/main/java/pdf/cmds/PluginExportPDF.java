/*
 * Installs the PDF export as a plugin: it registers an input device and places an "Export PDF"
 * menu item right after "Export DXF" in the File menu. It also adds the iText.jar next to the
 * plugin to the runtime class loader, then registers the "exportpdf" command. Choosing the item
 * sends "exportpdf" through the input device. A kernel listener turns the item off while any
 * command runs and back on when the kernel waits for a command.
 */
package pdf.cmds;

import cib.cad.kernel.InputDeviceAdapter;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.cad.view.cmds.AddMenu;
import cib.util.RuntimeExtensionClassLoader;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.view.ViewUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Installs the PDF export command and its menu item.
 */
public class PluginExportPDF extends CmdAdapter {


	/**
	 * Input source the menu item uses to feed command names to the kernel.
	 */
	private InputDeviceAdapter m_inputDevice = new InputDeviceAdapter() {
		public void setEnabled (boolean enabled) {
			super.setEnabled(enabled);
		}
	};

	public void doCmd (Object context) throws CmdAbortedException {
		Kernel kernel = (Kernel) context;
		UserInterface ui = kernel.getUserInterface();
		ui.addInputDevice(m_inputDevice);
		// Assumes the user interface is the application's JFrame, which owns the menu bar.
		JFrame frame = (JFrame) ui;
		JMenuBar menuBar = frame.getJMenuBar();
		int nMenus = menuBar.getMenuCount();
		for (int i=0; i<nMenus; i++) {
			JMenu menu = menuBar.getMenu(i);
			// Only the first menu named "File" is searched; if it has no "Export DXF" item, no
			// menu item is added, though the command is still registered.
			if (menu.getName().equals("File")) { //$NON-NLS-1$
				int nItems = menu.getItemCount();
				for (int j=0; j<nItems; j++) {
					JMenuItem item = menu.getItem(j);
					if (item != null && item.getName().equals("Export DXF")) { //$NON-NLS-1$
						// j + 1 puts the new item directly below the DXF export item.
						_addItem(menu, j+1);
						break;
					}
				}
				break;
			}
		}
		RuntimeExtensionClassLoader classLoader = kernel.getClassLoader();
		try {
			URL url = kernel.getPluginURL("EXPORT_PDF"); //$NON-NLS-1$
			File file = new File(url.toURI());
			// The iText jar is expected in the same directory as the plugin's own location.
			String path = file.getParentFile().getAbsolutePath() + "/iText.jar";//$NON-NLS-1$
			// Rebuilds the jar URL with the plugin URL's protocol, such as "file", followed by the
			// absolute path.
			URL entryUrl = new URL(url.getProtocol() + ":" + path); //$NON-NLS-1$
			classLoader.addURL(entryUrl);

		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Registering the command can fail if ExportPDF's classes, including iText, cannot be
		// loaded; both cases only report and return.
		try {
			kernel.addCmd("exportpdf", ExportPDF.class); //$NON-NLS-1$
		}
		catch (Exception e) {
			System.err.println(Messages.getString("pdf.cmds.PluginExportPDF.6") //$NON-NLS-1$
					+ Messages.getString("pdf.cmds.PluginExportPDF.7")); //$NON-NLS-1$
			kernel.readOK(Messages.getString("pdf.cmds.PluginExportPDF.8"), //$NON-NLS-1$
					14);
			return;
		}
		catch (NoClassDefFoundError e) {
			System.err.println(Messages.getString("pdf.cmds.PluginExportPDF.9") //$NON-NLS-1$
					+ Messages.getString("pdf.cmds.PluginExportPDF.10")); //$NON-NLS-1$
			kernel.readOK(Messages.getString("pdf.cmds.PluginExportPDF.11"), //$NON-NLS-1$
					14);
			return;
		}
	}
	private void _addItem (JMenu menu, int pos) {
		JMenuItem menuItem = ViewUtilities.createMenuItem(Messages.getString("pdf.cmds.PluginExportPDF.12"), //$NON-NLS-1$
				null,
				'E',
				0,
				0,
				Messages.getString("pdf.cmds.PluginExportPDF.13")); //$NON-NLS-1$
		// The component name is set apart from the localized label, so code can find the item by
		// name.
		menuItem.setName("Export PDF"); //$NON-NLS-1$
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				// Goes through the input device instead of calling the command directly, so the
				// kernel runs it like a typed command.
				m_inputDevice.fireInput("exportpdf"); //$NON-NLS-1$
			}
		});
		menu.insert(menuItem, pos);
		Kernel krnl = Kernel.getInstance();
		// Keeps the item usable only while the kernel is idle, so the export cannot start while
		// another command runs.
		krnl.addListener(new Kernel.Listener() {
			public void waitingForCmd() {
				menuItem.setEnabled(true);
			}

			public void cmdStarts (String cmdName) {
				menuItem.setEnabled(false);
			}
		});
	}
	/**
	 * Resources are resolved through the class loader that loaded AddMenu.
	 */
	protected URL getImageURL (String path) {
		return AddMenu.class.getClassLoader().getResource(path);
	}
}
