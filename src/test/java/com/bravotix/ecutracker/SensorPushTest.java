/*
 * Checks that values tracked while connected reach the push service. Once for the class, it starts
 * the service accepting token t0ken, points COM1 at a simulated ELM327, and starts the dashboard
 * on that port; both tests share the dashboard and the service's accepted list. Name order fixes
 * the run order: t1 saves the token and site that t2's pushes need.
 */
package com.bravotix.ecutracker;

import static com.bravotix.ecutracker.Dashboard.connect;
import static com.bravotix.ecutracker.Dashboard.disconnect;
import static com.bravotix.ecutracker.Dashboard.menu;
import static com.bravotix.ecutracker.Dashboard.settings;
import static com.bravotix.ecutracker.Dashboard.store;
import static com.bravotix.ecutracker.Emulator.call;
import static com.bravotix.ecutracker.Emulator.command;
import static com.bravotix.ecutracker.Emulator.field;
import static com.bravotix.ecutracker.Emulator.waitFor;
import static com.bravotix.ecutracker.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.car.CarSimulator;
import stubs.web.PushService;

/**
 * Recording the tracked values while connected and pushing them to the push service stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SensorPushTest {
    static PushService service = new PushService();
    /**
     * The loopback port the service picked for itself, since start was given 0; t1 builds the push
     * site from it.
     */
    static int port;

    @BeforeClass
    public static void startServiceCarAndDashboard() throws Exception {
        port = service.start(0, Arrays.asList("t0ken"));
        System.setProperty("comm.COM1", "localhost:" + new CarSimulator().listen(0, "ELM327"));
        Dashboard.start();
        settings();
        Dashboard.choosePort("COM1");
    }

    static Form options() throws Exception {
        command("Sensor options");
        return (Form) waitForScreen("SensorPushOptionsForm", 5000);
    }

    static void save(String token, String site) throws Exception {
        Form form = options();
        ((TextField) form.get(0)).setString(token);
        ((TextField) form.get(1)).setString(site);
        command("Save");
        waitForScreen("MainControlForm", 10000);
    }

    /**
     * Each item of the current screen must be a StringItem, or the cast throws.
     */
    static String statusLog() throws Exception {
        Form form = (Form) Emulator.current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Counts lines starting "t0ken,NAME,"; the trailing comma keeps "t0ken,RPMX,..." out of RPM's
     * count.
     */
    static int acceptedOf(String name) {
        int n = 0;
        synchronized (service.accepted) {
            for (String v : service.accepted) {
                n += v.startsWith("t0ken," + name + ",") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void t1OptionsAreSavedOrCancelled() throws Exception {
        Form form = options();
        assertEquals("eventrelay.example/events/push", ((TextField) form.get(1)).getString());
        command("Cancel");
        waitForScreen("MainControlForm", 5000);
        // The site is this service's loopback address, so t2's pushes reach it.
        save("t0ken", "localhost:" + port + "/events/push");
        assertEquals("t0ken", call(store(), "getPushToken"));
        form = options();
        assertEquals("t0ken", ((TextField) form.get(0)).getString());
        assertEquals("localhost:" + port + "/events/push", ((TextField) form.get(1)).getString());
        ((TextField) form.get(0)).setString("other");
        command("Cancel");
        waitForScreen("MainControlForm", 5000);
        assertEquals("t0ken", call(store(), "getPushToken"));
    }

    @Test
    public void t2RecordedValuesReachTheService() throws Exception {
        connect("ELM OBD-II");
        // These arrive before any Forced push, so pushing starts on its own once connected.
        waitFor(() -> acceptedOf("RPM") >= 2 && acceptedOf("KPH") >= 1 && acceptedOf("MAF") >= 1, 20000);
        menu(3);
        waitForScreen("SensorPushStatusForm", 5000);
        assertTrue(statusLog().contains("Pushing"));
        // Waits for rs to hold records, so the forced push below has some to send.
        Object rs = field(call(Dashboard.midlet, "getSensorCollector"), "rs");
        waitFor(() -> (Integer) call(rs, "getNumRecords") > 0, 3000);
        // The size taken before Forced push tells a new upload from earlier ones; it must grow
        // within 2 s.
        int before = service.accepted.size();
        command("Forced push");
        waitFor(() -> service.accepted.size() > before, 2000);
        waitFor(() -> {
            command("Refresh");
            return statusLog().contains("Site accepted");
        }, 5000);
        command("Close");
        waitForScreen("GaugeCanvas", 5000);

        disconnect();
        // Needing two RPM lines beyond this count, not one, shows recording resumed after
        // reconnecting rather than a single late upload from the first connection.
        int rpm = acceptedOf("RPM");
        menu(0);                          // connected again, recording again
        waitFor(() -> acceptedOf("RPM") > rpm + 1, 20000);
        disconnect();
    }
}
