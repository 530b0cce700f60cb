/*
 * Turns a lambda reading into an air-fuel ratio by scaling it by a stoichiometric ratio chosen at
 * construction.
 */
package com.bravotix.ecutracker.ecu.param;

public class LambdaToAirFuel extends OneParamMetaParameter {
	/**
	 * Preset ratios for callers to pass into the constructor.
	 */
	public static double AF_STOICH_GAS = 14.7;
	public static double AF_STOICH_E85 = 9.765;
	public static double AF_STOICH_DIESEL = 14.6;
	public static double AF_STOICH_ETHANOL = 9;

	private double stoichRatio_ = 1;


	public LambdaToAirFuel(String name, double stoichRatio, ECUParameter p1) {
		super(name, p1);
		stoichRatio_ = stoichRatio;
	}

	public double getValue() {
		// For example, lambda 1.0 with the gas ratio of 14.7 gives 14.7; lambda 0.9 gives 13.23.
		return p1_.getValue() * stoichRatio_;
	}

}
