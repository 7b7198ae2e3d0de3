package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.Group;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.Set;

/** This class provides operations to open a component group, in order
    to be able to edit components within this group.
*/
public class OpenGroup implements Cmd {
    /**
     * Set only when doCmd finds a single selected group; it stays null after an early return,
     * which makes changesState false and redoCmd do nothing.
     */
    private Group m_group = null;


    /** Returns true if the selection consists of exactly one group. */
    public static boolean isDoable() {
	Kernel krnl = Kernel.getInstance();	
	Database db = krnl.getDatabase();    
	Set<Component> selSet = db.getSelectSet();
	// The size check comes first, so iterator().next() is never called on an empty selection.
	if(selSet.size() == 1 && selSet.iterator().next() instanceof Group)
	    return true;
	else
	    return false;
    }


    /** Executes the command.
     */
    @Override
	public void doCmd(Object context) throws CmdAbortedException {
	// obtain set of components:
	Kernel krnl = (Kernel) context;
	Database db = krnl.getDatabase();    
	Set<Component> selSet = db.getSelectSet();
	if(selSet.size() != 1) {
	    System.err.println(Messages.getString("ext.mod.OpenGroup.0")); //$NON-NLS-1$
	    return;
	}
	// The selection holds exactly one component here, so next() always returns it.
	Component comp = selSet.iterator().next();
	if(!(comp instanceof Group)) {
	    System.err.println(Messages.getString("ext.mod.OpenGroup.1")); //$NON-NLS-1$
	    return;
	}
	m_group = (Group)comp;

	// open group:
	krnl.openGroup(m_group, false);
	db = krnl.getDatabase();

	// print state:
	System.out.println(this);
    }
	
    @Override
	public void undoCmd(Object context) {
	// obtain set of components:
	Kernel krnl = (Kernel) context;
	krnl.closeGroup();
    }

    @Override
	public void redoCmd(Object context) {
	// Skips reopening when doCmd returned early without a group.
	if(m_group != null) {
	    // obtain set of components:
	    Kernel krnl = (Kernel) context;    
	    krnl.openGroup(m_group, false);
	}
    }
    

    @Override
	public boolean changesState() {
	if(m_group != null)
	    return true;
	else
	    return false;
    }

    @Override
	public boolean isUndoable() {
	return false;
    }
    
    @Override
	public String toString() {
	return Messages.getString("ext.mod.OpenGroup.2"); //$NON-NLS-1$
    }
}
