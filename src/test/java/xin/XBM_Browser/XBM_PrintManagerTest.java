/*
 * Drives the app's page-printing calls for each printer type code and checks the bytes that reach
 * the printer's Bluetooth socket. connect stores type, address and Kape under the PD_ or PB_
 * prefix, starts the printer and waits for XDeviceItem.nState to drop to 0. job then draws one
 * fixed page, collects the socket's output on a side thread until PRINT appears, and checks
 * reconnecting, state and closing.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;

/** The page prints through each printer type; the printer is the shadow SPP socket of its address. */
public class XBM_PrintManagerTest extends AppPage {
    static final String PD_ADDR = "00:11:22:33:44:66";
    static final String PB_ADDR = "00:11:22:33:44:77";
    /**
     * TSPL expected from type 01; TEXT at 203,102 comes from text drawn at 1440,720, so 1440 page
     * units give 203 dots and 720 give 102.
     */
    static final String[] GP = {"SIZE 72 mm,50 mm", "GAP 2 mm,0 mm", "TEXT 203,102,\"TSS24.BF2\",0,1,1,\"品名ABC\"",
            "BAR 0,203,712,1", "BOX 102,305,508,508,1", "BARCODE 203,305,\"128\",102,0,0,2,2,\"A12345\"",
            "QRCODE 609,102,L,7,A,0,\"XBM-QR\"", "BITMAP 203,0,6,20,0,", "BITMAP 406,0,6,20,0,", "PRINT 1,1"};
    /** A 2 x 2 black PNG. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAC0lEQVR4nGNgQAYAAA4AAamRc7EAAAAASUVORK5CYII=";
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Sets the printer's parameters as the page does and connects; the app reports state 0. */
    BluetoothDevice connect(String type, boolean pb) throws Exception {
        String mode = pb ? "PB" : "PD";
        outer.SetParameter(1, mode + "_Type", type);
        outer.SetParameter(1, mode + "_Addr", pb ? PB_ADDR : PD_ADDR);
        outer.SetParameter(1, mode + "_Kape", "0");
        outer.SetParameter(1, "PD_Mode", mode);
        // Set to 1 first so the wait below ends only once the app itself reports 0, not on a 0
        // left from an earlier step.
        XDeviceItem.nState = 1;
        if (pb) outer.InitBPrinter();
        else outer.InitPrinter();
        waitFor(() -> XDeviceItem.nState == 0);
        return adapter.getRemoteDevice(pb ? PB_ADDR : PD_ADDR);
    }

