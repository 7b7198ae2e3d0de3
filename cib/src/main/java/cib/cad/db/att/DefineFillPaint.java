/*
 * Undoable command that reads a name and a color and registers the color as a named fill paint in
 * AttributeManager. If the name is taken, doCmd stores the previous paint and asks for
 * confirmation before overwriting it. Undoing then puts that paint back rather than removing the
 * name. A repaint of the user interface happens only when an existing paint changes.
 */
package cib.cad.db.att;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.awt.Paint;

public class DefineFillPaint implements Cmd {

	private String m_toString = null;

	private String m_svName = null;

	private Paint m_svValue;

	private boolean m_override = false;

	private Paint m_overridenValue;

	/**
	 * Records the name, new value and override state that undoCmd and redoCmd need, so those calls
	 * presuppose a completed doCmd. The description it builds is also written to standard output.
	 */
	public void doCmd (Object context) throws CmdAbortedException {

		Kernel krnl = (Kernel) context;
		AttributeManager atm = AttributeManager.getAttributeManager();

		String name = krnl.readString (Messages.getString ("db.att.DefineFillPaint.0"));

		if (atm.containsFillPaint (name)) {
			m_override = true;
			m_overridenValue = atm.getFillPaint (name);
			krnl.readOK (Messages.getString ("db.att.DefineFillPaint.1"), Messages.getString ("db.att.DefineFillPaint.2"), Messages.getString ("db.att.DefineFillPaint.3") + name + Messages.getString ("db.att.DefineFillPaint.4") + atm.getFillPaint (name).toString() + Messages.getString ("db.att.DefineFillPaint.5"), 10);
			
		}
		Paint value = krnl.readColor (Messages.getString ("db.att.DefineFillPaint.6"));
		m_svName = name;
		m_svValue = value;

		atm.addFillPaint (name, value);
		
		m_toString = Messages.getString ("db.att.DefineFillPaint.7") + name + Messages.getString ("db.att.DefineFillPaint.8") + value.toString() + Messages.getString ("db.att.DefineFillPaint.9");
		
		System.out.println(this);
		
		if (m_override)
			krnl.getUserInterface().repaintUserInterface();

	}

	public void undoCmd(Object context) {

		Kernel krnl = (Kernel) context;
		AttributeManager atm = AttributeManager.getAttributeManager();

		if (!m_override)
			atm.removeFillPaint (m_svName);
		else {
			atm.addFillPaint (m_svName, m_overridenValue);

			krnl.getUserInterface().repaintUserInterface();

		}
	}

	/**
	 * Registers the saved fill paint under the saved name again, repainting only if it replaced an
	 * existing paint.
	 */
	public void redoCmd (Object context) {
		Kernel krnl = (Kernel) context;
		AttributeManager atm = AttributeManager.getAttributeManager();

		atm.addFillPaint (m_svName, m_svValue);
		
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
