package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Loads a plug-in jar: the kernel's class loader serves the jar, the kernel
 * knows the plug-in by its name (getPluginURL), its commands are registered
 * and its start command runs. The jar describes itself in the entry
 * {@link #DESCRIPTOR}, a properties file: <code>plugin.name</code> (the
 * name, required and not yet loaded), <code>plugin.start</code> (a command
 * line run once the plug-in is loaded, optional), and one entry
 * <code>command name=class</code> per command, the class implementing
 * <code>cib.util.cmd.Cmd</code> (as in myPlugin:
 * <code>addComp=myPlugin.cmds.AddComp</code>). The jar is remembered in the
 * property {@link #PROPERTY}, whose plug-ins the program loads at its start.
 */
public class AddPlugin extends CmdAdapter {

	/** The entry of a plug-in jar that describes the plug-in. */
	public static final String DESCRIPTOR = "META-INF/cademia-plugin.properties"; //$NON-NLS-1$

	/** The property listing the plug-in jars loaded at start (separated by File.pathSeparator). */
	public static final String PROPERTY = "Plugins"; //$NON-NLS-1$

	private static final String NAME = "plugin.name"; //$NON-NLS-1$

	private static final String START = "plugin.start"; //$NON-NLS-1$

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		File file = krnl.readFile(new Kernel.FileDialogConfiguration() {
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".jar"); //$NON-NLS-1$
			}

			public String[] getExtensions() {
				return new String[] {"jar"}; //$NON-NLS-1$
			}

			public String getPrompt() {
				return Messages.getString("kernel.cmds.AddPlugin.0"); //$NON-NLS-1$
			}

			public String getFileFormatDescription() {
				return Messages.getString("kernel.cmds.AddPlugin.1"); //$NON-NLS-1$
			}
		}).getAbsoluteFile();
		Properties desc = new Properties();
		// The jar is closed again before any return below.
		try (JarFile jar = new JarFile(file)) {
			ZipEntry entry = jar.getEntry(DESCRIPTOR);
			if (entry == null) {
				System.err.println(Messages.getString("kernel.cmds.AddPlugin.2") + DESCRIPTOR + ": " + file); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			try (InputStream in = jar.getInputStream(entry)) {
				desc.load(in);
			}
		} catch (IOException e) {
			System.err.println(Messages.getString("kernel.cmds.AddPlugin.3") + file + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		String name = desc.getProperty(NAME, "").trim(); //$NON-NLS-1$
		if (name.length() == 0) {
			System.err.println(Messages.getString("kernel.cmds.AddPlugin.4") + file); //$NON-NLS-1$
			return;
		}
		// A name that is already loaded is rejected before the class loader is changed.
		if (krnl.getPluginURL(name) != null) {
			System.err.println(Messages.getString("kernel.cmds.AddPlugin.5") + name); //$NON-NLS-1$
			return;
		}
		URL url;
		try {
			url = file.toURI().toURL();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return;
		}
		// The jar must be on the class loader before the command classes are looked up.
		krnl.getClassLoader().addURL(url);
		krnl.addPlugin(name, url);
		int nCmds = 0;
		// Every key except the name and start keys names a command. stringPropertyNames gives no
		// fixed order.
		for (String cmdName : desc.stringPropertyNames()) {
			if (cmdName.equals(NAME) || cmdName.equals(START))
				continue;
			String className = desc.getProperty(cmdName).trim();
			try {
				// Classes are not initialised here. asSubclass rejects any class that does not
				// implement Cmd.
				krnl.addCmd(cmdName, Class.forName(className, false, krnl.getClassLoader()).asSubclass(Cmd.class));
				nCmds++;
			} catch (ClassNotFoundException | ClassCastException | LinkageError e) {
				System.err.println(Messages.getString("kernel.cmds.AddPlugin.6") + cmdName + " (" + className + "): " + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		// The jar is remembered even if none of its commands could be registered.
		_remember(krnl, file);
		m_toString = Messages.getString("kernel.cmds.AddPlugin.7") + name //$NON-NLS-1$
			+ Messages.getString("kernel.cmds.AddPlugin.8") + file //$NON-NLS-1$
			+ Messages.getString("kernel.cmds.AddPlugin.9") + nCmds; //$NON-NLS-1$
		System.out.println(this);
		String start = desc.getProperty(START, "").trim(); //$NON-NLS-1$
		// The start command runs last, so it can use the plug-in's commands.
		if (start.length() > 0)
			krnl.doCmdLine(start);
	}

	/** Adds the jar to the plug-ins loaded at start, unless it is there. */
	private static void _remember(Kernel krnl, File file) {
		String jars = krnl.getProperty(PROPERTY, ""); //$NON-NLS-1$
		// An empty property splits into a single empty entry, which never equals a file path.
		List<String> list = Arrays.asList(jars.split(File.pathSeparator));
		if (!list.contains(file.getPath()))
			krnl.setProperty(PROPERTY, jars.length() == 0 ? file.getPath() : jars + File.pathSeparator + file.getPath());
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
