package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.layer.LayerManager;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.coll.NamedListIterator;
import cib.util.geo.Geo2D;

import java.awt.geom.Point2D;

/**
 * Lists the components of the drawing (of the open group) in drawing order:
 * number, kind, name, layer and control points.
 */
public class DumpComponents extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		Database db = krnl.getDatabase();
		StringBuilder text = new StringBuilder();
		// Lists in drawing order from the component list.
		for (Component comp : db.getComponentList()) {
			text.append('\n').append(describe(db, comp)).append(':');
			for (NamedListIterator<Point2D> it = comp.controlPointIterator(); it.hasNext();) {
				Point2D p = it.next();
				text.append(" (").append(Geo2D.formatCoordinate(p.getX())).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(Geo2D.formatCoordinate(p.getY())).append(')');
			}
		}
		text.append("\n\n").append(db.getComponentList().size()).append(Messages.getString("kernel.cmds.DumpComponents.0")); //$NON-NLS-1$ //$NON-NLS-2$
		krnl.readOK(Messages.getString("kernel.cmds.DumpComponents.1"), //$NON-NLS-1$
			Messages.getString("kernel.cmds.DumpComponents.2"), text.toString(), 12); //$NON-NLS-1$
	}

	/** Returns the number in drawing order, kind, name and layer of a component: 3. ComponentLine2D "a" &lt;Layer&gt;. */
	static String describe(Database db, Component comp) {
		LayerManager lm = LayerManager.getLayerManager();
		String name = db.getNameSpace().getName(comp);
		// Numbers are 1-based from indexOf, which searches the list, so each call takes time
		// linear in the drawing size; a component missing from the list gets 0.
		return (db.getComponentList().indexOf(comp) + 1) + ". " + comp.getClass().getSimpleName() //$NON-NLS-1$
			+ (name != null ? " \"" + name + '"' : "") //$NON-NLS-1$ //$NON-NLS-2$
			+ " <" + lm.getLocalizedLayerName(lm.getLayerName(lm.getComponentLayer(comp))) + '>'; //$NON-NLS-1$
	}
}
