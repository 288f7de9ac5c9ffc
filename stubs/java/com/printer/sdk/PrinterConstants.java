package com.printer.sdk;

/**
 * Stand-in for the constants of a vendor's Bluetooth printer SDK, which no registry serves;
 * written from its caller XBM_PrintManager: the values its PrinterInstance calls take.
 */
public class PrinterConstants {
    public enum LablePaperType { Size_80mm }

    public enum PRotate { Rotate_0 }

    public enum PAlign { NONE, CENTER }

    public enum PBarcodeType {
        CODE128("128");
        final String name;
        PBarcodeType(String name) { this.name = name; }
    }

    /** Text sizes, by height in dots. */
    public enum LableFontSize {
        Size_16(16), Size_24(24), Size_32(32), Size_48(48), Size_64(64), Size_72(72), Size_96(96);
        final int height;
        LableFontSize(int height) { this.height = height; }
    }
}
