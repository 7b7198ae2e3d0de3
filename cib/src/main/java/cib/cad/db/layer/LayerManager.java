package cib.cad.db.layer;

import cib.cad.db.Database;
import cib.cad.db.att.Attributes;
import cib.cad.db.comp.Component;
import cib.cad.kernel.Kernel;
import cib.cad.lang.Messages;
import cib.util.NameSpace;
import cib.util.coll.ObservableSet;
import cib.util.coll.ReverseAccessMap;

import java.util.HashSet;
import java.util.Set;

/**
 * LayerManager is a facility to manipulate layers.
 *
 */
public class LayerManager {
    /** the only instance of the layer manager */
    private static transient LayerManager s_instance = null;

    /**
     * @param set a set of layers
     * @return a layer set
     */
    public static LayerSet createLayerSet(ObservableSet<Layer> set) {
	return new _LayerSet(set);
    }

    /**
     * @param layers the layer set
     * @param map a map
     * @return a layer map for components
     */
    public static ReverseAccessMap<Component,Layer> createLayerMap(LayerSet layers, ReverseAccessMap<Component,Layer> map) {
	return new _LayerMap(layers, map);
    }

    /**
     * @param db the database
     */
    public LayerManager(Database db) {
	// Each construction replaces the instance returned by getLayerManager, and the last one built
	// wins; before the first, getLayerManager returns null.
	s_instance = this;
    }

    /**
     * @return the only instance of the layer manager
     */
    public static LayerManager getLayerManager() {
	return s_instance;
    }

    /**
     * add a new layer.
     * @param name name for the layer
     * @param att the attributes
     * @return the new layer
     */
    public Layer addLayer(String name, Attributes att) {
	Database db = Kernel.getInstance().getDatabase();
	LayerSet layerSet = db.getLayerSet();
	// "NULL_LAYER" is reserved: it maps to the set's null layer, and att is ignored.
	if (name.equals("NULL_LAYER")) {
	    return layerSet.getNullLayer();
	}
	Layer layer = null;
	NameSpace ns = db.getNameSpace();
	// A name bound to a non-layer object, or to a layer no longer in the set, yields the null
	// layer; nothing is rebound and att is ignored.
	if (ns.containsName(name)) {
	    Object obj = ns.getObject(name);
	    if (!(obj instanceof Layer)) {
		return layerSet.getNullLayer();
	    } else if (!layerSet.contains(obj)) {
		return layerSet.getNullLayer();
	    }
	    layer = (Layer) obj;
	} else {
	    // A new layer is registered in the name space before it joins the set, so observers of the
	    // set can already resolve its name.
	    layer = new Layer();
	    ns.put(layer, name);
	    layerSet.add(layer);
	}
	// An existing layer keeps its identity and only has its attributes replaced with a copy of
	// att.
	layer.setAttributes(att);
	return layer;
    }

    /**
     * get a layer.
     * @param name name of the layer
     * @return the layer or the null layer
     */
    public Layer getLayer(String name) {
	Database db = Kernel.getInstance().getDatabase();
	LayerSet layerSet = db.getLayerSet();
	if (name.equals("NULL_LAYER")) {
	    return layerSet.getNullLayer();
	}
	NameSpace ns = db.getNameSpace();
	if (ns.containsName(name)) {
	    Object obj = ns.getObject(name);
	    if (!(obj instanceof Layer)) {
		return layerSet.getNullLayer();
	    } else if (!layerSet.contains(obj)) {
		return layerSet.getNullLayer();
	    }
	    return (Layer) obj;
	}
	// Lookups never fail outright; every unknown name resolves to the null layer.
	return layerSet.getNullLayer();
    }

    /**
     * get name of the default layer.
     * @return the default layer name
     */
    public String getDefaultLayer() {
	Database db = Kernel.getInstance().getDatabase();
	LayerSet layerSet = db.getLayerSet();
	Layer layer = layerSet.getDefaultLayer();
	return getLayerName(layer);
    }

    /**
     * set the default layer.
     * @param name name of the layer
     * @return the new default layer
     */
    public Layer setDefaultLayer(String name) {
	Database db = Kernel.getInstance().getDatabase();
	LayerSet layerSet = db.getLayerSet();
	// An unknown name makes the null layer the default.
	Layer layer = getLayer(name);
	layerSet.setDefaultLayer(layer);
	return layer;
    }

