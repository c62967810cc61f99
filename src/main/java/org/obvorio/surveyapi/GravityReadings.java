/*
 * Keeps readings in a map keyed by their date-time and keeps those keys current. It listens to the
 * map through a weak listener. When a "datetime" change arrives with old and new dates, it moves
 * the reading to its new key and resets its state to 1. Every event is then passed on to its own
 * listeners.
 */
package org.obvorio.surveyapi;

import java.beans.PropertyChangeEvent;
import java.util.Date;

import org.openide.util.WeakListeners;

public class GravityReadings extends FSPobject {
    
    private FSPMap<Date, GravityReading> readings;
    
    public GravityReadings() {
        readings = new FSPMap<Date, GravityReading>();
        readings.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, readings));
    }

    public FSPMap<Date, GravityReading> getReadings() {
        return readings;
    }
    
    public void setReadings(FSPMap<Date, GravityReading> readings) {
        set("readings", readings);
        this.readings.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, readings));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.objectChanged();
        // Datetime in reading object has been modified
        if (evt.getSource() instanceof GravityReading && evt.getPropertyName().equals("datetime")) {
            GravityReading reading = (GravityReading) evt.getSource();
            Date oldDatetime = (Date) evt.getOldValue();
            Date datetime = (Date) evt.getNewValue();
            // Only a reading stored under its old time is moved; the state reset happens either
            // way.
            if (readings.containsKey(oldDatetime)) {
                readings.remove(oldDatetime);
                readings.put(datetime, reading);
            }
            reading.setState(1);
        }
        getChangeSupport().firePropertyChange(evt);
    }

}
