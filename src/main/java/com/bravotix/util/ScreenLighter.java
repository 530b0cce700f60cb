package com.bravotix.util;

/**
 * Keeps the backlight on by reloading the helper class every five seconds; stops at the first
 * failure and logs it.
 */
public class ScreenLighter extends Thread {

    public boolean throwException_ = false;

    @Override
    public void run() {
        try {
            // Check if the DeviceControl class is available
            // NOTE: it may be available but still not usable
            Class.forName("com.nokia.mid.ui.DeviceControl");
            
            // Now, reflection
            while (true) {
                // Loaded reflectively so this class does not link against the device API directly.
                Class.forName("com.bravotix.util.ScreenLighterReflection").newInstance();
                Thread.sleep(5000);
            }
        } catch (Throwable e) {
            Log.error(this, "Screen Lighter Failed or Stopped", e);
            if (throwException_) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }
}
