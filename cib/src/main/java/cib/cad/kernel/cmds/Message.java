package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.kernel.UserInterface;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows a message to the user ("Message text"): in a message box that must
 * be closed when the graphical user interface is showing, else printed.
 */
public class Message extends CmdAdapter {

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		final String text = krnl.readString(Messages.getString("kernel.cmds.Message.0")); //$NON-NLS-1$
		UserInterface ui = krnl.getUserInterface();
		// If the user interface is not a component, or drawing is disabled, the text is printed
		// and nothing waits for the user.
		if (!(ui instanceof Component) || !ui.isDrawingEnabled()) {
			System.out.println(text);
			return;
		}
		final Component parent = (Component) ui;
		Runnable show = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parent, text, Messages.getString("view.GraphicalUserInterface.0"), //$NON-NLS-1$
					JOptionPane.INFORMATION_MESSAGE);
			}
		};
		// On the event dispatch thread the dialog is shown directly, since invokeAndWait cannot be
		// called from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
			return;
		}
		try {
			// Off that thread the command waits until the dialog is closed.
			SwingUtilities.invokeAndWait(show);
		} catch (InterruptedException e) {
			// The interrupt flag is set again before aborting, so callers still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new CmdAbortedException();
		} catch (InvocationTargetException e) {
			// A failure inside the dialog is passed on as an unchecked exception carrying its
			// cause.
			throw new IllegalStateException(e.getCause());
		}
	}
}
