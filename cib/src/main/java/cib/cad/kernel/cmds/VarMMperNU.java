package cib.cad.kernel.cmds;

import cib.cad.kernel.Kernel;
import cib.util.cmd.CmdAbortedException;
import cib.util.cmd.CmdAdapter;
import cib.util.geo.Geo2D;

/**
 * Defines a variable argument holding the current millimetres per natural
 * unit ("varMMperNU name"), so that a macro can change the natural unit and
 * set it back afterwards ("setNaturalUnit $name").
 */
public class VarMMperNU extends CmdAdapter {

	private String m_toString = null;

	public void doCmd(Object context) throws CmdAbortedException {
		Kernel krnl = (Kernel) context;
		String name = VarText.readName(krnl);
		// The current factor is kept as text, so a later "setNaturalUnit $name" brings it back
		// after a macro changed the unit.
		m_toString = VarText.define(krnl, name,
			Geo2D.formatDouble(krnl.getDatabase().getCoordSpace().getMillimetersPerNaturalUnit()));
		System.out.println(this);
	}

	@Override
	public String toString() {
		return m_toString == null ? super.toString() : m_toString;
	}
}
