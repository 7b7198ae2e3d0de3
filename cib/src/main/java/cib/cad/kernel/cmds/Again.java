package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAdapter;

/**
 * Runs again the command line that was set with {@link SetAgainCmd}
 * (menus and tool bars run <code>cmd;setagain cmd</code>). The command run
 * goes to the history itself.
 */
public class Again extends CmdAdapter {

    public void doCmd(Object context) {
        Kernel krnl = (Kernel) context;
        String line = krnl.getLastCmd();
        // Nothing set, or only blanks, is reported and nothing runs.
        if (line == null || line.trim().length() == 0) {
            System.err.println(Messages.getString("kernel.cmds.Again.0")); //$NON-NLS-1$
            return;
        }
        // The line is run through the kernel, so its commands go to the history and not this one.
        krnl.doCmdLine(line);
    }
}
