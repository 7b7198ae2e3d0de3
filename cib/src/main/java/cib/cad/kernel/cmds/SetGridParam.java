/*
 * Reads a window mask and the x and y spacings, then puts one new grid at origin 0,0 with GRID_ON
 * on every panel in the mask. Each changed panel's former grid and flags go into m_old. undoCmd
 * swaps the stored values with the current ones, so redoCmd, which calls it again, brings back the
 * new grid. changesState is false when the mask matched no panel.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.Grid;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sets the rectangular grid of windows (origin 0,0, spacings in x and y) and
 * shows it; digitized points snap to it.
 */
public class SetGridParam implements Cmd {

	/** The former grids and flags of the changed windows. */
	private final Map<GeometryPanel, Object[]> m_old = new HashMap<GeometryPanel, Object[]>();
	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		int winMask = krnl.readWindowIds(Messages.getString("kernel.cmds.SetGridParam.0")); //$NON-NLS-1$
		Grid grid = null;
		// Stops at the first panel in the mask; its grid supplies the default x spacing.
		for (Iterator<GeometryPanel> it = krnl.getUserInterface().geometryPanelIterator(); grid == null && it.hasNext();) {
			GeometryPanel gp = it.next();
			if ((gp.getId() & winMask) != 0)
				grid = gp.getGrid();
		}
		CoordSpace cs = CoordSpace.getCoordSpace();
		// Without such a grid the default is 10 times the scale divided by millimetres per natural
		// unit; for example, scale 100 with 1 mm per unit gives 1000.
		double dx = (grid != null ? grid.getDX() : 10 * cs.getScale() / cs.getMillimetersPerNaturalUnit());
		dx = _readSpacing(krnl, Messages.getString("kernel.cmds.SetGridParam.1"), dx); //$NON-NLS-1$
		// The y default is the x spacing just read, so accepting it gives a square grid.
		double dy = _readSpacing(krnl, Messages.getString("kernel.cmds.SetGridParam.2"), dx); //$NON-NLS-1$
		// All changed panels share this one Grid instance.
		grid = new Grid(0, 0, dx, dy);
		for (Iterator<GeometryPanel> it = krnl.getUserInterface().geometryPanelIterator(); it.hasNext();) {
			GeometryPanel gp = it.next();
			if ((gp.getId() & winMask) == 0)
				continue;
			// The old state must be saved before setGrid and setFlags overwrite it, or undo has
			// nothing to restore.
			m_old.put(gp, new Object[] { gp.getGrid(), gp.getFlags() });
			gp.setGrid(grid, false);
			gp.setFlags(gp.getFlags() | GeometryPanel.GRID_ON);
		}
		m_toString = Messages.getString("kernel.cmds.SetGridParam.3") + Geo2D.formatCoordinate(dx) //$NON-NLS-1$
			+ " x " + Geo2D.formatCoordinate(dy); //$NON-NLS-1$
		System.out.println(this);
	}

	/** Reads a positive spacing. */
	private static double _readSpacing(Kernel krnl, String prompt, double def) throws CmdAbortedException {
		// Zero or negative input is reported and asked again; only a positive value leaves the
		// loop.
		for (;;) {
			double d = krnl.readDouble(prompt, def);
			if (d > 0)
				return d;
			System.err.println(Messages.getString("kernel.cmds.SetGridParam.4")); //$NON-NLS-1$
		}
	}

	public void undoCmd(Object context) {
		for (Map.Entry<GeometryPanel, Object[]> e : m_old.entrySet()) {
			GeometryPanel gp = e.getKey();
			// Captures the current state so that each call swaps it with the stored one, making
			// undo and redo the same operation.
			Object[] now = new Object[] { gp.getGrid(), gp.getFlags() };
			gp.setGrid((Grid) e.getValue()[0], true);
			gp.setFlags((Integer) e.getValue()[1]);
			e.setValue(now);
		}
	}

	public void redoCmd(Object context) {
		undoCmd(context);
	}

	public boolean changesState() {
		return !m_old.isEmpty();
	}

	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
