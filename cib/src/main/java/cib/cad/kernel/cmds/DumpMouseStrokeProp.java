package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.util.Iterator;

/**
 * Lists the mouse strokes and the command lines bound to them (the kernel
 * properties MouseStroke-..., the defaults shipped and those set).
 */
public class DumpMouseStrokeProp extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		StringBuilder text = new StringBuilder();
		for (Iterator<String> it = krnl.propertyNameIterator(); it.hasNext();) {
			String key = it.next();
			// Only properties with the prefix are listed, with the prefix cut off: the stroke, a
			// tab, then its command line.
			if (key.startsWith(SetMouseStrokeProperty.PREFIX))
				text.append('\n').append(key.substring(SetMouseStrokeProperty.PREFIX.length()))
					.append('\t').append(krnl.getProperty(key));
		}
		krnl.readOK(Messages.getString("kernel.cmds.DumpMouseStrokeProp.0"), //$NON-NLS-1$
			Messages.getString("kernel.cmds.DumpMouseStrokeProp.1"), text.toString(), 12); //$NON-NLS-1$
	}
}
