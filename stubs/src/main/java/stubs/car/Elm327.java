/*
 * Stand-in for an ELM327 OBD-II adapter on a running car: answers the AT commands, mode 01 PIDs in
 * OBD-II encoding, mode 03 and 07 trouble codes and Toyota's mode 21 PIDs from the simulated
 * engine, NO DATA for what it cannot answer, each reply ending with the ">" prompt.
 */
package stubs.car;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Elm327 {
    private final Engine engine;
    private boolean echo = true;
    private boolean linefeeds = false;

    public Elm327(Engine engine) {
        this.engine = engine;
    }

    /** Serves one connection until it closes. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r') {
                String command = line.toString().trim().toUpperCase().replace(" ", "");
                line.setLength(0);
                String eol = linefeeds ? "\r\n" : "\r";
                String reply = (echo ? command + eol : "") + answer(command).replace("\r", eol) + eol + eol + ">";
                out.write(reply.getBytes("US-ASCII"));
                out.flush();
            } else if (c != '\n') {
                line.append((char) c);
            }
        }
    }

    String answer(String cmd) {
        if (cmd.startsWith("AT")) {
            String at = cmd.substring(2);
            if (at.equals("Z")) {
                echo = true;
                linefeeds = false;
                return "\rELM327 v1.5";
            }
            if (at.equals("E0") || at.equals("E1")) {
                echo = at.equals("E1");
                return "OK";
            }
            if (at.equals("L0") || at.equals("L1")) {
                linefeeds = at.equals("L1");
                return "OK";
            }
            // ATSP, ATM and ATD only get OK here. A real ELM327 selects the protocol on ATSP and
            // restores its defaults on ATD, while this one keeps its echo and linefeed settings.
            if (at.startsWith("SP") || at.startsWith("M") || at.equals("D")) {
                return "OK";
            }
            return "?";
        }
        if (cmd.length() < 2 || cmd.length() % 2 != 0 || !cmd.matches("[0-9A-F]+")) {
            return "?";
        }
        int mode = Integer.parseInt(cmd.substring(0, 2), 16);
        int pid = cmd.length() >= 4 ? Integer.parseInt(cmd.substring(2, 4), 16) : -1;
        int[] data = null;
        if (mode == 0x01 && pid >= 0) {
            data = mode01(pid);
        } else if (mode == 0x03 || mode == 0x07) {
            return troubleCodes(mode);
        } else if (mode == 0x21 && pid >= 0) {
            data = mode21(pid);
        }
        if (data == null) {
            return "NO DATA";
        }
        StringBuilder reply = new StringBuilder(hex(mode + 0x40) + " " + hex(pid));
        for (int b : data) {
            reply.append(' ').append(hex(b));
        }
        return reply.toString();
    }

    private int[] mode01(int pid) {
        Engine e = engine;
        switch (pid) {
        case 0x00: return new int[] { 0xBE, 0x3F, 0x80, 0x00 };
        case 0x01: return new int[] { 0x80 | e.troubleCodes().length, 0x07, 0x65, 0x00 };
        case 0x03: return new int[] { 0x02, 0x00 };
        case 0x04: return new int[] { byteOf(e.load() * 255 / 100) };
        case 0x05: return new int[] { byteOf(e.coolantC() + 40) };
        case 0x06: case 0x08: return new int[] { byteOf(e.shortTrim() / 0.7812 + 128) };
        case 0x07: case 0x09: return new int[] { byteOf(e.longTrim() / 0.7812 + 128) };
        // Fuel pressure is a fixed 300 kPa, sent as 300 / 3 = 100, rather than the car's value
        // that a real adapter relays.
        case 0x0A: return new int[] { byteOf(300 / 3.0) };
        case 0x0B: return new int[] { byteOf(e.mapKpa()) };
        case 0x0C: return word(e.rpm() * 4);
        case 0x0D: return new int[] { byteOf(e.kph()) };
        case 0x0F: return new int[] { byteOf(e.intakeC() + 40) };
        case 0x10: return word(e.maf() * 100);
        case 0x11: return new int[] { byteOf(e.throttle() * 255 / 100) };
        default: return null;
        }
    }

    /** Toyota's enhanced PIDs that the engine has a value for */
    private int[] mode21(int pid) {
        switch (pid) {
        case 0xB4: return new int[] { byteOf(engine.atfC() + 40), 0, 0, 0 };
        case 0xE4: return new int[] { byteOf(engine.injectorMs() / 0.12784313725490196), 0 };
        default: return null;
        }
    }

    /** Three codes a line, each line led by the mode's reply byte */
    private String troubleCodes(int mode) {
        // Mode 07 pending codes are always empty here, so the answer is one line of zero codes:
        // "47 00 00 00 00 00 00".
        int[] codes = mode == 0x03 ? engine.troubleCodes() : new int[0];
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i == 0 || i < codes.length; i += 3) {
            if (i > 0) {
                reply.append('\r');
            }
            reply.append(hex(mode + 0x40));
            for (int j = i; j < i + 3; j++) {
                int code = j < codes.length ? codes[j] : 0;
                reply.append(' ').append(hex(code >> 8)).append(' ').append(hex(code & 0xFF));
            }
        }
        return reply.toString();
    }

    static int byteOf(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static int[] word(double v) {
        int w = (int) Math.max(0, Math.min(65535, Math.round(v)));
        return new int[] { w >> 8, w & 0xFF };
    }

    private static String hex(int b) {
        return String.format("%02X", b & 0xFF);
    }
}
