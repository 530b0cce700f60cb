package com.bravotix.ecutracker;

import static com.bravotix.ecutracker.Dashboard.connect;
import static com.bravotix.ecutracker.Dashboard.disconnect;
import static com.bravotix.ecutracker.Dashboard.handler;
import static com.bravotix.ecutracker.Dashboard.menu;
import static com.bravotix.ecutracker.Dashboard.parameter;
import static com.bravotix.ecutracker.Dashboard.settings;
import static com.bravotix.ecutracker.Dashboard.status;
import static com.bravotix.ecutracker.Dashboard.store;
import static com.bravotix.ecutracker.Dashboard.value;
import static com.bravotix.ecutracker.Emulator.call;
import static com.bravotix.ecutracker.Emulator.command;
import static com.bravotix.ecutracker.Emulator.field;
import static com.bravotix.ecutracker.Emulator.waitFor;
import static com.bravotix.ecutracker.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.bravotix.ecutracker.ecu.param.MPGToLPKMetaParam;
import com.bravotix.ecutracker.ecu.param.StaticParameter;

import stubs.car.CarSimulator;
import stubs.car.Engine;
import stubs.car.SsmEcu;

/**
 * The ELM, Toyota and SSM handlers through the dashboard, its port list and the host's Connector,
 * against the car stand-in on serial ports COM1 (ELM327) and COM2 (SSM ECU), and against faulty
 * adapters on COM3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarProtocolsTest {
    static Object midlet;
    /**
     * Commands the fake ELM on COM3 received; filled on the device thread and polled from the test
     * thread, hence a concurrent list.
     */
    static final List<String> fakeLines = new CopyOnWriteArrayList<>();

    interface Device {
        void serve(InputStream in, OutputStream out) throws IOException;
    }

    /** A serial port on COM3 behind which the device runs, a connection at a time */
    static void onCom3(Device device) throws IOException {
        // Port 0 takes a free port on the loopback interface; COM3 is pointed at it, replacing
        // whatever device an earlier call set up.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        System.setProperty("comm.COM3", "localhost:" + server.getLocalPort());
        // Accepts one connection only and serves it until the device returns or the socket fails;
        // a later open of COM3 is not served by this thread.
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                device.serve(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // closed
            }
        });
        // Daemon, so a device still blocked in accept or read does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @BeforeClass
    public static void startCarAndDashboard() throws Exception {
        CarSimulator car = new CarSimulator();
        // listen(0, ...) returns the port chosen for each protocol, and these become the addresses
        // behind COM1 and COM2.
        System.setProperty("comm.COM1", "localhost:" + car.listen(0, "ELM327"));
        System.setProperty("comm.COM2", "localhost:" + car.listen(0, "SSM"));
        // Three ports, the list size t1 checks.
        System.setProperty("microedition.commports", "COM1,COM2,COM3");
        midlet = Dashboard.start();
    }

    static void choosePort(String port) throws Exception {
        settings();
        Dashboard.choosePort(port);
    }

    @Test
    public void t1ComPortListStoresTheChoice() throws Exception {
        choosePort("COM1");
        // The choice is stored as a comm: URL of the port name.
        assertEquals("comm:COM1", call(store(), "getCommPort"));
        command("COM port");
        javax.microedition.lcdui.List ports = (javax.microedition.lcdui.List) waitForScreen("SelectComPortForm", 5000);
        assertEquals(3, ports.size());
        assertEquals(0, ports.getSelectedIndex());
        // MainControlForm is loaded through the MIDlet's class loader, so its CHECK_MARK is the
        // very image object the list holds; the test's own loader would give a different class.
        Class form = midlet.getClass().getClassLoader().loadClass("com.bravotix.ecutracker.MainControlForm");
        assertSame(form.getField("CHECK_MARK").get(null), ports.getImage(0));
        // Moving the selection and then cancelling must leave the stored port unchanged.
        ports.setSelectedIndex(1, true);
        command("Cancel");
        waitForScreen("MainControlForm", 5000);
        assertEquals("comm:COM1", call(store(), "getCommPort"));
    }

    @Test
    public void t2ElmShowsTheEngine() throws Exception {
        connect("ELM OBD-II");
        // Waits for a running engine: RPM above 700 and a coolant reading of at least 20.
        waitFor(() -> value("RPM") > 700 && value("COOLANT_TEMP_C") >= 20, 20000);
        waitFor(() -> status().startsWith("["), 5000);
        assertTrue(value("RPM") < 4500);
        // KPH times 0.621 gives MPH within 1, e.g. 100 km/h to about 62.1 mph.
        assertEquals(value("KPH") * 0.621, value("MPH"), 1);
        disconnect();

        // Feeds a reply straight to the parameter after disconnecting, so no live reading
        // overwrites it; the 8 bytes are the whole text "41 0B 64", whose last byte 64 hex is 100,
        // and 100 kPa is about 14.5 psi and 29.53 inHg.
        call(parameter("MAP_KPA"), "extractResponseBytes", "41 0B 64".getBytes(), 0, 8);
        assertEquals(100, value("MAP_KPA"), 0);
        assertEquals(14.5, value("MAP_PSI"), 0.01);
        assertEquals(29.53, value("MAP_INHG"), 0.01);
        // 30 mpg is about 235.2 / 30 = 7.84 L/100km.
        assertEquals(7.84, new MPGToLPKMetaParam("L/100km", new StaticParameter(30)).getValue(), 0.02);
    }

    @Test
    public void t3ToyotaAddsItsPids() throws Exception {
        // Still on COM1 from t1; settings() leaves the gauges so the profile can be chosen.
        settings();
        connect("Toyota ELM");
        waitFor(() -> value("INJECTOR_PULSE_WIDTH_MS") > 1.9 && value("RPM") > 700, 20000);
        assertTrue(value("INJECTOR_PULSE_WIDTH_MS") < 10.5);
        disconnect();
    }

    @Test
    public void t4SsmReadsTheEcuAddresses() throws Exception {
        // Switches to COM2, the SSM listener, before choosing the SSM profile.
        choosePort("COM2");
        connect("Subaru SSM");
        waitFor(() -> value("RPM") > 700 && value("LOAD") > 19, 20000);
        // The O2 values are waited for only after turning to the page that shows them.
        Emulator.key(Canvas.RIGHT);
        waitFor(() -> value("FRONT_O2V_2") > 0.04 && value("REAR_O2V_1") > 0.5, 10000);
        assertTrue(value("REAR_O2V_1") < 0.7);
        Emulator.key(Canvas.RIGHT);
        waitFor(() -> value("LAMBDA1") > 0.9, 10000);
        // AF1_GAS is LAMBDA1 scaled by 14.7, e.g. lambda 1.0 gives 14.7.
        assertEquals(value("LAMBDA1") * 14.7, value("AF1_GAS"), 0.01);
        // Back to the first page, where the following tests expect to start.
        Emulator.key(Canvas.LEFT);
        Emulator.key(Canvas.LEFT);
        assertNotSame(parameter("REAR_O2V_1"), parameter("FRONT_O2V_2"));
        assertEquals("x162x16x17x60x66x88x84x7", field(handler(), "ecuId_"));
        disconnect();
    }

    @Test
    public void t5ElmErrorReplyEndsTheInit() throws Exception {
        // Fake ELM: gathers bytes up to each carriage return, logs the command, and answers ATZ
        // with a version line, any other AT command with OK and everything else with an error,
        // each reply followed by the prompt.
        onCom3((in, out) -> {
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != -1;) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String cmd = line.toString();
                fakeLines.add(cmd);
                line.setLength(0);
                String reply = cmd.equals("ATZ") ? "ELM327 v1.5" : cmd.startsWith("AT") ? "OK" : "UNABLE TO CONNECT";
                out.write((reply + "\r\r>").getBytes());
                out.flush();
            }
        });
        choosePort("COM3");
        connect("ELM OBD-II");
        // 010C is not an AT command, so it got the error reply; the handler must then give up and
        // leave RPM at zero.
        waitFor(() -> fakeLines.contains("010C"), 10000);
        waitFor(() -> status().equals("Disconnected"), 10000);
        assertFalse((Boolean) call(handler(), "getConnect"));
        assertEquals(0.0, value("RPM"), 0);
    }

    @Test
    public void t6SsmRetriesBadChecksumsThenGivesUp() throws Exception {
        // A one-element array, so the device lambdas can update the count.
        final int[] replies = { 0 };
        final int badReads = 2;               // the first read's first two answers are bad
        // Only answers passed to write(byte[]) with 0x10 at index 2 and 0xE8 at index 4 are
        // touched; the first two of them get their last byte raised by one.
        onCom3((in, out) -> new SsmEcu(new Engine()).serve(in, new FilterOutputStream(out) {
            public void write(byte[] b) throws IOException {
                if (b[2] == 0x10 && b[4 + 0] == (byte) 0xE8 && replies[0]++ < badReads) {
                    b[b.length - 1]++;
                }
                out.write(b);
            }
        }));
        settings();
        connect("Subaru SSM");
        waitFor(() -> value("RPM") > 700, 20000);
        // More than two matching answers means good ones followed the two bad ones, and RPM above
        // 700 shows a reading got through.
        assertTrue(replies[0] > badReads);
        disconnect();

        // Starting at -1000, the final value minus -1000 is the number of altered answers the
        // second device sent.
        replies[0] = -1000;                    // every answer bad from now on
        onCom3((in, out) -> new SsmEcu(new Engine()).serve(in, new FilterOutputStream(out) {
            public void write(byte[] b) throws IOException {
                if (b[2] == 0x10 && b[4] == (byte) 0xE8) {
                    b[b.length - 1]++;
                    replies[0]++;
                }
                out.write(b);
            }
        }));
        // Reconnects from the gauge menu with COM3 still stored, now bound to the second device.
        menu(0);
        waitFor(() -> status().startsWith("Error"), 20000);
        // Exactly three bad answers reach the handler before the status shows an error.
        assertEquals(-1000 + 3, replies[0]);
        assertFalse((Boolean) call(handler(), "getConnect"));
    }

    @Test
    public void t7NoAdapterLeavesItDisconnected() throws Exception {
        // Port 1 on localhost, where the test expects no adapter to answer.
        System.setProperty("comm.COM3", "localhost:1");
        settings();
        connect("ELM OBD-II");
        waitFor(() -> !(Boolean) call(handler(), "getConnect"), 10000);
        // Rebinds COM3 to the car's ELM327 address, so the same stored port now connects.
        System.setProperty("comm.COM3", System.getProperty("comm.COM1"));
        menu(0);
        waitFor(() -> value("RPM") > 700, 20000);

        // With auto connect on, Connect starts a reconnect helper; a second Connect must replace
        // it with a new one and leave the first inactive.
        call(call(midlet, "getDeviceConfig"), "setAutoConnect", true);
        menu(0);                               // Connect again: one reconnect helper runs
        Object helper = field(midlet, "autoConnectHelper_");
        menu(0);
        assertNotSame(helper, field(midlet, "autoConnectHelper_"));
        assertFalse((Boolean) field(helper, "active"));
        disconnect();
    }
}
