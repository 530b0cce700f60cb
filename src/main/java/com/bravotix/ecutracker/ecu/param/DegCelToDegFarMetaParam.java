/*
 * Converts a Celsius source reading to Fahrenheit on each read.
 */
package com.bravotix.ecutracker.ecu.param;

public class DegCelToDegFarMetaParam extends OneParamMetaParameter {

    public DegCelToDegFarMetaParam(String name, ECUParameter p1) {
        super(name, p1);
    }

    public double getValue() {
        // For example, 100 times 1.8 is 180, and adding 32 gives 212.
        return (p1_.getValue() * 1.8) + 32;
    }

}
