package cib.cad.kernel.cmds;

import cib.cad.kernel.InterruptToken;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.interpreter.TokenInterpreter;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Binds a command line to a mouse stroke ("SetMouseStrokeProp stroke
 * command"): the stroke is the code MouseStroke reports (e.g. LD, MW+CTRL,
 * 00011; "MouseStroke-" may be left out), the command line may use
 * #strokestartN, #strokeendN and #strokewinN. The command line runs as an
 * interruption, so the stroke works while a command runs. Stored at once.
 */
public class SetMouseStrokeProperty extends CmdAdapter {

	/** The prefix of the mouse stroke properties. */
	static final String PREFIX = "MouseStroke-"; //$NON-NLS-1$

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String key = krnl.readString(Messages.getString("kernel.cmds.SetMouseStrokeProperty.0")).trim(); //$NON-NLS-1$
		// The prefix is optional when typing: "LD" and "MouseStroke-LD" name the same property.
		if (!key.startsWith(PREFIX))
			key = PREFIX + key;
		// A key that is only the prefix (no stroke) is refused, as is a key holding whitespace,
		// since a stroke is one word.
		if (key.length() == PREFIX.length() || key.matches(".*\\s.*")) { //$NON-NLS-1$
			System.err.println(Messages.getString("kernel.cmds.SetMouseStrokeProperty.1") + key); //$NON-NLS-1$
			return;
		}
		String old = krnl.getProperty(key);
		// The stored value is an interruption, so the default offers its plain command line for
		// editing.
		String cmd = SetProperty.restOfLine(krnl, krnl.readString(Messages.getString("kernel.cmds.SetMouseStrokeProperty.2"), //$NON-NLS-1$
			old == null ? null : _commandLine(old)));
		// _commandLine unwraps a command line typed as an interruption, so it is wrapped only once
		// before being stored.
		m_toString = SetProperty.store(krnl, key, new InterruptToken(_commandLine(cmd)).toString());
		System.out.println(this);
	}

	/** Returns the command line of an interruption, or the text itself. */
	private static String _commandLine(String text) {
		try {
			// Text that cannot be read as an interruption throws IllegalArgumentException and is
			// taken as the command line itself.
			return new InterruptToken(TokenInterpreter.getInterrupt(text.trim())).getText();
		} catch (IllegalArgumentException e) {
			return text.trim();
		}
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
