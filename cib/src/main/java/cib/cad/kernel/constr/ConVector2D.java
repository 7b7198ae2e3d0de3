/*
 * Builds a 2D vector interactively through the command-line dialog by typing its two components,
 * picking a line segment, digitizing two points or giving an angle for a unit vector. Each of
 * these routes that completes hands its vector to showConfirmDialog, which draws it and lets the
 * user type a length or change its direction through a nested ConAngle2D dialog. Listeners receive
 * vectorConstructed only from there, after a typed length. Dialog callbacks record the outcome in
 * the shared m_input, which each show method inspects after showCmdLineDialog returns, while
 * m_values and m_nValues carry typed components across re-shows of the main dialog.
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
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.cmds.util.LineRubberBand;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;
import cib.util.view.Projection2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Construction dialog for a two dimensional vector by user interaction.
 */
public class ConVector2D extends ConObject
{
  /**
   * Constructor
   */
  public ConVector2D(Kernel krnl) {
    super(krnl);
    _init();
  }


  /**
   * Copy Constructor
   *
   * Shares the kernel and the filter of the given construction object.
   */
  protected ConVector2D(ConObject con) {
    super(con);
    _init();
  }


  private void _init() {
    setPrompt(Messages.getString("kernel.constr.ConVector2D.0")); //$NON-NLS-1$
  }


  /**
   * Sets a default for vector components.
   *
   * @param vec     The vector or null to unset the default.
   */
  public void setDefault(Vector2D vec) {
    m_defVector = vec == null ? null : (Vector2D)vec.clone();
  }


  /**
   * Get the default for vector components.
   *
   * @return A clone of the default vector or null if no default is set.
   */
  public Vector2D getDefault() {
    return m_defVector == null ? null : (Vector2D)m_defVector.clone();
  }


  /**
   * Supplies the default text of the main dialog: both components before any is typed, and only y
   * once x has been typed.
   */
  private Point2D m_defVector = null;


  /**
   * Adapter class for ConVector2D.Listener
   */
  public static class Adapter implements Listener {
    public void vectorConstructed(Vector2D vec) { }
    public void dialogAborted() { }
  }



  /**
   * Construction listener interface.
   */
  public interface Listener extends ConObject.Listener
  {
    /**
     * Notify a constructed vector. 
     */
    public void vectorConstructed(Vector2D vec);
  }


  public void show() {
    // Reset so that a new session starts at the x component.
    m_nValues = 0;
    showConVectorDialog();
  }


  /**
   * Dispose the construction dialog.
   */
  public void dispose() {
    // Also switches the pick cursor off, which restores the default cursor and disables the
    // microscope in every geometry panel.
    _setPickCursor(false);
    _getUI().disposeCmdLineDialog();
  }


  public void setDigitizeCursor(boolean on) {
    ConPoint2D conPoint = new ConPoint2D(m_krnl);
    conPoint.setDigitizeCursor(on);
  }


  /**
   * Components typed so far; m_nValues is both the count and the index for the next one.
   */
  private double[] m_values = new double[2];
  private int m_nValues = 0;


  private transient Object m_input = null;


