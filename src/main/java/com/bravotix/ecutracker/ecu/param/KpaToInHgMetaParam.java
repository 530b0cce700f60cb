package com.bravotix.ecutracker.ecu.param;

public class KpaToInHgMetaParam extends OneParamMetaParameter {

	public KpaToInHgMetaParam(String name, ECUParameter p1) {
		super(name, p1);
	}

	public double getValue() {
		// Kilopascals divided by 3.386, the kilopascals in an inch of mercury.
		return p1_.getValue() / 3.386;
	}

}
