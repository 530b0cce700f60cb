/*
 * Computes instant fuel per 100 km from current liters-per-hour and kph values.
 */
package com.bravotix.ecutracker.ecu.param;

public class LPKInstantMetaParam extends MultiParamMetaParameter {
	private static final int LPH_NDX = 0;
	private static final int KPH_NDX = 1;

	public LPKInstantMetaParam(String name, ECUParameter lphParam,
	ECUParameter kphParam) {
		super(name, new ECUParameter[] { lphParam, kphParam });
	}

	public double getValue() {
		// -1 marks "not moving" when speed is 0, avoiding a divide by zero.
		if (params_[KPH_NDX].getValue() != 0) {
			return calculateLPK(params_[LPH_NDX].getValue(),
					params_[KPH_NDX].getValue());
		} else {
			return -1;
		}
	}

	public static double calculateLPK(double lph, double kph) {
		// For example, 6 per hour at 60 kph gives 10.
		return ((lph) / (kph)) * 100; // L/100K
	}

}
