package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.geo.Geo2D;

/**
 * Defines a variable argument holding a distance ("varDistance name
 * distance"), typed or measured in the drawing (natural units): the argument
 * <code>$name</code> then stands for the number.
 */
public class VarDistance extends CmdAdapter {

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String name = VarText.readName(krnl);
		// The distance is stored as formatted text, so $name later stands for that text rather
		// than the exact double.
		double d = krnl.getConstruction().distance2D(Messages.getString("kernel.cmds.VarDistance.0")); //$NON-NLS-1$
		m_toString = VarText.define(krnl, name, Geo2D.formatDouble(d));
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
