/*
 * Command that clears the info area when the kernel's user interface is a GraphicalUserInterface;
 * with any other interface it does nothing.
 */
package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.view.GraphicalUserInterface;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

public class ClearInfoArea extends CmdAdapter {

	public void doCmd(Object obj) throws CmdAbortedException {
		Kernel krnl = (Kernel)obj;
		UserInterface ui = krnl.getUserInterface();
		if (ui instanceof GraphicalUserInterface) {
			GraphicalUserInterface gui = (GraphicalUserInterface)ui;
			gui.clearInfoArea();
		}
	}
}
