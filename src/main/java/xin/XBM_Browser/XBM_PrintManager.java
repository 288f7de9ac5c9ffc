/*
 * Drives Bluetooth printers for the browser activity through two independent slots: one is chosen
 * by mode "PB" and the other serves every other mode. Each slot holds an XBM_PrintDriver picked
 * from a stored type code "01" to "04". InitPrinter reads the slot's type, address, name and Kape
 * from the activity's parameters and hands the connection to the driver, which reports the outcome
 * by setting XDeviceItem.nState and sending ID_UPDATE_DEVICE_STATE to the activity's notifier. A
 * print job runs InitPrinter, InitReporter, StartPageDoc, the Draw and Fill calls, ClosePageDoc
 * and CloseReporter, in that order. Coordinates are scaled by DPI_Meter/1440, and the page calls
 * route by the PD_Mode that InitReporter reads, not by the mode given to InitPrinter.
 */
package xin.XBM_Browser;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.LabelCommand;
import com.gprinter.io.BluetoothPort;
import com.gprinter.io.PortManager;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;

import cpcl.PrinterHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * Owns the two driver slots, the loading dialog, the cached share images, and the page and font
 * state that every driver reads from this outer instance.
 */
public class XBM_PrintManager {
    private static final String DEBUG_TAG = "XBM_PrintManager";
    // Message sent to the main notifier when the device state changes
    static final int ID_UPDATE_DEVICE_STATE = 1501;
    /**
     * Font size in printer dots, already scaled by SetFontDesc; each driver's DrawTextDoc buckets
     * it into its own font, size or multiplier.
     */
    public int FontSize;
    /**
     * Style bits from SetFontDesc: the HP driver reads bit 1 as bold, and the ZP and SP drivers
     * read bit 1 as bold and bit 4 as underline.
     */
    public int FontStyle;
    public String FontName;
    public int PageNumber;
    /**
     * Page width in dots from InitReporter; every draw call skips shapes whose scaled left x is
     * not below it, and the drivers cap it further in StartPageDoc.
     */
    public int PageCx;
    public int PageCy;
    /**
     * Multiplier applied as value * DPI_Meter / 1440; it stays 0 until a driver's InitPrinter sets
     * it to 203, so anything scaled before that comes out as 0.
     */
    public int DPI_Meter;
    /**
     * Read from the activity's parameters in InitReporter. "PB" sends every page call to
     * b_xxDriver and any other value to m_xxDriver; the page calls call equals on it, so
     * InitReporter has to run before them.
     */
    public String PD_Mode = null;
    /**
     * Filled by InitPrinter for the non-"PB" slot: PD_Type picks the driver class and PD_Addr is
     * the Bluetooth address the driver connects to.
     */
    public String PD_Type = null;
    public String PD_Addr = null;
    public String PD_Name = null;
    /**
     * Defaults to "0" when the parameter is missing; the drivers compare it with "0" to choose the
     * page gap, the page height padding and the print call's argument.
     */
    public String PD_Kape = null;
    /**
     * Same roles as the PD_ fields, for the "PB" slot.
     */
    public String PB_Type = null;
    public String PB_Addr = null;
    public String PB_Name = null;
    public String PB_Kape = null;


    /**
     * Shared by the HP driver, which stores PrinterHelper status and port-open results here, and
     * by the SP driver's handler. The initial -1 is non-zero, so an HP InitPrinter that finds no
     * earlier status opens the port.
     */
    private int nState = -1;
    private int nImageID = 0;
    /**
     * Most recently started connection thread; a new InitPrinter replaces the reference without
     * waiting for the earlier thread.
     */
    private Thread m_xxWorker = null;
    /**
     * Result of the GP driver's latest openPort call; one field serves both slots.
     */
    private boolean isOpenPort;
    private BluetoothAdapter m_BtAdapter = null;
    /**
     * Decoded images keyed by the code given to CreateShareImage; the map is created on first use
     * and nothing in this class removes entries.
     */
    private HashMap<String, Bitmap> m_xxShareImage = null;
    private XBM_BrowserActivity m_xxMainer = null;
    public WebViewEx m_xxKeeper = null;
    private XBM_PrintDriver m_xxDriver = null;      //普通打印机
    private XBM_PrintDriver b_xxDriver = null;      //条码打印机
    /**
     * The single loading dialog; null means none is showing, which is the condition showDialog
     * checks before opening a new one.
     */
    private Dialog loadingDialog;
    /**
     * Connection flag of the SP driver, one field for both slots; its connect threads and handler
     * set it, and its connect and check paths read it.
     */
    private boolean isConnected;
    /**
     * Last status text from the SP CheckPrinter thread; the toast posted to the UI thread reads
     * it.
     */
    private String strStatus = null;
    /**
     * Label command buffer that the GP driver fills between StartPageDoc and ClosePageDoc; each
     * StartPageDoc replaces it.
     */
    private LabelCommand m_xxPage = null;
    /**
     * hp_ belongs to the non-"PB" slot and hb_ to "PB"; the HP driver only tests these for null,
     * while its commands go through PrinterHelper's static methods.
     */
    private PrinterHelper hp_xxPrinter = null;
    private PrinterHelper hb_xxPrinter = null;
    /**
     * One zpBluetoothPrinter per slot, zp_ for the non-"PB" slot and zb_ for "PB"; each is created
     * once and dropped in ClosePrinter.
     */
    private zpBluetoothPrinter zp_xxPrinter = null;
    private zpBluetoothPrinter zb_xxPrinter = null;
    /**
     * One PrinterInstance per slot, sp_ for the non-"PB" slot and sb_ for "PB"; each SP
     * InitPrinter replaces it.
     */
    private PrinterInstance sp_xxPrinter = null;
    private PrinterInstance sb_xxPrinter = null;
    /**
     * GP Bluetooth ports, bPort for "PB" and mPort for the other slot; null means no port is open.
     */
    private PortManager bPort;
    private PortManager mPort;
    /**
     * Set by PrinterServiceConnection once the GpService binding completes, and set back to null
     * on disconnect.
     */
    public GpService m_xxService = null;
    private static boolean hasRegDisconnectReceiver = false;
    private IntentFilter bluDisconnectFilter;
    /**
     * Last device resolved from a slot address. It is static, so it outlives this instance, and
     * the SP bond receiver compares incoming devices against it.
     */
    private static BluetoothDevice mDevice = null;

