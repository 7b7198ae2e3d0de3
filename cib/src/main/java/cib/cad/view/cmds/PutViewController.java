package cib.cad.view.cmds;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.ViewController;
import cib.cad.lang.Messages;
import cib.cad.view.DrawPanel;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * The command "PutViewController compClass ctrlClass": the components of the
 * class (and its subclasses) are shown on every panel by view controllers of
 * the other class. Both classes are loaded by the kernel's class loader
 * (plug-ins included).
 */
public class PutViewController extends CmdAdapter {
	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String compName = krnl.readString(Messages.getString("view.cmds.PutViewController.0")); //$NON-NLS-1$
		String ctrlName = krnl.readString(Messages.getString("view.cmds.PutViewController.1")); //$NON-NLS-1$
		// Both names are checked before anything is registered, so a bad name leaves the mapping
		// unchanged and only prints a message.
		Class<?> compClass = _load(krnl, compName, Component.class);
		Class<?> ctrlClass = _load(krnl, ctrlName, ViewController.class);
		if (compClass == null || ctrlClass == null) {
			return;
		}
		// asSubclass cannot fail here because _load has checked isAssignableFrom.
		DrawPanel.putViewController(compClass.asSubclass(Component.class), ctrlClass.asSubclass(ViewController.class));
		// Repainted so components already shown switch to the new controller.
		krnl.getUserInterface().repaintUserInterface();
		m_toString = Messages.getString("view.cmds.PutViewController.2") + ctrlName + //$NON-NLS-1$
			Messages.getString("view.cmds.PutViewController.3") + compName + //$NON-NLS-1$
			Messages.getString("view.cmds.PutViewController.4"); //$NON-NLS-1$
		System.out.println(this);
	}

	/** Loads the class; null (and a message) if there is none or it is not a 'type'. */
	private static Class<?> _load(Kernel krnl, String name, Class<?> type) {
		Class<?> c;
		try {
			// The kernel's class loader also finds plug-in classes; initialize=true runs the
			// class's static initializers.
			c = Class.forName(name, true, krnl.getClassLoader());
		} catch (ClassNotFoundException e) {
			System.err.println(Messages.getString("view.cmds.PutViewController.5") + name); //$NON-NLS-1$
			return null;
		}
		// The type itself, an interface or an abstract class also passes this check.
		if (!type.isAssignableFrom(c)) {
			System.err.println(Messages.getString("view.cmds.PutViewController.6") + name + //$NON-NLS-1$
				Messages.getString("view.cmds.PutViewController.7") + type.getName()); //$NON-NLS-1$
			return null;
		}
		return c;
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
