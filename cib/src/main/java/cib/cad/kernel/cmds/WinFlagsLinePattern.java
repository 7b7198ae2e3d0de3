package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Shows lines in windows with or without their line patterns.
 */
public class WinFlagsLinePattern extends _WinFlags {

	public WinFlagsLinePattern() {
		// Only the LINE_PATTERN_ON bit of the window flags is switched.
		super(GeometryPanel.LINE_PATTERN_ON, Messages.getString("kernel.cmds.WinFlagsLinePattern.0")); //$NON-NLS-1$
	}
}
