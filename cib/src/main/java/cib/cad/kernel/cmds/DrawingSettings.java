package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the settings of the drawing (scale, world unit, natural unit, user
 * coordinate system) and changes them, one after the other, until Done:
 * each change runs the command that makes it (SetScale, SetWorldUnits,
 * SetNaturalUnit, SetUserCoordinateSystem); undo takes them all back.
 */
public class DrawingSettings implements Cmd {

	/**
	 * The order must match the switch cases 0 to 4; the last one, Done, is the default choice.
	 */
	private static final String[] CHOICES = { "Scale", "World unit", "Natural unit", "UCS", "Done" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/** The changes made, in their order. */
	private final List<Cmd> m_cmds = new ArrayList<Cmd>();
	/**
	 * This is a field because the anonymous listener writes it: -2 means no answer yet, -1 means
	 * aborted, otherwise it is the chosen index.
	 */
	private int m_choice;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		final UserInterface ui = krnl.getUserInterface();
		for (;;) {
			String settings = _settingsText(krnl.getDatabase().getCoordSpace());
			System.out.println(settings);
			CmdLineDialog dlg = ui.getCmdLineDialog();
			dlg.setUniqueName("kernel.cmds.DrawingSettings-menu0"); //$NON-NLS-1$
			dlg.setPrompt(Messages.getString("kernel.cmds.DrawingSettings.0")); //$NON-NLS-1$
			dlg.setPromptHints(settings);
			dlg.enableTextInput(false);
			for (String choice : CHOICES)
				dlg.addChoice(choice);
			dlg.setDefaultChoice(CHOICES.length - 1);
			m_choice = -2;
			dlg.addListener(new CmdLineDialog.Listener() {
				public void choiceSelected(int iChoice) {
					m_choice = iChoice;
					ui.disposeCmdLineDialog();
				}

				public void dialogAborted() {
					m_choice = -1;
					ui.disposeCmdLineDialog();
				}
			});
			// The dialog is shown again until the listener has set a choice.
			while (m_choice == -2)
				ui.showCmdLineDialog(dlg);
			Cmd cmd;
			switch (m_choice) {
			case 0: cmd = new SetScale(); break;
			case 1: cmd = new SetWorldUnits(); break;
			case 2: cmd = new SetNaturalUnit(); break;
			case 3: cmd = new SetUserCoordinateSystem(); break;
			case 4: return;
			// An abort (-1) or any other index is handled like an abort of the chosen command.
			default: cmd = null;
			}
			try {
				if (cmd == null)
					throw new CmdAbortedException();
				cmd.doCmd(krnl);
			} catch (CmdAbortedException e) {
				// An abort keeps the changes made so far (and their undo) unless there are none.
				if (m_cmds.isEmpty())
					throw e;
				return;
			}
			// Only commands that changed something are kept, so undo, redo and changesState ignore
			// changes that did nothing.
			if (cmd.changesState())
				m_cmds.add(cmd);
		}
	}

	/** Returns the settings as text, one per line. */
	private static String _settingsText(CoordSpace cs) {
		AffineTransform ucs = cs.getUserCoordinateSystem();
		// k turns world units into natural units; for example, a 1000 mm world unit and a 10 mm
		// natural unit give k = 100, so the UCS origin is shown in natural units.
		double k = cs.getMillimetersPerWorldUnit() / cs.getMillimetersPerNaturalUnit();
		return Messages.getString("kernel.cmds.DrawingSettings.1") + Geo2D.formatDouble(cs.getScale()) //$NON-NLS-1$
			+ Messages.getString("kernel.cmds.DrawingSettings.2") + SetNaturalUnit.unitText(cs.getMillimetersPerWorldUnit()) //$NON-NLS-1$
			+ Messages.getString("kernel.cmds.DrawingSettings.3") + SetNaturalUnit.unitText(cs.getMillimetersPerNaturalUnit()) //$NON-NLS-1$
			+ Messages.getString("kernel.cmds.DrawingSettings.4") //$NON-NLS-1$
			+ Geo2D.formatCoordinate(ucs.getTranslateX() * k) + ", " + Geo2D.formatCoordinate(ucs.getTranslateY() * k) //$NON-NLS-1$
			+ Messages.getString("kernel.cmds.DrawingSettings.5") //$NON-NLS-1$
			+ Geo2D.formatDegrees(Math.toDegrees(Math.atan2(ucs.getShearY(), ucs.getScaleX())))
			+ Messages.getString("kernel.cmds.DrawingSettings.6"); //$NON-NLS-1$
	}

	public void undoCmd(Object context) {
		// Changes are undone in reverse order and redone in their original order, because later
		// changes were made on top of earlier ones.
		for (int i = m_cmds.size() - 1; i >= 0; i--)
			m_cmds.get(i).undoCmd(context);
	}

	public void redoCmd(Object context) {
		for (Cmd cmd : m_cmds)
			cmd.redoCmd(context);
	}

	public boolean changesState() {
		return !m_cmds.isEmpty();
	}

	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		return Messages.getString("kernel.cmds.DrawingSettings.7") + m_cmds.size(); //$NON-NLS-1$
	}
}
