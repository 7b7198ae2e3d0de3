package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.util.Iterator;

/**
 * Lists the properties of the program (those set and the defaults), sorted
 * by key.
 */
public class DumpProperties extends CmdAdapter {

	/**
	 * Collects every property key the kernel's iterator yields, with its value, and shows the list
	 * in a dialog to be confirmed.
	 */
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		StringBuilder text = new StringBuilder();
		for (Iterator<String> it = krnl.propertyNameIterator(); it.hasNext();) {
			String key = it.next();
			// Each entry starts with a newline, so the text begins with an empty line.
			text.append('\n').append(key).append(" = ").append(krnl.getProperty(key)); //$NON-NLS-1$
		}
		krnl.readOK(Messages.getString("kernel.cmds.DumpProperties.0"), //$NON-NLS-1$
			Messages.getString("kernel.cmds.DumpProperties.1"), text.toString(), 12); //$NON-NLS-1$
	}
}
