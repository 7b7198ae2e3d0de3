package cib.cad.kernel.constr;

import cib.cad.db.comp.CtrlSegments;
import cib.cad.kernel.CmdLineDialog;
import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.DigitizeToken;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.MenuItemToken;
import cib.cad.kernel.TextToken;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.AttributedShape;
import cib.util.cmd.CmdAbortedException;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;
import cib.util.geo.NoIntersectionException;
import cib.util.geo.Vector2D;
import cib.util.view.Projection2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Interactively constructs a 2D point in two dimensional space.
 */
public class ConPoint2D extends ConObject {

    /** Name of the relative coordinates flag in the kernel properties. */
    private static final String PROPERTY_REL_COORD = "RelCoord";

    /** Last picked/keyed in point. */
    private static Point2D s_lastPoint = new Point2D.Double(0,0);

    /** Optional default point. */
    private Point2D m_defPoint = null;

    /** Object digitized by the last dialog. */
    private DigitizeObject m_digObject = null;

    /** Saves the value of the ortho mode flag at construction time.
     *  It is restored when the construction ends.
     */
    private boolean m_svOrthoMode = ConLineSeg2D.isOrthogonalMode();

    /** Paints the construction aids: the origin, the direction arrow
     *  and the path of a vectorial construction. */
    private static class _AnnotationRenderer
                            implements GeometryPanel.AnnotationRenderer {

    //
    // Instance variables.
    //

        /** Current origin of the vectorial construction. */
        private Point2D m_origin = new Point2D.Double(0,0);

        /** Current direction of the vectorial construction. */
        private Vector2D m_direction = Vector2D.NULL;

        /** Path implementing the vectorial construction. */
        private List<Point2D> m_path = new ArrayList<Point2D>();

    //
    // Instance methods.
    //

        /** Sets the origin of the construction.
         *  @param origin the new origin
         */
        public void setOrigin(Point2D origin) {
            m_origin = origin;
        }

        /** Sets the current direction of the construction.
         *  @param direction the new direction
         */
        public void setDirection(Vector2D direction) {
            m_direction = direction;
        }

        /** Clears the current construction path. */
        public void clearPath() {
            m_path.clear();
        }

        /** Extends the current construction path.
         *  @param pnt the point to add to the path
         */
        public void extendPath(Point2D pnt) {
            // Cloned because callers keep mutating the point they pass; the vectorial construction
            // moves its current point in place. Storing the reference would shift earlier vertices
            // along with it.
            m_path.add((Point2D) pnt.clone());
        }

        @Override
        public void paint(GeometryPanel p, Graphics g) {
            _drawOrigin(p, g);
            _drawDirection(p, g);
            _drawPath(p, g);
        }

        /** Paints the origin (a point). The display coordinates of
         *  the origin are determined. If they are outside the viewer,
         *  it appears in the bottom-left corner colored in light gray.
         *  Otherwise, it appears at its device location colored black.
         */
        private void _drawOrigin(GeometryPanel p, Graphics graphics) {

         // Determine transformation compatible with affine transformations.
            final int RI = 5;
            // RI is the radius of the filled circle and RO the half-length of the crosshair arms,
            // both in pixels.
            final int RO = 9;
            Point2D originModel = new Point2D.Double(m_origin.getX(),
                                                     m_origin.getY());
            Point2D originDevice = new Point2D.Double();

            Projection2D prj = p.getProjection();
            AffineTransform modelToView = prj.getModelToView();
            modelToView.transform(originModel, originDevice);

         // Check if the origin is visible.
            Color fillPaint = Kernel.getInstance().getTempGeometryFillPaint();
            Color drawPaint = Color.BLACK;

            // The visibility test needs the panel size, so only Swing panels get it. Other panels
            // draw the mark wherever it projects.
            if (p instanceof JPanel) {

             // Check if point is outside wiewport.
                JPanel panel = (JPanel)p;
                if (originDevice.getX() < 0
                || originDevice.getX() > panel.getWidth()
                || originDevice.getY() < 0
                || originDevice.getY() > panel.getHeight() ) {

                 // Make origin symbol appear in the lower-left corner.
                    originDevice.setLocation(20, panel.getHeight()-20);
                    // Light gray outline and a brighter fill set the substitute mark at (20,
                    // height - 20) apart from a real on-screen origin.
                    drawPaint = Color.LIGHT_GRAY;
                    fillPaint = fillPaint.brighter();
                }
            }

         // Draw the origin symbol.
            int x = (int) originDevice.getX();
            int y = (int) originDevice.getY();
            Graphics2D g = (Graphics2D) graphics;
            g.setStroke(new BasicStroke(1));
            g.setPaint(fillPaint);
            g.fillOval(x-RI, y-RI, 2*RI, 2*RI);
            g.setPaint(drawPaint);
            g.drawOval(x-RI, y-RI, 2*RI, 2*RI);
            g.drawLine(x-RO, y, x+RO, y);
            g.drawLine(x, y-RO, x, y+RO);
        }

        /** Shows the user a vector originating in the origin
         *  and pointing to the current direction, i.e. in the digitize
         *  direction.
         */
        private void _drawDirection(GeometryPanel p, Graphics graphics) {

         // Bail out if null vector.
            if (Geo2D.isNull(m_direction)) {
                return;
            }

         // Determine transformation compatible with affine transformations.
            final int ARROW_LENGTH = 20;
            final int ARROW_HEIGHT = 6;
            Projection2D prj = p.getProjection();
            AffineTransform modelToView = prj.getModelToView();

         // Determine device coordinates of start and end points.
            Point2D startPointDevice = new Point2D.Double();
            modelToView.transform(m_origin, startPointDevice);
            // The arrow spans one vector length in model units, so its screen length depends on
            // both the vector and the zoom.
            Point2D endPoint = new Point2D.Double(
                                        m_origin.getX() + m_direction.getX(),
                                        m_origin.getY() + m_direction.getY()  );
            Point2D endPointDevice = new Point2D.Double();
            modelToView.transform(endPoint, endPointDevice);
            Graphics2D g = (Graphics2D) graphics;
            g.setStroke(new BasicStroke(1));

         // Draw arrow.
            double l  = Geo2D.distance(startPointDevice, endPointDevice);
            double x1 = startPointDevice.getX();
            double y1 = startPointDevice.getY();
            double x2 = endPointDevice.getX();
            double y2 = endPointDevice.getY();

         // Shape the arrow according to start and end points.
            Path2D path = new Path2D.Double();
            // The arrow is built along the positive x axis with its tip at distance l, then
            // rotated by the device angle and moved to the start. Example: start (10, 10), end
            // (10, 60) gives l = 50 and angle pi/2, with the tip at (10, 60) and the head base at
            // (10, 40).
            path.moveTo(0.0, 0.0);
            path.lineTo(l-ARROW_LENGTH, 0.0);
            path.lineTo(l-ARROW_LENGTH, ARROW_HEIGHT);
            path.lineTo(l, 0.0);
            path.lineTo(l-ARROW_LENGTH, -ARROW_HEIGHT);
            path.lineTo(l-ARROW_LENGTH, 0.0);
            double angle = Math.atan2(y2-y1, x2-x1);
            AffineTransform trf = AffineTransform.getTranslateInstance(x1, y1);
            trf.rotate(angle);
            Shape shp = path.createTransformedShape(trf);

         // Paint arrow.
            g.setPaint(Color.WHITE);
            g.fill(shp);
            g.setPaint(Kernel.getInstance().getTempGeometryFillPaint());
            g.draw(shp);
        }

        /** Paints the current construction path. */
        private void _drawPath(GeometryPanel p, Graphics graphics) {

         // Determine transformation compatible with affine transformations.
            Projection2D prj = p.getProjection();
            AffineTransform modelToView = prj.getModelToView();

         // Build the path in device coordinates.
            Path2D path = new Path2D.Double();
            for (int i=0; i<m_path.size(); i++) {
                Point2D point = m_path.get(i);
                Point2D pnt = modelToView.transform(point, new Point2D.Double());
                // The first vertex starts the subpath. An empty path list draws nothing.
                if (i == 0) {
                    path.moveTo( pnt.getX(), pnt.getY() );
                }
                else {
                    path.lineTo( pnt.getX(), pnt.getY() );
                }
            }

         // Paint path.
            Graphics2D g = (Graphics2D) graphics;
            // Width 2, with dashes of 5 pixels on and 5 off.
            Stroke stroke = new BasicStroke(2, BasicStroke.CAP_SQUARE,
                                            BasicStroke.JOIN_BEVEL,
                                            10,
                                            new float[] { 5, 5 },
                                            0);
            g.setStroke(stroke);
            g.setPaint(Kernel.getInstance().getTempGeometryFillPaint());
            g.draw(path);
        }
    }

