/*
 * Reports whether the bits selected by a mask are set in one source parameter, as 1 or 0.
 */
package com.bravotix.ecutracker.ecu.param;

public class BitCheckMetaParam extends OneParamMetaParameter {
    private int bitMask_ = 0x0;

    public BitCheckMetaParam(String name, ECUParameter p1, int bitMask) {
        super(name, p1);
        bitMask_ = bitMask;
    }

    public double getValue() {
        // The source value is cast to int, which drops any fraction before masking. For example, a
        // value of 5.7 becomes 5; with mask 4, 5 & 4 is 4, so the result is 1. Any single matching
        // bit in the mask is enough.
        boolean result = ((int) p1_.getValue() & bitMask_) != 0;
        if (result) {
            return 1;
        } else {
            return 0;
        }
    }

}
