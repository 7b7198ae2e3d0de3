package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;

import java.awt.geom.Rectangle2D;

/**
 * Fits the views of windows to the drawing: the viewport becomes the bounds
 * of everything shown with a margin of a twentieth on each side.
 */
public class WinFit extends _WinViewport {

	private static final double MARGIN = 0.05;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		int winMask = krnl.readWindowIds(Messages.getString("kernel.cmds.WinFit.0")); //$NON-NLS-1$
		for (GeometryPanel gp : _panels(krnl, winMask)) {
			Rectangle2D vb = gp.getViewBounds();
			if (vb == null) {
				System.out.println(Messages.getString("kernel.cmds.WinFit.1") + gp.getId()); //$NON-NLS-1$
				continue;
			}
			// Taking the bounds of the transformed view bounds keeps the model rectangle
			// axis-aligned even when the view is rotated.
			Rectangle2D fit = gp.getProjection().getViewToModel().createTransformedShape(vb).getBounds2D();
			Rectangle2D old = gp.getProjection().getViewPort();
			double w = fit.getWidth(), h = fit.getHeight();
			if (w <= 0 && h <= 0) { // a point: keep the size of the view
				w = old.getWidth();
				h = old.getHeight();
			} else if (w <= 0 || h <= 0) { // a horizontal or vertical line
				w = h = Math.max(w, h);
			}
			// Adds a twentieth on each side around the same centre, e.g. width 100 becomes 110.
			w *= 1 + 2 * MARGIN;
			h *= 1 + 2 * MARGIN;
			fit.setFrame(fit.getCenterX() - w / 2, fit.getCenterY() - h / 2, w, h);
			if (!_setViewPort(gp, fit))
				System.out.println(Messages.getString("kernel.cmds.WinFit.2") + gp.getId()); //$NON-NLS-1$
		}
		if (changesState()) {
			m_toString = Messages.getString("kernel.cmds.WinFit.3"); //$NON-NLS-1$
			System.out.println(this);
		}
	}
}
