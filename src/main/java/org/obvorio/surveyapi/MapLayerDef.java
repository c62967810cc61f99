/*
 * Holds a named map layer with string parameters and an optional float grid, and registers itself
 * weakly as a listener on its parameter map. The "savegrid" parameter decides whether getGrid
 * hands the grid out, getGridForPlot always does, and the "data" parameter separates station
 * layers from grid layers.
 */
package org.obvorio.surveyapi;

import java.io.Serializable;

import org.openide.util.WeakListeners;

/**
 * Implementation of map layer definition
 */
public class MapLayerDef extends FSPobject implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private FSPMap<String, String> parameters = new FSPMap<String, String>();
    private float[][] grid;

    /**
     * Class constructor
     */
    public MapLayerDef() {
        parameters.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, parameters));
    }

    /**
     * Gets map layer name
     * @return Map layer name
     */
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

    public float[][] getGrid() {
        // The grid is returned when there are no parameters, no "savegrid" entry, or "savegrid"
        // equals "true" exactly; any other value gives null.
        if (parameters == null) {
            return grid;
        }
        if (parameters.get("savegrid") == null) {
            return grid;
        }
        if (parameters.get("savegrid").equals("true")) {
            return grid;
        }
        return null;
    }

    public float[][] getGridForPlot() {
        return grid;
    }

    public void setGrid(final float[][] grid) {
        this.set("grid", grid);
    }

    public boolean isGridLayer() {
        // Needs a "data" parameter; any value other than "stations", in any letter case, makes
        // this a grid layer.
        return !parameters.get("data").equalsIgnoreCase("stations");
    }
}
