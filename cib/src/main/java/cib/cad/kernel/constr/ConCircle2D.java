/*
 * Builds a 2D circle interactively through command-line dialogs, in one of four ways: picking an
 * existing arc, a center plus a radius or a point on the circumference, three points on the
 * circumference, or a given radius tangent to two lines or circles. Each dialog's listener stores
 * the user's input in the shared field m_input and disposes the dialog. The code reads m_input
 * right after showCmdLineDialog returns and branches on its runtime type. Digitized clicks and
 * typed text are pushed back to the kernel as arguments, so the next point or distance request
 * consumes them as its answer. Results reach registered listeners through notifyCircleConstructed,
 * and aborts through notifyAborted.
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
import cib.cad.kernel.cmds.util.CircleBy3PointsRubberBand;
import cib.cad.kernel.cmds.util.CircleRubberBand;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/** a constructing object creating a 2-dim. circle (Ellipse2D) */
public class ConCircle2D extends ConObject {

    /**
     * Optional default circle: its center is offered as default text in the first dialog and at
     * the center prompt, and half its width is offered as the default radius.
     */
    private Ellipse2D m_defCircle = null;

    //-------------------//
    //  static classes   //
    //-------------------//

    /**
     * listener interface notified by the construction when a 2D circle has been specified
     */
    public interface Listener extends ConObject.Listener {
        /**
         * Called only on the center path, when the radius comes from a point on the circumference;
         * it fires just before circleConstructed with that same point.
         */
        void pointOnCircumferenceConstructed(Point2D pnt);
        /**
         * Receives the finished circle. It may be null on the three-point path, because that
         * result is passed on unchecked, while the pick path treats a null from the same
         * calculation as no circle.
         */
        void circleConstructed(Ellipse2D cir);
    }

    /**
     * adaptor for the listener interface providing empty functions
     */
    public static class Adapter implements ConCircle2D.Listener {
        /**
         * Lets a receiver override only the callbacks it needs; every method here ignores its
         * event.
         */
        public void dialogAborted() { }
        public void pointOnCircumferenceConstructed(Point2D pnt) { }
        public void circleConstructed(Ellipse2D cir) { }
    }


    //----------------------------//
    //  abstract method overrides //
    //----------------------------//

    /**
     * shows the construction dialog and creates a circle
     */
    public void show() {
        // Blocks in the dialog loop until a circle has been reported or the input was aborted.
        showConCircleDialog();
    }

    /**
     * Turns off the pick cursor that showPickCircleDialog may have left on, then closes whichever
     * command-line dialog is open.
     */
    public void dispose() {
        _setPickCursor(false);
        _getUI().disposeCmdLineDialog();
    }

    public void setDigitizeCursor(boolean on) {
        // A throwaway ConPoint2D switches the cursor, so the circle construction shows the same
        // digitize cursor as point constructions.
        ConPoint2D conPoint = new ConPoint2D(m_krnl);
        conPoint.setDigitizeCursor(on);
    }


    //----------------------//
    //  constructor, init   //
    //----------------------//

    public ConCircle2D(Kernel krnl) {
        super(krnl);
        _init();
    }
    protected ConCircle2D(ConObject con) {
        super(con);
        _init();
    }
    private void _init() {
        // Both constructors end here, so every instance starts with the same prompt text, which
        // the dialogs then extend.
        setPrompt(Messages.getString("kernel.constr.ConCircle2D.0"));   //$NON-NLS-1$
    }
    public void setDefault(Ellipse2D circle) {
        // Stores a copy, so later changes to the caller's ellipse do not move the default; null
        // removes the default.
        m_defCircle = (circle == null) ? null : (Ellipse2D)circle.clone();
    }
    public Ellipse2D getDefault() {
        // Returns a copy, so callers cannot change the stored default through the result.
        return (m_defCircle == null) ? null : (Ellipse2D)m_defCircle.clone();
    }


    //------------------//
    //  tools dialogs   //
    //------------------//

    private transient Object m_input = null;

