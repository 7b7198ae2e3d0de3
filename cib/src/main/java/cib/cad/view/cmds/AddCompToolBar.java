package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.view.ViewUtilities;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Adds the tool bar of the commands that add components: line, circle, arc,
 * path, Bezier curve, rectangle, text and image.
 */
public class AddCompToolBar extends AddToolBar {
	public static final String NAME = "Components"; //$NON-NLS-1$
	/**
	 * Each command name is also the button name and the stem of its image, e.g. "addline" loads
	 * cib/cad/img/addline.gif. A new or renamed command needs a gif of that name.
	 */
	private static final String[] CMDS = { "addline", "addcircle", "addarc", "addpath", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		"addbeziercurve", "addrectangle", "addtext", "addimage" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	@Override
	protected void _addToolBar(Object context) {
		Kernel krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		JPanel tbp = gui.getToolBarPanel();
		if (containsToolBar(tbp, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddCompToolBar.1") + NAME + //$NON-NLS-1$
				Messages.getString("view.cmds.AddCompToolBar.2")); //$NON-NLS-1$
			return;
		}
		gui.addInputDevice(m_inputDevice);
		m_toolBar = new JToolBar(NAME);
		m_toolBar.setRollover(true);
		for (int i = 0; i < CMDS.length; i++) {
			JButton b = ViewUtilities.createImageButton(CMDS[i], getImageURL("cib/cad/img/" + CMDS[i] + ".gif"), //$NON-NLS-1$ //$NON-NLS-2$
				Messages.getString("view.cmds.AddCompToolBar." + (i + 3))); //$NON-NLS-1$
			b.addActionListener(new _CmdListener(CMDS[i]));
			m_toolBar.add(b);
		}
		tbp.add(m_toolBar);
	}
}
