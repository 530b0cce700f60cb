package com.bravotix.ecutracker.ecu.comm.ELM.toyota;

import com.bravotix.ecutracker.ecu.comm.ELM.ELMParameter;

/**
 * A Toyota mode 0x21 value: the whole reply of its PID, read by byte or by bit.
 */
public abstract class GeneratedParameter extends ELMParameter {
    public GeneratedParameter(String name, int pid) {
        // A chars of -1 keeps every data byte of the reply.
        super(name, 0x21, pid, -1);
    }

    /** Data byte i, 0 to 255 */
    public double get(int i) {
        return getInt(i);
    }

    /** Bit of data byte b, 0 or 1 */
    public double get_bit(int b, int bit) {
        // Bit 0 is the least significant bit of the byte.
        return (getInt(b) >> bit) & 1;
    }
}