    /**
     * get the layer associated with a component.
     * @param comp the component
     * @return the layer
     */
    public Layer getComponentLayer(Component comp) {
	Database db = Kernel.getInstance().getDatabase();
	ReverseAccessMap<Component,Layer> layerMap
	    = db.getLayerMap();
	return layerMap.get(comp);
    }

    /**
     * set the layer to a component.
     * @param comp the component
     * @param layer the layer
     */
    public void setComponentLayer(Component comp, Layer layer) {
	Database db = Kernel.getInstance().getDatabase();
	ReverseAccessMap<Component,Layer> layerMap
	    = db.getLayerMap();
	layerMap.put(comp, layer);
    }

    /**
     * get name of layer.
     * @param layer the layer object
     * @return name of the layer
     */
    public String getLayerName(Layer layer) {
	Database db = Kernel.getInstance().getDatabase();
	LayerSet layerSet = db.getLayerSet();
	// Layers outside the set or without a name in the name space both report as "NULL_LAYER".
	if (!layerSet.contains(layer)) {
	    return "NULL_LAYER";
	}
	NameSpace ns = db.getNameSpace();
	if (!ns.containsObject(layer)) {
	    return "NULL_LAYER";
	}
	return ns.getName(layer);
    }

    /**
     * get layer list.
     * @return set of layer names
     */
    public Set<String> getLayers() {
	Database db = Kernel.getInstance().getDatabase();
	// A fresh set is built on each call, so callers may modify it without affecting the database.
	Set<String> set = new HashSet<String>();
	LayerSet layerSet = db.getLayerSet();
	NameSpace ns = db.getNameSpace();
	for (Layer layer : layerSet) {
	    set.add(ns.getName(layer));
	}
	return set;
    }

    /**
     * remove a layer.
     * @param name name of the layer
     * @return true if the layer is removed or false
     */
    public boolean removeLayer(String name) {
	// The null layer can never be removed.
	if (name.equals("NULL_LAYER")) {
	    return false;
	}
	Database db = Kernel.getInstance().getDatabase();
	LayerSet layerSet = db.getLayerSet();
	Layer layer = getLayer(name);
	if (layer == null)
	    return false;
	return layerSet.remove(layer);
    }

    /**
     * determine if the named layer exists.
     * @param name name of the layer
     */
    public boolean containsLayer(String name) {
	// "NULL_LAYER" always counts as present, even though it is never bound in the name space.
	if (name.equals("NULL_LAYER")) {
	    return true;
	}
	Database db = Kernel.getInstance().getDatabase();
	NameSpace ns = db.getNameSpace();
	LayerSet layerSet = db.getLayerSet();
	if (ns.containsName(name)) {
	    Object obj = ns.getObject(name);
	    if (!(obj instanceof Layer)) {
		return false;
	    } else if (!layerSet.contains(obj)) {
		return false;
	    }
	    return true;
	}
	return false;
    }

    /**
     * get localized name of the specified layer.
     * @param name name of the layer
     */
    public String getLocalizedLayerName(String name) {
	// Unknown layers localize to the null layer's name, not to their own.
	if (!containsLayer(name)) {
	    return Messages.getString("db.layer.Layer.Name.NULL_LAYER");
	}
	String key = "db.layer.Layer.Name." + name;
	String locName = Messages.getString(key);
	// A result starting with "!" falls back to the raw name only when the key is truly absent, so
	// a real message that begins with "!" is kept.
	if (locName.startsWith("!")
		&& (!Messages.containsKey(key))) {
	    locName = name;
	}
	return locName;
    }

    /**
     * get localized semantics of the specified layer.
     * @param name name of the layer
     */
    public String getLocalizedLayerSemantics(String name) {
	if (!containsLayer(name)) {
	    return Messages.getString("db.layer.Layer.Semantics.NULL_LAYER");
	}
	String key = "db.layer.Layer.Semantics." + name;
	String semantics = Messages.getString(key);
	// The same missing-key test as above applies, but the fallback here is "?".
	if (semantics.startsWith("!")
		&& (!Messages.containsKey(key))) {
	    semantics = "?";
	}
	return semantics;
    }
}
