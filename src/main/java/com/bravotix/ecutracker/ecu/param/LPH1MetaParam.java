/*
 * Computes fuel rate per hour from air flow and an air-fuel ratio. It exposes the static helpers
 * that FuelConsumedMAFMetaParam also uses.
 */
package com.bravotix.ecutracker.ecu.param;

public class LPH1MetaParam extends MultiParamMetaParameter {
	private static final int MAF_NDX = 0;
	private static final int AF_NDX = 1;
	

	public LPH1MetaParam(String name, ECUParameter mafParam, double afr) {
		this(name, mafParam, new StaticParameter(afr));
	}
	
	public LPH1MetaParam(String name, ECUParameter mafParam, ECUParameter afrParam) {
		super(name, new ECUParameter[] { mafParam, afrParam});
	}
	


	public double getValue() {
	    return calculateLPH(params_[MAF_NDX].getValue(), params_[AF_NDX].getValue());
	}

	public static double calculateLPH(double gsecMAF, double af) {
	    // The per-second rate times 3600 seconds.
	    return 3600 * calculateLitersPerSec(gsecMAF,  af);
	}
	
	public static double calculateLitersPerSec(double gsecMAF, double af) {
	    // Worked example: with flow 10 and ratio 14.7, the divisor is about 10893.5. That gives
	    // about 0.000918 per second, or 3.30 per hour.
	    return (gsecMAF) / (af * 454 * 6.17/3.78);
	}

}
