package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.Rectangle2D;

/**
 * Sets the viewport of windows by two opposite corners (model coordinates),
 * as the command journal records it: <code>setviewport x0 y0 x1 y1 windows</code>.
 */
public class SetViewport extends _WinViewport {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		double x0 = krnl.readDouble(Messages.getString("kernel.cmds.SetViewport.0")); //$NON-NLS-1$
		double y0 = krnl.readDouble(Messages.getString("kernel.cmds.SetViewport.1")); //$NON-NLS-1$
		double x1 = krnl.readDouble(Messages.getString("kernel.cmds.SetViewport.2")); //$NON-NLS-1$
		double y1 = krnl.readDouble(Messages.getString("kernel.cmds.SetViewport.3")); //$NON-NLS-1$
		int winMask = krnl.readWindowIds(Messages.getString("kernel.cmds.SetViewport.4")); //$NON-NLS-1$
		Rectangle2D vp = new Rectangle2D.Double();
		// The corners may come in any order. For example, 10 5 0 0 gives the frame from 0,0 to
		// 10,5.
		vp.setFrameFromDiagonal(x0, y0, x1, y1);
		for (GeometryPanel gp : _panels(krnl, winMask)) {
			// A window that refuses the viewport is reported, and the other windows are still set.
			if (!_setViewPort(gp, vp))
				System.err.println(Messages.getString("kernel.cmds.SetViewport.5") + gp.getId()); //$NON-NLS-1$
		}
		// The result is reported only if changesState says some window changed.
		if (changesState()) {
			m_toString = Messages.getString("kernel.cmds.SetViewport.6") + Geo2D.formatCoordinate(vp.getMinX()) //$NON-NLS-1$
				+ " " + Geo2D.formatCoordinate(vp.getMinY()) + " " + Geo2D.formatCoordinate(vp.getMaxX()) //$NON-NLS-1$ //$NON-NLS-2$
				+ " " + Geo2D.formatCoordinate(vp.getMaxY()); //$NON-NLS-1$
			System.out.println(this);
		}
	}
}
