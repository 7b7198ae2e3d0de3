package cib.cad.db.att;

import cib.cad.db.Database;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.Cmd;
import cib.util.cmd.CmdAbortedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Command that sets the line width chosen through the attribute selectors on every selected
 * component; undo and redo swap the saved attributes.
 */
public class ModifyLineWidth implements Cmd
{
	protected Map<Component,Attributes> m_map =
			new HashMap<Component,Attributes> ();

	private String m_toString = null;

	/**
	 * Execute the command. The context object must be a Kernel.
	 */
	public void doCmd(Object context) throws CmdAbortedException
	{
		Kernel krnl = (Kernel) context;
		Database db = krnl.getDatabase();
		Set<Component> selSet = db.getSelectSet();
		if(selSet.isEmpty()) {
			System.out.println(Messages.getString("db.att.ModifyLineWidth.0")); //$NON-NLS-1$
			return;
		}
		AttributeSelectors ats = AttributeSelectors.getSelectors(krnl);
		String attr = ats.lineWidth();
		for(Iterator<Component> it = selSet.iterator(); it.hasNext();) {
			Component comp = it.next();
			Attributes svat = comp.getAttributes();
			m_map.put(comp, svat); // save for undo
			Attributes at = new Attributes(svat);
			// Only the new object is changed, so the instance saved in m_map keeps the former
			// width.
			at.setLineWidth(attr);
			comp.setAttributes(at);
		}
		m_toString = Messages.getString("db.att.ModifyLineWidth.1")+selSet.size() +Messages.getString("db.att.ModifyLineWidth.2"); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println(this);
	}

	/**
	 * Undo the command. The context object must be a Kernel.
	 */
	public void undoCmd(Object context)
	{
		for(Iterator<Component> it = m_map.keySet().iterator(); it.hasNext();) {
			Component comp = it.next();
			// see doCmd - swap current attributes with former attributes
			Attributes svat = comp.getAttributes();
			comp.setAttributes(m_map.get(comp));
			// Putting to an existing key is not a structural change, so this does not break the
			// keySet iteration.
			m_map.put(comp, svat);
		}
	}

	/**
	 * Redo the command. The context object must be a Kernel.
	 */
	public void redoCmd(Object context)
	{
		undoCmd(context);
	}

	/**
	 * Return true if the command changes the modeler state.
	 */
	public boolean changesState()
	{
		// False when doCmd returned early on an empty selection.
		return !m_map.isEmpty();
	}

	/**
	 * Return true if the command is undoable.
	 */
	public boolean isUndoable()
	{
		return true;
	}

	/**
	 * Return a descriptive string.
	 */
	public String toString()
	{
		return m_toString == null ? super.toString() : m_toString;
	}
}
