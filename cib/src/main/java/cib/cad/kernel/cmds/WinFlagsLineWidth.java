package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Shows lines in windows with their widths or thin.
 */
public class WinFlagsLineWidth extends _WinFlags {

	public WinFlagsLineWidth() {
		// Only the LINE_WIDTH_ON bit of the window flags is switched.
		super(GeometryPanel.LINE_WIDTH_ON, Messages.getString("kernel.cmds.WinFlagsLineWidth.0")); //$NON-NLS-1$
	}
}
