/*
 * Prints to standard output the name and URL of each plug-in the kernel reports, or a single
 * placeholder line when it reports none.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.util.Iterator;

/**
 * Lists the plug-ins loaded (AddPlugin): their names and jar files.
 */
public class DumpPlugins extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		StringBuilder text = new StringBuilder(Messages.getString("kernel.cmds.DumpPlugins.0")); //$NON-NLS-1$
		Iterator<String> it = krnl.pluginIterator();
		// The empty test has to come before the loop, since the loop uses up the iterator.
		if (!it.hasNext())
			text.append("\n\t").append(Messages.getString("kernel.cmds.DumpPlugins.1")); //$NON-NLS-1$ //$NON-NLS-2$
		while (it.hasNext()) {
			String name = it.next();
			text.append("\n\t").append(name).append(": ").append(krnl.getPluginURL(name)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		System.out.println(text);
	}
}
