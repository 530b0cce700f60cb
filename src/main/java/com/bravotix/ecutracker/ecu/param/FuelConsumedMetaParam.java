/*
 * Integrates fuel used from engine speed and injector pulse width. Each change of the pulse-width
 * source triggers a listener. The listener reads the latest RPM and converts both to a rate
 * through LPHInjectorPWMetaParam, using the configured injector flow and cylinder count. It adds
 * that rate times the elapsed time to a total, which getValue returns.
 */
package com.bravotix.ecutracker.ecu.param;

import com.bravotix.util.Convert;

public class FuelConsumedMetaParam extends MultiParamMetaParameter {
	private static final int RPM_NDX = 0;
	private static final int INJECTOR_NDX = 1;
	protected static final long MAX_TIME_GAP = 30000;

	/**
	 * Defaults of 230 and 4 cylinders apply until setExtraValue supplies the engine values.
	 */
	private double injectorFlow_ = 230; // cc/min
	private int cylinders_ = 4;
	private double fuelConsumed = 0;
	
	public FuelConsumedMetaParam(String name, ECUParameter rpmParam, ECUParameter injectorPWParam) {
		super(name, new ECUParameter[] { rpmParam, injectorPWParam});
		
		injectorPWParam.addValueChangedListener(new ValueChangedListener() {
					private long lastTimeStamp = 0;
					public void onValueChanged(ECUParameter source) {
						double injectorPW = source.getValue();
						// RPM is sampled at the moment pulse width changes. Changes to RPM alone
						// add nothing.
						double rpm = params_[RPM_NDX].getValue();
						long timeStamp = source.getTimeStamp();
						// The first sample, or one after more than 30 s, counts as a 5 s step.
						if (lastTimeStamp == 0 || (timeStamp - lastTimeStamp) > MAX_TIME_GAP) {
							lastTimeStamp = timeStamp - 5000;
						}
						// The total grows by the per-second rate times elapsed milliseconds, with
						// no further scaling.
						fuelConsumed += LPHInjectorPWMetaParam.calculateLitersPerSec(rpm, injectorPW, injectorFlow_, cylinders_) * (timeStamp - lastTimeStamp);
						
						lastTimeStamp = timeStamp;
					}					
				});
	}
	
	public void setExtraValue(String itemId, String value) {
		// The two keys are checked independently. Any other key leaves both settings unchanged.
		if (EXTRA_ENGINE_NO_CYLS.equals(itemId)) {
			cylinders_ = Convert.toInt(value);
		}

		if (EXTRA_INJECTOR_CC_PER_MIN.equals(itemId)) {
			injectorFlow_ = Convert.toDouble(value);
		}
	}

	public double getValue() {
		return fuelConsumed;
	}

}
