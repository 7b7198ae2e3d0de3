/*
 * Command that opens the help inside the running application, without exit on close, through the
 * kernel's class loader, the same loader PluginHelp extends.
 */
package cib.cadhelp.de.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cadhelp.de.CadHelp;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Command that opens the German help using the kernel's class loader.
 */
public class Help extends CmdAdapter {

  public void doCmd (Object context)
    throws CmdAbortedException {

    Kernel krnl = (Kernel)context;

    
    try {
      CadHelp.init(krnl.getClassLoader(),false);
    }
    catch (Exception exc) {
      exc.printStackTrace();
      System.err.println(Messages.getString("cadhelp.de.Help.0")); //$NON-NLS-1$
    } catch (NoClassDefFoundError exc) {
      exc.printStackTrace();
      System.err.println(Messages.getString("cadhelp.de.Help.1")); //$NON-NLS-1$
    }
  }
}
