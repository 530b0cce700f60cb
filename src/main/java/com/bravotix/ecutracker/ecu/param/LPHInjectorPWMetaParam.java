/*
 * Computes fuel rate per hour from RPM and injector pulse width, scaled by injector flow and
 * cylinder count set through setExtraValue. The static helpers are shared with
 * FuelConsumedMetaParam.
 */
package com.bravotix.ecutracker.ecu.param;

import com.bravotix.util.Convert;

public class LPHInjectorPWMetaParam extends MultiParamMetaParameter {
	private static final int RPM_NDX = 0;
	private static final int INJECTOR_NDX = 1;
	
	/**
	 * Defaults to 230. It is replaced by the value given under the injector cc-per-minute key.
	 */
	private double injectorFlowLPS_ = 230;
	private int cylinders_ = 4;

	public LPHInjectorPWMetaParam(String name, ECUParameter rpmParam, ECUParameter injectorPWParam) {
		super(name, new ECUParameter[] { rpmParam, injectorPWParam});
	}
	
	
	public void setExtraValue(String itemId, String value) {
		if (EXTRA_ENGINE_NO_CYLS.equals(itemId)) {
			cylinders_ = Convert.toInt(value);
		}

		if (EXTRA_INJECTOR_CC_PER_MIN.equals(itemId)) {
			injectorFlowLPS_ = Convert.toDouble(value);
		}
	}

	public double getValue() {
		// Returns 0 while RPM is 0, so a stopped engine reports no flow whatever the pulse width
		// reads.
		if (params_[RPM_NDX].getValue() != 0) {
			return calculateLPH(params_[RPM_NDX].getValue(), params_[INJECTOR_NDX].getValue(), injectorFlowLPS_, cylinders_);
		} else {
			return 0;
		}
	}
	
	public static double calculateLPH(double rpm, double injectorPulseWidthMS, double injectorFlowLPS, int cylinders) {
		// For example, 3000 rpm, 2.5 ms pulse, flow 230 and 4 cylinders give about 0.0019167 per
		// second, or 6.9 per hour.
		return calculateLitersPerSec(rpm, injectorPulseWidthMS, injectorFlowLPS, cylinders) * 3600;
	}
	
	public static double calculateLitersPerSec(double rpm, double injectorPulseWidthMS, double injectorFlowLPS, int cylinders) {
		// revs per second * cylinders * pulse width in seconds * flow per minute / 60 / 1000
		return ((rpm/60d*cylinders*injectorPulseWidthMS*.001d*injectorFlowLPS)/60)/1000d;
	}

}
