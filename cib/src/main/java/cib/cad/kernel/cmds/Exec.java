package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Runs a command line of the kernel ("exec \"cmd args; cmd args\""), as the
 * File menu's Execute... offers it: the commands run one after the other,
 * each undoable on its own. A command line typed at the prompt comes as
 * several arguments: the arguments that follow the first belong to it.
 */
public class Exec extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		StringBuilder line = new StringBuilder(krnl.readString(Messages.getString("kernel.cmds.Exec.0"))); //$NON-NLS-1$
		// Any arguments left on the command line are joined to the first, each after one space.
		while (krnl.hasArgument()) {
			CmdLineToken token = krnl.consumeArgument();
			String text = token.toString();
			// A token that is not a text, or a text with no whitespace or quote, is appended as it
			// is. Other texts are written back as literals so the kernel reads each as one
			// argument again.
			boolean plain = !(token instanceof TextToken) || text.matches("[^\\s\"]+"); //$NON-NLS-1$
			line.append(' ').append(plain ? text : ((TextToken) token).toLiteral());
		}
		krnl.doCmdLine(line.toString());
	}
}
