/*
 * Builds the Window tool bar with rollover image buttons for the winfit, winzoom, winscale and
 * winmove commands, and adds it to the GUI's tool bar panel after registering the inherited input
 * device.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class AddWindowToolBar extends AddToolBar {

	/** The name of the tool bar.
	 */
	public final static String NAME = "Window"; //$NON-NLS-1$

	/**
	 * obj must be a Kernel whose user interface is a GraphicalUserInterface, or the casts throw.
	 */
	protected void _addToolBar(Object obj) {
		Kernel krnl = (Kernel)obj;
		GraphicalUserInterface gui = 
			(GraphicalUserInterface)krnl.getUserInterface();
		JPanel tbp = gui.getToolBarPanel();
		// If containsToolBar finds a bar for NAME, a message goes to standard error and nothing is
		// registered or added, so repeated calls give one bar.
		if (containsToolBar(tbp,NAME)) {
			System.err.println(Messages.getString("view.cmds.AddWindowToolBar.1")+NAME+Messages.getString("view.cmds.AddWindowToolBar.2")); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		gui.addInputDevice(m_inputDevice);
		JButton b;
		m_toolBar = new JToolBar(NAME);
		m_toolBar.setRollover(true);
		b = ViewUtilities.createImageButton("WinFit",getImageURL("cib/cad/img/winfit.gif"),Messages.getString("view.cmds.AddWindowToolBar.5")); //$NON-NLS-1$ //$NON-NLS-2$
		b.addActionListener(new AddToolBar._CmdListener("winfit"));  //$NON-NLS-1$
		m_toolBar.add(b);
		b = ViewUtilities.createImageButton("WinZoom",getImageURL("cib/cad/img/winzoom.gif"),Messages.getString("view.cmds.AddWindowToolBar.9")); //$NON-NLS-1$ //$NON-NLS-2$
		b.addActionListener(new AddToolBar._CmdListener("winzoom"));  //$NON-NLS-1$
		m_toolBar.add(b);
		b = ViewUtilities.createImageButton("WinScale",getImageURL("cib/cad/img/winscale.gif"),Messages.getString("view.cmds.AddWindowToolBar.13")); //$NON-NLS-1$ //$NON-NLS-2$
		b.addActionListener(new AddToolBar._CmdListener("winscale"));  //$NON-NLS-1$
		m_toolBar.add(b);
		b = ViewUtilities.createImageButton("WinMove",getImageURL("cib/cad/img/winmove.gif"),Messages.getString("view.cmds.AddWindowToolBar.17")); //$NON-NLS-1$ //$NON-NLS-2$
		// Unlike the menu's move items, this button sends winmove with no offsets.
		b.addActionListener(new AddToolBar._CmdListener("winmove"));  //$NON-NLS-1$
		m_toolBar.add(b);
      m_toolBar.addSeparator();
		tbp.add(m_toolBar);
	}
}
