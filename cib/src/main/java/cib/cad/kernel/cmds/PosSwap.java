package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.SwappableList;

import java.util.Set;

/**************************************************************************/
/*  Class PosSwap                                                         */
/**************************************************************************/

/**
 *  Exchanges the places of the two selected components in the drawing order.
 */
public
class     PosSwap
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
        // Needs exactly two selected components. Otherwise both positions stay at -1 and
        // changesState reports false.
        if (selSet.size()!=2) {
            System.err.println(Messages.getString("kernel.cmds.PosSwap.0")); //$NON-NLS-1$
            return;
        }
        // Indices are taken in list order, so m_pos1 receives the lower index and m_pos2 the
        // higher one.
        for (int i=0 ; i<cmpList.size() ; i++) {
            if (selSet.contains(cmpList.get(i))) {
                if (m_pos1<0) {
                    m_pos1=i;
                } else {
                    m_pos2=i;
                }
            }
        }
        // The two positions are kept so that undo and redo can repeat the exchange without the
        // selection.
        cmpList.swap(m_pos1,m_pos2);
        m_toString=Messages.getString("kernel.cmds.PosSwap.1"); //$NON-NLS-1$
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
        // Exchanging the same two indices a second time restores the previous order. Undo and redo
        // therefore perform the same operation.
        krnl.getDatabase().getComponentList().swap(m_pos1,m_pos2);
    }

    /**
     *  The method restores the effect of doCmd()
     *  after it has been undone with undoCmd().
     *  @param ctx          The kernel instance
     */
    public
    void                     redoCmd(Object ctx)
    {
        undoCmd(ctx);
    }

    /**
     *  The method returns true if the command changes
     *  the Cademia system state.
     */
    public
    boolean                  changesState()
    {
        // m_pos2 is set only when doCmd has found a second selected component in the list.
        return m_pos2>=0;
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

    private int                                              m_pos1=-1;
    private int                                              m_pos2=-1;
    private String                                           m_toString=null;
}
