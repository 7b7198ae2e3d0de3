package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.db.feature.Feature;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.util.Iterator;

/**
 * Shows information on the selected components: number, kind, name and
 * layer, and the value of each feature (geometry, attributes, dimension
 * settings, added features).
 */
public class Info extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		Database db = krnl.getDatabase();
		// With nothing selected only an error is printed, and no dialog appears.
		if (db.getSelectSet().isEmpty()) {
			System.err.println(Messages.getString("kernel.cmds.Info.0")); //$NON-NLS-1$
			return;
		}
		StringBuilder text = new StringBuilder();
		// Walks the component list and skips unselected components, so they appear in list order,
		// not in the order of the select set.
		for (Component comp : db.getComponentList()) {
			if (!db.getSelectSet().contains(comp))
				continue;
			text.append('\n').append(DumpComponents.describe(db, comp));
			for (Iterator<Feature> it = comp.featureIterator(); it.hasNext();) {
				Feature f = it.next();
				// A feature whose message key "FEATURE." plus its name exists is shown translated;
				// otherwise its raw name is shown.
				String key = "FEATURE." + f.getName(); //$NON-NLS-1$
				text.append("\n\t").append(Messages.containsKey(key) ? Messages.getString(key) : f.getName()) //$NON-NLS-1$
					.append(": ").append(f.localizedValueToString()); //$NON-NLS-1$
			}
		}
		krnl.readOK(Messages.getString("kernel.cmds.Info.1"), //$NON-NLS-1$
			db.getSelectSet().size() + Messages.getString("kernel.cmds.Info.2"), text.toString(), 12); //$NON-NLS-1$
	}
}
