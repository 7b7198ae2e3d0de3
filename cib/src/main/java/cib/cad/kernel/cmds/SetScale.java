package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

/**
 * Sets the scale of the drawing, real length per paper length (100 for
 * 1:100): texts, symbols, dimension arrows and line widths keep their paper
 * size, so they change their size in the drawing.
 */
public class SetScale implements Cmd {

	/** The other scale: the one before doCmd, after an undo the one after. */
	private double m_scale = Double.NaN;
	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		CoordSpace cs = krnl.getDatabase().getCoordSpace();
		double scale;
		for (;;) {
			scale = krnl.readDouble(Messages.getString("kernel.cmds.SetScale.0"), cs.getScale()); //$NON-NLS-1$
			// Zero, negative and infinite scales are refused. NaN fails scale > 0 and is refused
			// as well.
			if (scale > 0 && !Double.isInfinite(scale))
				break;
			System.err.println(Messages.getString("kernel.cmds.SetScale.1")); //$NON-NLS-1$
		}
		// The former scale is kept only after a valid answer, so an abort leaves m_scale NaN and
		// changesState false.
		m_scale = cs.getScale();
		cs.setScale(scale);
		krnl.getUserInterface().repaintUserInterface();
		m_toString = Messages.getString("kernel.cmds.SetScale.2") + Geo2D.formatDouble(scale); //$NON-NLS-1$
		System.out.println(this);
	}

	public void undoCmd(Object context) {
		Kernel krnl = (Kernel) context;
		CoordSpace cs = krnl.getDatabase().getCoordSpace();
		double scale = cs.getScale();
		// Swaps the saved scale with the current one, so undo and redo are the same step.
		cs.setScale(m_scale);
		m_scale = scale;
		krnl.getUserInterface().repaintUserInterface();
	}

	public void redoCmd(Object context) {
		undoCmd(context);
	}

	public boolean changesState() {
		return !Double.isNaN(m_scale);
	}

	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
