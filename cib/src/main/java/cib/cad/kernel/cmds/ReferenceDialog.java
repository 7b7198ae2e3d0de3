package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;

/**
 * Sets the reference point of relative coordinates: the point to which
 * coordinates typed with '@' (and all typed coordinates in relative mode)
 * are added. Every point constructed becomes the reference point; this
 * dialog sets it without drawing anything.
 */
public class ReferenceDialog extends CmdAdapter {

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		Point2D p = krnl.readPoint(Messages.getString("kernel.cmds.ReferenceDialog.0")); //$NON-NLS-1$
		// Only the reference point changes; nothing is added to the drawing.
		ConPoint2D.setRelCoord(p);
		// The console text is built once here, from the point as read.
		m_toString = Messages.getString("kernel.cmds.ReferenceDialog.1") + Geo2D.formatCoordinate(p.getX()) //$NON-NLS-1$
			+ ", " + Geo2D.formatCoordinate(p.getY()) + ')'; //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
