/*
 * Starts the dashboard MIDlet once and drives it through its screens by keys, taps and commands,
 * reading its state by reflection. Tests run in name order and share the one MIDlet: t1 connects
 * and disconnects the Simulated profile with COM1 stored, t2 and t3 put back page 0 and the first
 * colour model for the next test, t4 switches to the Subaru SSM profile, and t9 runs last because
 * it ends the MIDlet.
 */
package com.bravotix.ecutracker;

import static com.bravotix.ecutracker.Dashboard.renderer;
import static com.bravotix.ecutracker.Dashboard.status;
import static com.bravotix.ecutracker.Emulator.call;
import static com.bravotix.ecutracker.Emulator.command;
import static com.bravotix.ecutracker.Emulator.current;
import static com.bravotix.ecutracker.Emulator.display;
import static com.bravotix.ecutracker.Emulator.field;
import static com.bravotix.ecutracker.Emulator.key;
import static com.bravotix.ecutracker.Emulator.waitFor;
import static com.bravotix.ecutracker.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bravotix.util.Convert;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dashboard MIDlet on its built-in config, driven through its screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DashboardTest {
    static Object midlet;

    @BeforeClass
    public static void startToGauges() throws Exception {
        midlet = Dashboard.start();
    }

    /**
     * Paints the current screen onto an off-screen 240x320 image; screens note where they drew
     * things, which the page bar's tap handling relies on.
     */
    static void paint() {
        display().paint(Image.createImage(240, 320).getGraphics());
    }

    /** The gauges of a page of the shown profile */
    static java.util.List<Object> gauges(int page) throws Exception {
        // Walks the page's rows and each row's gauges in order, so index 0 is the first gauge of
        // the first row.
        java.util.List<Object> all = new java.util.ArrayList<>();
        Object p = call(field(renderer(), "profile_"), "getPage", page);
        for (int r = 0; r < (Integer) call(p, "getRowCount"); r++) {
            Object row = call(p, "getRow", r);
            for (int i = 0; i < (Integer) call(row, "getGaugeCount"); i++) {
                all.add(call(row, "getGauge", i));
            }
        }
        return all;
    }

    @Test
    public void t1StartsOnTheSimulatedProfileAndItsValuesReachTheGauges() throws Exception {
        // menu(0) opens the menu, moves to the top and fires; with no port chosen the status must
        // still read Disconnected a second later.
        Dashboard.menu(0);                // Connect with no port chosen does nothing
        Thread.sleep(1000);
        assertEquals("Disconnected", status());
        Dashboard.settings();
        Dashboard.choosePort("COM1");     // the simulated handler ignores the port
        command("Back");
        waitForScreen("GaugeCanvas", 10000);

        // The built-in config starts on the Simulated profile, with three pages.
        assertEquals("Simulated", call(field(renderer(), "profile_"), "getName"));
        assertEquals(3, call(call(renderer(), "getPageBar"), "getPageCount"));
        assertEquals("Disconnected", status());
        Object rpm = call(gauges(0).get(0), "getECUParameter");
        assertEquals("RPM", call(rpm, "getName"));

        key(Canvas.FIRE);                 // menu, Connect selected
        assertTrue((Boolean) field(current(), "menuActive_"));
        // Fires Connect; the wait needs both a status starting with "[" and an RPM reading with a
        // non-zero time stamp.
        key(Canvas.FIRE);
        waitFor(() -> status().startsWith("[") && (Long) call(rpm, "getTimeStamp") > 0, 15000);
        paint();

        key(Canvas.FIRE);                 // menu, Disconnect
        // The menu opens with Connect selected, so one DOWN reaches Disconnect.
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertFalse((Boolean) field(current(), "menuActive_"));
        waitFor(() -> status().equals("Disconnected"), 5000);
        // With no readings after disconnecting, the RPM time stamp stays the same over 600 ms.
        long stamp = (Long) call(rpm, "getTimeStamp");
        Thread.sleep(600);
        assertEquals(stamp, call(rpm, "getTimeStamp"));
    }

    @Test
    public void t2PageAndColourKeys() throws Exception {
        Object renderer = renderer();
        // RIGHT and LEFT move one page and stop at the ends: two RIGHTs from page 1 stay on page
        // 2, three LEFTs from there stay on page 0.
        key(Canvas.RIGHT);
        assertEquals(1, call(renderer, "getActivePage"));
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);                // past the last page
        assertEquals(2, call(renderer, "getActivePage"));
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        key(Canvas.LEFT);                 // before the first page
        assertEquals(0, call(renderer, "getActivePage"));

        paint();                          // the page bar knows where it is drawn
        // A tap near the top right corner picks the last page and a tap at the left edge the
        // first, without a new renderer.
        Emulator.tap(((Canvas) current()).getWidth() - 2, 2);
        assertEquals(2, call(renderer, "getActivePage"));
        assertSame(renderer, renderer());
        Emulator.tap(0, 2);
        assertEquals(0, call(renderer, "getActivePage"));

        Object bar = call(renderer, "getPageBar");   // six pages: the bar shows 3 to 6
        call(bar, "setPageCount", 6);
        call(bar, "setActivePage", 5);
        paint();
        int width = ((Canvas) current()).getWidth();
        // With pages 3 to 6 shown, x = 1 lands on index 2 and x = width/4 + 1 on index 3, so each
        // shown page takes a quarter of the width; on a 240 pixel canvas, x = 61 is the second
        // slot.
        assertEquals(2, call(bar, "getPageIndex", 1, 2));
        assertEquals(3, call(bar, "getPageIndex", width / 4 + 1, 2));
        // Puts back three pages and page 0 for the tests after this one.
        call(bar, "setPageCount", 3);
        call(renderer, "setActivePage", 0);

        Object first = field(current(), "colorModel_");
        // DOWN moves to the next colour model and UP to the previous, neither wrapping: two DOWNs
        // reach Blue, a third stays there, UP gives Night, and two more UPs end on the first
        // model.
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals("Blue", call(field(current(), "colorModel_"), "getName"));
        key(Canvas.DOWN);                 // no wrap
        assertEquals("Blue", call(field(current(), "colorModel_"), "getName"));
        paint();
        key(Canvas.UP);
        assertEquals("Night", call(field(current(), "colorModel_"), "getName"));
        key(Canvas.UP);
        key(Canvas.UP);
        assertSame(first, field(current(), "colorModel_"));
    }

    @Test
    public void t3OnlyTheShownPageAsksForValues() throws Exception {
        Object renderer = renderer();
        for (int page = 0; page < 3; page++) {
            // Choosing a page makes exactly that page's gauges ready to receive values, checked
            // for every page against every page.
            call(renderer, "setActivePage", page);
            for (int p = 0; p < 3; p++) {
                for (Object gauge : gauges(p)) {
                    assertEquals(p == page, call(gauge, "isReadyToReceiveValues"));
                }
            }
        }
        call(renderer, "setActivePage", 0);
    }

    @Test
    public void t4SettingsListChoosesTheActiveProfile() throws Exception {
        Emulator.press(Canvas.KEY_NUM1);
        List list = (List) waitForScreen("MainControlForm", 5000);
        // Four profile entries; the active first one has CHECK_MARK and the second
        // BLANK_CHECK_MARK, read from the form's own class so the images compare as the same
        // objects.
        assertEquals(4, list.size());
        assertEquals(0, list.getSelectedIndex());
        Class form = current().getClass();
        assertSame(form.getField("CHECK_MARK").get(null), list.getImage(0));
        assertSame(form.getField("BLANK_CHECK_MARK").get(null), list.getImage(1));

        // About shows the splash form, and key 5 returns to the list.
        command("About");
        waitForScreen("SplashForm", 5000);
        Emulator.press(Canvas.KEY_NUM5);
        list = (List) waitForScreen("MainControlForm", 5000);

        Emulator.select("Subaru SSM");
        waitForScreen("GaugeCanvas", 10000);
        assertEquals("Subaru SSM", call(field(renderer(), "profile_"), "getName"));

        Emulator.press(Canvas.KEY_NUM1);
        list = (List) waitForScreen("MainControlForm", 5000);
        // Subaru SSM, the fourth entry, is now the checked choice.
        assertEquals(3, list.getSelectedIndex());
        Object before = renderer();
        command("Back");
        waitForScreen("GaugeCanvas", 10000);
        // Going back builds a new renderer, still on the chosen profile.
        assertNotSame(before, renderer());
        assertEquals("Subaru SSM", call(field(renderer(), "profile_"), "getName"));
    }

    @Test
    public void t5DigitalValuesKeepTheirDigits() throws Exception {
        // Convert.toString keeps the asked number of digits after the point and gives plain
        // decimals for both small and large values.
        assertEquals("0.29", Convert.toString(0.29, 2));
        assertEquals("12345678.5", Convert.toString(12345678.5, 1));
        assertEquals("0.0005", Convert.toString(0.0005, 4));
    }

    @Test
    public void t9ExitEndsTheMidlet() throws Exception {
        Emulator.press(Canvas.KEY_NUM1);
        waitForScreen("MainControlForm", 5000);
        command("Exit");
        // The MIDlet has ended once the emulator no longer holds a context for it.
        waitFor(() -> org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null, 5000);
    }
}
