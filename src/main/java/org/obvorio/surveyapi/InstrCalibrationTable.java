/*
 * Converts instrument readings to gravity piecewise-linearly, using calibration sets keyed by
 * their start reading in an FSPMap. The table listens to its map's change events through a weak
 * listener, and setCalSets attaches it again to the map held in the field after set.
 */
package org.obvorio.surveyapi;

import java.io.Serializable;

import org.openide.util.WeakListeners;

public class InstrCalibrationTable extends FSPobject implements Serializable {

	private static final long serialVersionUID = 1L;
	private FSPMap<Double, InstrCalibrationSet> calSets;

	public InstrCalibrationTable() {
		calSets = new FSPMap<Double, InstrCalibrationSet>();
		calSets.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, calSets));
	}

	public FSPMap<Double, InstrCalibrationSet> getCalSets() {
		return calSets;
	}

	public void setCalSets(FSPMap<Double, InstrCalibrationSet> calSets) {
		set("calSets", calSets);
		this.calSets.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, this.calSets));
	}

	public void addCalibrationSet(double startReading, double startGravity, double calibConstant) {
		InstrCalibrationSet cs = new InstrCalibrationSet();
		cs.setCalibConstant(calibConstant);
		cs.setStartGravity(startGravity);
		cs.setStartReading(startReading);
		// A set with an existing start reading replaces the earlier one.
		calSets.put(startReading, cs);
	}

	public void clearCalibrationTable() {
		calSets.clear();
	}

	public Double computeGravity(double reading) {
		// floorKey picks the set with the greatest start reading not above the reading: with sets
		// at 0 and 1000, reading 1500 gives startGravity + 500 * calibConstant of the 1000 set. An
		// empty table or a reading below every key returns the reading unchanged.
		Double start = calSets.floorKey(reading);
		InstrCalibrationSet cs = start == null ? null : calSets.get(start);
		if (cs == null) {
			return reading;
		} else {
			double grav = cs.getStartGravity() + (reading - cs.getStartReading()) * cs.getCalibConstant();
			return grav;
		}
	}
}
