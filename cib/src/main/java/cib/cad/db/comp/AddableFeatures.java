package cib.cad.db.comp;

import cib.cad.db.feature.Feature;

/**
 * Extension to the <code>Component</code> interface that allows features
 * to be added, removed and reordered at runtime.
 */

public interface AddableFeatures extends Component  {

    /**
     * Is the feature type added or was it already part
     * of the definition?
     */
    public boolean  isAddedFeature(String featureType);


    /**
     * Adds the feature to the component.
     */
    public void  addFeature(Feature feature);


    /**
     * Removes the feature of the given type from the component.
     */
    public void  removeFeature(String featureType);


    /**
     * Interchanges two features on the <code>featureIterator</code>.
     */
    public void  swapFeatures(String featureType1, String featureType2);

}
