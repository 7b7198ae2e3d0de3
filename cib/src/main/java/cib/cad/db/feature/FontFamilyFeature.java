package cib.cad.db.feature;

import cib.cad.db.att.AttributeManager;

/**
 * The font family of a component: the name of a font family defined in the
 * attribute manager (e.g. "DEFAULT").
 */
public class FontFamilyFeature extends _AttributeFeature {

    private static final long serialVersionUID = 0L;

    public FontFamilyFeature(String name, String fontFamily) {
        super(name, fontFamily);
    }

    @Override
    protected boolean _isDefined(String name) {
        // valueFromString accepts a name only if the shared attribute manager defines it as a font
        // family; otherwise the old value stays.
        return AttributeManager.getAttributeManager().containsFontFamily(name);
    }

    @Override
    protected String _localize(String name) {
        return AttributeManager.getAttributeManager().getLocalizedFontFamilyName(name);
    }
}
