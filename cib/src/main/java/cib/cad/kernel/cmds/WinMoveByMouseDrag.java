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

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.MouseInputAdapter;

/**
 * Move the screen according to drag commands on the screen.
 */
public class WinMoveByMouseDrag implements Cmd {

    //input move vector.
    private Vector2D m_vec = null;

    //the GeometryPanel (view) to transform.
    private GeometryPanel m_panel = null;

    //the view port before.
    private Rectangle2D m_vp = null;

    //initial mouse location.
    private Point m_startLoc = null;

    //final mouse location.
    private Point m_endLoc = null;

    //inactivity time after which listening stops.
    private static final int WAIT = 300; //millisec.
    private long m_timer = 0;

    //the result of the command
    private String m_toString = null;
    
    /**
     * Set while the command is running; further calls are skipped.
     */
    private static boolean s_entered = false;

    @Override
    public void doCmd(Object context) throws CmdAbortedException {
        // Set only when this call took s_entered, so only that call clears it in finally.
        boolean owner = false;
        try {
            Kernel krnl = (Kernel) context;

            synchronized (this) {
                if (s_entered) {
                    // A skipped call still consumes one queued argument, so the next command does
                    // not read it.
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
                        Messages.getString("kernel.cmds.WinMoveByMouseDrag.0"));

            m_panel = dig.getGeometryPanel();
            // The viewport before the move, which undoCmd restores.
            m_vp = m_panel.getProjection().getViewPort();
            // A zero vector until a drag occurs.
            m_vec = new Vector2D(dig.getPoint(), dig.getPoint());

            // Only a DrawPanel can be dragged live; for other panels the view is not moved.
            if (!(m_panel instanceof DrawPanel))
                return;

            DrawPanel dp = (DrawPanel) m_panel;
            m_startLoc = dig.getPoint();

            //Disable the microscope if enabled.
            boolean microscopeEnabled = dp.microscopeEnabled();
            // The microscope stays off during the drag and is switched on again afterwards.
            if (microscopeEnabled)
                dp.enableMicroscope(false);

            MouseInputAdapter mml = new MouseInputAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    //activity flag
                    m_timer = System.currentTimeMillis();
                    m_endLoc = e.getPoint();
                    // The vector always runs from the start point, in view pixels, not from the
                    // previous event.
                    m_vec = new Vector2D(m_startLoc, m_endLoc);
                    move(m_vec);
                }
            };
            dp.addMouseMotionListener(mml);
            dp.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

            //wait until the mouse has been idle for WAIT millisec.
            m_timer = System.currentTimeMillis();
            // Polls every 60 ms until no drag event has come for more than WAIT.
            do {
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    // Ignored
                }
            } while ((System.currentTimeMillis() - m_timer) <= WAIT);

            dp.removeMouseMotionListener(mml);

            //compute move vector in model coordinates since views can be different.
            //transform mouse start, end points to model.
            //end location is only set if a drag occurred.
            if (m_endLoc != null) {
                Projection2D prj = m_panel.getProjection();
                AffineTransform v2m = prj.getViewToModel();
                Point2D oldM = new Point2D.Double();
                Point2D newM = new Point2D.Double();
                v2m.transform(m_startLoc, oldM);
                v2m.transform(m_endLoc, newM);

                // E.g. a drag of 50 pixels at 0.2 model units per pixel gives an offset of 10
                // model units.
                double dx = newM.getX() - oldM.getX();
                double dy = newM.getY() - oldM.getY();
                double minU = prj.getMinU();
                double minV = prj.getMinV();
                double maxU = prj.getMaxU();
                double maxV = prj.getMaxV();

                // The viewport moves opposite to the drag so the drawing follows the mouse; its
                // size stays maxU - minU by maxV - minV.
                if (!prj.setViewPort(minU - dx, minV - dy,
                        maxU - minU,
                        maxV - minV)) {
                    // setProjection is called only when the new viewport was accepted.
                    m_toString = Messages.getString("kernel.cmds.WinMoveByMouseDrag.1");
                } else {
                    m_panel.setProjection(prj);
                    m_toString = Messages.getString("kernel.cmds.WinMoveByMouseDrag.2");
                }

                System.out.println(this);
            }

            //Re-enable the microscope if it was enabled.
            if (microscopeEnabled)
                dp.enableMicroscope(true);
            dp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } finally {
            if (owner)
                s_entered = false;
        }
    }

    @Override
    public void undoCmd(Object context) {
        // Swaps the current and the saved viewport, so a second call goes back to the moved view.
        Projection2D proj = m_panel.getProjection();
        Rectangle2D _vp = (Rectangle2D) proj.getViewPort().clone();
        proj.setViewPort(m_vp);
        m_panel.setProjection(proj);
        m_vp = _vp;
    }

    @Override
    public void redoCmd(Object context) {
        // Redo is the same swap as undo.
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

    /**
     * Shows the drag at once by shifting the panel; the projection is set only after the drag has
     * ended.
     */
    private void move(Vector2D vec) {
        DrawPanel drawPanel = (DrawPanel) m_panel;
        AffineTransform trf = AffineTransform.getTranslateInstance(vec.x, vec.y);
        drawPanel.transformPanelImmediately(trf);
    }
} // WinMoveByMouseDrag
