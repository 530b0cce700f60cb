/*
 * Extends the base ELM handler with a further set of readable parameters, added on top of the ones
 * the superclass registers. addCoreParameters first defers to the superclass, then adds one
 * GeneratedParameter per value, each built from a name string and a PID number. Each entry's
 * getValue derives its reading from get(index) or get_bit(index, bit), sometimes with scaling or
 * an offset. Several entries share one name and PID and differ only in the index or bit they read.
 * The final entry wraps the injector pulse-width parameter through a registry lookup, so it
 * depends on that parameter having been added earlier in the same call.
 */
package com.bravotix.ecutracker.ecu.comm.ELM.toyota;

import com.bravotix.ecutracker.ecu.comm.ELM.ELMProtocolHandler;
import com.bravotix.ecutracker.ecu.param.OneParamMetaParameter;
import com.bravotix.ecutracker.ecu.param.ParameterRegistry;

/**
 * Holds no fields or state of its own; its only behaviour beyond the superclass is the extra
 * registrations made in addCoreParameters.
 */
public class ToyotaELMProtocolHandler extends ELMProtocolHandler {

    /**
     * Declares throws Exception because the superclass constructor it delegates to may throw; it
     * does no setup of its own.
     */
    public ToyotaELMProtocolHandler() throws Exception {
        super();
    }

