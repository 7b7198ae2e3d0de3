/*
 * Rescales the view port of every selected drawing window about its own centre by a factor read
 * from the user, keeping the centre fixed. Factors below EPS end the command before any window is
 * read or changed. Undo inverts m_scale and reapplies it, and redo calls undo, so each call flips
 * the factor and the windows alternate between the two sizes.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPanel;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;
import cib.util.view.Projection2D;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Scale a window's view.
 */
public class WinScale implements Cmd {

    //zero scaling is not allowed!
    private static final double EPS = 1.0e-3;

    //the masked window ids on which to apply the modification.
    private int m_winMask = 0;

    //the scale factor.
    private double m_scale = -1;

    //the result of the command
    private String m_toString = null;

    @Override
    public void doCmd(Object context)
            throws CmdAbortedException {
        Kernel krnl = (Kernel) context;

        double scale = krnl.readDouble(Messages.getString("kernel.cmds.WinScale.0"));

        if (scale < EPS)
            return;

        m_winMask = krnl.readWindowIds(Messages.getString("kernel.cmds.WinScale.1"));
        m_scale = scale;

        scale(krnl);

        m_toString = Messages.getString("kernel.cmds.WinScale.2");
        System.out.println(this);
    }

    @Override
    public void undoCmd(Object context) {
        Kernel krnl = (Kernel) context;

        m_scale = 1 / m_scale;
        scale(krnl);
    }

    @Override
    public void redoCmd(Object context) {
        undoCmd(context);
    }

    @Override
    public boolean changesState() {
        // m_scale stays -1 when the factor was rejected, and a zero mask selects no window, so
        // neither run changed anything.
        if (m_winMask == 0 || m_scale <= 0)
            return false;

        return true;
    }

    @Override
    public boolean isUndoable() {
        return true;
    }

    @Override
    public String toString() {
        return m_toString == null ? super.toString() : m_toString;
    }

    private void scale(Kernel krnl) {
        UserInterface ui = krnl.getUserInterface();
        Iterator<GeometryPanel> it = ui.geometryPanelIterator();

        while (it.hasNext()) {
            DrawPanel drawPanel = (DrawPanel) it.next();
            // Ids are bit flags: a panel is scaled only if its id shares a bit with the mask.
            if ((drawPanel.getId() & m_winMask) == 0)
                continue;

            Projection2D prj = drawPanel.getProjection();
            Rectangle2D rect = prj.getViewPort();

            double ctrX = rect.getCenterX();
            double ctrY = rect.getCenterY();
            // Half-extents grow by the factor: a port from (0,0) to (10,4) with factor 2 has
            // centre (5,2) and becomes (-5,-2) to (15,6).
            double vecX = m_scale * (rect.getMaxX() - ctrX);
            double vecY = m_scale * (rect.getMaxY() - ctrY);

            rect.setFrameFromDiagonal(
                    ctrX - vecX,
                    ctrY - vecY,
                    ctrX + vecX,
                    ctrY + vecY);

            // If rejected, this panel keeps its projection and the remaining panels are still
            // processed.
            if (!prj.setViewPort(rect)) {
                System.out.println(Messages.getString("kernel.cmds.WinScale.3"));
                continue;
            }
            drawPanel.setProjection(prj);
        }
    }
} // WinScale