    /**
     * Shows the main menu. Choice indices follow the addChoice order: 0 Pick, 1 Center, 2
     * Circumference, 3 Tangent. A bare click or typed text skips the menu and starts the center
     * method with that input as the center.
     */
    private void showConCircleDialog() {

        // Each pass builds a fresh dialog and listener. The pass ends at the closing break unless
        // a pick finds no arc, the choice index is unknown, or m_input holds an unexpected type;
        // each of these shows the menu again.
        for (;;) { /*infinite*/

            CmdLineDialog dlg = _getUI().getCmdLineDialog();
            dlg.setUniqueName("kernel.constr.ConCircle2D-menu0");   //$NON-NLS-1$
            final ConPoint2D conPoint = new ConPoint2D(m_krnl);
            conPoint.setFilter(m_filter);

            // In relative-coordinate mode, extra text is added to the prompt to signal that typed
            // coordinates are relative.
            dlg.setPrompt(getPrompt() + (ConPoint2D.getRelCoordFlag() ? Messages.getString("kernel.constr.ConCircle2D.2") : "")); //$NON-NLS-1$ //$NON-NLS-2$
            dlg.enableTextInput(true);
            // Default text is the default center's x and y, separated by a space, so accepting it
            // gives the default center through the text path.
            if (m_defCircle != null) dlg.setDefaultText(Geo2D.formatCoordinate(m_defCircle.getCenterX()) + " " + Geo2D.formatCoordinate(m_defCircle.getCenterY())); //$NON-NLS-1$
            dlg.enableDigitize(-1);
            dlg.addChoice("Pick");              //$NON-NLS-1$
            dlg.addChoice("Center");            //$NON-NLS-1$
            // Center is marked checked because it is what a direct click or typed text triggers.
            dlg.setChoiceChecked(1, true);
            dlg.addChoice("Circumference");     //$NON-NLS-1$
            dlg.addChoice("Tangent");           //$NON-NLS-1$
            // Every terminating callback writes m_input before disposing the dialog, so the type
            // checks below always see this dialog's outcome. Interrupts hide the digitize cursor
            // and the relative-coordinate aid while another command runs, and restore them
            // afterwards.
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
                public void textEntered(String text) {
                    m_input = new TextToken(text);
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

            // The cursor and aid are on only while the dialog is shown, and are switched off again
            // as soon as showCmdLineDialog returns.
            conPoint.setDigitizeCursor(true);
            conPoint.showRelativeCoordinatesAid(true);
            _getUI().showCmdLineDialog(dlg);
            conPoint.setDigitizeCursor(false);
            conPoint.showRelativeCoordinatesAid(false);

            if (m_input instanceof Integer) {
                int iChoice = ((Integer)m_input).intValue();
                switch (iChoice) {
                case 0:
                    // showPickCircleDialog returns false when the click hit no usable arc, or the
                    // input was not a click; continue then offers the menu again.
                    if (!showPickCircleDialog()) continue;
                    break;
                case 1:
                    showCenterDialog();
                    break;
                case 2:
                    showCircumferenceDialog();
                    break;
                case 3:
                    showTangentDialog();
                    break;
                default:
                    System.err.println(Messages.getString("kernel.constr.ConCircle2D.9")); //$NON-NLS-1$
                    continue;
                }
            }
            else if (m_input instanceof CmdAbortedException) {
                notifyAborted();
            }
            else if (m_input instanceof DigitizeToken) {
                // The click is handed back as a pending argument, so the center request in
                // showCenterDialog reads it as the center without a second click.
                m_krnl.pushBackArguments(new CmdLineToken[]{ (DigitizeToken)m_input });
                showCenterDialog();
            }
            else if (m_input instanceof TextToken) {
                // Typed text is pushed back the same way, so a coordinate pair such as the default
                // "x y" becomes the center.
                m_krnl.pushBackArguments(new CmdLineToken[]{ (TextToken)m_input });
                showCenterDialog();
            }
            else continue;

            break;
        }
    }

    /**
     * Asks for a click on an existing arc and reports the circle through its points. It returns
     * true when finished, either with a circle or after an abort. It returns false when nothing
     * usable was hit, or when the input was not a click, so the caller shows the menu again.
     */
    private boolean showPickCircleDialog() {

        CmdLineDialog dlg = _getUI().getCmdLineDialog();
        dlg.setUniqueName("kernel.constr.ConCircle2D-menu1");   //$NON-NLS-1$
        dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.11")); //$NON-NLS-1$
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

        // The pick cursor is shown only for the duration of this dialog; dispose() also clears it
        // in case the dialog is closed from outside.
        _setPickCursor(true);
        _getUI().showCmdLineDialog(dlg);
        _setPickCursor(false);

        if (m_input instanceof CmdAbortedException) {
            notifyAborted();
            return true;
        }
        else if (m_input instanceof DigitizeObject) {
            DigitizeObject dig = (DigitizeObject)m_input;

            // Search box of 10 by 10 around the click: a click at (100, 40) covers x 95 to 105 and
            // y 35 to 45.
            Rectangle2D pickBox = new Rectangle2D.Double(dig.getX() - 5, dig.getY() - 5, 10, 10);
            GeometryPanel gp = dig.getGeometryPanel();
            // Coordinate buffer for segment data; an arc segment fills the first six entries as
            // three x,y pairs.
            double[] crds = new double[8];
            for (Iterator<Component> it = gp.objectIterator(pickBox, true); it.hasNext(); ) {
                Component o = it.next();
                // Objects that the construction's filter rejects are skipped before their segments
                // are examined.
                if (!_accepts(o, -1, -1)) continue;

                for (GeometryPanel.SegmentIterator git  = gp.intersectionSegmentIterator(o, pickBox);
                    git.hasNext(); ) {
                    // segment type 64 delivers start, auxiliary and end point of an arc
                    if (git.next(crds) == CtrlSegments.ARC) {
                        // The first arc segment inside the box that yields a circle wins, so
                        // iteration order decides between overlapping arcs; non-arc segments such
                        // as straight lines are ignored.
                        Point2D sp = new Point2D.Double(crds[0], crds[1]);
                        Point2D ap = new Point2D.Double(crds[2], crds[3]);
                        Point2D ep = new Point2D.Double(crds[4], crds[5]);
                        Ellipse2D circle = Geo2D.calculateEllipse2D(
                            sp, ap, ep, new Ellipse2D.Double());
                        if (circle != null) {
                            notifyCircleConstructed(circle);
                            return true;
                        }
                    }
                }
            }

            // No arc in the box gave a circle: a message is printed and the caller shows the menu
            // again.
            System.err.println(Messages.getString("kernel.constr.ConCircle2D.12")); //$NON-NLS-1$
            return false;
        }
        // Reached when m_input is neither an abort nor a click.
        return false;
    }

    /**
     * Center method: asks for the center, shows a rubber-band circle from it, then offers
     * Circumference (a point) or Radius (a distance). A bare click is treated as a circumference
     * point and typed text as a radius. The finally block closes the rubber band on every exit
     * after it was created, including aborts.
     */
    private void showCenterDialog() {

        CircleRubberBand rb = null;
        try {
            Point2D ctr = new Point2D.Double();
            try {
                // point2D fills ctr in place; with a default circle its center is passed as the
                // default answer.
                if (m_defCircle == null) Construction.getConstruction(m_krnl).point2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.13"), ctr, null, m_filter); //$NON-NLS-1$
                else {
                    Point2D defCtr = new Point2D.Double(m_defCircle.getCenterX(), m_defCircle.getCenterY());
                    Construction.getConstruction(m_krnl).point2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.14"), ctr, defCtr, m_filter); //$NON-NLS-1$
                }
            } catch (CmdAbortedException e) {
                notifyAborted();
                return;
            }

            // Created only once the center is known, so an abort at the center prompt returns
            // before any rubber band exists.
            rb = new CircleRubberBand(m_krnl, ctr);

            CmdLineDialog dlg = _getUI().getCmdLineDialog();
            dlg.setUniqueName("kernel.constr.ConCircle2D-menu2");   //$NON-NLS-1$
            final ConPoint2D conPoint = new ConPoint2D(m_krnl);
            conPoint.setFilter(m_filter);

            dlg.setPrompt(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.16")); //$NON-NLS-1$
            dlg.enableTextInput(true);
            if (m_defCircle != null) {
                // Default radius is half the default width: a default circle 10 wide proposes "5".
                double defRad = 0.5d * m_defCircle.getWidth();
                dlg.setDefaultText(Geo2D.formatCoordinate(defRad));
            }
            dlg.enableDigitize(-1);
            dlg.addChoice("Circumference");     //$NON-NLS-1$
            dlg.setChoiceChecked(0, true);
            dlg.addChoice("Radius");            //$NON-NLS-1$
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
                public void textEntered(String text) {
                    m_input = new TextToken(text);
                    _getUI().disposeCmdLineDialog();
                }
                public void interruptStarts(String argList) {
                    conPoint.setDigitizeCursor(false);
                }
                public void interruptEnds() {
                    conPoint.setDigitizeCursor(true);
                }
            });

            conPoint.setDigitizeCursor(true);
            _getUI().showCmdLineDialog(dlg);
            conPoint.setDigitizeCursor(false);

            // Stays 0 only on paths that report no circle; every reporting path assigns it or uses
            // the point instead.
            double rad = 0d;
            Point2D pntOnCircumference = null;

            if (m_input instanceof Integer) {
                int iChoice = ((Integer)m_input).intValue();
                switch (iChoice) {
                case 0:
                    try {
                        pntOnCircumference = new Point2D.Double();
                        // This prompt has no getPrompt() prefix, unlike the other prompts in this
                        // method. The circumference point is reported to listeners before the
                        // circle built from its distance to the center.
                        Construction.getConstruction(m_krnl).point2D(Messages.getString("kernel.constr.ConCircle2D.19"), pntOnCircumference, null, m_filter); //$NON-NLS-1$
                        notifyPointOnCircumferenceConstructed(pntOnCircumference);
                        notifyCircleConstructed(newEllipse2D(ctr.getX(), ctr.getY(), pntOnCircumference));
                    }
                    catch (CmdAbortedException e) {
                        notifyAborted();
                    }
                    break;
                case 1:
                    try {
                        // NaN passed as the default means no default distance is offered.
                        if (m_defCircle == null) rad = Construction.getConstruction(m_krnl).distance2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.20"), Double.NaN, m_filter); //$NON-NLS-1$
                        else {
                            double defRad = 0.5d * m_defCircle.getWidth();
                            rad = Construction.getConstruction(m_krnl).distance2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.21"), defRad, m_filter); //$NON-NLS-1$
                        }
                        notifyCircleConstructed(newEllipse2D(ctr.getX(), ctr.getY(), rad));
                    }
                    catch (CmdAbortedException e) {
                        notifyAborted();
                    }
                    break;
                default:
                    System.err.println(Messages.getString("kernel.constr.ConCircle2D.22")); //$NON-NLS-1$
                }
            }
            else if (m_input instanceof CmdAbortedException) {
                notifyAborted();
            }
            else if (m_input instanceof DigitizeToken) {
                // The click is pushed back so the point request reads it as the circumference
                // point. Example: center (0,0) and a click at (3,4) give radius 5 and a frame from
                // (-5,-5) to (5,5).
                m_krnl.pushBackArguments(new CmdLineToken[]{ (DigitizeToken)m_input });
                try {
                    pntOnCircumference = new Point2D.Double();
                    Construction.getConstruction(m_krnl).point2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.23"), pntOnCircumference, null, m_filter); //$NON-NLS-1$
                    notifyPointOnCircumferenceConstructed(pntOnCircumference);
                    notifyCircleConstructed(newEllipse2D(ctr.getX(), ctr.getY(), pntOnCircumference));
                }
                catch (CmdAbortedException e) {
                    notifyAborted();
                }
            }
            else if (m_input instanceof TextToken) {
                // The typed text is pushed back so distance2D parses it as the radius; typing
                // "2.5" with center (1,1) gives a frame from (-1.5,-1.5) to (3.5,3.5).
                m_krnl.pushBackArguments(new CmdLineToken[]{ (TextToken)m_input });
                try {
                    rad = m_krnl.getConstruction().distance2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.24"), Double.NaN, m_filter); //$NON-NLS-1$
                    notifyCircleConstructed(newEllipse2D(ctr.getX(), ctr.getY(), rad));
                }
                catch (CmdAbortedException e) {
                    notifyAborted();
                }
            }
        } finally {
            // rb is null only if the center request aborted, which returns before the rubber band
            // is created.
            if (rb != null)
                rb.close();
        }
    }

