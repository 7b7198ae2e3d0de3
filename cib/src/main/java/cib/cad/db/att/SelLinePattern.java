/*
 * Gives SelObject.show() what it needs to let the user choose a line pattern: localized labels
 * sorted as choices, a default label at choice 0, a check for typed names and the pattern of a
 * picked component.
 */
package cib.cad.db.att;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SelLinePattern extends SelObject
{
	public SelLinePattern(Kernel krnl)
	{
		super(krnl);
		this.setPrompt(Messages.getString("db.att.SelLinePattern.0")); //$NON-NLS-1$
	}

	/**
	 * SelObject implementation.
	 */
	protected Map<String,String> locNameMap()
	{
		AttributeManager am =
			AttributeManager.getAttributeManager();
		Set<String> names = am.getLinePatterns();
		Map<String,String> map = new HashMap<String,String> ();
		for(String name : names) {
			// Not mapped because show() always adds the default itself as choice 0 under
			// locDefaultName().
			if(name.equals("DEFAULT")) //$NON-NLS-1$
				continue;
			String locName = am.getLocalizedLinePatternName(name);
			map.put(locName, name);
		}
		return map;
	}

	/**
	 * SelObject implementation.
	 */
	protected String locDefaultName()
	{
		return Messages.getString("db.att.Attribute.LinePattern.Name.DEFAULT"); //$NON-NLS-1$
	}

	/**
	 * SelObject implementation.
	 */
	protected boolean attributeExists(String attr)
	{
		return
			AttributeManager.getAttributeManager().
				containsLinePattern(attr);
	}

	/**
	 * SelObject implementation.
	 */
	protected String extractAttribute(Component c)
	{
		// Used on digitizing: show() passes the pattern of the first component found in a 10 by 10
		// box around the point.
		return c.getAttributes().getLinePattern();
	}
}
