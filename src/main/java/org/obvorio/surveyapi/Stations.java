package org.obvorio.surveyapi;

import java.io.Serializable;

import org.openide.util.WeakListeners;

/**
 * Data object class for storing Station related data
 */

public class Stations extends FSPobject implements Serializable{
    FSPMap<String, Station> stations = new FSPMap<String, Station>();
      
    public Stations(){
        // A weak listener keeps the map's change support from holding this object alive.
        stations.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, stations));
    }

    /**
     * @return the stations
     */
    public FSPMap<String, Station> getStations() {
        return stations;
    }

    /**
     * @param stations the stations to set
     */
    public void setStations(FSPMap<String, Station> stations) {
        set("stations", stations);
        // Registers on the map the field holds after set, so events from the new map are received.
        this.stations.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, this.stations));
    }

}
