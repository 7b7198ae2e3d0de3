package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.Group;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.HashSet;
import java.util.Set;

/** Command to "close currently open group".
 */
public class CloseGroup implements Cmd {
	private Group              m_group = null;
	/**
	 * Selection taken just before the group was closed; undo puts it back.
	 */
	private Set<Component>     m_selSet = new HashSet<Component>();

	public CloseGroup() {
	}

	/**
	 * 
	 * @return whether the command is doable or not.
	 */
	public static boolean isDoable() {
		Kernel krnl = Kernel.getInstance();
		if (krnl.getOpenGroupCount() > 0) {
			return true;
		}
		return false;
	}

	/** Closes the currently open group
	 * 
	 * @see cib.util.cmd.Cmd#doCmd(java.lang.Object)
	 */
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		// Null means no group is open; m_group then stays null, and undo, redo and changesState do
		// nothing.
		m_group = krnl.getOpenGroup();
		if (m_group==null) {
			return;
		}
		Database db = krnl.getDatabase();
		Set<Component> selSet = db.getSelectSet();
		// The members are copied, so later changes to the live selection do not alter this
		// snapshot.
		m_selSet.addAll(selSet);
		krnl.closeGroup();
		System.out.println(this);
	}

	/** Opens the group that was closed.
	 * 
	 * @see cib.util.cmd.Cmd#undoCmd(java.lang.Object)
	 */
	public void undoCmd(Object context) {
		if (m_group!=null) {
			Kernel krnl = (Kernel) context;
			// The selection is restored after reopening and replaces whatever the live set held.
			krnl.openGroup(m_group,false);
			Database db = krnl.getDatabase();
			Set<Component> selSet = db.getSelectSet();
			selSet.clear();
			selSet.addAll(m_selSet);
		}
	}

	/** closes the group that was closed but has reopened by an undo.
	 * 
	 * @see cib.util.cmd.Cmd#redoCmd(java.lang.Object)
	 */	
	public void redoCmd(Object context) {
		if (m_group!=null) {
			Kernel krnl = (Kernel) context;
			// Redo takes no new snapshot; m_selSet keeps the selection from the first doCmd.
			krnl.closeGroup();
		}
	}

	/**
	 * 
	 * @see cib.util.cmd.Cmd#changesState()
	 */
	public boolean changesState() {
		if (m_group!=null) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @see cib.util.cmd.Cmd#isUndoable()
	 */
	public boolean isUndoable() {
		return false;
	}
	
	/** Returns a string describing the command.
	 *  This string is 
	 *  - printed on the command-line when the command is executed.
	 *  - displayed in the undo-dialog.
	 * @return a "localized" string describing the command.
	 */
	public String toString() {
		return Messages.getString("ext.mod.CloseGroup.0"); //$NON-NLS-1$
	}
}
