/*
 * Prints to standard output the resource directories held by the kernel's class loader, one path
 * per line, under a heading.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;
import java.util.List;

/**
 * Lists the resource directories of the kernel's class loader (AddResourceDir).
 */
public class DumpResourcePath extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		List<File> dirs = krnl.getClassLoader().getResourceDirs();
		StringBuilder text = new StringBuilder(Messages.getString("kernel.cmds.DumpResourcePath.0")); //$NON-NLS-1$
		for (File dir : dirs)
			text.append("\n\t").append(dir.getPath()); //$NON-NLS-1$
		// An empty list gets a placeholder line, so the heading never stands alone.
		if (dirs.isEmpty())
			text.append("\n\t").append(Messages.getString("kernel.cmds.DumpResourcePath.1")); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println(text);
	}
}
