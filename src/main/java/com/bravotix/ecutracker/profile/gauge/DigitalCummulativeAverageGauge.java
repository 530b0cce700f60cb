/*
 * A digital gauge that shows the running average of every value received instead of the latest
 * one. Setting the parameter registers the gauge as a change listener, each change adds the new
 * value, and the display reads the average.
 */
package com.bravotix.ecutracker.profile.gauge;

import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.util.CummulativeAverageDouble;

public class DigitalCummulativeAverageGauge extends DigitalGauge {
	private CummulativeAverageDouble value_ = new CummulativeAverageDouble();

	/**
	 * Unregisters from the parameter when the object is finalized.
	 */
	protected void finalize() throws Throwable {
		getECUParameter().removeValueChangedListener(this);
	}

	protected double getCurrentDisplayValue() {
		return value_.getAverage();
	}

	public void setECUParameter(ECUParameter ecuParameter) {
		super.setECUParameter(ecuParameter);
		ecuParameter.addValueChangedListener(this);
	}

	public void onValueChanged(ECUParameter ecuParameter) {
		super.onValueChanged(ecuParameter);

		// update average

		value_.add(getECUParameter().getValue());
	}
}
