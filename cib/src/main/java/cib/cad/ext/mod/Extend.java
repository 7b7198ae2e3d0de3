/*
 * Extends or, in subclasses whose _isExtending returns false, trims curve ends at the marked
 * control points of selected components. isDoable and _apply use the same test: a marked VERTEX
 * qualifies only when exactly one of its segments is neither MOVE nor CLOSE, so a vertex shared by
 * two drawing segments never qualifies. doCmd asks through the command line dialog how to extend,
 * builds a distance, point, line or circle with Construction, and hands it to _apply. _apply turns
 * that object into a per-segment extent through calculateStartExtent or calculateEndExtent and
 * rewrites the segment coordinates. The count of extended points goes into m_controlPointsExtended
 * for toString.
 */
package cib.cad.ext.mod;

import cib.cad.db.Database;
import cib.cad.db.MarkerMap;
import cib.cad.db.comp.Component;
import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UndoableCmd;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.constr.ConPoint2D;
import cib.cad.kernel.constr.Construction;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Set;

/**
 * The <code>Extend</code> class extends one or more curves by a distance or
 * to intersect with a line, circle, or point picked by the user.
 */
public class Extend extends UndoableCmd {

  /**
   * The number of control points that have been extended.
   */
  protected int m_controlPointsExtended = 0;

  /**
   * Written by the dialog listener and read by doCmd after the dialog returns. An Integer selects
   * the branch (0 distance, 1 point, 2 line, 3 circle), a CmdAbortedException is rethrown, and
   * anything else, including null, ends in InternalError.
   */
  private transient Object m_input = null;

  /**
   * Returns <code>true</code> if and only if the extend command can be
   * executed with the current state of the components in the database.
   *
   * @return <code>true</code> if and only if the extend command can be
   *         executed
   */
  public static boolean isDoable () {
    Kernel krnl = Kernel.getInstance();
    Database db = krnl.getDatabase();
    Set<Component> selSet = db.getSelectSet();
    MarkerMap mm = db.getMarkerMap();
    // Scratch buffer that getSegmentCrds refills for each segment; only the returned segment type
    // is used here.
    double[] crds = new double[8];
    for (Component comp : selSet) {
      // Components with no primitives marked under kind 2 are skipped before their control points
      // are walked.
      if (mm.hasMarkedPrimitives(comp, 2) &&
          comp instanceof CtrlSegments) {
        CtrlSegments ctrlSeg = (CtrlSegments)comp;
        NamedListIterator<Point2D> pit = comp.controlPointIterator();
        while (pit.hasNext()) {
          pit.next();
          // The marker map is queried by index, while the CtrlSegments lookups take the name, so
          // both are read after next().
          int index = pit.previousIndex();
          int name = pit.previousName();
          if (mm.primitiveMarked(comp, 2, index) &&
              ctrlSeg.getCtrlType(name) == CtrlSegments.VERTEX) {
            int nUsableSegs = 0;
            int nSegs = ctrlSeg.getVertexSegmentCount(name);
            for (int iSeg = 0; iSeg < nSegs; iSeg++) {
              int segName = ctrlSeg.getVertexSegmentAt(name, iSeg);
              int segType = ctrlSeg.getSegmentCrds(segName, crds);
              if (segType != CtrlSegments.MOVE &&
                  segType != CtrlSegments.CLOSE) {
                nUsableSegs++;
              }
            }
            // Returns at the first qualifying vertex; e.g. the first point of an open path touches
            // one drawing segment and qualifies, while an interior vertex touches two and does
            // not.
            if (nUsableSegs == 1) {
              return true;
            }
          }
        }
      }
    }
    // No selected component had a qualifying marked vertex, which includes an empty select set.
    return false;
  }

