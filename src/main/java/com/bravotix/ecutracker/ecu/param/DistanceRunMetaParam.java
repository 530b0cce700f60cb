/*
 * Accumulates distance travelled from a speed parameter. A listener registered on the source adds
 * a step on every value change, and getValue returns the running total.
 */
package com.bravotix.ecutracker.ecu.param;

public class DistanceRunMetaParam extends OneParamMetaParameter {
	/**
	 * Gap in milliseconds beyond which the previous sample is treated as too old to integrate
	 * across.
	 */
	protected static final long MAX_TIME_GAP = 30000;
	private double distanceRun = 0;
	
	public DistanceRunMetaParam(String name, ECUParameter sourceParam) {
		super(name, sourceParam);
		
		sourceParam.addValueChangedListener(new ValueChangedListener() {
			private long lastTimeStamp = 0;
			public void onValueChanged(ECUParameter source) {
				double kph = source.getValue();
				long timeStamp = source.getTimeStamp();
				// On the first sample, or after a gap longer than 30 s, the step is taken as 5 s
				// instead of the real gap. At 60 kph that adds 83.3.
				if (lastTimeStamp == 0 || (timeStamp - lastTimeStamp) > MAX_TIME_GAP) {
					lastTimeStamp = timeStamp - 5000;
				}
				// Converts kph to metres per second, then multiplies by the elapsed milliseconds
				// divided by 1000. The result is metres.
				distanceRun += (kph * 1000d/3600d * (timeStamp - lastTimeStamp)) / 1000;
				
				lastTimeStamp = timeStamp;
			}					
		});
	}

	public double getValue() {
		return distanceRun;
	}

}
