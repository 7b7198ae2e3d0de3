package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Shows or hides the grid in windows (and the snapping to it).
 */
public class WinFlagsGrid extends _WinFlags {

	public WinFlagsGrid() {
		// Only the GRID_ON bit of the window flags is switched.
		super(GeometryPanel.GRID_ON, Messages.getString("kernel.cmds.WinFlagsGrid.0")); //$NON-NLS-1$
	}
}
