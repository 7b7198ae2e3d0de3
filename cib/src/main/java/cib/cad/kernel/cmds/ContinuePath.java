/*
 * Lets the user keep adding segments to one selected 2D path, saving the path's state first so the
 * change can be undone, and describes the command by the path's start point.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;
import java.util.Set;

public class ContinuePath extends UndoableCmd
{

    /**
     * Set only while continuing a path; null makes toString fall back to the default text.
     */
    private ComponentPath2D m_path = null;

    @Override
    public void doCmd(Object context) throws CmdAbortedException
    {
        Kernel krnl = (Kernel) context;
        Database db = krnl.getDatabase();
        Set<Component> selSet = db.getSelectSet();
        // Zero or several selected components print a message to the error stream; one component
        // that is not a path does nothing.
        if(selSet.size() == 1)
        {
            Component comp = (Component)selSet.iterator().next();
            if(comp instanceof ComponentPath2D)
            {
                m_path = (ComponentPath2D) comp;
                _saveState(m_path);
                AddPath addPath = new AddPath();
                try
                {
                    addPath.addSegments(m_path);
                    System.out.println(this);
                }
                catch(CmdAbortedException e)
                {
                    // On abort the saved state and path are dropped before rethrowing, leaving
                    // nothing to undo.
                    _clearAllSavedStates();
                    m_path = null;
                    throw e;
                }
            }
        }
        else
            System.err.println(Messages.getString("kernel.cmds.ContinuePath.0")); //$NON-NLS-1$
    }

    @Override
    public String toString()
    {
        if(m_path == null)
            return super.toString();
        Point2D sp = m_path.getStartVertexLocation();
        return Messages.getString("kernel.cmds.ContinuePath.1") //$NON-NLS-1$
               + Geo2D.formatCoordinate(sp.getX()) +
               Messages.getString("kernel.cmds.ContinuePath.2") + //$NON-NLS-1$
               Geo2D.formatCoordinate(sp.getY()) +
               Messages.getString("kernel.cmds.ContinuePath.3"); //$NON-NLS-1$
    }
}
