/*
 * Reads a trimmed directory path and, if it names a directory, registers it with the kernel's
 * class loader. The resulting message is then kept for toString and printed.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;

/**
 * Adds a directory whose files (icons, property files) the kernel's class
 * loader serves as resources.
 */
public class AddResourceDir extends CmdAdapter {

	/**
	 * This stays null until a directory has been added, and toString falls back to the inherited
	 * text until then.
	 */
	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		File dir = new File(krnl.readString(Messages.getString("kernel.cmds.AddResourceDir.0")).trim()); //$NON-NLS-1$
		// A missing path or a plain file prints an error and leaves the class loader and
		// m_toString untouched.
		if (!dir.isDirectory()) {
			System.err.println(Messages.getString("kernel.cmds.AddResourceDir.1") + dir.getPath()); //$NON-NLS-1$
			return;
		}
		krnl.getClassLoader().addResourceDir(dir);
		m_toString = Messages.getString("kernel.cmds.AddResourceDir.2") + dir.getAbsolutePath(); //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
