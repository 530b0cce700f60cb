/*
 * Gives trip fuel per 100 distance units from a running fuel total and a running distance total.
 */
package com.bravotix.ecutracker.ecu.param;

public class LPKTripMetaParam extends MultiParamMetaParameter {
	private static final int FUEL_NDX = 0;
	private static final int DISTANCE_NDX = 1;	
	
	public LPKTripMetaParam(String name, ECUParameter fuelParam, ECUParameter distanceParam) {
		super(name, new ECUParameter[] { fuelParam, distanceParam});
	}
		
	public double getValue() {
		double fuel = params_[FUEL_NDX].getValue();
		double dist = params_[DISTANCE_NDX].getValue();
		
		// Below 100 of distance, -1 is returned instead of a ratio.
		if (dist < 100) { // 100 m
			return -1;
		} else {
			// For example, fuel 5000 and distance 50000 give (5 / 50) × 100 = 10.
			return (((fuel/1000)) / (dist/1000)) * 100;
		}
	}


}
