package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Shows a short introduction to the program: how commands are given and
 * answered, and where to read on.
 */
public class Intro extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		// Title, heading and text all come from the message bundle, so the introduction follows
		// the language of the messages.
		krnl.readOK(Messages.getString("kernel.cmds.Intro.0"), Messages.getString("kernel.cmds.Intro.1"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getString("kernel.cmds.Intro.2"), 14); //$NON-NLS-1$
	}
}
