package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.SwappableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**************************************************************************/
/*  Class PosFront                                                        */
/**************************************************************************/

/**
 *  Brings the selected components to the front of the drawing order,
 *  keeping their order among themselves.
 */
public
class     PosFront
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
            System.err.println(Messages.getString("kernel.cmds.PosFront.0")); //$NON-NLS-1$
            return;
        }
        // The next free slot at the end of the list. Each moved component takes it, and the slot
        // then moves down by one.
        int                  posTo=cmpList.size()-1;
        // Walking from the end leaves only unselected components between i and posTo, so the
        // selected ones keep their order among themselves. Example: in five components with 1 and
        // 3 selected, 3 goes to 4, 1 goes to 3, and the record reads 3, 1.
        for (int i=cmpList.size()-1 ; i>=0 ; i--) {
            Component        comp=cmpList.get(i);
            if (selSet.contains(comp)) {
                // Indices are recorded in descending order. A component already in place is
                // recorded too; its inner loop simply does nothing.
                m_originalPositions.add(Integer.valueOf(i));
                for (int j=i ; j<posTo ; j++) {
                    cmpList.swap(j,j+1);
                }
                posTo--;
            }
        }
        m_toString=String.valueOf(selSet.size())+Messages.getString("kernel.cmds.PosFront.1"); //$NON-NLS-1$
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
        SwappableList<Component> cmpList=db.getComponentList();
        int                  last=cmpList.size()-1;
        // Undoes the moves in reverse order. The component recorded at place i ended at last-i and
        // is walked back down to its recorded index. This relies on the list having the size doCmd
        // saw.
        for (int i=m_originalPositions.size()-1 ; i>=0 ; i--) {
            int              posTo=m_originalPositions.get(i).intValue();
            for (int j=last-i ; j>posTo ; j--) {
                cmpList.swap(j,j-1);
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
        SwappableList<Component> cmpList=db.getComponentList();
        int                  posTo=cmpList.size()-1;
        // Repeats doCmd from the recorded indices, so the current selection is not consulted.
        for (int i=0 ; i<m_originalPositions.size() ; i++) {
            int              posFrom=m_originalPositions.get(i).intValue();
            for (int j=posFrom ; j<posTo ; j++) {
                cmpList.swap(j,j+1);
            }
            posTo--;
        }
    }

    /**
     *  The method returns true if the command changes
     *  the Cademia system state.
     */
    public
    boolean                  changesState()
    {
        // False before doCmd has run and when the selection was empty.
        return !m_originalPositions.isEmpty();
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

    private List<Integer>                                    m_originalPositions=new ArrayList<Integer>();
    private String                                           m_toString=null;
}
