package cib.cad.view.cmds;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.view.ViewUtilities;

/**
 * Puts up the default tool bars on a new tool bar panel: the Mac OS X tools
 * on a Mac, the modern (Windows) tools elsewhere, then the File, Misc and
 * Window tool bars, whose commands those tools do not offer.
 */
public class AddDefaultToolBars extends CmdAdapter {
	private static final String[] TOOL_CMDS = { "AddFileTool", "AddMiscTool", "AddWindowTool" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		// Exactly one of the Mac and modern tool bars is added, chosen by platform.
		if (ViewUtilities.MAC_OS) {
			new AddMacToolBar().doCmd(krnl);
		} else {
			new AddModernToolBar().doCmd(krnl);
		}
		// These follow it, in array order, run through the kernel by command name.
		for (String cmd : TOOL_CMDS) {
			krnl.doCmd(cmd, ""); //$NON-NLS-1$
		}
	}
}
