package cib.cad.kernel.cmds;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.binding.Binding;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.util.Map;

/**
 * Lists the bindings of the drawing (of the open group): each bound
 * component (e.g. a dimension), the kind of its binding and the components
 * it follows.
 */
public class DumpBindings extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		Database db = krnl.getDatabase();
		StringBuilder text = new StringBuilder();
		// Each bound component is followed by an indented line for each component its binding
		// follows.
		for (Map.Entry<Component, Binding<Component>> e : db.getBindingModel().entrySet()) {
			text.append('\n').append(DumpComponents.describe(db, e.getKey())).append(" [") //$NON-NLS-1$
				.append(e.getValue().getClass().getSimpleName()).append(']')
				.append(Messages.getString("kernel.cmds.DumpBindings.0")); //$NON-NLS-1$
			for (Component comp : e.getValue().getBindingObjects())
				text.append("\n\t").append(DumpComponents.describe(db, comp)); //$NON-NLS-1$
		}
		// The total is the number of bindings, not the number of lines listed.
		text.append("\n\n").append(db.getBindingModel().size()).append(Messages.getString("kernel.cmds.DumpBindings.1")); //$NON-NLS-1$ //$NON-NLS-2$
		krnl.readOK(Messages.getString("kernel.cmds.DumpBindings.2"), //$NON-NLS-1$
			Messages.getString("kernel.cmds.DumpBindings.3"), text.toString(), 12); //$NON-NLS-1$
	}
}
