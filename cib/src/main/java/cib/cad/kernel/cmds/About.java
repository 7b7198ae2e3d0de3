package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Shows the name and version of the program and the Java it runs on. The
 * version is kept in one place, the resource cib/cad/version.properties
 * (also read by CheckForUpdates through {@link #getVersion()}).
 */
public class About extends CmdAdapter {

	/** The resource that holds the version of the program. */
	private static final String VERSION_RESOURCE = "cib/cad/version.properties"; //$NON-NLS-1$

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String name = Messages.getString("view.GraphicalUserInterface.0"); //$NON-NLS-1$
		String text = name + Messages.getString("kernel.cmds.About.0") + getVersion() //$NON-NLS-1$
			+ Messages.getString("kernel.cmds.About.1") //$NON-NLS-1$
			+ Messages.getString("kernel.cmds.About.2") + System.getProperty("java.version") //$NON-NLS-1$ //$NON-NLS-2$
			+ " (" + System.getProperty("java.vendor") + ')'; //$NON-NLS-1$ //$NON-NLS-2$
		krnl.readOK(Messages.getString("kernel.cmds.About.3"), Messages.getString("kernel.cmds.About.4") + name, text, 6); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Returns the version of the program (e.g. "1.0"), "?" if it is not known. */
	public static String getVersion() {
		Properties props = new Properties();
		// getResourceAsStream returns null when the resource is missing; props then stay empty and
		// the version is "?". The try closes the stream.
		try (InputStream in = About.class.getClassLoader().getResourceAsStream(VERSION_RESOURCE)) {
			if (in != null)
				props.load(in);
		} catch (IOException e) {
			// not known
		}
		// If the key is missing, whether from no resource or a failed load, "?" is returned rather
		// than null.
		return props.getProperty("version", "?"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
