package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;

import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Command to change control-segment types of markedly selected primitives.
 */
public class ChangeSegmentType extends UndoableCmd {
	/**
	 * -1 means no segment type has been chosen. doCmd aborts after the dialog while the value is
	 * still negative.
	 */
	private int m_segmentType = -1;
	private String m_toString = null;
	private ToPath m_toPathCmd;

	public ChangeSegmentType() {
		// ToPath runs before the prompt, so components are CtrlSegments by the time the loop tests
		// them. Undo and redo replay it in the reverse order around this command's own saved
		// states.
		m_toPathCmd = new ToPath();
	}

	/**
	 * @return whether the command is doable or not.
	 */
	public static boolean isDoable() {
		return SplitSegments.isDoable();
	}

	/** Changes the type of the segments preceding all marked cp's of markedly selected primitives.
	 * 
	 * @see cib.util.cmd.Cmd#doCmd(java.lang.Object)
	 */
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		UserInterface ui = krnl.getUserInterface();
		Database db = krnl.getDatabase();
		Set<Component> selSet = db.getSelectSet();
		MarkerMap mm = db.getMarkerMap();
		
		// make all markedly selected lines and boundaries and hatches paths-type:
		m_toPathCmd.doCmd(context);
		
		// prompt for segment-type:
		CmdLineDialog dlg = ui.getCmdLineDialog();
		dlg.setUniqueName("ext.mod.ChangeSegmentType-menu0");
		dlg.setPrompt(Messages.getString("ext.mod.ChangeSegmentType.0"));
		dlg.addChoice("Line");
		dlg.addChoice("Quad");
		dlg.addChoice("Cubic");
		dlg.addChoice("Arc");
		dlg.addListener(new CmdLineDialog.Listener() {
			public void choiceSelected(int iChoice) {
				switch (iChoice) {
					case 0:
						m_segmentType=CtrlSegments.LINE;
						break;
					case 1:
						m_segmentType=CtrlSegments.QUAD;
						break;
					case 2:
						m_segmentType=CtrlSegments.CUBIC;
						break;
					case 3:
						m_segmentType=CtrlSegments.ARC;
						break;
				}
				ui.disposeCmdLineDialog();
			}
			public void dialogAborted() {
				m_segmentType = -1;
				ui.disposeCmdLineDialog();
			}
		});
		ui.showCmdLineDialog(dlg);
		// This reads the field that the dialog listener sets. A choice index outside 0..3 leaves
		// the field unchanged.
		if (m_segmentType < 0) {
			throw new CmdAbortedException();
		}
		
		// change segment type:
		boolean segmentNotChangeable = false;
		Iterator<Component> it = selSet.iterator();
		int nChangedSegments = 0;	
		while (it.hasNext()) {
			Component comp = it.next();
			if (!(comp instanceof CtrlSegments)) {
				continue;
			}
			CtrlSegments ctrlSegments = (CtrlSegments) comp;
			if (mm.hasMarkedPrimitives(comp,2)) {
				_saveState(comp);
				Set<Integer> segNames = new HashSet<Integer>();
				NamedListIterator<Point2D> lit = comp.controlPointIterator();
				while (lit.hasNext()) {
					lit.next();
					int index = lit.previousIndex();
					int name = lit.previousName();
					if (mm.primitiveMarked(comp,2,index) && 
						(ctrlSegments.getCtrlType(name) & 0xfc) !=0)
					{
						// control-point is marked and has a preceding segment.
						segNames.add(name);
					}
					// Every control-point marker of a processed component is cleared, whether it
					// was marked or not.
					mm.markPrimitive(comp,2,index,false);
				}
				// Types are changed only after the control-point walk has finished, so the
				// iterator is never used across a type change. The set holds each segment name
				// once.
				Iterator<Integer> sit = segNames.iterator();
				while (sit.hasNext()) {
					int name = sit.next().intValue();
					try {
						ctrlSegments.setCtrlType(m_segmentType,name);
						++nChangedSegments;
					} catch (UnsupportedOperationException e) {
						// A segment that rejects the new type does not stop the others; it only
						// adds a hint.
						segmentNotChangeable = true;
					}
				}
			}
		}
		String hints = "";
		if (segmentNotChangeable) {
			hints = hints + Messages.getString("ext.mod.ChangeSegmentType.6");
		}
		if (!changesState()) {
			hints = hints + Messages.getString("ext.mod.ChangeSegmentType.7");
		}
		if (hints.length() != 0) {
			krnl.readOK(Messages.getString("ext.mod.ChangeSegmentType.8"),"CADEMIA",hints,2);
		}
		if (changesState()) {
			m_toString = Messages.getString("ext.mod.ChangeSegmentType.10") + nChangedSegments +
			             Messages.getString("ext.mod.ChangeSegmentType.11");
			System.out.println(this);
		}
	}

	/** 
	 * 
	 * @see cib.cad.kernel.UndoableCmd#undoCmd(java.lang.Object)
	 */
	public void undoCmd(Object context) {
		// This is the reverse of doCmd: this command's saved states are restored first, then
		// ToPath's conversion is undone.
		super.undoCmd(context);		
		m_toPathCmd.undoCmd(context);
	}

	/**
	 * 
	 * @see cib.cad.kernel.UndoableCmd#redoCmd(java.lang.Object)
	 */
	public void redoCmd(Object context) {
		m_toPathCmd.redoCmd(context);		
		super.redoCmd(context);
	}

	/**
	 * 
	 * @see cib.cad.kernel.UndoableCmd#changesState()
	 */
	public boolean changesState() {
		// The command counts as a change if either this command or the ToPath conversion changed
		// something.
		if (!super.changesState() && !m_toPathCmd.changesState()) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @see cib.cad.kernel.UndoableCmd#isUndoable()
	 */
	public boolean isUndoable() {
		if (super.isUndoable() && m_toPathCmd.isUndoable()) {
			return true;
		}
		return false;
	}

	/** Returns a string describing the command.
	 *  This string is 
	 *  - printed on the command-line when the command is executed.
	 *  - displayed in the undo-dialog.
	 * @return a "localized" string describing the command.
	 */
	public String toString() {
		return (m_toString==null?super.toString():m_toString);
	}	
}
