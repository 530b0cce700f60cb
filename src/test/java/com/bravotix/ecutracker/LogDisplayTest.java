/*
 * Drives the log display MIDlet in the emulator. The box starts empty, and two logged entries
 * appear in logged order after Refresh. A hundred more must leave the text under the box's maximum
 * size, led by the "** Log Too Long" marker, and Close must then end the MIDlet.
 */
package com.bravotix.ecutracker;

import static com.bravotix.ecutracker.Emulator.callStatic;
import static com.bravotix.ecutracker.Emulator.command;
import static com.bravotix.ecutracker.Emulator.waitFor;
import static com.bravotix.ecutracker.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LogDisplayTest {

    @Test
    public void showsWhatWasLoggedTrimmedToItsBox() throws Exception {
        MIDlet midlet = (MIDlet) Emulator.start("com.bravotix.ecutracker.ECUTrackerLogDisplayMidlet");
        TextBox box = (TextBox) waitForScreen("DebugForm", 5000);
        assertEquals("", box.getString());

        callStatic("com.bravotix.util.Log", "info", "test", "first entry");
        callStatic("com.bravotix.util.Log", "info", "test", "second entry");
        command("Refresh");
        // indexOf gives -1 for a missing entry, so this one check tests both presence and order.
        int first = box.getString().indexOf("first entry");
        assertTrue(box.getString(), first >= 0 && first < box.getString().indexOf("second entry"));

        // The messages alone total 3690 characters: ten of 36 and ninety of 37.
        for (int i = 0; i < 100; i++) {
            callStatic("com.bravotix.util.Log", "info", "test", "entry " + i + " of a log longer than its box");
        }
        command("Refresh");
        assertTrue(box.size() < box.getMaxSize());
        assertTrue(box.getString().startsWith("** Log Too Long"));

        command("Close");
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
    }
}
