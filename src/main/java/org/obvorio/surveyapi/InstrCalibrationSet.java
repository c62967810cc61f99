/*
 * Holds one piece of an instrument calibration: the start reading, the gravity at that reading and
 * the scale factor used from there upward. Setters pass the field name and value to the inherited
 * set rather than assigning fields directly.
 */
package org.obvorio.surveyapi;

import java.io.Serializable;

public class InstrCalibrationSet extends FSPobject implements Serializable {

	private static final long serialVersionUID = 1L;
	double startReading;
	double startGravity;
	double calibConstant;

	public double getCalibConstant() {
		return calibConstant;
	}

	public void setCalibConstant(double calibConstant) {
		set("calibConstant", calibConstant);
	}

	public double getStartGravity() {
		return startGravity;
	}

	public void setStartGravity(double startGravity) {
		set("startGravity", startGravity);
	}

	public double getStartReading() {
		return startReading;
	}

	public void setStartReading(double startReading) {
		set("startReading", startReading);
	}
}
