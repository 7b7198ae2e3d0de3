package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Switches the transparent fill of windows on or off.
 */
public class WinFlagsFillTransparency extends _WinFlags {

	public WinFlagsFillTransparency() {
		// Only the RENDER_TRANSPARENTLY bit of the window flags is switched.
		super(GeometryPanel.RENDER_TRANSPARENTLY, Messages.getString("kernel.cmds.WinFlagsFillTransparency.0")); //$NON-NLS-1$
	}
}
