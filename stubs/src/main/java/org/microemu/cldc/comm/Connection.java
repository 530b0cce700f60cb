/*
 * Stand-in for the phone's serial ports: MicroEmulator has no comm: connection. It finds this class
 * for "comm:<port>;options" and joins the port to the address in the system property
 * comm.<port> (host:port, the car stand-in's). The baudrate and other options are taken and kept.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, CommConnection {
    private Socket socket;
    private int baudRate = 19200;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String[] parts = name.substring(name.indexOf(':') + 1).split(";");
        String address = System.getProperty("comm." + parts[0]);
        if (address == null) {
            throw new ConnectionNotFoundException("No serial port " + parts[0]);
        }
        Connection c = new Connection();
        // Only baudrate is read from the options, and mode and timeouts are ignored; a real
        // CommConnection also applies bitsperchar, stopbits, parity and its other options.
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("baudrate=")) {
                c.baudRate = Integer.parseInt(parts[i].substring(9));
            }
        }
        int colon = address.lastIndexOf(':');
        c.socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        c.socket.setTcpNoDelay(true);
        return c;
    }

    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
        socket.close();
    }

    public int getBaudRate() {
        return baudRate;
    }

    /**
     * Only stores the rate; no line speed changes.
     */
    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }
}