    /**
     * Three-point method: reads p1, p2 and p3 in that order, while a rubber band follows the
     * cursor from the first point and, after setP2, also through the second. Each abort is
     * reported and ends the construction.
     */
    private void showCircumferenceDialog() {

        Point2D p1 = new Point2D.Double();
        try {
            Construction.getConstruction(m_krnl).point2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.25"), p1, null, m_filter); //$NON-NLS-1$
        } catch (CmdAbortedException e) {
            notifyAborted();
            return;
        }

        // The rubber band is created only after the first point succeeds, so an abort there needs
        // no cleanup.
        CircleBy3PointsRubberBand rb = new CircleBy3PointsRubberBand(m_krnl, p1);
        try {

            Point2D p2 = new Point2D.Double();
            try {
                Construction.getConstruction(m_krnl).point2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.26"), p2, null, m_filter); //$NON-NLS-1$
            } catch (CmdAbortedException e) {
                notifyAborted();
                rb.close();
                return;
            }
            rb.setP2(p2);

            Point2D p3 = new Point2D.Double();
            try {
                ConPoint2D conPoint = new ConPoint2D(m_krnl);
                conPoint.setFilter(m_filter);
                // In relative-coordinate mode, p1 becomes the reference, so the third point is
                // read relative to the first point rather than the second.
                if (ConPoint2D.getRelCoordFlag()) ConPoint2D.setRelCoord(p1);
                Construction.getConstruction(m_krnl).point2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.27"), p3, null, m_filter); //$NON-NLS-1$
            } catch (CmdAbortedException e) {
                notifyAborted();
                rb.close();
                return;
            }
            // Circle through the three points in the order they were entered; the result goes to
            // listeners unchecked.
            Ellipse2D ell = Geo2D.calculateEllipse2D(p1, p2, p3, new Ellipse2D.Double());
            notifyCircleConstructed(ell);
        } finally {
            if (rb != null)
                rb.close();
        }
    }

