package com.bravotix.ecutracker.ecu.param;

public class KpaToPsiMetaParam extends OneParamMetaParameter {

	public KpaToPsiMetaParam(String name, ECUParameter p1) {
		super(name, p1);
	}

	public double getValue() {
		// Kilopascals times 0.14504, the psi in a kilopascal.
		return 0.14504 * p1_.getValue();
	}

}
