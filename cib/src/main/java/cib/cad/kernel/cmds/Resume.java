/*
 * Resumes the suspended macro recording kept by Record by adding its journal back as a kernel
 * listener.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Resumes the suspended recording of a macro.
 */
public class Resume extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		// Fails with a message both when no recording runs and when one runs but is not suspended.
		if (Record.getJournaler() == null || !Record.isSuspended()) {
			System.err.println(Messages.getString("kernel.cmds.Resume.0")); //$NON-NLS-1$
			return;
		}
		Record.setSuspended((Kernel) context, false);
		System.out.println(this);
	}

	@Override
	public String toString() {
		return Messages.getString("kernel.cmds.Resume.1"); //$NON-NLS-1$
	}
}
