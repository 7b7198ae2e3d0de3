package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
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
		if (key.length() == 0) {
			System.err.println(Messages.getString("kernel.cmds.SetProperty.1")); //$NON-NLS-1$
			return;
		}
		String value = krnl.readString(Messages.getString("kernel.cmds.SetProperty.2"), krnl.getProperty(key)); //$NON-NLS-1$
		m_toString = store(krnl, key, value);
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}

	/** Sets the property, stores the properties and returns the description of the setting. */
	static String store(Kernel krnl, String key, String value) {
		krnl.setProperty(key, value);
		try {
			krnl.storeProperties();
		} catch (IOException e) {
			System.err.println(Messages.getString("kernel.cmds.SetProperty.3") + e.getMessage()); //$NON-NLS-1$
		}
		return Messages.getString("kernel.cmds.SetProperty.4") + key + " = " + value; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
