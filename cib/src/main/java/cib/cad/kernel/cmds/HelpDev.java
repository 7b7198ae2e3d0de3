package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Opens the developers' help: the class cib.cadhelp.dev.CadHelp of the help
 * plug-in, through the kernel's class loader (see {@link Help}).
 */
public class HelpDev extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		// Shares the loading and error reporting of Help; only the class and the name shown
		// differ.
		Help.openHelp((Kernel) context, "cib.cadhelp.dev.CadHelp", Messages.getString("kernel.cmds.HelpDev.0")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
