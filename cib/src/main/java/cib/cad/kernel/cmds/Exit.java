package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.IOException;

/**
 * Ends the program ("bye", "exit", "quit"): stores the kernel's properties
 * and exits. If the drawing was changed since it was stored, loaded or
 * begun, the user is asked first, since the changes may not be stored.
 */
public class Exit extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		// If the drawing is modified and the user declines, the command ends without storing the
		// properties or exiting.
		if (Store._isModified(krnl) && !krnl.readYesNo(Messages.getString("kernel.cmds.Exit.0"), 2)) { //$NON-NLS-1$
			System.out.println(Messages.getString("kernel.cmds.Exit.1")); //$NON-NLS-1$
			return;
		}
		// A failure to store the properties is only reported, and the program still exits.
		try {
			krnl.storeProperties();
		} catch (IOException e) {
			System.err.println(Messages.getString("kernel.cmds.Exit.2") + e.getMessage()); //$NON-NLS-1$
		}
		System.out.println(Messages.getString("kernel.cmds.Exit.3")); //$NON-NLS-1$
		System.exit(0);
	}
}
