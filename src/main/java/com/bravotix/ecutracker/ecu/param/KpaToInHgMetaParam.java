package com.bravotix.ecutracker.ecu.param;

public class KpaToInHgMetaParam extends OneParamMetaParameter {

	public KpaToInHgMetaParam(String name, ECUParameter p1) {
		super(name, p1);
	}

	public double getValue() {
		// Kilopascals divided by 6.9.
		return p1_.getValue() / 6.9;
	}

}
