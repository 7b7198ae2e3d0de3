package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.lang.Messages;

/**
 * Sets the fill mode of windows: No (outlines only), Yes (filled with the
 * fill paints) or Solid (filled gray).
 */
public class WinFlagsFill extends _WinFlags {

	public WinFlagsFill() {
		// Names and values pair up by index: No clears FILL_MASK, Yes gives FILL_ON, Solid
		// FILL_SOLID.
		super(GeometryPanel.FILL_MASK, new String[] { "No", "Yes", "Solid" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new int[] { 0, GeometryPanel.FILL_ON, GeometryPanel.FILL_SOLID },
			Messages.getString("kernel.cmds.WinFlagsFill.0")); //$NON-NLS-1$
	}
}
