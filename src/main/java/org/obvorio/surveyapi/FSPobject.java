package org.obvorio.surveyapi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Base of the data objects: property setting through set(property, value) with change events, and
 * forwarding of the events of child objects to this object's own listeners.
 */
public class FSPobject implements PropertyChangeListener, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * True while an "objectChanged" event travels up, so that the parents it passes do not add
     * their own on the way.
     */
    private static final ThreadLocal<Boolean> notifying = ThreadLocal.withInitial(() -> false);
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public PropertyChangeSupport getChangeSupport() {
        return changeSupport;
    }

    /**
     * Stores value in the field named property (of this class or a superclass) and fires the
     * change of property from the old to the new value.
     */
    public void set(String property, Object value) {
        Object oldValue;
        try {
            Field field = findField(getClass(), property);
            field.setAccessible(true);
            oldValue = field.get(this);
            field.set(this, value);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            throw new IllegalArgumentException("No property " + property + " in " + getClass().getName(), ex);
        }
        changeSupport.firePropertyChange(property, oldValue, value);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Tells the listeners that this object changed.
     */
    public void objectChanged() {
        if (notifying.get()) {
            return;
        }
        notifying.set(true);
        try {
            changeSupport.firePropertyChange("objectChanged", null, this);
        } finally {
            notifying.set(false);
        }
    }

    public String getName() {
        return null;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Forwards the event of a child object, unchanged, to this object's listeners.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        changeSupport.firePropertyChange(evt);
    }
}
