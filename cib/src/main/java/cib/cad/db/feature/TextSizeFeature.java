package cib.cad.db.feature;

import cib.cad.db.att.AttributeManager;

/**
 * The text size of a component: the name of a text size defined in the
 * attribute manager (e.g. "DEFAULT").
 */
public class TextSizeFeature extends _AttributeFeature {

    private static final long serialVersionUID = 0L;

    public TextSizeFeature(String name, String textSize) {
        super(name, textSize);
    }

    @Override
    protected boolean _isDefined(String name) {
        // valueFromString accepts a name only if the shared attribute manager defines it as a text
        // size; otherwise the old value stays.
        return AttributeManager.getAttributeManager().containsTextSize(name);
    }

    @Override
    protected String _localize(String name) {
        return AttributeManager.getAttributeManager().getLocalizedTextSizeName(name);
    }
}
