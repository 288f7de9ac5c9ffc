package com.gprinter.command;

import android.graphics.Bitmap;

import java.util.Vector;

import cpcl.SppPort;

/**
 * Stand-in for the label command builder of a vendor's Bluetooth printer SDK, which no registry
 * serves; written from its caller XBM_PrintManager. Each call adds one TSPL command (text in GBK)
 * to the bytes that getCommand hands to the port. Positions and sizes are in dots.
 */
public class LabelCommand {
    public enum DIRECTION { FORWARD }
    public enum MIRROR { NORMAL }
    public enum ROTATION {
        ROTATION_0(0), ROTATION_90(90);
        final int degrees;
        ROTATION(int degrees) { this.degrees = degrees; }
    }
    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String name;
        FONTTYPE(String name) { this.name = name; }
    }
    public enum FONTMUL { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8 }
    public enum BITMAP_MODE { OVERWRITE }
    public enum BARCODETYPE {
        CODE128("128");
        final String name;
        BARCODETYPE(String name) { this.name = name; }
    }
    public enum READABEL { DISABLE }
    public enum EEC { LEVEL_L }

    private final Vector<Byte> command = new Vector<Byte>();

    private void add(String text) {
        for (byte b : (text + "\r\n").getBytes(SppPort.GBK)) command.add(b);
    }

    /** Label width and height in millimetres. */
    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    /** Gap between labels in millimetres. */
    public void addGap(int gap) {
        add("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void addCls() {
        add("CLS");
    }

    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies);
    }

    /** A box outline from (x, y), width by height, with the given line thickness. */
    public void addBox(int x, int y, int width, int height, int thickness) {
        add("BOX " + x + "," + y + "," + (x + width) + "," + (y + height) + "," + thickness);
    }

    /** A filled bar from (x, y), width by height. */
    public void addBar(int x, int y, int width, int height) {
        add("BAR " + x + "," + y + "," + width + "," + height);
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.name + "\"," + rotation.degrees + "," + (xScale.ordinal() + 1) + ","
                + (yScale.ordinal() + 1) + ",\"" + text + "\"");
    }

    /** The bitmap scaled to width dots, one bit a dot (0 prints), after the BITMAP header. */
    public void addBitmap(int x, int y, BITMAP_MODE mode, int width, Bitmap bitmap) {
        if (width != bitmap.getWidth()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        }
        String head = "BITMAP " + x + "," + y + "," + (width + 7) / 8 + "," + bitmap.getHeight() + "," + mode.ordinal() + ",";
        for (byte b : head.getBytes(SppPort.GBK)) command.add(b);
        for (byte b : SppPort.dots(bitmap, 128)) command.add((byte) ~b);
        add("");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String content) {
        add("BARCODE " + x + "," + y + ",\"" + type.name + "\"," + height + "," + readable.ordinal() + "," + rotation.degrees
                + ",2,2,\"" + content + "\"");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String content) {
        add("QRCODE " + x + "," + y + "," + level.name().substring(6) + "," + cellWidth + ",A," + rotation.degrees + ",\"" + content + "\"");
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