  private void showConVectorDialog() {
    for(;;) {
      CmdLineDialog dlg = _getUI().getCmdLineDialog();
      dlg.setUniqueName("kernel.constr.ConVector2D-menu0"); //$NON-NLS-1$
      dlg.setPrompt(getPrompt() + (m_nValues == 1 ? Messages.getString("kernel.constr.ConVector2D.2") : "")); //$NON-NLS-1$ //$NON-NLS-2$
      dlg.enableTextInput();
      if(m_defVector != null) {
        if(m_nValues == 0) {
          dlg.setDefaultText(Geo2D.formatCoordinate(m_defVector.getX()) + " " + //$NON-NLS-1$
            Geo2D.formatCoordinate(m_defVector.getY()));
        }
        else if(m_nValues == 1) {
          dlg.setDefaultText(Geo2D.formatCoordinate(m_defVector.getY()));
        }
      }
      dlg.enableDigitize(-1);
      dlg.addChoice("Pick"); //$NON-NLS-1$
      dlg.addChoice("Point point"); //$NON-NLS-1$
      dlg.setChoiceChecked(1, true);
      dlg.addChoice("Angle"); //$NON-NLS-1$
      dlg.addListener(new CmdLineDialog.Listener() {
        public void textEntered(String text) {
          double crd;
          try {
            crd = m_krnl.getNumberInterpreter().getNumber(text).doubleValue();
          }
          catch(IllegalArgumentException e) {
            System.err.println(Messages.getString("kernel.constr.ConVector2D.8")); //$NON-NLS-1$
            return;
          }

          // The first number becomes x and the second becomes y. After the second, m_input stays
          // null, which the loop below reads as a complete vector, while -1 asks for the next
          // component.
          m_values[m_nValues++] = crd;

          m_input = m_nValues == 2 ? null : new Integer(-1);
          _getUI().disposeCmdLineDialog();
        }


        public void choiceSelected(int iChoice) {
          m_input = new Integer(iChoice);
          _getUI().disposeCmdLineDialog();
        }


        public void digitized(int x, int y, GeometryPanel gp) {
          ConVector2D.this.m_krnl.pushBackArguments(
            new CmdLineToken[] {
              new DigitizeToken(x, y, gp.getId())
            });

          // The click is pushed back to the kernel as a digitize token, and then the "Point point"
          // route (choice 1) is taken.
          m_input = new Integer(1);
          _getUI().disposeCmdLineDialog();
        }


        public void dialogAborted() {
          m_input = new CmdAbortedException();
          notifyAborted();
        }


        public void interruptStarts(String argList) {
          setDigitizeCursor(false);
        }


        public void interruptEnds() {
          setDigitizeCursor(true);
        }
      });

      setDigitizeCursor(true);
      m_input = null;
      _getUI().showCmdLineDialog(dlg);
      setDigitizeCursor(false);

      if(m_input == null) {
        // Typed components are anchored at the model origin, since a new Point2D.Double is (0, 0).
        showConfirmDialog(
          new Vector2D(m_values[0], m_values[1]),
          new Point2D.Double());
        return;
      }
      
      if(m_input instanceof Integer) {
        switch(((Integer)m_input).intValue()) {
        case 0:
          // False means nothing usable was picked, so the loop shows the main dialog again.
          if(!showPickVectorDialog()) continue;          
          return;

        case 1:
          showPointPointDialog();
          return;

        case 2:
          showAngleDialog();
          return;

        case -1:
          if(m_nValues == 2)
            return;
          // Only one component has been typed at this point, so the dialog is shown again by
          // recursion to ask for y.
          showConVectorDialog();
          return;

        default: throw new InternalError();
        }
      }
      else if(m_input instanceof CmdAbortedException) {
        return;
      }
    }
  }


