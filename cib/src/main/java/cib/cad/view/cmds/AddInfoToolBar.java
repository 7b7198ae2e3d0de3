/*
 * Builds the Info tool bar, which holds one rollover image button for each measuring command. It
 * adds the bar to the tool bar panel unless a tool bar named Info is already there; in that case
 * it prints a warning and adds nothing.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Adds the Info tool bar: measure a distance, measure an angle, show a
 * point.
 */
public class AddInfoToolBar extends AddToolBar {
	public static final String NAME = "Info"; //$NON-NLS-1$
	/**
	 * Each entry serves as command, button name and image name at once. Adding an entry therefore
	 * needs a matching cib/cad/img/<cmd>.gif and a message key.
	 */
	private static final String[] CMDS = { "condistance", "conangle", "conpoint" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	@Override
	protected void _addToolBar(Object context) {
		Kernel krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		JPanel tbp = gui.getToolBarPanel();
		if (containsToolBar(tbp, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddInfoToolBar.1") + NAME + //$NON-NLS-1$
				Messages.getString("view.cmds.AddInfoToolBar.2")); //$NON-NLS-1$
			return;
		}
		gui.addInputDevice(m_inputDevice);
		m_toolBar = new JToolBar(NAME);
		m_toolBar.setRollover(true);
		for (int i = 0; i < CMDS.length; i++) {
			// Tool tip keys start at 3 because keys 1 and 2 form the duplicate warning. For
			// example, i = 2 gives "conpoint" with image cib/cad/img/conpoint.gif and key
			// view.cmds.AddInfoToolBar.5.
			JButton b = ViewUtilities.createImageButton(CMDS[i], getImageURL("cib/cad/img/" + CMDS[i] + ".gif"), //$NON-NLS-1$ //$NON-NLS-2$
				Messages.getString("view.cmds.AddInfoToolBar." + (i + 3))); //$NON-NLS-1$
			b.addActionListener(new _CmdListener(CMDS[i]));
			m_toolBar.add(b);
		}
		tbp.add(m_toolBar);
	}
}
