/*
 * Integrates fuel used from an air-flow parameter and an air-fuel ratio. On each change of the
 * air-flow source, a listener converts the current flow and ratio to a liters-per-second rate
 * through LPH1MetaParam. It multiplies that rate by the time since the last sample and adds the
 * product to a running total, which getValue returns. Only air-flow changes drive the total; the
 * ratio is read, not listened to.
 */
package com.bravotix.ecutracker.ecu.param;

public class FuelConsumedMAFMetaParam  extends MultiParamMetaParameter {
	protected static final long MAX_TIME_GAP = 30000;
	
	private double fuelConsumed = 0;
	private static final int MAF_NDX = 0;
	private static final int AF_NDX = 1;
	

	public FuelConsumedMAFMetaParam(String name, ECUParameter mafParam, double afr) {
		// A fixed ratio is wrapped in a StaticParameter so both constructors share one path.
		this(name, mafParam, new StaticParameter(afr));
	}
	
	public FuelConsumedMAFMetaParam(String name, ECUParameter mafParam, ECUParameter afrParam) {
		super(name, new ECUParameter[] { mafParam, afrParam});
		
		mafParam.addValueChangedListener(new ValueChangedListener() {
					private long lastTimeStamp = 0;
					public void onValueChanged(ECUParameter source) {
						double maf = source.getValue();
						long timeStamp = source.getTimeStamp();
						// The first sample, or one after a gap longer than 30 s, counts as 5 s of
						// flow.
						if (lastTimeStamp == 0 || (timeStamp - lastTimeStamp) > MAX_TIME_GAP) {
							lastTimeStamp = timeStamp - 5000;
						}
						double lps = LPH1MetaParam.calculateLitersPerSec(maf, params_[AF_NDX].getValue());
						// The two factors of 1000 cancel, so each step is the rate times the
						// elapsed milliseconds. For example, a rate of 0.000918 over the 5000 ms
						// first step adds about 4.59.
						fuelConsumed += (lps * 1000 * (timeStamp - lastTimeStamp)) / 1000;
						
						lastTimeStamp = timeStamp;
					}					
				});
	}
	

	public double getValue() {
		return fuelConsumed;
	}


}
