/*
 * Converts a Celsius source reading to Kelvin on each read by adding a fixed offset.
 */
package com.bravotix.ecutracker.ecu.param;

public class DegCelToDegKelvinMetaParam extends OneParamMetaParameter {

    public DegCelToDegKelvinMetaParam(String name, ECUParameter p1) {
        super(name, p1);
    }

    public double getValue() {
        double celcius = p1_.getValue();
        // For example, 25 °C becomes 298.15 K.
        double kelvin = celcius + 273.15;
        return kelvin;
    }

}
