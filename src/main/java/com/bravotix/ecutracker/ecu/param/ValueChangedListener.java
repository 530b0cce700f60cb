/*
 * Change callback; who is the parameter that changed, and the listeners shown read its getValue.
 */
package com.bravotix.ecutracker.ecu.param;

public interface ValueChangedListener {
    void onValueChanged(ECUParameter who);
}
