/*
 * Stand-in for the Nokia UI device API (com.nokia.mid.ui.DeviceControl), which the emulated phone
 * does not have. Only the call the project makes; it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /** Would set the brightness of a display light; the emulated phone has none to set. */
    public static void setLights(int num, int level) {
    }
}
