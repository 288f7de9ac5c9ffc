package cpcl;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Stand-in for the CPCL printer helper of a vendor's Bluetooth printer SDK, which no registry
 * serves; written from its caller XBM_PrintManager. One printer at a time: PortOpenBT connects a
 * Bluetooth SPP socket, each drawing call adds a CPCL command to the page, and Print sends the
 * page in GBK. Positions and sizes are in dots, passed as text.
 */
public class PrinterHelper {
    public static final String TEXT = "TEXT";
    public static final String BARCODE = "BARCODE";
    public static final String VBARCODE = "VBARCODE";
    public static final String code128 = "128";

    private static final SppPort port = new SppPort();
    private static final StringBuilder page = new StringBuilder();

    public PrinterHelper(Context context, String name) {
    }

    /** 0 when the socket to addr is open, -1 when it fails. */
    public static int PortOpenBT(String addr) {
        return port.open(addr) ? 0 : -1;
    }

    public static void PortClose() {
        port.close();
    }

    /** 0 while the printer is connected, -1 when it is not. */
    public static int getstatus() {
        return port.isOpen() ? 0 : -1;
    }

    /** Starts a page: offset, horizontal and vertical resolution, height in dots, copies. */
    public static void printAreaSize(String offset, String hRes, String vRes, String height, String copies) {
        page.setLength(0);
        page.append("! ").append(offset).append(' ').append(hRes).append(' ').append(vRes).append(' ')
                .append(height).append(' ').append(copies).append("\r\n");
    }

    private static void add(String... parts) {
        page.append(String.join(" ", parts)).append("\r\n");
    }

    /** A box outline from (x, y), width by height. */
    public static void Box(String x, String y, String width, String height, String thickness) {
        add("BOX", x, y, String.valueOf(Integer.parseInt(x) + Integer.parseInt(width)),
                String.valueOf(Integer.parseInt(y) + Integer.parseInt(height)), thickness);
    }

    public static void Line(String x0, String y0, String x1, String y1, String width) {
        add("LINE", x0, y0, x1, y1, width);
    }

    public static void SetMag(String width, String height) {
        add("SETMAG", width, height);
    }

    public static void SetBold(String bold) {
        add("SETBOLD", bold);
    }

    public static void Text(String command, String font, String size, String x, String y, String text) {
        add(command, font, size, x, y, text);
    }

    /** The bitmap as CPCL expanded graphics; the callers pass type and light 0 (plain black and white). */
    public static void Expanded(String x, String y, Bitmap bitmap, int type, int light) {
        page.append(SppPort.cpclImage(Integer.parseInt(x), Integer.parseInt(y), bitmap, 128));
    }

    /** A 1D barcode; with underText, its text in font number at size, offset dots below it. */
    public static void Barcode(String command, String type, String width, String ratio, String height, String x, String y,
                               boolean underText, String number, String size, String offset, String data) {
        if (underText) add("BARCODE-TEXT", number, size, offset);
        add(command, type, width, ratio, height, x, y, data);
        if (underText) add("BARCODE-TEXT OFF");
    }

    public static void PrintQR(String command, String x, String y, String model, String unit, String data) {
        page.append(command).append(SppPort.cpclQr(x, y, model, unit, 'M', data));
    }

    /** Feeds to the next label's top. */
    public static void Form() {
        add("FORM");
    }

    /** Ends the page and sends it to the printer. */
    public static void Print() throws IOException {
        add("PRINT");
        byte[] data = page.toString().getBytes(SppPort.GBK);
        page.setLength(0);
        port.write(data);
    }
}
