package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.ComponentPath2D;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.lang.Messages;
import cib.util.CoordSpace;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;
import cib.util.geo.NullVectorException;
import cib.util.geo.Vector2D;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
  * Creates lines parallel to existing lines.
  *
  */
public class Offset implements Cmd { 

  // Member data.
  /** The offset distance.*/
  private static double s_offsetDist = -1.0;
  /** The path of this operation.*/
  private ComponentPath2D m_offsetPath = null;
  /** User response.*/
  private transient Object m_input = null;
  
  /**
    * Gets if the command can be executed.
    * 
    * @return {@code true} if the command can be executed, {@code false} otherwise.
    */
  public static boolean isDoable() {
    // True as soon as one selected component is a CtrlSegments. offset() ignores the other
    // selected components.
    Kernel krnl = Kernel.getInstance();
    Database db = krnl.getDatabase();
    Set<Component> selSet = db.getSelectSet();
    for (Component comp : selSet) {
      if (comp instanceof CtrlSegments) {
        return true;
      }
    }
    return false;
  }

  /**
    * Executes the command.
    * 
    * @param context the command context 
    * @exception CmdAbortedException if the command was interrupted
    */
  public void doCmd(Object context) throws CmdAbortedException {
    
    Kernel krnl = (Kernel)context;
    UserInterface ui = krnl.getUserInterface();
    
    // Without a CtrlSegments in the selection nothing is created, and changesState stays false.
    if (!isDoable()) {
      System.err.println(Messages.getString("ext.mod.Offset.0")); //$NON-NLS-1$
      return;
    }
    // s_offsetDist is static, so the last distance carries over between runs. In drag mode 2 the
    // stored preference distance replaces it.
    if (DragPreferences.getDragMode() == 2) {
      s_offsetDist = DragPreferences.getOffsetDistance();
    }
      
    // Get the drag type and repeat the menu until digitized path or exit.
    while (true) {
      // Build the menu.
      CmdLineDialog dlg = ui.getCmdLineDialog();
      dlg.setUniqueName("ext.mod.Offset-menu0"); //$NON-NLS-1$
      final ConPoint2D conPoint = new ConPoint2D(krnl);
      dlg.setPrompt(Messages.getString("ext.mod.Offset.1")); //$NON-NLS-1$
      dlg.enableTextInput(true);
      dlg.enableDigitize(-1);
      int i;
      CoordSpace cs = CoordSpace.getCoordSpace();
      double mmPerNU = cs.getMillimetersPerNaturalUnit();
      // Presets are compared in whole millimetres. With mmPerNU 10, a distance of 11.5 units
      // rounds to 115 and checks the "115" choice. The -1.0 through-point marker gives a negative
      // value and checks "Through point".
      long offsetInMM = Math.round(s_offsetDist*mmPerNU);
      i = dlg.addChoice("Through point"); //$NON-NLS-1$
      if (offsetInMM < Geo2D.getEps()) {
        dlg.setChoiceChecked(i);
      }
      dlg.setChoiceHints(i, Messages.getString("ext.mod.Offset.3")); //$NON-NLS-1$
      i = dlg.addChoice("115"); //$NON-NLS-1$
      if (offsetInMM == 115) {
        dlg.setChoiceChecked(i);
      }
      dlg.setChoiceHints
        (i, Messages.getString("ext.mod.Offset.5")+ //$NON-NLS-1$
                                 Geo2D.formatCoordinate(115.0/mmPerNU));
      i = dlg.addChoice("175"); //$NON-NLS-1$
      if (offsetInMM == 175) {
        dlg.setChoiceChecked(i);
      }
      dlg.setChoiceHints
        (i, Messages.getString("ext.mod.Offset.7")+ //$NON-NLS-1$
                                 Geo2D.formatCoordinate(175.0/mmPerNU));
      i = dlg.addChoice("240"); //$NON-NLS-1$
      if (offsetInMM == 240) {
        dlg.setChoiceChecked(i);
      }
      dlg.setChoiceHints
        (i, Messages.getString("ext.mod.Offset.9")+ //$NON-NLS-1$
                                 Geo2D.formatCoordinate(240.0/mmPerNU));
      i = dlg.addChoice("300"); //$NON-NLS-1$
      if (offsetInMM == 300) {
        dlg.setChoiceChecked(i);
      }
      dlg.setChoiceHints
        (i, Messages.getString("ext.mod.Offset.11")+ //$NON-NLS-1$
                                 Geo2D.formatCoordinate(300.0/mmPerNU));
      i = dlg.addChoice("365"); //$NON-NLS-1$
      if (offsetInMM == 365) {
        dlg.setChoiceChecked(i);
      }
      dlg.setChoiceHints
        (i, Messages.getString("ext.mod.Offset.13")+ //$NON-NLS-1$
                                 Geo2D.formatCoordinate(365.0/mmPerNU));
      i = dlg.addChoice("Distance"); //$NON-NLS-1$
      // These checks rely on the presets taking choice indices 0 to 5 in the order added. If none
      // matched, "Distance" is checked and its hint shows the current value.
      if (dlg.isChoiceChecked(0) || dlg.isChoiceChecked(1) || dlg.isChoiceChecked(2) ||
          dlg.isChoiceChecked(3) || dlg.isChoiceChecked(4) || dlg.isChoiceChecked(5)) {
        dlg.setChoiceHints
          (i, Messages.getString("ext.mod.Offset.16")); //$NON-NLS-1$
      } else {
        dlg.setChoiceChecked(i);
        dlg.setChoiceHints
          (i, Messages.getString("ext.mod.Offset.15")+ //$NON-NLS-1$
                                   Geo2D.formatCoordinate(s_offsetDist));
      }
      dlg.addSeparator();
      // Handled as index 7 in the switch below, right after the Distance choice at 6.
      dlg.addChoice("Placement"); //$NON-NLS-1$
      // Every callback stores its result in m_input and then disposes the dialog. The code after
      // showCmdLineDialog reads m_input to decide whether to loop, offset or abort.
      dlg.addListener(new CmdLineDialog.Listener() {
        boolean m_prefsInterrupting = false;
        public void choiceSelected(int iChoice) {
          m_input = new Integer(iChoice);
          ui.disposeCmdLineDialog();
        }
        public void dialogAborted() {
          m_input = new CmdAbortedException();
          ui.disposeCmdLineDialog();
        }
        public void digitized(int x, int y, GeometryPanel gp) {
          m_input = new DigitizeToken(x, y, gp.getId());
          ui.disposeCmdLineDialog();
        }
        public void textEntered(String text) {
          m_input = new TextToken(text);
          ui.disposeCmdLineDialog();
        }
        public void interruptStarts(String argList) {
          conPoint.setDigitizeCursor(false);
          m_prefsInterrupting = argList.startsWith("prefs"); //$NON-NLS-1$
        }
        public void interruptEnds() {
          conPoint.setDigitizeCursor(true);
          // A preferences interrupt ends the dialog with -1, so the loop rereads DragPreferences
          // and rebuilds the menu with any changed distance.
          if (m_prefsInterrupting) {
            m_input = new Integer(-1);
            ui.disposeCmdLineDialog();
          }
        }
      });
      conPoint.setDigitizeCursor(true);
      ui.showCmdLineDialog(dlg);
      conPoint.setDigitizeCursor(false);
      
      // Process the user's input.
      if (m_input instanceof Integer) {
        int iChoice = ((Integer)m_input).intValue();
        switch (iChoice) {
          case -1:
            if (DragPreferences.getDragMode() == 2) {
              s_offsetDist = DragPreferences.getOffsetDistance();
            }
            break;
          case 0:
            s_offsetDist = -1.0;
            break;
          case 1:
            // Presets are millimetres converted to natural units, e.g. 115 mm at 10 mm per unit
            // gives 11.5.
            s_offsetDist = 115.0/mmPerNU;
            break;
          case 2:
            s_offsetDist = 175.0/mmPerNU;
            break;
          case 3:
            s_offsetDist = 240.0/mmPerNU;
            break;
          case 4:
            s_offsetDist = 300.0/mmPerNU;
            break;
          case 5:
            s_offsetDist = 365.0/mmPerNU;
            break;
          case 6:
            s_offsetDist = krnl.getConstruction().distance2D(Messages.getString("ext.mod.Offset.19")); //$NON-NLS-1$
            break;
          case 7:
            offset();
            return;
          default:
            System.err.println(Messages.getString("ext.mod.Offset.20")); //$NON-NLS-1$
            break;
        }
        // Every choice that keeps the loop going, including -1 and unknown indices, stores mode 2
        // and the current distance as preferences. Choice 0 stores the -1.0 marker.
        DragPreferences.setDragMode(2);
        DragPreferences.setOffsetDistance(s_offsetDist);
      } else if (m_input instanceof CmdAbortedException) {
        // Aborting leaves m_offsetPath null, so changesState reports false.
        throw (CmdAbortedException)m_input;
      } else if (m_input instanceof DigitizeToken) {
        // The digitized point is pushed back so krnl.readPoint in offset() consumes it as the
        // through point instead of prompting again.
        krnl.pushBackArguments(new CmdLineToken[] {(DigitizeToken)m_input});
        offset();
        return;
      } else if (m_input instanceof TextToken) {
        // Typed text is a distance in natural units, without millimetre conversion, and unlike
        // menu choices it is not written to DragPreferences. Unparsable text keeps the previous
        // distance, and the menu is shown again.
        try {
          s_offsetDist = Double.parseDouble(((TextToken)m_input).toString());
        } catch (NumberFormatException e) {
          System.err.println(Messages.getString("ext.mod.Offset.21")); //$NON-NLS-1$
        }
      }
    }
  }
  