    /** Renderer for the construction aids. */
    private _AnnotationRenderer m_renderer = new _AnnotationRenderer();

//
// Instance methods.
//

    /** Constructs ConPoint2D.
     *  @param krnl the associated kernel
     */
    public ConPoint2D(Kernel krnl) {
        super(krnl);
        _init();
    }

    /** Constructs ConPoint2D from another construction.
     *  @param con the construction to derive from
     */
    protected ConPoint2D(ConObject con) {
        super(con);
        _init();
    }

    private void _init() {
        setPrompt(Messages.getString("kernel.constr.ConPoint2D.5")); //$NON-NLS-1$
        // Captured again after the superclass constructor has run. notifyPointConstructed and
        // notifyAborted restore ortho mode to this value.
        m_svOrthoMode = ConLineSeg2D.isOrthogonalMode();
    }

    /** Returns <code>true</code> if relative coordinates are
     *  accepted.
     *  @return <code>true</code> if the relative coordinates flag
     *          is set
     */
    public static boolean getRelCoordFlag() {
        try {
            Kernel krnl = Kernel.getInstance();
            // Only the exact value 1 enables relative mode. A missing, non-numeric or other value,
            // or any failure while reading it, counts as off.
            if (1 == Integer.parseInt(krnl.getProperty(PROPERTY_REL_COORD))) {
                return true;
            }
            return false;
        }
        catch (Throwable e) {
            return false;
        }
    }

