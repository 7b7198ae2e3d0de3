package cib.cad.db.feature;

import cib.cad.db.att.AttributeManager;

/**
 * The line pattern of a component: the name of a line pattern defined in the
 * attribute manager (e.g. "DEFAULT").
 */
public class LinePatternFeature extends _AttributeFeature {

    private static final long serialVersionUID = 0L;

    public LinePatternFeature(String name, String linePattern) {
        super(name, linePattern);
    }

    @Override
    protected boolean _isDefined(String name) {
        // valueFromString accepts a name only if the shared attribute manager defines it as a line
        // pattern; otherwise the old value stays.
        return AttributeManager.getAttributeManager().containsLinePattern(name);
    }

    @Override
    protected String _localize(String name) {
        return AttributeManager.getAttributeManager().getLocalizedLinePatternName(name);
    }
}
