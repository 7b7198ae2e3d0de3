package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentGroup;
import cib.cad.db.comp.Group;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.Set;

/** This class provides a command for generating a new empty
    component group.
*/
public class NewGroup implements Cmd {
    private Group m_group = null;
    
    /** Executes the command.
     */
    @Override
	public void doCmd(Object context) throws CmdAbortedException {	
	// obtain set of components:
	Kernel krnl = (Kernel) context;
	Database db = krnl.getDatabase();    
	Set<Component> cmpSet = db.getComponentSet();
	
	// add empty group (don't add the new group to a selection set):
	m_group = new ComponentGroup(ComponentGroup.BOUNDS);
	cmpSet.add(m_group);
	krnl.openGroup(m_group, false);
	
	// print state:
	System.out.println(this);
    }
	
    @Override
	public void undoCmd(Object context) {
	// obtain set of components:
	Kernel krnl = (Kernel) context;
	// m_group is null only if doCmd never created the group. Undo and redo then do nothing, and
	// changesState reports false.
	if(m_group != null) {
	    // Undo reverses doCmd in the opposite order: closeGroup first, then the same group
	    // instance leaves the component set.
	    krnl.closeGroup();
	    Database db = krnl.getDatabase();
	    Set<Component> cmpSet = db.getComponentSet();	
	    cmpSet.remove(m_group);
	}
    }

    @Override
	public void redoCmd(Object context) {
	// obtain set of components:
	Kernel krnl = (Kernel) context;
	if(m_group != null) {	
	    Database db = krnl.getDatabase();    
	    Set<Component> cmpSet = db.getComponentSet();
	    
	    // Redo reuses the group created by doCmd, so undo and redo toggle one and the same object.
	    cmpSet.add(m_group);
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
	return true;
    }
    
    @Override
	public String toString() {
	return Messages.getString("ext.mod.NewGroup.0"); //$NON-NLS-1$
    }
}