    /**
     * Tangent method: asks for two objects and a radius, computes candidate centers, and starts
     * over until at least one solution exists. It then draws all candidates and lets the user
     * click one, or takes the only one. An abort at any prompt ends up in the single catch at the
     * bottom.
     */
    private void showTangentDialog() {
        try {
            int nCircles = 0;
            // Holds up to eight candidate centers filled by the Geo2D calculations; only the first
            // nCircles entries are used.
            Point2D[] centers = new Point2D[8];
            double radius = 0d;
            while (nCircles == 0) {
    
                //------------------------------------//
                // Read the two objects to tangent to //
                //------------------------------------//
    
                Shape s1 = showTangentDialog(0);
                // The first object is read before the second; each call returns either a Line2D or
                // an Ellipse2D, or throws on abort.
                Shape s2 = showTangentDialog(1);
    
                //--------------------------------//
                // Read a radius > 0 for circles  //
                //--------------------------------//
    
                radius = 0d;
                // Repeats the distance request until the radius is at least Geo2D.getEps(), so
                // zero and negative radii are rejected with a message.
                while (radius < Geo2D.getEps()) {
                    radius = Construction.getConstruction(m_krnl).distance2D(getPrompt() + Messages.getString("kernel.constr.ConCircle2D.28"), Double.NaN, m_filter); //$NON-NLS-1$
                    if (radius < Geo2D.getEps())
                        System.err.println(Messages.getString("kernel.constr.ConCircle2D.29")); //$NON-NLS-1$
                }
    
                //-----------------------------//
                // calculate centers           //
                //-----------------------------//
    
                if (s1 instanceof Line2D) {
                    Line2D l1 = (Line2D)s1;
                    if (s2 instanceof Line2D) {
                        Line2D l2 = (Line2D)s2;
                        // Each combination picks a Geo2D overload. If s2 is neither a line nor a
                        // circle, nCircles stays 0 and the outer loop asks again.
                        nCircles = Geo2D.calculateTangentCircles(l1, l2, radius, centers);
                    } else if (s2 instanceof Ellipse2D) {
                        Ellipse2D c2 = (Ellipse2D)s2;
                        nCircles = Geo2D.calculateTangentCircles(l1, c2, radius, centers);
                    }
                } else if (s1 instanceof Ellipse2D) {
                    Ellipse2D c1 = (Ellipse2D)s1;
                    if (s2 instanceof Line2D) {
                        Line2D l2 = (Line2D)s2;
                        // The line-and-circle overload takes the line first, so the arguments are
                        // swapped when the circle was picked first.
                        nCircles = Geo2D.calculateTangentCircles(l2, c1, radius, centers);
                    } else if (s2 instanceof Ellipse2D) {
                        Ellipse2D c2 = (Ellipse2D)s2;
                        nCircles = Geo2D.calculateTangentCircles(c1, c2, radius, centers);
                    }
                } else throw new InternalError();
    
                // No tangent circle of this radius exists for these objects; the loop asks for
                // both objects and the radius again.
                if (nCircles == 0)
                    System.err.println(Messages.getString("kernel.constr.ConCircle2D.30")); //$NON-NLS-1$
            }
    
            //---------------------------------------------------------------------//
            // Draw the circles                                                    //
            // Let the user pick one of them                                       //
            //---------------------------------------------------------------------//
    
            Ellipse2D[] circles = new Ellipse2D[nCircles];
            for (int i = 0; i < nCircles; i++) {
                circles[i] = new Ellipse2D.Double();
                // Using the corner center minus radius gives a frame of width and height 2r:
                // center (4,4) with r 1 spans 3 to 5 on both axes.
                circles[i].setFrameFromCenter(centers[i].getX(), centers[i].getY(), 
                    centers[i].getX() - radius,
                    centers[i].getY() - radius);
                // All candidates are drawn so the user can see them and click one.
                _getUI().draw(circles[i]);
            }
    
            //---------------------------------------------------------------------//
            // Automatically pick circle if nCircles == 1                          //
            // otherwise use point picks to choose the circle                      //
            //---------------------------------------------------------------------//
    
            if (nCircles == 1) {
                // A single solution is reported without asking for a click.
                notifyCircleConstructed(circles[0]);
            } else for (;;) {
                // The prompt embeds the number of candidates between two message parts.
                DigitizeObject dig = m_krnl.readDigitizeObject(Messages.getString("kernel.constr.ConCircle2D.31") + nCircles + Messages.getString("kernel.constr.ConCircle2D.32"), Construction.getPickNearCursor()); //$NON-NLS-1$
                GeometryPanel panel = dig.getGeometryPanel();
                Point2D pickPnt = new Point2D.Double(dig.getX(), dig.getY());
                // Candidates are in model coordinates while the click and box are in view
                // coordinates, so each circle is transformed to view space before testing.
                AffineTransform m2v = panel.getProjection().getModelToView();
                Rectangle rectangle = new Rectangle();
                // The same 10 by 10 box as the arc pick: a click at (200, 80) covers 195 to 205
                // and 75 to 85.
                rectangle.setFrameFromDiagonal(pickPnt.getX() - 5, pickPnt.getY() - 5,
                    pickPnt.getX() + 5, pickPnt.getY() + 5);
    
                for (int i = 0; i < nCircles; i++) {
                    Shape shp = m2v.createTransformedShape(circles[i]);
                    // A circle counts as hit when the box overlaps its disc but is not wholly
                    // inside it, meaning the click lies near the outline. A click deep inside a
                    // large circle does not select it.
                    if (shp.intersects(rectangle)) {
                        if (!shp.contains(rectangle)) {
                            // All drawn candidates are removed before the chosen one is reported;
                            // the first circle hit in array order wins.
                            for (int j = 0; j < nCircles; j++)
                                _getUI().undraw(circles[j]);
                            notifyCircleConstructed(circles[i]);
                            return;
                        }
                    }
                }
                // The click was near no candidate outline; a message is printed and another click
                // is requested.
                System.err.println(Messages.getString("kernel.constr.ConCircle2D.33")); //$NON-NLS-1$
            }
        } catch (CmdAbortedException e) {
            // An abort from any object, radius or pick request ends the tangent method here.
            notifyAborted();
        }
    }

