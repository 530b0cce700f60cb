/*
 * Converts a kph source reading to mph on each read.
 */
package com.bravotix.ecutracker.ecu.param;

public class KphToMphMetaParam extends OneParamMetaParameter {

	public KphToMphMetaParam(String name, ECUParameter p1) {
		super(name, p1);
	}

	public double getValue() {
		// For example, 100 kph times 0.62137 gives 62.137 mph.
		return p1_.getValue() * 0.62137;
	}

}
