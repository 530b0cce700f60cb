/*
 * Derived parameter with no inputs that always reads 0; its default name is "_*_".
 */
package com.bravotix.ecutracker.ecu.param;

public class NullMetaParameter extends MetaParameter {
    public NullMetaParameter() {
        this("_*_");
    }

    public NullMetaParameter(String name) {
        super(name);
    }

    public double getValue() {
        return 0;
    }
}
