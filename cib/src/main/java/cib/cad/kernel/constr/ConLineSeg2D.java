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
import cib.cad.kernel.cmds.util.LineRubberBand;
import cib.cad.kernel.cmds.util.OrthoConstraintIndicator;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;
import cib.util.geo.Vector2D;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * <p>
 * This class constructs a line segment from user interaction.
 * </p>
 */

public class ConLineSeg2D extends ConObject {
    /** 
     * property name for orthogonal mode 
     */
    private static final String PROPERTY_ORTHOGONAL_MODE = "OrthogonalMode";

    /**
     * P1 supplies the default start point and P2 the default end point text.
     */
    private Line2D m_defLine = null;

    /**
     * Creates a 2D line segment construction associated with the given
     * kernel.
     */
    public ConLineSeg2D(Kernel krnl) {
        super(krnl);
        _init();
    }

    /**
     * Initializes a 2D line segment construction duplicated from another
     * construction object.
     */
    protected ConLineSeg2D(ConObject con) {
        super(con);
        _init();
    }

    /**
     * Called by constructor to perform initialization.
     */
    private void _init() {
        setPrompt(Messages.getString("kernel.constr.ConLineSeg2D.0"));
    }

    /**
     * Sets the default line segment to be shown when constructing another
     * 2D line segment.
     *
     * @param lin  the default line segment or <code>null</code> to clear
     *  any previously set default.
     */
    public void setDefault(Line2D lin) {
        // The default is stored as a copy, so later changes to the caller's line do not alter it.
        m_defLine = (lin == null) ? null : (Line2D) lin.clone();
    }

    /**
     * Returns the default line segment to be shown when constructing another
     * 2D line segment.
     *
     * @return The default line segment or <code>null</code> if no default
     * has been set.
     */
    public Line2D getDefault() {
        // A copy is returned, so callers cannot change the stored default.
        return (m_defLine == null) ? null : (Line2D) m_defLine.clone();
    }

    /**
     * Determines whether 2D line segment construction is in orthogonal mode.
     *
     * @return <code>true</code> if the orthogonal mode is in effect and
     *  <code>false</code> otherwise.
     */
    public static boolean isOrthogonalMode() {
        try {
            Kernel krnl = Kernel.getInstance();
            // The property is stored as text, and only a value parsing to 1 counts as on. A
            // missing, empty or non-numeric value throws inside the try and is reported as off by
            // the catch below.
            if (1 == Integer.parseInt(
                  krnl.getProperty(PROPERTY_ORTHOGONAL_MODE))) {
                return true;
            } else {
                return false;
            }
        }
        catch (Throwable e) {
            return false;
        }
    }

    /**
     * Sets the orthogonal mode in effect for 2D line segment construction.
     *
     * @param on  <code>true</code> if the orthogonal mode is to be in effect
     *  and <code>false</code> if not.
     */
    public static void setOrthogonalMode(boolean on) {
        Kernel krnl = Kernel.getInstance();
        // The value is written as "1" or "0", matching what isOrthogonalMode parses.
        krnl.setProperty(PROPERTY_ORTHOGONAL_MODE, (on) ? "1" : "0");
    }

    /**
     * This interface is used for notifying listeners for a 2D line segment
     * construction.
     */
    public interface Listener extends ConObject.Listener {
        /**
         * Notifies that a line segment has been constructed.
         *
         * @param lineSeg  the line segment constructed
         */
        void lineSegConstructed(Line2D lineSeg);
    }

    /**
     * This class provides an empty implementation of the
     * <code>ConLineSeg2D.Listener</code> interface that can be subclassed.
     */
    public static class Adapter implements Listener {
        /**
         * Empty method.
         *
         * @param lineSeg  the line segment constructed
         */
        public void lineSegConstructed(Line2D lineSeg) {
        }

        /**
         * Empty method.
         */
        public void dialogAborted() {
        }
    }

    /**
     * Show the construct 2D line segment dialog box asking first for one
     * of the construction methods.  Possible options are:
     *  <ul>
     *  <li>Pick lets the user pick an already existing line segment,
     *  <li>Start point lets the user specify the start point of the
     *   line segment and then its end point, a vector or a tangent circle,
     *  <li>Circle tangent lets the user select two circles and uses one
     *   of the tangent lines in between, as selected by the user;
     *   degenerated tangent lines are extended.
     *  </ul>
     */
    public void show() {
        showConLineSegDialog();
    }