    void job(String type, boolean pb, String... expected) throws Exception {
        BluetoothDevice device = connect(type, pb);
        // The connected assertion relies on getting back the socket the app opened for this
        // address and service uuid.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Helper.uuid);
        assertTrue(socket.isConnected());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Drains the socket's output while the test thread polls it; both touch got only under its
        // lock, and the loop stops when read returns 0 or less or throws.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    synchronized (got) { got.write(buffer, 0, n); }
                }
            } catch (Exception e) { }
        });
        // A daemon, so a reader still blocked in read does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        outer.InitReporter(5760, 2880, 1);
        outer.StartPageDoc();
        outer.SetFontDesc("宋体", 240, 0);
        outer.DrawTextDoc(1440, 720, "品名ABC", 0, "#000000");
        outer.DrawLineDoc(0, 1440, 5040, 1440, 14, "#000000");
        // 720, 2160, 2880 and 1440 units become x 102, y 305, width 406 and height 203 dots, so
        // the box ends at 508,508.
        outer.FillRectDoc(720, 2160, 2880, 1440, "#000000");
        outer.DrawBarcode(1440, 2160, 2880, 720, 1, "A12345", "#000000");
        outer.DrawBarcode(4320, 720, 1440, 1440, 8, "XBM-QR", "#000000");
        // 288 by 144 units scale to about 41 by 20 dots, sent as 6 bytes a row, (41 + 7) / 8,
        // hence BITMAP ...,6,20 and EG 6 20.
        outer.DrawImageDoc(1440, 0, 288, 144, PNG);
        outer.DrawShareImage(2880, 0, 288, 144, outer.CreateShareImage("logo", "", PNG));
        outer.ClosePageDoc();
        String[] text = new String[1];
        // Decoded as GBK, the encoding the commands are written in; every expected job ends with a
        // command containing PRINT, so its arrival marks the page as sent.
        waitFor(() -> {
            synchronized (got) { text[0] = new String(got.toByteArray(), Charset.forName("GBK")); }
            return text[0].contains("PRINT");
        });
        for (String command : expected) assertTrue(command + " in " + text[0], text[0].contains(command));

        ShadowBluetoothDevice.reset(); // a fresh socket, as a real device gives after close()
        // The check must reconnect on the fresh socket and bring the state back to 0.
        XDeviceItem.nState = 1;
        assertEquals(0, pb ? outer.CheckBPrinter() : outer.CheckPrinter());
        waitFor(() -> XDeviceItem.nState == 0);
        // Marks the device connected so the state query sees a live printer.
        shadowOf(device).setConnected(true);
        assertEquals(0, pb ? outer.GetBPrinterState() : outer.GetPrinterState());
        BluetoothSocket fresh = device.createRfcommSocketToServiceRecord(Helper.uuid);
        if (pb) outer.CloseBPrinter();
        else outer.ClosePrinter();
        // After closing, neither the job's socket nor the one created after the reset may stay
        // connected.
        assertFalse(socket.isConnected() || fresh.isConnected());
    }

    @Test
    public void gpPrinterGetsTspl() throws Exception {
        job("01", false, GP);
    }

    @Test
    public void hpPrinterGetsCpcl() throws Exception {
        job("02", false, "! 0 200 200 406 1", "SETMAG 2 2\r\nTEXT 55 0 203 102 品名ABC", "LINE 0 203 711 203 1",
                "BOX 102 305 508 508 1", "BARCODE 128 2 1 102 203 305 A12345", "BARCODE QR 609 102 M 1 U 7\r\nMA,XBM-QR",
                "EG 6 20 203 0 ", "EG 6 20 406 0 ", "FORM\r\nPRINT");
    }

    @Test
    public void zpPrinterGetsCpcl() throws Exception {
        job("03", false, "! 0 200 200 406 1\r\nPAGE-WIDTH 640", "SETMAG 2 2\r\nTEXT 55 0 203 102 品名ABC",
                "LINE 0 203 711 203 1", "BOX 102 305 508 508 1", "BARCODE 128 3 1 102 203 305 A12345",
                "BARCODE QR 609 102 M 2 U 4\r\nLA,XBM-QR", "EG 6 20 203 0 ", "EG 6 20 406 0 ", "FORM\r\nPRINT");
    }

    @Test
    public void spPrinterGetsCpcl() throws Exception {
        job("04", false, "! 0 200 200 406 1\r\nPAGE-WIDTH 592", "SETMAG 2 2\r\nTEXT 55 0 203 102 品名ABC",
                "LINE 0 203 711 203 2", "BOX 102 305 508 508 2", "BARCODE 128 2 1 102 305 305 A12345",
                "BARCODE QR 609 102 M 2 U 7\r\nLA,XBM-QR", "EG 6 20 0 0 ", "FORM\r\nPRINT");
    }

    @Test
    public void zpPrinterWithoutKapeSkipsAnUndecodedShareImage() throws Exception {
        // Parameters set by hand without PD_Kape; the test passes as long as drawing an image from
        // text that is no picture throws nothing.
        outer.SetParameter(1, "PD_Type", "03");
        outer.SetParameter(1, "PD_Addr", PD_ADDR);
        outer.SetParameter(1, "PD_Mode", "PD");
        XDeviceItem.nState = 1;
        outer.InitPrinter();
        waitFor(() -> XDeviceItem.nState == 0);
        outer.InitReporter(5760, 2880, 1);
        outer.StartPageDoc();
        outer.DrawShareImage(0, 0, 288, 144, outer.CreateShareImage("none", "", "no picture"));
        outer.ClosePageDoc();
    }

    @Test
    public void barcodePrinterJobGoesToItsOwnAddress() throws Exception {
        job("01", true, GP);
    }

    @Test
    public void bluetoothSwitchedOffIsSwitchedOnToConnect() throws Exception {
        // With the adapter off, connect returns only once the state is 0, so the app must have
        // switched it on.
        shadowOf(adapter).setEnabled(false);
        connect("02", false);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void getPrinterListsBondedDevices() {
        BluetoothDevice device = adapter.getRemoteDevice(PD_ADDR);
        shadowOf(device).setName("标签机");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Bonded devices come back as JSON-style text with BDAddress and DeviceName fields.
        String list = outer.GetPrinter();
        assertTrue(list, list.contains("\"BDAddress\":\"" + PD_ADDR + "\"") && list.contains("\"DeviceName\":\"标签机\""));
    }
}
