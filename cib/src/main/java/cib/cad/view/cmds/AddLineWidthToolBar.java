package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.cad.view.LineWidthComboBox;

import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Adds the tool bar that shows and sets the line width of the selection (or the
 * default line width while nothing is selected).
 */
public class AddLineWidthToolBar extends AddToolBar {
	public static final String NAME = "Line width"; //$NON-NLS-1$

	@Override
	protected void _addToolBar(Object context) {
		Kernel krnl = (Kernel) context;
		GraphicalUserInterface gui = (GraphicalUserInterface) krnl.getUserInterface();
		JPanel tbp = gui.getToolBarPanel();
		// NAME is both the bar's title and the key for this duplicate check, so a second call
		// returns before another input device is registered or a second bar is added.
		if (containsToolBar(tbp, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddLineWidthToolBar.1") + NAME + //$NON-NLS-1$
				Messages.getString("view.cmds.AddLineWidthToolBar.2")); //$NON-NLS-1$
			return;
		}
		// The input device is registered before the combo box is built, because the box is handed
		// that device to send its input through.
		gui.addInputDevice(m_inputDevice);
		m_toolBar = new JToolBar(NAME);
		m_toolBar.setRollover(true);
		m_toolBar.add(new LineWidthComboBox(krnl, m_inputDevice));
		tbp.add(m_toolBar);
	}
}
