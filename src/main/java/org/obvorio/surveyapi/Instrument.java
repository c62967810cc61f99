/*
 * Describes a gravimeter by serial number and an index into types, and converts its readings to
 * gravity. setType chooses from typesNeedCalibration whether reading2gravity passes readings
 * through the calibration table or returns them unchanged. Changes in the table reach this object
 * through a weak listener, attached again when the table is replaced.
 */
package org.obvorio.surveyapi;

import java.io.Serializable;

import org.openide.util.WeakListeners;

/**
 * Class implementing an instrument.
 */
public class Instrument extends FSPobject implements Serializable {

	static final String[] types = {"Lacoste&Romberg", "Scintrex CG-3", "Scintrex CG-5",
		"Generic", "Generic with calibration"};
	/**
	 * Parallel to types: each index gives the same instrument type in both arrays.
	 */
	static final boolean[] typesNeedCalibration = {true, false, false, false, true};

	private static final long serialVersionUID = 1L;
	private String sn;
	private int type;
	private boolean useCalibrationTable=false;
	private InstrCalibrationTable calibrationTable = new InstrCalibrationTable();

	public Instrument() {
		// A type of -1 means no type yet, and getTypeName then returns null.
		type=-1;
		calibrationTable.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, calibrationTable));
	}

	public void setProject(Project project) {
	}

	public Double reading2gravity(double reading) {
		if (useCalibrationTable) {
			if (calibrationTable == null) return null;
			else return calibrationTable.computeGravity(reading);
		} else return reading;
	}

	public InstrCalibrationTable getCalibrationTable() {
		return calibrationTable;
	}

	public void setCalibrationTable(InstrCalibrationTable calibrationTable) {
		set("calibrationTable", calibrationTable);
		this.calibrationTable.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, this.calibrationTable));
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		String oldSn=this.sn;
		set("sn", sn);
		// Fires "instrument.sn" with the old and new serial number, in addition to whatever set
		// reports.
		getChangeSupport().firePropertyChange("instrument.sn", oldSn, sn);
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		set("type", type);
		// The type must lie from 0 to 4; other values throw here after set has already stored
		// them.
		useCalibrationTable=typesNeedCalibration[type];
		getChangeSupport().firePropertyChange("instruments", null, type);
	}

	public String getTypeName() {
		if (type < 0) return null;
		else return types[type];
	}

	public static String[] getTypes() {
		return types;
	}

	public boolean isUseCalibrationTable() {
		return useCalibrationTable;
	}
}