  /**
    * Undoes the command.
    * 
    * @param context the command context 
    */
  public void undoCmd(Object context) {
    Kernel krnl = (Kernel)context;
    Database db = krnl.getDatabase();
    Set<Component> cmpSet = db.getComponentSet();
    cmpSet.remove(m_offsetPath);
  }
  
  /**
    * Redoes the command.
    * 
    * @param context the command context 
    */
  public void redoCmd(Object context) {
    Kernel krnl = (Kernel)context;
    Database db = krnl.getDatabase();
    Set<Component> cmpSet = db.getComponentSet();
    cmpSet.add(m_offsetPath);
  }
  
  /**
    * Gets if this command changes the state of the application.
    *
    * @return {@code true} if this command changes the state of the application,
    * {@code false} otherwise
    */
  public boolean changesState() {
    if (m_offsetPath != null) {
      return true;
    }
    return false;
  }

  /**
    * Gets if this command is undoable.
    *
    * @return {@code true} if this command is undoable
    */
  public boolean isUndoable() {
    return true;
  }

  /**
    * Gets the name of this command.
    * 
    * @return the name of this command (displayed in log files or menus)
    */
  public String toString() {
    return Messages.getString("ext.mod.Offset.22"); //$NON-NLS-1$
  }
  
  /**
    * Does the real offsetting job after asking for a path to offset through the given point.
    *
    * @exception CmdAbortedException if the commamd was interrupted
    */
  private void offset() throws CmdAbortedException {
    
    Kernel krnl = Kernel.getInstance();
    Database db = krnl.getDatabase();
    Set<Component> cmpSet = db.getComponentSet();
    Set<Component> selSet = db.getSelectSet();
    
    // Get the point to offset through.
    Point2D pnt = krnl.readPoint(Messages.getString("ext.mod.Offset.23")); //$NON-NLS-1$
    
    // Get the selected segment nearest to the picked point.
    double nearestDist = Double.POSITIVE_INFINITY;
    Component nearestComp = null;
    int nearestSegName = -1;
    int nearestSubCurveSegName = -1;
    int currentSubCurveSegName = -1;
    // Eight values hold the largest segment, a cubic with four points.
    double crds[] = new double[8];
    Point2D endPnt = null;
    for (Component comp : selSet) {
      if (!(comp instanceof CtrlSegments)) {
        continue;
      }
      CtrlSegments ctrlSegments = (CtrlSegments)comp;
      for (NamedListIterator<Point2D> pit = comp.controlPointIterator(); pit.hasNext(); ) {
        pit.next();
        int name = pit.previousName();
        int type = ctrlSegments.getCtrlType(name);
        // Control points whose type has none of the 0xfc bits set are skipped, here and in the
        // offset walk below.
        if ((type & 0xfc) == 0) {
          continue;
        }
        if (currentSubCurveSegName == -1) {
          currentSubCurveSegName = name;
        }
        double dist;
        Point2D sp = new Point2D.Double();
        Point2D ep = new Point2D.Double();
        switch (type) {
          case CtrlSegments.LINE:
            ctrlSegments.getSegmentCrds(name, crds);
            sp.setLocation(crds[0], crds[1]);
            ep.setLocation(crds[2], crds[3]);
            Line2D line = new Line2D.Double(crds[0],crds[1],crds[2],crds[3]);
            dist = Geo2D.distance(pnt, line);
            break;
          case CtrlSegments.QUAD:
            ctrlSegments.getSegmentCrds(name, crds);
            sp.setLocation(crds[0], crds[1]);
            ep.setLocation(crds[4], crds[5]);
            QuadCurve2D quad = new QuadCurve2D.Double(crds[0],crds[1],
                                                      crds[2],crds[3],
                                                      crds[4],crds[5]);
            dist = Geo2D.distance(pnt, quad);
            break;
          case CtrlSegments.CUBIC:
            ctrlSegments.getSegmentCrds(name, crds);
            sp.setLocation(crds[0], crds[1]);
            ep.setLocation(crds[6], crds[7]);
            CubicCurve2D cubic = new CubicCurve2D.Double(crds[0],crds[1],
                                                         crds[2],crds[3],
                                                         crds[4],crds[5],
                                                         crds[6],crds[7]);
            dist = Geo2D.distance(pnt, cubic);
            break;
          case CtrlSegments.ARC:
            ctrlSegments.getSegmentCrds(name, crds);
            sp.setLocation(crds[0], crds[1]);
            ep.setLocation(crds[4], crds[5]);
            Point2D ap = new Point2D.Double(crds[2],crds[3]);
            Arc2D arc = Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());
            dist = (arc != null) ? Geo2D.distance(pnt, arc) : 
                                   Geo2D.distance(pnt, new Line2D.Double(sp,ep));
            break;
          default:
            continue;
        }
        // Check for a continuous sub curve.
        if (endPnt == null) {
          endPnt = new Point2D.Double();
        } else if (!Geo2D.equality(sp, endPnt)) {
          currentSubCurveSegName = name;
        }
        endPnt.setLocation(ep);
        // Strict comparison keeps the earliest segment on ties.
        if (dist < nearestDist) {
          nearestDist = dist;
          nearestComp = comp;
          nearestSegName = name; 
          nearestSubCurveSegName = currentSubCurveSegName;
        }
      }
    }
    // m_offsetPath stays null here, so changesState reports false.
    if ((nearestComp == null) || (nearestSegName == -1)) {
      System.err.println(Messages.getString("ext.mod.Offset.24")); //$NON-NLS-1$
      return;
    }
    
