package cib.cad.kernel.cmds;

import cib.cad.ext.mod.DragPreferences;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.constr.ConLineSeg2D;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

/**
 * The preferences of the program, one chosen per call (as the menus and
 * tool bars call it, e.g. "prefs #menu(Construction) #menu(Relative)"):
 * <ul>
 * <li>Construction: coordinates typed absolute or relative to the last point
 * (kernel property RelCoord), lines constructed at any angle or orthogonally
 * (OrthogonalMode);</li>
 * <li>Drag: what dragging with the mouse does (DragPreferences).</li>
 * </ul>
 */
public class Preferences implements Cmd {

	/**
	 * The order is fixed: choices 0 and 1 set RelCoord (1 means relative), and 2 and 3 set
	 * orthogonal mode (3 means orthogonal). doCmd relies on this when it tests choice < 2, == 1
	 * and == 3.
	 */
	private static final String[] CONSTRUCTION = { "Absolute", "Relative", "Angular", "Orthogonal" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** The drag preferences changed, or null. */
	private DragPreferences m_drag = null;
	/** The other construction flags (relative, orthogonal), or null. */
	private boolean[] m_construction = null;
	/**
	 * The choice made in the dialog shown by _show: -2 while none is made, -1 when it is aborted.
	 */
	private int m_choice;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		UserInterface ui = krnl.getUserInterface();
		boolean rel = ConPoint2D.getRelCoordFlag(), ortho = ConLineSeg2D.isOrthogonalMode();
		CmdLineDialog dlg = _dialog(ui, "kernel.cmds.Preferences-menu0", Messages.getString("kernel.cmds.Preferences.0")); //$NON-NLS-1$ //$NON-NLS-2$
		dlg.addChoice("Construction"); //$NON-NLS-1$
		dlg.setChoiceHints(0, Messages.getString(rel ? "kernel.cmds.Preferences.2" : "kernel.cmds.Preferences.1") //$NON-NLS-1$ //$NON-NLS-2$
			+ ", " + Messages.getString(ortho ? "kernel.cmds.Preferences.4" : "kernel.cmds.Preferences.3")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dlg.addChoice("Drag"); //$NON-NLS-1$
		// Choice 1 is "Drag". DragPreferences runs as a command of its own, and undo, redo and
		// changesState delegate to it.
		if (_show(ui, dlg) == 1) {
			m_drag = new DragPreferences();
			m_drag.doCmd(krnl);
			return;
		}
		dlg = _dialog(ui, "kernel.cmds.Preferences-menu1", Messages.getString("kernel.cmds.Preferences.5")); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < CONSTRUCTION.length; i++) {
			dlg.addChoice(CONSTRUCTION[i]);
			// Choices 0 and 1 follow RelCoord, and 2 and 3 follow orthogonal mode, so one of each
			// pair is checked.
			dlg.setChoiceChecked(i, i < 2 ? rel == (i == 1) : ortho == (i == 3));
			if (i == 1)
				dlg.addSeparator();
		}
		int choice = _show(ui, dlg);
		// The flags before the change, kept for undo. They are stored only once the second menu
		// was not aborted.
		m_construction = new boolean[] { rel, ortho };
		if (choice < 2)
			ConPoint2D.setRelCoordFlag(choice == 1);
		else
			ConLineSeg2D.setOrthogonalMode(choice == 3);
		System.out.println(this);
	}

	private static CmdLineDialog _dialog(UserInterface ui, String uniqueName, String prompt) {
		CmdLineDialog dlg = ui.getCmdLineDialog();
		dlg.setUniqueName(uniqueName);
		dlg.setPrompt(prompt);
		dlg.enableTextInput(false);
		return dlg;
	}

	/** Shows the dialog until a choice is made and returns it. */
	private int _show(final UserInterface ui, CmdLineDialog dlg) throws CmdAbortedException {
		m_choice = -2;
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice) {
				m_choice = iChoice;
				ui.disposeCmdLineDialog();
			}

			public void dialogAborted() {
				m_choice = -1;
				ui.disposeCmdLineDialog();
			}
		});
		// Shows the dialog again until a listener records a choice or an abort.
		while (m_choice == -2)
			ui.showCmdLineDialog(dlg);
		if (m_choice == -1)
			throw new CmdAbortedException();
		return m_choice;
	}

	public void undoCmd(Object context) {
		if (m_drag != null) {
			m_drag.undoCmd(context);
		} else if (m_construction != null) {
			boolean[] now = { ConPoint2D.getRelCoordFlag(), ConLineSeg2D.isOrthogonalMode() };
			ConPoint2D.setRelCoordFlag(m_construction[0]);
			ConLineSeg2D.setOrthogonalMode(m_construction[1]);
			// Swaps the stored flags with the current ones, so a second call restores what the
			// first undid. redoCmd relies on this.
			m_construction = now;
		}
	}

	public void redoCmd(Object context) {
		if (m_drag != null)
			m_drag.redoCmd(context);
		else
			undoCmd(context);
	}

	public boolean changesState() {
		return m_drag != null ? m_drag.changesState() : m_construction != null;
	}

	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		if (m_drag != null)
			return m_drag.toString();
		return Messages.getString("kernel.cmds.Preferences.6") //$NON-NLS-1$
			+ Messages.getString(ConPoint2D.getRelCoordFlag() ? "kernel.cmds.Preferences.2" : "kernel.cmds.Preferences.1") //$NON-NLS-1$ //$NON-NLS-2$
			+ ", " + Messages.getString(ConLineSeg2D.isOrthogonalMode() ? "kernel.cmds.Preferences.4" : "kernel.cmds.Preferences.3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
