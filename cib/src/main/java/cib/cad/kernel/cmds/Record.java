package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdJournaler;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;

/**
 * Starts recording the commands into a macro file (*.cademia_macro), which
 * Play runs again: the file starts with the viewports of the windows, the
 * construction settings and the natural unit (CmdJournaler.init()), then
 * every command follows with its arguments. Suspend, Resume and Stop control
 * the recording; one recording runs at a time.
 */
public class Record extends CmdAdapter {

	/** The journal of the running recording, or null. */
	private static CmdJournaler s_journaler = null;
	/**
	 * True while Suspend has taken the journaler out of the kernel's listeners. Resume and stop
	 * clear it.
	 */
	private static boolean s_suspended = false;

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		final Kernel krnl = (Kernel) context;
		if (s_journaler != null) {
			if (krnl.hasArgument())
				krnl.consumeArgument(); // the file that is not recorded to
			System.err.println(Messages.getString("kernel.cmds.Record.0") + s_journaler.getFile()); //$NON-NLS-1$
			return;
		}
		File file = krnl.readFile(journalFile("cademia_macro", Messages.getString("kernel.cmds.Record.1"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getString("kernel.cmds.Play.4"))); //$NON-NLS-1$
		// File.canWrite is false also for a file that does not exist.
		CmdJournaler journaler = new CmdJournaler(file, krnl);
		if (!file.canWrite()) {
			System.err.println(Messages.getString("kernel.cmds.Record.2") + file); //$NON-NLS-1$
			return;
		}
		// The header is written before the listener is added, so it precedes every recorded
		// command.
		journaler.init();
		krnl.addListener(journaler);
		// The recording counts as running only from here, so a file that cannot be written leaves
		// none running.
		s_journaler = journaler;
		s_suspended = false;
		m_toString = Messages.getString("kernel.cmds.Record.3") + file; //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}

	/** Returns the journal of the running recording, null if none runs. */
	static CmdJournaler getJournaler() {
		return s_journaler;
	}

	static boolean isSuspended() {
		return s_suspended;
	}

	/** Suspends (true) or resumes (false) the running recording. */
	static void setSuspended(Kernel krnl, boolean suspended) {
		// Removing the listener means commands run while suspended are not recorded.
		if (suspended)
			krnl.removeListener(s_journaler);
		else
			krnl.addListener(s_journaler);
		s_suspended = suspended;
	}

	/** Ends the running recording. */
	static void stop(Kernel krnl) {
		krnl.removeListener(s_journaler);
		s_journaler = null;
		s_suspended = false;
	}

	/** Returns the configuration of a file to write a journal to. */
	static Kernel.FileDialogConfiguration journalFile(final String ext, final String prompt, final String format) {
		return new Kernel.FileDialogConfiguration() {
			public boolean accept(File file) {
				// Directories are accepted so the dialog can browse into them. The extension is
				// matched with its dot and case-sensitively.
				return file.isDirectory() || file.getName().endsWith('.' + ext);
			}

			public String[] getExtensions() {
				return new String[] { ext };
			}

			public String getPrompt() {
				return prompt;
			}

			public String getFileFormatDescription() {
				return format + " (*." + ext + ')'; //$NON-NLS-1$
			}

			@Override
			public boolean isOpenDialog() {
				// A save dialog, since the journal is written to the file.
				return false;
			}
		};
	}
}
