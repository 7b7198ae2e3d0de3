/*
 * Adds a toolbar named "Fill paint" holding a single FillPaintComboBox built from the kernel and
 * the inherited input device. It first runs the same duplicate-name check as the other toolbar
 * adders.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.FillPaintComboBox;
import cib.cad.view.GraphicalUserInterface;

import javax.swing.JPanel;
import javax.swing.JToolBar;

public class AddFillPaintToolBar extends AddToolBar {
	private Kernel m_krnl;
	public static final String NAME = "Fill paint"; //$NON-NLS-1$

	/**
	 *  Adds toolbar.
	 *
	 *@param  context  kernel
	 */
	@Override
	protected void _addToolBar(Object context) {
		// The kernel field is overwritten on each call, even when the duplicate check then returns
		// early.
		m_krnl = (Kernel)context;
		GraphicalUserInterface gui = (GraphicalUserInterface)m_krnl.getUserInterface();
		final JPanel tbp = gui.getToolBarPanel();
		
		if (containsToolBar(tbp, NAME)) {
			System.err.println(Messages.getString("view.cmds.AddFillPaintToolBar.1") + NAME + //$NON-NLS-1$
	           	Messages.getString("view.cmds.AddFillPaintToolBar.2")); //$NON-NLS-1$
			return;
		}

		gui.addInputDevice(m_inputDevice);

		m_toolBar = new JToolBar(NAME);
		m_toolBar.setRollover(true);

		// The combo box receives the same input device that was just registered with the GUI.
		m_toolBar.add(new FillPaintComboBox(m_krnl, m_inputDevice));
		tbp.add(m_toolBar);
	}
}
