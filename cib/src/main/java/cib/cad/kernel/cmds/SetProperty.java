package cib.cad.kernel.cmds;

import cib.cad.kernel.CmdLineToken;
import cib.cad.kernel.Kernel;
import cib.cad.kernel.TextToken;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;

import java.io.IOException;

/**
 * Sets a property of the program ("SetProp key value") and stores the
 * properties in the property file, so the setting is kept.
 */
public class SetProperty extends CmdAdapter {

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String key = krnl.readString(Messages.getString("kernel.cmds.SetProperty.0")).trim(); //$NON-NLS-1$
		// An empty key is refused; no property is set or stored.
		if (key.length() == 0) {
			System.err.println(Messages.getString("kernel.cmds.SetProperty.1")); //$NON-NLS-1$
			return;
		}
		String value = krnl.getProperty(key);
		// A value holding whitespace, quotes, semicolons or parentheses is offered as a literal.
		if (value != null && !value.matches(WORD))
			value = TextToken.stringToLiteral(value); // typed back it stays one value (and no interruption)
		// The rest of the typed line joins the value, so "SetProp key a b" stores "a b".
		value = restOfLine(krnl, krnl.readString(Messages.getString("kernel.cmds.SetProperty.2"), value)); //$NON-NLS-1$
		m_toString = store(krnl, key, value);
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}

	/** A text that is typed as one plain word. */
	private static final String WORD = "[^\\s\";()]+"; //$NON-NLS-1$

	/** Returns the text read with the arguments left of its line appended (values and command lines hold spaces). */
	static String restOfLine(Kernel krnl, String text) {
		StringBuilder line = new StringBuilder(text);
		while (krnl.hasArgument()) {
			CmdLineToken token = krnl.consumeArgument();
			String word = token.toString();
			// Text tokens that are not plain words go back as literals, so their quoting survives;
			// other tokens go back as their text.
			line.append(' ').append(token instanceof TextToken && !word.matches(WORD) ? ((TextToken) token).toLiteral() : word);
		}
		return line.toString();
	}

	/** Sets the property, stores the properties and returns the description of the setting. */
	static String store(Kernel krnl, String key, String value) {
		krnl.setProperty(key, value);
		try {
			// A failure to store is only reported; the property stays set for this session.
			krnl.storeProperties();
		} catch (IOException e) {
			System.err.println(Messages.getString("kernel.cmds.SetProperty.3") + e.getMessage()); //$NON-NLS-1$
		}
		return Messages.getString("kernel.cmds.SetProperty.4") + key + " = " + value; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
