package cib.cad.db.feature;

import cib.cad.db.layer.LayerManager;

/**
 * The layer of a component: the name of a layer of the drawing
 * ("NULL_LAYER" for the null layer).
 */
public class LayerFeature extends _AttributeFeature {

    private static final long serialVersionUID = 0L;

    public LayerFeature(String name, String layer) {
        super(name, layer);
    }

    @Override
    protected boolean _isDefined(String name) {
        // valueFromString accepts only names the layer manager holds, so a layer must exist before
        // text can assign it.
        return LayerManager.getLayerManager().containsLayer(name);
    }

    @Override
    protected String _localize(String name) {
        return LayerManager.getLayerManager().getLocalizedLayerName(name);
    }
}
