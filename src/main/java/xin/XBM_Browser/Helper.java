/*
 * Shared constants: the standard Bluetooth serial port UUID, connection-type codes, and Handler
 * message codes for received data and connection results.
 */
package xin.XBM_Browser;

import java.util.UUID;

public class Helper {
    public static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int SPP = 0;
    public static final int HID = 1;
    public static final int LE = 2;
    public static final int ACCEPTDATAS = 1;
    public static final int CONNECTSUCCESS = 119;
    public static final int CONNECTFAIL = 102;
}
