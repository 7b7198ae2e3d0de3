/*
 * Unless the kernel already has a graphical user interface or the environment is headless, builds
 * a GraphicalUserInterface, installs it as the kernel's user interface and shows it. All of this
 * runs on the Swing event dispatch thread, and the caller waits until it is finished.
 */
package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.cad.view.GraphicalUserInterface;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Starts the graphical user interface: builds the main window, makes it the
 * kernel's user interface and shows it.
 */
public class StartGui extends CmdAdapter {

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		final Kernel krnl = (Kernel) context;
		if (krnl.getUserInterface() instanceof GraphicalUserInterface) {
			System.err.println(Messages.getString("kernel.cmds.StartGui.0")); //$NON-NLS-1$
			return;
		}
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(Messages.getString("kernel.cmds.StartGui.1")); //$NON-NLS-1$
			return;
		}
		Runnable start = new Runnable() {
			public void run() {
				GraphicalUserInterface gui = new GraphicalUserInterface(krnl);
				krnl.setUserInterface(gui);
				gui.setVisible(true);
			}
		};
		// invokeAndWait cannot be called from the event dispatch thread, so there the work runs
		// directly.
		if (SwingUtilities.isEventDispatchThread()) {
			start.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(start);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and aborts the command.
				Thread.currentThread().interrupt();
				throw new CmdAbortedException();
			} catch (InvocationTargetException e) {
				// An exception thrown while building or showing the window is rethrown unchecked,
				// with its cause kept.
				throw new IllegalStateException(e.getCause());
			}
		}
		m_toString = Messages.getString("kernel.cmds.StartGui.2"); //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