    /**
     * Binds GpService at once with BIND_AUTO_CREATE; m_xxService stays null until the connection
     * callback arrives.
     */
    public XBM_PrintManager(XBM_BrowserActivity xxMainer) {
        m_xxMainer = xxMainer;
        PrinterServiceConnection conn = new PrinterServiceConnection();
        Intent intent = new Intent(m_xxMainer, GpService.class);
        m_xxMainer.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns 2 when the slot's type or address parameter is missing, 1 when no driver is set, and
     * otherwise the driver's own result. That result can come back before the connection is known:
     * GP and SP return 0, and ZP returns 1, while a thread is still connecting.
     */
    public int InitPrinter(String Mode) {
        // Opened before the parameters are read. The drivers close it once their connection
        // attempt ends, and showDialog's timer closes it after 8000 ms otherwise.
        showDialog("打印机连接中");
        if (Mode.equals("PB")) {
            PB_Type = this.m_xxMainer.GetParameter(1, "PB_Type");
            PB_Addr = this.m_xxMainer.GetParameter(1, "PB_Addr");
            PB_Name = this.m_xxMainer.GetParameter(1, "PB_Name");
            PB_Kape = this.m_xxMainer.GetParameter(1, "PB_Kape");
            // A missing Kape becomes "0", the value the drivers compare against.
            if (PB_Kape == null) PB_Kape = "0";
            if (PB_Type == null || PB_Addr == null) {
                Toast("读取参数失败");
                closeDialog();
                return 2;
            } else {
                // Stores the address under "PB_TMA" followed by the type code, for example
                // "PB_TMA02" for type "02", before the driver is created.
                this.m_xxMainer.SetParameter(1, "PB_TMA" + PB_Type, PB_Addr);
            }
            // Codes "01" to "04" pick the GP, HP, ZP or SP driver. Each call makes a new driver
            // object, so state held by the driver, such as the SP handler and receiver, starts
            // fresh.
            if (PB_Type.equals("01")) this.b_xxDriver = new GP_PrintDriver();
            else if (PB_Type.equals("02")) this.b_xxDriver = new HP_PrintDriver();
            else if (PB_Type.equals("03")) this.b_xxDriver = new ZP_PrintDriver();
            else if (PB_Type.equals("04")) this.b_xxDriver = new SP_PrintDriver();
            if (this.b_xxDriver == null) return 1;
            return this.b_xxDriver.InitPrinter(Mode);
        }
        // Same steps as the "PB" branch, for the slot that every other mode uses.
        PD_Type = this.m_xxMainer.GetParameter(1, "PD_Type");
        PD_Addr = this.m_xxMainer.GetParameter(1, "PD_Addr");
        PD_Name = this.m_xxMainer.GetParameter(1, "PD_Name");
        PD_Kape = this.m_xxMainer.GetParameter(1, "PD_Kape");
        if (PD_Kape == null) PD_Kape = "0";
        if (PD_Type == null || PD_Addr == null) {
            Toast("读取参数失败");
            closeDialog();
            return 2;
        } else {
            // For example, type "01" stores the address under "PD_TMA01".
            this.m_xxMainer.SetParameter(1, "PD_TMA" + PD_Type, PD_Addr);
        }
        if (PD_Type.equals("01")) this.m_xxDriver = new GP_PrintDriver();
        else if (PD_Type.equals("02")) this.m_xxDriver = new HP_PrintDriver();
        else if (PD_Type.equals("03")) this.m_xxDriver = new ZP_PrintDriver();
        else if (PD_Type.equals("04")) this.m_xxDriver = new SP_PrintDriver();
        if (this.m_xxDriver == null) return 1;
        return this.m_xxDriver.InitPrinter(Mode);
    }
    /**
     * Returns 1 when the slot has no driver yet, otherwise the driver's result.
     */
    public int ClosePrinter(String Mode) {
        if (Mode.equals("PB")) {
            if (this.b_xxDriver == null) return 1;
            return this.b_xxDriver.ClosePrinter(Mode);
        }
        if (this.m_xxDriver == null) return 1;
        return this.m_xxDriver.ClosePrinter(Mode);
    }
    /**
     * With no driver yet this falls back to a full InitPrinter. The dialog is closed first because
     * showDialog opens a dialog only when none is showing, so InitPrinter's own dialog can appear.
     */
    public int CheckPrinter(String Mode) {
        if (Mode.equals("PB")) {
            if (this.b_xxDriver == null) {
                closeDialog();
                return InitPrinter(Mode);
            }
            return this.b_xxDriver.CheckPrinter(Mode);
        }
        if (this.m_xxDriver == null) {
            closeDialog();
            return InitPrinter(Mode);
        }
        return this.m_xxDriver.CheckPrinter(Mode);
    }
    /**
     * Takes the page size in input units and converts it with the current DPI_Meter, so it belongs
     * after InitPrinter. For example, cx 11520 with DPI_Meter 203 gives 11520*203/1440 = 1624
     * dots. It also reloads PD_Mode, which fixes the driver for the whole page.
     */
    public void InitReporter (int cx, int cy, int nNumber) {
        PageNumber = nNumber ;
        PageCx = (int)(cx * DPI_Meter / 1440.0 + 0.5) ;
        PageCy = (int)(cy * DPI_Meter / 1440.0 + 0.5) ;
        PD_Mode = this.m_xxMainer.GetParameter(1,"PD_Mode");
    }
    /**
     * Shows the progress dialog for the print run; when the chosen slot has no driver, it closes
     * the dialog again and starts nothing.
     */
    public void StartPageDoc() {
        if (PD_Mode.equals("PB")) {
            showDialog("正在打印中");
            if (this.b_xxDriver != null) this.b_xxDriver.StartPageDoc();
            else closeDialog();
        } else {
            showDialog("正在打印中");
            if (this.m_xxDriver != null) this.m_xxDriver.StartPageDoc();
            else closeDialog();
        }
    }
    /**
     * Sends the finished page through the PD_Mode slot's driver, then closes the dialog that
     * StartPageDoc opened.
     */
    public void ClosePageDoc() {
        if (PD_Mode.equals("PB")) {
            this.b_xxDriver.ClosePageDoc();
            closeDialog();
        } else {
            this.m_xxDriver.ClosePageDoc();
            closeDialog();
        }
    }
    /**
     * Clears the page state after a job; the shared images, font settings, DPI_Meter and PD_Mode
     * keep their values.
     */
    public void CloseReporter() {
        PageCx = 0;
        PageCy = 0;
        nImageID = 0;
        PageNumber = 0 ;
    }
    /**
     * Each value is rounded half up after scaling: with DPI_Meter 203, x = 720 gives 101.5, plus
     * 0.5, truncated to 102. Only the left edge is tested against PageCx; width and height pass
     * unclipped.
     */
    public void FillRectDoc(int x, int y, int cx, int cy, String xxColor) {
        x = (int)( x * DPI_Meter / 1440.0 + 0.5) ;
        y = (int)( y * DPI_Meter / 1440.0 + 0.5) ;
        cx = (int)(cx * DPI_Meter / 1440.0 + 0.5) ;
        cy = (int)(cy * DPI_Meter / 1440.0 + 0.5) ;
        if (PD_Mode.equals("PB")) {
            if (x < PageCx) this.b_xxDriver.FillRectDoc(x,y,cx,cy,xxColor);
        } else {
            if (x < PageCx) this.m_xxDriver.FillRectDoc(x,y,cx,cy,xxColor);
        }
    }
    /**
     * Only the size is scaled; name and style are stored as given. Every later DrawTextDoc uses
     * these values until the next call here.
     */
    public void SetFontDesc(String fontName, int fontSize, int fontStyle) {
        FontName = fontName ;
        FontStyle = fontStyle ;
        FontSize = (int)( fontSize * DPI_Meter / 1440.0 + 0.5);
    }
    /**
     * The line width is scaled like the coordinates, but only the SP driver passes nWide on to its
     * printer.
     */
    public void DrawLineDoc(int x1, int y1, int x2, int y2, int nWide, String xxColor) {
        x1 = (int)(x1 * DPI_Meter / 1440.0 + 0.5) ;
        y1 = (int)(y1 * DPI_Meter / 1440.0 + 0.5) ;
        x2 = (int)(x2 * DPI_Meter / 1440.0 + 0.5) ;
        y2 = (int)(y2 * DPI_Meter / 1440.0 + 0.5) ;
        nWide = (int)(nWide * DPI_Meter / 1440.0 + 0.5) ;
        if (PD_Mode.equals("PB")) {
            if (x1 < PageCx) this.b_xxDriver.DrawLineDoc(x1, y1, x2, y2, nWide, xxColor);
        } else {
            if (x1 < PageCx) this.m_xxDriver.DrawLineDoc(x1, y1, x2, y2, nWide, xxColor);
        }
    }
    /**
     * Only the anchor point is scaled; the driver then moves it by the alignment bits in textMode,
     * using a text height derived from FontSize.
     */
    public void DrawTextDoc(int x, int y, String strText, int textMode, String fontColor) {
        x = (int)(x * DPI_Meter / 1440.0 + 0.5) ;
        y = (int)(y * DPI_Meter / 1440.0 + 0.5) ;
        if (PD_Mode.equals("PB")) {
            if (x < PageCx) this.b_xxDriver.DrawTextDoc(x,y,strText ,textMode,fontColor);
        } else {
            if (x < PageCx) this.m_xxDriver.DrawTextDoc(x,y,strText ,textMode,fontColor);
        }
    }
    /**
     * Decodes the Base64 image and stretches it to the scaled width and height. It passes the
     * unscaled x and y to DrawImage, which scales them itself, while the left-edge test here
     * scales x separately with the same formula.
     */
    public void DrawImageDoc(int x, int y, int cx, int cy, String strLinker) {
        Bitmap bitmap = stringToBitmap(strLinker) ;
        cx = (int)(cx * DPI_Meter / 1440.0 + 0.5) ;
        cy = (int)(cy * DPI_Meter / 1440.0 + 0.5) ;
        bitmap = getZoomImage(bitmap, cx, cy) ;
        if ((int)(x * DPI_Meter / 1440.0 + 0.5) < PageCx) DrawImage(x,y,bitmap);
    }
    /**
     * A null bitmap, coming from a failed decode, an unknown share code or a zero target size,
     * stops here so no driver receives it. This method has no PageCx test of its own.
     */
    public void DrawImage(int x, int y,Bitmap bitmap) {
        if (bitmap == null) return ;
        x = (int)(x * DPI_Meter / 1440.0 + 0.5) ;
        y = (int)(y * DPI_Meter / 1440.0 + 0.5) ;
        if (PD_Mode.equals("PB")) this.b_xxDriver.DrawImage(x,y,bitmap);
        else this.m_xxDriver.DrawImage(x,y,bitmap);
    }
    /**
     * Mode 8 goes to DrawQRCode with the raw arguments because that method does its own scaling;
     * scaling here first would apply the factor twice.
     */
    public void DrawBarcode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
        if (nMode == 8) {  //QRCode
            DrawQRCode(x, y, cx, cy, nMode, strSource, xxColor);
            return;
        }
        // Every other mode is drawn as a linear barcode; each driver uses its CODE128 setting
        // whatever nMode is.
        x = (int)(x * DPI_Meter / 1440.0 + 0.5) ;
        y = (int)(y * DPI_Meter / 1440.0 + 0.5) ;
        cx = (int)(cx * DPI_Meter / 1440.0 + 0.5) ;
        cy = (int)(cy * DPI_Meter / 1440.0 + 0.5) ;
        if (PD_Mode.equals("PB")) {
            if (x < PageCx) this.b_xxDriver.DrawBarcode(x,y,cx,cy,nMode,strSource,xxColor);
        } else {
            if (x < PageCx) this.m_xxDriver.DrawBarcode(x,y,cx,cy,nMode,strSource,xxColor);
        }
    }
    /**
     * Also callable directly. The drivers derive the QR module size from the smaller of the scaled
     * width and height.
     */
    public void DrawQRCode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
        x = (int)(x * DPI_Meter / 1440.0 + 0.5) ;
        y = (int)(y * DPI_Meter / 1440.0 + 0.5) ;
        cx = (int)(cx * DPI_Meter / 1440.0 + 0.5) ;
        cy = (int)(cy * DPI_Meter / 1440.0 + 0.5) ;
        if (PD_Mode.equals("PB")) {
            if (x < PageCx)  this.b_xxDriver.DrawQRCode (x, y, cx, cy, nMode, strSource, xxColor);
        } else {
            if (x < PageCx)  this.m_xxDriver.DrawQRCode (x, y, cx, cy, nMode, strSource, xxColor);
        }
    }
    /**
     * Decodes once and keeps the bitmap under strCode, so repeated DrawShareImage calls skip
     * decoding. A repeated code replaces the earlier image, a failed decode stores null, and the
     * code is returned unchanged.
     */
    public String CreateShareImage (String strCode,String strType,String strImage) {
        Bitmap bitmap = null ;
        if (m_xxShareImage == null) {
            m_xxShareImage = new HashMap<String,Bitmap>();
        }
        bitmap = stringToBitmap(strImage);
        m_xxShareImage.put(strCode,bitmap);
        return strCode ;
    }
    /**
     * Scales the cached bitmap afresh on each call, so one cached image can be drawn at several
     * sizes while the cached original stays as stored.
     */
    public void DrawShareImage(int x, int y, int cx, int cy, String strCode) {
        if (m_xxShareImage == null) return ;
        // An unknown code gives null here, getZoomImage then returns null as well, and DrawImage
        // draws nothing.
        Bitmap bitmap = m_xxShareImage.get(strCode) ;
        cx = (int)(cx * DPI_Meter / 1440.0 + 0.5) ;
        cy = (int)(cy * DPI_Meter / 1440.0 + 0.5) ;
        bitmap = getZoomImage(bitmap, cx, cy) ;
        DrawImage(x,y,bitmap);
    }
    /**
     * Turns the adapter on if needed and checks only once, after a 500 ms wait; an adapter that
     * takes longer to switch on counts as a failure here.
     */
    private boolean EnableBluetooth() {
        m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_BtAdapter != null) {
            if (m_BtAdapter.isEnabled())  return true;
            m_BtAdapter.enable();
            try { Thread.sleep(500); }catch (InterruptedException e) { e.printStackTrace();}
            if (m_BtAdapter.isEnabled()) {
                Log.d(DEBUG_TAG, "EnableBluetooth --> Open OK");
                return true ;
            }
        } else {
            Log.d(DEBUG_TAG, "Bluetooth Adapter is null.");
        }
        return false;
    }
    /**
     * Opens a dialog only when none is showing; a request made while one is up is ignored, message
     * included.
     */
    private void showDialog(String Msg){
        if(loadingDialog == null) {
            loadingDialog = LoadingDialog.createLoadingDialog(m_xxMainer, Msg);
            loadingDialog.show();
            final Dialog xxDialog = loadingDialog;
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (loadingDialog == xxDialog) closeDialog();
                }
            };
            // Dismisses this dialog after 8000 ms even when no connection callback does; a newer
            // dialog is left to its own timer.
            timer.schedule(task, 8000);
        }
    }
    /**
     * Does nothing when no dialog is showing, so drivers and the timer task can call it any number
     * of times.
     */
    private void closeDialog() {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    //枚举打印机
    public String GetPrinter() {
        // Builds a JSON array with one object per bonded device, each holding DeviceName and
        // BDAddress. An absent or disabled adapter leaves the list empty, giving "[]".
        BluetoothDevice device;
        Set<BluetoothDevice> Device_List;
        Map  map ;
        List list = new ArrayList();
        m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_BtAdapter != null && m_BtAdapter.isEnabled()) {
            m_BtAdapter.enable();
            Device_List = m_BtAdapter.getBondedDevices();
            if (Device_List.size() > 0) {
                for (Iterator<BluetoothDevice> iterator = Device_List.iterator(); iterator.hasNext(); ) {
                    device = iterator.next();
                    map = new HashMap<String, String>() ;
                    map.put("DeviceName" ,  device.getName());
                    map.put("BDAddress", device.getAddress());
                    list.add(map);
                }
            }
        }
        JSONArray jsonArray = new JSONArray(list);
        return jsonArray.toString();
    }

    /**
     * Returns 0 when the slot's device reports connected and 1 otherwise, including a missing
     * adapter or any exception. isConnected is reached through reflection, so if the method cannot
     * be found or called, the catch returns 1.
     */
    public int GetPrinterState(String Mode){
        m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (m_BtAdapter != null) {
            if (m_BtAdapter.isEnabled()) m_BtAdapter.enable();
            try {
                if(Mode.equals("PB")){
                    // Also overwrites the static mDevice that the SP bond receiver compares
                    // against.
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PB_Addr);
                }else {
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PD_Addr);
                }
                Method getConnectionStateMethod = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
                getConnectionStateMethod.setAccessible(true);
                Method isConnectedMethod  = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                getConnectionStateMethod.setAccessible(true);
                final boolean connected =(Boolean) isConnectedMethod.invoke(mDevice, (Object[]) null);
                if(connected){
                    return 0;
                }else{
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }
        }
        return 1;
    }
    /**
     * Checks the slot's address format, makes sure Bluetooth is on and stops any running
     * discovery. A bad address or a failed enable returns false with a toast; an exception after
     * the checks is logged and still returns true.
     */
    private boolean ResetBlueToothAdapter(String Mode) {
        try {
            if (Mode.equals("PB")) {
                if (!BluetoothAdapter.checkBluetoothAddress(PB_Addr)) {
                    Toast("蓝牙地址错误");
                    return false;
                }
            } else {
                if (!BluetoothAdapter.checkBluetoothAddress(PD_Addr)) {
                    Toast("蓝牙地址错误");
                    return false;
                }
            }
            if (!EnableBluetooth()) {
                Toast("打开蓝牙失败");
                return false;
            }
            m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (m_BtAdapter.isDiscovering()) m_BtAdapter.cancelDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * Short toast in the activity; SP CheckPrinter posts its own toast through runOnUiThread
     * because it runs on a background thread.
     */
    public void Toast(String str) {
        Toast.makeText(m_xxMainer, str, Toast.LENGTH_SHORT).show();
    }
    /**
     * Contract that every printer backend implements. Coordinates and sizes arrive already in
     * dots; InitPrinter, ClosePrinter and CheckPrinter take the slot mode, while the page calls
     * read the shared PD_Mode.
     */
    public interface XBM_PrintDriver{
            int InitPrinter(String Mode);
            int ClosePrinter(String Mode);
            int CheckPrinter(String Mode);
            void StartPageDoc();
            void ClosePageDoc();
            void FillRectDoc(int x, int y, int cx, int cy, String xxColor);
            void DrawLineDoc(int x1, int y1, int x2, int y2, int nWide, String xxColor);
            void DrawTextDoc(int x, int y, String strText, int textMode, String fontColor);
            void DrawImage(int x, int y,Bitmap bitmap);
            void DrawBarcode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor);
            void DrawQRCode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor);
    }
    /**
     * Backend built on LabelCommand and PortManager: it keeps one BluetoothPort per slot, collects
     * a page of label commands in m_xxPage and writes the bytes in ClosePageDoc.
     */
    public class GP_PrintDriver implements XBM_PrintDriver {
        /**
         * Closes any port left from earlier, checks the adapter, then opens the new port on
         * m_xxWorker and returns 0 without waiting. The outcome reaches the activity as
         * XDeviceItem.nState 0 or 1 together with ID_UPDATE_DEVICE_STATE.
         */
        @Override
        public int InitPrinter(String Mode) {
            try {
                // Every backend sets 203 here; page sizes computed by InitReporter before any
                // InitPrinter come out as 0.
                DPI_Meter = 203;
                if (Mode.equals("PB")){
                    if(bPort != null) {
                        bPort.closePort();
                        bPort = null;
                    }
                }else{
                    if(mPort != null) {
                        mPort.closePort();
                        mPort = null;
                    }
                }
                if (!ResetBlueToothAdapter(Mode)) {
                    closeDialog() ;
                    return 1;
                }
                // openPort runs on its own thread so the calling thread does not wait for the
                // Bluetooth connect.
                m_xxWorker = new Thread(new Runnable() {
                    public void run() {
                        if (Mode.equals("PB")){
                            bPort = new BluetoothPort(PB_Addr);
                            isOpenPort = bPort.openPort();
                            if  (isOpenPort) {
                                closeDialog() ;
                                // XDeviceItem.nState is static; 0 here means the port opened and 1
                                // means it did not, the same codes the other backends use for
                                // connected and not connected.
                                XDeviceItem.nState = 0;
                                Message msg = new Message();
                                msg.what = ID_UPDATE_DEVICE_STATE;
                                m_xxMainer.m_xxNotifier.sendMessage(msg);
                            } else {
                                closeDialog() ;
                                XDeviceItem.nState = 1 ;
                                Message msg = new Message();
                                msg.what = ID_UPDATE_DEVICE_STATE;
                                m_xxMainer.m_xxNotifier.sendMessage(msg);
                            }
                        } else{
                            mPort = new BluetoothPort(PD_Addr);
                            isOpenPort = mPort.openPort();
                            if ( isOpenPort ) {
                                closeDialog() ;
                                XDeviceItem.nState = 0;
                                Message msg = new Message();
                                msg.what = ID_UPDATE_DEVICE_STATE;
                                m_xxMainer.m_xxNotifier.sendMessage(msg);
                            } else {
                                closeDialog() ;
                                XDeviceItem.nState = 1 ;
                                Message msg = new Message();
                                msg.what = ID_UPDATE_DEVICE_STATE;
                                m_xxMainer.m_xxNotifier.sendMessage(msg);
                            }
                        }
                    }
                });
                m_xxWorker.start();
            }catch (Exception e) {
                e.printStackTrace();
                Toast(e.getMessage());
            }
            // Closes the dialog as soon as the thread has started, before the connection result is
            // known.
            closeDialog() ;
            return 0;
        }
        /**
         * Reports state 1 only when a port was open and gets closed; returns 0 in every case.
         */
        @Override
        public int ClosePrinter(String Mode) {
            try {
                if (Mode.equals("PB")) {
                    if (bPort != null) {
                        bPort.closePort();
                        bPort = null;
                        XDeviceItem.nState = 1;
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                    }
                } else {
                    if (mPort != null) {
                        mPort.closePort();
                        mPort = null;
                        XDeviceItem.nState = 1;
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                Toast(e.getMessage());
            }
            return 0;
        }
        /**
         * With a port already open, it closes and reopens the port on the calling thread and
         * returns 0 on success. With none, it starts InitPrinter, reports 1 at once and leaves the
         * worker to report the real state later.
         */
        @Override
        public int CheckPrinter(String Mode) {
            int nResult = 1;
            try {
                if (Mode.equals("PB")) {
                    if (bPort == null) {
                        InitPrinter(Mode);
                    } else {
                        bPort.closePort();
                        bPort = new BluetoothPort(PB_Addr);
                        isOpenPort = bPort.openPort();
                        if (isOpenPort) nResult = 0;
                        else nResult = 1;
                    }
                } else {
                    if (mPort == null) {
                        InitPrinter(Mode);
                    } else {
                        mPort.closePort();
                        mPort = new BluetoothPort(PD_Addr);
                        isOpenPort = mPort.openPort();
                        if (isOpenPort) nResult = 0;
                        else nResult = 1;
                    }
                }
                // Sent on the InitPrinter path too, where nResult is still 1.
                XDeviceItem.nState = nResult;
                Message msg = new Message();
                msg.what = ID_UPDATE_DEVICE_STATE;
                m_xxMainer.m_xxNotifier.sendMessage(msg);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return nResult ;
        }
        /**
         * Starts a new command buffer whose size is the page in dots divided by 8, width capped at
         * 72: PageCx 640 gives 80, capped to 72, and PageCy 400 gives 50. A Kape other than "0"
         * gives gap 0, otherwise gap 2. Reference 0,0 and a clear follow, so each page starts
         * empty.
         */
        @Override
        public void StartPageDoc(){
            m_xxPage=new LabelCommand();
            int nCx = PageCx/8 ;
            if (nCx > 72) nCx = 72 ;
            int nCy = PageCy/8 ;
            m_xxPage.addSize(nCx, nCy);
            if (PD_Mode.equals("PB")) {
                if (PB_Kape != null && !PB_Kape.equals("0")) m_xxPage.addGap(0);
                else m_xxPage.addGap(2);
            } else {
                if (PD_Kape != null && !PD_Kape.equals("0")) m_xxPage.addGap(0);
                else m_xxPage.addGap(2);
            }
            m_xxPage.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);
            m_xxPage.addReference(0,0);
            m_xxPage.addCls();
        }
        /**
         * Appends the print command and writes the whole buffer straight to the slot's port; when
         * the port is null the page is dropped without a message.
         */
        @Override
        public void ClosePageDoc() {
            try{
                m_xxPage.addPrint(1,1);
                Vector<Byte> vByte = m_xxPage.getCommand();
                if (PD_Mode.equals("PB")) {
                    if (bPort == null) return;
                    bPort.writeDataImmediately(vByte, 0, vByte.size());
                } else {
                    if (mPort == null) return;
                    mPort.writeDataImmediately(vByte, 0, vByte.size());
                }
            }catch (Exception e) {
                e.printStackTrace();
                Toast(e.getMessage());
            }
        }
        /**
         * Sent as a box outline with thickness 1; the colour argument is not passed on.
         */
        @Override
        public void FillRectDoc(int x, int y, int cx, int cy, String xxColor) {
            m_xxPage.addBox(x, y, cx, cy, 1);
        }
        /**
         * Sent as a filled bar from the start point, sized inclusively from the end point: (10,20)
         * to (110,20) becomes a 101 by 1 bar. An end point left of or above the start gives a zero
         * or negative size.
         */
        @Override
        public void DrawLineDoc(int x1, int y1, int x2, int y2, int nWide, String xxColor) {
            m_xxPage.addBar(x1,y1,x2- x1 + 1,y2- y1 + 1);
        }
        /**
         * FontSize/24 picks a multiplier from 1 to 8 on a base height of 24; 0 or anything above 8
         * falls back to 1. For example, FontSize 50 gives 2, so the text is treated as 48 dots
         * high. Bits 0x200 and 0x100 move x left by half or all of GetTextWide, and 0x800 and
         * 0x400 move y up by half or all of the height; 0x200 wins over 0x100 and 0x800 over
         * 0x400.
         */
        @Override
        public void DrawTextDoc(int x, int y, String strText, int textMode, String fontColor) {
            LabelCommand.FONTMUL xxCx = LabelCommand.FONTMUL.MUL_1 ;
            LabelCommand.FONTMUL xxCy = LabelCommand.FONTMUL.MUL_1 ;
            int fontSize = FontSize / 24;
            int textHight = 24;
            switch (fontSize) {
                case 1:
                    xxCx = LabelCommand.FONTMUL.MUL_1;
                    xxCy = LabelCommand.FONTMUL.MUL_1;
                    break;
                case 2:
                    xxCx = LabelCommand.FONTMUL.MUL_2;
                    xxCy = LabelCommand.FONTMUL.MUL_2;
                    break;
                case 3:
                    xxCx = LabelCommand.FONTMUL.MUL_3;
                    xxCy = LabelCommand.FONTMUL.MUL_3;
                    break;
                case 4:
                    xxCx = LabelCommand.FONTMUL.MUL_4;
                    xxCy = LabelCommand.FONTMUL.MUL_4;
                    break;
                case 5:
                    xxCx = LabelCommand.FONTMUL.MUL_5;
                    xxCy = LabelCommand.FONTMUL.MUL_5;
                    break;
                case 6:
                    xxCx = LabelCommand.FONTMUL.MUL_6;
                    xxCy = LabelCommand.FONTMUL.MUL_6;
                    break;
                case 7:
                    xxCx = LabelCommand.FONTMUL.MUL_7;
                    xxCy = LabelCommand.FONTMUL.MUL_7;
                    break;
                case 8:
                    xxCx = LabelCommand.FONTMUL.MUL_8;
                    xxCy = LabelCommand.FONTMUL.MUL_8;
                    break;
                default:
                    xxCx = LabelCommand.FONTMUL.MUL_1;
                    xxCy = LabelCommand.FONTMUL.MUL_1;
                    fontSize = 1;
                    break;
            }
            textHight = 24 * fontSize ;
            if ((0x200 & textMode) > 0) {
                x=x-(GetTextWide(textHight,strText)/2) ;
            } else if ((0x100 & textMode) >0) {
                x=x-(GetTextWide(textHight,strText)) ;
            }
            if ((0x800 & textMode) >0) {
                y=y-textHight/2 ;
            } else if ((0x400 & textMode) >0) {
                y=y-textHight;
            }
            m_xxPage.addText(x,y, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0, xxCx, xxCy, strText);
        }
        /**
         * Overwrite mode at the bitmap's own width; the bitmap arrives already scaled by the
         * manager.
         */
        @Override
        public void DrawImage(int x, int y,Bitmap bitmap) {
            m_xxPage.addBitmap(x,y, LabelCommand.BITMAP_MODE.OVERWRITE,bitmap.getWidth(),bitmap);
        }
        /**
         * An area wider than tall gives a horizontal CODE128 of height cy. Otherwise the barcode
         * is rotated 90 degrees with height cx and anchored at x+cx, the right edge of the area.
         * Human-readable text is disabled in both cases.
         */
        @Override
        public void DrawBarcode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
            if (cx > cy) {                      //Horizontal
                m_xxPage.add1DBarcode(
                        x, y, LabelCommand.BARCODETYPE.CODE128, cy, LabelCommand.READABEL.DISABLE, LabelCommand.ROTATION.ROTATION_0, strSource);
            }else {
                m_xxPage.add1DBarcode(
                        x+cx, y, LabelCommand.BARCODETYPE.CODE128, cx, LabelCommand.READABEL.DISABLE, LabelCommand.ROTATION.ROTATION_90, strSource);
            }

        }
        /**
         * Module size is the smaller side divided by 28, capped at 10: an area of 203 by 300 gives
         * 7, and sides under 28 give 0.
         */
        @Override
        public void DrawQRCode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
            int nWeight = cx/28 ;
            if (cx > cy) nWeight = cy/28 ;
            if (nWeight > 10) nWeight = 10 ;
            m_xxPage.addQRCode(x, y,LabelCommand.EEC.LEVEL_L,nWeight,LabelCommand.ROTATION.ROTATION_0, strSource);
        }
    }
    /**
     * Backend that issues its commands through PrinterHelper's static methods; the per-slot
     * PrinterHelper objects only mark that a slot was set up, and page calls use the same static
     * methods whichever slot is active.
     */
    public class HP_PrintDriver implements XBM_PrintDriver {
        /**
         * The first call for a slot creates its PrinterHelper. Later calls read getstatus into
         * nState, and a status of 0 skips reconnecting and reports 0 straight away. Otherwise
         * PortOpenBT runs on a worker thread, where 0 maps to XDeviceItem.nState 0 and anything
         * else to 1. Always returns 0.
         */
        @Override
        public int InitPrinter(String Mode) {
            try {
                DPI_Meter = 203;
                if (Mode.equals("PB")) {
                    if (hb_xxPrinter == null) hb_xxPrinter = new PrinterHelper(m_xxMainer, "HB");
                    else nState = PrinterHelper.getstatus();
                } else {
                    if (hp_xxPrinter == null) hp_xxPrinter = new PrinterHelper(m_xxMainer, "HP");
                    else nState = PrinterHelper.getstatus();
                }
                if (!ResetBlueToothAdapter(Mode)) {
                    closeDialog() ;
                    return 1;
                }
                if (nState != 0) {
                    m_xxWorker = new Thread(new Runnable() {
                        public void run() {
                            try {
                                if (Mode.equals("PB")) nState = PrinterHelper.PortOpenBT(PB_Addr);
                                else nState = PrinterHelper.PortOpenBT(PD_Addr);
                                if (nState == 0) XDeviceItem.nState = 0;
                                else XDeviceItem.nState = 1;
                                closeDialog() ;
                                Message msg = new Message();
                                msg.what = ID_UPDATE_DEVICE_STATE;
                                m_xxMainer.m_xxNotifier.sendMessage(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    m_xxWorker.start();
                } else {
                    XDeviceItem.nState = nState;
                    closeDialog() ;
                    Message msg = new Message();
                    msg.what = ID_UPDATE_DEVICE_STATE;
                    m_xxMainer.m_xxNotifier.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast(e.getMessage());
            }
            return 0;
        }
        /**
         * Closes the port only when the slot was set up, then sets both nState and
         * XDeviceItem.nState to 1 and closes the dialog. Returns 1 in every case.
         */
        @Override
        public int ClosePrinter(String Mode) {
            if (Mode.equals("PB")) {
                if (hb_xxPrinter != null) {
                    try {
                        PrinterHelper.PortClose();
                        hb_xxPrinter = null;
                        nState = 1;
                        XDeviceItem.nState = 1 ;
                        closeDialog() ;
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                    } catch (Exception e) {e.printStackTrace(); Toast(e.getMessage());}
                }
            } else {
                if (hp_xxPrinter != null) {
                    try {
                        PrinterHelper.PortClose();
                        hp_xxPrinter = null;
                        nState = 1;
                        XDeviceItem.nState = 1 ;
                        closeDialog() ;
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                    } catch (Exception e) { e.printStackTrace(); Toast(e.getMessage()); }
                }
            }
            return 1;
        }
        /**
         * Runs InitPrinter when the slot was never set up, which yields 0, and otherwise reads
         * getstatus. An exception returns 1 without notifying the activity.
         */
        @Override
        public int CheckPrinter(String Mode) {
            int nResult = 1 ;
            try {
                if (Mode.equals("PB")) {
                    if (hb_xxPrinter == null) nResult = InitPrinter(Mode);
                    else nResult = PrinterHelper.getstatus();
                } else {
                    if (hp_xxPrinter == null) nResult = InitPrinter(Mode);
                    else nResult = PrinterHelper.getstatus();
                }
            }catch (Exception e) {e.printStackTrace(); return nResult;}
            // Collapses the raw value: -1 becomes 1; 0, 2 and 4 pass through; 6 becomes 4;
            // anything else becomes 63. Only 0 is reported to the activity as state 0.
            if (nResult == -1) nResult = 1 ;
            else if (nResult == 0 )  nResult = 0 ;
            else  if (nResult == 2 )  nResult = 2 ;
            else if (nResult == 4 )  nResult = 4 ;
            else if (nResult == 6 )  nResult = 4 ;
            else nResult = 63 ;
            try {
                if (nResult == 0) XDeviceItem.nState = 0;    //打印机状态正常
                else XDeviceItem.nState = 1;
                Message msg = new Message();
                msg.what = ID_UPDATE_DEVICE_STATE;
                m_xxMainer.m_xxNotifier.sendMessage(msg);
            }catch (Exception e) { e.printStackTrace(); }
            return nResult;
        }
        /**
         * Sets the print area to PageCy dots high, plus 20 when the slot's Kape is not "0": PageCy
         * 400 gives "400" or "420".
         */
        @Override
        public void StartPageDoc(){
            int nCx = PageCx ;
            int nCy = PageCy ;
            try {
                if (PD_Mode.equals("PB")) {
                    if (PB_Kape.equals("0")) PrinterHelper.printAreaSize("0", "200", "200", String.valueOf(nCy), "1");
                    else {
                        nCy = nCy + 20 ;
                        PrinterHelper.printAreaSize("0", "200", "200", String.valueOf(nCy), "1");
                    }
                } else   {
                    if (PD_Kape.equals("0")) PrinterHelper.printAreaSize("0", "200", "200", String.valueOf(nCy), "1");
                    else {
                        nCy = nCy + 20 ;
                        PrinterHelper.printAreaSize("0", "200", "200", String.valueOf(nCy), "1");
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Form() is added only when Kape is "0", the same case in which StartPageDoc adds no
         * padding; Print() follows either way.
         */
        @Override
        public void ClosePageDoc() {
            try {
                if (PD_Mode.equals("PB")) {
                    if (PB_Kape.equals("0")) PrinterHelper.Form();
                } else {
                    if (PD_Kape.equals("0")) PrinterHelper.Form();
                }
                PrinterHelper.Print();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Box with thickness "1", using cx and cy exactly as the manager scaled them.
         */
        @Override
        public void FillRectDoc(int x, int y, int cx, int cy, String xxColor) {
            try {
                PrinterHelper.Box(String.valueOf(x), String.valueOf(y),String.valueOf(cx), String.valueOf(cy), "1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Thickness is fixed at "1", whatever the scaled nWide is.
         */
        @Override
        public void DrawLineDoc(int x1, int y1, int x2, int y2, int nWide, String xxColor) {
            try {
                PrinterHelper.Line(String.valueOf(x1), String.valueOf(y1),String.valueOf(x2), String.valueOf(y2), "1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Below 24, font 55 at 16 dots; below 32, font 7 at 24; below 48, font 55 magnified 2 at
         * 32; below 64, font 7 magnified 2 at 48; below 72, font 55 magnified 4 at 64. Anything
         * larger uses font 7 magnified 3, counted as 72 high below 96 and 96 from there on. For
         * example, FontSize 40 gives font 55, magnification 2 and height 32.
         */
        @Override
        public void DrawTextDoc(int x, int y, String strText, int textMode, String fontColor) {
            int nFont = 55 ; int nMag ; int textHight = 96 ;
            if (FontSize < 24) {nMag = 1 ; textHight = 16 ;}
            else if (FontSize < 32) {nMag = 1 ; nFont = 7 ; textHight = 24 ;}
            else if (FontSize < 48) {nMag = 2 ; textHight = 32 ;}
            else if (FontSize < 64) {nMag = 2 ; nFont = 7 ; textHight = 48 ;}
            else if (FontSize < 72) {nMag = 4 ; textHight = 64 ;}
            else {
                if (FontSize < 96) textHight = 72 ;
                nMag = 3 ; nFont = 7 ;
            }
            if ((0x200 & textMode) > 0) {
                x=x-(GetTextWide(textHight,strText)/2) ;
            } else if ((0x100 & textMode) >0) {
                x=x-(GetTextWide(textHight,strText)) ;
            }
            if ((0x800 & textMode) >0) {
                y=y-textHight/2 ;
            } else if ((0x400 & textMode) >0) {
                y=y-textHight;
            }
            // Magnification and bold are switched on only around this one Text call and reset
            // right after it, so they do not carry into the next command.
            try {
                if (nMag > 1) {
                    PrinterHelper.SetMag(String.valueOf(nMag), String.valueOf(nMag));
                }
                if ((FontStyle & 1)> 0) {
                    PrinterHelper.SetBold("1");
                }
                PrinterHelper.Text(PrinterHelper.TEXT,String.valueOf(nFont),"0",String.valueOf(x),String.valueOf(y),strText);
                if (nMag > 1) {
                    PrinterHelper.SetMag("1","1");
                }
                if ((FontStyle & 1)> 0) {
                    PrinterHelper.SetBold("0");
                }
            }catch (Exception e){e.printStackTrace();}
        }
        /**
         * Draws the bitmap at x, y at its already scaled size.
         */
        @Override
        public void DrawImage(int x, int y,Bitmap bitmap) {
            try{PrinterHelper.Expanded(String.valueOf(x), String.valueOf(y),bitmap,0,0);}catch (Exception e){
                e.printStackTrace();
            }
        }
        /**
         * An area wider than tall gives a horizontal barcode of height cy; sources longer than 12
         * characters use width "1" and shorter ones "2". Otherwise the barcode is vertical with
         * height cx and anchored at y+cy, the bottom edge of the area.
         */
        @Override
        public void DrawBarcode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
            if (cx > cy) {                      //Horizontal
                try {
                    if(strSource.length() > 12){
                        PrinterHelper.Barcode(PrinterHelper.BARCODE,PrinterHelper.code128, "1", "1",
                                String.valueOf(cy), String.valueOf(x), String.valueOf(y), false, "7", "0", "5", strSource);
                    }else{
                        PrinterHelper.Barcode(PrinterHelper.BARCODE,PrinterHelper.code128, "2", "1",
                                String.valueOf(cy), String.valueOf(x), String.valueOf(y), false, "7", "0", "5", strSource);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    PrinterHelper.Barcode(PrinterHelper.VBARCODE,PrinterHelper.code128, "2", "1",
                            String.valueOf(cx), String.valueOf(x), String.valueOf(y+cy), false, "7", "0", "5", strSource);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Module size is the smaller side divided by 28 with no cap: an area of 140 by 300 gives
         * "5".
         */
        @Override
        public void DrawQRCode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
            String nWeight = String.valueOf(cx/28) ;
            if (cx > cy) nWeight = String.valueOf(cy/28) ;
            try{PrinterHelper.PrintQR(PrinterHelper.BARCODE,String.valueOf(x), String.valueOf(y), "1",nWeight,strSource);}catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Backend on zpBluetoothPrinter with one object per slot, kept until ClosePrinter; page calls
     * pick zb_ for PD_Mode "PB" and zp_ otherwise.
     */
    public class ZP_PrintDriver implements XBM_PrintDriver {
        /**
         * Creates the slot's printer once, checks the adapter, then connects on a worker thread
         * that also copies the slot's name and address into XDeviceItem. Returns 1 both when the
         * adapter check fails and after the thread has started.
         */
        @Override
        public int InitPrinter(String Mode) {
            DPI_Meter = 203;
            if (Mode.equals("PB")) {
                if (zb_xxPrinter == null) {
                    zb_xxPrinter = new zpBluetoothPrinter(m_xxMainer);
                }
            }else{
                if(zp_xxPrinter == null){
                    zp_xxPrinter = new zpBluetoothPrinter(m_xxMainer);
                }
            }
            if (!ResetBlueToothAdapter(Mode)) return 1;
            m_xxWorker= new Thread( new Runnable (){
                public void run() {
                    try {
                        if(Mode.equals("PB")){
                            zb_xxPrinter.connect(PB_Addr);
                            XDeviceItem.DEVICENAME=PB_Name;
                            XDeviceItem.DEVICEMAC=PB_Addr;
                            if(zb_xxPrinter.isConnected()){
                                XDeviceItem.nState = 0;
                            }else{
                                XDeviceItem.nState = 1 ;
                            }
                        }else{
                            zp_xxPrinter.connect(PD_Addr);
                            XDeviceItem.DEVICENAME=PD_Name;
                            XDeviceItem.DEVICEMAC=PD_Addr;
                            if(zp_xxPrinter.isConnected()){
                                XDeviceItem.nState = 0;
                            }else{
                                XDeviceItem.nState = 1 ;
                            }
                        }
                        closeDialog() ;
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                    } catch (Exception e) { e.printStackTrace(); }
                } });
            m_xxWorker.start();
            return 1;
        }
        /**
         * Disconnects and drops the object, so the next InitPrinter builds a new one; reports
         * state 1 only if an object existed, and returns 0.
         */
        @Override
        public int ClosePrinter(String Mode) {
            if (Mode.equals("PB")) {
                if (zb_xxPrinter != null) {
                    zb_xxPrinter.disconnect();
                    zb_xxPrinter = null;
                    XDeviceItem.nState = 1;
                    Message msg = new Message();
                    msg.what = ID_UPDATE_DEVICE_STATE;
                    m_xxMainer.m_xxNotifier.sendMessage(msg);
                }
            } else {
                if (zp_xxPrinter != null) {
                    zp_xxPrinter.disconnect();
                    zp_xxPrinter = null;
                    XDeviceItem.nState = 1;
                    Message msg = new Message();
                    msg.what = ID_UPDATE_DEVICE_STATE;
                    m_xxMainer.m_xxNotifier.sendMessage(msg);
                }
            }
            return 0 ;
        }
        /**
         * Calls connect again on the calling thread and returns 0 when isConnected confirms it. A
         * slot with no printer object reports 1 without starting InitPrinter.
         */
        @Override
        public int CheckPrinter(String Mode) {
            int nResult = 1 ;
            try {
                if (Mode.equals("PB")) {
                    if (zb_xxPrinter == null) {
                        XDeviceItem.nState = 1;
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                        return 1;
                    }
                    zb_xxPrinter.connect(PB_Addr);
                    nResult = 1 ;
                    if(zb_xxPrinter.isConnected()) nResult = 0 ;
                }else{
                    if (zp_xxPrinter == null) {
                        XDeviceItem.nState = 1;
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                        return 1;
                    }
                    zp_xxPrinter.connect(PD_Addr);
                    nResult = 1 ;
                    if(zp_xxPrinter.isConnected()) nResult = 0 ;
                }
                XDeviceItem.nState = nResult;
                Message msg = new Message();
                msg.what = ID_UPDATE_DEVICE_STATE;
                m_xxMainer.m_xxNotifier.sendMessage(msg);
            }catch (Exception e) { e.printStackTrace(); }
            return nResult;
        }
        /**
         * Width is capped at 640 dots, and height gets 20 more when Kape is not "0": PageCx 800
         * and PageCy 300 with Kape "1" set up 640 by 320.
         */
        @Override
        public void StartPageDoc(){
            int nCx = PageCx ;
            int nCy = PageCy ;
            if (nCx > 640) nCx = 640 ;
            if (PD_Mode.equals("PB")) {
                if(PB_Kape.equals("0")) zb_xxPrinter.pageSetup(nCx,nCy);
                else  zb_xxPrinter.pageSetup(nCx,nCy+20);
            } else {
                if(PD_Kape.equals("0")) zp_xxPrinter.pageSetup(nCx,nCy);
                else  zp_xxPrinter.pageSetup(nCx,nCy+20);
            }
        }
        /**
         * Uses the same Kape test as StartPageDoc: "0" prints with (0,1), any other value with
         * (0,0).
         */
        @Override
        public void ClosePageDoc() {
            if (PD_Mode.equals("PB")) {
                if(PB_Kape.equals("0")) zb_xxPrinter.print(0,1);
                else zb_xxPrinter.print(0,0);
            } else {
                if(PD_Kape.equals("0")) zp_xxPrinter.print(0,1);
                else zp_xxPrinter.print(0,0);
            }
        }
        /**
         * Box outline of width 1, using cx and cy exactly as scaled.
         */
        @Override
        public void FillRectDoc(int x, int y, int cx, int cy, String xxColor) {
            if(PD_Mode.equals("PB")) zb_xxPrinter.drawBox(1,x,y,cx,cy);
            else                     zp_xxPrinter.drawBox(1,x,y,cx,cy);
        }
        @Override
        public void DrawLineDoc(int x1, int y1, int x2, int y2, int nWide, String xxColor) {
            if(PD_Mode.equals("PB")) zb_xxPrinter.drawLine(1,x1,y1,x2,y2,true);
            else                     zp_xxPrinter.drawLine(1,x1,y1,x2,y2,true);
        }
        /**
         * Fonts 1 to 6 cover FontSize below 24, 32, 48, 64, 96 and 128, with heights 16, 24, 32,
         * 48, 64 and 96; anything larger uses font 7 at 128. For example, FontSize 50 gives font 4
         * with height 48. Bit 1 of FontStyle sets bold and bit 4 sets underline.
         */
        @Override
        public void DrawTextDoc(int x, int y, String strText, int textMode, String fontColor) {
            int nFont = 0 ;
            int textHight = 128 ;
            if (FontSize < 24) {nFont = 1 ; textHight =16 ;}
            else if (FontSize < 32) {nFont = 2 ; textHight =24 ;}
            else if (FontSize < 48) {nFont = 3 ; textHight =32 ;}
            else if (FontSize < 64) {nFont = 4 ; textHight =48 ;}
            else if (FontSize < 96) {nFont = 5 ; textHight =64 ;}
            else if (FontSize < 128) {nFont = 6 ; textHight =96 ;}
            else nFont = 7 ;
            if ((0x200 & textMode) > 0) {
                x = x - GetTextWide(textHight,strText)/2;
            } else
                if ((0x100 & textMode)>0) {
                    x = x - GetTextWide(textHight,strText);
                }
            if ((0x800 & textMode) >0) {
                y = y - textHight/2 ;
            } else  if ((0x400 & textMode) >0) {
                    y = y - textHight;
            }
            boolean bBold = false ;
            if ((FontStyle & 1)> 0) {bBold = true ;}
            boolean bUnderline = false ;
            if ((FontStyle & 4)> 0) {bUnderline = true ;}
            if(PD_Mode.equals("PB")) zb_xxPrinter.drawText(x,y,strText,nFont,0,bBold?1:0,false,bUnderline);
            else                     zp_xxPrinter.drawText(x,y,strText,nFont,0,bBold?1:0,false,bUnderline);
        }
        /**
         * Sends the bitmap at its already scaled width and height.
         */
        @Override
        public void DrawImage(int x, int y,Bitmap bitmap) {
            if(PD_Mode.equals("PB")) zb_xxPrinter.drawGraphic(x,y,bitmap.getWidth(),bitmap.getHeight(),bitmap);
            else                     zp_xxPrinter.drawGraphic(x,y,bitmap.getWidth(),bitmap.getHeight(),bitmap);
        }
        /**
         * Module size is the smaller side divided by 48 with no cap: 203 by 203 gives 4.
         */
        @Override
        public void DrawQRCode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
            int nWeight = cx / 48 ;
            if (cx > cy) nWeight = cy / 48 ;
            if (PD_Mode.equals("PB")) zb_xxPrinter.drawQrCode(x,y,strSource, 0,nWeight,0);
            else                      zp_xxPrinter.drawQrCode(x,y,strSource, 0,nWeight,0);
        }
        /**
         * An area wider than tall gives a horizontal barcode of height cy (flag false); otherwise
         * the flag is true and the height is cx. The type 128 and width 3 stay fixed.
         */
        @Override
        public void DrawBarcode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
            if (PD_Mode.equals("PB")) {
                if (cx > cy) {
                    zb_xxPrinter.drawBarCode(x, y, strSource, 128, false, 3, cy);
                }else {
                    zb_xxPrinter.drawBarCode(x, y, strSource, 128, true, 3, cx);
                }
            } else {
                if (cx > cy) {
                    zp_xxPrinter.drawBarCode(x, y, strSource, 128, false, 3, cy);
                }else {
                    zp_xxPrinter.drawBarCode(x, y, strSource, 128, true, 3, cx);
                }
            }
        }
    }
    /**
     * Backend on PrinterInstance. Connection results come back as messages to mHandler, and an
     * unbonded device is paired through boundDeviceReceiver before connecting again.
     */
    public class SP_PrintDriver implements XBM_PrintDriver {
        /**
         * Built without a Looper argument, so it runs on the looper of the thread that constructs
         * this driver, the thread that calls the manager's InitPrinter. 101 marks connected with
         * state 0; 102 gives state 2; 103 gives XDeviceItem state 1 and nState 2; 104 gives state
         * 2 and nState 63. Other codes change nothing but still trigger the update message.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                closeDialog();
                switch (msg.what) {
                    case 101:
                        isConnected = true;
                        XDeviceItem.ISCONNECTED = isConnected;
                        XDeviceItem.nState = 0;
                        break;
                    case 102:
                        isConnected = false;
                        XDeviceItem.ISCONNECTED = isConnected;
                        XDeviceItem.nState = 2;
                        break;
                    case 103:
                        isConnected = false;
                        XDeviceItem.ISCONNECTED = isConnected;
                        XDeviceItem.nState = 1;
                        nState = 2;
                        break;
                    case 104:
                        isConnected = false;
                        XDeviceItem.ISCONNECTED = isConnected;
                        XDeviceItem.nState = 2;
                        nState = 63;
                        break;
                    default:
                        break;
                }
                UpdateConnection(isConnected);
                closeDialog();
            }
        };
        /**
         * Notifies the activity with ID_UPDATE_DEVICE_STATE; the handler has already written the
         * state into XDeviceItem before calling this.
         */
        private void UpdateConnection(boolean isConnected) {
            // 发送打开打印机消息
            Message msg = new Message();
            msg.what = ID_UPDATE_DEVICE_STATE;
            m_xxMainer.m_xxNotifier.sendMessage(msg);
        }
        /**
         * Resolves the slot's device into mDevice and creates a PrinterInstance bound to mHandler.
         * For an unbonded device, it registers the bond receiver and calls createBond by
         * reflection, then starts the connect thread anyway. Returns 0 unless the adapter check
         * fails.
         */
        @Override
        public int InitPrinter(String Mode) {
            try {
                DPI_Meter = 203 ;
                if (!ResetBlueToothAdapter(Mode)) {
                    closeDialog() ;
                    return 1;
                }
                if(Mode.equals("PB")) {
                    mDevice= BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PB_Addr);
                    sb_xxPrinter = PrinterInstance.getPrinterInstance(mDevice, mHandler);
                }else{
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PD_Addr);
                    sp_xxPrinter = PrinterInstance.getPrinterInstance(mDevice, mHandler);
                }
                // Only BOND_NONE starts pairing; a device that is already bonded or bonding goes
                // straight to the connect thread.
                if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    //利用反射方法调用BluetoothDevice.createBond()
                    final IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    m_xxMainer.registerReceiver(boundDeviceReceiver, filter);
                    try {
                        Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                        createBondMethod.invoke(mDevice);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
                if(Mode.equals("PB")){
                    if (sb_xxPrinter != null) new connect1Thread().start();
                }else{
                    if (sp_xxPrinter != null) new connectThread().start();
                }
            } catch (Exception e) { e.printStackTrace(); Toast(e.getMessage()); }
            return 0;
        }
        /**
         * Connect thread for the "PB" slot: it opens the connection unless isConnected is already
         * true, in which case it reports state 0 at once. isConnected is one field for both slots,
         * so true from either slot takes the report-0 branch.
         */
        private class connect1Thread extends Thread {
            public void run() {
                if (sb_xxPrinter != null) {
                    if (!isConnected) isConnected = sb_xxPrinter.openConnection();
                    else {
                        closeDialog() ;
                        XDeviceItem.nState = 0;
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                    }
                } else {
                    closeDialog() ;
                    XDeviceItem.nState = 1;
                    Message msg = new Message();
                    msg.what = ID_UPDATE_DEVICE_STATE;
                    m_xxMainer.m_xxNotifier.sendMessage(msg);
                }
            }
        }
        /**
         * Acts only on bond events for mDevice. BOND_BONDED unregisters the receiver and starts
         * the connect thread for the slot whose address matches, and BOND_NONE only unregisters;
         * BOND_BONDING leaves it registered.
         */
        private BroadcastReceiver boundDeviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(
                            BluetoothDevice.EXTRA_DEVICE);
                    if (mDevice.equals(device)) {
                        switch (device.getBondState()) {
                            case BluetoothDevice.BOND_BONDING:
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                m_xxMainer.unregisterReceiver(boundDeviceReceiver);
                                // The path of the mode whose address was paired is restarted.
                                if (device.getAddress().equals(PB_Addr) && sb_xxPrinter != null) new connect1Thread().start();
                                else if (sp_xxPrinter != null)  new connectThread().start();
                                break;
                            case BluetoothDevice.BOND_NONE:
                                m_xxMainer.unregisterReceiver(boundDeviceReceiver);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
        /**
         * Same steps as connect1Thread, for the non-"PB" slot's sp_xxPrinter.
         */
        private class connectThread extends Thread {
            public void run() {
                if (sp_xxPrinter != null) {
                    if (!isConnected) isConnected = sp_xxPrinter.openConnection();
                    else {
                        closeDialog() ;
                        XDeviceItem.nState = 0;
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                    }
                } else {
                    closeDialog() ;
                    XDeviceItem.nState = 1;
                    Message msg = new Message();
                    msg.what = ID_UPDATE_DEVICE_STATE;
                    m_xxMainer.m_xxNotifier.sendMessage(msg);
                }
            }
        }
        /**
         * Closes and drops the slot's printer and writes "PD_State" = "1" into the activity
         * parameters, for either slot; returns 1.
         */
        @Override
        public int ClosePrinter(String Mode) {
            if (Mode.equals("PB")) {
                if (sb_xxPrinter != null) {
                    sb_xxPrinter.closeConnection();
                    sb_xxPrinter = null;
                    m_xxMainer.SetParameter(1,"PD_State","1");
                }
            }else {
                if (sp_xxPrinter != null) {
                    sp_xxPrinter.closeConnection();
                    sp_xxPrinter = null;
                    m_xxMainer.SetParameter(1,"PD_State","1");
                }
            }
            return 1;
        }
        /**
         * When isConnected is set, a background thread reads getCurrentStatus from the slot's
         * printer, or uses -1 when there is none. It maps 0 to state 0 and -1 to -5 to state 2
         * with a status text; any other value keeps the previous XDeviceItem.nState. Returns 0 at
         * once either way.
         */
        @Override
        public int CheckPrinter(String Mode) {
            if (isConnected) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int status = -1 ;
                        if (Mode.equals("PB")) {
                            if (sb_xxPrinter != null) status = sb_xxPrinter.getCurrentStatus();
                        }else{
                            if (sp_xxPrinter != null) status = sp_xxPrinter.getCurrentStatus();
                        }
                        if (status == 0) {
                            strStatus = "打印机状态正常";
                            XDeviceItem.nState = 0;
                        } else if (status == -1) {
                            strStatus = "接收数据失败";
                            XDeviceItem.nState = 2;
                        } else if (status == -2) {
                            strStatus = "打印机缺纸";
                            XDeviceItem.nState = 2;
                        } else if (status == -3) {
                            strStatus = "打印机纸将尽";
                            XDeviceItem.nState = 2;
                        } else if (status == -4) {
                            strStatus = "打印机开盖";
                            XDeviceItem.nState = 2;
                        } else if (status == -5) {
                            strStatus = "打印机连接失败";
                            XDeviceItem.nState = 2;
                        }
                        // 发送打开打印机消息
                        Message msg = new Message();
                        msg.what = ID_UPDATE_DEVICE_STATE;
                        m_xxMainer.m_xxNotifier.sendMessage(msg);
                        // Posted through runOnUiThread because this code runs on the background
                        // status thread.
                        if (status < 0) m_xxMainer.runOnUiThread(new Runnable() {
                            public void run() { Toast.makeText(m_xxMainer, strStatus, Toast.LENGTH_LONG).show(); } });
                    }
                }).start();
            } else {
                Toast.makeText(m_xxMainer, "打印机连接失败", Toast.LENGTH_LONG).show();
                XDeviceItem.nState = 1;
                // 发送打开打印机消息
                Message msg = new Message();
                msg.what = ID_UPDATE_DEVICE_STATE;
                m_xxMainer.m_xxNotifier.sendMessage(msg);
            }
            return 0;
        }
        /**
         * Width is capped at 592 dots and passed with the 80 mm label paper type and PageCy; Kape
         * plays no part in the page setup.
         */
        @Override
        public void StartPageDoc(){
            int nCx = PageCx ;
            int nCy = PageCy ;
            if (nCx > 592) nCx = 592 ;
            try {
                if (PD_Mode.equals("PB")) sb_xxPrinter.pageSetup(PrinterConstants.LablePaperType.Size_80mm,nCx,nCy);
                else                      sp_xxPrinter.pageSetup(PrinterConstants.LablePaperType.Size_80mm,nCx,nCy);
            }catch (Exception e) { e.printStackTrace(); }
        }
        /**
         * Kape "0" prints with a last argument of 1 and any other value with 0, always at
         * Rotate_0.
         */
        @Override
        public void ClosePageDoc() {
            try {
                if (PD_Mode.equals("PB")) {
                    if (PB_Kape.equals("0")) sb_xxPrinter.print(PrinterConstants.PRotate.Rotate_0,1);
                    else sb_xxPrinter.print(PrinterConstants.PRotate.Rotate_0,0);
                } else {
                    if (PD_Kape.equals("0")) sp_xxPrinter.print(PrinterConstants.PRotate.Rotate_0,1);
                    else sp_xxPrinter.print(PrinterConstants.PRotate.Rotate_0,0);
                }
            }catch (Exception e) { e.printStackTrace(); }
        }
        /**
         * Converts width and height into the far corner: (10,20) with size 100 by 50 becomes a
         * border from (10,20) to (110,70), with type 2.
         */
        @Override
        public void FillRectDoc(int x, int y, int cx, int cy, String xxColor) {
            try {
                if (PD_Mode.equals("PB")) sb_xxPrinter.drawBorder(2, x, y, x + cx, y + cy);
                else sp_xxPrinter.drawBorder(2, x, y, x + cx, y + cy);
            }catch (Exception e) { e.printStackTrace(); }
        }
        /**
         * The scaled nWide is passed through as the line width.
         */
        @Override
        public void DrawLineDoc(int x1, int y1, int x2, int y2, int nWide, String xxColor) {
            try {
                if (PD_Mode.equals("PB")) sb_xxPrinter.drawLine(nWide, x1, y1, x2, y2, true);
                else sp_xxPrinter.drawLine(nWide, x1, y1, x2, y2, true);
            }catch (Exception e) { e.printStackTrace(); }
        }
        /**
         * Size_16 to Size_72 cover FontSize below 24, 32, 48, 64, 72 and 96, with matching
         * heights; anything larger uses Size_96 and the default height of 96. For example,
         * FontSize 70 gives Size_64 and height 64.
         */
        @Override
        public void DrawTextDoc(int x, int y, String strText, int textMode, String fontColor) {
            PrinterConstants.LableFontSize fontSize = PrinterConstants.LableFontSize.Size_24;
            int textHight = 96;
            if (FontSize < 24) {fontSize = PrinterConstants.LableFontSize.Size_16 ; textHight = 16 ;}
            else if (FontSize < 32) {fontSize = PrinterConstants.LableFontSize.Size_24 ; textHight = 24 ;}
            else if (FontSize < 48) {fontSize = PrinterConstants.LableFontSize.Size_32 ; textHight = 32 ;}
            else if (FontSize < 64) {fontSize = PrinterConstants.LableFontSize.Size_48 ; textHight = 48 ;}
            else if (FontSize < 72) {fontSize = PrinterConstants.LableFontSize.Size_64 ; textHight = 64 ;}
            else if (FontSize < 96) {fontSize = PrinterConstants.LableFontSize.Size_72 ; textHight = 72 ;}
            else fontSize = PrinterConstants.LableFontSize.Size_96 ;
            if ((0x200 & textMode) > 0) {
                x=x-(GetTextWide(textHight,strText)/2) ;
            } else if ((0x100 & textMode) >0) {
                x=x-(GetTextWide(textHight,strText)) ;
            }
            if ((0x800 & textMode) >0) {
                y=y-textHight/2 ;
            } else if ((0x400 & textMode) >0) {
                y=y-textHight;
            }
            try {
                boolean bBold = (FontStyle & 1)> 0 ;
                boolean bUnderline = (FontStyle & 4)> 0 ;
                if (PD_Mode.equals("PB")) sb_xxPrinter.drawText(x,y, strText, fontSize, PrinterConstants.PRotate.Rotate_0,bBold?1:0,0,bUnderline?1:0);
                else sp_xxPrinter.drawText(x,y, strText, fontSize, PrinterConstants.PRotate.Rotate_0,bBold?1:0,0,bUnderline?1:0);
            }catch (Exception e) { e.printStackTrace(); }
        }
        /**
         * x and y are not sent to the printer; the image goes out with PAlign.NONE and the fixed
         * values 0 and 128.
         */
        @Override
        public void DrawImage(int x, int y,Bitmap bitmap) {
            try {
                if (PD_Mode.equals("PB")) sb_xxPrinter.printImage(bitmap, PrinterConstants.PAlign.NONE, 0,128);
                else sp_xxPrinter.printImage(bitmap, PrinterConstants.PAlign.NONE, 0,128);
            }catch (Exception e) { e.printStackTrace(); }
        }
        @Override
        public void DrawQRCode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
            int nWeight = cx / 28 ;
            if (cx > cy) nWeight = cy / 28 ;
            try {
                if (PD_Mode.equals("PB")) sb_xxPrinter.drawQrCode(x,y,strSource, PrinterConstants.PRotate.Rotate_0, nWeight,0);
                else sp_xxPrinter.drawQrCode(x,y,strSource, PrinterConstants.PRotate.Rotate_0, nWeight,0);
            }catch (Exception e) { e.printStackTrace(); }
        }
        /**
         * The bar height is cy for a horizontal area and cx otherwise, clamped to 1..255 by
         * replacing out-of-range values with 162: 300 becomes 162 and 80 stays 80.
         */
        @Override
        public void DrawBarcode(int x, int y, int cx, int cy, int nMode, String strSource,  String xxColor) {
            int nWeight = 0 ;
            if (cx > cy) {
                if (cy <1 || cy >255) {
                    nWeight = 162 ;
                }else{
                    nWeight = cy;
                }
                try {
                    // Sources longer than 12 characters use ratio 1, shorter ones 2; the vertical
                    // branch below always uses 2, and both branches pass Rotate_0.
                    int nRedio ;
                    if(strSource.length() > 12){
                        nRedio = 1;
                    }else{
                        nRedio = 2;
                    }
                    if (PD_Mode.equals("PB")) {
                        sb_xxPrinter.drawBarCode(x, y, x + cx,y + cy,
                                PrinterConstants.PAlign.CENTER, PrinterConstants.PAlign.CENTER, 0,0, strSource,
                                PrinterConstants.PBarcodeType.CODE128, nRedio,nWeight, PrinterConstants.PRotate.Rotate_0);
                    }else{
                        sp_xxPrinter.drawBarCode(x, y, x + cx,y + cy,
                                PrinterConstants.PAlign.CENTER, PrinterConstants.PAlign.CENTER, 0,0, strSource,
                                PrinterConstants.PBarcodeType.CODE128,nRedio, nWeight, PrinterConstants.PRotate.Rotate_0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                if (cx <1 || cx >255) {
                    nWeight = 162 ;
                }else{
                    nWeight = cx;
                }
                try {
                    if (PD_Mode.equals("PB")) {
                        sb_xxPrinter.drawBarCode( x,y, x+cx,y+cy,
                                PrinterConstants.PAlign.CENTER, PrinterConstants.PAlign.CENTER, 0,0, strSource,
                                PrinterConstants.PBarcodeType.CODE128, 2,nWeight, PrinterConstants.PRotate.Rotate_0);
                    }else{
                        sp_xxPrinter.drawBarCode( x,y, x+cx,y+cy,
                                PrinterConstants.PAlign.CENTER, PrinterConstants.PAlign.CENTER, 0,0, strSource,
                                PrinterConstants.PBarcodeType.CODE128, 2,nWeight, PrinterConstants.PRotate.Rotate_0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
    /**
     * Estimates text width for alignment: each char below 128 adds nSize/2 and any other adds
     * nSize, so "AB中" at 24 gives 12+12+24 = 48. Integer division makes an odd size such as 25
     * count 12 per ASCII char. An empty string gives 0, and each UTF-16 unit counts separately.
     */
    public int GetTextWide(int nSize,String strText) {
        int nWide = 0 ;
        int nIndex = 0;
        int nLength = strText.length();
        while (nIndex < nLength){
            if (strText.charAt(nIndex) < 128) nWide = nWide + nSize / 2;
            else nWide = nWide + nSize ;
            nIndex++;
        }
        return nWide;
    }
    /**
     * Base64.DEFAULT decoding throws on malformed input, which the catch logs, and decodeByteArray
     * returns null for bytes that are not an image; both cases return null.
     */
    public Bitmap stringToBitmap(String string) {
        Bitmap bitmap = null;
        try{
            byte[] bitmapArray = Base64.decode(string,Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,bitmapArray.length);
        }catch (Exception e) { e.printStackTrace(); }
        return bitmap;
    }
    /**
     * 把源图片进行缩放
     */
    public static Bitmap getZoomImage(Bitmap orgBitmap, double newWidth,double newHeight) {
        // Returns null for a null or recycled source or for a non-positive target. DrawImage
        // keeps that null from the drivers.
        if (null == orgBitmap) return null ;
        if (orgBitmap.isRecycled()) return null ;
        if (newWidth <= 0 || newHeight <= 0) return null ;
        // Each axis is scaled separately, so the aspect ratio is not kept: 100 by 50 scaled to 203
        // by 102 uses factors 2.03 and 2.04. The filter flag set to true smooths the resampled
        // pixels.
        float width = orgBitmap.getWidth();
        float height = orgBitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(orgBitmap, 0, 0, (int) width, (int) height, matrix, true);
    }
    /**
     * Receives the GpService binding that the constructor starts and keeps the interface in
     * m_xxService.
     */
    class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            m_xxService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            m_xxService = GpService.Stub.asInterface(service);
        }
   }
}
