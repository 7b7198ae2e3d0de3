package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.Rectangle2D;

/**
 * Moves the views of windows by parts of their size: 0.5 0 shows what lies
 * half a window to the right, 0 -0.5 half a window below.
 */
public class WinMove extends _WinViewport {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		double dx = krnl.readDouble(Messages.getString("kernel.cmds.WinMove.0")); //$NON-NLS-1$
		double dy = krnl.readDouble(Messages.getString("kernel.cmds.WinMove.1")); //$NON-NLS-1$
		int winMask = krnl.readWindowIds(Messages.getString("kernel.cmds.WinMove.2")); //$NON-NLS-1$
		for (GeometryPanel gp : _panels(krnl, winMask)) {
			Rectangle2D vp = gp.getProjection().getViewPort();
			// Offsets scale with the viewport size, e.g. width 200 and dx 0.5 shift x by 100; the
			// size stays the same.
			vp.setRect(vp.getX() + dx * vp.getWidth(), vp.getY() + dy * vp.getHeight(), vp.getWidth(), vp.getHeight());
			// A refused viewport only prints a message; the other windows are still moved.
			if (!_setViewPort(gp, vp))
				System.out.println(Messages.getString("kernel.cmds.WinMove.3") + gp.getId()); //$NON-NLS-1$
		}
		if (changesState()) {
			m_toString = Messages.getString("kernel.cmds.WinMove.4"); //$NON-NLS-1$
			System.out.println(this);
		}
	}
}
