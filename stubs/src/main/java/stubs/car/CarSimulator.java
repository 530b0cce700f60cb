/*
 * Stand-in for the car and its adapters, a program started beside the suite: one simulated running
 * engine behind an ELM327 on a TCP port (serial port COM1 of the phone, through the comm:
 * stand-in), a Subaru SSM ECU on another (COM2), and, with -Dcar.bluetooth=true, the ELM327 as a
 * discoverable Bluetooth serial-port device on BlueCove's emulated stack, whose registry it starts.
 *
 * Properties: car.elm.port (35327), car.ssm.port (35328), car.bluetooth (false),
 * car.bluetooth.registry (8090).
 */
package stubs.car;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CarSimulator {
    public static final String BT_SERVICE_URL =
            "btspp://localhost:0000110100001000800000805F9B34FB;name=OBDII;authenticate=false;encrypt=false";

    interface Device {
        void serve(java.io.InputStream in, java.io.OutputStream out) throws IOException;
    }

    private final Engine engine = new Engine();

    public static void main(String[] args) throws Exception {
        CarSimulator car = new CarSimulator();
        int elm = car.listen(Integer.getInteger("car.elm.port", 35327), "ELM327");
        int ssm = car.listen(Integer.getInteger("car.ssm.port", 35328), "SSM");
        System.out.println("Car: ELM327 on localhost:" + elm + ", SSM ECU on localhost:" + ssm);
        if (Boolean.getBoolean("car.bluetooth")) {
            car.bluetooth(System.getProperty("car.bluetooth.registry", "8090"));
        }
    }

    /** Serves the device on a loopback port (0 picks one) and returns the port. */
    public int listen(int port, String kind) throws IOException {
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        final boolean isElm = kind.equals("ELM327");
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    Device d = isElm ? new Elm327(engine)::serve : new SsmEcu(engine)::serve;
                    handle(d, s.getInputStream(), s.getOutputStream(), s, kind);
                } catch (IOException e) {
                    return;
                }
            }
        }, kind);
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    private static void handle(Device d, java.io.InputStream in, java.io.OutputStream out,
                               java.io.Closeable c, String kind) {
        Thread t = new Thread(() -> {
            System.out.println("Car: " + kind + " connected");
            try {
                d.serve(in, out);
            } catch (IOException e) {
                // the phone closed the port
            } finally {
                try {
                    c.close();
                } catch (IOException e) {
                    // closed already
                }
                System.out.println("Car: " + kind + " disconnected");
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Starts the emulated stack's registry and offers the ELM327 as a serial-port service. */
    public void bluetooth(String registryPort) throws Exception {
        com.intel.bluetooth.rmi.Server.start(registryPort);
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", registryPort);
        javax.bluetooth.LocalDevice local = javax.bluetooth.LocalDevice.getLocalDevice();
        local.setDiscoverable(javax.bluetooth.DiscoveryAgent.GIAC);
        final javax.microedition.io.StreamConnectionNotifier notifier =
                (javax.microedition.io.StreamConnectionNotifier) com.intel.bluetooth.MicroeditionConnector.open(BT_SERVICE_URL);
        System.out.println("Car: ELM327 on Bluetooth " + local.getBluetoothAddress() + " (" + local.getFriendlyName() + ")");
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    javax.microedition.io.StreamConnection c = notifier.acceptAndOpen();
                    handle(new Elm327(engine)::serve, c.openInputStream(), c.openOutputStream(), c::close, "ELM327 Bluetooth");
                } catch (IOException e) {
                    return;
                }
            }
        }, "bluetooth");
        t.start();
    }
}
