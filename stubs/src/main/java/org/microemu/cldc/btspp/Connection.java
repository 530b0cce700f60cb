/*
 * Stand-in for the phone's Bluetooth serial-port connections: MicroEmulator has no btspp:
 * connection. It finds this class for "btspp://..." and hands the call on to BlueCove.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
