package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.SwappableList;

import java.util.HashSet;
import java.util.Set;

/**************************************************************************/
/*  Class PosForward                                                      */
/**************************************************************************/

/**
 *  Moves the selected components one step forward in the drawing order.
 */
public
class     PosForward
    implements Cmd
{
    /**
     *  The method performs this command.
     *  @param ctx          The Kernel instance
     */
    public
    void                     doCmd(Object ctx)
        throws               CmdAbortedException
    {
        Kernel               krnl=(Kernel)ctx;
        Database             db=krnl.getDatabase();
        Set<Component>       selSet=db.getSelectSet();
        SwappableList<Component> cmpList=db.getComponentList();
        if (selSet.isEmpty()) {
            System.err.println(Messages.getString("kernel.cmds.PosForward.0")); //$NON-NLS-1$
            return;
        }
        // Keeps the components selected at this moment, so that undo and redo act on them rather
        // than on whatever is selected later.
        m_movedSet.addAll(selSet);
        // Upper limit for a selected component's new index, lowered by one for each selected
        // component seen. A run of selected components already at the end therefore stays put.
        // Example: in six components with 5, 4 and 2 selected, 5 and 4 stay and 2 swaps with 3.
        int                  maxIndex=cmpList.size()-1;
        // Walking from the end, each swap leaves an unselected component at i. No component moves
        // twice, and adjacent selected components move forward as one block.
        for (int i=cmpList.size()-1 ; i>=0 ; i--) {
            Component        comp=cmpList.get(i);
            if (selSet.contains(comp)) {
                if (i+1<=maxIndex) {
                    cmpList.swap(i,i+1);
                } else {
                    m_componentsNotMoved.add(comp);
                }
                maxIndex--;
            }
        }
        // The count includes selected components that did not move.
        m_toString=Messages.getString("kernel.cmds.PosForward.1")+selSet.size()+Messages.getString("kernel.cmds.PosForward.2"); //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(this);
    }

    /**
     *  The method undoes the effect of doCmd().
     *  @param ctx          The kernel instance
     */
    public
    void                     undoCmd(Object ctx)
    {
        Kernel               krnl=Kernel.getInstance();
        Database             db=krnl.getDatabase();
        Set<Component>       selSet=m_movedSet;
        SwappableList<Component> cmpList=db.getComponentList();
        // Walking from the start moves a shifted block back first element first, so each component
        // swaps with the unselected one it passed. The loop starts at 1 so that i-1 stays in
        // range.
        for (int i=1 ; i<cmpList.size() ; i++) {
            Component        comp=cmpList.get(i);
            if (selSet.contains(comp) && !m_componentsNotMoved.contains(comp)) {
                cmpList.swap(i,i-1);
            }
        }
    }

    /**
     *  The method restores the effect of doCmd()
     *  after it has been undone with undoCmd().
     *  @param ctx          The kernel instance
     */
    public
    void                     redoCmd(Object ctx)
    {
        Kernel               krnl=Kernel.getInstance();
        Database             db=krnl.getDatabase();
        Set<Component>       selSet=m_movedSet;
        SwappableList<Component> cmpList=db.getComponentList();
        // Replays doCmd from the recorded sets without the maxIndex check. Components that stayed
        // at the end are skipped.
        for (int i=cmpList.size()-1 ; i>=0 ; i--) {
            Component        comp=cmpList.get(i);
            if (selSet.contains(comp) && !m_componentsNotMoved.contains(comp)) {
                cmpList.swap(i,i+1);
            }
        }
    }

    /**
     *  The method returns true if the command changes
     *  the Cademia system state.
     */
    public
    boolean                  changesState()
    {
        Kernel               krnl=Kernel.getInstance();
        Database             db=krnl.getDatabase();
        Set<Component>       selSet=db.getSelectSet();
        return !selSet.isEmpty();
    }

    /**
     *  The method returns true if the command can be undone.
     */
    public
    boolean                  isUndoable()
    {
        return true;
    }

    /**
     *  The method translates the text to be displayed on the command line
     *  immediately after executing this command.
     */
    public
    String                   toString()
    {
        return (m_toString==null ? super.toString() : m_toString);
    }

    // ----------------------------   private part   ----------------------------

    private Set<Component>                                   m_componentsNotMoved=new HashSet<Component>();
    /**
     * The selection at doCmd time. m_componentsNotMoved holds the members that were already packed
     * at the end of the list.
     */
    private Set<Component>                                   m_movedSet=new HashSet<Component>();
    private String                                           m_toString=null;
}