  /**
   * Executes the command.
   *
   * @param  context the execution context of the command which must be
   *         a <code>Kernel</code> object
   * @exception  CmdAbortedException  if the execution of the command is
   *             aborted
   */
  public void doCmd (Object context) throws CmdAbortedException {

    // A context that is not a Kernel fails here with ClassCastException.
    final Kernel krnl = (Kernel)context;
    final UserInterface ui = krnl.getUserInterface();

    final CmdLineDialog dlg = ui.getCmdLineDialog();
    dlg.setUniqueName("ext.mod.Extend-menu0");

    // Prompt user for command line input.

    dlg.enableTextInput(true);
    dlg.enableDigitize(-1);
    dlg.setPrompt(
        _isExtending() ? Messages.getString("ext.mod.Extend.0") : Messages.getString("ext.mod.Extend.1"));
    dlg.setPromptHints(Messages.getString("ext.mod.Extend.2"));
    // The choice indices follow this order, 0 to 3, and doCmd's branches rely on it; "To point"
    // starts checked.
    dlg.addChoice("By distance");
    dlg.setChoiceChecked(dlg.addChoice("To point"));
    dlg.addChoice("To line");
    dlg.addChoice("To circle");

    // Process command line dialog events.

    dlg.addListener(new CmdLineDialog.Listener() {
            public void textEntered (String text) {
              // Typed text is taken as a distance answer: 0 selects the By distance branch, and
              // the text is pushed back to the kernel as an argument token for that branch's
              // prompt.
              m_input = new Integer(0);
              krnl.pushBackArguments(new CmdLineToken[] {
                  new TextToken(text)
              });
              ui.disposeCmdLineDialog();
            }

            public void digitized (int x, int y, GeometryPanel gp) {
              // A digitized point selects the To point branch, and its screen position and panel
              // id are pushed back the same way for the point2D prompt.
              m_input = new Integer(1);
              krnl.pushBackArguments(new CmdLineToken[] {
                  new DigitizeToken(x, y, gp.getId())
              });
              ui.disposeCmdLineDialog();
            }

            public void choiceSelected (int iChoice) {
              // Autoboxed to Integer, so the instanceof Integer test in doCmd also covers menu
              // choices.
              m_input = iChoice;
              ui.disposeCmdLineDialog();
            }

            public void dialogAborted () {
              // Stored, then rethrown by doCmd once showCmdLineDialog returns.
              m_input = new CmdAbortedException();
              ui.disposeCmdLineDialog();
            }
          });

    ConPoint2D conPoint = new ConPoint2D(krnl);
    conPoint.setDigitizeCursor(true);
    ui.showCmdLineDialog(dlg);
    // The digitize cursor is switched off before the abort check, so an aborted dialog does not
    // leave it on.
    conPoint.setDigitizeCursor(false);
    if (m_input instanceof CmdAbortedException) {
      throw (CmdAbortedException)m_input;
    }

    // Construct geometric object.

    Construction con = Construction.getConstruction(krnl);
    Object extensionGeometry = null;
    if (m_input instanceof Integer) {
      int iChoice = ((Integer)m_input).intValue();
      // A separate if from the chain below, so choice 0 sets a Double that the chain leaves
      // untouched.
      if (iChoice == 0) {
        double dist = con.distance2D(
            _isExtending() ? Messages.getString("ext.mod.Extend.7") :
            Messages.getString("ext.mod.Extend.8"));
        // Trimming negates the distance because _checkDistSign demands a value below minus eps
        // when trimming; e.g. entering 5 in a trim subclass yields -5.
        if (!_isExtending()) {
          dist = -dist;
        }
        extensionGeometry = new Double(dist);
      }
      // A choice outside 0 to 3 leaves extensionGeometry null, which the extent helpers reject
      // with IllegalArgumentException once a qualifying vertex is found.
      if (iChoice == 1) {
        Point2D pnt = new Point2D.Double();
        con.point2D(_isExtending() ? Messages.getString("ext.mod.Extend.9") :
                    Messages.getString("ext.mod.Extend.10"), pnt);
        extensionGeometry = pnt;
      } else if (iChoice == 2) {
        Line2D line = new Line2D.Double();
        con.line2D(_isExtending() ? Messages.getString("ext.mod.Extend.11") :
                   Messages.getString("ext.mod.Extend.12"), line);
        extensionGeometry = line;
      } else if (iChoice == 3) {
        Ellipse2D ell = new Ellipse2D.Double();
        con.circle2D(_isExtending() ? Messages.getString("ext.mod.Extend.13") :
                     Messages.getString("ext.mod.Extend.14"), ell);
        extensionGeometry = ell;
      }
      m_controlPointsExtended = _apply(extensionGeometry);
      // Zero means no marked vertex both qualified and passed the sign check and Mod.extendBy; a
      // message goes to standard error and no summary is printed.
      if (m_controlPointsExtended == 0) {
        System.err.println(_isExtending() ? Messages.getString("ext.mod.Extend.15") :
                           Messages.getString("ext.mod.Extend.16"));
        return;
      }
      // Prints the summary built by toString from the count just set.
      System.out.println(this);
    } else {
      // Reached when m_input is still null or holds neither an Integer nor an exception.
      throw new InternalError();
    }
  }

