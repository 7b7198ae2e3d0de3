package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

/**
 * Sets the world unit, the unit in which the drawing stores its coordinates,
 * chosen by name or typed as millimetres per unit. The stored numbers stay, so
 * the drawing changes its real size: a drawing made in millimetres that was
 * taken for metres is put right this way.
 */
public class SetWorldUnits implements Cmd {

	/** The other setting: the one before doCmd, after an undo the one after. */
	private double m_mm;
	private boolean m_done = false;
	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		CoordSpace cs = krnl.getDatabase().getCoordSpace();
		// Shares the unit dialog of SetNaturalUnit; the answer is millimetres per world unit.
		double mm = SetNaturalUnit.readUnit(krnl, "kernel.cmds.SetWorldUnits-menu0", //$NON-NLS-1$
			Messages.getString("kernel.cmds.SetWorldUnits.0"), cs.getMillimetersPerWorldUnit()); //$NON-NLS-1$
		// The former size is kept only after an answer, so an abort leaves m_done false.
		m_mm = cs.getMillimetersPerWorldUnit();
		cs.setMillimetersPerWorldUnit(mm);
		m_done = true;
		krnl.getUserInterface().repaintUserInterface();
		m_toString = Messages.getString("kernel.cmds.SetWorldUnits.1") + SetNaturalUnit.unitText(mm); //$NON-NLS-1$
		System.out.println(this);
	}

	public void undoCmd(Object context) {
		Kernel krnl = (Kernel) context;
		CoordSpace cs = krnl.getDatabase().getCoordSpace();
		double mm = cs.getMillimetersPerWorldUnit();
		// Swaps the saved size with the current one, so undo and redo are the same step.
		cs.setMillimetersPerWorldUnit(m_mm);
		m_mm = mm;
		krnl.getUserInterface().repaintUserInterface();
	}

	public void redoCmd(Object context) {
		undoCmd(context);
	}

	public boolean changesState() {
		return m_done;
	}

	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
