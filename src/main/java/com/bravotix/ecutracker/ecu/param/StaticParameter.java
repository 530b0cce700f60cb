/*
 * Parameter holding a fixed value set at construction. The one-argument form names it
 * __STATIC_INTERNAL_PARAM, as when wrapping a constant air/fuel ratio.
 */
package com.bravotix.ecutracker.ecu.param;

public class StaticParameter extends ECUParameter {
    private double value_ = 0;
    
    public StaticParameter(double value) {
        this("__STATIC_INTERNAL_PARAM", value);
    }
    
    public StaticParameter(String name, double value) {
        super(name);
        value_ = value;
    }
    
    public double getValue() {
        return value_;
    }
}