    /**
     * Disposes the dialog, if any, associated with this construction.
     */
    public void dispose() {
        // The pick cursor is reset together with the dialog, so it does not outlive it.
        _setPickCursor(false);
        _getUI().disposeCmdLineDialog();
    }

    /**
     * Sets whether a digitize cursor is to be shown for this construction
     * in progress.
     *
     * @param on  <code>true</code> if digitizing cursors are to be shown
     *  and <code>false</code> if not.
     */
    public void setDigitizeCursor(boolean on) {
        // Cursor handling is delegated to a new point construction on this kernel.
        ConPoint2D conPoint = new ConPoint2D(m_krnl);
        conPoint.setDigitizeCursor(on);
    }

    /** 
     * temporary object to hold input from listener
     */
    private transient Object m_input = null;

    /**
     * Shows the initial dialog box asking for one of the construction
     * methods.
     */
    private void showConLineSegDialog() {
        // The loop only repeats when Pick found nothing or an unknown index came back; every other
        // path returns.
        while (true) {
            CmdLineDialog dlg = _getUI().getCmdLineDialog();
            dlg.setUniqueName("kernel.constr.ConLineSeg2D-menu0");
            ConPoint2D conPoint = new ConPoint2D(m_krnl);
            conPoint.setFilter(m_filter);
            dlg.setPrompt(getPrompt() +
                          ((ConPoint2D.getRelCoordFlag()) ?
                                   Messages.getString("kernel.constr.ConLineSeg2D.2")
                           : ""));
            dlg.enableTextInput(true);
            if (m_defLine != null) {
                dlg.setDefaultText(
                      Geo2D.formatCoordinate(m_defLine.getX1()) + " " +
                      Geo2D.formatCoordinate(m_defLine.getY1()));
            }
            dlg.enableDigitize(-1);
            dlg.addChoice("Pick");
            dlg.addChoice("Start point");
            dlg.setChoiceChecked(1, true);
            dlg.addChoice("Circle tangent");
            dlg.addListener(new CmdLineDialog.Listener() {
                public void choiceSelected(int iChoice) {
                    m_input = new Integer(iChoice);
                    _getUI().disposeCmdLineDialog();
                }
                public void dialogAborted() {
                    m_input = new CmdAbortedException();
                    _getUI().disposeCmdLineDialog();
                }
                public void digitized(int x, int y, GeometryPanel gp) {
                    m_input = new DigitizeToken(x, y, gp.getId());
                    _getUI().disposeCmdLineDialog();
                }
                public void textEntered(String s) {
                    m_input = new TextToken(s);
                    _getUI().disposeCmdLineDialog();
                }
                public void interruptStarts(String argList) {
                    conPoint.setDigitizeCursor(false);
                    conPoint.showRelativeCoordinatesAid(false);
                }
                public void interruptEnds() {
                    conPoint.setDigitizeCursor(true);
                    conPoint.showRelativeCoordinatesAid(true);
                }
            });
            // The digitize cursor and relative coordinates aid are shown only while the dialog is
            // open. The interrupt callbacks hide them while another command runs.
            conPoint.setDigitizeCursor(true);
            conPoint.showRelativeCoordinatesAid(true);
            _getUI().showCmdLineDialog(dlg);
            conPoint.setDigitizeCursor(false);
            conPoint.showRelativeCoordinatesAid(false);
            // m_input is written by exactly one listener callback, which also disposes the dialog,
            // and is read here once showCmdLineDialog returns. Choice indices follow the addChoice
            // order: 0 Pick, 1 Start point, 2 Circle tangent.
            if (m_input instanceof Integer) {
                int iChoice = ((Integer) m_input).intValue();
                switch (iChoice) {
                case 0: // Pick
                    if (showPickLineSegDialog()) {
                        return;
                    } else {
                        continue;
                    }
                case 1: // Start point
                    showStartPointDialog();
                    return;
                case 2: // Circle tangent
                    show2CirclesDialog();
                    return;
                default:
                    System.err.println(Messages.getString("kernel.constr.ConLineSeg2D.10")); //$NON-NLS-1$
                    continue;
                }
            } else if (m_input instanceof CmdAbortedException) {
                notifyAborted();
                return;
            } else if (m_input instanceof DigitizeToken) {
                // Pushing the digitized point back lets the start point construction consume it as
                // its first input. A click on the menu therefore starts the line at that spot
                // instead of asking again.
                m_krnl.pushBackArguments(
                        new CmdLineToken[] { (DigitizeToken) m_input });
                showStartPointDialog();
                return;
            } else if (m_input instanceof TextToken) {
                // Typed text is pushed back the same way and read as the start point by the start
                // point construction.
                m_krnl.pushBackArguments(
                        new CmdLineToken[] { (TextToken) m_input });
                showStartPointDialog();
                return;
            }
        }
    }

