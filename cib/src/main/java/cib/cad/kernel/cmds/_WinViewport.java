package cib.cad.kernel.cmds;

import cib.cad.kernel.GeometryPanel;
import cib.cad.kernel.Kernel;
import cib.util.cmd.Cmd;
import cib.util.view.Projection2D;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the commands that set the viewports of windows; undo and redo
 * swap the former and the new viewports.
 */
abstract class _WinViewport implements Cmd {

	/** The former viewports of the changed windows. */
	private final Map<GeometryPanel, Rectangle2D> m_viewPorts = new HashMap<GeometryPanel, Rectangle2D>();

	protected String m_toString = null;

	/** Returns the windows of the mask. */
	protected static List<GeometryPanel> _panels(Kernel krnl, int winMask) {
		List<GeometryPanel> panels = new ArrayList<GeometryPanel>();
		for (Iterator<GeometryPanel> it = krnl.getUserInterface().geometryPanelIterator(); it.hasNext();) {
			GeometryPanel gp = it.next();
			if ((gp.getId() & winMask) != 0)
				panels.add(gp);
		}
		return panels;
	}

	/**
	 * Shows the viewport (model coordinates) in the window.
	 * @return false, the window unchanged, if the viewport cannot be shown
	 */
	protected boolean _setViewPort(GeometryPanel gp, Rectangle2D viewPort) {
		Projection2D prj = gp.getProjection();
		Rectangle2D old = prj.getViewPort();
		if (!prj.setViewPort(viewPort))
			return false;
		if (!m_viewPorts.containsKey(gp))
			m_viewPorts.put(gp, old);
		gp.setProjection(prj);
		return true;
	}

	public void undoCmd(Object context) {
		for (Map.Entry<GeometryPanel, Rectangle2D> e : m_viewPorts.entrySet()) {
			Projection2D prj = e.getKey().getProjection();
			Rectangle2D vp = prj.getViewPort();
			prj.setViewPort(e.getValue());
			e.getKey().setProjection(prj);
			e.setValue(vp);
		}
	}

	public void redoCmd(Object context) {
		undoCmd(context);
	}

	public boolean changesState() {
		return !m_viewPorts.isEmpty();
	}

	public boolean isUndoable() {
		return true;
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
