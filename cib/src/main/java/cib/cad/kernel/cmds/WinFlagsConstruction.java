package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Shows or hides the construction aids (control points, axes) in windows.
 */
public class WinFlagsConstruction extends _WinFlags {

	public WinFlagsConstruction() {
		// Only the CONSTRUCTION_HINTS_ON bit of the window flags is switched.
		super(GeometryPanel.CONSTRUCTION_HINTS_ON, Messages.getString("kernel.cmds.WinFlagsConstruction.0")); //$NON-NLS-1$
	}
}
