package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Adds a jar file or a directory of classes to the class path of the
 * commands and plug-ins (the kernel's RuntimeExtensionClassLoader).
 */
public class AddClasspath extends CmdAdapter {

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		// Surrounding whitespace is trimmed, so a path typed with stray blanks still resolves.
		File file = new File(krnl.readString(Messages.getString("kernel.cmds.AddClasspath.0")).trim()); //$NON-NLS-1$
		if (!file.exists()) {
			System.err.println(Messages.getString("kernel.cmds.AddClasspath.1") + file.getPath()); //$NON-NLS-1$
			return;
		}
		URL url;
		try {
			// Using the absolute file keeps the URL independent of the working directory. For an
			// existing directory, toURI ends in a slash, so the class loader treats it as a
			// directory of classes.
			url = file.getAbsoluteFile().toURI().toURL();
		} catch (MalformedURLException e) {
			System.err.println(e.getMessage());
			return;
		}
		krnl.getClassLoader().addURL(url);
		m_toString = Messages.getString("kernel.cmds.AddClasspath.2") + url; //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		// Until a path has been added, the default text is shown.
		return m_toString == null ? super.toString() : m_toString;
	}
}
