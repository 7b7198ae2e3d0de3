/*
 * Lets the user build a planar angle, in radians, through a command-line dialog: by typing
 * degrees, picking a line segment, measuring a relative angle from three points, measuring an
 * absolute angle from two points, or adding two angles. showConAngleDialog is the main menu, and
 * its listener callbacks store the outcome in the shared m_input slot. After the dialog returns,
 * the method dispatches on that value's type to a sub-dialog. Each sub-dialog stores its result as
 * the default angle, and the menu then reopens so that default appears as editable text. Only a
 * typed value in the top-level menu reaches listeners through angleConstructed; aborts go through
 * notifyAborted, which also marks m_input so the loops stop.
 */
package cib.cad.kernel.constr;

import cib.cad.db.comp.Component;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.cmds.util.AbsoluteAngleRubberBand;
import cib.cad.kernel.cmds.util.RelativeAngleRubberBand;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;
import cib.util.geo.NullVectorException;
import cib.util.geo.Vector2D;
import cib.util.view.Projection2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public class ConAngle2D extends ConObject
{    
    /**
     * Default angle in radians, shown in degrees as the menu's default text; NaN means no default,
     * so no text is preset.
     */
    private double m_defAngle = Double.NaN;    
        
    public ConAngle2D(Kernel krnl)
    {
        super(krnl);
        _init();
    }
        
    protected ConAngle2D(ConObject con)
    {
        super(con);
        _init();
    }

    private void _init()
    {        
        setPrompt(Messages.getString("kernel.constr.ConAngle2D.0")); //$NON-NLS-1$
    }
                
    public void setDefault(double angle)
    {
        m_defAngle = angle;
    }

    public double getDefault()
    {
        return m_defAngle;
    }
    
    /**
     * No-op implementation of both callbacks, so a caller can override only the one it needs.
     */
    public static class Adapter implements ConAngle2D.Listener
    {
        public void dialogAborted()
        {
        }
        
        public void angleConstructed(double angle)
        {            
        }
    }
    
    /**
     * Callback for a finished angle; the value is in radians, converted from the degrees the user
     * typed.
     */
    public static interface Listener extends ConObject.Listener
    {
        public void angleConstructed(double angle);
    }
            
    // ConObject implementation ------------------------------------------------
    
    public void show()
    {
        // Starts at recursion depth 0, the only level at which a typed angle is delivered to
        // listeners rather than handed back to an Add step.
        showConAngleDialog(0);
    }
    
    public void dispose()
    {
        _getUI().disposeCmdLineDialog();
    }

    /**
     * Points construction as helper method.
     */
    public void setDigitizeCursor(boolean on)
    {        
        // Delegates to a temporary ConPoint2D so the cursor matches the one used for point
        // construction; the instance is not kept.
        ConPoint2D conPoint = new ConPoint2D(m_krnl);        
        conPoint.setDigitizeCursor(on);        
    }
    
    // Algorithm ---------------------------------------------------------------
    
    private transient Object m_input = null;
    
    /**
     * recursionDepth counts nested Add steps. After any sub-dialog the method calls itself at the
     * same depth to reopen the menu, so the loop ends only on abort, on a kernel stop that leaves
     * m_input null, or on a typed value at a nested level.
     */
    private void showConAngleDialog(final int recursionDepth)
    {                     
        CmdLineDialog dlg = _getUI().getCmdLineDialog();
        dlg.setUniqueName("kernel.constr.ConAngle2D-menu0"); //$NON-NLS-1$
        dlg.setPrompt(getPrompt());
                
        dlg.enableDigitize(-1);
        dlg.enableTextInput();

        if(!Double.isNaN(m_defAngle))
            dlg.setDefaultText(Geo2D.formatDegrees(Math.toDegrees(m_defAngle)));

        // Choice indices follow addChoice order: Pick 0, Construct rel 1, Construct abs 2, Add 3.
        // The separator takes no index, so Add's hint uses 3, matching case 3 below.
        dlg.addChoice("Pick"); //$NON-NLS-1$
        dlg.setChoiceHints(0,Messages.getString("kernel.constr.ConAngle2D.3")); //$NON-NLS-1$
        dlg.addChoice("Construct rel"); //$NON-NLS-1$
        dlg.setChoiceHints(1,Messages.getString("kernel.constr.ConAngle2D.5")); //$NON-NLS-1$
        // Construct rel is shown checked, matching the digitize callback, which routes a click to
        // choice 1.
        dlg.setChoiceChecked(1,true);
        dlg.addChoice("Construct abs"); //$NON-NLS-1$
        dlg.setChoiceHints(2,Messages.getString("kernel.constr.ConAngle2D.7")); //$NON-NLS-1$        
        dlg.addSeparator();
        dlg.addChoice("Add"); //$NON-NLS-1$
        dlg.setChoiceHints(3,Messages.getString("kernel.constr.ConAngle2D.9")); //$NON-NLS-1$

        dlg.addListener(new CmdLineDialog.Listener()
        {        
            public void textEntered(String text)
            {
                try {
                 // The result goes through Math.toRadians, so the text is read as degrees; for
                 // example, 90 becomes π/2 ≈ 1.5708.
                 java.lang.Number n = m_krnl.
                    getNumberInterpreter().getNumber(text);
	        
                 double angle = Math.toRadians(n.doubleValue());
	               
                 if(recursionDepth == 0)
                     notifyAngleConstructed(angle);
                 else
                 {
                     // In Add mode the value is stored as a Double, so the caller's type check
                     // returns without reopening. It is also stored as the default, so the caller
                     // can sum it.
                     m_input = new Double(angle);
                            
                     setDefault(angle);
                     _getUI().disposeCmdLineDialog();
                 }
                }
                catch(IllegalArgumentException iae)
                {
                    // On a malformed number, neither m_input nor the dialog is touched.
                    System.err.println(Messages.getString("kernel.constr.ConAngle2D.10")); //$NON-NLS-1$
                }
            }
            
            public void choiceSelected(int iChoice)
            {
                {                           
                    // Only records the choice; the dispatch happens after showCmdLineDialog
                    // returns.
                    m_input = new Integer(iChoice);
                    _getUI().disposeCmdLineDialog();
                }
            }
            
            public void digitized(int x, int y, GeometryPanel gp)
            {
                // The click is pushed back as a DigitizeToken and choice 1 is recorded. The click
                // is then pending input when the relative construction asks for its first point.
                m_krnl.pushBackArguments(new CmdLineToken[]{new DigitizeToken(
                    x, y, gp.getId())});
                
                m_input = new Integer(1);
                _getUI().disposeCmdLineDialog();
            }
            
            public void dialogAborted()
            {
                // Marks the abort before notifying; notifyAborted sets the same marker again.
                m_input = new CmdAbortedException();
                notifyAborted();
            }            
            
            public void interruptStarts(String argList)
            {
                // The digitize cursor is off while an interrupting command runs and is restored
                // when it ends.
                setDigitizeCursor(false);
            }
            
            public void interruptEnds()
            {           
                setDigitizeCursor(true);                
            }
        });
        
        setDigitizeCursor(true);
        // m_input is the shared result slot written by the callbacks. Clearing it first keeps a
        // value from an earlier round from being read as this dialog's answer. It is read right
        // after showCmdLineDialog, so the code relies on that call returning only once the dialog
        // is closed.
        m_input = null;

        _getUI().showCmdLineDialog(dlg);

        setDigitizeCursor(false);
        
        // m_input is also null after a typed value at depth 0, which notifies listeners without
        // storing input.
        if(m_input == null)
            return; // kernel stop/aborted
              
        if(m_input instanceof Integer)
        {
            switch((Integer)m_input)
            {
                case 0:
                    showPickAngleDialog();
                    break;
                    
                case 1:
                    showRelativeAngleDialog();
                    break;
                    
                case 2:
                    showAbsoluteAngleDialog();
                    break;
                    
                case 3:
                    // Add saves the current default, starts the nested menu with 90° as its
                    // default and shows the saved angle in its prompt. Example: with a default of
                    // 30°, the user types 45 in the nested menu, which returns with default 45°.
                    // The sum then sets the default to 75°, and the restored menu reopens with
                    // that value.
                    double angle = getDefault();
                    String prompt = getPrompt();
                    setDefault(Math.PI / 2);
                    setPrompt(getPrompt() +
                    		  Messages.getString("kernel.constr.ConAngle2D.11") + //$NON-NLS-1$
                    		  Geo2D.formatDegrees(Math.toDegrees(angle)) +
                    		  Messages.getString("kernel.constr.ConAngle2D.12")); //$NON-NLS-1$

                    showConAngleDialog(recursionDepth + 1); // add mode
                    // An abort inside the nested menu ends this level too, skipping the sum.
                    if(m_input instanceof CmdAbortedException)
                        return;
                    
                    setDefault(getDefault() + angle);                
                    setPrompt(prompt);
                    break;
                                            
                default:
                    // Only choices 0 to 3 exist, so any other index is treated as an internal
                    // error.
                    throw new InternalError();
            }
        }
        else if(m_input instanceof Double)
        {
            // A Double here means this call is a nested Add level, and the typed value must return
            // to the caller without reopening the menu.
            return; // add mode
        }

        // Set by notifyAborted inside a sub-dialog, this ends the loop instead of reopening the
        // menu.
        if(m_input instanceof CmdAbortedException)
            return; // kernel stop

        showConAngleDialog(recursionDepth); // recursive call
    }
    
    /**
     * Asks for one click, then takes the direction of the first line segment near it as the
     * default angle. Returns true on abort or success and false when nothing usable was hit; the
     * caller ignores the value and reopens the menu either way.
     */
    private boolean showPickAngleDialog()
    {
        CmdLineDialog dlg = _getUI().getCmdLineDialog();
        dlg.setUniqueName("kernel.constr.ConAngle2D-menu1"); //$NON-NLS-1$
        dlg.setPrompt(
            getPrompt() + Messages.getString("kernel.constr.ConAngle2D.14")); //$NON-NLS-1$
        
        dlg.enableDigitize(-1);
                
        dlg.addListener(new CmdLineDialog.Listener()
        {            
            public void dialogAborted()
            {
                m_input = new CmdAbortedException();               
                _getUI().disposeCmdLineDialog();
            }                        
            
            public void digitized(int x, int y, GeometryPanel gp)
            {
                m_input = new DigitizeObject(gp, x, y);              
                _getUI().disposeCmdLineDialog();
            }            
        });        
        
        _setPickCursor(true);        
        _getUI().showCmdLineDialog(dlg);
        _setPickCursor(false);
        
        if(m_input instanceof CmdAbortedException)
        {
            notifyAborted();
            return true;
        }
        
        if(m_input instanceof DigitizeObject) // object selected from gp
        {
            DigitizeObject dig = (DigitizeObject)m_input;
            
            // A 10×10 box in view coordinates centred on the click, so hits within 5 units on each
            // side count.
            Rectangle2D pickBox = new Rectangle2D.Double(
                dig.getX()-5,dig.getY()-5,10.0,10.0);
            // git.next writes segment coordinates here; for a LINE the code uses the first four
            // entries as start x, y and end x, y.
            double crds[] = new double[8];            
            
            GeometryPanel gp = dig.getGeometryPanel();
            Iterator<Component> it = gp.objectIterator(pickBox,true);
            while(it.hasNext())
            {
                Component o = it.next();
                // Components for which _accepts returns false are skipped.
                if(!_accepts(o,-1,-1))
                    continue;
           
                GeometryPanel.SegmentIterator git =
                    gp.intersectionSegmentIterator(o,pickBox);
                while(git.hasNext())
                {
                    if(git.next(crds) != CtrlSegments.LINE) // a line is expected
                        continue;
                        
                    Projection2D prj = gp.getProjection();                    
                    AffineTransform v2m = prj.getViewToModel();                                            
                    // The click is converted with the panel's view-to-model transform before its
                    // distance to the segment ends is measured.
                    Point2D digPnt = v2m.transform(
                        new Point2D.Double(dig.getX(),dig.getY()),
                        new Point2D.Double());
                    
                    // The vector runs from the end nearer the click to the farther end, so the
                    // picked side decides the direction. For a segment from (0,0) to (1,1),
                    // picking near (0,0) gives 45°, and picking near (1,1) gives the reverse
                    // direction.
                    Vector2D vec = (digPnt.distance(crds[0],crds[1]) < digPnt.distance(crds[2],crds[3]) ? 
                        new Vector2D(crds[0],crds[1],crds[2],crds[3]) : new Vector2D(crds[2],crds[3],crds[0],crds[1]));
                    // Zero-length segments give no direction and are skipped.
                    if(Geo2D.isNull(vec))
                        continue;
                    
                    setDefault(Vector2D.X_UNIT.getAngleCCW(vec));
                    
                    // -1 is no menu choice; it only marks success, and because it is neither null
                    // nor an abort, the menu loop reopens.
                    m_input = new Integer(-1);
                    _getUI().disposeCmdLineDialog();
                        
                    return true;
                }                
            }            
            
            // Reached when no accepted component had a non-degenerate line segment in the pick
            // box.
            System.err.println(Messages.getString("kernel.constr.ConAngle2D.15")); //$NON-NLS-1$
            return false;
        }        
        
        return false;
    }
    
    /**
     * Collects an apex, a start point and an end point, with a rubber band drawn from the apex
     * after the first. The angle between the two rays is then confirmed and stored as the default.
     * Every abort after the apex closes the rubber band before notifying.
     */
    private void showRelativeAngleDialog()
    {                                                    
        Point2D apex = new Point2D.Double();    
        try {
            Construction.getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConAngle2D.16"),apex,null,m_filter); //$NON-NLS-1$
        }
        catch(CmdAbortedException cae)
        {
            notifyAborted();
            return;
        }
                    
        RelativeAngleRubberBand rb = new RelativeAngleRubberBand(m_krnl,apex);

        Point2D p1 = new Point2D.Double();
        try {
            Construction.getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConAngle2D.17"),p1,null,m_filter); //$NON-NLS-1$
        }
        catch(CmdAbortedException cae)
        {
            rb.close();            
            notifyAborted();
            return;
        }

        rb.setStartAnglePoint(p1);

        Point2D p2 = new Point2D.Double();
        DigitizeObject dig2 = null;
        try {
            dig2 = Construction.
                getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConAngle2D.18"),p2,null,m_filter); //$NON-NLS-1$
        }
        catch(CmdAbortedException cae)
        {
            rb.close();            
            notifyAborted();
            return;
        }
            
        rb.close();
        
        try {
                double relAngle = rb.relativeAngleFromPoint(p2);
                
                // When the end point came from a click and no argument is queued, the measured
                // angle in degrees is queued as text (Double.toString, for example "45.0") before
                // the confirm dialog opens.
                if(dig2 != null && !m_krnl.hasArgument())
                    m_krnl.addArgument(new TextToken(Math.toDegrees(relAngle)+""));
                
                relAngle = showConfirmAngleDialog(relAngle);
                setDefault(relAngle);

        } catch (NullVectorException e) {
            // A zero-length ray leaves the default unchanged.
            System.err.println(Messages.getString("kernel.constr.ConAngle2D.20")); //$NON-NLS-1$
        }        
    }
    
    /**
     * Shows the angle in degrees for editing. A typed value replaces it: it is parsed with
     * Double.valueOf rather than the number interpreter, then converted to radians. An abort
     * notifies and returns the angle unchanged. Every other outcome, Invert included, shows the
     * dialog again with the current angle.
     */
    private double showConfirmAngleDialog(double angle)
    {       
        CmdLineDialog dlg = _getUI().getCmdLineDialog();
        dlg.setUniqueName("kernel.constr.ConAngle2D-menu2"); //$NON-NLS-1$
        dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConAngle2D.22")); //$NON-NLS-1$

        dlg.setDefaultText(Geo2D.formatDegrees(Math.toDegrees(angle)));
        dlg.enableTextInput(true);
    
        dlg.addChoice("Invert"); //$NON-NLS-1$

        dlg.addListener(new CmdLineDialog.Listener(){        

            public void choiceSelected(int iChoice)
            {
                m_input = new Integer(iChoice);
                _getUI().disposeCmdLineDialog();
            }

            public void dialogAborted()
            {
                m_input = new CmdAbortedException();
                _getUI().disposeCmdLineDialog();
            }


            public void textEntered(String text)
            {
                try {
                    m_input = Double.valueOf(text);
                    _getUI().disposeCmdLineDialog();
                }
                catch(NumberFormatException nfe)
                {
                    System.err.println(Messages.getString("kernel.constr.ConAngle2D.24")); //$NON-NLS-1$
                }
            }   
        });
                
        m_input = null;
        _getUI().showCmdLineDialog(dlg);               
                    
        if(m_input instanceof Integer)
        {
            int iChoice = ((Integer)m_input).intValue();
            switch(iChoice)
            {
                case 0: // Invert
                    
                    // Invert gives the same ray measured the other way round the circle: 90° (π/2)
                    // becomes −270°, −30° becomes 330°, and 0 becomes −360°.
                    if(angle < 0.0)
                        angle += 2 * Math.PI;
                    else
                        angle -= 2 * Math.PI;
                    
                    break;
                    
                default:
                    // Unknown choices only print a message; the dialog is then shown again with
                    // the angle unchanged.
                    System.err.println(Messages.getString("kernel.constr.ConAngle2D.25")); //$NON-NLS-1$
                    break;
            }
        }
        else if(m_input instanceof Double)
        {
            angle = ((Double)m_input).doubleValue();
            angle = Math.toRadians(angle);
            return angle;
        }
        else if(m_input instanceof CmdAbortedException)
        {
            notifyAborted();
            return angle;
        }
        
        return(showConfirmAngleDialog(angle));
    }
    
    /**
     * Collects an apex and a second point. The direction from apex to point, measured
     * counter-clockwise from the X axis, becomes the default. Example: apex (0,0) and point (0,2)
     * give π/2, that is 90°.
     */
    private void showAbsoluteAngleDialog()
    {
        Point2D apex = new Point2D.Double();    
        try {
            Construction.getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConAngle2D.26"),apex,null,m_filter); //$NON-NLS-1$
        }
        catch(CmdAbortedException cae)
        {
            notifyAborted();
            return;
        }
        
        AbsoluteAngleRubberBand rb = new AbsoluteAngleRubberBand(m_krnl,apex);
        
        Point2D p = new Point2D.Double();
        try {
            Construction.getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConAngle2D.27"),p,null,m_filter); //$NON-NLS-1$
        }
        catch(CmdAbortedException cae)
        {
            rb.close();
            
            notifyAborted();
            return;
        }
            
        try {
            Vector2D vec = new Vector2D(apex,p);    
            setDefault(Vector2D.X_UNIT.getAngleCCW(vec));
        }
        catch(NullVectorException nve)
        {                            
            // Coinciding points give no direction, so the default stays as it was.
            System.err.println(Messages.getString("kernel.constr.ConAngle2D.28")); //$NON-NLS-1$
        }                
        
        // The rubber band stays visible until the angle has been computed, and is closed on both
        // the success and the error path.
        rb.close();
    }
        
    /**
     * Each registered listener is cast to ConAngle2D.Listener, so a listener of any other type
     * causes a ClassCastException.
     */
    private void notifyAngleConstructed(double angle)
    {
        Iterator<ConObject.Listener> it = listenerIterator();
        while(it.hasNext())
        {
            ConAngle2D.Listener l = (ConAngle2D.Listener)it.next();
            l.angleConstructed(angle);            
        }
    }

    /**
     * After the base class notifies, m_input is set to the abort marker, so the menu loop and any
     * Add level that checks m_input stop instead of reopening.
     */
    protected void notifyAborted()
    {
        super.notifyAborted();
        m_input = new CmdAbortedException();
    }       
}
