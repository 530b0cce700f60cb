/*
 * Passes zero and positive readings unchanged and scales negative ones by 2.04, so -5 becomes
 * -10.2.
 */
package com.bravotix.ecutracker.ecu.param;

public class PsiToInhgPsiMetaParam extends OneParamMetaParameter {
    public PsiToInhgPsiMetaParam(String name, ECUParameter p1) {
        super(name, p1);
    }

    public double getValue() {
		return (p1_.getValue() < 0) ? p1_.getValue() * 2.04d : p1_.getValue();
    }
}
