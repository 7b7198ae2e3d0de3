/*
 * Provides the font-family data for SelObject.show(): the label-to-name map behind its sorted
 * choices, the label of default choice 0, the existence test for typed text, and the family read
 * from a digitized component.
 */
package cib.cad.db.att;

import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SelFontFamily extends SelObject
{
	public SelFontFamily(Kernel krnl)
	{
		super(krnl);
		this.setPrompt(Messages.getString("db.att.SelFontFamily.0")); //$NON-NLS-1$
	}

	/**
	 * SelObject implementation.
	 */
	protected Map<String,String> locNameMap()
	{
		AttributeManager am =
			AttributeManager.getAttributeManager();
		Set<String> names = am.getFontFamilies();
		Map<String,String> map = new HashMap<String,String> ();
		for(String name : names) {
			// Skipped here because show() lists the default separately, always as choice 0.
			if(name.equals("DEFAULT")) //$NON-NLS-1$
				continue;
			String locName = am.getLocalizedFontFamilyName(name);
			map.put(locName, name);
		}
		return map;
	}

	/**
	 * SelObject implementation.
	 */
	protected String locDefaultName()
	{
		return Messages.getString("db.att.Attribute.FontFamily.Name.DEFAULT"); //$NON-NLS-1$
	}

	/**
	 * SelObject implementation.
	 */
	protected boolean attributeExists(String attr)
	{
		// show() first tests typed text with this as a system name; only on false does it look the
		// text up as a label, and the looked-up name is checked again.
		return
			AttributeManager.getAttributeManager().
				containsFontFamily(attr);
	}

	/**
	 * SelObject implementation.
	 */
	protected String extractAttribute(Component c)
	{
		return c.getAttributes().getFontFamily();
	}
}