    // Get the offset distance.
    CtrlSegments ctrlSegs = (CtrlSegments)nearestComp;
    // The side and size of the offset are measured against the chord from start to end point for
    // lines, quads and cubics, and against the full circle for arcs. Three arc points that give no
    // arc fall back to their chord. These are the same references offsetSegment moves along, so a
    // sign here means the same side there.
    int type = ctrlSegs.getSegmentCrds(nearestSegName, crds);
    double nearestOffset;
    switch (type) {
      case CtrlSegments.LINE:
        nearestOffset = signedOffset(pnt, new Line2D.Double(crds[0],crds[1],crds[2],crds[3]));
        break;
      case CtrlSegments.QUAD:
        nearestOffset = signedOffset(pnt, new Line2D.Double(crds[0],crds[1],crds[4],crds[5]));
        break;
      case CtrlSegments.CUBIC:
        nearestOffset = signedOffset(pnt, new Line2D.Double(crds[0],crds[1],crds[6],crds[7]));
        break;
      case CtrlSegments.ARC:
        Point2D sp = new Point2D.Double(crds[0],crds[1]);
        Point2D ap = new Point2D.Double(crds[2],crds[3]);
        Point2D ep = new Point2D.Double(crds[4],crds[5]);
        Arc2D arc = Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());
        nearestOffset = (arc != null) ? signedOffset(pnt, arc) :
                                        signedOffset(pnt, new Line2D.Double(crds[0],crds[1],crds[4],crds[5]));
        break;
      default:
        throw new InternalError(Messages.getString("ext.mod.Offset.25")); //$NON-NLS-1$
    }
    // With a fixed distance the picked point only chooses the side. Its sign is kept and the
    // magnitude replaced, e.g. a pick at -3.2 with s_offsetDist 11.5 gives -11.5. The -1.0
    // through-point marker fails this test, so the picked point's own distance is used. A pick
    // exactly on the reference gives signum 0 and so a zero offset.
    if (s_offsetDist >= Geo2D.getEps()) {
      nearestOffset = Math.signum(nearestOffset)*s_offsetDist;
    }
    
    // Offset all the segments.
    List<Shape> offsetShapes = new ArrayList<Shape>();
    CtrlSegments ctrlSegments = (CtrlSegments)nearestComp;
    NamedListIterator<Point2D> pit = nearestComp.controlPointIterator();
    Point2D orgSubCurveStart = null;
    Point2D orgSubCurveEnd = null;
    boolean subCurveStarted = false;
    boolean subCurveDone = false;
    // Ends at a MOVE or CLOSE, at a break in continuity, or when the control points run out.
    while (!subCurveDone && pit.hasNext()) {
      pit.next();
      int name = pit.previousName();
      
      // Check if we got to the start of the sub curve.
      if (name == nearestSubCurveSegName) {
        subCurveStarted = true;
      }
      type = ctrlSegments.getCtrlType(name);
      if (!subCurveStarted || ((type & 0xfc) == 0)) {
        continue;
      }
      // sp and ep keep the original, un-offset end points, because continuity and the closing line
      // are judged on the source geometry. offsetSegment then overwrites crds in place.
      Point2D sp = new Point2D.Double();
      Point2D ep = new Point2D.Double();
      Shape offsetShape = null;
      switch (type) {
        case CtrlSegments.LINE:
          ctrlSegments.getSegmentCrds(name, crds);
          sp.setLocation(crds[0], crds[1]);
          ep.setLocation(crds[2], crds[3]);
          offsetSegment(type, crds, nearestOffset);
          offsetShape = new Line2D.Double(crds[0],crds[1],crds[2],crds[3]);
          break;
        case CtrlSegments.QUAD:
          ctrlSegments.getSegmentCrds(name, crds);
          sp.setLocation(crds[0], crds[1]);
          ep.setLocation(crds[4], crds[5]);
          offsetSegment(type, crds, nearestOffset);
          offsetShape = new QuadCurve2D.Double(crds[0],crds[1],
                                               crds[2],crds[3],
                                               crds[4],crds[5]);
          break;
        case CtrlSegments.CUBIC:
          ctrlSegments.getSegmentCrds(name, crds);
          sp.setLocation(crds[0], crds[1]);
          ep.setLocation(crds[6], crds[7]);
          offsetSegment(type, crds, nearestOffset);
          offsetShape = new CubicCurve2D.Double(crds[0],crds[1],
                                                crds[2],crds[3],
                                                crds[4],crds[5],
                                                crds[6],crds[7]);
          break;
        case CtrlSegments.ARC:
          ctrlSegments.getSegmentCrds(name, crds);
          sp.setLocation(crds[0], crds[1]);
          ep.setLocation(crds[4], crds[5]);
          offsetSegment(type, crds, nearestOffset);
          offsetShape = crdsToShape(CtrlSegments.ARC, crds);
          break;
        case CtrlSegments.CLOSE:
          // Close the sub curve with a line from its end back to its start.
          if ((orgSubCurveStart != null) && (orgSubCurveEnd != null) &&
              !Geo2D.equality(orgSubCurveStart, orgSubCurveEnd)) {
            crds[0] = orgSubCurveEnd.getX();
            crds[1] = orgSubCurveEnd.getY();
            crds[2] = orgSubCurveStart.getX();
            crds[3] = orgSubCurveStart.getY();
            // Recording the original start as the new end makes subCurveClosed true below, so the
            // last and first shapes get joined too.
            orgSubCurveEnd = (Point2D.Double)orgSubCurveStart.clone();
            offsetSegment(CtrlSegments.LINE, crds, nearestOffset);
            offsetShapes.add(new Line2D.Double(crds[0],crds[1],crds[2],crds[3]));
          }
        // CLOSE falls through to here: either kind of control point ends the sub curve being
        // offset.
        case CtrlSegments.MOVE:
          subCurveDone = true;
          continue;
        default:
          break;
      }
      if (!subCurveDone) {
        // The first segment fixes the original start for the closing line. A later segment whose
        // original start misses the previous original end belongs to another sub curve; it ends
        // the walk and is not added.
        if (orgSubCurveStart == null) {
          orgSubCurveStart = new Point2D.Double(sp.getX(), sp.getY());
        } else if (!Geo2D.equality(sp, orgSubCurveEnd)) {
          subCurveDone = true;
        }
        if (!subCurveDone) {
          orgSubCurveEnd = new Point2D.Double(ep.getX(), ep.getY());
          offsetShapes.add(offsetShape);
        }
      }
    }
    
    boolean subCurveClosed = (orgSubCurveStart != null) && (orgSubCurveEnd != null) &&
                             Geo2D.equality(orgSubCurveStart, orgSubCurveEnd);
    // A closed sub curve also joins its last shape to its first, with the index wrapping through
    // the modulo below. An open one has only size-1 joins between neighbours.
    int n = (subCurveClosed ? offsetShapes.size() : offsetShapes.size()-1);
    for (int i=0; i<n; i++) {
      Shape shp1 = offsetShapes.get(i);
      int j = (i+1)%offsetShapes.size();
      Shape shp2 = offsetShapes.get(j);
      // Each neighbouring pair is joined by changing the end of the first and the start of the
      // second toward each other. Both are replaced only when both succeed. Otherwise a null gap
      // marker goes in after i, i++ steps over it and n++ accounts for the longer list, so the old
      // j and its successor are handled next.
      Shape shpx1 = extendEnd(shp1, shp2);
      Shape shpx2 = extendStart(shp2, shp1);
      if ((shpx1 != null) && (shpx2 != null)) {
        offsetShapes.set(i, shpx1);
        offsetShapes.set(j, shpx2);
      } else {
        offsetShapes.add(i+1, null);
        i++;
        n++;
      }
    }
    m_offsetPath = new ComponentPath2D();
    boolean move = true;
    for (Shape shape : offsetShapes) {
      // A null gap marker from a failed join makes the next shape start a new subpath with moveTo.
      if (shape == null) {
        move = true;
        continue;
      }
      type =  shapeToCrds(shape, crds);
      // Only a subpath's first point is written. Later shapes continue from the previous end, so
      // their own start coordinates go unused.
      if (move) {
        m_offsetPath.moveTo(crds[0], crds[1]);
        move = false;
      }
      switch (type) {
        case CtrlSegments.LINE:
          m_offsetPath.lineTo(crds[2], crds[3]);
          break;
        case CtrlSegments.QUAD:
          m_offsetPath.quadTo(crds[2],crds[3],
                              crds[4],crds[5]);
          break;
        case CtrlSegments.CUBIC:
          m_offsetPath.cubicTo(crds[2],crds[3],
                               crds[4],crds[5],
                               crds[6],crds[7]);
          break;
        // The path arc takes the middle and end points of the three-point form; its start is the
        // current point.
        case CtrlSegments.ARC:
          m_offsetPath.arcTo(crds[2],crds[3],
                             crds[4],crds[5]);
          break;
        default:
          throw new InternalError(Messages.getString("ext.mod.Offset.26")); //$NON-NLS-1$
      }
    }
    // The path is added to the component set but not to the selection. undoCmd and redoCmd toggle
    // this same object.
    cmpSet.add(m_offsetPath);
  }
  
  /**
    * Returns the given {@code Shape} as a CtrlSegments type with its controling points
    * stored in the given {@code crds} array.
    *
    * @param shp the shape to be converted
    * @param crds the array holding the point coordinates of the converted shape in order
    * @return the CtrlSegments type of the converted shape
    */
  private int shapeToCrds(Shape shp, double[] crds) {
    if (shp instanceof Line2D) {
      Line2D line = (Line2D)shp;
      crds[0] = line.getX1();
      crds[1] = line.getY1();
      crds[2] = line.getX2();
      crds[3] = line.getY2();
      return CtrlSegments.LINE;
    }
    if (shp instanceof Arc2D) {
      Arc2D arc = (Arc2D)shp;
      Point2D sp = arc.getStartPoint();
      Point2D ep = arc.getEndPoint();
      double radius = 0.5*arc.getWidth();
      // Arc2D angles are degrees, and the point at angle a is (cx + r·cos a, cy − r·sin a), hence
      // the negated radians. The point at half the sweep becomes the middle control point of the
      // three-point ARC form. Taking the radius from the width assumes a circle.
      double startAngle = -Math.toRadians(arc.getAngleStart());
      double sweepAngle = -Math.toRadians(arc.getAngleExtent());
      Vector2D vap = new Vector2D(startAngle+0.5*sweepAngle).scaleBy(radius).
                                  add(arc.getCenterX(), arc.getCenterY());
      crds[0] = sp.getX();
      crds[1] = sp.getY();
      crds[2] = vap.getX();
      crds[3] = vap.getY();
      crds[4] = ep.getX();
      crds[5] = ep.getY();
      return CtrlSegments.ARC;
    }
    if (shp instanceof QuadCurve2D) {
      QuadCurve2D quad = (QuadCurve2D)shp;
      crds[0] = quad.getX1();
      crds[1] = quad.getY1();
      crds[2] = quad.getCtrlX();
      crds[3] = quad.getCtrlY();
      crds[4] = quad.getX2();
      crds[5] = quad.getY2();
      return CtrlSegments.QUAD;
    }
    if (shp instanceof CubicCurve2D) {
      CubicCurve2D cubic = (CubicCurve2D)shp;
      crds[0] = cubic.getX1();
      crds[1] = cubic.getY1();
      crds[2] = cubic.getCtrlX1();
      crds[3] = cubic.getCtrlY1();
      crds[4] = cubic.getCtrlX2();
      crds[5] = cubic.getCtrlY2();
      crds[6] = cubic.getX2();
      crds[7] = cubic.getY2();
      return CtrlSegments.CUBIC;
    }
    throw new InternalError(Messages.getString("ext.mod.Offset.27")); //$NON-NLS-1$
  }
  
  /**
    * Returns the shape represented by the given CtrlSegments type with its 
    * controling points defined by the given {@code crds} array.
    *
    * @param type the type as defined in CtrlSegments
    * @param crds the array holding the point coordinates of the shape to be returned
    * @return the converted shape
    */
  private Shape crdsToShape(int type, double[] crds) {
    switch (type) {
      case CtrlSegments.LINE:
        return new Line2D.Double(crds[0],crds[1],crds[2],crds[3]);
      case CtrlSegments.QUAD:
        return new QuadCurve2D.Double(crds[0],crds[1],
                                      crds[2],crds[3],
                                      crds[4],crds[5]);
      case CtrlSegments.CUBIC:
        return new CubicCurve2D.Double(crds[0],crds[1],
                                       crds[2],crds[3],
                                       crds[4],crds[5],
                                       crds[6],crds[7]);
      case CtrlSegments.ARC:
        Point2D sp = new Point2D.Double(crds[0],crds[1]);
        Point2D ap = new Point2D.Double(crds[2],crds[3]);
        Point2D ep = new Point2D.Double(crds[4],crds[5]);
        Arc2D arc = Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());
        // Three points that give no arc become a Line2D, so a later shapeToCrds reports LINE for
        // it.
        return (arc == null) ? new Line2D.Double(sp, ep) : arc;
      default:
        throw new InternalError(Messages.getString("ext.mod.Offset.28")); //$NON-NLS-1$
    }
  }
  
  /**
    * Extends the given {@code shp} so that it intersects the given {@code toShp}.
    * If there is no real intersection then the offset shape will be extended till it 
    * crosses the geometry of {@code toShp}.
    * If neither intersection nor extention is possible then {@code null} is returned.
    *
    * @param shp the shape to be extended
    * @param toShp the shape at the end to which intersection is to be done
    * @return the extended shape if it was possible or {@code null}
    */
  private Shape extendEnd(Shape shp, Shape toShp) {

    double crds[] = new double[8];
    int type = shapeToCrds(shp, crds);
    double ext = Double.NaN;
    double trim = Double.NaN;
    
    if (toShp instanceof Line2D) {
      ext  = calculateEndExtent(type, crds, (Line2D)toShp, true);
      trim = calculateEndExtent(type, crds, (Line2D)toShp, false);
    } else if (toShp instanceof Arc2D) {
      Arc2D arc = (Arc2D)toShp;
      Ellipse2D ell = new Ellipse2D.Double();
      // The arc's frame corner and centre give the full ellipse, so the join can meet the whole
      // circle and not only the swept part.
      ell.setFrameFromCenter(arc.getCenterX(), arc.getCenterY(),
                             arc.getX(), arc.getY());
      ext  = calculateEndExtent(type, crds, ell, true);
      trim = calculateEndExtent(type, crds, ell, false);
    } else if (toShp instanceof QuadCurve2D) {
      QuadCurve2D quad = (QuadCurve2D)toShp;
      // Quad and cubic targets are replaced by their chord and handled as lines.
      Line2D toLine = new Line2D.Double(quad.getP1(), quad.getP2());
      return extendEnd(shp, toLine);
    } else if (toShp instanceof CubicCurve2D) {
      CubicCurve2D cubic = (CubicCurve2D)toShp;
      Line2D toLine = new Line2D.Double(cubic.getP1(), cubic.getP2());
      return extendEnd(shp, toLine);
    }
    // ext and trim are NaN when that change is impossible. With neither, the join fails; otherwise
    // the smaller absolute change wins. Only the end moves, as the start amount is 0.0.
    if (Double.isNaN(ext) && Double.isNaN(trim)) {
      return null;
    }
    if (Double.isNaN(ext)) {
      Mod.extendBy(type, crds, 0.0, trim);
    } else if (Double.isNaN(trim)) {
      Mod.extendBy(type, crds, 0.0, ext);
    } else if (Math.abs(trim) < Math.abs(ext)) {
      Mod.extendBy(type, crds, 0.0, trim);
    } else {
      Mod.extendBy(type, crds, 0.0, ext);
    }
    return crdsToShape(type, crds);
  }

  /**
    * Extends the given {@code shp} so that it intersects the given {@code toShp}.
    * If there is no real intersection then the offset shape will be extended till it 
    * crosses the geometry of {@code toShp}.
    * If neither intersection nor extention is possible then {@code null} is returned.
    *
    * @param shp the shape to be extended
    * @param toShp the shape at the start to which intersection is to be done
    * @return the extended shape if it was possible or {@code null}
    */
  private Shape extendStart(Shape shp, Shape toShp) {
    double crds[] = new double[8];
    int type = shapeToCrds(shp, crds);
    double ext = Double.NaN;
    double trim = Double.NaN;
    
    if (toShp instanceof Line2D) {
      ext  = calculateStartExtent(type, crds, (Line2D)toShp, true);
      trim = calculateStartExtent(type, crds, (Line2D)toShp, false);
    } else if (toShp instanceof Arc2D) {
      Arc2D arc = (Arc2D)toShp;
      Ellipse2D ell = new Ellipse2D.Double();
      ell.setFrameFromCenter(arc.getCenterX(), arc.getCenterY(),
                             arc.getX(), arc.getY());
      ext  = calculateStartExtent(type, crds, ell, true);
      trim = calculateStartExtent(type, crds, ell, false);
    } else if (toShp instanceof QuadCurve2D) {
      QuadCurve2D quad = (QuadCurve2D)toShp;
      Line2D toLine = new Line2D.Double(quad.getP1(), quad.getP2());
      return extendStart(shp, toLine);
    } else if (toShp instanceof CubicCurve2D) {
      CubicCurve2D cubic = (CubicCurve2D)toShp;
      Line2D toLine = new Line2D.Double(cubic.getP1(), cubic.getP2());
      return extendStart(shp, toLine);
    }
    if (Double.isNaN(ext) && Double.isNaN(trim)) {
      return null;
    }
    // Mirror of extendEnd: only the start amount is nonzero.
    if (Double.isNaN(ext)) {
      Mod.extendBy(type, crds, trim, 0.0);
    } else if (Double.isNaN(trim)) {
      Mod.extendBy(type, crds, ext, 0.0);
    } else if (Math.abs(trim) < Math.abs(ext)) {
      Mod.extendBy(type, crds, trim, 0.0);
    } else {
      Mod.extendBy(type, crds, ext, 0.0);
    }
    return crdsToShape(type, crds);
  }

  /**
    * Calculates the extent of the shape described by {@code crds} of the given primitive type
    * to bring the given point to its start point.
    *
    * @param type the primitive type
    * @param crds the defining points of the shape
    * @param toLine the shape at the start
    * @param ext {@code true} if the shape is to be extended, {@code false} if it is to be trimmed
    * @return the extent of the shape
    */
  private static double calculateStartExtent(int type, double[] crds, Line2D toLine, boolean ext) {
    Point2D sp = Mod.getStartPoint(type, crds);
    // A start already on either end point of the target line counts as joined and stays unchanged.
    if (Geo2D.equality(sp, toLine.getP1()) || Geo2D.equality(sp, toLine.getP2())) {
      return 0.0;
    }
    return Mod.calculateStartExtent(type, crds, toLine, ext); 
  }

  /**
    * Calculates the extent of the shape described by {@code crds} of the given primitive type
    * to bring the given point to its start point.
    *
    * @param type the primitive type
    * @param crds the defining points of the shape
    * @param toEll the shape at the start
    * @param ext {@code true} if the shape is to be extended, {@code false} if it is to be trimmed
    * @return the extent of the shape
    */
  private static double calculateStartExtent(int type, double[] crds, Ellipse2D toEll, boolean ext) {
    Point2D sp = Mod.getStartPoint(type, crds);
    // Returns zero, leaving the start unchanged, when Geo2D.containment holds for it.
    if (Geo2D.containment(toEll, sp)) {
      return 0.0;
    }
    return Mod.calculateStartExtent(type, crds, toEll, ext); 
  }

  /**
    * Calculates the extent of the shape described by {@code crds} of the given primitive type
    * to bring the given point to its end point.
    *
    * @param type the primitive type
    * @param crds the defining points of the shape
    * @param toLine the shape at the end
    * @param ext {@code true} if the shape is to be extended, {@code false} if it is to be trimmed
    * @return the extent of the shape
    */
  private static double calculateEndExtent(int type, double[] crds, Line2D toLine, boolean ext) {
    Point2D ep = Mod.getEndPoint(type, crds);
    // An end already on either end point of the target line counts as joined and stays unchanged.
    if (Geo2D.equality(ep, toLine.getP1()) || Geo2D.equality(ep, toLine.getP2())) {
      return 0.0;
    }
    return Mod.calculateEndExtent(type, crds, toLine, ext); 
  }

  /**
    * Calculates the extent of the shape described by {@code crds} of the given primitive type
    * to bring the given point to its end point.
    *
    * @param type the primitive type
    * @param crds the defining points of the shape
    * @param toEll the shape at the end
    * @param ext {@code true} if the shape is to be extended, {@code false} if it is to be trimmed
    * @return the extent of the shape
    */
  private static double calculateEndExtent(int type, double[] crds, Ellipse2D toEll, boolean ext) {
    Point2D ep = Mod.getEndPoint(type, crds);
    // Returns zero, leaving the end unchanged, when Geo2D.containment holds for it.
    if (Geo2D.containment(toEll, ep)) {
      return 0.0;
    }
    return Mod.calculateEndExtent(type, crds, toEll, ext); 
  }

  /**
    * Moves the shape defined by type and crds by the given offset distance.
    * The offset direction is to the left of the shape for positive distances.
    *
    * @param type the primitive type
    * @param crds the defining points of the shape
    * @param dist the offset distance
    * @return {@code true} if the offset was performed, {@code false} otherwise
    */
  private boolean offsetSegment(int type, double[] crds, double dist) {
    // A zero-length chord makes normalize throw NullVectorException. For lines and curves crds are
    // still untouched at that point, and false is returned.
    try {
      switch (type) {
        case CtrlSegments.LINE:
          // Lines move by dist along the unit left normal; a negative dist moves them right.
          Vector2D offVec = new Vector2D(crds[0],crds[1],crds[2],crds[3]).
                                 left().normalize().scaleBy(dist);
          crds[0] += offVec.x;
          crds[1] += offVec.y;
          crds[2] += offVec.x;
          crds[3] += offVec.y;
          return true;
        case CtrlSegments.QUAD:
          // Quads and cubics are translated whole, control points included, along the left normal
          // of their chord. Their shape is therefore kept, not truly offset.
          offVec = new Vector2D(crds[0],crds[1],crds[4],crds[5]).
                                 left().normalize().scaleBy(dist);
          crds[0] += offVec.x;
          crds[1] += offVec.y;
          crds[2] += offVec.x;
          crds[3] += offVec.y;
          crds[4] += offVec.x;
          crds[5] += offVec.y;
          return true;
        case CtrlSegments.CUBIC:
          offVec = new Vector2D(crds[0],crds[1],crds[6],crds[7]).
                                 left().normalize().scaleBy(dist);
          crds[0] += offVec.x;
          crds[1] += offVec.y;
          crds[2] += offVec.x;
          crds[3] += offVec.y;
          crds[4] += offVec.x;
          crds[5] += offVec.y;
          crds[6] += offVec.x;
          crds[7] += offVec.y;
          return true;
        case CtrlSegments.ARC:
          Point2D sp = new Point2D.Double(crds[0],crds[1]);
          Point2D ap = new Point2D.Double(crds[2],crds[3]);
          Point2D ep = new Point2D.Double(crds[4],crds[5]);
          Arc2D arc = Geo2D.calculateArc2D(sp, ap, ep, new Arc2D.Double());
          // Three points that give no arc are translated along their chord's normal like a quad.
          if (arc == null) {
            offVec = new Vector2D(crds[0],crds[1],crds[4],crds[5]).
                                   left().normalize().scaleBy(dist);
            crds[0] += offVec.x;
            crds[1] += offVec.y;
            crds[2] += offVec.x;
            crds[3] += offVec.y;
            crds[4] += offVec.x;
            crds[5] += offVec.y;
            return true;
          }
          Point2D cp = new Point2D.Double(arc.getCenterX(), arc.getCenterY());
          double r = 0.5*arc.getWidth();
          // Arcs stay concentric. Positive dist grows the radius for a non-negative extent and
          // shrinks it for a negative one, e.g. r 10 and dist 2 give 12 or 8, matching
          // signedOffset(Arc2D). Each point is then pushed radially onto the new radius.
          r = (arc.getAngleExtent() < 0.0) ? r-dist : r+dist;
          Vector2D vsp = new Vector2D(cp.getX(),cp.getY(),crds[0],crds[1]).normalize();
          vsp.scaleBy(r);
          crds[0] = cp.getX()+vsp.x;
          crds[1] = cp.getY()+vsp.y;
          Vector2D vap = new Vector2D(cp.getX(),cp.getY(),crds[2],crds[3]).normalize();
          vap.scaleBy(r);
          crds[2] = cp.getX()+vap.x;
          crds[3] = cp.getY()+vap.y;
          Vector2D vep = new Vector2D(cp.getX(),cp.getY(),crds[4],crds[5]).normalize();
          vep.scaleBy(r);
          crds[4] = cp.getX()+vep.x;
          crds[5] = cp.getY()+vep.y;
          return true;
        default:
          throw new InternalError(Messages.getString("ext.mod.Offset.29")); //$NON-NLS-1$
      }
    } catch (NullVectorException e) {
      return false;
    }
  }

  /**
    * Returns the distance of the given {@code pnt} to the given {@code line} where
    * the line is interpreted as a half-infinite band of lines pointing to the left.
    * The value is positive if the {@code pnt} is to the left and negative if it is
    * to the right of the {@code line}.
    *
    * @param pnt the point to check
    * @param line the line
    * @return the signed "distance" of the point to the line
    */
  private double signedOffset(Point2D pnt, Line2D line) {
    Point2D prjPnt = Geo2D.projection(pnt, line, new Point2D.Double());
    double dist = Geo2D.distance(prjPnt, pnt);
    Vector2D left = new Vector2D(line.getP1(), line.getP2()).left();
    Vector2D vec = new Vector2D(prjPnt, pnt);
    // The sign comes from the dot product with the left normal, e.g. a point 3 units left gives +3
    // and one 3 units right gives -3. A point on the line gets the negative sign with zero
    // distance.
    double sign = (left.getScalarProduct(vec) > 0.0) ? 1 : -1;
    return sign*dist;
  }

  /**
    * Returns the signed distance of the given {@code pnt} to the circle of the given
    * {@code arc}. The sign depends on the direction of the arc.
    *
    * @param pnt the point to check
    * @param arc the arc
    * @return the signed "distance" of the point to the arc
    */
  private double signedOffset(Point2D pnt, Arc2D arc) {
    double r = 0.5*arc.getWidth();
    double d = Geo2D.distance(arc.getCenterX(), arc.getCenterY(), pnt.getX(), pnt.getY());
    // Example: with r 10, a point 13 from the centre gives +3 for a non-negative extent and -3 for
    // a negative one. offsetSegment uses the same convention, so offsetting by this value moves
    // the arc through the point.
    return (arc.getAngleExtent() >= 0.0) ? d-r : r-d; 
  }

}
