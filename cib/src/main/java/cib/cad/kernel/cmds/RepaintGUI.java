package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Rebuilds and repaints the views of the drawing on all windows.
 */
public class RepaintGUI extends CmdAdapter {

	/**
	 * Changes no state; only the windows are rebuilt and repainted.
	 */
	public void doCmd(Object context) throws CmdAbortedException {
		((Kernel) context).getUserInterface().repaintUserInterface();
	}
}
