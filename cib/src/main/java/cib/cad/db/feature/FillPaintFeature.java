package cib.cad.db.feature;

import cib.cad.db.att.AttributeManager;

/**
 * The fill paint of a component: the name of a fill paint defined in the
 * attribute manager (e.g. "DEFAULT").
 */
public class FillPaintFeature extends _AttributeFeature {

    private static final long serialVersionUID = 0L;

    public FillPaintFeature(String name, String fillPaint) {
        super(name, fillPaint);
    }

    @Override
    protected boolean _isDefined(String name) {
        // valueFromString accepts a name only if the shared attribute manager defines it as a fill
        // paint; otherwise the old value stays.
        return AttributeManager.getAttributeManager().containsFillPaint(name);
    }

    @Override
    protected String _localize(String name) {
        return AttributeManager.getAttributeManager().getLocalizedFillPaintName(name);
    }
}
