/*
 * Base for derived parameters with two inputs, stored as params_[0] and params_[1]; only the first
 * input's changes re-fire this parameter.
 */
package com.bravotix.ecutracker.ecu.param;

public abstract class TwoParamMetaParameter extends MultiParamMetaParameter {
	public TwoParamMetaParameter(String name, ECUParameter p1, ECUParameter p2) {
		super(name, new ECUParameter [] { p1, p2 });
	}

	public ECUParameter getP1() {
		return params_[0];
	}
	
	public ECUParameter getP2() {
		return params_[1];
	}
}