  /**
   * Lets the user click a line segment and derives the vector from it. It returns true when the
   * session is finished, either handed to the confirm dialog or aborted, and false when the main
   * dialog should be shown again.
   */
  private boolean showPickVectorDialog()
  {
    CmdLineDialog dlg = _getUI().getCmdLineDialog();
    dlg.setUniqueName("kernel.constr.ConVector2D-menu1"); //$NON-NLS-1$
    dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConVector2D.10")); //$NON-NLS-1$
    dlg.enableDigitize(-1);
    dlg.addListener(new CmdLineDialog.Listener() {
      public void dialogAborted() {
        m_input = new CmdAbortedException();
        _getUI().disposeCmdLineDialog();
      }


      public void digitized(int x, int y, GeometryPanel gp) {
        m_input = new DigitizeObject(gp, x, y);
        _getUI().disposeCmdLineDialog();
      }
    });

    _setPickCursor(true);
    _getUI().showCmdLineDialog(dlg);
    // If the dialog closes without a click, m_input still holds the Integer from the main dialog,
    // and the check below returns false.
    _setPickCursor(false);

    if(m_input instanceof CmdAbortedException) {
      notifyAborted();
      return true;
    }

    if(!(m_input instanceof DigitizeObject)) {
      return false;
    }

    DigitizeObject dig = (DigitizeObject)m_input;

    Vector2D vector = new Vector2D();
    Point2D showVectorAt = new Point2D.Double();

    // The pick box is a 10 by 10 square in view coordinates, centred on the click.
    Rectangle2D pickBox = new Rectangle2D.Double(
      dig.getX() - 5, dig.getY() - 5, 10, 10);

    // Buffer that the segment iterator fills; only the first two coordinate pairs are read below.
    double[] crds = new double[8];
    
    GeometryPanel gp = dig.getGeometryPanel();
    Component o;

    Iterator<Component> it = gp.objectIterator(pickBox, true);
  _il1:
    while(it.hasNext()) {
      o = it.next();
      // Components rejected by the filter are skipped, with -1 passed for chain and parameter.
      if(!_accepts(o, -1, -1)) continue;
      
      // look for the first intersection segment with two end points
      for(GeometryPanel.SegmentIterator git = 
            gp.intersectionSegmentIterator(o, pickBox); ; ) {
        // A component with no LINE among its intersection segments with the pick box is skipped in
        // favour of the next one.
        if(!git.hasNext()) continue _il1;
        if(git.next(crds) == CtrlSegments.LINE) break;
      }

      Projection2D prj = gp.getProjection();
      AffineTransform v2m = prj.getViewToModel();
      
      // The click is converted to model coordinates so that it can be compared with the segment
      // end points.
      Point2D digPnt = v2m.transform(new Point2D.Double(dig.getX(), dig.getY()),
                                     new Point2D.Double());

      // The vector starts at the end point nearer to the click and points to the other one: for a
      // segment from (0, 0) to (10, 0) clicked near (1, 0), the result is (10, 0) drawn at (0, 0).
      if(digPnt.distance(crds[0], crds[1]) < digPnt.distance(crds[2], crds[3])) {
        vector.setLocation(crds[2] - crds[0], crds[3] - crds[1]);
        showVectorAt.setLocation(crds[0], crds[1]);
      }
      else {
        vector.setLocation(crds[0] - crds[2], crds[1] - crds[3]);
        showVectorAt.setLocation(crds[2], crds[3]);
      }
      showConfirmDialog(vector, showVectorAt);
      return true;
    }

    System.err.println(Messages.getString("kernel.constr.ConVector2D.11")); //$NON-NLS-1$    
    return false;
  }


  private void showPointPointDialog() {
    // The rubber band follows from the start point while the end point is picked. It is closed and
    // nulled before the confirm dialog, and the finally block closes it if the second pick is
    // aborted.
    LineRubberBand rb = null;
    try {
      Point2D sp = new Point2D.Double();
      Construction.getConstruction(m_krnl).point2D(
        Messages.getString("kernel.constr.ConVector2D.12"), sp, null, m_filter); //$NON-NLS-1$

      rb = new LineRubberBand(m_krnl, sp);

      Point2D ep = new Point2D.Double();
      Construction.getConstruction(m_krnl).point2D(
        Messages.getString("kernel.constr.ConVector2D.13"), ep, null, m_filter); //$NON-NLS-1$

      rb.close(); rb = null;

      showConfirmDialog(new Vector2D(sp, ep), sp);
    }
    catch(CmdAbortedException e) {
      notifyAborted();
    }
    finally {
      if(rb != null) rb.close();
    }
  }


  private void showAngleDialog() {
    try {
      double angle = Construction.getConstruction(m_krnl)
        .angle2D(Messages.getString("kernel.constr.ConVector2D.14"), Double.NaN, m_filter); //$NON-NLS-1$

      // The angle goes to Math.cos and Math.sin, so it is in radians; for example, pi/2 gives
      // roughly (0, 1). No anchor point is passed.
      Vector2D vec = new Vector2D(Math.cos(angle), Math.sin(angle));

      showConfirmDialog(vec, null);
    }
    catch(CmdAbortedException e) {
      notifyAborted();
    }
  }


