/*
 * Holds a named map definition made of string parameters and layer definitions keyed by layer
 * name. Construction seeds a "Stations" layer whose "data" parameter makes isGridLayer false, and
 * registers the definition weakly as a listener on both maps.
 */
package org.obvorio.surveyapi;

import java.io.Serializable;

import org.openide.util.WeakListeners;

/**
 * Implementation of map definition
 */
public class Mapdef extends FSPobject
        implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String DRAW_COLOR_SCALE = "drawcolorscale";
    private String name;
    FSPMap<String, String> parameters = new FSPMap<String, String>();
    FSPMap<String, MapLayerDef> layers = new FSPMap<String, MapLayerDef>();
    
    /**
     * Class constructor
     */
    public Mapdef() {
        // create stations layer
        MapLayerDef layer = new MapLayerDef();
        layer.setName("Stations");
        layer.getParameters().put("data", "Stations");
        layers.put("Stations", layer);
        // Weak listeners let both maps report changes without keeping this definition reachable.
        parameters.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, parameters));
        layers.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, layers));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.set("name", name);
    }

    public FSPMap<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(FSPMap<String, String> parameters) {
        this.set("parameters", parameters);
    }

    public FSPMap<String, MapLayerDef> getLayers() {
        return layers;
    }

    public void setLayers(FSPMap<String, MapLayerDef> layers) {
        this.set("layers", layers);
    }

    public void clearGrids() {
        MapLayerDef layer;
        // Walks layer names in key order through firstKey and higherKey and drops every layer's
        // grid, the stations layer included.
        for (String layer_name = layers.firstKey(); layer_name != null; layer_name = layers.higherKey(layer_name)) {
            layer = layers.get(layer_name);
            layer.setGrid(null);
        }
    }
}
