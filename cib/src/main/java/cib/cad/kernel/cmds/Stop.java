package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.File;

/**
 * Stops the recording of a macro (running or suspended); the macro file is
 * complete.
 */
public class Stop extends CmdAdapter {

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		if (Record.getJournaler() == null) {
			System.err.println(Messages.getString("kernel.cmds.Stop.0")); //$NON-NLS-1$
			return;
		}
		// The file is taken before stopping, for the message.
		File file = Record.getJournaler().getFile();
		Record.stop((Kernel) context);
		m_toString = Messages.getString("kernel.cmds.Stop.1") + file; //$NON-NLS-1$
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