  /**
   * A localized prefix, the count of extended control points, then a localized suffix.
   */
  public String toString () {
    return new StringBuilder(String.valueOf(Messages.getString("ext.mod.Extend.17"))).append(
        m_controlPointsExtended).append(
            Messages.getString("ext.mod.Extend.18")).toString();
  }

  /*-----------------------------------------------------------------*
   *                       Protected Methods                         *
   *-----------------------------------------------------------------*/

  /**
   * Returns <code>true</code> to indicate that the lines should be extended.
   * Derived classes that trim instead of extend lines should return
   * <code>false</code>.
   *
   * @return <code>true</code>
   */
  protected boolean _isExtending () {
    // The one switch between extending and trimming: it picks prompts, negates the typed distance,
    // flips the sign test and is passed to the Mod extent calculations.
    return true;
  }

  /*-----------------------------------------------------------------*
   *                        Private Methods                          *
   *-----------------------------------------------------------------*/

  private int _apply (Object extGeometry) {
    Kernel krnl = Kernel.getInstance();
    Database db = krnl.getDatabase();
    Set<Component> selSet = db.getSelectSet();
    MarkerMap mm = db.getMarkerMap();
    int controlPointsExtended = 0;
    for (Component comp : selSet) {
      if (comp instanceof CtrlSegments &&
          mm.hasMarkedPrimitives(comp, 2)) {
        // setControlPointStarts and setControlPointEnds bracket every coordinate change to this
        // component; the end call also runs after an UnsupportedOperationException stops the loop.
        comp.setControlPointStarts();
        CtrlSegments ctrlSegments = (CtrlSegments)comp;
        try {
          NamedListIterator<Point2D> pit = comp.controlPointIterator();
          while (pit.hasNext()) {
            pit.next();
            int index = pit.previousIndex();
            int name = pit.previousName();
            if (mm.primitiveMarked(comp, 2, index)) {
              // A fresh buffer per marked point; getSegmentCrds overwrites it per segment, and
              // Mod.extendBy edits it in place before it is written back.
              double[] crds = new double[8];
              int type = ctrlSegments.getCtrlType(name);
              if (type == CtrlSegments.VERTEX) {
                int nSegs = ctrlSegments.getVertexSegmentCount(name);
                int nUsableSegs = 0;
                for (int iSeg = 0; iSeg < nSegs; iSeg++) {
                  int segName = ctrlSegments.getVertexSegmentAt(name, iSeg);
                  int segType = ctrlSegments.getSegmentCrds(segName, crds);
                  if (segType != CtrlSegments.MOVE &&
                      segType != CtrlSegments.CLOSE) {
                    nUsableSegs++;
                  }
                }
                // The same usable-segment test as isDoable; a vertex that fails it only prints a
                // message and adds nothing to the count.
                if (nUsableSegs != 1) {
                  System.out.println(Messages.getString("ext.mod.Extend.19"));
                } else {
                  for (int iSeg = 0; iSeg < nSegs; iSeg++) {
                    int segName = ctrlSegments.getVertexSegmentAt(name, iSeg);
                    int segType = ctrlSegments.getSegmentCrds(segName, crds);
                    if (segType != CtrlSegments.MOVE &&
                        segType != CtrlSegments.CLOSE) {
                      // Whether the vertex is the segment's first or second end decides whether
                      // its start or end moves; the other extent passed to extendBy is 0.0.
                      if (name ==
                          ctrlSegments.getSegmentVertex1(segName)) {
                        double ext1 =
                          calculateStartExtent(segType, crds, extGeometry,
                                               _isExtending());
                        if (_checkDistSign(ext1) && Mod.extendBy(segType, crds, ext1, 0.0)) {
                          // State is saved once per component, on its first successful extension,
                          // before setSegmentCrds below writes the edited coordinates back.
                          if (!_hasSavedObjectState(comp)) {
                            _saveObjectState(comp);
                          }
                          controlPointsExtended++;
                        }
                      } else if (name ==
                                 ctrlSegments.getSegmentVertex2(segName)) {
                        double ext2 =
                          calculateEndExtent(segType, crds, extGeometry,
                                             _isExtending());
                        if (_checkDistSign(ext2) && Mod.extendBy(segType, crds, 0.0, ext2)) {
                          if (!_hasSavedObjectState(comp)) {
                            _saveObjectState(comp);
                          }
                          controlPointsExtended++;
                        }
                      }
                      // Runs for the usable segment whether or not it was extended; if the sign
                      // check failed, crds still holds the values just read.
                      ctrlSegments.setSegmentCrds(segName, crds);
                    }
                  }
                }
              }
            }
          }
        } catch (UnsupportedOperationException ex) {
          // Ignored
        }
        comp.setControlPointEnds();
      }
    }
    // Counts control points, not components; e.g. both marked ends of one open curve extended give
    // 2.
    return controlPointsExtended;
  }

