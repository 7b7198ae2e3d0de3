package cib.cad.ext.mod;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.ArrayList;
import java.util.List;

/**
 *  Command to "close all groups".
 */
public class CloseAllGroups implements Cmd {
	/**
	 * One sub-command per closed group, kept in closing order so undo and redo can replay them
	 * group by group.
	 */
	private List<CloseGroup>    m_cmds;
	
	public CloseAllGroups() {
		m_cmds = new ArrayList<CloseGroup>();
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

	/** Closes all open groups
	 * 
	 * @see cib.util.cmd.Cmd#doCmd(java.lang.Object)
	 */
	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		// Each pass closes the currently open group through its own CloseGroup, so every closed
		// group keeps its own selection snapshot.
		while (krnl.getOpenGroupCount() > 0) {
			CloseGroup cmd = new CloseGroup();
			cmd.doCmd(context);
			m_cmds.add(cmd);
		}
		System.out.println(this);
	}

	/** Opens all groups that were open.
	 * 
	 * @see cib.util.cmd.Cmd#undoCmd(java.lang.Object)
	 */
	public void undoCmd(Object context) {
		int n = m_cmds.size();
		// Reverse order: the last group closed is reopened first, which rebuilds the original
		// nesting.
		for (int i=n-1; i>=0; i--) {
			m_cmds.get(i).undoCmd(context);
		}
	}

	/** Closes all groups that were open and are now opened again.
	 * 
	 * @see cib.util.cmd.Cmd#redoCmd(java.lang.Object)
	 */	
	public void redoCmd(Object context) {
		int n = m_cmds.size();
		for (int i=0; i<n; i++) {
			m_cmds.get(i).redoCmd(context);
		}
	}

	/**
	 * 
	 * @see cib.util.cmd.Cmd#changesState()
	 */
	public boolean changesState() {
		// True only if at least one group was actually closed.
		return !m_cmds.isEmpty();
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
		return Messages.getString("ext.mod.CloseAllGroups.0"); //$NON-NLS-1$
	}
}
