package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Shows or hides the images in windows (their frames stay).
 */
public class WinFlagsImage extends _WinFlags {

	public WinFlagsImage() {
		// Only the IMAGE_ON bit of the window flags is switched.
		super(GeometryPanel.IMAGE_ON, Messages.getString("kernel.cmds.WinFlagsImage.0")); //$NON-NLS-1$
	}
}
