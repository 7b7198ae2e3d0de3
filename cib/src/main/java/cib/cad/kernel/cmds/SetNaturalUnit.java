package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

/**
 * Sets the natural unit, the unit of the lengths and coordinates the user
 * types and reads: <code>setNaturalUnit &lt;mm per unit&gt;</code> (as the
 * macro journal writes it) or a unit chosen by name. The world unit stays,
 * so the drawing keeps its real size and only reads back in the new unit.
 */
public class SetNaturalUnit implements Cmd {

	/** The units offered by name, and their sizes in millimetres. */
	static final String[] UNITS = { "mm", "cm", "dm", "m", "km", "in", "ft" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	/**
	 * Index for index the sizes of UNITS: 25.4 mm per inch, 304.8 mm per foot.
	 */
	static final double[] UNIT_MM = { 1, 10, 100, 1000, 1e6, 25.4, 304.8 };

	/** The other setting: the one before doCmd, after an undo the one after. */
	private double m_mm;
	private String m_name;
	private boolean m_done = false;
	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		CoordSpace cs = krnl.getDatabase().getCoordSpace();
		// Reading comes first; an abort throws before anything changes, so m_done stays false and
		// nothing is undone.
		double mm = readUnit(krnl, "kernel.cmds.SetNaturalUnit-menu0", //$NON-NLS-1$
			Messages.getString("kernel.cmds.SetNaturalUnit.0"), cs.getMillimetersPerNaturalUnit()); //$NON-NLS-1$
		m_mm = cs.getMillimetersPerNaturalUnit();
		m_name = cs.getNaturalUnitName();
		// A size without a name, such as 2.5, gets a null name.
		cs.setMillimetersPerNaturalUnit(mm, unitName(mm), true);
		m_done = true;
		krnl.getUserInterface().repaintUserInterface();
		m_toString = Messages.getString("kernel.cmds.SetNaturalUnit.1") + unitText(mm); //$NON-NLS-1$
		System.out.println(this);
	}

	public void undoCmd(Object context) {
		Kernel krnl = (Kernel) context;
		CoordSpace cs = krnl.getDatabase().getCoordSpace();
		double mm = cs.getMillimetersPerNaturalUnit();
		String name = cs.getNaturalUnitName();
		// Swaps the saved setting with the current one, so undo and redo are the same step.
		cs.setMillimetersPerNaturalUnit(m_mm, m_name, true);
		m_mm = mm;
		m_name = name;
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

	/** Returns the name of the unit of that size, null if it has none. */
	static String unitName(double mm) {
		for (int i = 0; i < UNITS.length; i++) {
			// The tolerance is relative to the size, for example 1e-6 mm for metres (1e-9 * 1000),
			// so a size computed from an expression still finds its name.
			if (Math.abs(UNIT_MM[i] - mm) <= 1e-9 * mm)
				return UNITS[i];
		}
		return null;
	}

	/** Returns "cm (10 mm)", or "2.5 mm" for a unit without name. */
	static String unitText(double mm) {
		String name = unitName(mm);
		String text = Geo2D.formatDouble(mm) + Messages.getString("kernel.cmds.SetNaturalUnit.2"); //$NON-NLS-1$
		// Millimetres are not repeated as "mm (1 mm)".
		return name == null || name.equals("mm") ? text : name + " (" + text + ')'; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Reads a unit: chosen or typed by name, or typed as its size in
	 * millimetres (a positive number or expression).
	 * @return the size of the unit in millimetres
	 */
	static double readUnit(final Kernel krnl, String uniqueName, String prompt, double current) throws CmdAbortedException {
		final UserInterface ui = krnl.getUserInterface();
		// One-element arrays let the listener write back its answer. NaN means no answer yet.
		final double[] mm = { Double.NaN };
		final boolean[] aborted = { false };
		CmdLineDialog dlg = ui.getCmdLineDialog();
		dlg.setUniqueName(uniqueName);
		dlg.setPrompt(prompt);
		dlg.setPromptHints(Messages.getString("kernel.cmds.SetNaturalUnit.3")); //$NON-NLS-1$
		dlg.enableTextInput();
		dlg.setDefaultText(Geo2D.formatDouble(current));
		for (int i = 0; i < UNITS.length; i++) {
			dlg.addChoice(UNITS[i]);
			// Only the unit of the current size is checked; a size without a name checks none.
			dlg.setChoiceChecked(i, UNITS[i].equals(unitName(current)));
		}
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice) {
				mm[0] = UNIT_MM[iChoice];
				ui.disposeCmdLineDialog();
			}

			public void textEntered(String text) {
				for (int i = 0; i < UNITS.length; i++) {
					// Names match regardless of case and surrounding spaces, and a name is tried
					// before the number interpreter.
					if (UNITS[i].equalsIgnoreCase(text.trim())) {
						choiceSelected(i);
						return;
					}
				}
				try {
					double d = krnl.getNumberInterpreter().getNumber(text).doubleValue();
					// Zero, negative and infinite sizes are refused. NaN fails d > 0 and is
					// refused too, which also keeps the loop below running.
					if (d > 0 && !Double.isInfinite(d)) {
						mm[0] = d;
						ui.disposeCmdLineDialog();
						return;
					}
				} catch (IllegalArgumentException e) {
					// refused below
				}
				System.err.println(Messages.getString("kernel.cmds.SetNaturalUnit.4") + text); //$NON-NLS-1$
			}

			public void dialogAborted() {
				aborted[0] = true;
				ui.disposeCmdLineDialog();
			}
		});
		// The dialog is shown again after each refused text until a size is chosen or the dialog
		// is aborted.
		while (Double.isNaN(mm[0]) && !aborted[0])
			ui.showCmdLineDialog(dlg);
		if (aborted[0])
			throw new CmdAbortedException();
		return mm[0];
	}
}
