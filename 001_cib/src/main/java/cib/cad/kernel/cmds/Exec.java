package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Runs a command line of the kernel ("exec \"cmd args; cmd args\""), as the
 * File menu's Execute... offers it: the commands run one after the other,
 * each undoable on its own.
 */
public class Exec extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String line = krnl.readString(Messages.getString("kernel.cmds.Exec.0")); //$NON-NLS-1$
		krnl.doCmdLine(line);
	}
}
