package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

/**
 * Defines a variable argument holding a text ("varText name text"): the
 * argument <code>$name</code> then stands for the text, e.g. in macros.
 */
public class VarText extends CmdAdapter {

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String name = readName(krnl);
		String text = krnl.readString(Messages.getString("kernel.cmds.VarText.0")); //$NON-NLS-1$
		m_toString = define(krnl, name, text);
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}

	/** Reads the name of a variable (a leading '$' is dropped; no blanks). */
	static String readName(Kernel krnl) throws CmdAbortedException {
		// Asks again until the name is non-empty and has no blanks, e.g. "$a b" is refused and
		// "$ab" gives "ab".
		for (;;) {
			String name = krnl.readString(Messages.getString("kernel.cmds.VarText.1")).trim(); //$NON-NLS-1$
			if (name.startsWith("$")) //$NON-NLS-1$
				name = name.substring(1);
			if (name.length() > 0 && !name.matches(".*\\s.*")) //$NON-NLS-1$
				return name;
			System.err.println(Messages.getString("kernel.cmds.VarText.2") + name); //$NON-NLS-1$
		}
	}

	/** Sets the variable to the text and returns the description of the definition. */
	static String define(Kernel krnl, String name, String text) {
		krnl.setVariableArgument(name, new CmdLineToken[] { new TextToken(text) });
		// The text is shown as a literal, as it would be typed as an argument.
		return Messages.getString("kernel.cmds.VarText.3") + name + " = " + TextToken.stringToLiteral(text); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
