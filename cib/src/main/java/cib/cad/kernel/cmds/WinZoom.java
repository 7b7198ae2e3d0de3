/*
 * Zooms selected drawing windows to a rectangle picked as two corner points, with a rubber band
 * shown while the second corner is read. Each corner is mapped to model coordinates through the
 * projection of the panel it was digitized in, so the two picks may come from different windows.
 * Before a panel's view port is replaced, the projection it returns is stored in
 * m_drawPanelProjections; undo swaps stored and current projections, and redo repeats that swap.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.DigitizeObject;
import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.kernel.cmds.util.WindowRubberBand;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPanel;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.view.Projection2D;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Zoom in or out a window's projection.
 */
public class WinZoom implements Cmd {

    /**
     * Each modified geometry panel will provide
     * access to its previous projection.
     */
    private Map<DrawPanel, Projection2D> m_drawPanelProjections =
            new HashMap<DrawPanel, Projection2D>();

    //the result of the command
    private String m_toString = null;


    @Override
    public void doCmd(Object context) throws CmdAbortedException {
        Kernel krnl = (Kernel) context;
        UserInterface ui = krnl.getUserInterface();
        WindowRubberBand rb = null;

        try {
            DigitizeObject d1 =
                krnl.readDigitizeObject(Messages.getString("kernel.cmds.WinZoom.0"));
            Point p1 = d1.getPoint();
            AffineTransform v2m1 = d1.getGeometryPanel().getProjection().getViewToModel();
            Point2D mp1 = v2m1.transform(p1, new Point2D.Double());

            rb = new WindowRubberBand(krnl, d1);
            DigitizeObject d2 =
                krnl.readDigitizeObject(Messages.getString("kernel.cmds.WinZoom.1"));
            // Closed as soon as the second corner is read; the finally block closes it as well
            // when reading throws, for example with CmdAbortedException.
            rb.close();

            Point p2 = d2.getPoint();
            AffineTransform v2m2 = d2.getGeometryPanel().getProjection().getViewToModel();
            Point2D mp2 = v2m2.transform(p2, new Point2D.Double());
            Rectangle2D viewPort = new Rectangle2D.Double();
            // setFrameFromDiagonal orders the coordinates, so the two corners can be picked in any
            // order.
            viewPort.setFrameFromDiagonal(mp1, mp2);
            int winMask = krnl.readWindowIds(Messages.getString("kernel.cmds.WinZoom.2"));

            Iterator<GeometryPanel> it = ui.geometryPanelIterator();
            while (it.hasNext()) {
                DrawPanel drawPanel = (DrawPanel) it.next();
                if ((drawPanel.getId() & winMask) == 0)
                    continue;

                // Recorded before zoom so undo has a projection to return to; it is recorded even
                // if setViewPort later rejects the rectangle.
                m_drawPanelProjections.put(drawPanel, drawPanel.getProjection());
                zoom(drawPanel, viewPort);
            }

            m_toString = Messages.getString("kernel.cmds.WinZoom.3");
            System.out.println(this);
        } finally {
            if (rb != null)
                rb.close();
        }
    }

    @Override
    public void undoCmd(Object context) {
        // Each stored projection is exchanged with the panel's current one, so a second call
        // reverts the first.
        Set<DrawPanel> set = m_drawPanelProjections.keySet();
        Iterator<DrawPanel> it = set.iterator();
        while (it.hasNext()) {
            DrawPanel drawPanel = it.next();
            Projection2D projection = m_drawPanelProjections.get(drawPanel);
            m_drawPanelProjections.put(drawPanel, drawPanel.getProjection());
            drawPanel.setProjection(projection);
        }
    }

    @Override
    public void redoCmd(Object context) {
        undoCmd(context);
    }

    @Override
    public boolean changesState() {
        // Empty when the mask matched no panel or the command stopped before reaching the loop.
        return !m_drawPanelProjections.isEmpty();
    }

    @Override
    public boolean isUndoable() {
        return true;
    }

    @Override
    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }

    private void zoom(DrawPanel drawPanel, Rectangle2D viewPort) {
        Projection2D projection = drawPanel.getProjection();
        // A rejected view port leaves the panel's projection as it was.
        if (!projection.setViewPort(viewPort)) {
            System.out.println(Messages.getString("kernel.cmds.WinZoom.4"));
            return;
        }
        drawPanel.setProjection(projection);
    }
} // WinZoom
