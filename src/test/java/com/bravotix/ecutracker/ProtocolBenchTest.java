/*
 * Runs the protocol testing MIDlet against the simulated SSM ECU, which the phone reaches through
 * the comm.COM2 property read by the serial-port connection. With no port stored, go/stop only
 * reports it and keeps the screen. Once comm:COM2 is saved in the settings store, go/stop must
 * finish init and show live readings, and another go/stop must disconnect and leave pHandler_
 * null.
 */
package com.bravotix.ecutracker;

import static com.bravotix.ecutracker.Emulator.call;
import static com.bravotix.ecutracker.Emulator.callStatic;
import static com.bravotix.ecutracker.Emulator.command;
import static com.bravotix.ecutracker.Emulator.current;
import static com.bravotix.ecutracker.Emulator.field;
import static com.bravotix.ecutracker.Emulator.waitFor;
import static com.bravotix.ecutracker.Emulator.waitForScreen;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.car.CarSimulator;

/**
 * The protocol test bench: the SSM handler on the stored port, against the car's ECU on COM2.
 */
public class ProtocolBenchTest {

    /**
     * Scans every "name value" line that ends in a newline and keeps the last match, so the newest
     * reading wins; for "RPM 650\nRPM 812.5\n" it gives 812.5. With no match it gives -1, which
     * fails every bound checked below.
     */
    static double lastValue(String text, String name) {
        Matcher m = Pattern.compile(name + " ([0-9.]+)\n").matcher(text);
        double v = -1;
        while (m.find()) {
            v = Double.parseDouble(m.group(1));
        }
        return v;
    }

    @Test
    public void goStopRunsTheSsmHandlerOnTheStoredPort() throws Exception {
        System.setProperty("comm.COM2", "localhost:" + new CarSimulator().listen(0, "SSM"));
        MIDlet midlet = (MIDlet) Emulator.start("com.bravotix.ecutracker.ProtocolTestingMidlet");
        TextBox box = (TextBox) waitForScreen("ProtocolTestingForm", 5000);

        command("go/stop");                  // no port stored yet
        waitFor(() -> box.getString().contains("No port chosen"), 5000);
        assertSame(box, current());
        // Pressing go/stop again after the failed start must still leave pHandler_ null.
        command("go/stop");
        assertNull(field(box, "pHandler_"));

        Object store = callStatic("com.bravotix.ecutracker.config.LocalSettingsStore", "getStore");
        call(store, "setCommPort", "comm:COM2");
        call(store, "save");
        command("go/stop");
        waitFor(() -> box.getString().contains("Init Finished"), 10000);
        waitFor(() -> lastValue(box.getString(), "RPM") > 700 && lastValue(box.getString(), "KPH") >= 0
                && lastValue(box.getString(), "COOLANT_TEMP_C") >= 20, 10000);

        command("go/stop");
        waitFor(() -> box.getString().contains("Protocol Disconnected"), 5000);
        assertNull(field(box, "pHandler_"));
        command("Close");
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
    }
}