  /**
   * Draws the vector and asks for its length or a change of direction. A typed length finishes the
   * construction, while an angle or a rotation changes vec in place and shows this dialog again.
   */
  private void showConfirmDialog(final Vector2D vec, final Point2D at) {

    UserInterface ui = m_krnl.getUserInterface();
    ui.drawVector(vec, at);

    final CmdLineDialog dlg = _getUI().getCmdLineDialog();
    dlg.setUniqueName("kernel.constr.ConVector2D-menu2"); //$NON-NLS-1$
    dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConVector2D.16")); //$NON-NLS-1$
    dlg.enableTextInput();
    dlg.setDefaultText(Geo2D.formatCoordinate(Geo2D.length(vec)));
    dlg.addChoice("Angle"); //$NON-NLS-1$
    dlg.addChoice("Rotate"); //$NON-NLS-1$
    dlg.addListener(new CmdLineDialog.Listener() {
      public void textEntered(String text) {
        try {
          Number n = m_krnl.getNumberInterpreter().getNumber(text);
          m_input = new Double(n.doubleValue());
          _getUI().disposeCmdLineDialog();
        }
        catch(IllegalArgumentException e) {
          System.err.println(Messages.getString("kernel.constr.ConVector2D.19")); //$NON-NLS-1$
        }
      }


      public void choiceSelected(int iChoice) {
         m_input = new Integer(iChoice);
         _getUI().disposeCmdLineDialog();
      }


      public void dialogAborted() {
        m_input = new CmdAbortedException();
        notifyAborted();
      }
    });

    m_input = null;
    _getUI().showCmdLineDialog(dlg);

    if(m_input == null) {
      return;
    }
    
    if(m_input instanceof Double) {
      double l = ((Double)m_input).doubleValue();
      // A typed length replaces the size and keeps the direction, so (3, 4) with 10 becomes (6,
      // 8). A vector that Geo2D.isNull reports as null has no direction, so it is laid along the x
      // axis instead.
      if(!Geo2D.isNull(vec)) {
        vec.normalize();
        vec.scaleBy(l);
      }
      else {
        vec.x = l;
        vec.y = 0;
      }

      notifyVectorConstructed(vec);
      return;
    }
    
    if(m_input instanceof Integer) {
      switch(((Integer)m_input).intValue()) {
      case 0: {
        // The copy constructor shares the kernel and filter. The listener keeps the length and
        // takes the new direction, so length 5 with angle 0 becomes (5, 0).
        ConAngle2D ca = new ConAngle2D(this);
        ca.setFilter(m_filter);
        ca.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConVector2D.20")); //$NON-NLS-1$
        ca.addListener(new ConAngle2D.Listener() {
          public void angleConstructed(double ang) {
            double len = vec.length();
            vec.setLocation(Math.cos(ang), Math.sin(ang));
            vec.scaleBy(len);
            
            ca.dispose();
          }

          public void dialogAborted() { m_input = new CmdAbortedException(); notifyAborted(); }
        });
        ca.show();
        break;
      }
      case 1:
        // Turns vec by the constructed angle through Vector2D.rotate.
        ConAngle2D cr = new ConAngle2D(this);
        cr.setFilter(m_filter);
        cr.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConVector2D.21")); //$NON-NLS-1$
        cr.addListener(new ConAngle2D.Listener() {
          public void angleConstructed(double ang) {
            vec.rotate(ang);            
            cr.dispose();
          }

          public void dialogAborted() { m_input = new CmdAbortedException(); notifyAborted(); }
        });
        cr.show();
        break;

      default: throw new InternalError();
      }
    }

    // An abort inside the nested angle dialog ends here; otherwise this dialog is shown again with
    // the changed vector.
    if(m_input instanceof CmdAbortedException) {
      return;
    }

    showConfirmDialog(vec, at);
  }


  private void notifyVectorConstructed(Vector2D vec) {
    Iterator<ConObject.Listener> it = listenerIterator();
    while(it.hasNext()) {
      Listener l = (Listener)it.next();
      l.vectorConstructed(vec);
    }
  }


  protected void notifyAborted() {
    super.notifyAborted();
  }
}

// End of file.
