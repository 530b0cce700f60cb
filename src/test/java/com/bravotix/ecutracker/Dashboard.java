package com.bravotix.ecutracker;

import static com.bravotix.ecutracker.Emulator.call;
import static com.bravotix.ecutracker.Emulator.callStatic;
import static com.bravotix.ecutracker.Emulator.command;
import static com.bravotix.ecutracker.Emulator.field;
import static com.bravotix.ecutracker.Emulator.key;
import static com.bravotix.ecutracker.Emulator.press;
import static com.bravotix.ecutracker.Emulator.select;
import static com.bravotix.ecutracker.Emulator.waitFor;
import static com.bravotix.ecutracker.Emulator.waitForScreen;

import javax.microedition.lcdui.Canvas;

/**
 * The dashboard MIDlet as a user works it: its gauge screen, menu and settings list.
 */
public final class Dashboard {
    /**
     * Set by start. Every other method here reads through it.
     */
    static Object midlet;

    private Dashboard() {
    }

    /** Starts the dashboard and waits for its gauges. */
    static Object start() throws Exception {
        midlet = Emulator.start("com.bravotix.ecutracker.ECUTrackerMidlet");
        waitForScreen("GaugeCanvas", 15000);
        return midlet;
    }

    static Object renderer() throws Exception {
        return field(field(midlet, "gaugeScreen_"), "profileRenderer_");
    }

    static String status() throws Exception {
        return (String) call(call(renderer(), "getStatusBar"), "getStatusMessage");
    }

    static Object store() throws Exception {
        return callStatic("com.bravotix.ecutracker.config.LocalSettingsStore", "getStore");
    }

    static Object handler() throws Exception {
        return field(midlet, "protocolHandler_");
    }

    static Object parameter(String name) throws Exception {
        return call(call(handler(), "getParameterRegistry"), "get", name);
    }

    static double value(String name) throws Exception {
        return (Double) call(parameter(name), "getValue");
    }

    /** From the gauges to the settings list */
    static void settings() throws Exception {
        // Key 1 opens the settings list from the gauges.
        press(Canvas.KEY_NUM1);
        waitForScreen("MainControlForm", 5000);
    }

    /** From the settings list, through the COM port list, back to it */
    static void choosePort(String port) throws Exception {
        command("COM port");
        waitForScreen("SelectComPortForm", 5000);
        select(port);
        waitForScreen("MainControlForm", 5000);
    }

    /** From the settings list: chooses the profile, then connects from the gauge menu. */
    static void connect(String profile) throws Exception {
        select(profile);
        // Choosing a profile returns to the gauge screen, where the menu is.
        waitForScreen("GaugeCanvas", 10000);
        menu(0);
    }

    /** Chooses an entry of the gauge screen's menu: 0 Connect, 1 Disconnect, 3 Sensor push status */
    static void menu(int entry) throws Exception {
        // FIRE opens the menu. Four UP presses bring a selection left lower back to the top, so
        // the DOWN count alone picks the entry.
        key(Canvas.FIRE);
        for (int i = 0; i < 4; i++) {
            key(Canvas.UP);
        }
        for (int i = 0; i < entry; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    static void disconnect() throws Exception {
        menu(1);
        // The status bar shows "Disconnected" only once the handler has stopped.
        waitFor(() -> status().equals("Disconnected"), 10000);
    }
}