    /**
     * Shows the pick line segment dialog box and if successfully completed,
     * calls <code>notifyLineSegConstructed</code> with the first line
     * segment of an accepted object inside the pick box.
     *
     * @return  <code>true</code> if construction was successful or aborted
     *  and <code>false</code> otherwise.
     */
    private boolean showPickLineSegDialog() {
        CmdLineDialog dlg = _getUI().getCmdLineDialog();
        dlg.setUniqueName("kernel.constr.ConLineSeg2D-menu1");
        dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConLineSeg2D.12")); //$NON-NLS-1$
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
        // The pick cursor is shown only while the pick dialog is open.
        _setPickCursor(true);
        _getUI().showCmdLineDialog(dlg);
        _setPickCursor(false);
        // An abort counts as finished and returns true, so the caller does not show the menu
        // again.
        if (m_input instanceof CmdAbortedException) {
            notifyAborted();
            return true;
        } else if (m_input instanceof DigitizeObject) {
            DigitizeObject dig = (DigitizeObject) m_input;
            // The pick box is 10 by 10 and centered on the digitized position; for example,
            // (100,40) gives 95..105 by 35..45.
            Rectangle2D pickBox = new Rectangle2D.Double(dig.getX() - 5,
                                                         dig.getY() - 5,
                                                         10, 10);
            GeometryPanel gp = dig.getGeometryPanel();
            double[] crds = new double[8];
            // Only the first LINE segment of the first accepted component inside the box is used,
            // and other segment types are skipped. For a LINE, crds[0..3] hold its end points.
            for (Iterator<Component> it = gp.objectIterator(pickBox, true); it.hasNext(); ) {
                Component o = it.next();
                if (_accepts(o, -1, -1)) {
                    for (GeometryPanel.SegmentIterator git
                            = gp.intersectionSegmentIterator(o, pickBox);
                         git.hasNext(); ) {
                        if (git.next(crds) == CtrlSegments.LINE) {
                            notifyLineSegConstructed(
                                  new Line2D.Double(crds[0], crds[1], crds[2], crds[3]), true);
                            return true;
                        }
                    }
                }
            }
            // When nothing matched, the message is printed and false makes the caller show the
            // menu again.
            System.err.println(Messages.getString("kernel.constr.ConLineSeg2D.13")); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Shows the construct 2D line segment dialog box for specifing the
     * start point of the line.
     */
    private void showStartPointDialog() {
        // The point construction is built from this construction rather than from the kernel, and
        // its filter is set separately.
        ConPoint2D cp = new ConPoint2D(this);
        cp.setFilter(m_filter);
        final Point2D sp = new Point2D.Double();
        cp.setPrompt(Messages.getString("kernel.constr.ConLineSeg2D.14")); //$NON-NLS-1$
        if (m_defLine != null) {
            // The start point defaults to the first point of the default line.
            cp.setDefault(m_defLine.getP1());
        }
        cp.addListener(new ConPoint2D.Listener() {
            public void pointConstructed(Point2D p) {
                // sp is final so the listener can fill it in, and storing it in m_input marks
                // success.
                m_input = sp;
                sp.setLocation(p);
                cp.dispose();
            }
            public void dialogAborted() {
                notifyAborted();
            }
        });
        // This reset is required. The abort listener above only notifies and leaves m_input as it
        // is, so without it a value left over from the menu would be taken as a constructed start
        // point. A non-null m_input afterwards means pointConstructed ran and sp holds the start
        // point.
        m_input = null;
        cp.show();
        if (m_input == null) {
            return;
        }

        LineRubberBand rb = new LineRubberBand(m_krnl, sp);
        OrthoConstraintIndicator orthoIndicator
            = new OrthoConstraintIndicator(sp.getX(), sp.getY(), 0.0);
        try {
            while (true) {
                // The mode is re-read on every pass because choices 0 and 1 switch it and loop
                // back. This keeps the rubber band, the indicator and the checked choices matching
                // the new setting.
                rb.setOrthogonalMode(isOrthogonalMode());
                if (isOrthogonalMode()) {
                    orthoIndicator.addToAllPanels();
                } else {
                    orthoIndicator.removeFromAllPanels();
                }

                final Point2D ep = new Point2D.Double();
                CmdLineDialog dlg = _getUI().getCmdLineDialog();
                dlg.setUniqueName("kernel.constr.ConLineSeg2D-menu2");
                final ConPoint2D conPoint = new ConPoint2D(m_krnl);
                conPoint.setFilter(m_filter);
                dlg.setPrompt(Messages.getString("kernel.constr.ConLineSeg2D.16") + //$NON-NLS-1$
                              ((ConPoint2D.getRelCoordFlag()) ? Messages.getString("kernel.constr.ConLineSeg2D.17") //$NON-NLS-1$
                                               : "")); //$NON-NLS-1$
                dlg.enableTextInput(true);
                if (m_defLine != null) {
                    // The end point text defaults to the second point of the default line.
                    dlg.setDefaultText(
                          Geo2D.formatCoordinate(m_defLine.getX2()) + " " +
                          Geo2D.formatCoordinate(m_defLine.getY2()));
                }
                dlg.enableDigitize(-1);
                dlg.addChoice("Angular");
                dlg.setChoiceChecked(0, ! isOrthogonalMode());
                dlg.addChoice("Orthogonal");
                dlg.setChoiceChecked(1, isOrthogonalMode());
                dlg.addSeparator();
                dlg.addChoice("End point");
                dlg.setChoiceChecked(2, true);
                dlg.addChoice("Vector");
                dlg.addChoice("Circle tangent");
                dlg.addListener(new CmdLineDialog.Listener() {
                    public void choiceSelected(int iChoice) {
                        m_input = new Integer(iChoice);
                        _getUI().disposeCmdLineDialog();
                    }
                    public void dialogAborted() {
                        m_input = new CmdAbortedException();
                        _getUI().disposeCmdLineDialog();
                    }
                    public void digitized(int x, int y, GeometryPanel gp) {
                        m_input = new DigitizeToken(x, y, gp.getId());
                        _getUI().disposeCmdLineDialog();
                    }
                    public void textEntered(String s) {
                        m_input = new TextToken(s);
                        _getUI().disposeCmdLineDialog();
                    }
                    public void interruptStarts(String argList) {
                        conPoint.setDigitizeCursor(false);
                        conPoint.showRelativeCoordinatesAid(false);
                        // While another command interrupts this one, the rubber band drops its
                        // orthogonal constraint. interruptEnds restores it from the current
                        // property, which may have changed in the meantime.
                        rb.setOrthogonalMode(false);
                    }
                    public void interruptEnds() {
                        conPoint.setDigitizeCursor(true);
                        conPoint.showRelativeCoordinatesAid(true);
                        rb.setOrthogonalMode(isOrthogonalMode());
                    }
                });
                conPoint.setDigitizeCursor(true);
                conPoint.showRelativeCoordinatesAid(true);
                _getUI().showCmdLineDialog(dlg);
                conPoint.setDigitizeCursor(false);
                conPoint.showRelativeCoordinatesAid(false);
                // The separator takes no index, so the choices are 0 Angular, 1 Orthogonal, 2 End
                // point, 3 Vector and 4 Circle tangent. These must stay in step with the addChoice
                // and setChoiceChecked calls above.
                if (m_input instanceof Integer) {
                    int iChoice = ((Integer) m_input).intValue();
                    switch (iChoice) {
                    case 0: // Angular
                        setOrthogonalMode(false);
                        continue;
                    case 1: // Orthogonal
                        setOrthogonalMode(true);
                        continue;
                    // The rubber band stays open while the end point is read. This path and the
                    // direct input paths pass false, so the end point is snapped when orthogonal
                    // mode is on.
                    case 2: // End point
                        try {
                            Construction.getConstruction(m_krnl).point2D(
                                  Messages.getString("kernel.constr.ConLineSeg2D.23"), ep, null, m_filter); //$NON-NLS-1$
                            notifyLineSegConstructed(
                                  new Line2D.Double(sp, ep), false);
                            return;
                        } catch (CmdAbortedException e) {
                            notifyAborted();
                            return;
                        }
                    // The end point is the start plus the vector; for example, start (2,3) and
                    // vector (4,-1) give (6,2). Orthogonal mode is ignored because the vector
                    // fixes the direction.
                    case 3: // Vector
                        // The rubber band and indicator are removed before the nested
                        // construction; the finally block closes them again on every exit.
                        rb.close();
                        orthoIndicator.removeFromAllPanels();
                        try {
                            Vector2D vec = new Vector2D();
                            Construction.getConstruction(m_krnl).vector2D(
                                  Messages.getString("kernel.constr.ConLineSeg2D.24"), vec, null, m_filter); //$NON-NLS-1$
                            vec.add(sp);
                            ep.setLocation(vec);
                            notifyLineSegConstructed(
                                  new Line2D.Double(sp, ep), true);
                            return;
                        } catch (CmdAbortedException e) {
                            notifyAborted();
                            return;
                        }
                    case 4: // Circle tangent
                        rb.close();
                        orthoIndicator.removeFromAllPanels();
                        int nPnt = 0;
                        try {
                            Ellipse2D ell;
                            Point2D[] tangentPoints;
                            // This asks for a new circle until at least one tangent point from sp
                            // exists, printing a message on each failure.
                            do {
                                ell = new Ellipse2D.Double();
                                Construction.getConstruction(m_krnl).circle2D(
                                                               Messages.getString("kernel.constr.ConLineSeg2D.25"), ell , null, m_filter); //$NON-NLS-1$
                                tangentPoints = new Point2D[2];
                                nPnt = Geo2D.calculateTangentLines(sp, ell,
                                      tangentPoints);
                                if (nPnt == 0) {
                                    System.err.println(Messages.getString("kernel.constr.ConLineSeg2D.26")); //$NON-NLS-1$
                                }
                            } while (nPnt == 0);
                            // One tangent point yields a degenerate tangent, which is turned into
                            // a line starting at that point by extendDegeneratedTangent.
                            if (nPnt == 1) {
                                Point2D ctr = new Point2D.Double(ell.getCenterX(),
                                                                 ell.getCenterY());
                                Line2D tangent
                                    = extendDegeneratedTangent(ctr, tangentPoints[0]);
                                _getUI().draw(tangent);
                                notifyLineSegConstructed(tangent, true);
                                return;
                            } else {
                                Line2D l1 = new Line2D.Double(sp, tangentPoints[0]);
                                _getUI().draw(l1);
                                Line2D l2 = new Line2D.Double(sp, tangentPoints[1]);
                                _getUI().draw(l2);
                                // This repeats until one of the two drawn lines is hit; only a
                                // return or a CmdAbortedException leaves the loop.
                                do {
                                    DigitizeObject dig
                                        = m_krnl.readDigitizeObject(
                                        Messages.getString("kernel.constr.ConLineSeg2D.27"), Construction.getPickNearCursor()); //$NON-NLS-1$
                                    GeometryPanel panel = dig.getGeometryPanel();
                                    Point2D pickPnt
                                        = new Point2D.Double(dig.getX(), dig.getY());
                                    // The candidate lines are projected to view coordinates and
                                    // tested against a 10 by 10 box around the pick position. For
                                    // example, a pick at (120,80) tests 115..125 by 75..85. l1 is
                                    // tested first, so it wins when both lines cross the box.
                                    AffineTransform m2v = panel.getProjection().getModelToView();
                                    Rectangle rectangle = new Rectangle();
                                    rectangle.setFrameFromDiagonal(pickPnt.getX()-5, pickPnt.getY()-5,
                                                              pickPnt.getX()+5, pickPnt.getY()+5);
                                    Shape shp = m2v.createTransformedShape(l1);
                                    if (shp.intersects(rectangle)) {
                                        // The rejected candidate is removed, and the chosen one
                                        // stays drawn.
                                        _getUI().undraw(l2);
                                        notifyLineSegConstructed(l1, true);
                                        return;
                                    } else {
                                        shp = m2v.createTransformedShape(l2);
                                        if (shp.intersects(rectangle)) {
                                            _getUI().undraw(l1);
                                            notifyLineSegConstructed(l2, true);
                                            return;
                                        } else {
                                            System.err.println(Messages.getString("kernel.constr.ConLineSeg2D.28")); //$NON-NLS-1$
                                        }
                                    }
                                } while (true);
                            }
                        } catch (CmdAbortedException e) {
                            notifyAborted();
                            return;
                        }
                    default:
                        System.err.println(Messages.getString("kernel.constr.ConLineSeg2D.29")); //$NON-NLS-1$
                        continue;
                    }
                } else if (m_input instanceof CmdAbortedException) {
                    notifyAborted();
                    return;
                } else if (m_input instanceof DigitizeToken) {
                    m_krnl.pushBackArguments(
                            new CmdLineToken[] { (DigitizeToken) m_input });
                    try {
                        Construction.getConstruction(m_krnl).point2D(
                              Messages.getString("kernel.constr.ConLineSeg2D.30"), ep, null, m_filter); //$NON-NLS-1$
                        notifyLineSegConstructed(
                              new Line2D.Double(sp, ep), false);
                        return;
                    } catch (CmdAbortedException e) {
                        notifyAborted();
                        return;
                    }
                } else if (m_input instanceof TextToken) {
                    m_krnl.pushBackArguments(
                            new CmdLineToken[] { (TextToken) m_input });
                    try {
                        Construction.getConstruction(m_krnl).point2D(
                              Messages.getString("kernel.constr.ConLineSeg2D.31"), ep, null, m_filter); //$NON-NLS-1$
                        notifyLineSegConstructed(
                              new Line2D.Double(sp, ep), false);
                        return;
                    } catch (CmdAbortedException e) {
                        notifyAborted();
                        return;
                    }
                }
            }
        } finally {
            rb.close();
            orthoIndicator.removeFromAllPanels();
        }
    }

    /**
     * Shows the dialog boxes for digitizing two circle objects and then
     * calls <code>notifyLineSegConstructed</code> after letting the user
     * pick one of the calculated tangent lines.
     */
    private void show2CirclesDialog() {
        try {
            int nTangents = 0;
            // Both circles are asked for again as long as no tangent exists between them.
            do {
                Ellipse2D ell1 = new Ellipse2D.Double();
                Construction.getConstruction(m_krnl).circle2D(
                  Messages.getString("kernel.constr.ConLineSeg2D.32"), ell1, null, m_filter); //$NON-NLS-1$
                Ellipse2D ell2 = new Ellipse2D.Double();
                Construction.getConstruction(m_krnl).circle2D(
                  Messages.getString("kernel.constr.ConLineSeg2D.33"), ell2, null, m_filter); //$NON-NLS-1$
                Line2D[] tangents = new Line2D[4];
                nTangents = Geo2D.calculateTangentLines(ell1, ell2, tangents);
                if (nTangents == 0) {
                    System.err.println(Messages.getString("kernel.constr.ConLineSeg2D.34")); //$NON-NLS-1$
                } else {
                    for (int i = 0; i < nTangents; ++i) {
                        // A zero-length tangent is extended from the center of the wider circle,
                        // and ell2's center is used when the widths are equal. P1 of the
                        // degenerate line serves as the tangent point.
                        if (Geo2D.isNull(tangents[i])) {
                            Point2D ctr = (ell1.getWidth() > ell2.getWidth()) ?
                                  new Point2D.Double(ell1.getCenterX(), ell1.getCenterY())
                                : new Point2D.Double(ell2.getCenterX(), ell2.getCenterY());
                            tangents[i] = extendDegeneratedTangent(ctr, tangents[i].getP1());
                        }
                    }
                    for (int i = 0; i < nTangents; ++i) {
                        _getUI().draw(tangents[i]);
                    }
                    // A single tangent needs no pick and is accepted directly.
                    if (nTangents == 1) {
                        notifyLineSegConstructed(tangents[0], true);
                        return;
                    }
                    do {
                        DigitizeObject dig = m_krnl.readDigitizeObject(
                            Messages.getString("kernel.constr.ConLineSeg2D.35") + nTangents + Messages.getString("kernel.constr.ConLineSeg2D.36"), Construction.getPickNearCursor()); //$NON-NLS-1$ //$NON-NLS-2$
                        GeometryPanel panel = dig.getGeometryPanel();
                        Point2D pickPnt = new Point2D.Double(dig.getX(), dig.getY());
                        AffineTransform m2v = panel.getProjection().getModelToView();
                        Rectangle rectangle = new Rectangle();
                        rectangle.setFrameFromDiagonal(pickPnt.getX()-5, pickPnt.getY()-5,
                                                  pickPnt.getX()+5, pickPnt.getY()+5);
                        // Candidates are tested in array order and the first hit is taken. All
                        // candidates are undrawn before notifying, which redraws the chosen one
                        // only if drawing is enabled.
                        for (int i = 0; i < nTangents; ++i) {
                            Shape shp = m2v.createTransformedShape(tangents[i]);
                            if (shp.intersects(rectangle)) {
                                for (int j = 0; j < nTangents; ++j) {
                                     _getUI().undraw(tangents[j]);
                                }
                                notifyLineSegConstructed(tangents[i], true);
                                return;
                            }
                        }
                        System.err.println(Messages.getString("kernel.constr.ConLineSeg2D.37")); //$NON-NLS-1$
                    } while (true);
                }
            } while (nTangents == 0);
        } catch (CmdAbortedException e) {
            notifyAborted();
            return;
        }
    }

    /**
     * Notifies all listeners about construction of a line segment.
     * Optionally first makes the lines segment orthogonal if the
     * <code>isOrthogonalMode()</code> returns <code>true</code>.
     * Then, draws the line segment if drawing is enabled.
     *
     * @param lineSeg  the line segment constructed
     * @param ignoreOrthoMode  if set to <code>true</code>, orthogonal mode
     *  is ignored for this call only
     */
    private void notifyLineSegConstructed(Line2D lineSeg, boolean ignoreOrthoMode) {
        // Orthogonal snapping keeps the start point and the larger of the two extents. For
        // example, (0,0)-(3,5) becomes (0,0)-(0,5) and (0,0)-(5,3) becomes (0,0)-(5,0); equal
        // extents go horizontal. The passed line is changed in place, so the caller's object is
        // snapped too.
        if ((! ignoreOrthoMode) && isOrthogonalMode()) {
            double dx = Math.abs(lineSeg.getX2() - lineSeg.getX1());
            double dy = Math.abs(lineSeg.getY2() - lineSeg.getY1());
            if (dx < dy) {
                lineSeg.setLine(lineSeg.getX1(), lineSeg.getY1(),
                      lineSeg.getX1(), lineSeg.getY2());
            } else {
                lineSeg.setLine(lineSeg.getX1(), lineSeg.getY1(),
                      lineSeg.getX2(), lineSeg.getY1());
            }
        }
        if (isDrawEnabled()) {
            _getUI().draw(lineSeg);
        }
        Iterator<ConObject.Listener> it = listenerIterator();
        while (it.hasNext()) {
            // Every registered listener must implement ConLineSeg2D.Listener, because any other
            // ConObject.Listener fails this cast. All listeners receive the same Line2D instance.
            Listener l = (Listener) it.next();
            l.lineSegConstructed(lineSeg);
        }
    }

    /**
     * Extends the given (possibly degenerated) tangent line at a point on
     * a circle to a non-degenerated line.  The line runs from the tangent
     * point perpendicular to the radius, with the length of the radius.
     *
     * @param ctr  the center of the tangent circle
     * @param circlePoint  the tangent point
     * @return The extended line starting at the tangent point.
     */
    private Line2D extendDegeneratedTangent(Point2D ctr, Point2D circlePoint) {
        // The center-to-point vector is turned by Vector2D.left() and then added to the tangent
        // point to give the end point, so the line starts on the circle.
        Vector2D radial = new Vector2D(ctr, circlePoint);
        radial.left();
        radial.add(circlePoint);
        return new Line2D.Double(circlePoint, radial);
    }

    /**
     * Notifies all listeners that the construction process was aborted.
     */
    protected void notifyAborted() {
        super.notifyAborted();
    }
}
