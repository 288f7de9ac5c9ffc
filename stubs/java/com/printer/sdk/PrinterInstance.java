package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;

import cpcl.SppPort;

/**
 * Stand-in for the printer class of a vendor's Bluetooth printer SDK, which no registry serves;
 * written from its caller XBM_PrintManager. openConnection opens a Bluetooth SPP socket to the
 * device and tells the caller's handler 101 (connected) or 102 (failed), closeConnection closes
 * it and tells 103; each drawing call adds a CPCL command to the page, and print sends the page
 * in GBK. Positions and sizes are in dots.
 */
public class PrinterInstance {
    public static final int CONNECTED = 101;
    public static final int CONNECT_FAILED = 102;
    public static final int CLOSED = 103;
    private final BluetoothDevice device;
    private final Handler handler;
    private final SppPort port = new SppPort();
    private final StringBuilder page = new StringBuilder();
    private int pageWidth;

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(device, handler);
    }

    public boolean openConnection() {
        boolean open = port.open(device.getAddress());
        handler.obtainMessage(open ? CONNECTED : CONNECT_FAILED).sendToTarget();
        return open;
    }

    public void closeConnection() {
        port.close();
        handler.obtainMessage(CLOSED).sendToTarget();
    }

    /** 0 while the printer is connected, -5 (connection failed) when it is not. */
    public int getCurrentStatus() {
        return port.isOpen() ? 0 : -5;
    }

    /** Starts a label page width by height dots (the 80 mm paper type is the only one used). */
    public void pageSetup(PrinterConstants.LablePaperType paperType, int width, int height) {
        pageWidth = width;
        page.setLength(0);
        page.append(SppPort.cpclPage(width, height));
    }

    /** A box outline between two corners. */
    public void drawBorder(int lineWidth, int x0, int y0, int x1, int y1) {
        page.append("BOX " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + lineWidth + "\r\n");
    }

    /** A line; the callers draw solid lines (fullLine) only. */
    public void drawLine(int lineWidth, int x0, int y0, int x1, int y1, boolean fullLine) {
        page.append("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + lineWidth + "\r\n");
    }

    /** Text of the given size; the callers turn (Rotate_0) and reverse none. */
    public void drawText(int x, int y, String text, PrinterConstants.LableFontSize size, PrinterConstants.PRotate rotate,
                         int bold, int reverse, int underline) {
        page.append(SppPort.cpclText(x, y, size.height, bold != 0, underline != 0, text));
    }

    /** The image at the top of the page, left dots in or centred; dots darker than threshold print. */
    public void printImage(Bitmap bitmap, PrinterConstants.PAlign align, int left, int threshold) {
        int x = align == PrinterConstants.PAlign.CENTER ? (pageWidth - bitmap.getWidth()) / 2 : left;
        page.append(SppPort.cpclImage(x, 0, bitmap, threshold));
    }

    /** A QR code with cells of unit dots; eccLevel 0 to 3 is L, M, Q, H. */
    public void drawQrCode(int x, int y, String text, PrinterConstants.PRotate rotate, int unit, int eccLevel) {
        page.append("BARCODE").append(SppPort.cpclQr(x, y, 2, unit, "LMQH".charAt(eccLevel), text));
    }

    /**
     * A barcode of bars narrow dots wide and height dots high, placed in the box (x0, y0)-(x1, y1)
     * by the alignments and moved by the offsets. A CODE128 (code set B) is 11 modules a
     * character plus 35 for start, check and stop.
     */
    public void drawBarCode(int x0, int y0, int x1, int y1, PrinterConstants.PAlign hAlign, PrinterConstants.PAlign vAlign,
                            int hOffset, int vOffset, String text, PrinterConstants.PBarcodeType type, int narrow, int height,
                            PrinterConstants.PRotate rotate) {
        int width = (11 * text.length() + 35) * narrow;
        int x = x0 + hOffset + (hAlign == PrinterConstants.PAlign.CENTER ? (x1 - x0 - width) / 2 : 0);
        int y = y0 + vOffset + (vAlign == PrinterConstants.PAlign.CENTER ? (y1 - y0 - height) / 2 : 0);
        page.append("BARCODE " + type.name + " " + narrow + " 1 " + height + " " + x + " " + y + " " + text + "\r\n");
    }

    /** Ends the page and sends it; skip 1 feeds on to the next label first. */
    public void print(PrinterConstants.PRotate rotate, int skip) {
        port.printPage(page, skip);
    }
}
