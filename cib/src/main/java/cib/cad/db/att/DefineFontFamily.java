/*
 * Undoable command that reads a name and a font family and registers the family under that name in
 * AttributeManager. For a name already defined, doCmd stores the old family and asks the user to
 * confirm before overwriting it. undoCmd then reinstates the old family instead of removing the
 * name. The user interface is repainted only when an existing entry is replaced.
 */
package cib.cad.db.att;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

public class DefineFontFamily implements Cmd {

	private String m_toString = null;

	private String m_svName = null;

	private String m_svValue;

	private boolean m_override = false;

	private String m_overridenValue;

	/**
	 * Stores the name, chosen family and override state that undoCmd and redoCmd read, so neither
	 * can work before this completes. The description it builds is also printed to standard
	 * output.
	 */
	public void doCmd (Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		AttributeManager atm = AttributeManager.getAttributeManager();
		String name = krnl.readString (Messages.getString ("db.att.DefineFontFamily.0"));
		if (atm.containsFontFamily (name)) {
			m_override = true;
			m_overridenValue = atm.getFontFamily (name);
			krnl.readOK (Messages.getString ("db.att.DefineFontFamily.1"), Messages.getString ("db.att.DefineFontFamily.2"), Messages.getString ("db.att.DefineFontFamily.3") + name + Messages.getString ("db.att.DefineFontFamily.4") + atm.getFontFamily (name).toString() + Messages.getString ("db.att.DefineFontFamily.5"), 10);
			
		}
		String value = krnl.readFontFamily (Messages.getString ("db.att.DefineFontFamily.6"));
		m_svName = name;
		m_svValue = value;		
		atm.addFontFamily (name, value);
		
		m_toString = Messages.getString ("db.att.DefineFontFamily.7") + name + Messages.getString ("db.att.DefineFontFamily.8") + value + Messages.getString ("db.att.DefineFontFamily.9");
		
		System.out.println(this);
		
		if (m_override)
			krnl.getUserInterface().repaintUserInterface();
	}

	public void undoCmd(Object context) {
		Kernel krnl = (Kernel) context;
		AttributeManager atm = AttributeManager.getAttributeManager();

		if (!m_override)
			atm.removeFontFamily (m_svName);
		else {
			atm.addFontFamily (m_svName, m_overridenValue);

			if (m_override)
				krnl.getUserInterface().repaintUserInterface();
		}
	}

	/**
	 * Registers the saved family under the saved name again, repainting only when it replaced an
	 * existing entry.
	 */
	public void redoCmd (Object context) {
		Kernel krnl = (Kernel) context;
		AttributeManager atm = AttributeManager.getAttributeManager();

		atm.addFontFamily (m_svName, m_svValue);
		
		if (m_override)
			krnl.getUserInterface().repaintUserInterface();
	}

	public boolean changesState() {
		return true;
	}

	public boolean isUndoable() {
		return true;
	}

	public String toString() {
		return m_toString == null ? super.toString() : m_toString;	
	}
}
