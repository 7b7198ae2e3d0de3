package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Shows texts in windows as text or as their frames.
 */
public class WinFlagsText extends _WinFlags {

	public WinFlagsText() {
		// Only the TEXT_ON bit of the window flags is switched.
		super(GeometryPanel.TEXT_ON, Messages.getString("kernel.cmds.WinFlagsText.0")); //$NON-NLS-1$
	}
}
