package zpSDK.zpSDK;

import android.content.Context;
import android.graphics.Bitmap;

import cpcl.SppPort;

/**
 * Stand-in for the Bluetooth printer class of a vendor's printer SDK, which no registry serves;
 * written from its caller XBM_PrintManager. connect opens a Bluetooth SPP socket to the printer,
 * each drawing call adds a CPCL command to the page, and print sends the page in GBK. Positions
 * and sizes are in dots.
 */
public class zpBluetoothPrinter {
    /** Text heights in dots of font sizes 1 to 7. */
    private static final int[] HEIGHTS = {16, 24, 32, 48, 64, 96, 128};
    private final SppPort port = new SppPort();
    private final StringBuilder page = new StringBuilder();

    public zpBluetoothPrinter(Context context) {
    }

    /** Connects to address unless already connected to it; true when connected. */
    public boolean connect(String address) {
        if (port.isOpen() && address.equals(port.getAddress())) return true;
        return port.open(address);
    }

    public boolean isConnected() {
        return port.isOpen();
    }

    public void disconnect() {
        port.close();
    }

    public void pageSetup(int width, int height) {
        page.setLength(0);
        page.append(SppPort.cpclPage(width, height));
    }

    /** A box outline from (x, y), width by height. */
    public void drawBox(int lineWidth, int x, int y, int width, int height) {
        page.append("BOX " + x + " " + y + " " + (x + width) + " " + (y + height) + " " + lineWidth + "\r\n");
    }

    /** A line; the callers draw solid lines (fullLine) only. */
    public void drawLine(int lineWidth, int x0, int y0, int x1, int y1, boolean fullLine) {
        page.append("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + lineWidth + "\r\n");
    }

    /** Text in font size 1 to 7; rotation and reverse printing are not used by the callers. */
    public void drawText(int x, int y, String text, int fontSize, int rotate, int bold, boolean reverse, boolean underline) {
        int height = HEIGHTS[Math.min(Math.max(fontSize, 1), 7) - 1];
        page.append(SppPort.cpclText(x, y, height, bold != 0, underline, text));
    }

    public void drawGraphic(int x, int y, int width, int height, Bitmap bitmap) {
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        page.append(SppPort.cpclImage(x, y, bitmap, 128));
    }

    /** A QR code with cells of unit dots; eccLevel 0 to 3 is L, M, Q, H. */
    public void drawQrCode(int x, int y, String text, int rotate, int unit, int eccLevel) {
        page.append(rotate == 0 ? "BARCODE" : "VBARCODE").append(SppPort.cpclQr(x, y, 2, unit, "LMQH".charAt(eccLevel), text));
    }

    /** A barcode of the given type (128), bars lineWidth dots wide, height dots high; rotated reads upwards. */
    public void drawBarCode(int x, int y, String text, int type, boolean rotate, int lineWidth, int height) {
        page.append((rotate ? "VBARCODE " : "BARCODE ") + type + " " + lineWidth + " 1 " + height + " " + x + " " + y + " " + text + "\r\n");
    }

    /** Ends the page and sends it; skip 1 feeds on to the next label first. The callers turn no page (horizontal 0). */
    public void print(int horizontal, int skip) {
        port.printPage(page, skip);
    }
}
