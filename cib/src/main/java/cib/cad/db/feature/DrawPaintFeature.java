package cib.cad.db.feature;

import cib.cad.db.att.AttributeManager;

/**
 * The draw paint of a component: the name of a draw paint defined in the
 * attribute manager (e.g. "DEFAULT").
 */
public class DrawPaintFeature extends _AttributeFeature {

    private static final long serialVersionUID = 0L;

    public DrawPaintFeature(String name, String drawPaint) {
        super(name, drawPaint);
    }

    @Override
    protected boolean _isDefined(String name) {
        // Checked against the attribute manager at each call, so a name is valid only while that
        // paint is defined there.
        return AttributeManager.getAttributeManager().containsDrawPaint(name);
    }

    @Override
    protected String _localize(String name) {
        return AttributeManager.getAttributeManager().getLocalizedDrawPaintName(name);
    }
}
