package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Switches the best rendering quality (antialiasing) of windows on or off.
 */
public class WinFlagsRender extends _WinFlags {

	public WinFlagsRender() {
		// Only the RENDER_BEST_QUALITY bit of the window flags is switched.
		super(GeometryPanel.RENDER_BEST_QUALITY, Messages.getString("kernel.cmds.WinFlagsRender.0")); //$NON-NLS-1$
	}
}
