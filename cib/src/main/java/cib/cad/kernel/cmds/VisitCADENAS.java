package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens the CADENAS parts catalogue (the property {@link #PROPERTY}) in the
 * system's web browser; where the system offers no browser, says so and
 * shows the address.
 */
public class VisitCADENAS extends CmdAdapter {

	/** The property holding the address of the CADENAS parts catalogue. */
	public static final String PROPERTY = "CADENASCatalogue"; //$NON-NLS-1$

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		// Trimmed so blanks around the property value do not end up in the URI.
		String address = krnl.getProperty(PROPERTY, "").trim(); //$NON-NLS-1$
		// Without browse support the address is printed, so the user can open it by hand.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			System.err.println(Messages.getString("kernel.cmds.VisitCADENAS.0") + address); //$NON-NLS-1$
			return;
		}
		try {
			// A malformed address or a failed browser launch only prints a message; toString then
			// stays the default.
			Desktop.getDesktop().browse(new URI(address));
		} catch (IOException | URISyntaxException e) {
			System.err.println(Messages.getString("kernel.cmds.VisitCADENAS.1") + address + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		m_toString = Messages.getString("kernel.cmds.VisitCADENAS.2") + address; //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