    /**
     * Reads one tangent object for showTangentDialog(): iTangent 0 selects the prompt for the
     * first object, and any other value the prompt for the second. Line is the checked choice, so
     * a bare click or typed text is pushed back and used to construct a line. Aborts are rethrown
     * so the caller can stop the whole tangent sequence.
     */
    private Shape showTangentDialog(int iTangent) throws CmdAbortedException {

        CmdLineDialog dlg = _getUI().getCmdLineDialog();
        dlg.setUniqueName("kernel.constr.ConCircle2D-menu3");   //$NON-NLS-1$
        final ConPoint2D conPoint = new ConPoint2D(m_krnl);
        conPoint.setFilter(m_filter);

        dlg.setPrompt(getPrompt() + ((iTangent == 0) ? Messages.getString("kernel.constr.ConCircle2D.35") : Messages.getString("kernel.constr.ConCircle2D.36")) + Messages.getString("kernel.constr.ConCircle2D.37") + (ConPoint2D.getRelCoordFlag() ? Messages.getString("kernel.constr.ConCircle2D.38") : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        dlg.enableTextInput(true);
        dlg.enableDigitize(-1);
        dlg.addChoice("Line");              //$NON-NLS-1$
        dlg.setChoiceChecked(0, true);
        dlg.addChoice("Circle");            //$NON-NLS-1$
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
            public void textEntered(String text) {
                m_input = new TextToken(text);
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

        conPoint.setDigitizeCursor(true);
        conPoint.showRelativeCoordinatesAid(true);
        _getUI().showCmdLineDialog(dlg);
        conPoint.setDigitizeCursor(false);
        conPoint.showRelativeCoordinatesAid(false);

        if (m_input instanceof Integer) {
            int iChoice = ((Integer)m_input).intValue();
            switch (iChoice) {
            case 0:
                {
                    Line2D line = new Line2D.Double();
                    // Both branches return a new shape filled in place by the construction, with
                    // no default.
                    Construction.getConstruction(m_krnl).line2D(Messages.getString("kernel.constr.ConCircle2D.42"), line, null, m_filter); //$NON-NLS-1$
                    return line;
                }
            case 1:
                {
                    Ellipse2D circle = new Ellipse2D.Double();
                    Construction.getConstruction(m_krnl).circle2D(Messages.getString("kernel.constr.ConCircle2D.43"), circle, null, m_filter); //$NON-NLS-1$
                    return circle;
                }
            default:
                System.err.println(Messages.getString("kernel.constr.ConCircle2D.44")); //$NON-NLS-1$
            }
        }
        else if (m_input instanceof CmdAbortedException) {
            // Rethrows the stored exception instead of notifying, leaving abort handling to the
            // caller's catch.
            throw (CmdAbortedException)m_input;
        }
        else if (m_input instanceof DigitizeToken) {
            m_krnl.pushBackArguments(new CmdLineToken[]{ (DigitizeToken)m_input });
            Line2D line = new Line2D.Double();
            // Pushed-back input becomes the first answer of the line construction, e.g. a click as
            // its first point.
            Construction.getConstruction(m_krnl).line2D(Messages.getString("kernel.constr.ConCircle2D.45"), line, null, m_filter); //$NON-NLS-1$
            return line;
        }
        else if (m_input instanceof TextToken) {
            m_krnl.pushBackArguments(new CmdLineToken[]{ (TextToken)m_input });
            Line2D line = new Line2D.Double();
            Construction.getConstruction(m_krnl).line2D(Messages.getString("kernel.constr.ConCircle2D.46"), line, null, m_filter); //$NON-NLS-1$
            return line;
        }
        // Reached for an unknown choice index or an unexpected m_input type.
        throw new InternalError();
    }


    //-------//
    //  API  //
    //-------//

    /** @return a straight circle given
     * @param  cx  X-Coord of the center
     * @param  cy  Y-Coord of the center
     * @param  r   Radius of the circle
     */
    public static Ellipse2D newEllipse2D(double cx, double cy, double r) {
        Ellipse2D ellipse = new Ellipse2D.Double();
        // The corner at (cx+r, cy+r) gives a frame from cx-r to cx+r: center (2,3) with r 1 gives
        // x 1, y 2, width 2, height 2. Because setFrameFromCenter uses the absolute offset, a
        // negative r gives the same circle as its absolute value.
        ellipse.setFrameFromCenter(cx, cy, cx + r, cy + r);
        return ellipse;
    }

    /** @return a straight circle given
     * @param  cx  X-Coord of the center
     * @param  cy  Y-Coord of the center
     * @param  pntOnCircumference point on the circumference
     */
    public static Ellipse2D newEllipse2D(double cx, double cy, Point2D pntOnCircumference) {
        // The radius is the Euclidean distance from the center: center (0,0) and point (6,8) give
        // r 10.
        double r = pntOnCircumference.distance(cx, cy);
        return newEllipse2D(cx, cy, r);
    }

    /** @return the radius of a straight Circle if it is straight (w==h)
     * or Double.NaN if it is not
     */
    public static double getRadius(Ellipse2D circle) {
        // A null circle and any ellipse whose width and height differ by Geo2D.getEps() or more
        // both give NaN. Width 10 and height 10 give 5; width 10 and height 8 give NaN.
        if (circle == null) return Double.NaN;
        double diameterX = circle.getWidth();
        double diameterY = circle.getHeight();
        if (Math.abs(diameterX - diameterY) < Geo2D.getEps())
            return 0.5d * circle.getWidth();
        else
            return Double.NaN;
    }


    //------------//
    //  listener  //
    //------------//

    /** notifies that a 2D-circle has been constructed */
    private void notifyCircleConstructed(Ellipse2D circle) {
        // Drawing is skipped for a null circle or when drawing is disabled, but every listener is
        // still called, even with null.
        if ((circle != null) && isDrawEnabled())
            _getUI().draw(circle);
        // Each registered listener is cast to ConCircle2D.Listener, so a listener of any other
        // type fails with a ClassCastException here.
        for (Iterator it = listenerIterator(); it.hasNext(); ) {
            ConCircle2D.Listener l = (ConCircle2D.Listener)it.next();
            l.circleConstructed(circle);
        }
    }

    /** notifies that point on the circumference has been constructed */
    private void notifyPointOnCircumferenceConstructed(Point2D pnt) {
        // Each registered listener gets the same point instance that was used to compute the
        // radius.
        for (Iterator it = listenerIterator(); it.hasNext(); ) {
            ConCircle2D.Listener l = (ConCircle2D.Listener)it.next();
            l.pointOnCircumferenceConstructed(pnt);
        }
    }
}
