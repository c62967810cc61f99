/*
 * Holds instruments in an FSPMap and listens to the map's change events through a weak listener.
 * setInstruments attaches that listener again to the map held in the field after set.
 */
package org.obvorio.surveyapi;

import org.openide.util.WeakListeners;

public class Instruments extends FSPobject {

	private FSPMap<String, Instrument> instruments;

	public Instruments() {
		instruments = new FSPMap<String, Instrument>();
		instruments.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, instruments));
	}

	public FSPMap<String, Instrument> getInstruments() {
		return instruments;
	}

	public void setInstruments(FSPMap<String, Instrument> instruments) {
		set("instruments", instruments);
		this.instruments.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, this.instruments));
	}
}
