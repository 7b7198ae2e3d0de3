package cib.cad.db.feature;

import cib.cad.db.att.AttributeManager;

/**
 * The visibility of a component: the name of a visibility defined in the
 * attribute manager (e.g. "DEFAULT").
 */
public class VisibilityFeature extends _AttributeFeature {

    private static final long serialVersionUID = 0L;

    public VisibilityFeature(String name, String visibility) {
        super(name, visibility);
    }

    @Override
    protected boolean _isDefined(String name) {
        // valueFromString accepts a name only if the shared attribute manager defines it as a
        // visibility; otherwise the old value stays.
        return AttributeManager.getAttributeManager().containsVisibility(name);
    }

    @Override
    protected String _localize(String name) {
        return AttributeManager.getAttributeManager().getLocalizedVisibilityName(name);
    }
}
