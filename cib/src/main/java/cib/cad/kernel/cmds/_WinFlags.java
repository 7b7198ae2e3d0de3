package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the commands that switch a display flag of windows: the user
 * chooses the state (Yes, No ...), then the windows; undo restores the flags.
 */
abstract class _WinFlags implements Cmd {

	private static final String MENU = "kernel.cmds._WinFlags-menu0"; //$NON-NLS-1$

	private final int m_mask;
	private final String[] m_choices;
	private final int[] m_values;
	private final String m_prompt;
	private final Map<GeometryPanel, Integer> m_flags = new HashMap<GeometryPanel, Integer>();
	private String m_toString = null;
	private int m_choice;

	/**
	 * @param mask the flags that the command sets
	 * @param choices the states to choose from
	 * @param values the flags of each state
	 * @param prompt what is switched
	 */
	protected _WinFlags(int mask, String[] choices, int[] values, String prompt) {
		m_mask = mask;
		m_choices = choices;
		m_values = values;
		m_prompt = prompt;
	}

	/** A flag switched on by Yes and off by No. */
	protected _WinFlags(int flag, String prompt) {
		this(flag, new String[] { "Yes", "No" }, new int[] { flag, 0 }, prompt); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		final UserInterface ui = krnl.getUserInterface();
		CmdLineDialog dlg = ui.getCmdLineDialog();
		dlg.setUniqueName(MENU);
		dlg.setPrompt(m_prompt);
		dlg.enableTextInput(false);
		for (String choice : m_choices)
			dlg.addChoice(choice);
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
		while (m_choice == -2)
			ui.showCmdLineDialog(dlg);
		if (m_choice < 0)
			throw new CmdAbortedException();
		int winMask = krnl.readWindowIds(Messages.getString("kernel.cmds._WinFlags.0")); //$NON-NLS-1$
		for (Iterator<GeometryPanel> it = ui.geometryPanelIterator(); it.hasNext();) {
			GeometryPanel gp = it.next();
			if ((gp.getId() & winMask) == 0)
				continue;
			int flags = gp.getFlags();
			m_flags.put(gp, flags);
			gp.setFlags((flags & ~m_mask) | m_values[m_choice]);
		}
		m_toString = m_prompt + ": " + Messages.getString(MENU + "." + m_choices[m_choice]); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println(this);
	}

	public void undoCmd(Object context) {
		for (Map.Entry<GeometryPanel, Integer> e : m_flags.entrySet()) {
			int flags = e.getKey().getFlags();
			e.getKey().setFlags(e.getValue());
			e.setValue(flags);
		}
	}

	public void redoCmd(Object context) {
		undoCmd(context);
	}

	public boolean changesState() {
		return !m_flags.isEmpty();
	}

	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
