/*
 * Sets light 0 to level 100 each time an instance is constructed.
 */
package com.bravotix.util;

import com.nokia.mid.ui.DeviceControl;

public class ScreenLighterReflection extends Thread {

    public ScreenLighterReflection() {
        DeviceControl.setLights(0, 100);
    }
}
