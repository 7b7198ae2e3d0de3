package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdJournaler;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;

/**
 * Switches the logging of the commands on ("Logging #menu(On) file") or
 * off ("Logging #menu(Off)"): while it is on, every command is written with
 * its arguments to the log file (a CmdJournaler listening to the kernel), so
 * that Play can run the session again. Logging runs beside a recording.
 */
public class CommandLogging extends CmdAdapter {

	/** The journal of the log, or null if logging is off. */
	private static CmdJournaler s_log = null;

	private int m_choice;
	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		final UserInterface ui = krnl.getUserInterface();
		CmdLineDialog dlg = ui.getCmdLineDialog();
		dlg.setUniqueName("kernel.cmds.CommandLogging-menu0"); //$NON-NLS-1$
		dlg.setPrompt(s_log == null ? Messages.getString("kernel.cmds.CommandLogging.0") //$NON-NLS-1$
			: Messages.getString("kernel.cmds.CommandLogging.1") + s_log.getFile()); //$NON-NLS-1$
		dlg.enableTextInput(false);
		dlg.addChoice("On"); //$NON-NLS-1$
		dlg.setChoiceChecked(0, s_log != null);
		dlg.addChoice("Off"); //$NON-NLS-1$
		dlg.setChoiceChecked(1, s_log == null);
		// The default choice switches the state: On while logging is off, Off while it is on.
		dlg.setDefaultChoice(s_log == null ? 0 : 1);
		// -2 means no answer yet. The listener sets the chosen index or -1 on abort, and the
		// dialog is shown again until one of these arrives.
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
		if (m_choice == -1)
			throw new CmdAbortedException();
		if (m_choice == 0) {
			File file = krnl.readFile(Record.journalFile("cademia_macro", //$NON-NLS-1$
				Messages.getString("kernel.cmds.CommandLogging.2"), Messages.getString("kernel.cmds.Play.4"))); //$NON-NLS-1$ //$NON-NLS-2$
			// If the chosen file cannot be written, the command ends here and any journal already
			// running keeps logging.
			CmdJournaler log = new CmdJournaler(file, krnl);
			if (!file.canWrite()) {
				System.err.println(Messages.getString("kernel.cmds.CommandLogging.3") + file); //$NON-NLS-1$
				return;
			}
			// Only one journal listens at a time; switching on again replaces the old journal with
			// the new file.
			if (s_log != null)
				krnl.removeListener(s_log);
			krnl.addListener(log);
			s_log = log;
			m_toString = Messages.getString("kernel.cmds.CommandLogging.4") + file; //$NON-NLS-1$
		} else {
			// Switching off while logging is already off only reports the state.
			if (s_log != null)
				krnl.removeListener(s_log);
			s_log = null;
			m_toString = Messages.getString("kernel.cmds.CommandLogging.5"); //$NON-NLS-1$
		}
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
