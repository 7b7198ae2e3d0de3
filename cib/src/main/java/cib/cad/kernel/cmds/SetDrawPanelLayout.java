/*
 * Lets the user pick a desktop window layout and applies it to the graphical user interface. It
 * refuses at once if the user interface is not graphical or the kernel's command execution status
 * is above 1. A command-line dialog offers the choices or takes a typed layout number, and its
 * listener writes the answer into m_layout. doCmd keeps showing the dialog until that field leaves
 * 0, where -1 means aborted. The layout is then set on the Swing event dispatch thread, waiting
 * for it to finish.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.cad.view.Desktop;
import cib.cad.view.GraphicalUserInterface;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Sets the window layout of the desktop: chosen as 1, 2V, 2H, 3 or 4 windows,
 * or typed as the layout number 1 to 5 (Desktop.LAYOUT_1_PANEL ...
 * LAYOUT_4_PANELS). Only while no other command runs.
 */
public class SetDrawPanelLayout extends CmdAdapter {

	/**
	 * CHOICES and LAYOUTS are parallel arrays: the choice at index i selects LAYOUTS[i], so "2H"
	 * at index 2 gives LAYOUT_2_PANELS_HORIZONTAL. Both must keep the same length and order.
	 */
	private static final String[] CHOICES = { "1", "2V", "2H", "3", "4" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	private static final int[] LAYOUTS = { Desktop.LAYOUT_1_PANEL, Desktop.LAYOUT_2_PANELS_VERTICAL,
		Desktop.LAYOUT_2_PANELS_HORIZONTAL, Desktop.LAYOUT_3_PANELS, Desktop.LAYOUT_4_PANELS };

	private int m_layout;
	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		final UserInterface ui = krnl.getUserInterface();
		if (!(ui instanceof GraphicalUserInterface)) {
			System.err.println(Messages.getString("kernel.cmds.SetDrawPanelLayout.0")); //$NON-NLS-1$
			return;
		}
		if (krnl.getCmdExecutionStatus() > 1) {
			System.err.println(Messages.getString("kernel.cmds.SetDrawPanelLayout.1")); //$NON-NLS-1$
			return;
		}
		final GraphicalUserInterface gui = (GraphicalUserInterface) ui;
		CmdLineDialog dlg = ui.getCmdLineDialog();
		dlg.setUniqueName("kernel.cmds.SetDrawPanelLayout-menu0"); //$NON-NLS-1$
		dlg.setPrompt(Messages.getString("kernel.cmds.SetDrawPanelLayout.2")); //$NON-NLS-1$
		dlg.enableTextInput();
		for (int i = 0; i < CHOICES.length; i++) {
			dlg.addChoice(CHOICES[i]);
			// Marks the current layout as the default, so confirming the dialog keeps it; if no
			// entry matches, no default is set.
			if (LAYOUTS[i] == gui.getDrawPanelLayout())
				dlg.setDefaultChoice(i);
		}
		// 0 means no answer yet, so the loop below needs every layout value to differ from 0.
		m_layout = 0;
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice) {
				m_layout = LAYOUTS[iChoice];
				ui.disposeCmdLineDialog();
			}

			public void textEntered(String text) {
				try {
					// Trimming lets " 3 " parse as 3; a non-number or out-of-range value falls
					// through to the error message, leaving m_layout at 0 and the dialog open.
					int layout = Integer.parseInt(text.trim());
					if (layout >= Desktop.LAYOUT_1_PANEL && layout <= Desktop.LAYOUT_4_PANELS) {
						m_layout = layout;
						ui.disposeCmdLineDialog();
						return;
					}
				} catch (NumberFormatException e) {
					// refused below
				}
				System.err.println(Messages.getString("kernel.cmds.SetDrawPanelLayout.3") + text); //$NON-NLS-1$
			}

			public void dialogAborted() {
				m_layout = -1;
				ui.disposeCmdLineDialog();
			}
		});
		while (m_layout == 0)
			ui.showCmdLineDialog(dlg);
		if (m_layout < 0)
			throw new CmdAbortedException();
		Runnable set = new Runnable() {
			public void run() {
				gui.setDrawPanelLayout(m_layout);
			}
		};
		// invokeAndWait throws an Error when called from the event dispatch thread itself, so on
		// that thread the change runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			set.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(set);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before aborting, so callers further up can still see
				// it.
				Thread.currentThread().interrupt();
				throw new CmdAbortedException();
			} catch (InvocationTargetException e) {
				// An exception thrown by setDrawPanelLayout is rethrown unchecked, keeping its
				// cause.
				throw new IllegalStateException(e.getCause());
			}
		}
		m_toString = Messages.getString("kernel.cmds.SetDrawPanelLayout.4") + m_layout; //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
