package com.gprinter.io;

import java.io.IOException;
import java.util.Vector;

import cpcl.SppPort;

/**
 * Stand-in for the Bluetooth port of a vendor's printer SDK, which no registry serves; written
 * from its caller XBM_PrintManager: a Bluetooth SPP socket to the printer's address.
 */
public class BluetoothPort extends PortManager {
    private final String address;
    private final SppPort port = new SppPort();

    public BluetoothPort(String address) {
        this.address = address;
    }

    /** Connects to the printer; true when the socket is open. */
    @Override
    public boolean openPort() {
        return port.open(address);
    }

    @Override
    public void closePort() {
        port.close();
    }

    /** Sends length bytes of data from offset to the printer. */
    @Override
    public void writeDataImmediately(Vector<Byte> data, int offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = data.get(offset + i);
        port.write(bytes);
    }
}
