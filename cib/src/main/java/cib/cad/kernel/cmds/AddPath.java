package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.MenuItemToken;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.cmds.util.CubicCurveRubberBand;
import cib.cad.kernel.cmds.util.LineRubberBand;
import cib.cad.kernel.cmds.util.OrthoConstraintIndicator;
import cib.cad.kernel.cmds.util.QuadCurveRubberBand;
import cib.cad.kernel.constr.ConLineSeg2D;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * This command adds a component of type <code>ComponentPath2D</code> to the  database. 
 * You do not edit an existing component using this command.
 */
public class AddPath implements Cmd
   {
   /** Segment type. Used for internal communication only. */
   public static final int MOVE = 0;
   /** Segment type. Used for internal communication only. */
   public static final int LINE = 1;
   /** Segment type. Used for internal communication only. */
   public static final int QUAD = 2;
   /** Segment type. Used for internal communication only. */
   public static final int CUBIC = 3;
   /** Segment type. Used for internal communication only. */
   public static final int ARC = 4;
   /** Segment type. Used for internal communication only. */
   public static final int CLOSE = 5;
   
   /** Used for internal communication only. */
   private static final int PATH_EXTENDED = 0;
   /** Used for internal communication only. */
   private static final int DONE = 1;
   /** Used for internal communication only. */
   private static final int UNDO_SEGMENT = 2;
   /** Used for internal communication only. */
   private static final int CHANGE_SEGMENT = 3;
   
   /** A reference to the component under construction. */
   protected ComponentPath2D m_comp = null;
   /** A reference to the kernel. */
   private transient Kernel m_krnl = null;
   /** User input received from the command line dialog. */
   private transient Object m_input = null;
   
   /**
    * Creates a new instance of <b>AddPath</b>.
    */
   public AddPath()
      {
	  // Nothing to be done here.
      }
   
   /**
    * Executes the command. A new <code>ComponentPath2D</code> component is created and added to the 
    * current database.
    * 
    * @param context A refence to the kernel object.
    */
   public void doCmd(Object context) throws CmdAbortedException
      {
      m_krnl = (Kernel)context;
      UserInterface ui = m_krnl.getUserInterface();
      Database db = m_krnl.getDatabase();
      Set<Component> cmpSet = db.getComponentSet();
      m_comp = new ComponentPath2D();
      m_comp.setAutoCleaning(false);
      cmpSet.add(m_comp);
      try
         {
         // Read the starting point. 
         Point2D pnt = m_krnl.readPoint(Messages.getString("kernel.cmds.AddPath.0")); //$NON-NLS-1$
         ui.draw(pnt);
         // Store the first point.
         m_comp.moveTo(pnt.getX(), pnt.getY());

         // Add segments. The user may do this in various drawing modes.
         addSegments(m_comp);
         System.out.println(this);
         }
      catch(CmdAbortedException e)
         {
         // If the user aborts, we don't need to draw this component.
         cmpSet.remove(m_comp);
         m_comp = null;
         throw e;
         }
      }
   
   /**
    * Invoked to undo this command to reverse its effect. The component is removed from the
    * database.
    * 
    * @param context A refence to the kernel object.
    */
   public void undoCmd(Object context)
      {
      Kernel krnl = (Kernel)context;
      Database db = krnl.getDatabase();
      Set<Component> cmpSet = db.getComponentSet();
      cmpSet.remove(m_comp);
      }
   
   /**
    * Invoked to redo this command. The component is added to the database again.
    * 
    * @param context A refence to the kernel object.
    */
   public void redoCmd(Object context)
      {
      Kernel krnl = (Kernel)context;
      Database db = krnl.getDatabase();
      Set<Component> cmpSet = db.getComponentSet();
      cmpSet.add(m_comp);
      }

   /**
    * Returns whether this command changes the state of the program.
    * 
    * @return Returns <code>true</code> if a component has been created. Otherwise, it
    * returns <code>false</code>.
    */
   public boolean changesState()
      {
      if (m_comp != null)
         {
         return true;
         }
      return false;
      }

   /**
    * Returns whether the command can be retracted after its execution.
    * 
    * @return Returns <code>true</code>. 
    */
   public boolean isUndoable()
      {return true;}
   
   /**
    * Returns a string representation of this command.
    * @return A string representation of this command.
    */
   public String toString()
      {
      if (m_comp == null)
         {
         return super.toString();
         }
      Point2D sp = m_comp.getStartVertexLocation();
      return Messages.getString("kernel.cmds.AddPath.1") + Geo2D.formatCoordinate(sp.getX()) + Messages.getString("kernel.cmds.AddPath.2") + Geo2D.formatCoordinate(sp.getY()) + Messages.getString("kernel.cmds.AddPath.3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }
   
   /**
    * Adds segments to an existing path component.
    * 
    * @param comp The path component to which the segments will be added.
    * @exception CmdAbortedException The user aborted the command.
    */
   protected void addSegments(ComponentPath2D comp) throws CmdAbortedException
      {
      m_krnl = Kernel.getInstance();
      UserInterface ui = m_krnl.getUserInterface();
      int segType = AddPath.LINE;
      for (;;)
         {
         // Update the relative coordinate aid if necessary.
         if (ConPoint2D.getRelCoordFlag())
            {ConPoint2D.setRelCoord(comp.getEndVertexLocation());}

         /* ------------------------------------------------------------------------------ *
          * Process user input. This loop repeats until the user is done. The status is 
          * either:
          * extended:     The path has been extended. Continue.
          * done:         The user has finished this path. Return.
          * undo segment: Remove the last segment added a repeat this procedure.
          * change type:  The user has chosen a new segment type.
          * ------------------------------------------------------------------------------ */
         int status = -1;
         switch(segType)
            {
            case AddPath.MOVE:
               status = addMoveSegment(comp);
               segType = LINE;
               break;
                  
            case AddPath.LINE:
               status = addLineSegment(comp);
               break;
                  
            case AddPath.QUAD:
               status = addQuadraticSegment(comp);
               break;
                  
            case AddPath.CUBIC:
               status = addCubicSegment(comp);
               break;
                  
            case AddPath.ARC:
               status = addArcSegment(comp);
               break;
                  
            case AddPath.CLOSE:
               status = addCloseSegment(comp);
               segType = MOVE;
               break;
                  
            default:
               System.err.println(Messages.getString("kernel.cmds.AddPath.4")); //$NON-NLS-1$
               break;
            }
         switch(status)
            {
            case DONE:
               // If the user has finished this path we need to re-enable automatic cleanup.
               comp.setAutoCleaning(true);
               return;
                        
            case UNDO_SEGMENT:
               // The user has undone the last segment.
               int n = comp.getPath().getVertexCount();
               int name = comp.getPath().getVertexName(n-1);
               comp.removeVertex(name);
               break;
                        
            case CHANGE_SEGMENT:
               // Show the dialog where the user can pick a new segment type.
               segType = showSegmentDialog();
               break;
                        
            case PATH_EXTENDED:
               break;
            }
         // Make sure that the view is up to date before proceeding.
         ui.updateUserInterface();
         }
      }

   /**
    * Creates and adds a context menu.
    *
    * @param dlg The dialog to which the menu is added.
    * @param segType The segment type.
    * @param canUndoSegment Indicates whether the menu shall include an entry to undo the previous 
    *        segment.
    */
   private void addContextMenu(CmdLineDialog dlg, final int segType, boolean canUndoSegment)
      {
      dlg.addListener(new CmdLineDialog.ContextMenuListener() 
         {
         public void extendContextMenu(JPopupMenu m)
            {
            boolean allowSegment = true;
            if (allowSegment) 
               {
               m.addSeparator();
               JRadioButtonMenuItem moveRB = new JRadioButtonMenuItem(Messages.getString("kernel.cmds.AddPath.5")); //$NON-NLS-1$
               JRadioButtonMenuItem lineRB = new JRadioButtonMenuItem(Messages.getString("kernel.cmds.AddPath.6")); //$NON-NLS-1$
               JRadioButtonMenuItem quadRB = new JRadioButtonMenuItem(Messages.getString("kernel.cmds.AddPath.7")); //$NON-NLS-1$
               JRadioButtonMenuItem cubicRB = new JRadioButtonMenuItem(Messages.getString("kernel.cmds.AddPath.8")); //$NON-NLS-1$
               JRadioButtonMenuItem arcRB = new JRadioButtonMenuItem(Messages.getString("kernel.cmds.AddPath.9")); //$NON-NLS-1$
               JRadioButtonMenuItem closeRB = new JRadioButtonMenuItem(Messages.getString("kernel.cmds.AddPath.10")); //$NON-NLS-1$
               m.add(moveRB);
               m.add(lineRB);
               m.add(quadRB);
               m.add(cubicRB);
               m.add(arcRB);
               m.add(closeRB);
               switch(segType)
                  {
                  case AddPath.MOVE:
                     moveRB.setSelected(true);
                     break;
                        
                  case AddPath.LINE:
                     lineRB.setSelected(true);
                     break;
                        
                  case AddPath.QUAD:
                     quadRB.setSelected(true);
                     break;
                        
                  case AddPath.CUBIC:
                     cubicRB.setSelected(true);
                     break;
                        
                  case AddPath.ARC:
                     arcRB.setSelected(true);
                     break;
                        
                  case AddPath.CLOSE:
                     closeRB.setSelected(true);
                     break;
                        
                  default:
                     break;
                  }
               moveRB.addActionListener(new ActionListener()
                  { 
                  public void actionPerformed(ActionEvent e)  
                     {
                     // Add an entry to the list of arguments. The code below is executed asynchronously.
                     m_krnl.addArgument(new MenuItemToken("Segment")); //$NON-NLS-1$
                     m_krnl.addArgument(new MenuItemToken("Move")); //$NON-NLS-1$
                     m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                     }});
               lineRB.addActionListener(new ActionListener()
                  { 
                  public void actionPerformed(ActionEvent e)  
                     {
                     // Add an entry to the list of arguments. The code below is executed asynchronously.
                     m_krnl.addArgument(new MenuItemToken("Segment")); //$NON-NLS-1$
                     m_krnl.addArgument(new MenuItemToken("Line")); //$NON-NLS-1$
                     m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                     }});
               quadRB.addActionListener(new ActionListener()
                  { 
                  public void actionPerformed(ActionEvent e)  
                     {
                     // Add an entry to the list of arguments. The code below is executed asynchronously.
                     m_krnl.addArgument(new MenuItemToken("Segment")); //$NON-NLS-1$
                     m_krnl.addArgument(new MenuItemToken("Quad")); //$NON-NLS-1$
                     m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                     }});
               cubicRB.addActionListener(new ActionListener()
                  { 
                  public void actionPerformed(ActionEvent e)  
                     {
                     // Add an entry to the list of arguments. The code below is executed asynchronously.
                     m_krnl.addArgument(new MenuItemToken("Segment")); //$NON-NLS-1$
                     m_krnl.addArgument(new MenuItemToken("Cubic")); //$NON-NLS-1$
                     m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                     }});
               arcRB.addActionListener(new ActionListener()
                  { 
                  public void actionPerformed(ActionEvent e)  
                     {
                     // Add an entry to the list of arguments. The code below is executed asynchronously.
                     m_krnl.addArgument(new MenuItemToken("Segment")); //$NON-NLS-1$
                     m_krnl.addArgument(new MenuItemToken("Arc")); //$NON-NLS-1$
                     m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                     }});
               closeRB.addActionListener(new ActionListener()
                  { 
                  public void actionPerformed(ActionEvent e)  
                     {
                     // Add an entry to the list of arguments. The code below is executed asynchronously.
                     m_krnl.addArgument(new MenuItemToken("Segment")); //$NON-NLS-1$
                     m_krnl.addArgument(new MenuItemToken("Close")); //$NON-NLS-1$
                     m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                     }});
               }
            // Add the command line menu items among which the user can choose.
            m.addSeparator();
            JMenuItem doneItem = new JMenuItem(Messages.getString("kernel.cmds.AddPath.23")); //$NON-NLS-1$
            m.add(doneItem);
                        
            doneItem.addActionListener(new ActionListener()
               { 
               public void actionPerformed(ActionEvent e)  
                  {
                  // Add an entry to the list of arguments. The code below is executed asynchronously.
                  m_krnl.addArgument(new MenuItemToken("Done")); //$NON-NLS-1$
                  m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                  }});
            if (canUndoSegment) 
               {
               // This option will be offered only if we are already drawing the path.
               JMenuItem undoSegmentItem = new JMenuItem(Messages.getString("kernel.cmds.AddPath.25")); //$NON-NLS-1$
               m.add(undoSegmentItem);
               undoSegmentItem.addActionListener(new ActionListener()
                  { 
                  public void actionPerformed(ActionEvent e)  
                     {
                     // Add an entry to the list of arguments. The code below is executed asynchronously.
                     m_krnl.addArgument(new MenuItemToken("Undo segment")); //$NON-NLS-1$
                     m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                     }});
               }
            }
         });
      }

   /**
    * 
    * Adds a move segment to a path component.
    * 
    * @param path The path to which we add a segment.
    * @return Returns the next status.
    * @exception CmdAbortedException The user aborted the command.
    */
   private int addMoveSegment(ComponentPath2D path) throws CmdAbortedException
      {
      UserInterface ui = m_krnl.getUserInterface();
      CmdLineDialog dlg = ui.getCmdLineDialog();
      dlg.setUniqueName("kernel.cmds.AddPath-menu0"); //$NON-NLS-1$
      final ConPoint2D conPoint = new ConPoint2D(m_krnl);
      String prompt = Messages.getString("kernel.cmds.AddPath.28"); //$NON-NLS-1$
      dlg.setPrompt(prompt + (ConPoint2D.getRelCoordFlag() ? Messages.getString("kernel.cmds.AddPath.29") : "")); //$NON-NLS-1$ //$NON-NLS-2$
      dlg.enableTextInput(true);
      dlg.enableDigitize(-1);
      dlg.setChoiceChecked(dlg.addChoice("End point")); //$NON-NLS-1$
      dlg.addSeparator();
      dlg.addChoice("Segment"); //$NON-NLS-1$
      dlg.addChoice("Done"); //$NON-NLS-1$
      if (path.getPath().getSegmentCount() > 0)
         {
         // This option will be offered only if we are already drawing the path.
         dlg.addChoice("Undo segment"); //$NON-NLS-1$
         }
      dlg.addListener(new CmdLineDialog.Listener()
         {
         public void choiceSelected(int iChoice)
            {
            m_input = new Integer(iChoice);
            ui.disposeCmdLineDialog();
            }
         public void dialogAborted()
            {
            m_input = new CmdAbortedException();
            ui.disposeCmdLineDialog();
            }
         public void digitized(int x, int y, GeometryPanel gp)
            {
            m_input = new DigitizeToken(x, y, gp.getId());
            ui.disposeCmdLineDialog();
            }
         public void textEntered(String text)
            {
            m_input = new TextToken(text);
            ui.disposeCmdLineDialog();
            }
         });
      // A context menu will allow the user to switch to another segment type or to end 
      // this path component.
      addContextMenu(dlg, AddPath.MOVE, path.getPath().getSegmentCount() > 0);

      conPoint.setDigitizeCursor(true);
      conPoint.showRelativeCoordinatesAid(true);
      Point2D sp = path.getEndVertexLocation();
      LineRubberBand rb = new LineRubberBand(m_krnl, sp);
      // Process user input. 
      ui.showCmdLineDialog(dlg);
      // Stop the display of the coordinate aid.
      conPoint.setDigitizeCursor(false);
      conPoint.showRelativeCoordinatesAid(false);

      try
         {
         if (m_input instanceof Integer)
            {
            int iChoice = ((Integer)m_input).intValue();
            switch(iChoice)
               {
               case 0:
                  {
                  // This is the end point. Pass the current end vertex as the start of the line.
                  m_krnl.pushBackArguments(new CmdLineToken [] {
                     new TextToken("!" + sp.getX()),  //$NON-NLS-1$
                     new TextToken("!" + sp.getY())  //$NON-NLS-1$
                     });
                  }
                  break;
                  
               case 1:
                  return CHANGE_SEGMENT;
                  
               case 2:
                  return DONE;
                  
               case 3:
                  return UNDO_SEGMENT;
                  
               default:
                  // We should never get here.
                  System.err.println(Messages.getString("kernel.cmds.AddPath.37")); //$NON-NLS-1$
               }
            }
         else if (m_input instanceof CmdAbortedException)
            {
            throw (CmdAbortedException)m_input;
            }
         else if (m_input instanceof DigitizeToken)
            {
            // The user has made a selection with the mouse or a key stroke.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               new TextToken("!" + sp.getX()),  //$NON-NLS-1$
               new TextToken("!" + sp.getY()),  //$NON-NLS-1$
               (DigitizeToken)m_input
               });
            }
         else if (m_input instanceof TextToken)
            {
            // The user has entered text.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               new TextToken("!" + sp.getX()),  //$NON-NLS-1$
               new TextToken("!" + sp.getY()),  //$NON-NLS-1$
               (TextToken)m_input
               });
            }
         // Add the next point to the path.
         rb.close();
         Line2D lineSeg = new Line2D.Double();
         m_krnl.getConstruction().lineSeg2D(prompt, lineSeg);
         // Add a move segment to this path. Use coordinates from the line.
         path.moveTo(lineSeg.getX2(), lineSeg.getY2());
         }
      finally
         {
         // Dispose the temporary graphics.
         rb.close();
         }
      return PATH_EXTENDED;
      }

   /**
    * Adds a close segment to a path component.
    * 
    * @param path The path to which we add a segment.
    * @return Returns the next status.
    * @exception CmdAbortedException The user aborted the command.
    */
   private int addCloseSegment(ComponentPath2D path) throws CmdAbortedException
      {
      /* ---------------------------------------------------------------------------
       * Connect the last point with the start of the current sub-path.
       * --------------------------------------------------------------------------- */
      int sIndex = path.getPath().getSegmentCount();
      double[] crds = new double[8];
      for (int i = sIndex - 1; i >= 0; i--)
         {
         // Get the i-th segment.
         int sName = path.getPath().getSegmentName(i);
         int sType = path.getPath().getSegment(sName, crds);
         if (i == 0)
            {
            // This is the first segment. Add a line back to its starting point.
            path.lineTo(crds[0], crds[1]);
            break;
            }
         else if (sType == PathIterator.SEG_MOVETO)
            {
            // This is the start of a sub-path. Add a line segment which connects the last path
            // with this start point. After this computation we can leave the loop.
            path.lineTo(crds[2], crds[3]);
            break;
            }
         }
      return PATH_EXTENDED;
      }
   
   
   /**
    * Adds a line segment to a path component.
    * 
    * @param path The path to which we add a segment.
    * @return Returns the next status.
    * @exception CmdAbortedException The user aborted the command.
    */
   private int addLineSegment(ComponentPath2D path) throws CmdAbortedException
      {
      UserInterface ui = m_krnl.getUserInterface();
      Point2D sp = path.getEndVertexLocation();
      LineRubberBand rb = new LineRubberBand(m_krnl, sp);
      // Follow the current orthogonal mode and show its indicator if enabled.
      rb.setOrthogonalMode(ConLineSeg2D.isOrthogonalMode());
      final OrthoConstraintIndicator orthoIndicator = new OrthoConstraintIndicator(sp.getX(), sp.getY(), 0.0);
      if (ConLineSeg2D.isOrthogonalMode())
         {orthoIndicator.addToAllPanels();}

      CmdLineDialog dlg = ui.getCmdLineDialog();
      // Set a unique name in order to allow storing its screen size.
      dlg.setUniqueName("kernel.cmds.AddPath-menu1"); //$NON-NLS-1$
      final ConPoint2D conPoint = new ConPoint2D(m_krnl);
      String prompt = Messages.getString("kernel.cmds.AddPath.43"); //$NON-NLS-1$
      dlg.setPrompt(prompt + (ConPoint2D.getRelCoordFlag() ? Messages.getString("kernel.cmds.AddPath.44") : "")); //$NON-NLS-1$ //$NON-NLS-2$
      dlg.enableTextInput(true);
      dlg.enableDigitize(-1);
      dlg.setChoiceChecked(dlg.addChoice("End point")); //$NON-NLS-1$
      dlg.addSeparator();
      dlg.addChoice("Segment"); //$NON-NLS-1$
      dlg.addChoice("Done"); //$NON-NLS-1$
      if (path.getPath().getSegmentCount() > 0)
         {
         // This option will be offered only if we are already drawing the path.
         dlg.addChoice("Undo segment"); //$NON-NLS-1$
         }
      dlg.addListener(new CmdLineDialog.Listener()
         {
         public void choiceSelected(int iChoice)
            {
            m_input = new Integer(iChoice);
            ui.disposeCmdLineDialog();
            }
         public void dialogAborted()
            {
            m_input = new CmdAbortedException();
            ui.disposeCmdLineDialog();
            }
         public void digitized(int x, int y, GeometryPanel gp)
            {
            m_input = new DigitizeToken(x, y, gp.getId());
            ui.disposeCmdLineDialog();
            }
         public void textEntered(String text)
            {
            m_input = new TextToken(text);
            ui.disposeCmdLineDialog();
            }
         public void interruptStarts(String argList)
            {
            // Disable the coordinate aid while interrupted.
            conPoint.setDigitizeCursor(false);
            conPoint.showRelativeCoordinatesAid(false);
            }
         public void interruptEnds()
            {
            conPoint.setDigitizeCursor(true);
            conPoint.showRelativeCoordinatesAid(true);
            rb.setOrthogonalMode(ConLineSeg2D.isOrthogonalMode());
            if (ConLineSeg2D.isOrthogonalMode())
               {orthoIndicator.addToAllPanels();}
            else
               {orthoIndicator.removeFromAllPanels();}
            }
         });
      // A context menu will allow the user to switch to another segment type or to end 
      // this path component.
      addContextMenu(dlg, AddPath.LINE, path.getPath().getSegmentCount() > 0);
      
      conPoint.setDigitizeCursor(true);
      conPoint.showRelativeCoordinatesAid(true);
      // Process user input. 
      ui.showCmdLineDialog(dlg);
      // Stop the display of the coordinate aid.
      conPoint.setDigitizeCursor(false);
      conPoint.showRelativeCoordinatesAid(false);
      try
         {
         if (m_input instanceof Integer)
            {
            int iChoice = ((Integer)m_input).intValue();
            switch(iChoice)
               {
               case 0:
                  {
                  // This is the end point. Pass the current end vertex as the start of the line.
                  m_krnl.pushBackArguments(new CmdLineToken [] {
                     new TextToken("!" + sp.getX()),  //$NON-NLS-1$
                     new TextToken("!" + sp.getY())  //$NON-NLS-1$
                     });
                  }
                  break;
                  
               case 1:
                  return CHANGE_SEGMENT;
                  
               case 2:
                  return DONE;
                  
               case 3:
                  return UNDO_SEGMENT;
                  
               default:
                  // We should never get here.
                  System.err.println(Messages.getString("kernel.cmds.AddPath.52")); //$NON-NLS-1$
               }
            }
         else if (m_input instanceof CmdAbortedException)
            {
            throw (CmdAbortedException)m_input;
            }
         else if (m_input instanceof DigitizeToken)
            {
            // The user has made a selection with the mouse or a key stroke.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               new TextToken("!" + sp.getX()),  //$NON-NLS-1$
               new TextToken("!" + sp.getY()),  //$NON-NLS-1$
               (DigitizeToken)m_input
               });
            }
         else if (m_input instanceof TextToken)
            {
            // The user has entered text.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               new TextToken("!" + sp.getX()),  //$NON-NLS-1$
               new TextToken("!" + sp.getY()),  //$NON-NLS-1$
               (TextToken)m_input
               });
            }
         // Add the next point to the path.
         rb.close();
         Line2D lineSeg = new Line2D.Double();
         m_krnl.getConstruction().lineSeg2D(prompt, lineSeg);
         path.lineTo(lineSeg.getX2(), lineSeg.getY2());
         }
      finally
         {
         // Dispose the temporary graphics.
         rb.close();
         orthoIndicator.removeFromAllPanels();
         }
      return PATH_EXTENDED;
      }

   /**
    * Adds a qudaratic bezier segment to a path component.
    * 
    * @param path The path to which we add a segment.
    * @return Returns the next status.
    * @exception CmdAbortedException The user aborted the command.
    */
   private int addQuadraticSegment(ComponentPath2D path) throws CmdAbortedException
      {
      UserInterface ui = m_krnl.getUserInterface();

      CmdLineDialog dlg = ui.getCmdLineDialog();
      // Set a unique name in order to allow storing its screen size.
      dlg.setUniqueName("kernel.cmds.AddPath-menu2"); //$NON-NLS-1$
      final ConPoint2D conPoint = new ConPoint2D(m_krnl);
      String prompt = Messages.getString("kernel.cmds.AddPath.58"); //$NON-NLS-1$
      dlg.setPrompt(prompt + (ConPoint2D.getRelCoordFlag() ? Messages.getString("kernel.cmds.AddPath.59") : "")); //$NON-NLS-1$ //$NON-NLS-2$
      dlg.enableTextInput(true);
      dlg.enableDigitize(-1);
      dlg.setChoiceChecked(dlg.addChoice("End point")); //$NON-NLS-1$
      dlg.addSeparator();
      dlg.addChoice("Segment"); //$NON-NLS-1$
      dlg.addChoice("Done"); //$NON-NLS-1$
      if (path.getPath().getSegmentCount() > 0)
         {
         // This option will be offered only if we are already drawing the path.
         dlg.addChoice("Undo segment"); //$NON-NLS-1$
         }

      dlg.addListener(new CmdLineDialog.Listener()
         {
         public void choiceSelected(int iChoice)
            {
            m_input = new Integer(iChoice);
            ui.disposeCmdLineDialog();
            }
         public void dialogAborted()
            {
            m_input = new CmdAbortedException();
            ui.disposeCmdLineDialog();
            }
         public void digitized(int x, int y, GeometryPanel gp)
            {
            m_input = new DigitizeToken(x, y, gp.getId());
            ui.disposeCmdLineDialog();
            }
         public void textEntered(String text)
            {
            m_input = new TextToken(text);
            ui.disposeCmdLineDialog();
            }
         public void interruptStarts(String argList)
            {
            // Disable the coordinate aid while interrupted.
            conPoint.setDigitizeCursor(false);
            conPoint.showRelativeCoordinatesAid(false);
            }
         public void interruptEnds()
            {
            conPoint.setDigitizeCursor(true);
            conPoint.showRelativeCoordinatesAid(true);
            }
         });
      // A context menu will allow the user to switch to another segment type or to end 
      // this path component.
      addContextMenu(dlg, AddPath.QUAD, path.getPath().getSegmentCount() > 0);
      conPoint.setDigitizeCursor(true);
      conPoint.showRelativeCoordinatesAid(true);

      Point2D sp = path.getEndVertexLocation();
      QuadCurveRubberBand rb = new QuadCurveRubberBand(m_krnl, sp);
      // Process user input. 
      ui.showCmdLineDialog(dlg);
      // Stop the display of the coordinate aid.
      conPoint.setDigitizeCursor(false);
      conPoint.showRelativeCoordinatesAid(false);
      try
         {
         if (m_input instanceof Integer)
            {
            int iChoice = ((Integer)m_input).intValue();
            switch(iChoice)
               {
               case 0:
                  // This is the end point.
                  break;
                  
               case 1:
                  return CHANGE_SEGMENT;
                  
               case 2:
                  return DONE;
                  
               case 3:
                  return UNDO_SEGMENT;
                  
               default:
                  // We should never get here.
                  System.err.println(Messages.getString("kernel.cmds.AddPath.65")); //$NON-NLS-1$
               }
            }
         else if (m_input instanceof CmdAbortedException)
            {
            throw (CmdAbortedException)m_input;
            }
         else if (m_input instanceof DigitizeToken)
            {
            // The user has made a selection with the mouse or a key stroke.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               (DigitizeToken)m_input
               });
            }
         else if (m_input instanceof TextToken)
            {
            // The user has entered text.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               (TextToken)m_input
               });
            }
         Point2D ep = new Point2D.Double();
         m_krnl.getConstruction().point2D(Messages.getString("kernel.cmds.AddPath.66"), ep); //$NON-NLS-1$
         rb.setP3(ep);
         if (ConPoint2D.getRelCoordFlag())
            {ConPoint2D.setRelCoord(sp);}
         Point2D ctrl = new Point2D.Double();
         m_krnl.getConstruction().point2D(Messages.getString("kernel.cmds.AddPath.67"), ctrl); //$NON-NLS-1$
         rb.close();
         path.quadTo(ctrl.getX(), ctrl.getY(), ep.getX(), ep.getY());
         }
      finally
         {
         // Dispose the temporary graphics.
         rb.close();
         }
      return PATH_EXTENDED;
      }

   /**
    * Adds a 3order Bezier segment to a path component.
    * 
    * @param path The path to which we add a segment.
    * @return Returns the next status.
    * @exception CmdAbortedException The user aborted the command.
    */
   private int addCubicSegment(ComponentPath2D path) throws CmdAbortedException
      {
      UserInterface ui = m_krnl.getUserInterface();

      CmdLineDialog dlg = ui.getCmdLineDialog();
      // Set a unique name in order to allow storing its screen size.
      dlg.setUniqueName("kernel.cmds.AddPath-menu3"); //$NON-NLS-1$
      final ConPoint2D conPoint = new ConPoint2D(m_krnl);
      String prompt = Messages.getString("kernel.cmds.AddPath.69"); //$NON-NLS-1$
      dlg.setPrompt(prompt + (ConPoint2D.getRelCoordFlag() ? Messages.getString("kernel.cmds.AddPath.70") : "")); //$NON-NLS-1$ //$NON-NLS-2$
      dlg.enableTextInput(true);
      dlg.enableDigitize(-1);
      dlg.setChoiceChecked(dlg.addChoice("End point")); //$NON-NLS-1$
      dlg.addSeparator();
      dlg.addChoice("Segment"); //$NON-NLS-1$
      dlg.addChoice("Done"); //$NON-NLS-1$
      if (path.getPath().getSegmentCount() > 0)
         {
         // This option will be offered only if we are already drawing the path.
         dlg.addChoice("Undo segment"); //$NON-NLS-1$
         }
      dlg.addListener(new CmdLineDialog.Listener()
         {
         public void choiceSelected(int iChoice)
            {
            m_input = new Integer(iChoice);
            ui.disposeCmdLineDialog();
            }
         public void dialogAborted()
            {
            m_input = new CmdAbortedException();
            ui.disposeCmdLineDialog();
            }
         public void digitized(int x, int y, GeometryPanel gp)
            {
            m_input = new DigitizeToken(x, y, gp.getId());
            ui.disposeCmdLineDialog();
            }
         public void textEntered(String text)
            {
            m_input = new TextToken(text);
            ui.disposeCmdLineDialog();
            }
         public void interruptStarts(String argList)
            {
            // Disable the coordinate aid while interrupted.
            conPoint.setDigitizeCursor(false);
            conPoint.showRelativeCoordinatesAid(false);
            }
         public void interruptEnds()
            {
            conPoint.setDigitizeCursor(true);
            conPoint.showRelativeCoordinatesAid(true);
            }
         });
      // A context menu will allow the user to switch to another segment type or to end 
      // this path component.
      addContextMenu(dlg, AddPath.CUBIC, path.getPath().getSegmentCount() > 0);
      
      conPoint.setDigitizeCursor(true);
      conPoint.showRelativeCoordinatesAid(true);
      Point2D sp = path.getEndVertexLocation();
      CubicCurveRubberBand rb = new CubicCurveRubberBand(m_krnl, sp);
      // Process user input. 
      ui.showCmdLineDialog(dlg);
      // Stop the display of the coordinate aid.
      conPoint.setDigitizeCursor(false);
      conPoint.showRelativeCoordinatesAid(false);
      try
         {
         if (m_input instanceof Integer)
            {
            int iChoice = ((Integer)m_input).intValue();
            switch(iChoice)
               {
               case 0:
                  // This is the end point.
                  break;
                  
               case 1:
                  return CHANGE_SEGMENT;
                  
               case 2:
                  return DONE;
                  
               case 3:
                  return UNDO_SEGMENT;
                  
               default:
                  // We should never get here.
                  System.err.println(Messages.getString("kernel.cmds.AddPath.76")); //$NON-NLS-1$
               }
            }
         else if (m_input instanceof CmdAbortedException)
            {
            throw (CmdAbortedException)m_input;
            }
         else if (m_input instanceof DigitizeToken)
            {
            // The user has made a selection with the mouse or a key stroke.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               (DigitizeToken)m_input
               });
            }
         else if (m_input instanceof TextToken)
            {
            // The user has entered text.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               (TextToken)m_input
               });
            }
         Point2D ep = new Point2D.Double();
         m_krnl.getConstruction().point2D(Messages.getString("kernel.cmds.AddPath.77"), ep); //$NON-NLS-1$
         rb.setP4(ep);
         if (ConPoint2D.getRelCoordFlag())
            {ConPoint2D.setRelCoord(sp);}
         Point2D ctrl1 = new Point2D.Double();
         m_krnl.getConstruction().point2D(Messages.getString("kernel.cmds.AddPath.78"), ctrl1); //$NON-NLS-1$
         rb.setP2(ctrl1);
         if (ConPoint2D.getRelCoordFlag())
            {ConPoint2D.setRelCoord(sp);}
         Point2D ctrl2 = new Point2D.Double();
         m_krnl.getConstruction().point2D(Messages.getString("kernel.cmds.AddPath.79"), ctrl2); //$NON-NLS-1$
         rb.close();
         path.cubicTo(ctrl1.getX(), ctrl1.getY(), ctrl2.getX(), ctrl2.getY(), 
               ep.getX(), ep.getY());
         }
      finally
         {
         // Dispose the temporary graphics.
         rb.close();
         }
      return PATH_EXTENDED;
      }

   /**
    * Adds an arc segment to a path component.
    * 
    * @param path The path to which we add a segment.
    * @return Returns the next status.
    * @exception CmdAbortedException The user aborted the command.
    */
   private int addArcSegment(ComponentPath2D path) throws CmdAbortedException
      {
      UserInterface ui = m_krnl.getUserInterface();

      CmdLineDialog dlg = ui.getCmdLineDialog();
      // Set a unique name in order to allow storing its screen size.
      dlg.setUniqueName("kernel.cmds.AddPath-menu4"); //$NON-NLS-1$
      final ConPoint2D conPoint = new ConPoint2D(m_krnl);
      String prompt = Messages.getString("kernel.cmds.AddPath.81"); //$NON-NLS-1$
      dlg.setPrompt(prompt + (ConPoint2D.getRelCoordFlag() ? Messages.getString("kernel.cmds.AddPath.82") : "")); //$NON-NLS-1$ //$NON-NLS-2$
      dlg.enableTextInput(true);
      dlg.enableDigitize(-1);
      dlg.setChoiceChecked(dlg.addChoice("End point")); //$NON-NLS-1$
      dlg.addChoice("Center point"); //$NON-NLS-1$
      dlg.addSeparator();
      dlg.addChoice("Segment"); //$NON-NLS-1$
      dlg.addChoice("Done"); //$NON-NLS-1$
      if (path.getPath().getSegmentCount() > 0)
         {
         // This option will be offered only if we are already drawing the path.
         dlg.addChoice("Undo segment"); //$NON-NLS-1$
         }
      dlg.addListener(new CmdLineDialog.Listener()
         {
         public void choiceSelected(int iChoice)
            {
            m_input = new Integer(iChoice);
            ui.disposeCmdLineDialog();
            }
         public void dialogAborted()
            {
            m_input = new CmdAbortedException();
            ui.disposeCmdLineDialog();
            }
         public void digitized(int x, int y, GeometryPanel gp)
            {
            m_input = new DigitizeToken(x, y, gp.getId());
            ui.disposeCmdLineDialog();
            }
         public void textEntered(String text)
            {
            m_input = new TextToken(text);
            ui.disposeCmdLineDialog();
            }
         public void interruptStarts(String argList)
            {
            // Disable the coordinate aid while interrupted.
            conPoint.setDigitizeCursor(false);
            conPoint.showRelativeCoordinatesAid(false);
            }
         public void interruptEnds()
            {
            conPoint.setDigitizeCursor(true);
            conPoint.showRelativeCoordinatesAid(true);
            }
         });
      // A context menu will allow the user to switch to another segment type or to end 
      // this path component.
      addContextMenu(dlg, AddPath.ARC, path.getPath().getSegmentCount() > 0);

      conPoint.setDigitizeCursor(true);
      conPoint.showRelativeCoordinatesAid(true);

      Point2D sp = path.getEndVertexLocation();
      // Add a rubber band.
      LineRubberBand rb = new LineRubberBand(m_krnl, sp);
      // Process user input. 
      ui.showCmdLineDialog(dlg);
      // Stop the display of the coordinate aid.
      conPoint.setDigitizeCursor(false);
      conPoint.showRelativeCoordinatesAid(false);
      try
         {
         if (m_input instanceof Integer)
            {
            int iChoice = ((Integer)m_input).intValue();
            switch(iChoice)
               {
               case 0:
                  // This is the end point.
                  m_krnl.pushBackArguments(new CmdLineToken [] {
                     new MenuItemToken("Circumference"),  //$NON-NLS-1$
                     new TextToken("!" + sp.getX()),  //$NON-NLS-1$
                     new TextToken("!" + sp.getY())  //$NON-NLS-1$
                     });
                  break;
                  
               case 1:
                  {
                  // The user has selected 'center point'.
                  Point2D center = new Point2D.Double();
                  m_krnl.getConstruction().point2D(Messages.getString("kernel.cmds.AddPath.92"), center); //$NON-NLS-1$
                  m_krnl.pushBackArguments(new CmdLineToken [] {
                     // Use the 'circle and angle' mode.
                     new MenuItemToken("Circle and angles"),  //$NON-NLS-1$
                     new TextToken("!" + center.getX()),  //$NON-NLS-1$
                     new TextToken("!" + center.getY()),  //$NON-NLS-1$
                     new MenuItemToken("Circumference"),  //$NON-NLS-1$
                     new TextToken("!" + sp.getX()),  //$NON-NLS-1$
                     new TextToken("!" + sp.getY())  //$NON-NLS-1$
                     });
                  }
                  break;
                  
               case 2:
                  return CHANGE_SEGMENT;
                  
               case 3:
                  return DONE;
                  
               case 4:
                  return UNDO_SEGMENT;
                  
               default:
                  // We should never get here.
                  System.err.println(Messages.getString("kernel.cmds.AddPath.99")); //$NON-NLS-1$
               }
            }
         else if (m_input instanceof CmdAbortedException)
            {
            throw (CmdAbortedException)m_input;
            }
         else if (m_input instanceof DigitizeToken)
            {
            // The user has made a selection with the mouse or a key stroke.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               // Use the circumference mode.
               new MenuItemToken("Circumference"),  //$NON-NLS-1$
               new TextToken("!" + sp.getX()),  //$NON-NLS-1$
               new TextToken("!" + sp.getY()),  //$NON-NLS-1$
               (DigitizeToken)m_input
               });
            }
         else if (m_input instanceof TextToken)
            {
            // The user has entered text.
            m_krnl.pushBackArguments(new CmdLineToken [] {
               // Use the circumference mode.
               new MenuItemToken("Circumference"),  //$NON-NLS-1$
               new TextToken("!" + sp.getX()),  //$NON-NLS-1$
               new TextToken("!" + sp.getY()),  //$NON-NLS-1$
               (TextToken)m_input
               });
            }
         rb.close();
         Arc2D arc = new Arc2D.Double();
         m_krnl.getConstruction().arc2D(prompt, arc);
         if (Geo2D.isNull(arc))
            {
            System.err.println(Messages.getString("kernel.cmds.AddPath.106")); //$NON-NLS-1$
            return PATH_EXTENDED;
            }
         // Compute the arc's middle point, which is passed as the intermediate point.
         double angle = -Math.toRadians(arc.getAngleStart() + 0.5 * arc.getAngleExtent());
         double radius = 0.5 * arc.getWidth();
         Vector2D ap = new Vector2D(angle);
         ap.scaleBy(radius);
         ap.add(arc.getCenterX(), arc.getCenterY());
         Point2D ep = arc.getEndPoint();
         path.arcTo(ap.getX(), ap.getY(), ep.getX(), ep.getY());
         }
      finally
         {
         // Dispose the temporary graphics.
         rb.close();
         }
      return PATH_EXTENDED;
      }

   /**
    * Shows a dialog that allows the user to choose the type of a new segment.
    * 
    * @return Returns the result, i.e. one of the valid segment types.
    * @exception CmdAbortedException The user aborted the command.
    */
   private int showSegmentDialog() throws CmdAbortedException
      {
      UserInterface ui = m_krnl.getUserInterface();
      CmdLineDialog dlg = ui.getCmdLineDialog();
      dlg.setUniqueName("kernel.cmds.AddPath-menu5"); //$NON-NLS-1$
      dlg.setPrompt(Messages.getString("kernel.cmds.AddPath.108")); //$NON-NLS-1$
      dlg.enableTextInput(false);
      dlg.addChoice("Move"); //$NON-NLS-1$
      dlg.setChoiceHints(0, Messages.getString("kernel.cmds.AddPath.110")); //$NON-NLS-1$
      dlg.addSeparator();
      dlg.addChoice("Line"); //$NON-NLS-1$
      dlg.setChoiceHints(1, Messages.getString("kernel.cmds.AddPath.112")); //$NON-NLS-1$
      dlg.addChoice("Quad"); //$NON-NLS-1$
      dlg.setChoiceHints(2, Messages.getString("kernel.cmds.AddPath.114")); //$NON-NLS-1$
      dlg.addChoice("Cubic"); //$NON-NLS-1$
      dlg.setChoiceHints(3, Messages.getString("kernel.cmds.AddPath.116")); //$NON-NLS-1$
      dlg.addChoice("Arc"); //$NON-NLS-1$
      dlg.setChoiceHints(4, Messages.getString("kernel.cmds.AddPath.118")); //$NON-NLS-1$
      dlg.addSeparator();
      dlg.addChoice("Close"); //$NON-NLS-1$
      dlg.setChoiceHints(5, Messages.getString("kernel.cmds.AddPath.120")); //$NON-NLS-1$
      dlg.addListener(new CmdLineDialog.Listener()
         {
         public void choiceSelected(int iChoice)
            {
            m_input = new Integer(iChoice);
            ui.disposeCmdLineDialog();
            }
         public void dialogAborted()
            {
            m_input = new CmdAbortedException();
            ui.disposeCmdLineDialog();
            }
         });
      // Process user input. 
      ui.showCmdLineDialog(dlg);

      if (m_input instanceof CmdAbortedException)
         {
         throw (CmdAbortedException)m_input;
         }
      return ((Integer)m_input).intValue();
      }
   }
