package cib.cad.db.feature;

import cib.cad.db.att.AttributeManager;

/**
 * The line width of a component: the name of a line width defined in the
 * attribute manager (e.g. "DEFAULT").
 */
public class LineWidthFeature extends _AttributeFeature {

    private static final long serialVersionUID = 0L;

    public LineWidthFeature(String name, String lineWidth) {
        super(name, lineWidth);
    }

    @Override
    protected boolean _isDefined(String name) {
        // valueFromString accepts a name only if the shared attribute manager defines it as a line
        // width; otherwise the old value stays.
        return AttributeManager.getAttributeManager().containsLineWidth(name);
    }

    @Override
    protected String _localize(String name) {
        return AttributeManager.getAttributeManager().getLocalizedLineWidthName(name);
    }
}
