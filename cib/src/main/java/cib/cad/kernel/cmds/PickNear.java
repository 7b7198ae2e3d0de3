/*
 * Prompts on the command line until the user digitizes a point, letting them first toggle an
 * incremental mode and an optional component filter. It then collects the components under a
 * 10-pixel square around that point. For components that are already selected, it cycles which of
 * their control points inside the square are marked. When changesState() reports nothing after
 * that pass, it changes the selection instead: either one target component becomes the only
 * selection, or, in incremental mode, one component is added, swapped or removed. Each change
 * first calls _saveSelectState, and m_toString collects the message that toString returns.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.att.AttributeManager;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.cmds.util.SelectFilter;
import cib.cad.kernel.constr.Construction;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.IteratorFilter;
import cib.util.coll.NamedListIterator;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**************************************************************************/
/*  Class PickNear                                                        */
/**************************************************************************/

public
class     PickNear
    extends UndoableCmd
{
    /******************************************************************************/
    /*  doCmd()                                                                   */
    /******************************************************************************/
    public
    void                     doCmd(Object ctx)
        throws               CmdAbortedException
    {
        // ctx must be the Kernel; any other object fails this cast with a ClassCastException.
        Kernel               krnl=(Kernel)ctx;
        UserInterface        ui=krnl.getUserInterface();
        AttributeManager     atm=AttributeManager.getAttributeManager();
        // Null means no user filter; after the prompt loop it is replaced by a visibility filter.
        IteratorFilter<Component> filter=null;
        boolean              incremental=false;
        try {
            // The prompt is rebuilt after each option toggle; the loop ends only by digitizing
            // (break) or aborting (exception).
            for (;;) {
                CmdLineDialog dlg=ui.getCmdLineDialog();
                dlg.setUniqueName("kernel.cmds.PickNear-menu0");
                dlg.setPrompt(Messages.getString("kernel.cmds.PickNear.1")); //$NON-NLS-1$
                // The m_action tests below treat 0 as this choice and 1 as Filter, so the order of
                // addChoice calls matters.
                int iChoice=dlg.addChoice("Incremental"); //$NON-NLS-1$
                if (incremental) {
                    dlg.setChoiceChecked(iChoice);
                }
                iChoice=dlg.addChoice("Filter"); //$NON-NLS-1$
                if (filter!=null) {
                    dlg.setChoiceChecked(iChoice);
                }
                // iChoice now holds the Filter index, so Filter is the default choice.
                dlg.setDefaultChoice(iChoice);
                dlg.enableDigitize(-1);
                // m_action and m_dig are read right after showCmdLineDialog returns, so the code
                // relies on one of these callbacks having set them by then.
                dlg.addListener(new CmdLineDialog.Listener() {

                    /******************************************************************************/
                    /*  choiceSelected()                                                          */
                    /******************************************************************************/
                    public
                    void            choiceSelected(int iChoice)
                    {
                        // The chosen index is stored for the dispatch after showCmdLineDialog.
                        m_action=iChoice;
                        ui.disposeCmdLineDialog();
                    }

                    /******************************************************************************/
                    /*  digitized()                                                               */
                    /******************************************************************************/
                    public
                    void            digitized(int x,int y,GeometryPanel gp)
                    {
                        // -2 marks a digitize; m_dig keeps the panel and pixel position used after
                        // the loop.
                        m_action=-2;
                        m_dig=new DigitizeObject(gp,x,y);
                        ui.disposeCmdLineDialog();
                    }

                    /******************************************************************************/
                    /*  dialogAborted()                                                           */
                    /******************************************************************************/
                    public
                    void            dialogAborted()
                    {
                        // -1 is handled as an abort.
                        m_action=-1;
                        ui.disposeCmdLineDialog();
                    }
                });
                // The pick cursor shows on every geometry panel while prompting; the finally block
                // restores the default cursor even when the command is aborted.
                _setCursor(true);
                ui.showCmdLineDialog(dlg);
                if (m_action==0) {
                    // Toggling and looping lets the user switch the mode several times before
                    // picking.
                    incremental=!incremental;
                } else if (m_action==1) {
                    // Selecting Filter when none is set opens SelectFilter to obtain one;
                    // selecting it again clears it.
                    filter=(filter==null ? new SelectFilter().showDialog() : null);
                } else if (m_action==-1) {
                    // The finally block still resets the cursor before the exception leaves doCmd.
                    throw new CmdAbortedException();
                } else if (m_action==-2) {
                    break;
                }
            }
        }
        finally {
            _setCursor(false);
        }
        // By default only components whose attributes report visible pass, and components with no
        // attributes always pass.
        if (filter==null) {
            filter=new IteratorFilter<Component>() {
                public boolean matches(Component c)
                {
                    Attributes attr=c.getAttributes();
                    return (attr==null ? true :  atm.getVisibility(attr.getVisibility()) );
                }
            };
        }
        GeometryPanel        geometryPanel=m_dig.getGeometryPanel();
        Rectangle            rectangle=new Rectangle();
        // Builds a 10x10 pixel pick window centred on the click; for example, a click at (100,50)
        // gives the corners (95,45) and (105,55).
        rectangle.setFrameFromDiagonal(m_dig.getX()-5,m_dig.getY()-5,m_dig.getX()+5,m_dig.getY()+5);
        // Control points are mapped into view pixels so that they can be compared with the pixel
        // rectangle.
        AffineTransform      m2v=geometryPanel.getProjection().getModelToView();
        Database             db=krnl.getDatabase();
        Set<Component>       selSet=db.getSelectSet();
        MarkerMap            mm=db.getMarkerMap();
        List<Component>      pickedComps=new ArrayList<Component>();
        // The order of this iteration fixes the cycling order used in every selection branch
        // below.
        Iterator<Component>  it=geometryPanel.objectIterator(rectangle,true);
        List<Integer>        controlPointNames=new ArrayList<Integer>();
        List<Integer>        controlPointIndices=new ArrayList<Integer>();
        while (it.hasNext()) {
            Component        comp=it.next();
            if (!filter.matches(comp)) {
                continue;
            }
            // Every component that passes the filter counts as picked for the selection phase,
            // whether it is selected or not.
            pickedComps.add(comp);
            // Only components that are already selected take part in control-point marking.
            if (!selSet.contains(comp)) {
                continue;
            }
            // The lists are reused for each component, so they are cleared here.
            controlPointNames.clear();
            controlPointIndices.clear();
            int              nMarked=0;
            NamedListIterator<Point2D> lit=comp.controlPointIterator();
            while (lit.hasNext()) {
                Point2D      p=lit.next();
                // The point is transformed in place into view pixels before the containment test.
                m2v.transform(p,p);
                if (rectangle.contains(p)) {
                    // previousIndex and previousName identify the point just returned; the index
                    // keys the MarkerMap and the name keys type and child lookups.
                    int      index=lit.previousIndex();
                    int      name=lit.previousName();
                    // Components that are not CtrlSegments treat every control point as a plain
                    // POINT.
                    int      type=(comp instanceof CtrlSegments ? ((CtrlSegments)comp).getCtrlType(name) : CtrlSegments.POINT);
                    // Control points of type MOVE are skipped and never marked.
                    if (type==CtrlSegments.MOVE || type==CtrlSegments.MOVE) {
                        continue;
                    }
                    controlPointNames.add(Integer.valueOf(name));
                    controlPointIndices.add(Integer.valueOf(index));
                    // nMarked counts points in the window that are already marked, and it picks
                    // one of the three branches below.
                    if (mm.primitiveMarked(comp,2,index)) {
                        nMarked++;
                    }
                }
            }
            // With no eligible point in the window, the component is left untouched and no state
            // is saved.
            if (controlPointNames.isEmpty()) {
                continue;
            }
            // The prior state is saved before any mark changes so that the command can be undone.
            _saveSelectState(comp);
            String           toString=null;
            // Both lists are reversed together, so entries stay paired and the first entry is the
            // last point iterated.
            Collections.reverse(controlPointNames);
            Collections.reverse(controlPointIndices);
            int              n=controlPointIndices.size();
            // When none are marked, every point in the window is marked, together with its child
            // points.
            if (nMarked==0) {
                for (int i=0 ; i<n ; i++) {
                    int      index=controlPointIndices.get(i).intValue();
                    int      name=controlPointNames.get(i).intValue();
                    mm.markPrimitive(comp,2,index,true);
                    _markChildren(comp,mm,name,true);
                }
                toString =
                    (n==1 ?
                        Messages.getString("kernel.cmds.PickNear.4") :    //$NON-NLS-1$
                        Messages.getString("kernel.cmds.PickNear.5")+n+Messages.getString("kernel.cmds.PickNear.6")    //$NON-NLS-1$ //$NON-NLS-2$
                    );
            } else if (nMarked>1) {
                // When two or more are marked, all are unmarked and then only the first entry is
                // marked again, which reduces the marks to one.
                for (int i=0 ; i<n ; i++) {
                    int      index=controlPointIndices.get(i).intValue();
                    int      name=controlPointNames.get(i).intValue();
                    mm.markPrimitive(comp,2,index,false);
                    _markChildren(comp,mm,name,false);
                }
                int          index=controlPointIndices.get(0).intValue();
                int          name=controlPointNames.get(0).intValue();
                mm.markPrimitive(comp,2,index,true);
                _markChildren(comp,mm,name,true);
                toString =
                    Messages.getString("kernel.cmds.PickNear.7")+ //$NON-NLS-1$
                    n+
                    Messages.getString("kernel.cmds.PickNear.8"); //$NON-NLS-1$
            } else {
                // When exactly one is marked, it moves to the next entry; for example, with n=3
                // and entry 1 marked, entry 2 becomes marked and the message reads 3 of 3, while a
                // marked last entry is only unmarked, so the next pick marks all again.
                for (int i=0 ; i<n ; i++) {
                    int      index=controlPointIndices.get(i).intValue();
                    int      name=controlPointNames.get(i).intValue();
                    boolean  marked=mm.primitiveMarked(comp,2,index);
                    if (marked) {
                        mm.markPrimitive(comp,2,index,false);
                        _markChildren(comp,mm,name,false);
                        toString =
                            (n==1 ?
                                Messages.getString("kernel.cmds.PickNear.9") : //$NON-NLS-1$
                                Messages.getString("kernel.cmds.PickNear.10")+n+Messages.getString("kernel.cmds.PickNear.11") //$NON-NLS-1$ //$NON-NLS-2$
                            );
                        if (++i < n) {
                            index=controlPointIndices.get(i).intValue();
                            name=controlPointNames.get(i).intValue();
                            mm.markPrimitive(comp,2,index,true);
                            _markChildren(comp,mm,name,true);
                            // i+1 is the 1-based position of the newly marked point among the n
                            // points in the window.
                            toString =
                                Messages.getString("kernel.cmds.PickNear.12")+ //$NON-NLS-1$
                                (i+1)+
                                Messages.getString("kernel.cmds.PickNear.13")+ //$NON-NLS-1$
                                n+
                                Messages.getString("kernel.cmds.PickNear.14"); //$NON-NLS-1$
                        }
                        break;
                    }
                }
            }
            // The first component's message is kept as is, and each later component appends the
            // PickNear.15 text instead of its own message.
            m_toString=(m_toString==null ? toString : m_toString+Messages.getString("kernel.cmds.PickNear.15")); //$NON-NLS-1$
        }
        // When the marking pass recorded a change, the selection is left alone and only the
        // message is printed.
        if (changesState()) {
            System.out.println(this);
        } else if (!incremental) {
            // In non-incremental mode, picking nothing clears the whole selection, saving each
            // member's state first; an empty selection returns without any change.
            if (pickedComps.isEmpty()) {
                if (selSet.isEmpty()) {
                    return;
                }
                for (Component comp : selSet) {
                    _saveSelectState(comp);
                }
                m_toString=Messages.getString("kernel.cmds.PickNear.16")+selSet.size()+Messages.getString("kernel.cmds.PickNear.17"); //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println(this);
                selSet.clear();
                return;
            }
            // iscSet holds the picked components that are already selected.
            Set<Component>   iscSet=new HashSet<Component>(pickedComps);
            iscSet.retainAll(selSet);
            Component        theComp=null;
            // Unless exactly one picked component is selected, the first picked becomes the
            // target; otherwise it is the next one in pick order, wrapping around, so picked
            // [A,B,C] with B selected gives C, and with C selected gives A.
            if (iscSet.size()!=1) {
                theComp=pickedComps.get(0);
            } else {
                it=iscSet.iterator();
                Component    comp=it.next();
                int          i=pickedComps.indexOf(comp);
                theComp=pickedComps.get((i+1)%pickedComps.size());
            }
            int              nUnselected=0;
            // Removing through the iterator avoids ConcurrentModificationException while every
            // other component is deselected.
            it=selSet.iterator();
            while (it.hasNext()) {
                Component    comp=it.next();
                if (comp!=theComp) {
                    _saveSelectState(comp);
                    it.remove();
                    nUnselected++;
                }
            }
            int              nSelected=0;
            if (!selSet.contains(theComp)) {
                _saveSelectState(theComp);
                selSet.add(theComp);
                nSelected++;
            }
            // The message depends on how many components were deselected and how many were
            // selected.
            if (nUnselected==0) {
                if (nSelected==0) {
                    // The target was already the only selection, so nothing changed and nothing is
                    // printed.
                    return;
                }
                m_toString=Messages.getString("kernel.cmds.PickNear.18")+nSelected+Messages.getString("kernel.cmds.PickNear.19")+ //$NON-NLS-1$ //$NON-NLS-2$
                    (nUnselected+nSelected>1 ? Messages.getString("kernel.cmds.PickNear.20") : "")+Messages.getString("kernel.cmds.PickNear.22"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } else if (nSelected==0) {
                m_toString=Messages.getString("kernel.cmds.PickNear.23")+nUnselected+Messages.getString("kernel.cmds.PickNear.24")+ //$NON-NLS-1$ //$NON-NLS-2$
                    (nUnselected+nSelected>1 ? Messages.getString("kernel.cmds.PickNear.25") : "")+Messages.getString("kernel.cmds.PickNear.27"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } else {
                m_toString=Messages.getString("kernel.cmds.PickNear.28")+nUnselected+Messages.getString("kernel.cmds.PickNear.29")+nSelected+Messages.getString("kernel.cmds.PickNear.30")+ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    (nUnselected+nSelected>1 ? Messages.getString("kernel.cmds.PickNear.31") : "")+Messages.getString("kernel.cmds.PickNear.33"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            System.out.println(this);
        } else {
            // Incremental mode changes at most two components and leaves the rest of the selection
            // as it is.
            if (pickedComps.isEmpty()) {
                return;
            }
            int              nSelected=0;
            int              nUnselected=0;
            for (Component comp : pickedComps) {
                if (selSet.contains(comp)) {
                    nSelected++;
                } else {
                    nUnselected++;
                }
            }
            // When no picked component is selected, the first picked one is added.
            if (nSelected==0) {
                Component    comp=pickedComps.get(0);
                _saveSelectState(comp);
                selSet.add(comp);
                m_toString=Messages.getString("kernel.cmds.PickNear.34"); //$NON-NLS-1$
                System.out.println(this);
            } else if (nSelected==1) {
                // When exactly one picked component is selected, it is removed and the following
                // picked component is added, without wrapping; if it was the last one, it is only
                // removed.
                for (Iterator<Component> itc=pickedComps.iterator() ; itc.hasNext() ; ) {
                    Component comp=itc.next();
                    if (!selSet.contains(comp)) {
                        continue;
                    }
                    _saveSelectState(comp);
                    selSet.remove(comp);
                    if (itc.hasNext()) {
                        comp=itc.next();
                        _saveSelectState(comp);
                        selSet.add(comp);
                        m_toString=Messages.getString("kernel.cmds.PickNear.35"); //$NON-NLS-1$
                        System.out.println(this);
                    } else {
                        m_toString=Messages.getString("kernel.cmds.PickNear.37"); //$NON-NLS-1$
                        System.out.println(this);
                    }
                    return;
                }
            } else {
                // When several picked components are selected, only the first of them in pick
                // order is deselected.
                for (Component comp : pickedComps) {
                    if (!selSet.contains(comp)) {
                        continue;
                    }
                    _saveSelectState(comp);
                    selSet.remove(comp);
                    m_toString=Messages.getString("kernel.cmds.PickNear.38"); //$NON-NLS-1$
                    System.out.println(this);
                    break;
                }
            }
        }
    }

    /******************************************************************************/
    /*  toString()                                                                */
    /******************************************************************************/
    public
    String                   toString()
    {
        // Returns the message built by doCmd, or the inherited text if doCmd set none.
        return (m_toString==null ? super.toString() : m_toString);
    }

    /******************************************************************************/
    /*  Private Methods                                                           */
    /******************************************************************************/
    private
    void                     _markChildren(Component comp,MarkerMap mm,int parentName,boolean mark)
    {
        // Child names come from the parent's name, but MarkerMap needs indices, so all control
        // points are scanned to map the names to indices; a parent with no children returns at
        // once.
        int                  nChildren=comp.getControlPointChildrenCount(parentName);
        if (nChildren==0) {
            return;
        }
        // The child names go into a set so that the scan below can test each point quickly.
        Set<Integer>         children=new HashSet<Integer>();
        for (int iChild=0 ; iChild<nChildren ; iChild++) {
            children.add(Integer.valueOf(comp.getControlPointChild(parentName,iChild)));
        }
        NamedListIterator<Point2D> lit=comp.controlPointIterator();
        while (lit.hasNext()) {
            lit.next();
            int              index=lit.previousIndex();
            int              name=lit.previousName();
            if (children.contains(Integer.valueOf(name))) {
                mm.markPrimitive(comp,2,index,mark);
            }
        }
    }

    /******************************************************************************/
    /*  _setCursor()                                                              */
    /******************************************************************************/
    private
    void                     _setCursor(boolean on)
    {
        // true selects the pick-near cursor, and false selects the default cursor.
        Cursor               cursor= (on ?
                                          Construction.getPickNearCursor() :
                                          Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
                                     );
        Kernel               krnl=Kernel.getInstance();
        UserInterface        ui=krnl.getUserInterface();
        // Each geometry panel is cast to an AWT Component so that its cursor can be set.
        for (Iterator<GeometryPanel> it=ui.geometryPanelIterator() ; it.hasNext() ; ) {
            java.awt.Component panel=(java.awt.Component)it.next();
            panel.setCursor(cursor);
        }
    }

    /**
     * Message for the command line, built in doCmd; null until then.
     */
    private String                                           m_toString=null;
    /**
     * -2 means digitized, -1 means aborted, and a value of 0 or more is a chosen option index; it
     * starts as -1.
     */
    private int                                              m_action=-1;
    /**
     * The panel and pixel position of the digitized point, set only by the digitized callback.
     */
    private DigitizeObject                                   m_dig=null;
}
