package com.bravotix.ecutracker;

import static com.bravotix.ecutracker.Emulator.call;
import static com.bravotix.ecutracker.Emulator.command;
import static com.bravotix.ecutracker.Emulator.waitFor;
import static com.bravotix.ecutracker.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Choosing the car's ELM327 from a Bluetooth inquiry, then reading the engine through it. The car
 * runs in its own JVM with the emulated stack's registry, as the start script runs it.
 */
public class BluetoothTest {
    /**
     * Static so the class-level teardown can stop the process the test started.
     */
    static Process car;

    @AfterClass
    public static void stopCar() {
        car.destroy();
    }

    @Test
    public void inquiryChoiceIsTheUrlTheHandlerOpens() throws Exception {
        String registry = "18090";
        // The child runs on this JVM's Java home and class path with port 0 for its ELM and SSM
        // listeners; stderr is merged into stdout so one reader sees every line.
        car = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dcar.bluetooth=true",
                "-Dcar.bluetooth.registry=" + registry, "-Dcar.elm.port=0", "-Dcar.ssm.port=0",
                "stubs.car.CarSimulator").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(car.getInputStream()));
        String address = null;
        for (String line; address == null && (line = out.readLine()) != null;) {
            if (line.startsWith("Car: ELM327 on Bluetooth ")) {
                // Splitting "Car: ELM327 on Bluetooth X" on spaces leaves the address X at index
                // 4; if the output ends first, address stays null.
                address = line.split(" ")[4];
            }
        }
        // Set before the dashboard starts, so its emulated Bluetooth stack reaches the car's
        // registry on the same port the child was given.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", registry);

        Dashboard.start();
        Dashboard.settings();
        command("Bluetooth device");
        List devices = (List) waitForScreen("SelectBTDeviceForm", 5000);
        // The inquiry can take a while; the title changes to the found count when it ends, with
        // one device named after the car's address.
        waitFor(() -> devices.getTitle().startsWith("Devices found"), 30000);
        assertEquals("Devices found (1)", devices.getTitle());
        assertEquals("EmuDevice" + address, devices.getString(0));
        Emulator.select("EmuDevice" + address);
        waitForScreen("MainControlForm", 5000);
        // The choice is stored as a btspp serial URL on channel 1 of that address.
        assertEquals("btspp://" + address + ":1", call(Dashboard.store(), "getCommPort"));

        Dashboard.connect("ELM OBD-II");
        waitFor(() -> Dashboard.value("RPM") > 700, 30000);
        // After connecting, the handler opens the same URL the settings stored.
        assertEquals("btspp://" + address + ":1", call(Dashboard.handler(), "getConnectUrl"));
        Dashboard.disconnect();
    }
}
