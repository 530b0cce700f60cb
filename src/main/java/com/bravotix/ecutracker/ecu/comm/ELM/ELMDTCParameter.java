package com.bravotix.ecutracker.ecu.comm.ELM;

import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.OneParamMetaParameter;

/**
 * One trouble code of a mode 03 or 07 reply: the two bytes at a character offset of the codes
 * parameter's data, 0 when there is none.
 */
public class ELMDTCParameter extends OneParamMetaParameter {
    private int offset_;

    public ELMDTCParameter(String name, ECUParameter codes, int offset) {
        super(name, codes);
        offset_ = offset;
    }

    public double getValue() {
        // Four hex characters make one two-byte code. A reply shorter than offset + 4 characters
        // gives 0, as when fewer codes came back.
        return ((ELMParameter) p1_).fromHexCharsToInt(offset_, 4);
    }
}
