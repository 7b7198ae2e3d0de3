package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;
import java.net.URL;

/**
 * Lists the class path of the program and the jar files and directories
 * added to the kernel's class loader (AddClasspath, plug-ins).
 */
public class DumpClasspath extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		StringBuilder text = new StringBuilder(Messages.getString("kernel.cmds.DumpClasspath.0")); //$NON-NLS-1$
		// A missing property gives "", whose split yields one empty entry; empty entries are
		// skipped.
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) { //$NON-NLS-1$ //$NON-NLS-2$
			if (entry.length() > 0)
				text.append("\n\t").append(entry); //$NON-NLS-1$
		}
		text.append('\n').append(Messages.getString("kernel.cmds.DumpClasspath.1")); //$NON-NLS-1$
		URL[] urls = krnl.getClassLoader().getURLs();
		for (URL url : urls)
			text.append("\n\t").append(url); //$NON-NLS-1$
		// An empty class loader still gets a line, so the section is never blank.
		if (urls.length == 0)
			text.append("\n\t").append(Messages.getString("kernel.cmds.DumpClasspath.2")); //$NON-NLS-1$ //$NON-NLS-2$
		// Goes to the console, not to a dialog.
		System.out.println(text);
	}
}