    /** Sets or clears the relative coordinates flag in
     *  the current kernel.
     *  @param flag the new value of the relative coordinates flag
     */
    public static void setRelCoordFlag(boolean flag) {
        Kernel krnl = Kernel.getInstance();
        krnl.setProperty(PROPERTY_REL_COORD, flag ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Returns the last point if relative
     *  coordinates are accepted, or the zero point otherwise.
     *  If a <code>{@link Point2D}</code> is specified,
     *  then it is reused and returned.
     *  @param p the point to reuse, or null
     *  @return the relative coordinate
     */
    public static Point2D getRelCoord(Point2D p) {
        Point2D ret = (p != null)? p : new Point2D.Double();
        ret.setLocation(getRelCoordX(), getRelCoordY());
        return ret;
    }

    /** Returns the X-ordinate of the last point,
     *  if relative coordinates are accepted, or the zero coordinate otherwise.
     *  @return the X-ordinate for the relative coordinate
     */
    public static double getRelCoordX() {
        return getRelCoordFlag()? s_lastPoint.getX() : 0.0;
    }

    /** Returns the Y-ordinate of the last point,
     *  if relative coordinates are accepted, or the zero coordinate otherwise.
     *  @return the Y-ordinate for the relative coordinate
     */
    public static double getRelCoordY() {
        return getRelCoordFlag()? s_lastPoint.getY() : 0.0;
    }

    /** Sets a new last point. The implementation stores it internally.
     *  @param p the new point
     */
    public static void setRelCoord(Point2D p) {
        setRelCoord(p.getX(), p.getY());
    }

    /** Sets a new last point. The implementation stores it internally.
     *  @param x the X-ordinate of the new point
     *  @param y the y-ordinate of the new point
     */
    public static void setRelCoord(double x, double y) {
        // Updates the shared point in place. Holders of s_lastPoint, such as the renderer origin,
        // see the change.
        s_lastPoint.setLocation(x,y);
    }

    /** Returns the last <code>{@link DigitizeObject}</code>, i.e. the
     *  digitize object holding location and <code>{@link GeometryPanel}</code>
     *  of the last digitization made in the dialog.
     *  @return the last digitize object used in the dialog
     */
    public DigitizeObject getLastDigitizeObject() {
        return m_digObject;
    }

    /** Sets the default point proposed to the user when drawing
     *  the point. If it is non-<code>null</code>, then the coordinates
     *  of the point are put in the text field of the dialog the
     *  first time the user is prompted for the point. Afterwards,
     *  the user is free to edit the coordinates, to digitize the
     *  point or requesting one of the options.
     *  @param pnt the default coordinates or <code>null</code>
     */
    public void setDefault(Point2D pnt) {
        // Copied here and in getDefault, so callers cannot change the stored default through a
        // shared reference.
        m_defPoint = (pnt == null)? null: (Point2D) pnt.clone();
    }

    /** Returns the default point if it has been set, null otherwise.
     *  @return the default point
     */
    public Point2D getDefault() {
        return (m_defPoint == null)? null : (Point2D) m_defPoint.clone();
    }


   /** Listener interface for <code>ConPoint2D</code>.
    */
    public interface Listener extends ConObject.Listener {

       /** Invoked when a point has been constructed.
        *  @param p the constructed point
        */
        public void pointConstructed(Point2D p);

    }

   /** A convenience class for the <code>{@link ConPoint2D.Listener}</code>
    *  interface. The methods do nothing.
    */
    public static class Adapter implements ConPoint2D.Listener {

        @Override
        public void dialogAborted() {
        }

        @Override
        public void pointConstructed(Point2D p) {
        }

    }

  /**
   * Shows the dialog and waits until the point is constructed
   * or the dialog is aborted. The listeners are notified with a
   * <code>{@link Listener#pointConstructed}</code> call when a
   * point has been constructed.
   */
    @Override
    public void show() {
        // Resets the coordinate count so a reused instance starts again with X, and forgets the
        // previous digitization.
        m_nValues = 0;
        m_digObject = null;
        showConPointDialog();
    }

   /** Prevents the current show method from further execution. */
    @Override
    public void dispose() {
        _setDigitizeCursor(false);
        // Closing the dialog also ends the blocking showCmdLineDialog call in the running show
        // loop.
        _getUI().disposeCmdLineDialog();
    }

    /** Sets or clears the digitize cursor in all frames.
     *  @param on <code>true</code> if the digitize cursor shall be shown
     */
    @Override
    public void setDigitizeCursor(boolean on) {
        _setDigitizeCursor(on);
    }

    /** Used to show or to hide the relative coordinates
     *  visual aid.
     *  @param on <code>true</code> if the aid should be drawn
     */
    public void showRelativeCoordinatesAid(boolean on) {
        _showRelativeCoordinatesAid(on);
    }

   /** Shows the viewport coordinates of the relative point
    *  reference if drawing is enabled. The current viewport is queried, its
    *  projection matrix applied and the origin visualized.
    *  If the relative reference is outside the viewport, it appears in the
    *  lower left corner.
    *  @param on <code>true</code> if the aid should be drawn
    */
    private void _showRelativeCoordinatesAid(boolean on) {

     // Bail out if drawing is disabled.
        if ( ! _getUI().isDrawingEnabled()) {
            return;
        }

        // The renderer gets s_lastPoint itself, not a copy, so the origin mark follows later
        // in-place updates of the last point.
        m_renderer.setOrigin(getRelCoordFlag() ? s_lastPoint : new Point2D.Double());
        m_renderer.setDirection(Vector2D.NULL);

     // Add or remove annotation renderer in all frames.
        Iterator<GeometryPanel> it = _getUI().geometryPanelIterator();
        while (it.hasNext()) {
            GeometryPanel gp = it.next();
            if (on) {
                gp.addAnnotationRenderer(m_renderer);
            }
            else {
                gp.removeAnnotationRenderer(m_renderer);
            }
        }
    }

    /** Shows a vectorial construction if drawing is enabled. The current viewport is queried, its
     *  projection matrix applied and the origin visualized. The direction
     *  of the vector is visualized by drawing an arrow. If the origin
     *  is outside the viewport, it appears in the lower left corner.
     *  @param origin the start of the vectorial construction
     *  @param vec the direction of the vectorial construction
     *  @param on <code>true</code> if the aide should be drawn,
     *            otherwise it is erased
     */
    private void _showVectorialConstructionAid(Point2D origin, Vector2D vec, boolean on) {

     // Bail out if drawing is disabled.
        if ( ! _getUI().isDrawingEnabled()) {
            return;
        }

     // Draw if required.
        if (on) {
            m_renderer.setOrigin(origin);
            m_renderer.setDirection(vec);

         // Add annotation renderer in all frames.
            Iterator<GeometryPanel> it = _getUI().geometryPanelIterator();
            while (it.hasNext()) {
                it.next().addAnnotationRenderer(m_renderer);
            }
            return;
        }

     // Remove from all frames.
        Iterator<GeometryPanel> it = _getUI().geometryPanelIterator();
        while (it.hasNext()) {
            it.next().removeAnnotationRenderer(m_renderer);
        }

    }

  /** Sets or clears the snap cursor and the microscope in all frames.
   *  @param on <code>true</code> if the snap cursor shall
   *            be displayed, <code>false</code> if the default
   *            cursor shall be used
   */
    private void _setDigitizeCursor(boolean on) {

     // Bail out if drawing is disabled.
        if ( ! _getUI().isDrawingEnabled()) {
            return;
        }

     // Set cursor for every frame.
        Cursor cursor = on ? Construction.getSnapCursor()
                : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        _setMicroscopeInAllWindows(on);
        Iterator<GeometryPanel> it = _getUI().geometryPanelIterator();
        while (it.hasNext()) {
            Component panel = (Component) it.next();
            panel.setCursor(cursor);
        }
    }

  /** Shows or hides the microscope in all window panels.
   *  Internal utility method.
   *  @param on <code>true</code> if the microscope shall appear
   */
    private void _setMicroscopeInAllWindows(boolean on) {
        UserInterface ui = m_krnl.getUserInterface();
        Iterator<GeometryPanel> itgp = ui.geometryPanelIterator();
        while (itgp.hasNext()) {
            itgp.next().enableMicroscope(on);
        }
    }

    // Dialog result and the coordinates entered so far.
    private int m_input    = -1;
    private int m_nValues  = 0;
    private double[] m_values = new double[2];

    private void showConPointDialog() {
      startMenu:
        for (;;) {
            final CmdLineDialog dlg = _getUI().getCmdLineDialog();
            dlg.setUniqueName("kernel.constr.ConPoint2D-menu0");
            m_input = -1;

         // Enable input of coordinates and setting relative mode.
            dlg.setPrompt(getPrompt()
                + (getRelCoordFlag()
                   ? Messages.getString("kernel.constr.ConPoint2D.7") //$NON-NLS-1$
                   : "") //$NON-NLS-1$
                + (m_nValues == 1
                   ? Messages.getString("kernel.constr.ConPoint2D.9") //$NON-NLS-1$
                   : "") //$NON-NLS-1$
                );
            dlg.setPromptHints(
                   Messages.getString("kernel.constr.ConPoint2D.11")); //$NON-NLS-1$

          // Enable text input.
            dlg.enableTextInput();
            // The default covers the ordinates still missing: both on the first prompt, only Y
            // after X was typed.
            if (m_defPoint != null) {
                if (m_nValues == 0) {
                    dlg.setDefaultText(
                        Geo2D.formatCoordinate(m_defPoint.getX())
                        + " " + Geo2D.formatCoordinate(m_defPoint.getY()) //$NON-NLS-1$
                    );
                }
                else if (m_nValues == 1) {
                    dlg.setDefaultText(Geo2D.formatCoordinate(m_defPoint.getY()) );
                }
            }

          // Enable digitize input.
            dlg.enableDigitize(-1);

         // Enable absolute setting if relative position is default.
            dlg.addChoice("Absolute"); //$NON-NLS-1$
            // Choice indices follow addChoice order, and separators take no index: 0 Absolute, 1
            // Relative, 2 Intersect, 3 Project, 4 Vectorial. The switch on m_input below relies on
            // this numbering.
            dlg.setChoiceHints(0, Messages.getString("kernel.constr.ConPoint2D.12")); //$NON-NLS-1$
            dlg.setChoiceChecked(0, ! getRelCoordFlag());

         // Enable relative setting if absolute position is default.
            dlg.addChoice("Relative"); //$NON-NLS-1$
            dlg.setChoiceHints(1, Messages.getString("kernel.constr.ConPoint2D.14")); //$NON-NLS-1$
            dlg.setChoiceChecked(1, getRelCoordFlag());

         // Enable intersection calculation.
            dlg.addSeparator();
            dlg.addChoice("Intersect"); //$NON-NLS-1$
            dlg.setChoiceHints(2, Messages.getString("kernel.constr.ConPoint2D.16")); //$NON-NLS-1$

         // Enable projection calculation.
            dlg.addChoice("Project"); //$NON-NLS-1$
            dlg.setChoiceHints(3, Messages.getString("kernel.constr.ConPoint2D.18")); //$NON-NLS-1$

         // Enable vectorial construction.
            dlg.addChoice("Vectorial"); //$NON-NLS-1$
            dlg.setChoiceHints(4, Messages.getString("kernel.constr.ConPoint2D.20")); //$NON-NLS-1$

         // Set text listener.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void textEntered(String text) {
                        boolean relative = getRelCoordFlag();
                        text = text.trim();
                        // A leading "!" forces absolute input and "@" forces relative input for
                        // this value only, whatever the RelCoord flag says. The prefix is stripped
                        // before parsing.
                        if (text.startsWith("!")) { //$NON-NLS-1$
                            relative = false;
                            text = text.substring(1);
                        }
                        else if (text.startsWith("@")) { //$NON-NLS-1$
                            relative = true;
                            text = text.substring(1);
                        }
                        double crd;
                        try {
                            crd = m_krnl.getNumberInterpreter()
                                                 .getNumber(text)
                                                 .doubleValue();
                        }
                        catch (IllegalArgumentException e) {
                            // Unparsable text is reported and ignored. The dialog stays open and
                            // m_nValues is unchanged.
                            System.err.println(Messages.getString("kernel.constr.ConPoint2D.23")); //$NON-NLS-1$
                            return;
                        }
                        // Relative input offsets the ordinate being entered by the matching
                        // ordinate of the last point. Example: last point (10, 5), "@3" then "@-2"
                        // gives (13, 3).
                        if (relative) {
                            if (m_nValues == 0) {
                                crd += s_lastPoint.getX();
                            }
                            else {
                                crd += s_lastPoint.getY();
                            }
                        }
                        // Values arrive one per entry, first X, then Y. m_values has room for
                        // exactly these two, and show() resets m_nValues to 0 before a new point.
                        m_values[m_nValues++] = crd;
                        if (m_nValues == 2) {
                            notifyPointConstructed(
                                new Point2D.Double(m_values[0], m_values[1])
                            );
                        }
                        else {
                            // After the X value the dialog is closed with -1, so the loop reopens
                            // it asking for Y.
                            m_input = -1;
                            _getUI().disposeCmdLineDialog();
                        }
                    }
                }
            );

         // Set choice listener.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void choiceSelected(int iChoice) {
                        m_input = iChoice;
                        _getUI().disposeCmdLineDialog();
                    }
                }
            );

         // Set digitize listener.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void digitized(int x, int y, GeometryPanel gp) {
                        m_digObject = new DigitizeObject(gp, x, y);
                        // The click is kept for getLastDigitizeObject before the point is derived
                        // from it.
                        Point2D pnt = _pointFromDigitizedInput(x, y, gp);
                        if (pnt != null) {
                            notifyPointConstructed(pnt);
                        }
                    }
                }
            );

         // Notify abortion if the dialog is removed.
            dlg.addListener(
               new CmdLineDialog.Listener() {
                  public void dialogAborted() {
                     notifyAborted();
                  }
               }
            );

         // Listen whenever the dialog is interrupted.
            dlg.addListener(
               new CmdLineDialog.Listener() {
                  // While another command interrupts the dialog, the snap cursor and the
                  // relative-coordinate aid are removed, then restored when it ends.
                  public void interruptStarts(String argList) {
                     ConPoint2D.this._setDigitizeCursor(false);
                     ConPoint2D.this._showRelativeCoordinatesAid(false);
                  }
                  public void interruptEnds() {
                     ConPoint2D.this._setDigitizeCursor(true);
                     ConPoint2D.this._showRelativeCoordinatesAid(true);
                  }
               }
            );

         // Extend the context menu.
            dlg.addListener(
               new CmdLineDialog.ContextMenuListener() {
                  public void extendContextMenu(JPopupMenu m) {
                     m.addSeparator();

                   // Create radio button menu items
                      final JRadioButtonMenuItem absRB =
                         new JRadioButtonMenuItem(Messages.getString("kernel.constr.ConPoint2D.24")); //$NON-NLS-1$
                      final JRadioButtonMenuItem relRB =
                         new JRadioButtonMenuItem(Messages.getString("kernel.constr.ConPoint2D.25")); //$NON-NLS-1$
                      m.add(absRB);
                      m.add(relRB);

                   // Set selection reflecting property state.
                      absRB.setSelected(! getRelCoordFlag());
                      relRB.setSelected(getRelCoordFlag());

                   // Add action listeners
                      absRB.addActionListener(
                         new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                               // The menu item feeds the Absolute choice through the argument
                               // queue instead of setting the flag directly, so the dialog loop
                               // handles it like a typed choice.
                               m_krnl.addArgument(new MenuItemToken("Absolute")); //$NON-NLS-1$
                               m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                            }
                         }
                      );
                      relRB.addActionListener(
                         new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                               m_krnl.addArgument(new MenuItemToken("Relative")); //$NON-NLS-1$
                               m_krnl.getUserInterface().consumeArgsByCmdLineDialog();
                            }
                         }
                      );
                  }
               }
            );

         // Enable digitize mode in all frames.
            _setDigitizeCursor(true);
            _showRelativeCoordinatesAid(true);

         // Show dialog and wait for the user input.
            m_input = -2;
            _getUI().showCmdLineDialog(dlg);
            // Cursor and aid are switched off whatever the outcome, and they are switched on again
            // if the loop prompts once more.
            _setDigitizeCursor(false);
            _showRelativeCoordinatesAid(false);

            if (m_input == -2) {
                return;
            }
            switch(m_input) {
                // Reached after the X value was typed. The loop prompts again, with the Y default
                // and the second-value prompt suffix.
                case -1: {
                    if (m_nValues == 2) {
                        return;
                    }
                    continue startMenu;
                }
                case 0: {
                    setRelCoordFlag(false);
                    continue startMenu;
                }
                case 1: {
                    setRelCoordFlag(true);
                    continue startMenu;
                }
                case 2: {
                    showIntersectDialog();
                    return;
                }
                case 3: {
                    showProjectionDialog();
                    return;
                }
                case 4: {
                    Point2D origin = new Point2D.Double(0,0);
                    // A copy is passed because showVectorialDialog moves its point argument in
                    // place, while s_lastPoint is shared by all instances.
                    origin.setLocation(s_lastPoint);
                    showVectorialDialog(new Vector2D(1.0, 0.0), origin);
                    return;
                }
                default: {
                    throw new InternalError();
                }
            }
        }
    }

    private void showIntersectDialog() {

     // Pick first element.
        final Set<Shape> shapes1 = new HashSet<Shape>();
        // Receives the location and panel of the first pick. The panel stays null if the element
        // was constructed instead of picked.
        final DigitizeObject dig1 = new DigitizeObject(null, 0, 0);
        boolean unbounded1 = showIntersectDialog(
                           Messages.getString("kernel.constr.ConPoint2D.47"), //$NON-NLS-1$
                           shapes1, dig1);
        // An aborted dialog leaves the set empty, so this check also covers abort.
        if (shapes1.isEmpty()) {
            return;
        }

     // Intersect the aggregate of selected shapes with itself.
        if (shapes1.size() > 1) {

            // Only a pick can yield more than one shape, since Line and Circle add one each. So
            // dig1 then holds the click used as bias below. If the picked shapes do not meet each
            // other, the code falls through to asking for a second element.
            final Set<Point2D> pnts = new HashSet<Point2D>();
            intersect(shapes1, unbounded1, shapes1, unbounded1, pnts);

         // Select point nearest to last digitization.
            if (! pnts.isEmpty()) {
                GeometryPanel gp = dig1.getGeometryPanel();
                // Ungridded, so the bias is the actual click and not a grid node.
                Point2D biasPnt = gp.ungriddedModelPoint(dig1.getX(), dig1.getY());
                Iterator<Point2D> it = pnts.iterator();
                Point2D iscPnt = it.next();
                double dist = Geo2D.distance(iscPnt, biasPnt);
                while (it.hasNext()) {
                    Point2D p = it.next();
                    double d = Geo2D.distance(p, biasPnt);
                    if (d < dist) {
                        dist = d;
                        iscPnt = p;
                    }
                }
            // Accept this point.
                notifyPointConstructed(iscPnt);
                return;
            }
        }

     // Pick second element.
        final Set<Shape> shapes2 = new HashSet<Shape>();
        boolean unbounded2 = showIntersectDialog(
                           Messages.getString("kernel.constr.ConPoint2D.48"), //$NON-NLS-1$
                           shapes2, null);
        if (shapes2.isEmpty()) {
            return;
        }

     // Find intersections.
        final Set<Point2D> pnts = new HashSet<Point2D>();
        intersect(shapes1, unbounded1, shapes2, unbounded2, pnts);
        // The second set may again hold several shapes. Every pairwise intersection is a
        // candidate.
        Point2D iscPnt = selectIntersectionPoint(pnts.iterator());
        if (iscPnt == null) {
            return;
        }

     // Accept this point.
        notifyPointConstructed(iscPnt);
    }

  /** Intersects each shape of the first set with each shape of the
   *  second set and collects the intersection points. Lines flagged
   *  as unbounded are treated as infinite.
   */
    private void intersect(Set<Shape> shapes1, boolean unbounded1,
                           Set<Shape> shapes2, boolean unbounded2, Set<Point2D> pnts) {

     // For each combination.
        Iterator<Shape> it1 = shapes1.iterator();
        while (it1.hasNext()) {
            Shape shp1 = it1.next();
            Iterator<Shape> it2 = shapes2.iterator();
          l2: while (it2.hasNext()) {
                Shape shp2 = it2.next();

                // This is an identity check, not an equality check. When a set is intersected with
                // itself, it keeps a shape from being paired with itself. Each unordered pair is
                // still visited twice, and addPoint drops the repeated points.
                if (shp1 == shp2) {
                    continue l2;
                }

             // Ensure geometric context.
                try {

                 // First is a line-
                    if (shp1 instanceof Line2D) {
                        Line2D lin1 = (Line2D) shp1;

                     // Second is a line.
                        if (shp2 instanceof Line2D) {
                            Point2D pnt = new Point2D.Double();
                            Line2D lin2 = (Line2D) shp2;
                            // Two lines yield at most one point. A NoIntersectionException skips
                            // only this pair, through the catch below.
                            Geo2D.intersection(lin1, unbounded1, lin2, unbounded2, pnt);
                            addPoint(pnt, pnts);
                            continue l2;
                        }

                     // Second is something else.
                        else if (shp2 instanceof Ellipse2D) {
                            Ellipse2D ell2 = (Ellipse2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(lin1, unbounded1, ell2);
                            addPoints(it, pnts);
                            continue l2;
                        }
                        else if (shp2 instanceof Arc2D) {
                            Arc2D arc2 = (Arc2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(lin1, unbounded1, arc2);
                            addPoints(it, pnts);
                            continue l2;
                        }
                        // Any other shape, such as quadratic or cubic segments or picked
                        // attributed shapes, is intersected through its untransformed path
                        // iterator. The unbounded flags matter only in the Line2D branches.
                        PathIterator pit = shp2.getPathIterator(null);
                        Iterator<Point2D> it = Geo2D.intersection(pit, lin1, unbounded1);
                        addPoints(it, pnts);
                        continue l2;
                    }

                 // First is an ellipse.
                    else if (shp1 instanceof Ellipse2D) {
                        Ellipse2D ell1 = (Ellipse2D) shp1;

                     // Second is a line.
                        if (shp2 instanceof Line2D) {
                            Line2D lin2 = (Line2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(lin2, unbounded2, ell1);
                            addPoints(it, pnts);
                            continue l2;
                        }

                     // Second is a curve.
                        else if (shp2 instanceof Ellipse2D) {
                            Ellipse2D arc2 = (Ellipse2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(ell1, arc2);
                            addPoints(it, pnts);
                            continue l2;
                        }
                        else if (shp2 instanceof Arc2D) {
                            Arc2D arc2 = (Arc2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(ell1, arc2);
                            addPoints(it, pnts);
                            continue l2;
                        }
                        PathIterator pit = shp2.getPathIterator(null);
                        Iterator<Point2D> it = Geo2D.intersection(pit, ell1);
                        addPoints(it, pnts);
                        continue l2;
                    }

                 // First is an arc.
                    else if (shp1 instanceof Arc2D) {
                        Arc2D arc1 = (Arc2D) shp1;

                     // Second is a line.
                        if (shp2 instanceof Line2D) {
                            Line2D lin2 = (Line2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(lin2, unbounded2, arc1);
                            addPoints(it, pnts);
                            continue l2;
                        }

                     // Second is a curve.
                        else if (shp2 instanceof Ellipse2D) {
                            Ellipse2D ell2 = (Ellipse2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(ell2, arc1);
                            addPoints(it, pnts);
                            continue l2;
                        }
                        else if (shp2 instanceof Arc2D) {
                            Arc2D arc2 = (Arc2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(arc1, arc2);
                            addPoints(it, pnts);
                            continue l2;
                        }
                        PathIterator pit = shp2.getPathIterator(null);
                        Iterator<Point2D> it = Geo2D.intersection(pit, arc1);
                        addPoints(it, pnts);
                        continue l2;
                    }

                 // Fallback for general shapes.
                    else {
                        PathIterator pit1 = shp1.getPathIterator(null);

                     // Second is a line.
                        if (shp2 instanceof Line2D) {
                            Line2D lin2 = (Line2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(pit1, lin2, unbounded2);
                            addPoints(it, pnts);
                            continue l2;
                        }

                     // Second is something else.
                        else if (shp2 instanceof Ellipse2D) {
                            Ellipse2D ell2 = (Ellipse2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(pit1, ell2);
                            addPoints(it, pnts);
                            continue l2;
                        }
                        else if (shp2 instanceof Arc2D) {
                            Arc2D arc2 = (Arc2D) shp2;
                            Iterator<Point2D> it = Geo2D.intersection(pit1, arc2);
                            addPoints(it, pnts);
                            continue l2;
                        }
                        PathIterator pit2 = shp2.getPathIterator(null);
                        Iterator<Point2D> it = Geo2D.intersection(pit1, pit2);
                        addPoints(it, pnts);
                        continue l2;
                    }
                }
                catch(NoIntersectionException e) {
                 // Ignore.
                }
            }
        }
    }

  /** Adds the given point to the set of points
   *  if it not already present. The linear search
   *  is due to mathematical equality instead of identity.
   */
    private void addPoint(Point2D pnt, Set<Point2D> pnts) {
        // The HashSet is used only as storage. Its own equals check is exact, so it would keep
        // nearly equal points as distinct entries.
        Iterator it = pnts.iterator();
        while (it.hasNext()) {
            Point2D p = (Point2D) it.next();
            if (Geo2D.equality(p, pnt)) {
                return;
            }
        }
        pnts.add(pnt);
    }

  /** Adds all points of the iterator into the
   *  set by using method addPoint.
   */
    private void addPoints(Iterator<Point2D> pit, Set<Point2D> pnts) {
        while (pit.hasNext()) {
            addPoint(pit.next(), pnts);
        }
    }

    /** Asks the user to pick shapes from the drawing or to construct
     *  a line or a circle. The shapes set is cleared first.
     *  @param prompt the prompt of the dialog
     *  @param shapes the shapes
     *  @param dig the optional digitize object
     *  @return <code>true</code> if the shape is unbounded
     */
    private boolean showIntersectDialog(String prompt, final Set<Shape> shapes, final DigitizeObject dig) {

        boolean unbounded = false;

        final CmdLineDialog dlg = _getUI().getCmdLineDialog();
        dlg.setUniqueName("kernel.constr.ConPoint2D-menu2");
        dlg.setPrompt(getPrompt() + "> " + prompt); //$NON-NLS-1$
        dlg.enableTextInput(false);
        dlg.enableDigitize(-1);

      // Create choice for line and circle curve.
        dlg.addChoice("Line");
        dlg.addChoice("Circle");

     // Clear the shapes set on every show operation.
        shapes.clear();

     // Set choice and digitize listener.
        dlg.addListener(
            new CmdLineDialog.Listener() {
                public void choiceSelected(int iChoice) {
                    m_input = iChoice;
                    _getUI().disposeCmdLineDialog();
                }
                public void digitized(int x, int y, GeometryPanel gp) {
                    // The click is recorded even if it hits nothing, so dig always reflects the
                    // last click.
                    if (dig != null) {
                        dig.setLocation(x, y);
                        dig.setGeometryPanel(gp);
                    }
                    // A 10 by 10 pixel box centred on the click, in device coordinates.
                    Rectangle2D pickBox = new Rectangle2D.Double(x-5, y-5, 10, 10);
                    Iterator<cib.cad.db.comp.Component> it = gp.objectIterator(pickBox, true);
                  l1: while (it.hasNext()) {
                        cib.cad.db.comp.Component cmp = it.next();
                        if (_accepts(cmp, -1, -1)) {

                         // Special treatment for composite curves.
                            if (cmp instanceof CtrlSegments) {
                                CtrlSegments ctrlSegs = (CtrlSegments) cmp;
                                NamedListIterator<Point2D> pit = cmp.controlPointIterator();
                                // Eight slots fit the largest segment, a cubic with four control
                                // points. LINE uses the first four, while QUAD and ARC use six.
                                double[] crds = new double[8];
                                for (;;) {

                                 // One segment too far.
                                    if (! pit.hasNext()) {
                                        // This is the only exit of the loop. Once the control
                                        // points are exhausted, the next picked component is
                                        // examined.
                                        continue l1;
                                    }

                                // Take next and make appropriate shape.
                                    pit.next();
                                    // The segment is named after the control point just passed, so
                                    // previousName is read after next().
                                    int name = pit.previousName();
                                    switch(ctrlSegs.getCtrlType(name)) {
                                        case CtrlSegments.LINE: {
                                         // Line segment.
                                            ctrlSegs.getSegmentCrds(name, crds);
                                            shapes.add(new Line2D.Double(
                                                crds[0], crds[1], crds[2], crds[3]));
                                            } break;
                                        case CtrlSegments.QUAD: {
                                         // Quadratic segment.
                                            ctrlSegs.getSegmentCrds(name, crds);
                                            shapes.add(new QuadCurve2D.Double(
                                                crds[0], crds[1], crds[2], crds[3], crds[4], crds[5]));
                                            } break;
                                        case CtrlSegments.CUBIC: {
                                         // Cubic segment.
                                            ctrlSegs.getSegmentCrds(name, crds);
                                            shapes.add(new CubicCurve2D.Double(
                                                crds[0], crds[1], crds[2], crds[3], crds[4], crds[5], crds[6], crds[7]));
                                            } break;
                                        case CtrlSegments.ARC: {
                                         // Arc segment through three points.
                                            ctrlSegs.getSegmentCrds(name, crds);
                                            Arc2D arc = Geo2D.calculateArc2D(
                                                new Point2D.Double(crds[0], crds[1]),
                                                new Point2D.Double(crds[2], crds[3]),
                                                new Point2D.Double(crds[4], crds[5]),
                                                new Arc2D.Double());
                                            shapes.add(arc);
                                        } break;
                                        // Segment types not listed contribute no shape.
                                        default: {
                                        } break;
                                    }
                                }
                            }
                            else {
                             // Default shape iterator is sufficient.
                                Iterator<AttributedShape> sit = cmp.shapeIterator();
                                while (sit.hasNext()) {
                                    shapes.add(sit.next());
                                }
                            }
                        }
                    }
                    // A click that hits no accepted object keeps the dialog open for another try.
                    if (shapes.isEmpty()) {
                        System.err.println(Messages.getString("kernel.constr.ConPoint2D.53")); //$NON-NLS-1$
                    }
                    else {
                        m_input = -1;
                        _getUI().disposeCmdLineDialog();
                    }
                }
            }
        );

     // Notify abortion if the dialog is removed.
        dlg.addListener(
            new CmdLineDialog.Listener() {
                public void dialogAborted() {
                    notifyAborted();
                }
                public void interruptEnds() {
                    _setDigitizeCursor(true);
                }
            }
        );

     // Enable digitize mode in all frames.
        _setDigitizeCursor(true);

     // Show dialog and wait for the user input.
        m_input = -2;
        _getUI().showCmdLineDialog(dlg);
        _setDigitizeCursor(false);
        if (m_input == -2) {
            return false;
        }
        switch(m_input) {
            case -1: {

             // Bounded shapes picked from the drawing.
                UserInterface ui = m_krnl.getUserInterface();
                // Picked shapes are bounded, so picked lines stay segments in intersect. Each one
                // is drawn to show the selection.
                Iterator<Shape> it = shapes.iterator();
                while (it.hasNext()) {
                    ui.draw(it.next());
                    unbounded = false;
                }
            } break;
            case 0: {

             // Create a line2D.
                final ConLine2D cl1 = new ConLine2D(this);
                cl1.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.54")); //$NON-NLS-1$
                cl1.setFilter(m_filter);
                cl1.addListener(
                    new ConLine2D.Listener() {
                        public void lineConstructed(Line2D l) {
                            shapes.add(l);
                            m_input = 0;
                            cl1.dispose();
                        }
                        public void dialogAborted() {
                            notifyAborted();
                        }
                    }
                );
                // m_input is reset to -2 before the nested show(). The child's listener writes 0
                // into this object's m_input, not the child's, so -2 afterwards means the nested
                // construction was aborted. The same pattern is used for every nested construction
                // in this class.
                m_input = -2;
                cl1.show();
                if (m_input == -2) {
                    return false;
                }
                // A constructed line is treated as infinite. The flag applies to the whole set,
                // which here holds only that line.
                unbounded = true;
            } break;
            case 1: {

             // Create a circle.
                final ConCircle2D ca1 = new ConCircle2D(this);
                ca1.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.55")); //$NON-NLS-1$
                ca1.setFilter(m_filter);
                ca1.addListener(
                    new ConCircle2D.Adapter() {
                        public void circleConstructed(Ellipse2D c) {
                            shapes.add(c);
                            m_input = 0;
                            ca1.dispose();
                        }
                        public void dialogAborted() {
                            notifyAborted();
                        }
                    }
                );
                m_input = -2;
                ca1.show();
                if (m_input == -2) {
                    return false;
                }
                // Also set for a circle. intersect reads the flag only in its Line2D branches, so
                // here it has no effect.
                unbounded = true;
            } break;
            default: {
                throw new InternalError(Messages.getString("kernel.constr.ConPoint2D.56")); //$NON-NLS-1$
            }
        }
        return unbounded;
    }

    /** Returns the intersection point nearest to the mouse
     *  click, or <code>null</code> if there is no intersection
     *  or the dialog was aborted.
     */
    private Point2D selectIntersectionPoint(Iterator<Point2D> it) {

     // Return if no intersection could be found.
        if ( ! it.hasNext()) {
            System.err.println(Messages.getString("kernel.constr.ConPoint2D.57")); //$NON-NLS-1$
            // With no intersection, the main point dialog is restarted from here and null is
            // returned. Any point built there is delivered by that nested call, so the caller only
            // has to return.
            showConPointDialog();
            return null;
        }

     // Save the first point.
        Point2D iscPnt = it.next();

     // Return if there is only one possible intersection point.
        if (! it.hasNext()) {
            // A single candidate is taken without asking for a click.
            return iscPnt;
        }

     // Create the dialog.
        final CmdLineDialog dlg = _getUI().getCmdLineDialog();
        dlg.setUniqueName("kernel.constr.ConPoint2D-menu3");

     // Input message
        System.out.println(Messages.getString("kernel.constr.ConPoint2D.59")); //$NON-NLS-1$
        dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.60")); //$NON-NLS-1$
        dlg.enableTextInput(false);
        dlg.enableDigitize(-1);

     // Set digitize listener.
        final Point2D bias = new Point2D.Double();
        dlg.addListener(
            new CmdLineDialog.Listener() {
                public void digitized(int x, int y, GeometryPanel gp) {
                    // Ungridded, so the bias is the exact click position.
                    bias.setLocation(gp.ungriddedModelPoint(x,y));
                    m_input = -1;
                    _getUI().disposeCmdLineDialog();
                }
            }
        );

     // Notify abortion if the dialog is removed.
        dlg.addListener(
            new CmdLineDialog.Listener() {
                public void dialogAborted() {
                    notifyAborted();
                }
            }
        );

     // Show dialog and wait for the user input.
        m_input = -2;
        _getUI().showCmdLineDialog(dlg);

     // Return if the answer to the dialog was to cancel it.
        if (m_input == -2) {
            return null;
        }

     // Find point nearest to bias.
        double dist = Geo2D.distance(iscPnt, bias);
        // iscPnt already holds the first candidate, and the loop compares the rest. On a tie the
        // earlier point is kept.
        while (it.hasNext()) {
            Point2D p = it.next();
            double d = Geo2D.distance(p, bias);
            if (d < dist) {
                dist = d;
                iscPnt = p;
            }
        }
        return iscPnt;
    }

    /**
     * Builds the projection of a constructed point onto a constructed line. The nested ConPoint2D
     * stores its result in the shared s_lastPoint, so relative input for the line starts from that
     * point.
     */
    private void showProjectionDialog() {

     // Get point.
        final ConPoint2D cp = new ConPoint2D(this);
        final Point2D pnt   = new Point2D.Double();
        cp.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.61")); //$NON-NLS-1$
        cp.setFilter(m_filter);
        cp.addListener(
            new ConPoint2D.Listener() {
                public void pointConstructed(Point2D p) {
                    pnt.setLocation(p);
                    m_input = 0;
                    cp.dispose();
                }
                public void dialogAborted() {
                    notifyAborted();
                }
            }
        );
        m_input = -2;
        cp.show();
        if (m_input == -2) {
            return;
        }

     // Line
        final ConLine2D cl = new ConLine2D(this);
        final Line2D lin   = new Line2D.Double();
        cl.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.62")); //$NON-NLS-1$
        cl.setFilter(m_filter);
        cl.addListener(
            new ConLine2D.Listener() {
                public void lineConstructed(Line2D l) {
                    lin.setLine(l);
                    m_input = 0;
                    cl.dispose();
                }
                public void dialogAborted() {
                    notifyAborted();
                }
            }
        );
        m_input = -2;
        cl.show();
        if (m_input == -2) {
            return;
        }

     // Construct projection.
        Point2D prjPnt = new Point2D.Double();
        Geo2D.projection(pnt, lin, prjPnt);

     // Accept this point.
        notifyPointConstructed(prjPnt);

    }

    /** Runs the vectorial construction by showing a multi-level
     *  dialog to the user.
     *  @param curVec the current vector
     *  @param curPoint the current point
     */
    private void showVectorialDialog(final Vector2D curVec, final Point2D curPoint) {

     // Set relative coordinates to the current point.
        setRelCoord(curPoint);

        // setRelCoord above anchors relative input in the nested dialogs to the current point.
        // Each pass asks for a direction and then a step. The point moves only in
        // showVectorLengthDialog or via From point.
        for (;;) {

         // Create dialog.
            final CmdLineDialog dlg = _getUI().getCmdLineDialog();
            dlg.setUniqueName("kernel.constr.ConPoint2D-menu4");
            dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.64")); //$NON-NLS-1$
            dlg.enableTextInput();
            dlg.enableDigitize(-1);

         // 1st group - change reference point.
            dlg.addChoice("From point"); //$NON-NLS-1$
            // Choice indices are 0 From point, 1 To point, 2 Vector, 3 Left, 4 Right, 5 Forth, 6
            // Back, 7 Done; separators take no index. The switch below and the fixed values 1 and
            // 2 set by the digitize and text listeners depend on this order.
            dlg.addSeparator();
            dlg.addChoice("To point"); //$NON-NLS-1$
            dlg.setChoiceChecked(1, true);
            dlg.addChoice("Vector"); //$NON-NLS-1$

         // 2nd group - change direction.
            dlg.addChoice("Left"); //$NON-NLS-1$
            dlg.addChoice("Right"); //$NON-NLS-1$
            dlg.addChoice("Forth"); //$NON-NLS-1$
            dlg.addChoice("Back"); //$NON-NLS-1$

         // 3rd group - terminate the vectorial construction.
            dlg.addSeparator();
            dlg.addChoice("Done"); //$NON-NLS-1$

         // Set digitize listener.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void digitized(int x, int y, GeometryPanel gp) {
                        // A click counts as To point. Its token is pushed back so the nested
                        // ConPoint2D started in case 1 can consume it.
                        m_input = 1;
                        m_krnl.pushBackArguments(new CmdLineToken[] {
                               new DigitizeToken(x, y, gp.getId())} );
                        _getUI().disposeCmdLineDialog();
                    }
                }
            );

         // Set text listener.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void textEntered(String text) {
                        // Typed text counts as Vector, and it is handed on the same way to the
                        // ConVector2D started in case 2.
                        m_input = 2;
                        m_krnl.pushBackArguments(new CmdLineToken[] {
                               new TextToken(text)} );
                        _getUI().disposeCmdLineDialog();
                    }
                }
            );

         // Set choice listener.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void choiceSelected(int iChoice) {
                        m_input = iChoice;
                        _getUI().disposeCmdLineDialog();
                    }
                }
            );

         // Notify that the drawing action was aborted.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void dialogAborted() {
                        notifyAborted();
                    }
                    public void interruptEnds() {
                        _setDigitizeCursor(true);
                    }
                }
            );

         // Show dialog and wait for the user input.
            m_input = -2;

          // Enable digitize mode.
            _setDigitizeCursor(true);

          // Draw current location and direction.
            m_renderer.extendPath(curPoint);
            // The current point was appended to the dashed path just above on every pass, so the
            // path traces each step. Only From point clears it.
            _showVectorialConstructionAid(curPoint, curVec, true);

          // Bring the dialog up.
            _getUI().showCmdLineDialog(dlg);
            _setDigitizeCursor(false);
            // Switching off ignores the origin and direction arguments.
            _showVectorialConstructionAid(null, null, false);
            if (m_input == -2) {
                return;
            }
            switch(m_input) {
                case 0: {

                 // From-point.
                    final ConPoint2D cp = new ConPoint2D(this);
                    final Point2D pnt   = new Point2D.Double();
                    cp.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.73")); //$NON-NLS-1$
                    cp.setFilter(m_filter);
                    cp.addListener(
                        new ConPoint2D.Listener() {
                            public void pointConstructed(Point2D p) {
                                pnt.setLocation(p);
                                m_input = 0;
                                cp.dispose();
                            }
                            public void dialogAborted() {
                                notifyAborted();
                            }
                        }
                    );
                    m_input = -2;
                    cp.show();
                    if (m_input == -2) {
                        return;
                    }

                 // Reset all.
                    curVec.setLocation(Vector2D.X_UNIT);
                    // From point restarts with a unit X direction at the new point and an empty
                    // path. The recursive call ends this invocation, so each From point adds one
                    // level of nesting.
                    curPoint.setLocation(pnt);
                    _getUI().draw(pnt);
                    s_lastPoint.setLocation(pnt);
                    m_renderer.clearPath();
                    showVectorialDialog(curVec, curPoint);
                    return;
                }
                case 1: {

                 // To point.
                    final ConPoint2D cp = new ConPoint2D(this);
                    final Point2D pnt   = new Point2D.Double();
                    cp.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.74")); //$NON-NLS-1$
                    cp.setFilter(m_filter);
                    cp.addListener(
                        new ConPoint2D.Listener() {
                            public void pointConstructed(Point2D p) {
                                pnt.setLocation(p);
                                m_input = 0;
                                cp.dispose();
                            }
                            public void dialogAborted() {
                                notifyAborted();
                            }
                        }
                    );
                    m_input = -2;
                    cp.show();
                    if (m_input == -2) {
                        return;
                    }
                    // The direction becomes the vector from the current point to the picked one,
                    // and its length is offered as the default next. Example: from (0, 0) to (3,
                    // 4) gives vector (3, 4) and default length 5.
                    curVec.setLocation(curPoint, pnt);
                } break;
                case 2: {

                 // Vector component.
                    final ConVector2D cv = new ConVector2D(this);
                    cv.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.75")); //$NON-NLS-1$
                    cv.setFilter(m_filter);
                    cv.addListener(
                        new ConVector2D.Listener() {
                            public void vectorConstructed(Vector2D v) {
                                curVec.setLocation(v);
                                m_input = 0;
                                cv.dispose();
                            }
                            public void dialogAborted() {
                                notifyAborted();
                            }
                        }
                    );
                    m_input = -2;
                    cv.show();
                    if (m_input == -2) {
                        return;
                    }
                } break;
                case 3: {

                 // Rotate 90°left.
                    curVec.left();
                } break;
                case 4: {

                 // Rotate 90°right.
                    curVec.right();
                } break;
                // Forth leaves the vector unchanged. As with the other direction choices, the step
                // itself is taken by the length dialog.
                case 5: {

                 // Step forth.
                } break;
                case 6: {

                 // Step back.
                    curVec.scaleBy(-1);
                } break;
                case 7: {

                 // Accept current point.
                    notifyPointConstructed(curPoint);
                    // Done delivers the current point. notifyPointConstructed also stores it in
                    // s_lastPoint.
                    return;
                }
                default: throw new InternalError();
            }

        // Get length of vector.
            if ( ! showVectorLengthDialog(curVec, curPoint)) {
                // An abort in the length dialog ends the whole construction.
                return;
            }

          // Draw new current point, set relative coordinates.
            _getUI().draw(curPoint);
            // Keeps relative input in the next nested dialog anchored to the new point.
            s_lastPoint.setLocation(curPoint);

         // Continue next iteration.
        }
    }

    /** Continues the vectorial construction by optionally changing the
     *  length of the vector.
     *  @param curVec the current vector
     *  @param curPoint the current point
     *  @return <code>true</code> if the vectorial construction continues,
     *          <code>false</code> if it was aborted
     */
    private boolean showVectorLengthDialog(final Vector2D curVec, final Point2D curPoint) {

     // Bail out if the direction is undefined.
        if (Geo2D.isNull(curVec)) {
            // A null direction cannot be scaled or projected. The step is skipped, but the
            // construction goes on.
            System.err.println(Messages.getString("kernel.constr.ConPoint2D.76")); //$NON-NLS-1$
            return true;
        }

        for (;;) {

         // Create dialog.
            final CmdLineDialog dlg = _getUI().getCmdLineDialog();
            dlg.setUniqueName("kernel.constr.ConPoint2D-menu5");
            dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.78")); //$NON-NLS-1$
            dlg.enableTextInput();
            dlg.setDefaultText(Geo2D.formatCoordinate(Geo2D.length(curVec)));
            // Choice indices are 0 Scale, 1 Length, 2 Project. The current length is offered as
            // default text.
            dlg.addChoice("Scale"); //$NON-NLS-1$
            dlg.addChoice("Length"); //$NON-NLS-1$
            dlg.addChoice("Project"); //$NON-NLS-1$

         // Set text listener.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void textEntered(String text) {
                        // Typed text selects Length and is pushed back for the ConDistance2D
                        // started there.
                        m_input = 1;
                        m_krnl.pushBackArguments(new CmdLineToken[] {
                            new TextToken(text)
                        } );
                        _getUI().disposeCmdLineDialog();
                    }
                }
            );

         // Set choice listener.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void choiceSelected(int iChoice) {
                        m_input = iChoice;
                        _getUI().disposeCmdLineDialog();
                    }
                }
            );

         // Notify abortion if the dialog is removed.
            dlg.addListener(
                new CmdLineDialog.Listener() {
                    public void dialogAborted() {
                        notifyAborted();
                    }
                }
            );

         // Show dialog and wait for the user input.
            m_input = -2;
            _showVectorialConstructionAid(curPoint, curVec, true);
            _getUI().showCmdLineDialog(dlg);
            _showVectorialConstructionAid(curPoint, curVec, false);
            if (m_input == -2) {
                return false;
            }
            switch(m_input) {
                case 0: {

                 // Scale vector length.
                    try {
                        double s = m_krnl.readDouble(Messages.getString("kernel.constr.ConPoint2D.82")); //$NON-NLS-1$
                        curVec.scaleBy(s);
                        // The scaled vector is also the step. Example: vector (3, 4), factor 2,
                        // point (1, 1) gives vector (6, 8) and point (7, 9).
                        curPoint.setLocation(curPoint.getX() + curVec.x, curPoint.getY() + curVec.y);
                    }
                    catch (CmdAbortedException e) {
                        return false;
                    }
                } break;
                case 1: {

                 // Set length of vector.
                    final ConDistance2D cd = new ConDistance2D(this);
                    cd.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.83")); //$NON-NLS-1$
                    cd.setFilter(m_filter);
                    cd.addListener(
                        new ConDistance2D.Listener() {
                            public void distanceConstructed(double d) {
                                // Normalised first so that d becomes the new length. Example: (3,
                                // 4) with d = 10 gives (6, 8).
                                curVec.normalize();
                                curVec.scaleBy(d);
                                curPoint.setLocation(curPoint.getX() + curVec.x,
                                                      curPoint.getY() + curVec.y);
                                m_input = 0;
                                cd.dispose();
                            }
                            public void dialogAborted() {
                                notifyAborted();
                            }
                        }
                    );
                    m_input = -2;
                    cd.show();
                    if (m_input == -2) {
                        return false;
                    }
                } break;
                case 2: {

                 // Project to another point.
                    final ConPoint2D cp = new ConPoint2D(this);
                    final Point2D pnt = new Point2D.Double();
                    cp.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConPoint2D.84")); //$NON-NLS-1$
                    cp.setFilter(m_filter);
                    cp.addListener(
                        new ConPoint2D.Listener() {
                            public void pointConstructed(Point2D p) {
                                pnt.setLocation(p);
                                m_input = 0;
                                cp.dispose();
                            }
                            public void dialogAborted() {
                                notifyAborted();
                            }
                        }
                    );
                    m_input = -2;
                    cp.show();
                    if (m_input == -2) {
                        return false;
                    }

                 // Construct projection.
                    Line2D line = new Line2D.Double(
                                        curPoint.getX(), curPoint.getY(),
                                        curPoint.getX() + curVec.getX(),
                                        curPoint.getY() + curVec.getY()    );
                    // The line runs through the current point along the vector, and the projected
                    // pick becomes the new point. Example: point (0, 0), vector (1, 0), pick (5,
                    // 3) gives (5, 0) and vector (5, 0).
                    Point2D prjPnt = new Point2D.Double();
                    Geo2D.projection(pnt, line, prjPnt);

                 // Adjust vector and point accordingly.
                    curVec.setLocation(curPoint, prjPnt);
                    curPoint.setLocation(curPoint.getX() + curVec.getX(),
                                          curPoint.getY() + curVec.getY());
                } break;
                default: {
                    throw new InternalError();
                }
            }
            // Every handled choice ends the loop on its first pass.
            return true;
        }
    }

    /** Invoked when a point has been constructed.
     *  @param pnt the input point
     */
    private void notifyPointConstructed(Point2D pnt) {

     // Disable the digitize mode in all frames.
        _setDigitizeCursor(false);
        // The ortho mode captured at construction is restored on success here and on abort in
        // notifyAborted.
        ConLineSeg2D.setOrthogonalMode(m_svOrthoMode);

     // Draw temporarily the point in all frames.
        if (isDrawEnabled()) {
            _getUI().draw(pnt);
        }

     // Save last location.
        s_lastPoint.setLocation(pnt);

     // Notify point.
        Iterator<ConObject.Listener> it = listenerIterator();
        while (it.hasNext()) {
            // Every registered listener must implement ConPoint2D.Listener; any other
            // ConObject.Listener fails this cast.
            Listener l = (Listener) it.next();
            l.pointConstructed(pnt);
        }
    }

   /** Invoked by the <code>{@link Listener}</code> when the
    *  dialog has been aborted.
    */
    @Override
    protected void notifyAborted() {
        _setDigitizeCursor(false);
        ConLineSeg2D.setOrthogonalMode(m_svOrthoMode);
        super.notifyAborted();
    }

   /** Constructs the correct point or intersection point, if an
    *  object is close to the pick box.
    *  @param x the digitized X location in pixel coordinates,
    *           relative to the corner of the geometry panel
    *  @param y the digitized y location in pixel coordinates,
    *           relative to the corner of the geometry panel
    *  @param gp the geometry panel of the digitization
    *  @return the (intersection) point or <code>null</code>
    */
    private Point2D _pointFromDigitizedInput(int x, int y, GeometryPanel gp) {

     // Try to create a non-trivial point if there is an intersection.
        Rectangle2D pickBox = new Rectangle2D.Double(x-5,y-5,10,10);
        // pnt is also the output buffer for git.next, so it holds the accepted intersection when
        // returned.
        Point2D pnt = new Point2D.Double();
        Iterator<cib.cad.db.comp.Component> it = gp.objectIterator(pickBox, true);
        while (it.hasNext()) {

         // Get object in pick box.
            cib.cad.db.comp.Component o = it.next();

         // Get intersection points.
            GeometryPanel.PointIterator git = gp.intersectionPointIterator(o, pickBox);
            while (git.hasNext()) {
                int ctrlPntName = git.next(pnt);
                // The first candidate the filter accepts wins, so iteration order decides among
                // several in the box.
                if (_accepts(o, 2, ctrlPntName)) {
                    return pnt;
                }
            }
        }

     // Use mouse position.
        pnt.setLocation(gp.griddedModelPoint(x,y));
        Projection2D prj = gp.getProjection();
        AffineTransform m2v = prj.getModelToView();
        Point2D vPnt = new Point2D.Double();
        m2v.transform(pnt, vPnt);
        // The grid point is used only if its device position lies inside the pick box, within 5
        // pixels of the click on each axis. Otherwise the raw position is taken. Example: a click
        // at (100, 100) whose grid node shows at (108, 100) keeps the ungridded point.
        if (pickBox.contains(vPnt)) {
            return pnt;
        }
        else {
            pnt.setLocation(gp.ungriddedModelPoint(x,y));
            return pnt;
        }
    }

}
