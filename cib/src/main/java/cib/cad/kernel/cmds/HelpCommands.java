package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.util.Iterator;

/**
 * Lists the commands registered in the kernel, sorted by name, with the
 * class that carries each out.
 */
public class HelpCommands extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		StringBuilder text = new StringBuilder();
		int n = 0;
		// n is counted in the loop header, so the total printed below matches the lines listed.
		for (Iterator<String> it = krnl.cmdNameIterator(); it.hasNext(); n++) {
			String name = it.next();
			// Each line holds the command name, a tab and the fully qualified name of its class.
			text.append('\n').append(name).append('\t').append(krnl.getCmdClass(name).getName());
		}
		text.append("\n\n").append(n).append(Messages.getString("kernel.cmds.HelpCommands.0")); //$NON-NLS-1$ //$NON-NLS-2$
		krnl.readOK(Messages.getString("kernel.cmds.HelpCommands.1"), //$NON-NLS-1$
			Messages.getString("kernel.cmds.HelpCommands.2"), text.toString(), 12); //$NON-NLS-1$
	}
}
