package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Shows (faint) or hides in windows the drawing around an open group.
 */
public class WinFlagsGroupContext extends _WinFlags {

	public WinFlagsGroupContext() {
		// The flag is inverted: Yes clears GROUP_CONTEXT_OFF to show the context, No sets it.
		super(GeometryPanel.GROUP_CONTEXT_OFF, new String[] { "Yes", "No" }, //$NON-NLS-1$ //$NON-NLS-2$
			new int[] { 0, GeometryPanel.GROUP_CONTEXT_OFF }, Messages.getString("kernel.cmds.WinFlagsGroupContext.0")); //$NON-NLS-1$
	}
}
