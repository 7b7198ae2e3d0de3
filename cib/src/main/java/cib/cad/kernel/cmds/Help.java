package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.lang.reflect.InvocationTargetException;

/**
 * Opens the German help: the class cib.cadhelp.de.CadHelp of the help
 * plug-in, found through the kernel's class loader (the plug-in's jars are
 * added to it when the plug-in is loaded). Without the plug-in a message says
 * that the help is not installed.
 */
public class Help extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		openHelp((Kernel) context, "cib.cadhelp.de.CadHelp", Messages.getString("kernel.cmds.Help.0")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Calls CadHelp.init(classLoader, false) of the help class, or reports why it cannot. */
	static void openHelp(Kernel krnl, String helpClass, String helpName) {
		// The help class is loaded through the kernel's class loader, so it is found only when the
		// plug-in's jars are on it.
		ClassLoader cl = krnl.getClassLoader();
		try {
			// init is static, so invoke gets null as its target. Passing true to forName
			// initialises the class before the call.
			Class.forName(helpClass, true, cl).getMethod("init", ClassLoader.class, boolean.class) //$NON-NLS-1$
				.invoke(null, cl, Boolean.FALSE);
			System.out.println(helpName + Messages.getString("kernel.cmds.Help.1")); //$NON-NLS-1$
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			// A missing help class, or a missing class it needs, means the plug-in is not
			// installed.
			System.err.println(helpName + Messages.getString("kernel.cmds.Help.2")); //$NON-NLS-1$
		} catch (InvocationTargetException e) {
			// A NoClassDefFoundError thrown inside init also counts as a missing plug-in. Any
			// other cause is reported with the cause itself.
			if (e.getCause() instanceof NoClassDefFoundError)
				System.err.println(helpName + Messages.getString("kernel.cmds.Help.2")); //$NON-NLS-1$
			else
				System.err.println(helpName + Messages.getString("kernel.cmds.Help.3") + e.getCause()); //$NON-NLS-1$
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Any other reflective or runtime failure is reported and never passed on to the
			// caller.
			System.err.println(helpName + Messages.getString("kernel.cmds.Help.3") + e); //$NON-NLS-1$
		}
	}
}