    /**
     * Fills the given registry with the handler's extra parameters; the order of the add calls
     * matters only for the last entry, which looks up an earlier one by its name.
     */
    protected void addCoreParameters(ParameterRegistry registry) throws Exception {
        // Runs the base registrations first, so the registry already holds the superclass
        // parameters before these are appended; without this call only the entries below would be
        // added by this override.
        super.addCoreParameters(registry);

        // Passes the result of get(0) straight through as a double, with no scale or offset, so a
        // raw 127 reads as 127.0; the single-index entries that follow use the same pattern unless
        // they show arithmetic.
        registry.add(new GeneratedParameter("toyota.PID_A1", 0xA1) {
            public double getValue() {
                return get(0);
            }
        });
        // A1, A2, A3, A8, A9, AA, AC and B1 each register exactly one entry reading index 0, so
        // each of these names maps to a single derivation.
        registry.add(new GeneratedParameter("toyota.PID_A2", 0xA2) {
            public double getValue() {
                return get(0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_A3", 0xA3) {
            public double getValue() {
                return get(0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_A8", 0xA8) {
            public double getValue() {
                return get(0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_A9", 0xA9) {
            public double getValue() {
                return get(0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_AA", 0xAA) {
            public double getValue() {
                return get(0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_AC", 0xAC) {
            public double getValue() {
                return get(0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_B1", 0xB1) {
            public double getValue() {
                return get(0);
            }
        });
        // Six entries share the name toyota.PID_B2 and PID 0xB2, reading indices 0 to 5 in turn;
        // the name string alone does not tell them apart, only the index used in getValue does.
        registry.add(new GeneratedParameter("toyota.PID_B2", 0xB2) {
            public double getValue() {
                return get(0);
            }
        });
        // Same name and PID as the entry above but reads index 1; a change to one of these entries
        // does not affect the others.
        registry.add(new GeneratedParameter("toyota.PID_B2", 0xB2) {
            public double getValue() {
                return get(1);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_B2", 0xB2) {
            public double getValue() {
                return get(2);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_B2", 0xB2) {
            public double getValue() {
                return get(3);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_B2", 0xB2) {
            public double getValue() {
                return get(4);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_B2", 0xB2) {
            public double getValue() {
                return get(5);
            }
        });
        // The first six B3 entries call get_bit with index 0 and bit arguments 1 through 6; no B3
        // entry passes bit 0 or bit 7 for that index.
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get_bit(0, 1); }
        });
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get_bit(0, 2); }
        });
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get_bit(0, 3); }
        });
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get_bit(0, 4); }
        });
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get_bit(0, 5); }
        });
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get_bit(0, 6); }
        });
        // After the bit entries, B3 switches to whole values at indices 2 to 5; index 1 is not
        // read by any B3 entry.
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get(2); }
        });
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get(3); }
        });
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get(4); }
        });
        registry.add(new GeneratedParameter("toyota.PID_B3", 0xB3) {
            public double getValue() { return get(5); }
        });
        // Subtracts a fixed offset of 40, so a raw 0 gives -40.0 and a raw 100 gives 60.0; any raw
        // value below 40 yields a negative result.
        registry.add(new GeneratedParameter("toyota.ATFTemp", 0xB4) {
            public double getValue() {
                return get(0) - 40.0;
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_C3", 0xC3) {
            public double getValue() {
                return get(0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_D1", 0xD1) {
            public double getValue() {
                return get(0);
            }
        });
        // Multiplies by 2.5, so a raw 40 gives 100.0 and a raw 7 gives 17.5.
        registry.add(new GeneratedParameter("toyota.PID_DA", 0xDA) {
            public double getValue() {
                return get(0) * 2.5;
            }
        });
        // Reads index 2 here and index 4 in the next entry with the same 2.5 factor; the odd
        // indices in between are not read by any DA entry.
        registry.add(new GeneratedParameter("toyota.PID_DA", 0xDA) {
            public double getValue() {
                return get(2) * 2.5;
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_DA", 0xDA) {
            public double getValue() {
                return get(4) * 2.5;
            }
        });
        // E1, E2, E7, EC and ED each register one unscaled reading of index 0.
        registry.add(new GeneratedParameter("toyota.PID_E1", 0xE1) {
            public double getValue() {
                return get(0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_E2", 0xE2) {
            public double getValue() {
                return get(0);
            }
        });
        // The factor works out to 816 / 255 = 3.2 per unit, so a raw 128 gives 409.6 and a raw 255
        // gives 816.0; the 255.0 divisor keeps the division in floating point.
        registry.add(new GeneratedParameter("toyota.FuelPressure", 0xE3) {
            public double getValue() {
                return (get(0) * 816.0) / 255.0;
            }
        });
        registry.add(new GeneratedParameter("toyota.InjectorPulseWidth", 0xE4) {
            // 32.6 is a double literal, so 32.6 / 255 is computed in floating point as about
            // 0.1278 per unit instead of collapsing to zero under integer division.
            public double getValue() {
                // 255 gives 32.6 and 100 gives about 12.78.
                return get(0) * (32.6 / 255);
            }
        });
        registry.add(new GeneratedParameter("toyota.IdleDutyCycle", 0xE6) {
            // The per-unit factor 99.4 / 255 is about 0.3898; as with the pulse-width entry, the
            // double literal keeps this division out of integer arithmetic.
            public double getValue() {
                // 255 gives 99.4 and 128 gives about 49.89.
                return get(0) * (99.4 / 255);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_E7", 0xE7) {
            public double getValue() {
                return get(0);
            }
        });
        // Twelve E8 entries read single bits: bits 1 to 7 of index 0, bits 0 and 1 of index 1, and
        // bits 0, 6 and 7 of index 2.
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(0, 1); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(0, 2); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(0, 3); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(0, 4); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(0, 5); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(0, 6); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(0, 7); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            // Moves from index 0 to index 1 for the bit argument 0; the next entry uses bit 1 of
            // that same index.
            public double getValue() { return get_bit(1, 0); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(1, 1); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            // Index 2 contributes only bits 0, 6 and 7, read here and in the two entries after it.
            public double getValue() { return get_bit(2, 0); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(2, 6); }
        });
        registry.add(new GeneratedParameter("toyota.PID_E8", 0xE8) {
            public double getValue() { return get_bit(2, 7); }
        });
        registry.add(new GeneratedParameter("toyota.PID_EC", 0xEC) {
            public double getValue() {
                return get(0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_ED", 0xED) {
            public double getValue() {
                return get(0);
            }
        });
        // The EF entries read scattered indices in four groups: 1 to 8, 17 to 24, 33, 34 and 36 to
        // 40, and 49 to 56, thirty-one entries in all; index 0, 35 and the ranges between groups
        // are not read.
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(1);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(2);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(3);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(4);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(5);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(6);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(7);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(8);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                // Starts the second EF group at index 17, leaving 9 to 16 unread.
                return get(17);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(18);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(19);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(20);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(21);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(22);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(23);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(24);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                // Starts the third EF group; index 35 is skipped between this pair and the run
                // that begins at 36.
                return get(33);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(34);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(36);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(37);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(38);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(39);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(40);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                // Starts the last EF group, running to index 56, the highest index any entry here
                // passes to get.
                return get(49);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(50);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(51);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(52);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(53);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(54);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(55);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_EF", 0xEF) {
            public double getValue() {
                return get(56);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F7", 0xF7) {
            public double getValue() {
                return get(0);
            }
        });
        // Returns the raw number at index 0; no mapping from that number to any label is applied
        // here.
        registry.add(new GeneratedParameter("toyota.ShiftPosition", 0xF8) {
            public double getValue() {
                return get(0);
            }
        });
        // Fourteen F9 entries read all eight bits of index 0, then bits 0 and 2 to 6 of index 1,
        // leaving bits 1 and 7 of index 1 unread.
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(0, 0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(0, 1);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(0, 2);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(0, 3);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(0, 4);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(0, 5);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(0, 6);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(0, 7);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(1, 0);
            }
        });
        // Jumps from bit 0 to bit 2 of index 1; no F9 entry reads bit 1 of that index.
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(1, 2);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(1, 3);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(1, 4);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(1, 5);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_F9", 0xF9) {
            public double getValue() {
                return get_bit(1, 6);
            }
        });
        // Seven FB entries cover bits 0 to 6 of index 0; no FB entry reads bit 7.
        registry.add(new GeneratedParameter("toyota.PID_FB", 0xFB) {
            public double getValue() {
                return get_bit(0, 0);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_FB", 0xFB) {
            public double getValue() {
                return get_bit(0, 1);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_FB", 0xFB) {
            public double getValue() {
                return get_bit(0, 2);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_FB", 0xFB) {
            public double getValue() {
                return get_bit(0, 3);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_FB", 0xFB) {
            public double getValue() {
                return get_bit(0, 4);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_FB", 0xFB) {
            public double getValue() {
                return get_bit(0, 5);
            }
        });
        registry.add(new GeneratedParameter("toyota.PID_FB", 0xFB) {
            public double getValue() {
                return get_bit(0, 6);
            }
        });

        // Wraps an existing parameter instead of reading data of its own; registry.get runs when
        // this line executes, so the InjectorPulseWidth entry must already be registered, and
        // moving this block above that add or renaming that entry changes what is passed in.
        registry.add(new OneParamMetaParameter("INJECTOR_PULSE_WIDTH_MS", registry.get("toyota.InjectorPulseWidth")) {
            public double getValue() {
                // Returns p1_.getValue() with no further conversion, so this entry adds no scaling
                // or offset of its own.
                return p1_.getValue();
            }
        });
    }

}
