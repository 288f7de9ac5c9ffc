/*
 * Turns one activity into a configurable web-app shell. On start it fetches a configuration file
 * from a server root and shows a login page. It then builds a tab bar whose pages are HTML forms,
 * downloaded into a private folder and revalidated with Last-Modified versions kept in a local
 * SQLite table. Pages call the public methods here for camera, gallery, barcode, Bluetooth,
 * location, database and download work. Most results go back through PutViewValue or
 * PutBarcodeValue on m_xxKeeper, which the caller must point at the requesting page first.
 * MessageHandler in m_xxNotifier carries requests from other threads, including the bound notify
 * service that feeds the message tab and its badge, onto the main thread by message code.
 */
package xin.XBM_Browser;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zxing.android.CaptureActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Implements the pay SDK's event handler so onNewIntent can route pay results to onResp. It also
 * implements the sensor listener interface, whose change callback only shows a toast.
 */
public class XBM_BrowserActivity extends Activity implements IWXAPIEventHandler, SensorEventListener {

    private static final String TAG = "XBM_BrowserActivity";

    /**
     * Main-thread handler created in onCreate. Other code, and the notify service once bound, post
     * the codes that MessageHandler switches on, so it must exist before any of them send.
     */
    public Handler m_xxNotifier;
    /**
     * Tabbed layout inflated by SwitchTabViewer. It stays null until tabs are built and is reset
     * to null each time OnApplyConfigure loads the login page.
     */
    private View m_xxMainer;
    /**
     * Single-browser layout used for the login page and for PopupHttpViewer. dispatchKeyEvent
     * compares m_xxViewer with it to tell which layout is showing.
     */
    private View m_xxHelper;
    /**
     * Badge text view on the tab bar that shows the unread message count; set in SwitchTabViewer.
     */
    private TextView m_xxNumber;

    /**
     * Number of tab slots, including the message slot when present. A nonzero value also marks the
     * tabs as already built, so SwitchTabViewer runs only once.
     */
    private int m_nPageNumber = 0;
    /**
     * Set to 1 when slot 0 holds the message list, so configuration page index = slot index -
     * m_nPageOffset.
     */
    private int m_nPageOffset = 0;
    private XPageNode m_xxPageWare[];
    /**
     * Id of the checked tab button, or 0 before the first check. Every comparison uses 0x7F060001
     * + slot, so the message slot matches exactly 0x7F060001.
     */
    private int m_tabSuber;

    /**
     * Created in OnApplyConfigure from the downloaded AppConfigure.xml. Many methods read it
     * without a null check, so they depend on that call having run.
     */
    public XBM_Configure m_xxConfigure = null;
    public XBM_PayAdapter m_xxPayHelper = null;
    public XBM_PrintManager m_xxPrinter = null;

    /**
     * Connection and service are set only when the configuration names a notify server. onDestroy
     * unbinds only if the service reference was set.
     */
    private ServiceConnection m_xxConnection = null;
    private XBM_NotifyService m_xxService = null;
    private XBM_NotifyAdapter m_xxAdapter = null;

    /**
     * Server root, ending in '/', that relative page, file and service addresses are appended to.
     * It starts empty and is replaced by the configuration's loginRooter.
     */
    public String m_strRooter = "";
    public String m_strFolder = "";

    /**
     * Logged-in user id, sent as the XLoginUser request header on most server calls and passed to
     * the notify service.
     */
    public int m_nLoginer = 0;
    /**
     * When above 0, DownloadPage accepts any page that already has a stored version without
     * contacting the server.
     */
    private int m_bOffline = 0;

    /**
     * 1 while the activity is resumed, 0 while paused. Incoming messages raise a system
     * notification only when it is 0.
     */
    private int m_bRunMode = 0;
    /**
     * Unread message count. It drives the badge text and padding and serves as the notification
     * number and id; ClearNotifyItem resets it.
     */
    private int m_nCounter = 0;
    /**
     * Set to 1 by GotoRooter. With back mode 3, a back press on a page with no history leaves for
     * the home screen only once this is nonzero.
     */
    public int m_BackMode = 0;


    /**
     * Loading dialog; non-null only while it is showing, which keeps showDialog from stacking a
     * second one.
     */
    private Dialog loadingDialog;

    SensorManager mSensorManager;
    Sensor stepCounter;
    float mSteps;

    /**
     * Layout currently set as content view, either m_xxHelper or m_xxMainer. Back handling chooses
     * its branch by it.
     */
    private View m_xxViewer;
    /**
     * Wrapper around the web view in the browser layout. It carries the login page and is blanked
     * when the user leaves the popup view.
     */
    private WebViewEx m_xxLooker;

    private static final int ACCESS_FINE_LOCATION = 100;
    /**
     * Updated by the listeners registered in OpenGpsMode. The Place counters count fixes received
     * from the GPS and network providers, and the pairs hold each provider's latest coordinates.
     */
    public static int m_nGpsPlace = 0;
    public static double m_dbGpsLatitude = 0;
    public static double m_dbGpsLongitude = 0;
    public static int m_nNetPlace = 0;
    public static double m_dbNetLatitude = 0;
    public static double m_dbNetLongitude = 0;

    public Uri fileImageName = null;
    /**
     * Target output size in kilobytes that CompressImageFile works toward. SetMaxFileSize keeps it
     * at 1 or more, falling back to 256.
     */
    public double m_dbMaxSize = 256;
    /**
     * Page wrapper that receives the next asynchronous result (picked paths, scan text, device
     * info, pay result). GotoRooter and the file choosers set it; other callers must set it before
     * starting a request.
     */
    public WebViewEx m_xxKeeper = null;
    public static final String PHOTO_DIR_NAME = "photo";

    /**
     * Set together by createImageFile. The camera output and savePhoto both use this file.
     */
    private File mImageFile;
    private String mImageName;
    private String mImagePath;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 10;
    /**
     * Mode passed to StartCamera, kept so that onRequestPermissionsResult can open the camera in
     * the same mode after permission is granted.
     */
    private int cameraMode = 0;

    /**
     * Pending WebView file-chooser callbacks for single and multiple selection. Each is answered
     * exactly once, with null on cancel or denial, and then cleared.
     */
    private ValueCallback<Uri> uploadMessage = null;
    private ValueCallback<Uri[]> uploadMessages = null;
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them. PHOTO_,
     * PHOTOS_ and SCAN_ results go to PutViewValue, while the FILE codes answer the chooser
     * callbacks.
     */
    public static final int PHOTO_CAMERA       = 21;
    public static final int PHOTOS_CHOOSE      = 22;
    public static final int PHOTO_CHOOSE       = 23;
    public static final int SCAN_BARCODE       = 24;
    public static final int FILE_CAPTURE       = 25;
    public static final int FILE_CATALOG       = 26;
    public static final int FILES_CATALOG      = 27;
    public static final int FILES_CAPTURE      = 28;
    public static final int PHOTOS_CAMERA      = 29;