  /**
   * NaN is rejected outright, and an extent within eps of zero fails in either mode, so a segment
   * end needing no change is not counted.
   */
  private boolean _checkDistSign (double d) {
    if (Double.isNaN(d)) {
      return false;
    } else if (_isExtending()) {
      return d > Geo2D.getEps();
    } else {
      return d < -Geo2D.getEps();
    }
  }

  //--------------------------------------------------------------------
  // Declare private static methods that are used to calculate the distance
  // to extend the start or end of the segments to intersect with the
  // object picked by the user (line, circle or point).
  //--------------------------------------------------------------------

  private static double calculateStartExtent (int type, double[] crds,
      Object geo, boolean ext) {
    // A Double is the distance from doCmd with its sign already applied, so the ext flag is not
    // consulted; the other geometries go to the matching Mod overload.
    if (geo instanceof Double) {
      return ((Double)geo).doubleValue();
    } else if (geo instanceof Point2D) {
      return Mod.calculateStartExtent(type,
                                      crds,
                                      (Point2D)geo,
                                      ext);
    } else if (geo instanceof Line2D) {
      return Mod.calculateStartExtent(type,
                                      crds,
                                      (Line2D)geo,
                                      ext);
    } else if (geo instanceof Ellipse2D) {
      return Mod.calculateStartExtent(type,
                                      crds,
                                      (Ellipse2D)geo,
                                      ext);
    }
    // Any other object, including null, is rejected.
    throw new IllegalArgumentException();
  }

  private static double calculateEndExtent (int type, double[] crds,
      Object geo, boolean ext) {
    // Mirrors calculateStartExtent, but measures at the segment's end.
    if (geo instanceof Double) {
      return ((Double)geo).doubleValue();
    } else if (geo instanceof Point2D) {
      return Mod.calculateEndExtent(type,
                                    crds,
                                    (Point2D)geo,
                                    ext);
    } else if (geo instanceof Line2D) {
      return Mod.calculateEndExtent(type,
                                    crds,
                                    (Line2D)geo,
                                    ext);
    } else if (geo instanceof Ellipse2D) {
      return Mod.calculateEndExtent(type,
                                    crds,
                                    (Ellipse2D)geo,
                                    ext);
    }
    throw new IllegalArgumentException();
  }

}
