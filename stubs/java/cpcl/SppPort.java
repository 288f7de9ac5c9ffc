package cpcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import xin.XBM_Browser.Helper;

/**
 * Stand-in part shared by the stand-ins for the vendors' Bluetooth printer SDKs (com.gprinter,
 * cpcl, zpSDK, com.printer.sdk), which no registry serves; written from their callers in
 * XBM_PrintManager. One Bluetooth SPP socket to a printer's address, the GBK text the printers
 * read, and the CPCL commands that three of the stand-ins build their pages from.
 */
public class SppPort {
    public static final Charset GBK = Charset.forName("GBK");
    private BluetoothSocket socket;
    private String address;

    /** Closes any earlier socket and connects to addr; false when the connection fails. */
    public synchronized boolean open(String addr) {
        close();
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr)
                    .createRfcommSocketToServiceRecord(Helper.uuid);
            address = addr;
            socket.connect();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            close();
            return false;
        }
    }

    public synchronized boolean isOpen() {
        return socket != null && socket.isConnected();
    }

    public synchronized String getAddress() {
        return address;
    }

    public synchronized void write(byte[] data) throws IOException {
        if (!isOpen()) throw new IOException("printer not connected");
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    /** Ends a CPCL page (skip 1 feeds on to the next label first), sends it and empties it. */
    public void printPage(StringBuilder page, int skip) {
        if (skip == 1) page.append("FORM\r\n");
        page.append("PRINT\r\n");
        try {
            write(page.toString().getBytes(GBK));
        } catch (Exception e) {
            e.printStackTrace();
        }
        page.setLength(0);
    }

    public synchronized void close() {
        if (socket != null) {
            try { socket.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        socket = null;
        address = null;
    }

    /** Rows of 1-bit pixels, a set bit for each pixel darker than threshold (0 to 255), padded to bytes. */
    public static byte[] dots(Bitmap bitmap, int threshold) {
        int cx = bitmap.getWidth(), cy = bitmap.getHeight(), wide = (cx + 7) / 8;
        byte[] data = new byte[wide * cy];
        for (int y = 0; y < cy; y++) {
            for (int x = 0; x < cx; x++) {
                int c = bitmap.getPixel(x, y);
                int light = Color.alpha(c) < 128 ? 255
                        : (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (light < threshold) data[y * wide + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return data;
    }

    /** CPCL page header: the height in dots and one copy. */
    public static String cpclPage(int width, int height) {
        return "! 0 200 200 " + height + " 1\r\n" + "PAGE-WIDTH " + width + "\r\n";
    }

    /** CPCL text of a given height in dots: font 24 (24 dots) or 55 (16 dots), magnified. */
    public static String cpclText(int x, int y, int height, boolean bold, boolean underline, String text) {
        int font = height % 24 == 0 ? 24 : 55;
        int mag = Math.max(1, height / (font == 24 ? 24 : 16));
        StringBuilder s = new StringBuilder();
        if (mag > 1) s.append("SETMAG ").append(mag).append(' ').append(mag).append("\r\n");
        if (bold) s.append("SETBOLD 1\r\n");
        if (underline) s.append("UNDERLINE ON\r\n");
        s.append("TEXT ").append(font).append(" 0 ").append(x).append(' ').append(y).append(' ').append(text).append("\r\n");
        if (underline) s.append("UNDERLINE OFF\r\n");
        if (bold) s.append("SETBOLD 0\r\n");
        if (mag > 1) s.append("SETMAG 1 1\r\n");
        return s.toString();
    }

    /** After BARCODE or VBARCODE, a CPCL QR code: model, unit (cell) size in dots, error correction L, M, Q or H. */
    public static String cpclQr(Object x, Object y, Object model, Object unit, char level, String text) {
        return " QR " + x + " " + y + " M " + model + " U " + unit + "\r\n" + level + "A," + text + "\r\nENDQR\r\n";
    }

    /** CPCL expanded graphics (EG): the bitmap as hexadecimal rows of dots. */
    public static String cpclImage(int x, int y, Bitmap bitmap, int threshold) {
        byte[] data = dots(bitmap, threshold);
        StringBuilder s = new StringBuilder("EG " + (bitmap.getWidth() + 7) / 8 + " " + bitmap.getHeight() + " " + x + " " + y + " ");
        for (byte b : data) s.append(String.format("%02X", b & 0xFF));
        return s.append("\r\n").toString();
    }
}
