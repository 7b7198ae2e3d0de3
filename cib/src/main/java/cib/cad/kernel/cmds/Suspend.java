package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Suspends the recording of a macro: the commands are not recorded until
 * Resume.
 */
public class Suspend extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		// Without a recording journal, or when already suspended, there is nothing to suspend, so
		// only a message is printed.
		if (Record.getJournaler() == null || Record.isSuspended()) {
			System.err.println(Messages.getString("kernel.cmds.Suspend.0")); //$NON-NLS-1$
			return;
		}
		Record.setSuspended((Kernel) context, true);
		System.out.println(this);
	}

	@Override
	public String toString() {
		return Messages.getString("kernel.cmds.Suspend.1"); //$NON-NLS-1$
	}
}
