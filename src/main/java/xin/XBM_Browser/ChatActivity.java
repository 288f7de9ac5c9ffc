/*
 * Runs a one-to-one chat screen whose message list is a web page loaded into a WebView, with Java
 * pushing each message into the page by calling its AddMatter script function. The server root is
 * read from the local Configure table, or from a string resource if that table has no entry.
 * Outgoing text, voice and picture messages all take the same path: they go to the bound
 * XBM_NotifyService through SendWebMessage, are inserted into the local Message table, update the
 * peer's Friend row, and are then appended to the page. Voice recordings and chosen pictures are
 * first posted to the server by UploadFile, and the returned server file name becomes a link in
 * the message. Incoming messages arrive as permission-protected broadcasts and are shown only when
 * they come from the current peer. The single database handle m_xxSource is opened in initView,
 * shared by every query and closed in onDestroy.
 */
package xin.XBM_Browser;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.audio.AudioRecordManager;
import com.audio.IAudioRecordListener;
import com.widget.RecordAudioButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Server base address ending just after its last "/", built in initView; every relative
     * address such as Messager.html, uploads and downloads is appended to it.
     */
    public String m_strRooter = "";
    /**
     * Absolute path of the private FormFile directory; DownloadFile(String, String) only writes
     * inside it and PlayMediaFile plays from it.
     */
    public String m_strFolder = "";
    /**
     * Copied from mUser in onCreate and sent as the XLoginUser request header by
     * DownloadFile(String, String).
     */
    private int m_nLoginer = 0;                                 //本地登录用户
    /**
     * Content URI created by GetMediaImageFile before the camera is launched; onActivityResult
     * reads it back for PHOTO_CAMERA, so it must keep its value until the result arrives.
     */
    public Uri    fileImageName = null;                         //暂存图像文件

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, both send
     * paths do nothing.
     */
    private XBM_NotifyService  WebSocketService;
    private XBM_NotifyService.XNotifyBinder binder;
    private Context            mContext;

    private WebView  xxViewer = null;
    //离线模式标志
    private int      m_bOffline = 0;
    /**
     * The chat peer, taken from the "nSender" extra: messages are sent to it, history is filtered
     * by it, and broadcasts are accepted only when their sender equals it.
     */
    public  Integer  nUser = 0;
    /**
     * The local user, taken from the "nCepter" extra and stored as the sender of every outgoing
     * row.
     */
    public  Integer  mUser = 0;
    public  String   mUserName = null;

    /**
     * Opened in initView, reopened by initChatView if still null, and closed in onDestroy.
     */
    public  SQLiteDatabase  m_xxSource = null;

    //声明控件对象
    private Button btn_send, btn_user;
    private  ImageButton btn_back ;
    private EditText et_content;
    //获取输入法管理器对象
    private InputMethodManager mInputManager;
    private ImageView faceBtn ;
    private ImageView addBtn;
    private RelativeLayout faceView;
    private  View view_Record;
    private  RecordAudioButton btn_Record;
    private  LinearLayout mRoot;
    private File mAudioDir;
    /**
     * Passed unchanged to AudioRecordManager.setMaxVoiceDuration.
     */
    private static final int MAX_VOICE_TIME = 60;//最大录制时间
    /**
     * Subfolder of the external cache directory that receives recorded audio files.
     */
    private static final String AUDIO_DIR_NAME = "audio_cache";
    private  RelativeLayout mLayout;

    /**
     * At most one player exists at a time; PlayMediaFile stops and releases the old one before
     * creating the next.
     */
    private MediaPlayer m_thePlayer = null;

    /**
     * Same object as this; anonymous classes use it to reach the activity, because this inside
     * them means the inner object.
     */
    private ChatActivity m_xxMainer   = null;
    /**
     * Created lazily by showNormalTipView; the other tip methods do nothing while it is null.
     */
    private RecordVoicePopWindow mRecordVoicePopWindow;
    // 广播接收
    public static final String FLAG = "SendMessage";
    /**
     * Passed to registerReceiver, so only senders holding this permission can reach
     * chatMessageReceiver.
     */
    public static final String FLAG_PERMISSION = "HBGyl.XBM_Browser.permission.SendMessage";   //签名权限：只收本应用发出的消息广播
    private ChatMessageReceiver chatMessageReceiver;



    /**
     * Ordering matters here: the extras are read before the service is bound and before any view
     * work, and findViewById must run before initView, which uses the views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list);
        m_xxMainer = this;
        mContext = this;
        File xxRooter = getDir("FormFile", Context.MODE_PRIVATE);
        if (xxRooter == null) return;

        m_strFolder = xxRooter.getAbsolutePath();
        //获取传递过来的数据

        Intent intent = getIntent();
        // The ids arrive as strings and are parsed to int; a missing extra leaves the value at 0,
        // and non-numeric text makes parseInt throw.
        String strTemp = intent.getStringExtra("nSender");
        if(strTemp != null) nUser = Integer.parseInt(strTemp);
        strTemp = intent.getStringExtra("nCepter");
        if(strTemp != null) mUser = Integer.parseInt(strTemp);
        m_nLoginer = mUser;

        bindService();
        doRegisterReceiver();
        findViewById();
        initView();

    }



    /**
     * Releases what onCreate and initView acquired: the service binding, the broadcast receiver
     * and the database.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // serviceConnection is assigned where it is declared, so this test never skips the unbind.
        if(serviceConnection != null) unbindService(serviceConnection);
        if(chatMessageReceiver != null) unregisterReceiver(chatMessageReceiver);
        if(m_xxSource != null) m_xxSource.close();
    }


    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the connection is delivered later,
     * so WebSocketService stays null until onServiceConnected runs.
     */
    private void bindService() {
        Intent service = new Intent(mContext, XBM_NotifyService.class);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Only intents with action FLAG sent by holders of FLAG_PERMISSION are delivered.
     */
    private void doRegisterReceiver() {
        chatMessageReceiver = new ChatMessageReceiver();
        IntentFilter filter = new IntentFilter(FLAG);
        registerReceiver(chatMessageReceiver, filter, FLAG_PERMISSION, null);
    }


    /**
     * The cast to XNotifyBinder works because the service hands back its own binder within the
     * same process, which gives direct access to the service object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("MainActivity", "服务与活动成功绑定");
            binder = (XBM_NotifyService.XNotifyBinder) service;
            WebSocketService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("MainActivity", "服务与活动成功断开");
            WebSocketService = null;
        }
    };


    // 控件初始化操作
    private void findViewById() {
        mRoot = findViewById(R.id.root);
        xxViewer = findViewById(R.id.chatWebView);
        btn_back = findViewById(R.id.iv_return);
        btn_send = findViewById(R.id.btn_send);
        view_Record = findViewById(R.id.btn_voice_or_text);
        btn_Record = findViewById(R.id.et_button);
        et_content = findViewById(R.id.et_content);
        mLayout = findViewById(R.id.rl_multi_and_send);
        faceBtn = findViewById(R.id.btn_face);
        faceView = findViewById(R.id.faceview);
        addBtn = findViewById(R.id.btn_multimedia);

        btn_back.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        view_Record.setOnClickListener(this);
        btn_Record.setOnClickListener(this);
        faceBtn.setOnClickListener(this);

        addBtn.setOnClickListener(this);
    }

    // 初始化网页控件
    private void initView() {
        //设置服务器地址
        m_xxSource = this.openOrCreateDatabase("XBM_Browser.db", Context.MODE_PRIVATE, null);
        // The Configure value is cut just after its last "/", so "a/b/page.htm" becomes "a/b/"; a
        // value with no "/" gives lastIndexOf -1 and an empty root.
        String strTemp = GetParameter(1, "Configure");
        if( strTemp != null){
            m_strRooter = strTemp.substring(0, strTemp.lastIndexOf("/") + 1);
        }else{
            strTemp = getResources().getString(R.string.Configure);
            m_strRooter = strTemp.substring(0, strTemp.lastIndexOf("/") + 1);
        }

        xxViewer.getSettings().setJavaScriptEnabled(true);
        xxViewer.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        xxViewer.getSettings().setSupportMultipleWindows(false);
        xxViewer.getSettings().setLoadWithOverviewMode(true);
        xxViewer.getSettings().setUseWideViewPort(true);
        // Exposes this activity to page scripts as "outer"; only methods annotated with
        // @JavascriptInterface, here PlayMediaFile, can be called from the page.
        xxViewer.addJavascriptInterface(this, "outer");

        // Decides in a fixed order: no network cancels the click; an image name or "?image" opens
        // a popup viewer; "?getdoc" downloads and opens the document; a known document extension
        // downloads by path; http(s) loads in place with a Referer header; any other scheme goes
        // to the system. Returning false lets the WebView load the URL itself.
        xxViewer.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在网络断开时，特忽略所有单击事件【非系统刷新操作】
                if(url == null) return false;
                // Stopping the load and returning true makes every link click do nothing while the
                // device has no network.
                if(!IsNetAvailable()){ view.stopLoading(); return  true; }

                boolean isImage = false;
                //文件完整路径格式
                String  strName = url.substring(url.lastIndexOf("/") + 1).toLowerCase();
                // Uses contains, not endsWith, so an extension anywhere in the segment counts.
                if(strName.contains(".jpg") || strName.contains(".tif") || strName.contains(".gif") || strName.contains(".png") || strName.contains(".bmp"))
                    isImage = true;
                if(strName.contains("?image")){
                    isImage = true;
                }
                //如果是图片文件，则弹出查看窗口
                if(isImage) { m_xxMainer.PopupHttpViewer(0, url); return true; }

                //下载服务器文档后打开
                if(strName.contains("?getdoc")) {
                    // Mode 1 names the file from the text after the last "=" plus an extension
                    // chosen from the response content type.
                    File xxFile = DownloadFile(1, url);
                    if(xxFile == null) return false;

                    strName = xxFile.toString();
                    // Checked again because the extension may only be known from the content type;
                    // an image is shown from its URL, not from the downloaded file.
                    if(strName.contains(".jpg") || strName.contains(".tif") || strName.contains(".gif") || strName.contains(".png") || strName.contains(".bmp")) {
                        m_xxMainer.PopupHttpViewer(0, url);
                    }else {
                        //文件需要用其它系统进程打开
                        strName = GetFileType(strName);
                        if (strName != null) {
                            StartOpenFile(xxFile, strName);
                        } else {
                            // A downloaded file of unknown type hands the URL back to the WebView.
                            return false;
                        }
                    }
                    return  true;
                }

                //文件完整路径格式
                strName = GetFileType(strName);

                //如果是文档文件，则直接后台下载打开【目标文件message.doc】
                if(strName != null) {
                    File xxFile = DownloadFile(0, url);
                    if(xxFile != null){
                        StartOpenFile(xxFile, strName);
                        return  true;
                    }
                    return  false;
                }

                //其它*.htm|*.html|*.shtml|*.mht|or directory link
                if(url.startsWith("http://") || url.startsWith("https://")){
                    // The page's current URL is sent as Referer; before any page has loaded it is
                    // null, and the URL loads without headers.
                    String strReferer = view.getUrl();
                    //如果是空指针则按正常方式加载
                    if(strReferer == null) {
                        view.loadUrl(url);
                    }else {
                        //按照浏览器方式加载网页
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Referer", strReferer);
                        view.loadUrl(url, extraHeaders);
                    }
                    return  true;
                }

                // Schemes other than http(s) are given to any app that handles them; if none does,
                // the exception is swallowed and the WebView is left to try.
                try {
                    //以下代码兼容phone://132 mailto://邮箱等
                    Intent		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    m_xxMainer.startActivity(intent);
                    return true;
                }catch (Exception e){}

                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }


            // Runs after every finished page load: it replays the stored history into the page,
            // then calls the page's OnJSBridgeReady.
            @Override
            public void onPageFinished(WebView view, String url) {
                initChatView();
                view.loadUrl("javascript: OnJSBridgeReady()");
            }


            /**
             * @param nMode    Download Mode(0-name from path, 1-name from query and content type)
             * @param strFile  File To Download
             * @return     File Downloaded
             */
            public File DownloadFile(int nMode, String strFile){
                try {
                    URL       uURL =  new URL(strFile);
                    String    strName = null;

                    HttpURLConnection httpConn = (HttpURLConnection) uURL.openConnection();
                    httpConn.setConnectTimeout(8000);
                    httpConn.setReadTimeout(8000);
                    httpConn.setRequestMethod("GET");
                    httpConn.setUseCaches(false);
                    httpConn.setDoOutput(false);
                    httpConn.setDoInput(true);
                    httpConn.connect();

                    if(nMode == 0){
                        strName = strFile.substring(strFile.lastIndexOf("/") + 1);
                    }else{
                        strName = strFile.substring(strFile.lastIndexOf("=") + 1);
                        String strType = httpConn.getContentType();
                        if(strType != null && strType.length() > 0){
                            strType = strType.toLowerCase();
                            if( strType.contains("image/jpeg") )        strName += ".jpg";
                            else if( strType.contains("image/gif")  )   strName += ".gif";
                            else if( strType.contains("image/tif")  )   strName += ".tif";
                            else if( strType.contains("image/png")  )   strName += ".png";
                            else if( strType.contains("image/bmp")  )   strName += ".bmp";
                            else if( strType.contains("/pdf")       )   strName += ".pdf";
                            else if( strType.contains("/htm")       )   strName += ".htm";
                            else if( strType.contains("/msword")    )   strName += ".doc";
                            else if( strType.contains("ms-excel")   )   strName += ".xls";
                            else if( strType.contains("ms-powerpoint")) strName += ".ppt";
                            else if( strType.contains("application/"))  {
                                int      nPos = strType.lastIndexOf("/");
                                strName += "." + strType.substring(nPos + 1);
                            }
                        }
                    }

                    String sdRoot = Environment.getExternalStorageDirectory().toString();
                    File  xxFile = new File(sdRoot + "/XBM_Browser/" + strName);
                    File  xxParent = xxFile.getParentFile();
                    if (xxParent != null && !xxParent.exists()) {
                        xxParent.mkdirs();
                    }
                    // Deleting and recreating the file makes the copy start from empty instead of
                    // leaving old bytes behind.
                    if(xxFile.exists()) xxFile.delete();
                    xxFile.createNewFile();

                    byte[]    bContent = new byte[4096];
                    int       nSize = 0;
                    InputStream in = httpConn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(xxFile);
                    // Copies until read returns -1 at end of stream.
                    while((nSize = in.read(bContent)) >= 0){
                        fos.write(bContent, 0, nSize);
                    }
                    fos.flush(); fos.close(); in.close();
                    httpConn.disconnect();
                    return xxFile;

                }catch (Exception e) {
                    e.printStackTrace();
                }

                return  null;
            }

            // The first matching substring wins; null means "not a document type", which the
            // callers treat as "load or ignore".
            public String GetFileType(String strName){
                if(strName.contains(".doc") || strName.contains(".docx")) return "application/msword";
                if(strName.contains(".xls") || strName.contains(".xlsx")) return "application/vnd.ms-excel";
                if(strName.contains(".ppt") || strName.contains(".pptx")) return "application/vnd.ms-powerpoint";
                if(strName.contains(".mp3") || strName.contains(".mp4") ||
                        strName.contains(".mid") || strName.contains(".wav")) return "audio/*";
                if(strName.contains(".avi") || strName.contains(".mpg")) return "video/*";
                if(strName.contains(".swf")) return "application/x-shockwave-flash";
                if(strName.contains(".pdf")) return "application/pdf";

                return  null;
            }


            public void StartOpenFile(File xxFile, String strType) {
                try {
                    Intent   newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri      xuri = Uri.fromFile(xxFile);
                    newIntent.setDataAndType(xuri, strType);
                    m_xxMainer.startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // 加载聊天网页
        xxViewer.loadUrl(m_strRooter + "Messager.html");

        //初始化音频存储目录
        mAudioDir = new File(mContext.getExternalCacheDir(), AUDIO_DIR_NAME);
        // Created once so the recorder has an existing target folder.
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }

        //添加录制监听器
        btn_Record.setOnVoiceButtonCallBack(new RecordAudioButton.OnVoiceButtonCallBack() {
            @Override
            public void onStartRecord() {
                initAudioManager();
                AudioRecordManager.getInstance(mContext).startRecord();
            }

            @Override
            public void onStopRecord() {
                AudioRecordManager.getInstance(mContext).stopRecord();
            }

            @Override
            public void onWillCancelRecord() {
                AudioRecordManager.getInstance(mContext).willCancelRecord();
            }

            @Override
            public void onContinueRecord() {
                AudioRecordManager.getInstance(mContext).continueRecord();
            }
        });
        //监听EditText的文本变化
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // With text present, the send button shows and the button area widens to 280; when
                // the text is empty it hides and the width returns to 240. Both widths are layout
                // pixel values.
                if(et_content.getText().toString().length()>0){
                    btn_send.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
                    params.width=280;
                    mLayout.setLayoutParams(params);

                }else {
                    btn_send.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
                    params.width=240;
                    mLayout.setLayoutParams(params);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // 点击退回按钮
            case R.id.iv_return:
                finish();
                break;
            // 点击发送按钮
            case R.id.btn_send:

                // The time string is fixed once so the database row and the page entry carry the
                // same value.
                String message = et_content.getText().toString();
                String showTime = formatTime(System.currentTimeMillis());

                // Empty text gives a toast; with no bound service nothing happens, and the typed
                // text stays in the box.
                if (message.length() <= 0) {
                    Toast.makeText(getApplicationContext(), "消息不能为空哦", Toast.LENGTH_SHORT).show();
                }else if (WebSocketService != null) {

                    // The message goes to the service first and is then stored locally, so a local
                    // SQL failure does not stop delivery.
                    WebSocketService.SendWebMessage(message, nUser);
                    try{
                        // Bound in order: MS_Type 1, sender mUser, receiver nUser, both times
                        // showTime, then the text; MS_State is the literal 0, and MS_Code is the
                        // current maximum plus one, computed in the same statement.
                        Object[] bindArgs = new Object[]{1, mUser, nUser, showTime, showTime, message};
                        m_xxSource.execSQL("INSERT INTO Message (MS_Code, MS_Type, MS_State, MS_Sender, MS_Cepter, MS_Time, MS_CTime, MS_Text) " +
                                "SELECT MAX(MS_Code) + 1, ?, 0, ?, ?, ?, ?, ? FROM Message" , bindArgs);

                        bindArgs = new Object[]{showTime, message, nUser};
                        // Stores the latest time and text on the peer's Friend row.
                        m_xxSource.execSQL("UPDATE Friend SET MS_PTime = ?, MS_Text = ? WHERE MS_User = ?", bindArgs);

                    }catch (Exception e){ e.printStackTrace(); }

                    // The first AddMatter argument is 0 for the local user's own messages; history
                    // and broadcasts pass 1 for the peer's messages.
                    xxViewer.loadUrl("javascript:AddMatter(0, " + mUser + ", '" + showTime + "', '', '" + EscapeScript(message) + "')");
                    et_content.setText("");
                }
                break;
            // 点击切换语音文本的按钮
            case R.id.btn_voice_or_text:

                // Switching to voice asks for microphone permission and closes the emoji panel;
                // the switch happens whether or not the permission is granted, since the request
                // completes later.
                if (et_content.getVisibility() == View.VISIBLE) {
                    requestPermission();
                    et_content.setVisibility(View.GONE);
                    btn_Record.setVisibility(View.VISIBLE);
                    faceView.setVisibility(View.GONE);//收起表情面板
                } else {
                    btn_Record.setVisibility(View.GONE);
                    et_content.setVisibility(View.VISIBLE);
                }
                break;
            //点击表情
            case R.id.btn_face:
                // Opening the emoji panel also hides the soft keyboard so the two do not overlap.
                if (faceView.getVisibility() == View.VISIBLE) {
                    faceView.setVisibility(View.GONE);
                } else {
                    faceView.setVisibility(View.VISIBLE);
                    // 隐藏键盘
                    ShowKeyboard(0);
                }
                break;
            //点击多媒体文件
            case R.id.btn_multimedia:
                SelectImages();
                break;
        }
    }

    /**
     * Called from page script. It downloads the file by the same relative name into the form
     * folder and ignores the boolean result, so playback tries whatever is at that path; a missing
     * file makes setDataSource or prepare throw, which is caught.
     */
    @JavascriptInterface
    public void PlayMediaFile(String strName){
        String  strFull;

        DownloadFile(strName, strName);
        strFull = m_strFolder + "/" + strName;

        if(m_thePlayer != null) {
            m_thePlayer.stop();
            m_thePlayer.release();
        }

        m_thePlayer = new MediaPlayer();
        try {
            m_thePlayer.setDataSource(strFull);
            m_thePlayer.prepare();
            m_thePlayer.start();
        }catch(Exception e){ e.printStackTrace(); }

    }


    /**
     * 软键盘是否显示
     * @param nMode 0-hide 1-show
     */
    public void ShowKeyboard(int nMode) {
        //获取输入法管理器对象
        InputMethodManager  inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any positive mode shows the keyboard for et_content; zero or a negative mode hides it.
        if(nMode > 0) {
            inputMethodManager.showSoftInput(et_content, InputMethodManager.SHOW_FORCED);
        } else {
            inputMethodManager.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
        }
    }

    /**
     * Request codes that onActivityResult uses to tell a camera shot from a gallery pick.
     */
    public static final int PHOTO_CAMERA = 21;
    public static final int PHOTOS_CHOOSE = 22;


    //选择图片上传方式
    public void SelectImages(){
        try{
            // Index 0 opens the camera, index 1 the gallery, and index 2 just closes the dialog.
            final String[] items = new String[] {"拍照上传", "从相册中选择", "取消"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请选择上传方式");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0){
                        //打开相机程序直接获取照片
                        fileImageName = GetMediaImageFile("image/jpeg");
                        // If the MediaStore entry could not be made, the camera is not launched.
                        if(fileImageName == null) return;
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileImageName);
                        startActivityForResult(intent, PHOTO_CAMERA);

                    }else if(which == 1){
                        //从相册选取照片
                       Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                       intent.addCategory(Intent.CATEGORY_OPENABLE);
                       intent.setType("image/*");
                       // Allows several pictures in one pick, which then come back as ClipData.
                       intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                       startActivityForResult(Intent.createChooser(intent, "Image Browser"), PHOTOS_CHOOSE);

                    }
                }
            });
            //创建并显示
            builder.setCancelable(false);
            // The dialog cannot be dismissed with back; an item must be chosen.
            builder.show();

        }catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Names the picture with the current time in uppercase hex, zero-padded to at least 8 digits
     * (255 would give "000000FF.jpg"), and inserts an empty MediaStore row for the camera to write
     * into. An unsupported type returns null.
     */
    public Uri GetMediaImageFile(String strType) {
        String   strName = null;
        String   strDesp = "XBM_Browser capture";

        ContentValues values = new ContentValues(3);
        long lTime = System.currentTimeMillis();

        if(strType.contains("image/jpeg")) {
            strName = String.format("%08X.jpg", lTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        }else if(strType.contains("image/gif")){
            strName = String.format("%08X.gif", lTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
        }else if(strType.contains("image/tif")){
            strName = String.format("%08X.tif", lTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/tif");
        }else if(strType.contains("image/png")){
            strName = String.format("%08X.png", lTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        }else if(strType.contains("image/bmp")){
            strName = String.format("%08X.bmp", lTime);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/bmp");
        }else {
            return  null;
        }

        values.put(MediaStore.Images.Media.DISPLAY_NAME, strName);
        values.put(MediaStore.Images.Media.DESCRIPTION, strDesp);
        //创建图像地址
        return  getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    /**
     *
     * Download A File From Server(相对地址和本地文件)
     * @param strAddr - Address relative to the server root
     * @param strFile - Name relative to the local form folder
     * @return  t : Down Success, f : Down Failed
     */
    public boolean DownloadFile(String strAddr, String strFile){
        try {
            //目标文件须在表单目录之内
            if(!new File(m_strFolder, strFile).getCanonicalPath().startsWith(new File(m_strFolder).getCanonicalPath() + File.separator)) return false;
            //发送HTTP请求
            URL      eURL = new URL(m_strRooter + strAddr);
            HttpURLConnection  hURLConn = (HttpURLConnection)eURL.openConnection();
            hURLConn.addRequestProperty("XLoginUser",Integer.toString(m_nLoginer));
            hURLConn.setConnectTimeout(8000);
            hURLConn.setReadTimeout(8000);
            hURLConn.setRequestMethod("GET");
            hURLConn.setUseCaches(false);
            hURLConn.setDoOutput(false);
            hURLConn.setDoInput(true);
            hURLConn.connect();

            InputStream  inBuff = hURLConn.getInputStream();
            //目标文件路径处理
            File     eFile = new File(m_strFolder + "/" + strFile);
            File     eRoot = eFile.getParentFile();

            if(eRoot != null && !eRoot.exists()) {
                //系统会自动补全全前缀路径
                eRoot.mkdirs();
            }
            if(eFile.exists()) eFile.delete();
            eFile.createNewFile();

            //读取服务器数据，保存为文件
            FileOutputStream   fout = new FileOutputStream(eFile);
            byte[ ]  bBuffer = new byte[4096];
            int	     nSize = 0;

            while((nSize = inBuff.read(bBuffer)) >= 0){
                fout.write(bBuffer, 0, nSize);
            }

            fout.flush();
            fout.close();
            inBuff.close();
            hURLConn.disconnect();
            return true;

        }catch (Exception e) { e.printStackTrace(); }

        return  false;
    }

    /**
     * 网页加载完成后调用
     * 执行一些初始化操作
     */
    public  void  initChatView(){

        SQLiteDatabase db = null;
        db = m_xxSource != null ? m_xxSource : this.openOrCreateDatabase("XBM_Browser.db", Context.MODE_PRIVATE, null);
        m_xxSource = db;
        if(db != null){
            try {
                String sql = "SELECT MS_Code, MS_State, MS_Sender, MS_Cepter, MS_Time, MS_Text "
                        + "FROM Message WHERE MS_Sender = " + nUser + " OR MS_Cepter = " + nUser + " ORDER BY MS_Time";
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {

                        String   message = cursor.getString(5);
                        int      nFirst = cursor.getInt(2);
                        int      nSecond = cursor.getInt(3);
                        String strTime = cursor.getString(4);
                        // Rows sent by the peer get flag 1 and rows sent to the peer get 0; both
                        // pass the row's sender id.
                        if(nFirst == nUser){
                            String  str = "javascript:AddMatter(" + 1 + ", " + nFirst + ", '" + EscapeScript(strTime) + "', '', '" + EscapeScript(message) + "')";
                            xxViewer.loadUrl(str);
                        }else{
                            String str = "javascript:AddMatter(" + 0 + ", " + nFirst + ", '" + EscapeScript(strTime) + "', '', '" + EscapeScript(message) + "')";
                            xxViewer.loadUrl(str);
                        }

                    } while (cursor.moveToNext());


                }

                cursor.close();

            }catch (Exception e){
                e.printStackTrace();
            }
        }


    }


    /**
     * Uses the device's default time zone, for example "2020-01-02 03:04:05" style text with
     * 24-hour hours.
     */
    private String formatTime(Long time){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(time));
    }

    // 转义文本以便嵌入JavaScript单引号字符串
    private static String EscapeScript(String strText){
        if(strText == null) return null;
        return strText.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /*
     *	获取参数值(1-from database 0-in memory)
     */
    private HashMap<String, String>  m_xxParameter = null;
    /**
     * Type 0 reads the in-memory map and returns null while it is unset; any other type returns
     * the first CF_Value row for the name, or null if there is no database, no row or an SQL
     * error.
     */
    public  String   GetParameter(int nType, String strName){
        if(nType == 0) {
            if(m_xxParameter == null) return null;
            return m_xxParameter.get(strName);
        }else {
            if(m_xxSource == null) return null;
            String  sql = "SELECT CF_Value FROM Configure WHERE CF_Name = ?";
            try {
                Cursor cursor = m_xxSource.rawQuery(sql, new String[]{strName});
                // strName is reused to hold the result, so a missing row returns null.
                strName = null;
                if (cursor.moveToFirst()) strName = cursor.getString(0);
                cursor.close();
                return  strName;
            }catch (Exception e){ e.printStackTrace(); }
        }

        return  null;
    }

    /**
     * When several rows match, the last one wins; no match returns an XUser with its default field
     * values. Needs m_xxSource open, and SQL errors propagate to the caller.
     */
    public XUser GetUserInfo(int nCode){
        XUser xUser = new XUser();
        String sql = "SELECT MS_User, MS_Name, MS_Picture FROM Friend " +
                "WHERE MS_User =" + nCode;
        Cursor cursor = m_xxSource.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                xUser.nUser = cursor.getInt(0);
                xUser.strName = cursor.getString(1);
                xUser.strImg = cursor.getString(2);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return xUser;
    }


    /**
     * 上传完语音之后，发送语音连接给服务器
     * @param strCode 服务器文件名
     */
    public void sendAudio(String strCode){
        sendMatter("XBM_Service.bsp?GetDoc&Source="+strCode+"&type=audio");
    }

    // 发送消息(语音或图片链接)：通知服务器、存入本地消息表并显示
    private void sendMatter(String message){
        String showTime = formatTime(System.currentTimeMillis());
        if (message.length() <= 0) {
            Toast.makeText(getApplicationContext(), "消息不能为空哦", Toast.LENGTH_SHORT).show();
        }else if (WebSocketService != null) {
            WebSocketService.SendWebMessage(message, nUser);
            try{
                Object[] bindArgs = new Object[]{1, mUser, nUser, showTime, showTime, message};
                m_xxSource.execSQL("INSERT INTO Message (MS_Code, MS_Type, MS_State, MS_Sender, MS_Cepter, MS_Time, MS_CTime, MS_Text) " +
                        "SELECT MAX(MS_Code) + 1, ?, 0, ?, ?, ?, ?, ? FROM Message" , bindArgs);

                bindArgs = new Object[]{showTime, message, nUser};
                m_xxSource.execSQL("UPDATE Friend SET MS_PTime = ?, MS_Text = ? WHERE MS_User = ?", bindArgs);

            }catch (Exception e){ e.printStackTrace(); }

            xxViewer.loadUrl("javascript:AddMatter(0, " + mUser + ", '" + showTime + "', '', '" + EscapeScript(message) + "')");
            et_content.setText("");
        }
    }

    /**
     * 上传音频文件到服务器
     * @param strFile - 本地文件路径
     * @return - 上传结果（服务器文件名）
     */
    public String  UploadFile(String strFile){
        HttpURLConnection  hVisitor;
        String			   strAddr;
        String             strName;

        strAddr = m_strRooter + "XBM_Service.bsp?UpFile&_File_=";
        strName = strFile.substring(strFile.lastIndexOf("/") + 1);
        try{
            strAddr += URLEncoder.encode(strName, "UTF-8");
        }catch (UnsupportedEncodingException e){ e.printStackTrace(); return null; }

        try {
            URL url = new URL(strAddr);
            hVisitor = (HttpURLConnection)url.openConnection();
            hVisitor.setDoInput(true);
            hVisitor.setDoOutput(true);
            hVisitor.setUseCaches(false);
            hVisitor.setRequestMethod("POST");
            hVisitor.setRequestProperty("Content-Type", "application/octet-stream");

            //创建输出流窗口
            //构造输入流，读取文件数据
            OutputStream ostream = hVisitor.getOutputStream();
            FileInputStream istream = new FileInputStream(strFile);
            byte[] bBuffer = new byte[ 4096 ];
            int    nSize = 0;

            //文件数据块按照4096字节上传到服务器端
            while( (nSize = istream.read(bBuffer)) >= 0 ){
                ostream.write(bBuffer, 0, nSize);
            }

            //关闭输入输出流，查看服务器响应代码
            ostream.flush(); ostream.close(); istream.close();
            InputStream ipStream = hVisitor.getInputStream();

            int    nTotal = 0;
            while((nSize = ipStream.read(bBuffer, nTotal, 320)) >= 0) { nTotal += nSize; }
            strAddr = new String(bBuffer, 0, nTotal, "UTF-8");
            ipStream.close(); hVisitor.disconnect();

            if( strAddr.charAt(0) == '1' )	return strAddr.substring(2);

        }catch( Exception e ){ e.printStackTrace(); }
        return  null;
    }

    ////////////////////////录制音频///////////////////////////////////

    //请求权限
    private void requestPermission() {
        // Runtime permission requests exist only from API 23; the dialog appears only when
        // RECORD_AUDIO is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK}, 90);
            }
        }
    }
    //初始化录音管理器
    private void initAudioManager() {
        AudioRecordManager.getInstance(mContext).setAudioSavePath(mAudioDir.getAbsolutePath());
        AudioRecordManager.getInstance(mContext).setMaxVoiceDuration(MAX_VOICE_TIME);
        AudioRecordManager.getInstance(mContext).setAudioRecordListener(new IAudioRecordListener() {

            @Override
            public void initTipView() {
                showNormalTipView();
            }

            @Override
            public void setTimeoutTipView(int counter) {
                showTimeOutTipView(counter);
            }

            @Override
            public void setRecordingTipView() {
                showRecordingTipView();
            }

            @Override
            public void setAudioShortTipView() {
                showRecordTooShortTipView();
            }

            @Override
            public void setCancelTipView() {
                showCancelTipView();
            }

            @Override
            public void destroyTipView() {
                hideTipView();
            }

            @Override
            public void onStartRecord() {
            }

            @Override
            public void onFinish(Uri audioPath, int recordTime) {
                // The toast appears as soon as the file exists; if the upload then fails, no
                // message is sent.
                if (new File(audioPath.getPath()).exists()) {
                    Toast.makeText(mContext.getApplicationContext(), "录制成功", Toast.LENGTH_SHORT).show();
                    String strTemp = UploadFile(audioPath.getPath());
                    if(strTemp != null){
                        sendAudio(strTemp);
                    }
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                updateCurrentVolume(db);
            }
        });
    }


    /**
     * Creates the popup on first use and anchors it below the root layout; later calls reuse the
     * same window.
     */
    public void showNormalTipView() {
        if (mRecordVoicePopWindow == null) {
            mRecordVoicePopWindow = new RecordVoicePopWindow(mContext);
        }
        mRecordVoicePopWindow.showAsDropDown(mRoot);
    }

    public void showTimeOutTipView(int counter) {
        if (mRecordVoicePopWindow != null) {
            mRecordVoicePopWindow.showTimeOutTipView(counter);
        }
    }

    public void showRecordingTipView() {
        if (mRecordVoicePopWindow != null) {
            mRecordVoicePopWindow.showRecordingTipView();
        }
    }

    public void showRecordTooShortTipView() {
        if (mRecordVoicePopWindow != null) {
            mRecordVoicePopWindow.showRecordTooShortTipView();
        }
    }

    public void showCancelTipView() {
        if (mRecordVoicePopWindow != null) {
            mRecordVoicePopWindow.showCancelTipView();
        }
    }

    public void hideTipView() {
        if (mRecordVoicePopWindow != null) {
            mRecordVoicePopWindow.dismiss();
        }
    }

    public void updateCurrentVolume(int db) {
        if (mRecordVoicePopWindow != null) {
            mRecordVoicePopWindow.updateCurrentVolume(db);
        }
    }



    // 是否需要使用离线模式
    public void SetOfflineMode(int nMode){
        m_bOffline = nMode;
    }

    // 判断当前网络环境是否可用
    public  boolean  IsNetAvailable(){
        // No active network counts as unavailable.
        NetworkInfo ni = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if(ni != null) return  ni.isAvailable();
        return  false;
    }



    //图片或文档查看窗口
    public  void PopupHttpViewer(int nViewer, String strFile){
        WebView xxPicture = new WebView(this);
        xxPicture.getSettings().setBuiltInZoomControls(true);
        // A value containing "//" is used as a full address; anything else is taken as relative to
        // the server root.
        xxPicture.loadUrl(strFile.contains("//") ? strFile : m_strRooter + strFile);
        // A new zoomable WebView inside a dialog is built on every call.
        new AlertDialog.Builder(this).setView(xxPicture).show();
    }

    //拍照或从相册选取的图片：逐张上传后作为图片消息发送
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored. A camera result uses the URI stored before
        // launch; a gallery result uses ClipData for several pictures, or getData for a single
        // one.
        if (resultCode != RESULT_OK) return;
        Uri[] xxUris = null;
        if (requestCode == PHOTO_CAMERA) {
            xxUris = new Uri[]{fileImageName};
        } else if (requestCode == PHOTOS_CHOOSE && data != null) {
            ClipData xxDatas = data.getClipData();
            xxUris = new Uri[xxDatas != null ? xxDatas.getItemCount() : 1];
            for (int ii = 0; ii < xxUris.length; ii++) xxUris[ii] = xxDatas != null ? xxDatas.getItemAt(ii).getUri() : data.getData();
        }
        if (xxUris == null) return;
        // Each picture is copied if needed, uploaded and sent in turn as an img tag message; a
        // null URI or a failed upload skips only that picture.
        for (Uri xxUri : xxUris) {
            String strFile = xxUri == null ? null : GetImageFile(xxUri);
            String strCode = strFile == null ? null : UploadFile(strFile);
            if (strCode != null) sendMatter("<img src='XBM_Service.bsp?GetDoc&Source=" + strCode + "'>");
        }
    }

    //图片地址转为本地文件(内容地址先复制到缓存目录)
    private String GetImageFile(Uri xxUri){
        // file: URIs already point at a path; other URIs are copied to the app cache under a hex
        // time name ending in .jpg, whatever the real type, and null is returned on any error.
        if ("file".equals(xxUri.getScheme())) return xxUri.getPath();
        try {
            File xxFile = new File(getCacheDir(), String.format("%08X.jpg", System.currentTimeMillis()));
            InputStream in = getContentResolver().openInputStream(xxUri);
            FileOutputStream fos = new FileOutputStream(xxFile);
            byte[] bContent = new byte[4096];
            int nSize;
            while ((nSize = in.read(bContent)) >= 0) fos.write(bContent, 0, nSize);
            fos.close(); in.close();
            return xxFile.getAbsolutePath();
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }



    // 广播
    private class ChatMessageReceiver extends BroadcastReceiver {

        /**
         * Missing int extras read as 0; only messages whose sender is the current peer are shown,
         * with flag 1 as the peer's message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int nSender = intent.getIntExtra("nSender", 0);
            int nCepter = intent.getIntExtra("nCepter", 0);
            String strMessage = intent.getStringExtra("message");
            String strTime =  intent.getStringExtra("strTime");
            if (nSender != nUser) return;

            String s = "javascript:AddMatter(" + 1 + ", " + nSender + ", '" + EscapeScript(strTime) + "', '', '" + EscapeScript(strMessage) + "')";
            xxViewer.loadUrl(s);
        }

    }

}
