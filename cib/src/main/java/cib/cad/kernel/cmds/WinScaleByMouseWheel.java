package cib.cad.kernel.cmds;

import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPanel;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.view.Projection2D;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Scale the geometry on the screen.
 */
public class WinScaleByMouseWheel implements Cmd {

    //input scale factor.
    private double m_scale = 1.0d;

    //the digitized input; its GeometryPanel is transformed.
    private DigitizeObject m_dig = null;

    //the view port before.
    private Rectangle2D m_vp = null;

    //inactivity time after which listening stops.
    private static final int WAIT = 400; //millisec.
    private long m_timer = 0;

    //the result of the command
    private String m_toString = null;

    /**
     * Set while the command is running; further calls are skipped.
     * Must have the global lock to enter.
     */
    private static boolean s_entered = false;

    /**
     * Shared lock object.
     */
    private static Object s_lock = new Object();


    @Override
    public void doCmd(Object context) throws CmdAbortedException {
        // Only the call that set s_entered may clear it in the finally block, so a skipped call
        // cannot release the running one.
        boolean owner = false;
        try {
            Kernel krnl = (Kernel) context;

            // Only one wheel zoom runs at a time. A call made while another runs only consumes its
            // pending argument and returns, leaving m_vp null.
            synchronized (s_lock) {
                if (s_entered) {
                    if (krnl.hasArgument())
                        krnl.consumeArgument();
                    return;
                }
                s_entered = true;
                owner = true;
            }

            //input reference point.
            DigitizeObject dig =
                krnl.readDigitizeObject(
                        Messages.getString("kernel.cmds.WinScaleByMouseWheel.0"));

            GeometryPanel panel = dig.getGeometryPanel();
            // The viewport is cloned before any scaling, so undo restores exactly the area shown
            // when the command started.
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

                    // 0.8 and 1.25 are reciprocals, so one notch in each direction returns m_scale
                    // to 1.0. A positive rotation reduces it by 0.8.
                    m_scale *= e.getWheelRotation() > 0 ? 0.8d : 1.25d;
                    // This only previews the zoom on the panel. The viewport itself is set once,
                    // after the wheel has gone idle.
                    scale();
                }
            };
            dp.addMouseWheelListener(mwl);

            //wait until the wheel has been idle for WAIT millisec.
            m_timer = System.currentTimeMillis();
            // Polls every 80 ms and stops once WAIT ms pass without a wheel event; the listener
            // restarts the wait by updating m_timer. An interrupt does not end the wait.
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
                Rectangle2D rect = prj.getViewPort();

                //scale the view port around the digitized point in model coordinates.
                Point pnt = m_dig.getPoint();
                AffineTransform v2m = m_dig.getGeometryPanel().getProjection().getViewToModel();
                Point2D mp = v2m.transform(pnt, new Point2D.Double());
                double pntX = mp.getX();
                double pntY = mp.getY();
                // Each edge is moved so the digitized point keeps its place in the viewport.
                // Example: x range 0..100, point at 40, m_scale 1.25 gives 40/1.25 = 32 and
                // 60/1.25 = 48, so the new range is 8..88.
                double vecMinX = (pntX - rect.getMinX()) / m_scale;
                double vecMaxX = (rect.getMaxX() - pntX) / m_scale;
                double vecMinY = (pntY - rect.getMinY()) / m_scale;
                double vecMaxY = (rect.getMaxY() - pntY) / m_scale;

                rect.setFrameFromDiagonal(pntX - vecMinX, pntY - vecMinY,
                        pntX + vecMaxX, pntY + vecMaxY);

                // If the projection rejects the rectangle, it is not applied to the panel and
                // result text 1 is reported instead.
                if (!prj.setViewPort(rect)) {
                    m_toString = Messages.getString("kernel.cmds.WinScaleByMouseWheel.1");
                } else {
                    drawPanel.setProjection(prj);
                    m_toString = Messages.getString("kernel.cmds.WinScaleByMouseWheel.2");
                }

                System.out.println(this);

                //Re-enable the microscope if it was enabled.
                if (microscopeEnabled)
                    dp.enableMicroscope(true);
            }
        } finally {
            if (owner)
                s_entered = false;
        }
    }

    @Override
    public void undoCmd(Object context) {
        // Undo swaps the current and the saved viewport, so calling it again (redo) swaps them
        // back.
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

    private void scale() {
        DrawPanel drawPanel = (DrawPanel) m_dig.getGeometryPanel();

        double x = m_dig.getX();
        double y = m_dig.getY();

        // Translate, scale, translate back: this scales about the digitized point, which stays
        // fixed on the screen.
        AffineTransform trf = AffineTransform.getTranslateInstance(x, y);
        trf.scale(m_scale, m_scale);
        trf.translate(-x, -y);

        drawPanel.transformPanelImmediately(trf);
    }
} // WinScaleByMouseWheel
