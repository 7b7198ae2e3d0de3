package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Prints its argument ("Echo text", "Echo \"a text\""), e.g. to comment the
 * progress of a macro.
 */
public class Echo extends CmdAdapter {

	private String m_text = null;

	public void doCmd(Object context) throws CmdAbortedException {
		m_text = ((Kernel) context).readString(Messages.getString("kernel.cmds.Echo.0")); //$NON-NLS-1$
		// Printing this goes through toString, so the output is the text just read.
		System.out.println(this);
	}

	@Override
	public String toString() {
		// Before doCmd has read a text, this falls back to the default object text.
		return m_text == null ? super.toString() : m_text;
	}
}
