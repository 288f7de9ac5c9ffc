/*
 * Static, process-wide record of the current printer; nState starts at -1, outside the 0 to 2
 * range given above.
 */
package xin.XBM_Browser;

/**
 * 当前打印机的状态：地址、名称、状态（0正常，1未连接，2断开）以及是否已连接
 */
public class XDeviceItem {
    public static String DEVICEMAC = null;
    public static String DEVICENAME = null;
    public static int nState = -1;
    public static boolean ISCONNECTED = false;
}
