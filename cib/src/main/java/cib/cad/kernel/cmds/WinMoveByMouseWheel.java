/*
 * Pans a drawing window with the mouse wheel: after a reference point is digitized, each notch
 * shifts a preview of the panel 30 pixels vertically, and once the wheel has been idle for WAIT
 * milliseconds the summed pixel offset is converted to model units and applied to the projection's
 * view port. The wheel listener runs on the event thread and shares m_timer, m_endLoc and m_vec
 * with the waiting command thread. Undo and redo both swap the saved view port with the current
 * one.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPanel;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Vector2D;
import cib.util.view.Projection2D;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Move the screen according to mouse wheel commands on the screen.
 */
public class WinMoveByMouseWheel implements Cmd {

    //input move vector.
    private Vector2D m_vec = null;

    //the digitized input; its GeometryPanel is transformed.
    private DigitizeObject m_dig = null;

    //the view port before.
    private Rectangle2D m_vp = null;

    //initial mouse position.
    private Point m_startLoc = new Point(0, 0);

    //final mouse position.
    private Point m_endLoc = new Point(0, 0);

    //inactivity time after which listening stops.
    private static final int WAIT = 400; //millisec.
    private long m_timer = 0;

    //the result of the command
    private String m_toString = null;

    private static boolean s_entered = false;

    @Override
    public void doCmd(Object context) throws CmdAbortedException {
        // True only for the call that set s_entered, so the finally block clears the flag just for
        // the run that owns it.
        boolean entered = false;
        try {
            Kernel krnl = (Kernel) context;

            synchronized (this) {
                // A call arriving while another run is active consumes any pending argument and
                // returns before m_vp is set, so changesState reports false for it.
                if (s_entered) {
                    if (krnl.hasArgument())
                        krnl.consumeArgument();
                    return;
                }
                s_entered = true;
                entered = true;
            }

            //input reference point.
            DigitizeObject dig =
                krnl.readDigitizeObject(
                        Messages.getString("kernel.cmds.WinMoveByMouseWheel.0"));

            GeometryPanel panel = dig.getGeometryPanel();
            // Cloned so the saved rectangle is a separate object from the one the projection
            // returns; undo restores it.
            m_vp = (Rectangle2D) panel.getProjection().getViewPort().clone();
            m_dig = dig;

            if (!(panel instanceof DrawPanel))
                return;

            DrawPanel dp = (DrawPanel) panel;

            //Disable the microscope if enabled.
            //Holds the decision to enable the microscope at the end of the screen operation.
            boolean microscopeEnabled = dp.microscopeEnabled();
            if (microscopeEnabled)
                dp.enableMicroscope(false);

            //listen to the mouse wheel.
            MouseWheelListener mwl = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    //delay flag
                    m_timer = System.currentTimeMillis();
                    // Wheel notches move only the end point, 30 pixels each; e.g. three notches
                    // with positive rotation from (0,0) give m_endLoc (0,-90) and a vector
                    // (0,-90).
                    if (e.getWheelRotation() > 0)
                        m_endLoc.y -= 30;
                    else
                        m_endLoc.y += 30;

                    m_vec = new Vector2D(m_startLoc, m_endLoc);
                    // Preview only: translates the panel image in view pixels; the projection
                    // itself is changed once, after the wheel goes idle.
                    move(m_vec);
                }
            };
            dp.addMouseWheelListener(mwl);

            //wait until the wheel has been idle for WAIT millisec.
            m_timer = System.currentTimeMillis();
            // Polls every 80 ms; with no wheel events at all the loop ends after about 400 to 480
            // ms and the offset stays zero.
            do {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    // Ignored
                }
            } while ((System.currentTimeMillis() - m_timer) <= WAIT);

            dp.removeMouseWheelListener(mwl);

            if (m_dig != null) {
                DrawPanel drawPanel = (DrawPanel) m_dig.getGeometryPanel();
                Projection2D prj = drawPanel.getProjection();

                //compute move vector in model coordinates.
                //transform mouse start, end points to model.
                AffineTransform v2m = prj.getViewToModel();
                Point2D oldM = new Point2D.Double();
                Point2D newM = new Point2D.Double();
                // The pixel offset is mapped through the view-to-model transform, so the same
                // notch count pans a model distance that depends on the current zoom.
                v2m.transform(m_startLoc, oldM);
                v2m.transform(m_endLoc, newM);

                double dx = newM.getX() - oldM.getX();
                double dy = newM.getY() - oldM.getY();
                double minU = prj.getMinU();
                double minV = prj.getMinV();
                double maxU = prj.getMaxU();
                double maxV = prj.getMaxV();

                // Shifts the view port by the opposite of the model offset while keeping its width
                // and height; if setViewPort rejects it, the panel keeps its projection.
                if (!prj.setViewPort(minU - dx, minV - dy,
                        maxU - minU,
                        maxV - minV)) {
                    m_toString = Messages.getString("kernel.cmds.WinMoveByMouseWheel.1");
                } else {
                    drawPanel.setProjection(prj);
                    m_toString = Messages.getString("kernel.cmds.WinMoveByMouseWheel.2");
                }

                System.out.println(this);

                //Re-enable the microscope if it was enabled.
                if (microscopeEnabled)
                    dp.enableMicroscope(true);
            }
        } finally {
            if (entered)
                s_entered = false;
        }
    }

    @Override
    public void undoCmd(Object context) {
        // Swaps the current view port with m_vp, so a second call restores the state the first one
        // left.
        Projection2D proj = m_dig.getGeometryPanel().getProjection();
        Rectangle2D _vp = (Rectangle2D) proj.getViewPort().clone();
        proj.setViewPort(m_vp);
        m_dig.getGeometryPanel().setProjection(proj);
        m_vp = _vp;
    }

    @Override
    public void redoCmd(Object context) {
        undoCmd(context);
    }

    @Override
    public boolean isUndoable() {
        return true;
    }

    @Override
    public boolean changesState() {
        return m_vp != null; // a skipped call changed nothing
    }

    @Override
    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }

    private void move(Vector2D vec) {
        DrawPanel drawPanel = (DrawPanel) m_dig.getGeometryPanel();
        AffineTransform trf = AffineTransform.getTranslateInstance(vec.x, vec.y);
        drawPanel.transformPanelImmediately(trf);
    }
} // WinMoveByMouseWheel
