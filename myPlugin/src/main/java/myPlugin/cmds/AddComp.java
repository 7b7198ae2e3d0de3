package myPlugin.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;
import java.util.Set;

import myPlugin.cmps.ComponentDimLine;

/**
 * Command to add our component to the database. 
 */
public class AddComp implements Cmd {

    /**
     * Reference to our added component, kept for undo/redo.
     */
    private ComponentDimLine m_comp = null;
    /**
     * Null until doCmd finishes building it; toString falls back to the default text while it is
     * null.
     */
    private String m_toString = null;
    
    // /////////////
    // Cmd methods.
    
    public void doCmd(Object context) throws CmdAbortedException {
        // Get the objects we need.
        Kernel krnl = (Kernel) context;
        // Both points are read before the database is touched, so a failure while reading leaves
        // nothing added.
        Point2D sp = krnl.readPoint(Messages.getString("myPlugin.cmds.AddComp.0")); //$NON-NLS-1$
        Point2D ep = krnl.readPoint(Messages.getString("myPlugin.cmds.AddComp.1")); //$NON-NLS-1$
        Database db = krnl.getDatabase();
        Set<Component> cmpSet = db.getComponentSet();
        // Create and add the component to the database.
        m_comp = new ComponentDimLine(sp, ep);
        cmpSet.add(m_comp);
        // Create a description string for the command.
        m_toString = Messages.getString("myPlugin.cmds.AddComp.2") //$NON-NLS-1$
                     + Geo2D.formatCoordinate(sp.getX())
                     + ", " + Geo2D.formatCoordinate(sp.getY()) //$NON-NLS-1$
                     + Messages.getString("myPlugin.cmds.AddComp.4") //$NON-NLS-1$
                     + Geo2D.formatCoordinate(ep.getX())
                     + ", " + Geo2D.formatCoordinate(ep.getY()) //$NON-NLS-1$
                     + Messages.getString("myPlugin.cmds.AddComp.6"); //$NON-NLS-1$
        System.out.println(this);
    }

    public void undoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        Set<Component> cmpSet = db.getComponentSet();
        // Removes the exact instance doCmd added, so undo must follow a completed doCmd.
        cmpSet.remove(m_comp);
    }

    public void redoCmd(Object context) {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        Set<Component> cmpSet = db.getComponentSet();
        // Re-adds the same object rather than a new one, so its identity stays the same across
        // undo and redo.
        cmpSet.add(m_comp);
    }
    
    public boolean changesState() { return true; }
    
    public boolean isUndoable() { return true; }
    
    @Override
	public String toString() {
        return (m_toString == null
                ? super.toString() : m_toString);
    }
}