    /**
     * Count of back presses still inside the two-second window. exit() raises it and the handler
     * below lowers it again after each delayed message.
     */
    static private int isExit = 0;
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit--;
        }
    };

    /**
     * One tab slot. xxKape is null for the message slot. nNumber and mNumber are offsets added to
     * the tabicon_00 drawable id for the unchecked and checked icons.
     */
    static class XPageNode {
        public RadioButton xxIcon;
        public WebViewEx xxKape;
        public int nNumber;
        public int mNumber;
        public View xxView;
    }


    /**
     * Runs on the main thread, so view changes requested from worker threads or the notify service
     * are applied there.
     */
    private class MessageHandler extends Handler {

        public void handleMessage(Message xxMessage) {
            String strWhere;

            switch (xxMessage.what) {
                // Posted by SwitchMainFrame after login to build the tab layout.
                case 1001:
                    SwitchTabViewer();
                    break;

                // Posted by GotoRooter. It reloads the keeper's home page, preferring
                // m_strPageName (an absolute URL or a form file name, both handled by
                // LoadFormFile) over m_strPageFile.
                case 1011:
                    if (m_xxKeeper != null) {
                        if (m_xxKeeper.m_strPageName != null) {
                            LoadFormFile(m_xxKeeper.m_xxViewer, m_xxKeeper.m_strPageName);
                        }
                        else if (m_xxKeeper.m_strPageFile != null) {
                            m_xxKeeper.m_xxViewer.loadUrl(m_xxKeeper.m_strPageFile);
                        }
                    }
                    break;

                // arg1 is the PopupHttpViewer mode and obj the page string.
                case 1021:
                    int nPageNumber = xxMessage.arg1;
                    String strPageName = (String) xxMessage.obj;
                    PopupHttpViewer(nPageNumber, strPageName);
                    break;


                // Printer state changes are sent to the page as "mac,name,state", taken from the
                // static XDeviceItem fields.
                case XBM_PrintManager.ID_UPDATE_DEVICE_STATE:
                    strWhere = XDeviceItem.DEVICEMAC + "," + XDeviceItem.DEVICENAME + "," + XDeviceItem.nState;
                    if (m_xxKeeper != null) {
                        m_xxKeeper.PutViewValue(strWhere);
                    }
                    break;


                case 1801:
                    System.exit(0);
                    break;

                // A message from the notify service. It is always added to the list adapter; the
                // badge and system notification depend on the current state.
                case 2001:
                    if (m_xxAdapter != null) {
                        XNotifyItem xxItem = (XNotifyItem)xxMessage.obj;
                        if (xxItem != null) {
                            m_xxAdapter.AddNotifyItem(xxItem);

                            // Counts toward the badge only while a tab other than slot 0 is
                            // checked. While the message list itself is shown, nothing is counted.
                            if (m_tabSuber > 0x7F060001) {
                                m_nCounter++;
                                // Padding narrows as the number gains digits: 11 px for 1-9, 6 px
                                // from 10, 4 px from 100. Above 99 the text switches to the
                                // msg_count string.
                                if (m_nCounter == 1) {
                                    m_xxNumber.setPadding(11,0,11,0);
                                    m_xxNumber.setVisibility(View.VISIBLE);
                                }
                                else if (m_nCounter == 10) {
                                    m_xxNumber.setPadding(6,0,6,0);
                                }
                                else if (m_nCounter == 100) {
                                    m_xxNumber.setPadding(4,0,4,0);
                                }

                                if (m_nCounter > 99) {
                                    m_xxNumber.setText(R.string.msg_count);
                                }
                                else {
                                    m_xxNumber.setText(String.valueOf(m_nCounter));
                                }
                            }

                            // Paused (m_bRunMode 0), so the message also goes to the system
                            // notification area.
                            if (m_bRunMode == 0) {
                                CreateNotifyItem(xxItem.strName, xxItem.strText, xxItem.strVoice);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity as background so MessageHandler posts system notifications for new
        // messages.
        m_bRunMode = 0;
    }

    @Override
    protected void onResume(){
        super.onResume();
        m_bRunMode = 1;
    }

    /**
     * Startup order: permissions, strict-mode relaxation, database, then the configuration
     * download. The download decides between OnApplyConfigure and the local setup page.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for storage and fine location together, but only when read-storage is missing, so a
        // denied location alone is not asked again here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final String[] PERMISSION_WPS = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            int permission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSION_WPS, REQUEST_EXTERNAL_STORAGE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        TrustAllHostServer();
        DeleteOldPackage();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getDir creates the private directory if it does not exist yet.
        File f = getDir("FormFile", MODE_PRIVATE);
        if (f == null) return;
        m_strFolder = f.getAbsolutePath();

        // Must run before GetParameter and DownloadPage, which both return early or skip version
        // checks while the database is null.
        InitDatabase();
        // Permits all thread-policy operations, so the synchronous HTTP downloads called from
        // onCreate and other UI paths can run on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        ClearCookieCache();

        m_xxHelper = getLayoutInflater().inflate(R.layout.browser, null);
        setContentView(m_xxHelper);
        m_xxViewer = m_xxHelper;

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        m_xxLooker = new WebViewEx(this);

        WebView xxViewer = (WebView) m_xxHelper.findViewById(R.id.webViewer);
        m_xxLooker.InitWebViewer(xxViewer);

        // Created before any code that may post to it.
        m_xxNotifier = new MessageHandler();
        showDialog();

        String strConfigure = GetParameter(1, "Configure");
        if (strConfigure == null || strConfigure.length() == 0) {
            strConfigure = getResources().getString(R.string.Configure);
            SetParameter(1, "Configure", strConfigure);
            int ii = strConfigure.lastIndexOf("/") + 1;
            m_strRooter = strConfigure.substring(0, ii);
            strConfigure = strConfigure.substring(ii);
        }

        // True also when the server answers "not modified" or offline mode finds a cached version,
        // so an existing AppConfigure.xml is reused. On false the bundled SetConfigure.html page
        // lets the user enter a configuration.
        if (DownloadPage(strConfigure, "AppConfigure.xml")) {
            OnApplyConfigure();
        }
        else {
            LoadWebViewer(m_xxLooker, "file:///android_asset/SetConfigure.html", null, null);
        }
    }

    /**
     * Releases what was registered or bound during the session: the service, the three receivers
     * and a live accept thread.
     */
    public void onDestroy() {
        super.onDestroy();

        if (m_xxService != null) {
            unbindService(m_xxConnection);
        }

        if (m_xxReceiver != null) {
            unregisterReceiver(m_xxReceiver);
        }

        if (bTReceiver != null) {
            unregisterReceiver(bTReceiver);
        }

        if (m_SPPReceiver != null) {
            unregisterReceiver(m_SPPReceiver);
        }

        if (acceptThread != null) {
            if(acceptThread.isAlive()) {
                acceptThread.cancel();
            }
        }
    }

    /**
     * Shown at most once at a time. A timer closes it after 8000 ms even if CloseStepbar is never
     * called; closeDialog then runs on the timer's thread.
     */
    private void showDialog() {
        if (loadingDialog == null) {
            loadingDialog=LoadingDialog.createLoadingDialog(this, "正在加载中...");
            loadingDialog.show();

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    closeDialog();
                }
            }, 8000);
        }
    }

    /**
     * Safe to call repeatedly. Clearing the field lets the next showDialog create a fresh dialog.
     */
    private void closeDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void OnResume() {
        super.onResume();

        m_bRunMode = 1;
    }

    public void OnPause() {
        super.onPause();

        m_bRunMode = 0;
    }


    public void onConfigurationChanged(Configuration xxConfig) {
        super.onConfigurationChanged(xxConfig);
    }

    /**
     * A long press on an image in any web view adds a single "save to gallery" item. Choosing it
     * downloads the image URL through SaveAlbumImage off the main thread.
     */
    public void onCreateContextMenu(ContextMenu xxMenu, View xxView, ContextMenu.ContextMenuInfo xxInfo) {
        super.onCreateContextMenu(xxMenu, xxView, xxInfo);

        if (xxView instanceof WebView) {
            WebView xxViewer = (WebView)xxView;
            WebView.HitTestResult xxResult = xxViewer.getHitTestResult();

            if (xxResult != null) {
                int nHitType = xxResult.getType();
                if (nHitType == WebView.HitTestResult.IMAGE_TYPE || nHitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    final String strImageUrl = xxResult.getExtra();
                    MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem xxItem) {
                            new SaveAlbumImage(strImageUrl).execute();
                            return true;
                        }
                    };

                    xxMenu.setHeaderTitle("提示");
                    xxMenu.add(0, xxView.getId(), 0, "保存到图库").setOnMenuItemClickListener(handler);
                }
            }
        }
    }

    /**
     * createInstance is called before the cookie manager is used. All cookies are then removed, so
     * every launch starts without a session.
     */
    public void ClearCookieCache() {
        CookieSyncManager.createInstance(this);
        CookieManager xxCookieMgr = CookieManager.getInstance();
        xxCookieMgr.removeAllCookie();
    }

    /**
     * Parses the downloaded configuration, creates the printer, configuration and pay helpers,
     * fetches shared scripts and styles, and loads the login page. It returns early, leaving the
     * helpers created, when the configuration has no login address.
     */
    public void OnApplyConfigure() {
        File xxFile = new File(m_strFolder, "AppConfigure.xml");

        m_xxPrinter = new XBM_PrintManager(XBM_BrowserActivity.this);
        m_xxConfigure = new XBM_Configure(xxFile);
        m_xxPayHelper = new XBM_PayAdapter(this);

        // From here on, all relative addresses resolve against the configured root instead of the
        // one taken from the configuration address.
        m_strRooter = m_xxConfigure.loginRooter;
        if (m_xxConfigure.loginAddr == null) {
            return;
        }


        // Any positive Orientation value locks the activity to landscape; zero leaves the
        // orientation unchanged.
        if (m_xxConfigure.Orientation > 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Shared assets are fetched into the form folder under the same names; their success is
        // not checked.
        DownloadPage("XBM_Issuer.js", "XBM_Issuer.js");
        DownloadPage("XBM_Widget.js", "XBM_Widget.js");
        DownloadPage("XBM_Issuer.css", "XBM_Issuer.css");
        DownloadPage("XBM_AppPage.css", "XBM_AppPage.css");

        String strLoginMode = m_xxConfigure.loginMode;
        String strLoginAddr = m_xxConfigure.loginAddr;
        String strLoginPage = m_xxConfigure.loginResc;
        String strLoginUser = GetParameter(1, "LG_UID");

        if (strLoginMode != null && Integer.parseInt(strLoginMode) > 0) {
            strLoginAddr = m_strRooter + strLoginAddr;
        }
        strLoginAddr += "?UID=" + strLoginUser;

        // Relative login addresses are cached as Login.html, and loginResc lists extra files to
        // fetch alongside it.
        LoadWebViewer(m_xxLooker, strLoginAddr, "Login.html", strLoginPage);
        m_xxMainer = null;

        // Compares versions and may offer an update as soon as the login page starts loading.
        showUpdataDialog();
    }

    /**
     * Fetches the user list for nUser on a new thread and stores it through SaveUser. Any reply
     * containing "Error" is ignored.
     */
    public void LoadSource(final int nUser) {
        Thread xxThread = new Thread(new Runnable() {
            public void run() {
                String strPage = "DATA_100_2.bsp?fmt=1&ID=" + nUser;
                String strJson = DownloadUser(strPage);
                if (strJson != null && !strJson.contains("Error")) {
                    SaveUser(strJson);
                }
            }
        });
        xxThread.start();
    }

    /**
     * Replaces the login layout with the tab layout. It builds one slot per configured page, plus
     * a leading message slot when a notify server is configured, loads every page at once, and
     * checks the first page tab.
     */
    public void SwitchTabViewer() {
        // Tabs already exist; later login switches reuse them.
        if (m_nPageNumber > 0) {
            return;
        }

        if (m_xxConfigure.gpsMode > 0) {
            OpenGpsMode();
        }

        // Resets the checked id so the first check below is not treated as leaving a previous tab,
        // and clears the badge count.
        m_tabSuber = 0;
        m_nCounter = 0;

        m_xxMainer = getLayoutInflater().inflate(R.layout.main, null);
        setContentView(m_xxMainer);
        m_xxViewer = m_xxMainer;

        RadioGroup xxTabbar = (RadioGroup)findViewById(R.id.tabPane);
        m_xxNumber = (TextView)findViewById(R.id.tabnumber);

        // The browser layout now gets a visible toolbar whose exit button returns to the tabs and
        // blanks the shared browser, so the last popup page is not shown again.
        m_xxHelper.findViewById(R.id.toolpane).setVisibility(View.VISIBLE);
        m_xxHelper.findViewById(R.id.btn_Exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View xxView) {
                m_xxViewer = m_xxMainer;
                setContentView(m_xxMainer);

                m_xxLooker.m_xxViewer.loadUrl("about:blank");
            }
        });

        m_xxLooker.m_xxViewer.loadUrl("about:blank");
        // Configured pages are capped at 9, so with the message slot there are at most 10 slots.
        m_nPageNumber = m_xxConfigure.GetPageNumber();
        if (m_nPageNumber > 9) {
            m_nPageNumber = 9;
        }

        if (m_xxConfigure.notifyServer != null) {
            m_nPageOffset = 1;
            m_nPageNumber++;
        }

        m_xxPageWare = new XPageNode[m_nPageNumber];
        for (int xx = 0; xx < m_nPageNumber; xx++) {
            m_xxPageWare[xx] = new XPageNode();
        }

        // Bluetooth permissions are requested together with fine location when the basic Bluetooth
        // permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(Manifest.permission.BLUETOOTH);
            if (permission != PackageManager.PERMISSION_GRANTED) {

                String[] PREMISSIONS_BLUETOOTH = {
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };

                requestPermissions(PREMISSIONS_BLUETOOTH, BLUETOOTH_REQUESTCODE);
            }
        }

        // Watches adapter state, ACL connect and disconnect, pairing and bond changes. The
        // receiver is unregistered in onDestroy.
        IntentFilter bTFilter = new IntentFilter();
        bTReceiver = new BluetoothMonitorReceiver();
        bTFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bTFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bTFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bTFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bTFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        registerReceiver(bTReceiver, bTFilter);

        // Slot 0 becomes the message list. A null xxKape makes back handling and the long-click
        // reload skip it.
        if (m_xxConfigure.notifyServer != null) {
            m_xxPageWare[0].xxView = findViewById(R.id.tabview_0);
            m_xxPageWare[0].xxView.setVisibility(View.VISIBLE);
            m_xxPageWare[0].xxKape = null;
            m_xxPageWare[0].xxIcon = null;

            // Once bound, the service gets m_xxNotifier so it can post message code 2001 to this
            // activity.
            m_xxConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName xxName, IBinder xxBinder) {
                    m_xxService = ((XBM_NotifyService.XNotifyBinder)xxBinder).getService();
                    m_xxService.m_xxHandler = m_xxNotifier;
                }

                public void onServiceDisconnected(ComponentName xxName) {
                    m_xxService.m_xxHandler = null;
                }
            };

            // The service receives the notify server, port, mode, location ticker and current user
            // as extras.
            Intent xxService = new Intent(this, XBM_NotifyService.class);
            xxService.putExtra("Server", m_xxConfigure.notifyServer);
            xxService.putExtra("Porter", m_xxConfigure.notifyPorter);
            xxService.putExtra("Mode", m_xxConfigure.notifyMode);
            xxService.putExtra("Locate", m_xxConfigure.locateTicker);
            xxService.putExtra("User", m_nLoginer);

            bindService(xxService, m_xxConnection, BIND_AUTO_CREATE);

            // The list shows the empty view until the adapter gets its first item.
            View xxEmpty = findViewById(R.id.emptyview);
            ListView xxList = (ListView) findViewById(R.id.listview);
            xxList.setBackgroundColor(Color.WHITE);
            xxEmpty.setBackgroundColor(Color.WHITE);

            xxList.setEmptyView(xxEmpty);
            m_xxAdapter = new XBM_NotifyAdapter(this, xxList);
            xxList.setAdapter(m_xxAdapter);
        }

        FrameLayout xxShared = (FrameLayout)findViewById(android.R.id.tabcontent);
        for (int ii = 0; ii < m_nPageNumber; ii++) {
            RadioButton xxButton = (RadioButton) getLayoutInflater().inflate(R.layout.button, null);
            // A long press reloads the home page of the currently checked tab through GotoRooter.
            // Returning false lets the press continue through normal handling.
            xxButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    for (int ii = 0; ii < m_nPageNumber; ii++) {
                        if (m_tabSuber == 0x7F060001 + ii && m_xxPageWare[ii].xxKape != null) {
                            GotoRooter(m_xxPageWare[ii].xxKape);
                        }
                    }
                    return false;
                }
            });

            // Button id = 0x7F060001 + slot. The check listener, back handling and badge logic all
            // recover the slot with this formula.
            xxButton.setId(0x7F060001 + ii);
            m_xxPageWare[ii].xxIcon = xxButton;
            m_xxPageWare[ii].nNumber = 0;
            m_xxPageWare[ii].mNumber = 0;

            // The message slot gets a fixed label and the tabicon_00 icon.
            if (ii == 0 && m_nPageOffset > 0) {
                xxButton.setText("我的消息");
                Drawable xxUp = getResources().getDrawable(R.drawable.tabicon_00);
                xxButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, xxUp, null, null);
            }
            else {
                // The configuration index skips the message slot: with offset 1, slot 2 is
                // configuration page 1 and caches as "Page2.html".
                int nIndex = ii - m_nPageOffset;
                String strFile = "Page" + (nIndex+1) + ".html";
                // GetPageHelper fields 0 to 5 are label, normal icon number, checked icon number,
                // online flag, address and resource list.
                String strText = m_xxConfigure.GetPageHelper(nIndex, 0);
                String strIconN = m_xxConfigure.GetPageHelper(nIndex, 1);
                String strIconM = m_xxConfigure.GetPageHelper(nIndex, 2);
                String strOnline = m_xxConfigure.GetPageHelper(nIndex, 3);
                String strAddr = m_xxConfigure.GetPageHelper(nIndex, 4);
                String strResc = m_xxConfigure.GetPageHelper(nIndex, 5);

                xxButton.setText(strText);
                // Without a checked icon, the tab keeps the same icon in both states.
                if (strIconM == null) {
                    strIconM = strIconN;
                }

                // Icon numbers must parse as integers and are added to the tabicon_00 resource id.
                // The icons are therefore picked by their position in the drawable ids after
                // tabicon_00.
                m_xxPageWare[ii].nNumber = Integer.parseInt(strIconN);
                m_xxPageWare[ii].mNumber = Integer.parseInt(strIconM);

                Drawable xxUp = getResources().getDrawable(m_xxPageWare[ii].nNumber + R.drawable.tabicon_00);
                xxButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, xxUp, null, null);

                // Every page slot gets its own web view with id 2131231013 + slot, all placed in
                // the shared tab content frame.
                WebView xxViewer = (WebView)getLayoutInflater().inflate(R.layout.webview, null);
                xxViewer.setId(2131231013 + ii);
                xxShared.addView(xxViewer);

                m_xxPageWare[ii].xxView = xxViewer;
                m_xxPageWare[ii].xxKape = new WebViewEx(this);
                m_xxPageWare[ii].xxKape.InitWebViewer(xxViewer);

                // The online flag, like loginMode, marks the address as relative to the root; it
                // must be a decimal string.
                if (strOnline != null && Integer.parseInt(strOnline) > 0) {
                    strAddr = m_strRooter + strAddr;
                }

                // Every page is loaded at build time, not when its tab is first chosen.
                LoadWebViewer(m_xxPageWare[ii].xxKape, strAddr, strFile, strResc);
            }

            xxTabbar.addView(xxButton);
        }


        // One layout-params object with weight 1 is shared by all buttons, so they split the bar
        // width equally.
        LinearLayout.LayoutParams xxWeight = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        for (int ii = 0; ii < m_nPageNumber; ii++) {
            m_xxPageWare[ii].xxIcon.setLayoutParams(xxWeight);
        }

        // Hides the previous slot, greys its text and restores its normal icon. It then shows the
        // new slot in blue with its checked icon. Choosing the message slot also hides the badge
        // and clears all notifications.
        xxTabbar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int ii = 0; ii < m_nPageNumber; ii++) {
                    if (m_tabSuber == 0x7F060001 + ii) {
                        m_xxPageWare[ii].xxView.setVisibility(View.GONE);
                        m_xxPageWare[ii].xxIcon.setTextColor(Color.GRAY);
                        Drawable xxUp = getResources().getDrawable(m_xxPageWare[ii].nNumber + R.drawable.tabicon_00);
                        m_xxPageWare[ii].xxIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(null, xxUp, null, null);
                    }
                }

                m_tabSuber = checkedId;
                for (int ii = 0; ii < m_nPageNumber; ii++) {
                    if (m_tabSuber == 0x7F060001 + ii) {
                        m_xxPageWare[ii].xxView.setVisibility(View.VISIBLE);
                        m_xxPageWare[ii].xxIcon.setTextColor(Color.BLUE);
                        Drawable xxUp = getResources().getDrawable(m_xxPageWare[ii].mNumber + R.drawable.tabicon_00);
                        m_xxPageWare[ii].xxIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(null, xxUp, null, null);

                        if (ii == 0 && m_nPageOffset > 0) {
                            m_xxNumber.setVisibility(View.GONE);
                            ClearNotifyItem();
                        }
                    }
                }
            }
        });

        // Checking a button here fires the listener above, so the first page tab becomes visible.
        // With a message slot, that is slot 1, not the message list.
        xxTabbar.check(0x7F060001 + m_nPageOffset);

        // KeyMode above 0 sets the window flag that changes how it interacts with the soft
        // keyboard.
        if (m_xxConfigure.KeyMode > 0) {
            CloseKeyboard();
        }
    }

    /**
     * Makes xxKape the result target and posts code 1011, so its home page is reloaded on the main
     * thread whatever thread calls this.
     */
    public void GotoRooter(WebViewEx xxKape) {
        m_xxKeeper = xxKape;
        m_BackMode = 1;

        Message xxMessage = new Message();
        xxMessage.what = 1011;
        m_xxNotifier.sendMessage(xxMessage);
    }

    /**
     * Called after a successful login. It stores the user, rereads the tab section of the cached
     * configuration and posts code 1001 to build the tabs.
     */
    public void SwitchMainFrame(int nUser) {
        m_nLoginer = nUser;
        File xxFile = new File(m_strFolder, "AppConfigure.xml");
        m_xxConfigure.ParseTabFolder(xxFile);

        Message xxMessage = new Message();
        xxMessage.what = 1001;
        m_xxNotifier.sendMessage(xxMessage);
    }

    /**
     * Addresses containing "//" are loaded as absolute URLs. Others are downloaded into the form
     * folder and loaded as local files, or, if the download fails, loaded straight from the server
     * under the root. In that last case m_strPageName is not updated.
     */
    public void LoadWebViewer(WebViewEx xxKape, String strAddr, String strFile, String strResc) {
        if (strAddr.contains("//")) {
            xxKape.m_xxViewer.loadUrl(strAddr);
            xxKape.m_strPageName = strAddr;
        }
        else {
            if (DownloadPage(strAddr, strFile)) {
                // Extra resources are fetched only after the page download succeeds, before the
                // local copy is loaded.
                if (strResc != null && strResc.length() > 0) {
                    DownloadResc(strResc);
                }
                xxKape.m_xxViewer.loadUrl("file://" + m_strFolder + "/" + strFile);
                xxKape.m_strPageName = strFile;
            }
            else {
                xxKape.m_xxViewer.loadUrl(m_strRooter + strAddr);
            }
        }
    }


    public void StartStepbar() {
        showDialog();
    }

    public void CloseStepbar() {
        closeDialog();
    }

    /**
     * Switches to the browser layout with pinch zoom but no zoom buttons. Mode 0 loads strPage as
     * an absolute or root-relative address. Any other mode URL-encodes strPage and passes it as
     * Source to the service's EXEC command.
     */
    public void PopupHttpViewer(int nMode, String strPage) {
        m_xxViewer = m_xxHelper;
        final WebView xxViewer = (WebView) m_xxHelper.findViewById(R.id.webViewer);
        xxViewer.getSettings().setDisplayZoomControls(false);
        xxViewer.getSettings().setBuiltInZoomControls(true);
        setContentView(m_xxViewer);

        // On key down, the popup's own history is walked back first. When nothing is left, false
        // lets the key reach normal handling.
        xxViewer.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (xxViewer.canGoBack()) {
                            xxViewer.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        if (nMode == 0) {
            if (strPage.contains("//")) {
                xxViewer.loadUrl(strPage);
            }
            else {
                xxViewer.loadUrl(m_strRooter + strPage);
            }
        }
        else {
            try {
                String strAddr = URLEncoder.encode(strPage, "UTF-8");
                xxViewer.loadUrl(m_strRooter + "XBM_Service.bsp?EXEC&Source=" + strAddr);
            }
            catch (UnsupportedEncodingException xxErr) {
                xxErr.printStackTrace();
            }
        }
    }

    /**
     * Two back presses within 2000 ms exit. The first raises isExit to 1, shows the toast and
     * schedules a decrement. A second press before the decrement makes it 2 and calls System.exit;
     * a later press finds it back at 0 and starts over.
     */
    private void exit(){
        if(isExit<2){
            Toast.makeText(getApplicationContext(),"再点击一次返回退出程序",Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(0, 2000);
        }else {
            System.exit(0);
        }
    }

    /**
     * Handles back on key release according to backMode, which needs m_xxConfigure. Mode 1 uses
     * the double-press exit and returns false. Modes 2 and 3 navigate, and modes other than 1
     * consume the key. Key-down events and all other keys pass to the default handling.
     */
    public boolean dispatchKeyEvent(KeyEvent xxEvent) {
        if (xxEvent.getAction() == KeyEvent.ACTION_UP) {
            if (xxEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (m_xxConfigure.backMode == 1) {
                    isExit++;
                    exit();
                    return false;
                }
                else if (m_xxConfigure.backMode == 2) {
                    // Mode 2 steps back in whichever web view is showing: the browser layout's
                    // view, or the page view of the checked tab.
                    if (m_xxViewer == m_xxHelper) {
                        m_xxLooker.m_xxViewer.goBack();
                    }
                    else {
                        for (int ii = m_nPageOffset; ii < m_nPageNumber; ii++) {
                            if (m_tabSuber == 0x7F060001 + ii && m_xxPageWare[ii].xxKape != null) {
                                m_xxPageWare[ii].xxKape.m_xxViewer.goBack();
                            }
                        }
                    }
                }
                else if (m_xxConfigure.backMode == 3) {
                    // Mode 3 acts only on the tab layout. If the checked page has no history and a
                    // home reload has already happened, it sends the user to the home screen.
                    // Otherwise it reloads the home page and clears that view's history.
                    if (m_xxViewer == m_xxMainer) {
                        for (int ii = m_nPageOffset; ii < m_nPageNumber; ii++) {
                            if (m_tabSuber == 0x7F060001 + ii && m_xxPageWare[ii].xxKape != null) {
                                if (!m_xxPageWare[ii].xxKape.m_xxViewer.canGoBack() && m_BackMode != 0) {
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    startActivity(intent);
                                }
                                else {
                                    GotoRooter(m_xxPageWare[ii].xxKape);
                                    m_xxPageWare[ii].xxKape.m_xxViewer.clearHistory();
                                }
                            }
                        }
                    }
                }

                return true;
            }
        }

        return super.dispatchKeyEvent(xxEvent);
    }

    /**
     * Adds a single "close" item, id 1001, which onOptionsItemSelected turns into System.exit.
     */
    public boolean onCreateOptionsMenu(Menu xxMenu) {
        super.onCreateOptionsMenu(xxMenu);
        xxMenu.add(0, 1001, 0, "关闭");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem xxMenu) {
        switch(xxMenu.getItemId()) {
            case 1001:
                System.exit(0);
                return true;
        }
        return super.onOptionsItemSelected(xxMenu);
    }

    /**
     * Starts the package installer for strPath. From Android N on, the file is shared through this
     * app's ".fileProvider" content Uri with a read grant; on older versions a plain file Uri is
     * used. NEW_TASK is set in both branches.
     */
    private void SetupApkFile(String strPath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(strPath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
            intent.setDataAndType(apkUri,"application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public int GetVersionCode() {
        String pkName = getPackageName();
        int verCode = 0; // application versionCode
        PackageManager pkManager = getPackageManager();
        try {
            PackageInfo pkInfo = pkManager.getPackageInfo(pkName, 0);
            verCode = pkInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException xxError) {
            xxError.printStackTrace();
        }
        return verCode;
    }

    public String GetVersionName() {
        String pkName = getPackageName();
        String verName = ""; // application versionName
        PackageManager pkManager = getPackageManager();
        try {
            PackageInfo pkInfo = pkManager.getPackageInfo(pkName, 0);
            verName = pkInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException xxError) {
            xxError.printStackTrace();
        }
        return verName;
    }

    /**
     * Offers the update dialog when the VerNumber string resource, which must be numeric, is lower
     * than the configuration's verCode. Returns whether the dialog was shown.
     */
    public boolean showUpdataDialog() {
        int nNext = Integer.parseInt(getResources().getString(R.string.VerNumber));
        if (nNext < m_xxConfigure.verCode) {
            UpdateDialog.Builder xxOpts = new UpdateDialog.Builder(this);
            xxOpts.setMessage(getResources().getString(R.string.Messages));
            xxOpts.setTitle(getResources().getString(R.string.Title));
            xxOpts.setPositiveButton(getResources().getString(R.string.UpdateBtn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface xxDialog, int nParam) {
                    xxDialog.dismiss();
                    UpdateSoftware();
                }
            });

            xxOpts.create().show();
            return true;
        }
        return false;
    }

    /**
     * Downloads updateFile synchronously into the app's external files directory, replacing any
     * earlier copy, and starts the installer only if the download succeeded.
     */
    private void UpdateSoftware() {
        String pkFiler = getExternalFilesDir(null).toString();
        final String strFile = pkFiler + "/XBM_Browser/XBM_Browser.apk";
        if (DownloadFile(m_xxConfigure.updateFile, strFile)) {
            SetupApkFile(strFile);
        }
    }

    /**
     * Linear search through every installed package for an exact package-name match.
     */
    public boolean CheckPackage(String strName) {
        PackageManager pkManager = getPackageManager();
        List<PackageInfo> appList = pkManager.getInstalledPackages(0);
        for(int ii = 0, kk = appList.size(); ii < kk; ii++){
            if (strName.equals(appList.get(ii).packageName)){
                return true;
            }
        }
        return false;
    }

    /**
     * If the package named by the OldPackageName string is installed, shows a toast and starts the
     * system uninstall screen for it.
     */
    private void DeleteOldPackage() {
        String strOldName = getString(R.string.OldPackageName);
        boolean bRet = CheckPackage(strOldName);
        if (bRet) {
            Toast.makeText(getApplicationContext(),"有旧版本的程序需要删除，请点击删除！", Toast.LENGTH_SHORT).show();
            Intent xxIntent = new Intent();
            xxIntent.setAction(Intent.ACTION_DELETE);
            xxIntent.setData(Uri.parse("package:" + strOldName));
            startActivity(xxIntent);
        }
    }

    /**
     * Adds the external cache size only while external storage is mounted, then formats the total
     * as text.
     */
    public String GetCacheSize() {
        long size = DataCleanManager.getFolderSize(getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            size += DataCleanManager.getFolderSize(getExternalCacheDir());
        }
        return DataCleanManager.getFormatSize(size);
    }

    /**
     * Clears internal cache, shared preferences and external cache in that order. The first
     * exception stops the rest and returns false.
     */
    public boolean ClearCache() {
        try {
            DataCleanManager.cleanInternalCache(this);
            DataCleanManager.cleanSharedPreference(this);
            DataCleanManager.cleanExternalCache(this);
            return true;
        }
        catch(Exception xxErr) {
            xxErr.printStackTrace();
            return false;
        }
    }

    public boolean ClearDatabase() {
        try {
            DataCleanManager.cleanDatabases(this);
            return true;
        }
        catch(Exception xxErr) {
            xxErr.printStackTrace();
            return false;
        }
    }

    /**
     * Voice code "1" to "4" selects channels Message2 to Message5 with sound codes 1 to 4. Null or
     * any other value uses Message1 with code 0. The notification id is m_nCounter + 1, so each
     * new count adds a notification rather than replacing the last.
     */
    public void CreateNotifyItem(String strName, String strText, String strVoice) {
        int nCode = 0;
        String strChanel = "Message1";
        String strChanelName = "Channel One";

        if (strVoice != null) {
            if (strVoice.equals("1")) {
                nCode = 1;
                strChanel = "Message2";
                strChanelName = "Channel Two";
            }
            else if (strVoice.equals("2")) {
                nCode = 2;
                strChanel = "Message3";
                strChanelName = "Channel Three";
            }
            else if (strVoice.equals("3")) {
                nCode = 3;
                strChanel = "Message4";
                strChanelName = "Channel Four";
            }
            else if (strVoice.equals("4")) {
                nCode = 4;
                strChanel = "Message5";
                strChanelName = "Channel Five";
            }
        }

        // Tapping brings the existing activity to the front; with SINGLE_TOP the intent arrives
        // through onNewIntent.
        Intent xxIntent = new Intent(this, XBM_BrowserActivity.class);
        xxIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent xxPending = PendingIntent.getActivity(this, 0, xxIntent, 0);
        NotificationManager xxManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (xxManager != null) {
            Notification.Builder xxBuilder;

            // From Android O, sound, vibration and lights belong to the channel, so the channel is
            // created before building. Older versions set them on the builder: sound 3 for code 0,
            // sound 1 for any other code.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                createNotificationChannel(true, true, strChanel, strChanelName, NotificationManager.IMPORTANCE_DEFAULT, nCode);
                xxBuilder = new Notification.Builder(this, strChanel);
            }
            else {
                // raw sound resources by id
                Uri xxVoice = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound_3);
                if (nCode > 0) {
                    xxVoice = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound_1);
                }

                xxBuilder = new Notification.Builder(this);
                xxBuilder.setVibrate(new long[]{0, 1000, 500, 1000});
                xxBuilder.setSound(xxVoice);
                xxBuilder.setLights(Color.GREEN, 300, 1000);
            }

            xxBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(strName)
                    .setContentText(strText)
                    .setTicker(strText)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(xxPending)
                    .setNumber(m_nCounter)
                    .setAutoCancel(true);
            Notification xxNotify = xxBuilder.build();
            xxManager.notify(m_nCounter+1, xxNotify);
        }
    }

    /**
     * The vibrate flag switches the 0/1000/500/1000 pattern on or off. isOnNoticeLight governs
     * only the sound, while lights are always on. Sound codes map 0→3, 1→4, 2→1, 3→5, 4→2 and any
     * other →5. Recreating an existing channel id does not change its sound or vibration, so a new
     * mapping needs new channel ids.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public  void createNotificationChannel(boolean isOnvibrate, boolean isOnNoticeLight, String strChannelId, String strChannelName, int nImportance, int nCode) {
        NotificationChannel mChannel = new NotificationChannel(strChannelId, strChannelName, nImportance);
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.GREEN);
        if (isOnvibrate) {
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
        }
        else {
            mChannel.enableVibration(false);
        }

        if (!isOnNoticeLight) {
            mChannel.setSound(null, null);
        }
        else {
            if (nCode == 0) {
                mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound_3),
                        new AudioAttributes.Builder().build());
            }
            else if (nCode == 1) {
                mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound_4),
                        new AudioAttributes.Builder().build());
            }
            else if (nCode == 2) {
                mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound_1),
                        new AudioAttributes.Builder().build());
            }
            else if (nCode == 3) {
                mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound_5),
                        new AudioAttributes.Builder().build());
            }
            else if (nCode == 4) {
                mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound_2),
                        new AudioAttributes.Builder().build());
            }
            else {
                mChannel.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify_sound_5),
                        new AudioAttributes.Builder().build());
            }
        }

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Cancels every notification from this app and restarts the count, so the next notification id
     * is 1 again.
     */
    public void ClearNotifyItem() {
        NotificationManager xxManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        xxManager.cancelAll();
        m_nCounter = 0;
    }

    public void AlertBox(String strTitle, String strMsg) {
        AlertDialog.Builder xxOpts = new AlertDialog.Builder(this);
        xxOpts.setMessage(strMsg);
        xxOpts.setTitle(strTitle);
        xxOpts.setPositiveButton("确定", null);
        xxOpts.setCancelable(true);
        xxOpts.show();
    }

    /**
     * Builds a TLS context from the platform's default trust managers (a null KeyStore selects the
     * system store) and makes it the default socket factory for HttpsURLConnection. On failure the
     * previous default stays in place.
     */
    private void TrustAllHostServer() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }
    }

    /**
     * Values below 1 fall back to 256 KB.
     */
    public void SetMaxFileSize(double dbSize)
    {
        m_dbMaxSize = dbSize;
        if (dbSize < 1) {
            m_dbMaxSize = 256;
        }
    }


    /**
     * Requests camera and storage access when either is missing. If the system reports no
     * rationale for camera, a long toast points the user to the app settings.
     */
    public void PermissionCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    //判断是否有相机权限
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //判断是否有读写权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CAMERA);
                //请求权限
                boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                //检测是否弹框
                if (!shouldRequest) {
                    Toast("APP拍照权限已禁用，请在应用设置里开启拍照权限", 1);
                }
            }
        }
    }

    /**
     * Only the camera request is handled, and only the first result, which is the camera
     * permission. On grant the camera opens in the remembered mode. On denial any waiting chooser
     * callback is answered with null, so the page can open a chooser again, and a dialog offers
     * the app settings screen.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permission, int[] grantResult) {
        if (requestCode == REQUEST_CAMERA) {
            if (grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera(cameraMode);
            }
            else {
                if (uploadMessages != null) {
                    uploadMessages.onReceiveValue(null);
                    uploadMessages = null;
                }
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
                customBuilder.setMessage("请在-权限-相机-中，开启相机访问权限");
                customBuilder.setTitle("拍照权限不可用");
                customBuilder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        startActivity(intent);
                    }
                });

                customBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Toast.makeText(XBM_BrowserActivity.this, "程序需要拍照权限才能运行", Toast.LENGTH_SHORT).show();
                    }
                });
                customBuilder.create().show();
            }
        }
    }

    /**
     * Mode 0 returns a photo path to the page, 1 answers the single-file chooser and 2 the
     * multiple-file chooser. Without camera permission, the camera opens later from
     * onRequestPermissionsResult.
     */
    public void StartCamera(int nMode) {
        cameraMode = nMode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        }
        else {
            openCamera(nMode);
        }
    }

    /**
     * 创建本地照片文件
     */
    private void createImageFile() {
        // The name is the current time in milliseconds plus ".jpg", so each capture gets a new
        // file.
        mImageName = Calendar.getInstance().getTimeInMillis() + ".jpg";
        mImageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/XBM_Browser/" + PHOTO_DIR_NAME + "/", mImageName);
        mImagePath = mImageFile.getAbsolutePath();
        // Creates the photo directory under external storage if needed; the image file itself is
        // written by the camera app.
        mImageFile.getParentFile().mkdirs();
        mImageFile.setWritable(true);
    }


    /**
     * Points the capture intent at a new file Uri. Mode 0 maps to PHOTO_CAMERA, 1 to FILE_CAPTURE
     * and 2 to FILES_CAPTURE; any other mode starts nothing.
     */
    private void openCamera(int nMode) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        createImageFile();

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fileImageName = Uri.fromFile(mImageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileImageName);
        if (nMode == 0) {
            startActivityForResult(intent, PHOTO_CAMERA);
        }
        else if (nMode == 1) {
            startActivityForResult(intent, FILE_CAPTURE);
        }
        else if (nMode == 2) {
            startActivityForResult(intent, FILES_CAPTURE);
        }
    }

    /**
     * Offers camera or gallery for one image. The camera path uses mode 0, so either choice
     * returns a path through PutViewValue.
     */
    public void SelectImage() {
        try {
            FileUploadDialog.Builder xxOpts = new FileUploadDialog.Builder(this);

            xxOpts.setCameraButton(
                    getResources().getString(R.string.camera),
                    new FileUploadDialog.OnClickListener() {
                        @Override
                        public void onClick(
                                FileUploadDialog xxDialog, int nParam) {
                            xxDialog.dismiss();
                            StartCamera(0);
                        }
                    });

            xxOpts.setSelectButton(
                    getResources().getString(R.string.select),
                    new FileUploadDialog.OnClickListener() {
                        @Override
                        public void onClick(
                                FileUploadDialog xxDialog, int nParam) {
                            xxDialog.dismiss();
                            Intent xxCapture = new Intent(Intent.ACTION_GET_CONTENT);
                            xxCapture.addCategory(Intent.CATEGORY_OPENABLE);
                            xxCapture.setType("image/*");
                            startActivityForResult(Intent.createChooser(xxCapture, "Image Browser"), PHOTO_CHOOSE);
                        }
                    });

            xxOpts.setCancelButton(
                    getResources().getString(R.string.cancel),
                    new FileUploadDialog.OnClickListener() {
                        @Override
                        public void onClick(FileUploadDialog dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            xxOpts.create().show();
        }
        catch (Exception xxErr) {
            xxErr.printStackTrace();
        }
    }

    /**
     * Same as SelectImage but the gallery allows several images, returned as one comma-separated
     * path list.
     */
    public void SelectImages() {
        try {
            FileUploadDialog.Builder xxOpts = new FileUploadDialog.Builder(this);

            xxOpts.setCameraButton(
                    getResources().getString(R.string.camera),
                    new FileUploadDialog.OnClickListener() {
                        @Override
                        public void onClick(
                                FileUploadDialog xxDialog, int nParam) {
                            xxDialog.dismiss();
                            StartCamera(0);
                        }
                    });

            xxOpts.setSelectButton(
                    getResources().getString(R.string.select),
                    new FileUploadDialog.OnClickListener() {
                        @Override
                        public void onClick(
                                FileUploadDialog xxDialog, int nParam) {
                            xxDialog.dismiss();
                            Intent xxCapture = new Intent(Intent.ACTION_GET_CONTENT);
                            xxCapture.addCategory(Intent.CATEGORY_OPENABLE);
                            xxCapture.setType("image/*");
                            xxCapture.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(Intent.createChooser(xxCapture, "Image Browser"), PHOTOS_CHOOSE);
                        }
                    });

            xxOpts.setCancelButton(
                    getResources().getString(R.string.cancel),
                    new FileUploadDialog.OnClickListener() {
                        @Override
                        public void onClick(FileUploadDialog dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            xxOpts.create().show();
        }
        catch (Exception xxErr) {
            xxErr.printStackTrace();
        }
    }

    /**
     * Answers a WebView file input that accepts one file. Mode 1 goes straight to the camera, mode
     * 2 straight to the gallery, and anything else shows a choice dialog. Cancelling the dialog by
     * button or by back answers the callback with null so the page is not left waiting.
     */
    public void OpenFileChooser(final int nFileMode, WebViewEx xxKape, ValueCallback<Uri> uploadMsg) {
        m_xxKeeper = xxKape;
        uploadMessage = uploadMsg;
        if (nFileMode == 1) {
            StartCamera(1);
        }
        else if (nFileMode == 2) {
            Intent xxCapture = new Intent(Intent.ACTION_GET_CONTENT);
            xxCapture.addCategory(Intent.CATEGORY_OPENABLE);
            xxCapture.setType("image/*");
            startActivityForResult(Intent.createChooser(xxCapture, "Image Browser"), FILE_CATALOG);
        }
        else {
            FileUploadDialog.Builder xxOpts = new FileUploadDialog.Builder(this);

            xxOpts.setCameraButton(
                    getResources().getString(R.string.camera),
                    new FileUploadDialog.OnClickListener() {
                        @Override
                        public void onClick(FileUploadDialog xxDialog, int nParam) {
                            xxDialog.dismiss();
                            StartCamera(1);
                        }
                    }
            );

            xxOpts.setSelectButton(
                    getResources().getString(R.string.select),
                    new FileUploadDialog.OnClickListener() {
                        @Override
                        public void onClick(
                                FileUploadDialog xxDialog, int nParam) {
                            xxDialog.dismiss();
                            Intent xxCapture = new Intent(Intent.ACTION_GET_CONTENT);
                            xxCapture.addCategory(Intent.CATEGORY_OPENABLE);
                            xxCapture.setType("image/*");
                            startActivityForResult(Intent.createChooser(xxCapture, "Image Browser"), FILE_CATALOG);
                        }
                    });

            xxOpts.setCancelButton(
                    getResources().getString(R.string.cancel),
                    new FileUploadDialog.OnClickListener() {
                        @Override
                        public void onClick(FileUploadDialog dialog, int which) {
                            dialog.dismiss();
                            if (uploadMessage != null) {
                                uploadMessage.onReceiveValue(null);
                                uploadMessage = null;
                            }
                        }
                    });

            xxOpts.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                }
            });

            xxOpts.create().show();
        }
    }

    /**
     * Writes the bitmap into mImageFile as JPEG at quality 100. The stream is flushed and closed
     * in finally even when the write fails partway.
     */
    private void savePhoto(Bitmap xxBitmap) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(mImageFile));
            xxBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } catch (FileNotFoundException xxError) {
            xxError.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException xxError) {
                    xxError.printStackTrace();
                }
            }
        }
    }

    /**
     * Multiple-file form of OpenFileChooser. The camera returns one Uri and the gallery may return
     * several; every cancel path answers null.
     */
    public void ShowFileChooser(final int nFileMode, WebViewEx xxKape, ValueCallback<Uri[]> uploadMsg) {
        m_xxKeeper = xxKape;
        uploadMessages = uploadMsg;
        FileUploadDialog.Builder xxOpts = new FileUploadDialog.Builder(this);

        xxOpts.setCameraButton(
                getResources().getString(R.string.camera),
                new FileUploadDialog.OnClickListener() {
                    @Override
                    public void onClick(FileUploadDialog xxDialog, int nParam) {
                        xxDialog.dismiss();
                        StartCamera(2);
                    }
                }
        );

        xxOpts.setSelectButton(
                getResources().getString(R.string.select),
                new FileUploadDialog.OnClickListener() {
                    @Override
                    public void onClick(
                            FileUploadDialog xxDialog, int nParam) {
                        xxDialog.dismiss();
                        Intent xxCapture = new Intent(Intent.ACTION_GET_CONTENT);
                        xxCapture.addCategory(Intent.CATEGORY_OPENABLE);
                        xxCapture.setType("image/*");
                        xxCapture.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        startActivityForResult(Intent.createChooser(xxCapture, "Image Browser"), FILES_CATALOG);
                    }
                });

        xxOpts.setCancelButton(
                getResources().getString(R.string.cancel),
                new FileUploadDialog.OnClickListener() {
                    @Override
                    public void onClick(FileUploadDialog dialog, int which) {
                        dialog.dismiss();
                        if (uploadMessages != null) {
                            uploadMessages.onReceiveValue(null);
                            uploadMessages = null;
                        }
                    }
                });

        xxOpts.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (uploadMessages != null) {
                    uploadMessages.onReceiveValue(null);
                    uploadMessages = null;
                }
            }
        });
        xxOpts.create().show();
    }

    /**
     * The scan activity's result comes back under the "codeContent" extra and is handed to the
     * page.
     */
    public void ScanBarcode() {
        try {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, SCAN_BARCODE);
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }
    }

    /**
     * Inserts a new, empty external image entry for a supported type and returns its content Uri;
     * unsupported types return null before anything is inserted. The name is the current
     * millisecond time in upper-case hex with at least 8 digits. Matching uses contains, so
     * "image/png; charset=x" still matches.
     */
    public Uri GetMediaImageFile(String strMine) {
        long lNumber;
        String strFileName;
        ContentValues xxParams = new ContentValues(3);

        lNumber = System.currentTimeMillis();
        if (strMine.contains("image/jpeg")) {
            strFileName = String.format("%08X.jpg", lNumber);
            xxParams.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        }
        else if (strMine.contains("image/gif")) {
            strFileName = String.format("%08X.gif", lNumber);
            xxParams.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/gif");
        }
        else if (strMine.contains("image/tif")) {
            strFileName = String.format("%08X.tif", lNumber);
            xxParams.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/tif");
        }
        else if (strMine.contains("image/png")) {
            strFileName = String.format("%08X.png", lNumber);
            xxParams.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        }
        else if (strMine.contains("image/bmp")) {
            strFileName = String.format("%08X.bmp", lNumber);
            xxParams.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/bmp");
        }
        else {
            return null;
        }

        xxParams.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, strFileName);
        xxParams.put(MediaStore.Images.ImageColumns.DESCRIPTION, "XBM_Browser capture");
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, xxParams);
    }

    /**
     * Turns a Uri into a file-system path or null. Document Uris are resolved per provider,
     * content Uris through their data column, and file Uris by their path. Example:
     * external-storage document id "primary:DCIM/a.jpg" gives the storage root plus "/DCIM/a.jpg",
     * while other volumes give null.
     */
    public String GetUriFileName(Uri xxUri) {
        String strResult = null;
        if (xxUri == null) {
            return null;
        }

        String strScheme = xxUri.getScheme();
        if (DocumentsContract.isDocumentUri(this, xxUri)) {
            String authority = xxUri.getAuthority();
            if (authority.equalsIgnoreCase("com.android.externalstorage.documents"))
            {
                String docID = DocumentsContract.getDocumentId(xxUri);
                String split[] = docID.split(":");
                String type = split[0];
                if (type.equalsIgnoreCase("primary")) {
                    strResult = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if (authority.equalsIgnoreCase("com.android.providers.media.documents")) {
                // Media document ids look like "image:42". The prefix picks the image, video or
                // audio table, and the number is matched against _id.
                String docID = DocumentsContract.getDocumentId(xxUri);
                String split[] = docID.split(":");
                String type = split[0];
                Uri contentUri = null;
                if (type.equalsIgnoreCase("image")) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if (type.equalsIgnoreCase("video")) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if (type.equalsIgnoreCase("audio")) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                String selection = "_id=?";
                String[] selectionArgs = new String[] {split[1]};
                Cursor cursor = getContentResolver().query(contentUri,
                        new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                    String path = cursor.getString(columnIndex);
                    cursor.close();
                    strResult = path;
                }
                else if (cursor != null) {
                    cursor.close();
                }
            }
            else if (authority.equalsIgnoreCase("com.android.providers.downloads.documents")) {
                // Download document ids are parsed as a long; a non-numeric id throws to the
                // caller.
                final String id = DocumentsContract.getDocumentId(xxUri);
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));

                Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    cursor.close();
                    strResult = path;
                }
                else if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else if (strScheme.equalsIgnoreCase("content")) {
            Cursor cursor = getContentResolver().query(xxUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA));
                cursor.close();
                strResult = path;
            }
            else if (cursor != null) {
                cursor.close();
            }
        }
        else if (strScheme.equalsIgnoreCase("file")) {
            strResult = xxUri.getPath();
        }
        return strResult;
    }

    /**
     * Decodes only the bounds first and rejects images under 2 px on either side. The sample size
     * is round(sqrt(w*h*3 / (maxKB*1024*15))), at least 1. The decoded image is then written to
     * xxFile as JPEG quality 80. The input is fully decoded before the output is opened, so
     * in-place compression works. Returns false on any failure.
     */
    public boolean CompressImageFile(String strImageFile, File xxFile, double dbMaxSize)
    {
        Bitmap xxImage;
        int nOutWidth;
        int nOutHeight;
        int nInSampleSize;
        BitmapFactory.Options xxFactory;

        try {
            xxFactory = new BitmapFactory.Options();
            xxFactory.inJustDecodeBounds = true;

            xxImage = BitmapFactory.decodeFile(strImageFile, xxFactory);
            if (xxFactory.outWidth < 2 || xxFactory.outHeight < 2) {
                return false;
            }

            if (dbMaxSize < 1) {
                dbMaxSize = 256;
            }

            nOutWidth = xxFactory.outWidth;
            nOutHeight = xxFactory.outHeight;
            nInSampleSize = 1;
            xxFactory.inJustDecodeBounds = false;
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
            return false;
        }

        // Example: 4000×3000 at 256 KB gives 36,000,000 / 3,932,160 ≈ 9.16. Its square root is ≈
        // 3.03, plus 0.5 and truncated gives 3. The decoder rounds that down to a power of two, so
        // the result is 2000×1500. An 800×600 image gives sample size 1.
        double dbSize = nOutWidth;
        dbSize = dbSize * nOutHeight * 3;
        dbSize = dbSize / (dbMaxSize * 1024 * 15);

        try {
            nInSampleSize = (int)(Math.sqrt(dbSize) + 0.5);
            // A zero appears only when the ratio is below 0.25, meaning the image is already far
            // below the target.
            if (nInSampleSize == 0) {
                nInSampleSize = 1;
            }
            xxFactory.inSampleSize = nInSampleSize;

            xxFactory.inPurgeable = true;
            xxFactory.inInputShareable = true;
            xxImage = BitmapFactory.decodeFile(strImageFile, xxFactory);
            if (xxImage == null) {
                return false;
            }

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            xxImage.compress(Bitmap.CompressFormat.JPEG, 80, bo);
            FileOutputStream fo = new FileOutputStream(xxFile);
            fo.write(bo.toByteArray());
            fo.flush();
            fo.close();
            return true;
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }

        return false;
    }

    /**
     * mBtAdapter, taken in onCreate, serves printer selection. mBluetoothAdapter is set by
     * StartInputReceiver and used by ConnectThread.
     */
    private BluetoothAdapter mBtAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private static final int BLUETOOTH_REQUESTCODE = 2;
    public static final int CONNECT_DEVICE = 11;
    public static final int ENABLE_BT = 12;

    /**
     * Asks to switch Bluetooth on first; once it is on, a later call opens the device list.
     * Without an adapter nothing happens.
     */
    public void SelectPrinter() {
        if (mBtAdapter != null) {
            if (!mBtAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, ENABLE_BT);
            }
            else {
                Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
                startActivityForResult(serverIntent, CONNECT_DEVICE);
            }
        }
    }

    /**
     * Routes every activity result by request code. The whole switch sits in one try, so a failure
     * such as a null m_xxKeeper is printed and the result is dropped.
     */
    protected void onActivityResult(final int requestCode, int nResultCode, final Intent xxParams) {
        String strInPath;
        String strOutPath;
        try {
            switch (requestCode) {

                // Re-asks only if the user confirmed but the adapter still reports off. The device
                // list is not opened automatically afterwards.
                case ENABLE_BT:
                    if (nResultCode == Activity.RESULT_OK) {
                        if (!mBtAdapter.isEnabled()) {
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent, ENABLE_BT);
                        }
                    }
                    break;

                // The chosen printer is kept three ways: in XDeviceItem's static fields, in the
                // Configure table as PD_Name and PD_Addr, and sent to the page as "address,name".
                case CONNECT_DEVICE:
                    if (nResultCode == Activity.RESULT_OK) {
                        if (xxParams == null) {
                            return;
                        }

                        Bundle bundle = xxParams.getExtras();
                        String macAddress = bundle.getString(BluetoothDeviceList.EXTRA_DEVICE_ADDRESS) + ","
                                + bundle.getString(BluetoothDeviceList.EXTRA_DEVICE_NAME);

                        XDeviceItem.DEVICENAME = bundle.getString(BluetoothDeviceList.EXTRA_DEVICE_NAME);
                        XDeviceItem.DEVICEMAC = bundle.getString(BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
                        SetParameter(1, "PD_Name", bundle.getString(BluetoothDeviceList.EXTRA_DEVICE_NAME));
                        SetParameter(1, "PD_Addr", bundle.getString(BluetoothDeviceList.EXTRA_DEVICE_ADDRESS));

                        m_xxKeeper.PutViewValue(macAddress);
                    }
                    break;

                // Compresses the captured photo in place and returns its path.
                case PHOTO_CAMERA:
                    if (nResultCode == Activity.RESULT_OK) {
                        strInPath = this.GetUriFileName(fileImageName);
                        CompressImageFile(strInPath, new File(strInPath), m_dbMaxSize);
                        m_xxKeeper.PutViewValue(strInPath);
                    }
                    break;

                // Runs whatever the result code: it reloads the captured bitmap through the media
                // store, rewrites it to mImageFile, compresses in place and returns the path.
                case PHOTOS_CAMERA:
                    Bitmap bmp = null;
                    try {
                        bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), fileImageName);
                    }
                    catch (IOException xxError) {
                        xxError.printStackTrace();
                    }

                    savePhoto(bmp);
                    strInPath = mImagePath;
                    CompressImageFile(strInPath, new File(mImagePath), m_dbMaxSize);
                    m_xxKeeper.PutViewValue(strInPath);
                    break;

                // Compresses the chosen image into a new media-store JPEG entry and returns that
                // path. If the entry cannot be created or compression fails, the original path is
                // returned instead.
                case PHOTO_CHOOSE:
                    if (nResultCode == Activity.RESULT_OK) {
                        if (xxParams == null) {
                            return;
                        }

                        Uri xxUri = xxParams.getData();

                        Uri xxOutUri = GetMediaImageFile("image/jpeg");
                        strOutPath = GetUriFileName(xxOutUri);
                        strInPath = GetUriFileName(xxUri);

                        if (strOutPath != null && CompressImageFile(strInPath, new File(strOutPath), m_dbMaxSize)) {
                            m_xxKeeper.PutViewValue(strOutPath);
                        }
                        else {
                            m_xxKeeper.PutViewValue(strInPath);
                        }
                    }
                    break;

                // Multiple picks arrive as ClipData and are joined with commas, each item using
                // its compressed copy when possible. Example: three picks where the second fails
                // give "out1,in2,out3". A single pick without ClipData is handled like
                // PHOTO_CHOOSE.
                case PHOTOS_CHOOSE:
                    if (nResultCode == Activity.RESULT_OK) {
                        if (xxParams == null) {
                            return;
                        }

                        String strList = null;
                        ClipData xxDatas = xxParams.getClipData();

                        if (xxDatas != null) {
                            for (int ii = 0; ii < xxDatas.getItemCount(); ii++) {
                                ClipData.Item xxItem = xxDatas.getItemAt(ii);
                                Uri xxInUri = xxItem.getUri();

                                Uri xxOutUri = GetMediaImageFile("image/jpeg");
                                strOutPath = GetUriFileName(xxOutUri);
                                strInPath = GetUriFileName(xxInUri);

                                if (strOutPath != null && CompressImageFile(strInPath, new File(strOutPath), m_dbMaxSize)) {
                                    if (ii == 0)
                                        strList = strOutPath;
                                    else
                                        strList = strList + "," + strOutPath;
                                }
                                else {
                                    if (ii == 0)
                                        strList = strInPath;
                                    else
                                        strList = strList + "," + strInPath;
                                }
                            }

                            m_xxKeeper.PutViewValue(strList);
                            return;
                        }

                        Uri xxUri = xxParams.getData();
                        Uri xxOutUri = GetMediaImageFile("image/jpeg");
                        strOutPath = GetUriFileName(xxOutUri);
                        strInPath = GetUriFileName(xxUri);

                        if (strOutPath != null && CompressImageFile(strInPath, new File(strOutPath), m_dbMaxSize)) {
                            m_xxKeeper.PutViewValue(strOutPath);
                        }
                        else {
                            m_xxKeeper.PutViewValue(strInPath);
                        }
                    }
                    break;

                case SCAN_BARCODE:
                    if (nResultCode == Activity.RESULT_OK) {
                        Bundle bundle = xxParams.getExtras();
                        String strScanResult = bundle.getString("codeContent");
                        m_xxKeeper.PutViewValue(strScanResult);
                    }
                    break;

                // Answers the single-file chooser with the compressed copy's Uri when compression
                // works, otherwise the picked Uri, or null on cancel.
                case FILE_CATALOG:
                    if (uploadMessage != null) {
                        Uri xxInUri;
                        Uri results = null;
                        if (xxParams != null && nResultCode == Activity.RESULT_OK) {
                            xxInUri = xxParams.getData();
                            results = xxInUri;

                            Uri xxOutUri = GetMediaImageFile("image/jpeg");
                            strInPath = GetUriFileName(xxInUri);
                            strOutPath = GetUriFileName(xxOutUri);

                            if (strOutPath != null && CompressImageFile(strInPath, new File(strOutPath), m_dbMaxSize)) {
                                results = xxOutUri;
                            }
                        }

                        uploadMessage.onReceiveValue(results);
                        uploadMessage = null;
                    }
                    break;

                // The camera file is compressed in place and its file Uri returned; cancel returns
                // null.
                case FILE_CAPTURE:
                    if (uploadMessage != null) {
                        Uri result = null;
                        if (nResultCode == Activity.RESULT_OK) {
                            result = fileImageName;
                            strInPath = GetUriFileName(result);
                            CompressImageFile(strInPath, new File(strInPath), m_dbMaxSize);
                        }

                        uploadMessage.onReceiveValue(result);
                        uploadMessage = null;
                    }
                    break;

                // Fills the array from ClipData, but when the result also has a data string, that
                // single Uri replaces the array. Files are passed on uncompressed.
                case FILES_CATALOG:
                    if (uploadMessages != null) {
                        Uri[] datas = null;
                        if (nResultCode == Activity.RESULT_OK && xxParams != null) {
                            String dataString = xxParams.getDataString();
                            ClipData xxDatas = xxParams.getClipData();

                            if (xxDatas != null) {
                                datas = new Uri[xxDatas.getItemCount()];
                                for (int ii = 0; ii < xxDatas.getItemCount(); ii++) {
                                    ClipData.Item xxItem = xxDatas.getItemAt(ii);
                                    datas[ii] = xxItem.getUri();
                                }
                            }
                            if (dataString != null)
                                datas = new Uri[]{Uri.parse(dataString)};
                        }

                        uploadMessages.onReceiveValue(datas);
                        uploadMessages = null;
                    }
                    break;

                // The camera file is compressed in place and returned as a one-item array.
                case FILES_CAPTURE:
                    if (uploadMessages != null) {
                        Uri[] parse = null;
                        if (nResultCode == Activity.RESULT_OK) {
                            strInPath = GetUriFileName(fileImageName);
                            CompressImageFile(strInPath, new File(strInPath), m_dbMaxSize);
                            parse = new Uri[]{fileImageName};
                        }

                        uploadMessages.onReceiveValue(parse);
                        uploadMessages = null;
                    }
                    break;
            }
        }
        catch (Exception xxErr) {
            xxErr.printStackTrace();
        }
    }

    /**
     * Requests fine location if neither fine nor coarse is granted. If both providers are off, it
     * opens location settings. It then registers GPS and network listeners at 3000 ms and 10 m; a
     * missing permission throws inside the try and is only printed.
     */
    public void OpenGpsMode() {
        LocationManager xxManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //未开启定位权限
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,//允许程序访问更精确位置（GPS）
                }, ACCESS_FINE_LOCATION);
            }
        }

        if (!xxManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !xxManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
        }

        try {
            xxManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, new LocationListener() {
                public void onLocationChanged(Location xxLocate) {
                    if (xxLocate != null) {
                        m_nGpsPlace++;
                        m_dbGpsLatitude = xxLocate.getLatitude();
                        m_dbGpsLongitude = xxLocate.getLongitude();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            });

            xxManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, new LocationListener() {
                public void onLocationChanged(Location xxLocate) {
                    if (xxLocate != null) {
                        m_nNetPlace++;
                        m_dbNetLatitude = xxLocate.getLatitude();
                        m_dbNetLongitude = xxLocate.getLongitude();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            });
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }
    }

    /**
     * Returns "[longitude, latitude]" with longitude first, from the last GPS fix if there is one,
     * else the last network fix, else null. It reads cached fixes only and does not wait for a new
     * one.
     */
    public String GetLocation() {
        LocationManager xxManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //未开启定位权限
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,//允许程序访问更精确位置（GPS）
                }, ACCESS_FINE_LOCATION);
            }
        }

        if (xxManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Location xxLocate = xxManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (xxLocate != null) {
                double dbLatitude = xxLocate.getLatitude();
                double dbLongitude = xxLocate.getLongitude();
                return "[" + dbLongitude + ", " + dbLatitude + "]";
            }
        }

        if (xxManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Location xxLocate = xxManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (xxLocate != null) {
                double dbLatitude = xxLocate.getLatitude();
                double dbLongitude = xxLocate.getLongitude();
                return "[" + dbLongitude + ", " + dbLatitude + "]";
            }
        }

        return null;
    }

    public int GetLoginer() {
        return m_nLoginer;
    }

    /**
     * Posts code 1801 so System.exit runs from the main thread.
     */
    public void ExitSystem() {
        Message xxMessage = new Message();
        xxMessage.what = 1801;
        m_xxNotifier.sendMessage(xxMessage);
    }

    /**
     * Sets the alt-focusable input-method window flag; OpenKeyboard clears it again.
     */
    public void CloseKeyboard() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public void OpenKeyboard() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public void SetOfflineMode(int nMode) {
        m_bOffline = nMode;
    }

    /**
     * From Android M, requires the active network to be validated; older versions only require the
     * active network to report available.
     */
    public boolean IsNetAvailable() {
        boolean bstate = false;
        ConnectivityManager xxOpts = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            NetworkCapabilities xxCapabilities = xxOpts.getNetworkCapabilities(xxOpts.getActiveNetwork());
            if (xxCapabilities != null) {
                bstate = xxCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        else {
            NetworkInfo xxInfo = xxOpts.getActiveNetworkInfo();
            if (xxInfo != null) {
                bstate = xxInfo.isAvailable();
            }
        }
        return bstate;
    }


    public void SetTabFolder(String strFolder) {
        m_xxConfigure.strTabFolder = strFolder;
    }

    /**
     * Same "//" test as LoadWebViewer: absolute addresses load directly, and anything else is read
     * from the form folder.
     */
    public void LoadFormFile(WebView xxViewer, String strFile) {
        try {
            if (strFile.contains("//")) {
                xxViewer.loadUrl(strFile);
            }
            else {
                xxViewer.loadUrl("file://" + m_strFolder + "/" + strFile);
            }
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }
    }

    /**
     * The list is split on ';'. Items of 2 characters or fewer, such as the empty piece after a
     * trailing ';', are skipped, and each item is saved under its own address as file name.
     */
    public void DownloadResc(String strResc) {
        String []strList = strResc.split(";");
        for (String strItem: strList) {
            if (strItem.length() > 2) {
                DownloadPage(strItem, strItem);
            }
        }
    }

    /**
     * Files already confirmed during this process. DownloadPage returns true for them without a
     * network call. The map is created on the first call, so that call is never short-circuited.
     */
    private HashMap<String, String> m_xxRecorder = null;

    /**
     * Returns true when a usable local copy exists. It fetches root + strAddr into the form folder
     * with If-Modified-Since set from the stored version, keeps the old copy on 304 or an
     * XModifyNone header, and stores the new Last-Modified value after a download.
     */
    public boolean DownloadPage(String strAddr, String strFile) {
        int nExist = 0;
        String strVersion = null;

        if (m_xxRecorder == null) {
            m_xxRecorder = new HashMap<String, String>();
        }
        else {
            if (m_xxRecorder.containsKey(strFile)) {
                return true;
            }
        }

        // A stored version makes this a conditional request. In offline mode a stored version
        // alone counts as success.
        if (m_xxDatabase != null) {
            try {
                Cursor xxCursor = m_xxDatabase.rawQuery("SELECT FX_Code FROM FormVer WHERE FX_Name = ?",
                        new String[]{strFile});
                if (xxCursor.moveToFirst()) {
                    if (m_bOffline > 0) {
                        xxCursor.close();
                        return true;
                    }
                    strVersion = xxCursor.getString(0);
                    nExist = 1;
                }
                xxCursor.close();
            }
            catch (Exception xxError) {
                xxError.printStackTrace();
            }
        }

        try {
            // 目标文件须在表单目录之内
            if (!new File(m_strFolder, strFile).getCanonicalPath().startsWith(new File(m_strFolder).getCanonicalPath() + File.separator)) {
                return false;
            }
            // The request goes out only after the target is confirmed to resolve inside the
            // folder: "sub/Page1.html" passes, while "../x.xml" returns false here.
            URL xxUrl = new URL(m_strRooter + strAddr);
            HttpURLConnection xxOpts = (HttpURLConnection)xxUrl.openConnection();
            xxOpts.addRequestProperty("XLoginUser", Integer.toString(m_nLoginer));
            if (strVersion != null) {
                xxOpts.addRequestProperty("If-Modified-Since", strVersion);
            }
            xxOpts.setConnectTimeout(8000);
            xxOpts.setReadTimeout(8000);
            xxOpts.setRequestMethod("GET");
            xxOpts.setUseCaches(false);
            xxOpts.setDoOutput(false);
            xxOpts.setDoInput(true);
            xxOpts.connect();

            // A 304 keeps the existing file as is.
            InputStream xxStream = xxOpts.getInputStream();
            if (xxOpts.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                xxStream.close();
                xxOpts.disconnect();
                return true;
            }

            // The XModifyNone header is treated like 304: the file is kept.
            if (xxOpts.getHeaderField("XModifyNone") != null) {
                xxStream.close();
                xxOpts.disconnect();
                return true;
            }

            // Without Last-Modified there is no version to store, so nothing is written and the
            // page counts as unavailable.
            strVersion = xxOpts.getHeaderField("Last-Modified");
            if (strVersion == null) {
                xxStream.close();
                xxOpts.disconnect();
                return false;
            }

            File file = new File(m_strFolder + "/" + strFile);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }

            // The old copy is removed first, so a failed transfer leaves a partial file but the
            // version row keeps its old value.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            FileOutputStream xxOutput = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int size = xxStream.read(buffer);

            while (size >= 0) {
                xxOutput.write(buffer, 0, size);
                size = xxStream.read(buffer);
            }
            xxOutput.flush();
            xxOutput.close();

            xxStream.close();
            xxOpts.disconnect();

            // Inserts or updates the version row depending on whether one was found at the start.
            if (m_xxDatabase != null) {
                if (nExist != 0) {
                    m_xxDatabase.execSQL("UPDATE FormVer SET FX_Code = ? WHERE FX_Name = ?",
                            new Object[]{strVersion, strFile});
                }
                else {
                    m_xxDatabase.execSQL("INSERT INTO FormVer (FX_Name, FX_Code) VALUES (?, ?)",
                            new Object[]{strFile, strVersion});
                }
            }

            m_xxRecorder.put(strFile, strVersion);
            return true;
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
            return false;
        }
    }

    /**
     * Unconditional download of root + strAddr to an absolute path. Any existing file is replaced,
     * and HTTP errors thrown by getInputStream give false.
     */
    public boolean DownloadFile(String strAddr, final String strTarget) {
        String strText = m_strRooter + strAddr;

        try {
            URL xxUrl = new URL(strText);
            HttpURLConnection xxOpts = (HttpURLConnection)xxUrl.openConnection();
            xxOpts.addRequestProperty("XLoginUser", Integer.toString(m_nLoginer));
            xxOpts.setConnectTimeout(8000);
            xxOpts.setReadTimeout(8000);
            xxOpts.setRequestMethod("GET");
            xxOpts.setUseCaches(false);
            xxOpts.setDoOutput(false);
            xxOpts.setDoInput(true);
            xxOpts.connect();

            InputStream xxStream = xxOpts.getInputStream();
            File file = new File(strTarget);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }

            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            FileOutputStream xxOutput = new FileOutputStream(file);
            byte buffer[] = new byte[4096];
            int size = xxStream.read(buffer);

            while(size >= 0){
                xxOutput.write(buffer, 0, size);
                size = xxStream.read(buffer);
            }
            xxOutput.flush();
            xxOutput.close();
            xxStream.close();
            xxOpts.disconnect();
            return true;
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
            return false;
        }
    }

    /**
     * strAddr is used as a full URL. The response content type selects a new media-store image
     * entry, and the body is written to that entry's file path. Unsupported types return null
     * before anything is written.
     */
    public File DownloadImage(String strAddr) {
        try {
            URL xxUrl = new URL(strAddr);
            HttpURLConnection xxOpts = (HttpURLConnection)xxUrl.openConnection();
            xxOpts.setConnectTimeout(8000);
            xxOpts.setReadTimeout(8000);
            xxOpts.setRequestMethod("GET");
            xxOpts.setUseCaches(false);
            xxOpts.setDoOutput(false);
            xxOpts.setDoInput(true);
            xxOpts.connect();

            String strMine = xxOpts.getContentType();
            if (strMine == null || strMine.length() == 0) {
                return null;
            }

            Uri xxRet = GetMediaImageFile(strMine.toLowerCase());
            if (xxRet == null) {
                return null;
            }

            String strAbsPath = GetUriFileName(xxRet);
            if (strAbsPath == null) {
                return null;
            }

            File file = new File(strAbsPath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            byte buffer[] = new byte[4096];
            InputStream xxStream = xxOpts.getInputStream();
            FileOutputStream xxOutput = new FileOutputStream(file);
            int size = xxStream.read(buffer);
            while(size >= 0){
                xxOutput.write(buffer, 0, size);
                size = xxStream.read(buffer);
            }
            xxOutput.flush();
            xxOutput.close();
            xxStream.close();
            xxOpts.disconnect();
            return file;
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the service for strFile. The saved name is the text after the last '=' of the request
     * address, so a name containing '=' is cut. An extension comes from the content type:
     * "application/pdf" gives ".pdf", "application/vnd.ms-excel" gives ".xls" because that test
     * comes before the generic one, and "application/zip" gives ".zip". An existing file is
     * overwritten.
     */
    public File DownloadDoc(String strFile) {
        String strAddr = m_strRooter + "XBM_Service.bsp?GetDoc&Source=" + strFile;

        try {
            URL xxUrl = new URL(strAddr);
            HttpURLConnection xxOpts = (HttpURLConnection)xxUrl.openConnection();
            xxOpts.addRequestProperty("XLoginUser", Integer.toString(m_nLoginer));

            xxOpts.setConnectTimeout(8000);
            xxOpts.setReadTimeout(8000);
            xxOpts.setRequestMethod("GET");
            xxOpts.setUseCaches(false);
            xxOpts.setDoOutput(false);
            xxOpts.setDoInput(true);
            xxOpts.connect();

            int nIndex = strAddr.lastIndexOf("=");
            strFile = strAddr.substring(nIndex + 1);

            String strMine = xxOpts.getContentType();
            if (strMine != null && strMine.length() > 0) {
                strMine = strMine.toLowerCase();
                if (strMine.contains("image/jpeg")) {
                    strFile = strFile + ".jpg";
                }
                else if (strMine.contains("image/gif")) {
                    strFile = strFile + ".gif";
                }
                else if (strMine.contains("image/tif")) {
                    strFile = strFile + ".tif";
                }
                else if (strMine.contains("image/png")) {
                    strFile = strFile + ".png";
                }
                else if (strMine.contains("image/bmp")) {
                    strFile = strFile + ".bmp";
                }
                else if (strMine.contains("/pdf")) {
                    strFile = strFile + ".pdf";
                }
                else if (strMine.contains("/htm")) {
                    strFile = strFile + ".htm";
                }
                else if (strMine.contains("/msword")) {
                    strFile = strFile + ".doc";
                }
                else if (strMine.contains("ms-excel")) {
                    strFile = strFile + ".xls";
                }
                else if (strMine.contains("ms-powerpoint")) {
                    strFile = strFile + ".ppt";
                }
                else if (strMine.contains("application/")) {
                    nIndex = strMine.lastIndexOf("/") + 1;
                    strFile = strFile + "." + strMine.substring(nIndex);
                }
            }

            String pkFiler = getExternalFilesDir(null).toString();
            File file = new File(pkFiler + "/XBM_Browser/" + strFile);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream xxOutput = new FileOutputStream(file);
            byte buffer[] = new byte[4096];
            InputStream xxStream = xxOpts.getInputStream();
            int size = xxStream.read(buffer);
            while(size >= 0){
                xxOutput.write(buffer, 0, size);
                size = xxStream.read(buffer);
            }
            xxOutput.flush();
            xxOutput.close();
            xxStream.close();
            xxOpts.disconnect();
            return file;
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole reply as lines joined without separators. Returns null on any failure.
     */
    public String DownloadUser(String strPage) {
        try {
            String strAddr = m_strRooter + strPage;
            URL xxUrl = new URL(strAddr);
            HttpURLConnection xxOpts = (HttpURLConnection)xxUrl.openConnection();
            xxOpts.addRequestProperty("XLoginUser", Integer.toString(m_nLoginer));

            xxOpts.setConnectTimeout(8000);
            xxOpts.setReadTimeout(8000);
            xxOpts.setRequestMethod("GET");
            xxOpts.setRequestProperty("Accept", "application/json");
            xxOpts.connect();

            InputStreamReader xxStream = new InputStreamReader(xxOpts.getInputStream());
            BufferedReader reader = new BufferedReader(xxStream);

            String line;
            StringBuilder xxJson = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                xxJson.append(line);
            }

            xxStream.close();
            xxOpts.disconnect();

            return xxJson.toString();
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }
        return null;
    }

    /**
     * POSTs the raw file bytes to the service's UpFile command under the URL-encoded file name.
     * The reply is read in 320-byte steps into the same 4096-byte buffer, so it must fit there. A
     * reply starting with '1' returns the text from index 2, for example "1,files/a.jpg" gives
     * "files/a.jpg"; any other reply, or an empty one, gives null.
     */
    public String UploadFile(String strFile) {
        String strName;
        String strAddr;

        String strHeader = m_strRooter + "XBM_Service.bsp?UpFile&_File_=";
        strName = strFile.substring(strFile.lastIndexOf("/") + 1);
        try {
            strHeader = strHeader + URLEncoder.encode(strName, "UTF-8");
        }
        catch (UnsupportedEncodingException xxError) {
            xxError.printStackTrace();
            return null;
        }

        try {
            URL xxUrl = new URL(strHeader);
            HttpURLConnection xxOpts = (HttpURLConnection)xxUrl.openConnection();

            xxOpts.setDoInput(true);
            xxOpts.setDoOutput(true);
            xxOpts.setUseCaches(false);
            xxOpts.setRequestMethod("POST");
            xxOpts.setRequestProperty("Content-Type", "application/octet-stream");

            OutputStream os = xxOpts.getOutputStream();
            FileInputStream in = new FileInputStream(strFile);

            byte []buf = new byte[4096];
            int len = in.read(buf);
            while (len >= 0) {
                os.write(buf, 0, len);
                len = in.read(buf);
            }

            os.flush();
            os.close();
            in.close();

            int nn = 0;
            InputStream xxStream = xxOpts.getInputStream();
            len = xxStream.read(buf, nn, 320);
            while (len >= 0) {
                nn += len;
                len = xxStream.read(buf, nn, 320);
            }

            strName = new String(buf, 0, nn, StandardCharsets.UTF_8);
            if (strName.charAt(0) == '1') {
                strAddr = strName.substring(2);
            }
            else {
                strAddr = null;
            }

        }
        catch (Exception xxError) {
            xxError.printStackTrace();
            return null;
        }

        return strAddr;
    }

    /**
     * Writes the text as UTF-8 to a new file with a random suffix from 0 to 9999 and returns its
     * path, or null if writing fails.
     */
    public String CreateFile(String strText) {
        FileOutputStream fos;
        File file;

        String phoneFiler = getExternalFilesDir(null).toString();
        Random rand = new Random();
        String strName = "设备列表" + rand.nextInt(10000) + ".txt";
        String strPath = phoneFiler + "/XBM_Browser/" + strName;
        file = new File(strPath);
        file.getParentFile().mkdirs();

        int nLength = 0;
        byte bt[] = null;
        try {
            bt = strText.getBytes(StandardCharsets.UTF_8);
            nLength = bt.length;
            fos = new FileOutputStream(file);
            fos.write(bt, 0, nLength);
            fos.flush();
            fos.close();
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
            return null;
        }

        return strPath;
    }

    /**
     * Only files that XBM_WpsService.IsWPSFile accepts are opened. The save receiver is registered
     * before the editor starts; if no editor is installed, the file goes to a generic view intent
     * through openFile.
     */
    public void OpenWPS(File xxFile, String strTitle, String strGuid, int bUpdate) {
        if (XBM_WpsService.IsWPSFile(xxFile)) {
            Intent intent = XBM_WpsService.getOpenIntent(this.getApplicationContext(), xxFile.getAbsolutePath(),
                    false, strGuid);
            try {
                SetWPSSaveReceiver("cn.wps.moffice.broadcast.AfterSaved", bUpdate);
                startActivity(intent);
            }
            catch (ActivityNotFoundException xxError) {
                openFile(xxFile, strTitle);
                xxError.printStackTrace();
            }
        }
    }

    public void openFile(File xxFile, String strMine) {
        Intent xxIntent = new Intent(Intent.ACTION_VIEW);
        xxIntent.addCategory(Intent.CATEGORY_DEFAULT);
        xxIntent.setDataAndType(Uri.fromFile(xxFile), strMine);

        try {
            startActivity(xxIntent);
        }
        catch (ActivityNotFoundException xxError) {
            xxError.printStackTrace();
        }
    }

    /**
     * Barcode-scanner and serial-input receivers. Both forward the extra named by m_strExtraName,
     * so changing it in SetBarcodeReceiver affects both.
     */
    private BroadcastReceiver m_xxReceiver = null;//广播接受者
    private BroadcastReceiver m_SPPReceiver = null;
    private String m_strExtraName = null;

    /**
     * Optionally starts a service named by action, replaces any previous barcode receiver, and
     * registers a new one for strAction. Non-empty text under extra strKey goes to the current
     * page.
     */
    public void SetBarcodeReceiver(String strAction, String strKey, String strService) {
        m_strExtraName = strKey;
        if (strService != null) {
            try {
                if (strService.length() > 0) {
                    Intent xxIntent = new Intent(strService);
                    startService(xxIntent);
                }
            }
            catch (Exception xxErr) {
                xxErr.printStackTrace();
            }
        }

        if (m_xxReceiver != null) {
            unregisterReceiver(m_xxReceiver);//取消广播通知
        }

        m_xxReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (m_xxKeeper != null) {
                    String strBarcode = intent.getStringExtra(m_strExtraName);
                    if (strBarcode != null && strBarcode.length() > 0) {
                        m_xxKeeper.PutBarcodeValue(strBarcode);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(strAction);
        registerReceiver(m_xxReceiver, intentFilter);
    }

    /**
     * Only 1 selects the long duration; any other value, including Toast.LENGTH_SHORT, gives the
     * short one.
     */
    public void Toast(String strText, int bLong) {
        if (bLong == 1) {
            Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the image off the main thread and reports success or failure in an alert on the
     * main thread.
     */
    private class SaveAlbumImage extends AsyncTask<String, Void, String> {
        String strImageUrl;

        public SaveAlbumImage(String strUrl) {
            strImageUrl = strUrl;
        }

        protected String doInBackground(String... strParams) {
            String strResult = "保存图片失败！";
            try {
                if (DownloadImage(strImageUrl) != null) {
                    strResult = "图片已保存至相册！";
                }
            }
            catch (Exception xxError) {
                strResult = "保存图片失败！" + xxError.getLocalizedMessage();
            }
            return strResult;
        }

        protected void onPostExecute(String infoStr) {
            AlertBox("保存提示", infoStr);
        }
    }

    private BluetoothMonitorReceiver bTReceiver = null;

    /**
     * 0 means connected and receiving (a connect thread exists and the accept thread is alive).
     * Any other state returns 1.
     */
    public int CheckInputer() {
        if (connectThread == null) {
            return 1;
        }

        if (acceptThread != null) {
            if(acceptThread.isAlive()) {
                return 0;
            }
        }

        return 1;
    }

    /**
     * An address string that is not valid makes getRemoteDevice throw before the try. An unbonded
     * device only starts bonding, so a second call is needed after pairing. A bonded device gets a
     * ConnectThread. A device still bonding gets neither. The serial-input receiver is registered
     * only once across calls.
     */
    public void StartInputReceiver(final String strMac) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice xxBlukDevice = mBluetoothAdapter.getRemoteDevice(strMac);

        try {
            if (xxBlukDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                Method method = BluetoothDevice.class.getMethod("createBond");
                method.invoke(xxBlukDevice);
            }
            else if (xxBlukDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                connectThread = new ConnectThread(xxBlukDevice);
                connectThread.start();
            }
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }

        if (m_SPPReceiver != null) {
            return;
        }

        m_SPPReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (m_xxKeeper != null) {
                    String strBarcode = intent.getStringExtra(m_strExtraName);
                    if (strBarcode != null && strBarcode.length() > 0) {
                        m_xxKeeper.PutBarcodeValue(strBarcode);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        registerReceiver(m_SPPReceiver, intentFilter);
    }

    /**
     * Tears down in order: receiver, shared socket, accept thread, connect thread. Each is nulled,
     * so repeated calls do nothing and CheckInputer then returns 1.
     */
    public void StopInputReceiver() {
        if (m_SPPReceiver != null) {
            unregisterReceiver(m_SPPReceiver);
            m_SPPReceiver = null;
        }

        if (clientSocket != null) {
            try {
                clientSocket.close();
            }
            catch (IOException xxError) {
                xxError.printStackTrace();
            }
            clientSocket = null;
        }

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    private BroadcastReceiver m_xxWPSReceiver = null;//广播接受者

    /**
     * Any earlier receiver is removed first. Only bUpdate 1 registers a new one, which opens the
     * UploadFile activity with the saved file path (MESSAGE) and the server root (URLADDR).
     */
    public void SetWPSSaveReceiver(String strAction, int bUpdate) {
        if (m_xxWPSReceiver != null) {
            unregisterReceiver(m_xxWPSReceiver);
            m_xxWPSReceiver = null;
        }

        if (bUpdate == 1) {
            m_xxWPSReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String strPath = intent.getExtras().getString("CurrentPath");
                    Intent i = new Intent(context, UploadFile.class);
                    i.putExtra("MESSAGE", strPath);
                    i.putExtra("URLADDR", m_strRooter);
                    context.startActivity(i);
                }
            };

            IntentFilter intentFilter = new IntentFilter(strAction);
            registerReceiver(m_xxWPSReceiver, intentFilter);
        }
    }

    /**
     * In-memory parameters for mode 0; lost when the process ends.
     */
    private HashMap<String, String> m_xxParameter = null;

    /**
     * Mode 0 reads memory, while any other mode reads the persisted Configure table. Both return
     * null for an unknown name.
     */
    public String GetParameter(int nMode, String strName)
    {
        if (nMode == 0)
        {
            if (m_xxParameter == null) {
                return null;
            }
            return m_xxParameter.get(strName);
        }
        else
        {
            if (m_xxDatabase == null) {
                return null;
            }

            String strValue = null;

            try {
                Cursor xxCursor = m_xxDatabase.rawQuery("SELECT CF_Value FROM Configure WHERE CF_Name = ?",
                        new String[]{strName});
                if (xxCursor.moveToFirst()) {
                    strValue = xxCursor.getString(0);
                }
                xxCursor.close();
            }
            catch (Exception xxError) {
                xxError.printStackTrace();
            }

            return strValue;
        }
    }

    /**
     * The database path deletes before inserting, so each name has at most one row. A null value
     * is stored as an empty string, unlike mode 0, which keeps null.
     */
    public void SetParameter(int nMode, String strName, String strValue) {
        if (nMode == 0) {
            if (m_xxParameter == null) {
                m_xxParameter = new HashMap<String, String>();
            }
            m_xxParameter.put(strName, strValue);
        }
        else {
            if (m_xxDatabase != null) {
                m_xxDatabase.execSQL("DELETE FROM Configure WHERE CF_Name = ?", new Object[]{strName});

                if (strValue == null) {
                    m_xxDatabase.execSQL("INSERT INTO Configure (CF_Name, CF_Value) VALUES (?, '')",
                            new Object[]{strName});
                }
                else {
                    m_xxDatabase.execSQL("INSERT INTO Configure (CF_Name, CF_Value) VALUES (?, ?)",
                            new Object[]{strName, strValue});
                }
            }
        }
    }

    /**
     * Shared database opened by InitDatabase. The form version, configuration and SQL helpers all
     * use it.
     */
    public SQLiteDatabase m_xxDatabase = null;
    /**
     * Open cursors keyed by a caller-chosen name, for pages that page through a query row by row.
     */
    private HashMap<String, Cursor> m_xxRowCursor = null;

    /**
     * Opens XBM_Browser.db once and creates the FormVer, Configure, Friend and Message tables if
     * they are absent. Later calls do nothing.
     */
    public void InitDatabase()
    {
        if (m_xxDatabase == null) {
            m_xxDatabase = this.openOrCreateDatabase("XBM_Browser.db", MODE_PRIVATE, null);
            m_xxDatabase.execSQL("CREATE TABLE IF NOT EXISTS FormVer ( FX_Name NVARCHAR(32) PRIMARY KEY, FX_Code NVARCHAR(32) )");
            m_xxDatabase.execSQL("CREATE TABLE IF NOT EXISTS Configure ( CF_Name NVARCHAR(32) PRIMARY KEY, CF_Value NVARCHAR(2048) )");
            m_xxDatabase.execSQL("CREATE TABLE IF NOT EXISTS Friend ( MS_User INTEGER PRIMARY KEY, MS_Image INTEGER, MS_PTime NVARCHAR(16), MS_Name NVARCHAR(32), MS_Text NVARCHAR(960), MS_Picture NVARCHAR(256) )");
            m_xxDatabase.execSQL("CREATE TABLE IF NOT EXISTS Message ( MS_Code INTEGER PRIMARY KEY, MS_Type INTEGER, MS_State INTEGER, MS_Sender INTEGER, MS_Cepter INTEGER, MS_Time NVARCHAR(16), MS_CTime NVARCHAR(16), MS_Name NVARCHAR(32), MS_Text NVARCHAR(960), MS_Voice NVARCHAR(128), MS_Addr NVARCHAR(960) )");
            m_xxRowCursor = new HashMap<String, Cursor>();
        }
    }

    /**
     * Runs caller-supplied SQL text as given, without parameters; any error returns false.
     */
    public boolean SQLExec(String strWhere)
    {
        try {
            m_xxDatabase.execSQL(strWhere);
            return true;
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }

        return false;
    }

    /**
     * Closing an unknown name does nothing.
     */
    public void SQLClose(String strTabName)
    {
        Cursor xxCursor = m_xxRowCursor.get(strTabName);
        if (xxCursor != null) {
            xxCursor.close();
        }
        m_xxRowCursor.remove(strTabName);
    }

    /**
     * Stores the cursor under strTabName before its first row. Call MoveToFirst or MoveToNext
     * before reading values, and SQLClose when done.
     */
    public boolean SQLQuery(String strTabName, String strWhere)
    {
        try {
            Cursor xxCursor = m_xxDatabase.rawQuery(strWhere, null);
            m_xxRowCursor.put(strTabName, xxCursor);
            return true;
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }

        return false;
    }

    public boolean MoveToFirst(String strTabName)
    {
        Cursor xxCursor = m_xxRowCursor.get(strTabName);
        if (xxCursor == null) {
            return false;
        }
        return xxCursor.moveToFirst();
    }

    public boolean MoveToNext(String strTabName)
    {
        Cursor xxCursor = m_xxRowCursor.get(strTabName);
        if (xxCursor == null) {
            return false;
        }
        return xxCursor.moveToNext();
    }

    /**
     * Mode 1 reads an int, 2 a string and 3 a double, all returned as text. A missing cursor,
     * failed read or other mode gives null.
     */
    public String GetRowValue(String strTabName, int nIndex, int nMode)
    {
        Cursor xxCursor = m_xxRowCursor.get(strTabName);
        if (xxCursor == null) {
            return null;
        }

        try {
            if (nMode == 1) {
                return String.valueOf(xxCursor.getInt(nIndex));
            }
            else if (nMode == 2) {
                return xxCursor.getString(nIndex);
            }
            else if (nMode == 3) {
                return String.valueOf(xxCursor.getDouble(nIndex));
            }
        }
        catch (Exception xxError){
            xxError.printStackTrace();
        }

        return null;
    }

    /**
     * Typed forms of GetRowValue. They return 0, or null for the string form, when the cursor is
     * missing or the read fails.
     */
    public int GetRowValue1(String strTabName, int nIndex)
    {
        Cursor xxCursor = m_xxRowCursor.get(strTabName);
        if (xxCursor == null) {
            return 0;
        }

        try {
            return xxCursor.getInt(nIndex);
        }
        catch (Exception xxError){
            xxError.printStackTrace();
        }

        return 0;
    }

    public String GetRowValue2(String strTabName, int nIndex)
    {
        Cursor xxCursor = m_xxRowCursor.get(strTabName);
        if (xxCursor == null) {
            return null;
        }

        try {
            return xxCursor.getString(nIndex);
        }
        catch (Exception xxError){
            xxError.printStackTrace();
        }

        return null;
    }

    public double GetRowValue3(String strTabName, int nIndex)
    {
        Cursor xxCursor = m_xxRowCursor.get(strTabName);
        if (xxCursor == null) {
            return 0;
        }

        try {
            return xxCursor.getDouble(nIndex);
        }
        catch (Exception xxError){
            xxError.printStackTrace();
        }

        return 0;
    }

    /**
     * strGrider has one type letter per column, I, S or F, and its length must equal the column
     * count or null is returned. Each row becomes <Row> with <FD_n> elements numbered from 1;
     * unknown letters give empty elements. A failed query still yields the closed rowset built so
     * far.
     */
    public String GetXmlGrider(String strWhere, String strGrider) {
        StringBuilder xxBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        String strHeader = "\r\n<Rowset Type=\"{0}\">";
        strHeader = strHeader.replace("{0}", strGrider);
        xxBuilder.append(strHeader);

        String strValue;
        Cursor xxCursor = null;
        try {
            xxCursor = m_xxDatabase.rawQuery(strWhere, null);
            int nColumns = xxCursor.getColumnCount();
            if (strGrider.length() != nColumns) {
                xxCursor.close();
                return null;
            }

            while (xxCursor.moveToNext()) {
                xxBuilder.append("\r\n<Row>");
                for (int jj = 0; jj < nColumns; jj++) {
                    char nType = strGrider.charAt(jj);

                    strHeader = "\r\n<FD_{0}>";
                    strHeader = strHeader.replace("{0}", String.valueOf(jj+1));
                    xxBuilder.append(strHeader);

                    if (nType == 'I') {
                        xxBuilder.append(xxCursor.getInt(jj));
                    }
                    else if (nType == 'S') {
                        // Copies the text between special characters in runs and escapes '<', '>'
                        // and '&'. Example: "a<b&c" is written as "a&lt;b&amp;c".
                        strValue = xxCursor.getString(jj);
                        if (strValue != null) {
                            int kk = 0;
                            int nSize = 0;
                            int nLen = strValue.length();
                            for (; kk < nLen; kk++) {
                                char ch = strValue.charAt(kk);
                                if (ch == '<') {
                                    if (kk > nSize) {
                                        xxBuilder.append(strValue, nSize, kk);
                                    }

                                    nSize = kk + 1;
                                    xxBuilder.append("&lt;");
                                }
                                else if (ch == '>') {
                                    if (kk > nSize) {
                                        xxBuilder.append(strValue, nSize, kk);
                                    }
                                    nSize = kk + 1;
                                    xxBuilder.append("&gt;");
                                }
                                else if (ch == '&') {
                                    if (kk > nSize) {
                                        xxBuilder.append(strValue, nSize, kk);
                                    }
                                    nSize = kk + 1;
                                    xxBuilder.append("&amp;");
                                }
                            }

                            if (kk > nSize) {
                                xxBuilder.append(strValue, nSize, kk);
                            }
                        }
                    }
                    else if (nType == 'F') {
                        xxBuilder.append(xxCursor.getDouble(jj));
                    }

                    strHeader = "</FD_{0}>";
                    strHeader = strHeader.replace("{0}", String.valueOf(jj+1));
                    xxBuilder.append(strHeader);
                }
                xxBuilder.append("\r\n</Row>");
            }
            xxCursor.close();
        }
        catch (Exception xxError)
        {
            xxError.printStackTrace();
        }

        xxBuilder.append("\r\n</Rowset>");
        return xxBuilder.toString();
    }

    /**
     * Uses the same type-letter string as GetXmlGrider, but builds {"PageIndex":0, "PageCount":0,
     * "Grider":[...]} with one array per row. Example: letters "IS" with rows (7,"a") and (8,null)
     * give [7,"a"] and [8,""].
     */
    public String GetJsonGrider(String strWhere, String strGrider) {
        StringBuilder xxBuilder = new StringBuilder("{\"PageIndex\":0, \"PageCount\":0, \"Grider\":[");

        String strValue;
        Cursor xxCursor = null;
        try {
            xxCursor = m_xxDatabase.rawQuery(strWhere, null);
            int nColumns = xxCursor.getColumnCount();
            if (strGrider.length() != nColumns) {
                xxCursor.close();
                return null;
            }

            int nRows = 0;
            while (xxCursor.moveToNext()) {
                if (nRows == 0) {
                    xxBuilder.append("\r\n[");
                }
                else {
                    xxBuilder.append(",\r\n[");
                }
                nRows++;

                for (int jj = 0; jj < nColumns; jj++) {
                    char nType = strGrider.charAt(jj);

                    if (jj > 0) {
                        xxBuilder.append(",");
                    }

                    if (nType == 'I') {
                        xxBuilder.append(xxCursor.getInt(jj));
                    }
                    else if (nType == 'S') {
                        strValue = xxCursor.getString(jj);
                        // fastjson quotes and escapes the string, and null becomes the empty
                        // string.
                        strValue = JSON.toJSONString(strValue == null ? "" : strValue);
                        xxBuilder.append(strValue);
                    }
                    else if (nType == 'F') {
                        xxBuilder.append(xxCursor.getDouble(jj));
                    }
                }
                xxBuilder.append("]");
            }
            xxCursor.close();
        }
        catch (Exception xxError)
        {
            xxError.printStackTrace();
        }

        xxBuilder.append("\r\n]}");
        return xxBuilder.toString();
    }

    /**
     * Expects a JSON object whose "Rowset" holds objects with FD_1 (user id), FD_2, FD_3 and FD_4.
     * Each row is inserted into Friend only if that user id is absent, so existing rows are never
     * updated. MS_PTime gets a fixed literal.
     */
    public void SaveUser(String strJson) {
        String strValue;
        JSONArray xxGrider;
        JSONObject xxJson = JSON.parseObject(strJson);

        String strSQL = "INSERT INTO Friend ( MS_User, MS_Name, MS_PTime, MS_Picture, MS_Text) SELECT ?, ?, '2020-01-01', ?, ? " +
                "WHERE NOT EXISTS(SELECT 1 FROM Friend WHERE MS_User = ?)";
        strValue = xxJson.getString("Rowset");
        xxGrider = JSON.parseArray(strValue);
        int nNumber = xxGrider.size();

        if (nNumber > 0) {
            for (int ii = 0; ii < nNumber; ii++) {
                JSONObject xxRow = xxGrider.getJSONObject(ii);

                int nID = xxRow.getInteger("FD_1");
                String strName = xxRow.getString("FD_2");
                String strPicture = xxRow.getString("FD_3");
                String strText = xxRow.getString("FD_4");

                m_xxDatabase.execSQL(strSQL, new Object[]{nID, strName, strPicture, strText, nID});
            }
        }
    }

    // 微信支付结果经 wxapi.WXPayEntryActivity(指向本活动)送达
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new API object with a null app id is created for each intent. handleIntent parses the
        // intent and calls onReq or onResp on this activity.
        WXAPIFactory.createWXAPI(this, null).handleIntent(intent, this);
    }

    /**
     * Only a pay response with error code 0 calls PayCallbackExec(1) in the current page. Failures
     * and cancels send nothing back.
     */
    public void onResp(BaseResp xxBase) {
        if (xxBase.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (xxBase.errCode == 0) {
                m_xxKeeper.CallbackExec("javascript: PayCallbackExec(1);");
            }
        }
    }

    @Override
    public void onReq(BaseReq xxReq) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Shows the first sensor value as a short toast.
        Toast("Detected step changes:" + event.values[0], Toast.LENGTH_SHORT);
    }

    /**
     * Shared between ConnectThread, mHandler and StopInputReceiver. clientSocket is created by the
     * ConnectThread constructor and closed by StopInputReceiver or cancel.
     */
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private BluetoothSocket clientSocket;

    /**
     * Connects the RFCOMM socket on its own thread and reports the outcome to mHandler: 0x77 on
     * success, 0x66 on failure.
     */
    private class ConnectThread extends Thread {
        BluetoothDevice device;
        OutputStream os = null;

        /**
         * Builds the socket for Helper.uuid and stores it in the outer clientSocket. If creation
         * fails, the field keeps its previous value.
         */
        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            try {
                clientSocket = device
                        .createRfcommSocketToServiceRecord(Helper.uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            // Discovery is stopped first because it slows connection attempts.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            try {
                // connect blocks until the link is up or fails; on failure the socket is closed
                // before reporting.
                clientSocket.connect();
                mHandler.sendEmptyMessage(0x77);
            } catch (IOException e) {
                mHandler.sendEmptyMessage(0x66);
                try {
                    clientSocket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return;
            }
        }

        /**
         * Each call fetches the socket's output stream and flushes after writing; errors are
         * printed and otherwise ignored.
         */
        public void writeData(byte[] data) {
            try {
                os = clientSocket.getOutputStream();
                os.write(data);
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void cancel() {
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Main-thread handler for the Bluetooth input link. Connection success starts an AcceptThread
     * on the shared socket, failure tears everything down, and incoming frames are parsed into an
     * order code and data.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Helper.ACCEPTDATAS:
                    byte[] data = (byte[]) msg.obj;
                    HashMap<String, Object> map = CRCVerify.bytesToMap(data);
                    if (map != null) {
                        String datas = (String) map.get("datas");
                        String order = (String) map.get("order");
                        // Order "02" carries text passed to the current page as a barcode. Order
                        // "05" with data "F0" shows the low-charge toast.
                        if (order.equals("02")) {
                            if (datas != null) {
                                if (m_xxKeeper != null) {
                                    m_xxKeeper.PutBarcodeValue(datas);
                                }
                            }
                        }
                        else if (order.equals("05")) {
                            if (datas.equals("F0")) {
                                Toast.makeText(getApplicationContext(), "指环电量不足，请及时充电！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                // Failure clears the socket and threads so a later StartInputReceiver starts
                // clean.
                case 0x66:
                    StopInputReceiver();
                    Toast.makeText(getApplicationContext(), "指环连接失败！",Toast.LENGTH_SHORT).show();
                    break;
                case 0x77:
                    Toast.makeText(getApplicationContext(), "指环连接成功！",Toast.LENGTH_SHORT).show();
                    // The accept thread shares clientSocket and posts received frames back to this
                    // handler as ACCEPTDATAS.
                    acceptThread = new AcceptThread(clientSocket, mHandler);
                    acceptThread.start();
                    break;
            }
        }
    };
}
