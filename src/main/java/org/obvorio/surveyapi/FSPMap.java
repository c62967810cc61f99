/*
 * A TreeMap that registers itself as a listener on each FSPobject value it stores and re-fires
 * their events through its own PropertyChangeSupport. A listener on the map therefore hears
 * changes of every element, and removing a key unregisters the map from that value.
 */
package org.obvorio.surveyapi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Sorted map of the data model. It listens to the FSPobject values it holds and forwards their
 * events to its own listeners.
 */
public class FSPMap<K, V> extends TreeMap<K, V> implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public PropertyChangeSupport getChangeSupport() {
        return changeSupport;
    }

    @Override
    public V put(K key, V value) {
        if (value instanceof FSPobject) {
            PropertyChangeSupport support = ((FSPobject) value).getChangeSupport();
            // The containment check keeps a value stored twice, or under two keys, from getting
            // this map as listener more than once, which would fire each event twice.
            if (!Arrays.asList(support.getPropertyChangeListeners()).contains(this)) {
                support.addPropertyChangeListener(this);
            }
        }
        return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        V value = super.remove(key);
        if (value instanceof FSPobject) {
            ((FSPobject) value).getChangeSupport().removePropertyChangeListener(this);
        }
        return value;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        changeSupport.firePropertyChange(evt);
    }
}
