package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Sets the user coordinate system: its origin and the direction of its x
 * axis, both given in the current user coordinates (the defaults keep
 * them). Coordinates typed and shown from then on are relative to it.
 */
public class SetUserCoordinateSystem implements Cmd {

	/** The other system: the one before doCmd, after an undo the one after. */
	private AffineTransform m_ucs = null;
	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		CoordSpace cs = krnl.getDatabase().getCoordSpace();
		Point2D origin = new Point2D.Double();
		krnl.getConstruction().point2D(Messages.getString("kernel.cmds.SetUserCoordinateSystem.0"), //$NON-NLS-1$
			origin, new Point2D.Double(), null);
		double angle = krnl.getConstruction().angle2D(Messages.getString("kernel.cmds.SetUserCoordinateSystem.1"), 0); //$NON-NLS-1$
		// The new user point q is the old user point origin + q rotated by angle.
		double k = cs.getMillimetersPerNaturalUnit() / cs.getMillimetersPerWorldUnit();
		AffineTransform ucs = cs.getUserCoordinateSystem();
		// Translating before rotating puts the origin in the old axes and turns the new x axis
		// from the old one.
		ucs.translate(k * origin.getX(), k * origin.getY());
		ucs.rotate(angle);
		// The former system is kept for undo; the read comes after both inputs, so an abort leaves
		// m_ucs null.
		m_ucs = cs.getUserCoordinateSystem();
		cs.setUserCoordinateSystem(ucs);
		krnl.getUserInterface().repaintUserInterface();
		m_toString = Messages.getString("kernel.cmds.SetUserCoordinateSystem.2") //$NON-NLS-1$
			+ Geo2D.formatCoordinate(origin.getX()) + ", " + Geo2D.formatCoordinate(origin.getY()) //$NON-NLS-1$
			+ Messages.getString("kernel.cmds.SetUserCoordinateSystem.3") //$NON-NLS-1$
			+ Geo2D.formatDegrees(Math.toDegrees(angle)) + Messages.getString("kernel.cmds.SetUserCoordinateSystem.4"); //$NON-NLS-1$
		System.out.println(this);
	}

	public void undoCmd(Object context) {
		Kernel krnl = (Kernel) context;
		CoordSpace cs = krnl.getDatabase().getCoordSpace();
		AffineTransform ucs = cs.getUserCoordinateSystem();
		// Swaps the saved system with the current one, so undo and redo are the same step.
		cs.setUserCoordinateSystem(m_ucs);
		m_ucs = ucs;
		krnl.getUserInterface().repaintUserInterface();
	}

	public void redoCmd(Object context) {
		undoCmd(context);
	}

	public boolean changesState() {
		return m_ucs != null;
	}

	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
