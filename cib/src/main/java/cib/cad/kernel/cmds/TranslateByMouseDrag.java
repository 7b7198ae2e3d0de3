package cib.cad.kernel.cmds;

import cib.cad.db.comp.Component;
import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UndoableCmd;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPanel;
import cib.util.cmd.CmdAbortedException;
import cib.util.geo.Geo2D;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * Translates the selected components by dragging them with the mouse: the
 * start point is digitized (a mouse stroke passes the point where the drag
 * started), then the selection follows the mouse while it is dragged, until
 * the mouse rests. If more arguments are queued (or the point was not
 * digitized in a draw panel), the end point is read from them instead, e.g.
 * <code>translateByMouseDrag #dig(x y win) #dig(x y win)</code>.
 */
public class TranslateByMouseDrag extends UndoableCmd {

    /** Inactivity time after which the drag ends (milliseconds). */
    private static final int WAIT = 300;

    /** Set while the command is running; further calls are skipped. */
    private static boolean s_entered = false;

    /**
     * Written by the mouse listener and read by the waiting loop in _drag, so it is volatile.
     */
    private volatile long m_timer = 0;

    /** Where the selection was moved to last. */
    private final Point2D m_lastLoc = new Point2D.Double();

    private String m_toString = null;

    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        // The lock is on the class because s_entered is static: only one drag runs across all
        // instances. A skipped call still consumes one queued argument, so the next command does
        // not read it.
        synchronized (TranslateByMouseDrag.class) {
            if (s_entered) {
                if (krnl.hasArgument()) {
                    krnl.consumeArgument();
                }
                return;
            }
            s_entered = true;
        }
        try {
            DigitizeObject dig = krnl.readDigitizeObject(Messages.getString("kernel.cmds.TranslateByMouseDrag.0")); //$NON-NLS-1$
            // Copied so the list stays fixed while the components are moved.
            List<Component> comps = new ArrayList<Component>(krnl.getDatabase().getSelectSet());
            if (comps.isEmpty()) {
                System.err.println(Messages.getString("kernel.cmds.TranslateByMouseDrag.1")); //$NON-NLS-1$
                return;
            }
            GeometryPanel panel = dig.getGeometryPanel();
            // The digitized point is in view coordinates; its model point is the reference for
            // every later move.
            Point2D start = panel.getProjection().getViewToModel().transform(dig.getPoint(), null);
            m_lastLoc.setLocation(start);
            // States are saved before the first move, while the components are still at their
            // original places.
            for (Component comp : comps) {
                _saveObjectState(comp);
            }
            if (!krnl.hasArgument() && panel instanceof DrawPanel) {
                _drag(krnl.getUserInterface(), (DrawPanel) panel, comps);
            } else {
                _moveTo(comps, krnl.readPoint(Messages.getString("kernel.cmds.TranslateByMouseDrag.2"))); //$NON-NLS-1$
            }
            // No net movement: the saved states are dropped and no description is set.
            if (m_lastLoc.equals(start)) {
                _clearAllSavedStates();
                return;
            }
            // Reports the total displacement, e.g. start (10, 5) and last location (13, 1) give "3
            // -4".
            m_toString = comps.size() + Messages.getString("kernel.cmds.TranslateByMouseDrag.3") //$NON-NLS-1$
                + Geo2D.formatCoordinate(m_lastLoc.getX() - start.getX()) + ' '
                + Geo2D.formatCoordinate(m_lastLoc.getY() - start.getY());
            System.out.println(this);
        } finally {
            // Reset in finally so later calls can run even when reading the input aborts.
            s_entered = false;
        }
    }

    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }

    /** Moves the components with the mouse until it has rested for WAIT milliseconds. */
    private void _drag(final UserInterface ui, final DrawPanel dp, final List<Component> comps) {
        MouseInputAdapter mml = new MouseInputAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Every drag event restarts the idle timer that ends the loop below.
                m_timer = System.currentTimeMillis();
                // Ungridded, so the selection follows the mouse exactly instead of snapping.
                _moveTo(comps, dp.ungriddedModelPoint(e.getX(), e.getY()));
                ui.updateUserInterface();
                for (Iterator<GeometryPanel> it = ui.geometryPanelIterator(); it.hasNext();) {
                    GeometryPanel gp = it.next();
                    if (gp instanceof java.awt.Component) {
                        ((java.awt.Component) gp).repaint();
                    }
                }
            }
        };
        dp.addMouseMotionListener(mml);
        dp.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        m_timer = System.currentTimeMillis();
        // Polls every 60 ms; the drag ends once no drag event has come for more than WAIT, so up
        // to about 360 ms after the last one.
        do {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // Ignored
            }
        } while ((System.currentTimeMillis() - m_timer) <= WAIT);
        dp.removeMouseMotionListener(mml);
        dp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /** Translates the components from the last location to p. */
    private void _moveTo(List<Component> comps, Point2D p) {
        // The listener and the argument path both move through here; the lock keeps the offset and
        // the stored location in step.
        synchronized (m_lastLoc) {
            // Moves by the difference to the last location, e.g. last (2, 2) and p (5, 1) move by
            // (3, -1), so the moves add up to p minus start.
            AffineTransform at = AffineTransform.getTranslateInstance(
                p.getX() - m_lastLoc.getX(), p.getY() - m_lastLoc.getY());
            for (Component comp : comps) {
                comp.transformBy(at);
            }
            m_lastLoc.setLocation(p);
        }
    }
}
