/*
 * Command that opens the help viewer through the kernel's class loader, leaving the process
 * running when the window closes; failures are only printed.
 */
package cib.cadhelp.dev.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cadhelp.dev.CadHelp;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

public class Help extends CmdAdapter {
	@Override
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		try {
			// A NoClassDefFoundError is an Error, not an Exception, so only the second catch
			// receives it.
			CadHelp.init(krnl.getClassLoader(), false);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(Messages.getString("cadhelp.dev.Help.0"));  //$NON-NLS-1$
		} catch (NoClassDefFoundError error) {
			// javax.help is not available on the classpath
			error.printStackTrace();
			System.err.println(Messages.getString("cadhelp.dev.Help.1"));  //$NON-NLS-1$
		}
	}	
}
