package com.gprinter.io;

import java.io.IOException;
import java.util.Vector;

/**
 * Stand-in for the port type of a vendor's Bluetooth printer SDK, which no registry serves;
 * written from its caller XBM_PrintManager: open, write a command and close a printer's port.
 */
public abstract class PortManager {
    public abstract boolean openPort();

    public abstract void closePort();

    public abstract void writeDataImmediately(Vector<Byte> data, int offset, int length) throws IOException;
}
