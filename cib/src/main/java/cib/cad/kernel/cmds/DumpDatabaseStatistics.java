/*
 * Counts the components of the database by simple class name and how many of them have a name. It
 * shows these counts in a read-only dialog, together with the sizes of the selection, layer set
 * and binding model and the open group count.
 */
package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.util.Map;
import java.util.TreeMap;

/**
 * Shows statistics of the drawing (of the open group): the number of
 * components, per kind, selected and named, of layers, bindings and open
 * groups.
 */
public class DumpDatabaseStatistics extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		Database db = krnl.getDatabase();
		// A TreeMap keeps the kinds sorted by simple class name, so they print in alphabetical
		// order; classes from different packages with the same simple name share one count.
		Map<String, Integer> kinds = new TreeMap<String, Integer>();
		int named = 0;
		for (Component comp : db.getComponentSet()) {
			String kind = comp.getClass().getSimpleName();
			// Starts a kind at 1 on its first component and adds one each time after; e.g. three
			// lines give 1, then 2, then 3.
			kinds.put(kind, kinds.containsKey(kind) ? kinds.get(kind) + 1 : 1);
			if (db.getNameSpace().containsObject(comp))
				named++;
		}
		StringBuilder text = new StringBuilder();
		text.append(Messages.getString("kernel.cmds.DumpDatabaseStatistics.0")).append(db.getComponentSet().size()); //$NON-NLS-1$
		for (Map.Entry<String, Integer> e : kinds.entrySet())
			text.append("\n\t").append(e.getKey()).append(": ").append(e.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		text.append(Messages.getString("kernel.cmds.DumpDatabaseStatistics.1")).append(db.getSelectSet().size()) //$NON-NLS-1$
			.append(Messages.getString("kernel.cmds.DumpDatabaseStatistics.2")).append(named) //$NON-NLS-1$
			.append(Messages.getString("kernel.cmds.DumpDatabaseStatistics.3")).append(db.getLayerSet().size()) //$NON-NLS-1$
			.append(Messages.getString("kernel.cmds.DumpDatabaseStatistics.4")).append(db.getBindingModel().size()) //$NON-NLS-1$
			.append(Messages.getString("kernel.cmds.DumpDatabaseStatistics.5")).append(krnl.getOpenGroupCount()); //$NON-NLS-1$
		krnl.readOK(Messages.getString("kernel.cmds.DumpDatabaseStatistics.6"), //$NON-NLS-1$
			Messages.getString("kernel.cmds.DumpDatabaseStatistics.7"), text.toString(), 12); //$NON-NLS-1$
	}
}
