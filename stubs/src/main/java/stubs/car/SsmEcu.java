/*
 * Stand-in for a Subaru ECU on the SSM K-line: echoes every byte it is sent, as the line does,
 * answers the 0xBF init with its ECU id and 0xA8 reads with one byte an address from the
 * simulated engine, each reply with a correct checksum. Packets with a bad checksum get no answer.
 */
package stubs.car;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SsmEcu {
    static final byte[] ECU_ID = { (byte) 0xA2, 0x10, 0x11, 0x3C, 0x42, 0x58, 0x54, 0x07 };

    private final Engine engine;

    public SsmEcu(Engine engine) {
        this.engine = engine;
    }

    /** Serves one connection until it closes. */
    public void serve(InputStream input, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(input);
        while (true) {
            int first = in.read();
            if (first == -1) {
                return;
            }
            if (first != 0x80) {
                out.write(first);           // the line echoes noise too
                continue;
            }
            byte[] head = new byte[3];
            in.readFully(head);
            byte[] data = new byte[head[2] & 0xFF];
            in.readFully(data);
            int checksum = in.read();
            byte[] packet = new byte[4 + data.length + 1];
            packet[0] = (byte) 0x80;
            System.arraycopy(head, 0, packet, 1, 3);
            System.arraycopy(data, 0, packet, 4, data.length);
            packet[packet.length - 1] = (byte) checksum;
            out.write(packet);              // echo
            if (head[0] != 0x10 || (byte) checksum != sum(packet, packet.length - 1) || data.length == 0) {
                out.flush();
                continue;
            }
            byte[] reply = answer(data);
            if (reply != null) {
                byte[] rx = new byte[4 + reply.length + 1];
                rx[0] = (byte) 0x80;
                rx[1] = head[1];
                rx[2] = head[0];
                rx[3] = (byte) reply.length;
                System.arraycopy(reply, 0, rx, 4, reply.length);
                rx[rx.length - 1] = sum(rx, rx.length - 1);
                out.write(rx);
            }
            out.flush();
        }
    }

    static byte sum(byte[] b, int length) {
        int s = 0;
        for (int i = 0; i < length; i++) {
            s += b[i];
        }
        return (byte) s;
    }

    private byte[] answer(byte[] data) {
        if (data[0] == (byte) 0xBF) {
            byte[] reply = new byte[1 + ECU_ID.length + 4];
            reply[0] = (byte) 0xFF;
            System.arraycopy(ECU_ID, 0, reply, 1, ECU_ID.length);
            return reply;
        }
        // The second data byte of a read is the SSM flag for a single or continuous response; this
        // stub ignores it and answers each request once, while a real ECU keeps sending replies
        // when the flag asks for continuous reads.
        if (data[0] == (byte) 0xA8 && data.length >= 5 && (data.length - 2) % 3 == 0) {
            int n = (data.length - 2) / 3;
            byte[] reply = new byte[1 + n];
            reply[0] = (byte) 0xE8;
            for (int i = 0; i < n; i++) {
                int address = ((data[2 + i * 3] & 0xFF) << 16) | ((data[3 + i * 3] & 0xFF) << 8)
                        | (data[4 + i * 3] & 0xFF);
                reply[1 + i] = (byte) read(address);
            }
            return reply;
        }
        return null;
    }

    /** The byte at an ECU address, 0 for one it does not know */
    int read(int address) {
        Engine e = engine;
        int rpm = (int) (e.rpm() * 4);
        int maf = (int) (e.maf() * 100);
        switch (address) {
        case 0x07: return Elm327.byteOf(e.load() * 255 / 100);
        case 0x08: return Elm327.byteOf(e.coolantC() + 40);
        case 0x09: return Elm327.byteOf(e.shortTrim() * 1.28 + 128);
        case 0x0A: return Elm327.byteOf(e.longTrim() * 1.28 + 128);
        case 0x0C: return Elm327.byteOf(e.batteryV() / 0.08);
        case 0x0D: return Elm327.byteOf(e.mapKpa() / 6.894757 * 255 / 37);
        case 0x0E: return rpm >> 8 & 0xFF;
        case 0x0F: return rpm & 0xFF;
        case 0x10: return Elm327.byteOf(e.kph());
        case 0x11: return Elm327.byteOf(e.timingDeg() * 2 + 128);
        case 0x12: return Elm327.byteOf(e.intakeC() + 40);
        case 0x13: return maf >> 8 & 0xFF;
        case 0x14: return maf & 0xFF;
        case 0x15: return Elm327.byteOf(e.throttle() * 255 / 100);
        case 0x16: case 0x17: return o2(address, 0);
        case 0x18: case 0x19: return o2(address, 2);
        case 0x1A: case 0x1B: return o2(address, 1);
        case 0x22: return 128;
        case 0x24: return Elm327.byteOf((e.mapKpa() - 101.3) / 6.894757 * 255 / 37 + 128);
        case 0x38: return 40;
        case 0x46: return Elm327.byteOf(e.lambda() * 128);
        case 0x63: return e.knock() ? 0x06 : 0x00;
        case 0x70: case 0x71: return 128;
        // Any unlisted address reads as 0 here, whereas a real ECU returns whatever its memory
        // holds at that address.
        default: return 0;
        }
    }

    private int o2(int address, int sensor) {
        int v = (int) Math.round(engine.o2Volts(sensor) / 0.005);
        return address % 2 == 0 ? v >> 8 & 0xFF : v & 0xFF;
    }
}
