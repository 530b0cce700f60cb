package com.bravotix.ecutracker.ecu.param;

public class MPGToLPKMetaParam extends OneParamMetaParameter {
    public MPGToLPKMetaParam(String name, ECUParameter p1) {
        super(name, p1);
    }

    public double getValue() {
    	// Zero input returns 0 rather than dividing by zero; otherwise 100 / (mpg / 3.78 * 1.609),
    	// with 3.78 litres a gallon and 1.609 km a mile.
    	return (p1_.getValue() != 0)
    		? 100.0 / ((p1_.getValue() / 3.78) * 1.609)
    		: 0;
    }
}
