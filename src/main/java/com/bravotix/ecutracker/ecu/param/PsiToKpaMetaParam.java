/*
 * Multiplies the input by 6.8950, so 10 reads as 68.95.
 */
package com.bravotix.ecutracker.ecu.param;

public class PsiToKpaMetaParam extends OneParamMetaParameter {
    public PsiToKpaMetaParam(String name, ECUParameter p1) {
        super(name, p1);
    }

    public double getValue() {
        return p1_.getValue() * 6.8950d;
    }
}
