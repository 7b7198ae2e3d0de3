package cib.cad.db.layer;

import cib.util.coll.ObservableSet;

/**
 * set of layers, with a default layer and a null layer.
 *
 */
public interface LayerSet extends ObservableSet<Layer> {

    /**
     * listener for changes of the layer set.
     */
    class Listener extends ObservableSet.Listener<Layer> {
	private static final long serialVersionUID = 0;
	/**
	 * This is a no-op by default, so listeners override it only when they care about default-layer
	 * changes.
	 */
	public void defaultLayerChanged() {}
    }

    /**
     * set a layer as new default.
     * @param layer the new default layer
     */
    void setDefaultLayer(Layer layer);

    /**
     * get the default layer.
     * @return the default layer
     */
    Layer getDefaultLayer();

    /**
     * get the null layer.
     * @return the null layer
     */
    Layer getNullLayer();

}
