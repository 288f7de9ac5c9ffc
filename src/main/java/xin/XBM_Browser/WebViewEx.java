/*
 * Wraps one WebView for the hosting XBM_BrowserActivity. InitWebViewer configures the view,
 * installs the two nested clients and exposes this object to page script as "outer", so pages call
 * the @JavascriptInterface methods. Most of those methods forward to m_xxMainer or to its
 * m_xxPrinter and m_xxPayHelper helpers. Methods that start work finishing later on the activity
 * side first store this object in m_xxMainer.m_xxKeeper and an element name in m_strEditor, so a
 * later PutViewValue on the kept wrapper writes into that element. SelfViewClient routes each
 * navigation to an image viewer, a download-and-open step, an in-view load or another app.
 * SelfChromeClient hands file choosers to the activity and shows script alerts and confirms
 * through CustomDialog.
 */
package xin.XBM_Browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebViewEx {
	/**
	 * Stays null until InitWebViewer runs, so every method that calls into the view needs that
	 * setup first.
	 */
	public WebView m_xxViewer = null;
	public CustomDialog dialog = null;
	public XBM_BrowserActivity m_xxMainer = null;
	/**
	 * Name of the page element that the next PutViewValue call fills. Each bridge method that
	 * starts a picker, scan, printer check or location query replaces it, so only the most recent
	 * request is remembered.
	 */
	public String m_strEditor = null;
	/**
	 * Separate target for barcode input, set only by SetBarcodeEditor. Because it is kept apart
	 * from m_strEditor, the barcode field survives camera or printer calls that overwrite
	 * m_strEditor.
	 */
	public String m_strCepter = null;
	public String m_strPageName = null;
	public String m_strPageFile = null;

	/**
	 * At most one player is held here; PlayMediaFile stops and releases the previous one before
	 * creating the next.
	 */
	private MediaPlayer m_thePlayer = null;
	/**
	 * Alias of this wrapper for the nested client classes, where a bare "this" would mean the
	 * client object.
	 */
	private WebViewEx m_theKeeper = this;

	/**
	 * Stores only the activity; no view is attached until InitWebViewer is called.
	 */
	public WebViewEx(XBM_BrowserActivity xxMainer) {
		m_xxMainer = xxMainer;
	}

	/**
	 * JavaScript must be on because the whole page-to-native bridge depends on script.
	 * LOAD_NO_CACHE makes every load ask the network, and overview mode with a wide viewport
	 * scales wide pages down to the screen width.
	 */
	@SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
	public void InitWebViewer(WebView xxViewer) {
		m_xxViewer = xxViewer;
		m_xxViewer.getSettings().setJavaScriptEnabled(true);
		m_xxViewer.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		m_xxViewer.getSettings().setSupportMultipleWindows(false);
		m_xxViewer.getSettings().setLoadWithOverviewMode(true);
		m_xxViewer.getSettings().setUseWideViewPort(true);
		// setMixedContentMode exists only from API 21. Compatibility mode lets an https page load
		// some http subresources instead of blocking all of them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			m_xxViewer.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// When the settings screen reports textMode 0, text zoom is pinned to 100 so the system
		// font scale does not resize page text. A null configuration or any other mode leaves the
		// WebView default.
		if (m_xxMainer.m_xxConfigure != null          // 系统正常初始化。
			&& m_xxMainer.m_xxConfigure.textMode == 0) { // 在系统设置界面停止了自适应字体修改按钮。
			m_xxViewer.getSettings().setTextZoom(100);
		}
		m_xxViewer.setFocusable(true);
		m_xxViewer.requestFocus();
		// Both clients are installed before any URL is loaded, so the very first navigation
		// already goes through SelfViewClient routing.
		m_xxViewer.setWebViewClient(new SelfViewClient());
		m_xxViewer.setWebChromeClient(new SelfChromeClient());
		m_xxViewer.setBackgroundColor(Color.parseColor("#FFFFFF"));
		// Every @JavascriptInterface method of this class becomes callable from any page shown in
		// this view through the global object "outer". Those calls arrive on a bridge thread, not
		// the UI thread.
		m_xxViewer.addJavascriptInterface(this, "outer");
		// Registering the view lets a long press on it raise the activity's context menu.
		m_xxMainer.registerForContextMenu(m_xxViewer);
	}

	public void clearHistory() {
		m_xxViewer.clearHistory();
	}

	/**
	 * Builds a javascript: URL that calls the page's PutValue(element, value). For example, editor
	 * "addr" and value a"b produce javascript: PutValue("addr", "a\"b"). A null value reaches the
	 * page as the text null, because %s formats null that way. This calls loadUrl, so it must run
	 * on the UI thread; QueryLocation posts it there for that reason.
	 */
	public void PutViewValue(String strValue) {
		if (m_strEditor != null) {
			String strExec = String.format("javascript: PutValue(\"%s\", \"%s\")", m_strEditor, EscapeValue(strValue));
			m_xxViewer.loadUrl(strExec);
		}
	}

	/**
	 * Same script call as PutViewValue but aimed at m_strCepter; nothing happens until
	 * SetBarcodeEditor has named a target.
	 */
	public void PutBarcodeValue(String strValue) {
		if (m_strCepter != null) {
			String strExec = String.format("javascript: PutValue(\"%s\", \"%s\")", m_strCepter, EscapeValue(strValue));
			m_xxViewer.loadUrl(strExec);
		}
	}

	/**
	 * Backslashes are doubled first; if quotes were escaped first, the backslashes added for them
	 * would be doubled again. Example: C:\x "y" becomes C:\\x \"y\", which survives inside the
	 * double-quoted script argument.
	 */
	private static String EscapeValue(String strValue) { // 转义值中的反斜杠、引号和换行。
		if (strValue == null) {
			return null;
		}
		return strValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Runs the string unchanged as a URL, so callers must supply the full javascript: prefix
	 * themselves and call from the UI thread.
	 */
	public void CallbackExec(String strExec) {
		m_xxViewer.loadUrl(strExec);
	}

	@JavascriptInterface
	public int GetLoginer() {
		return m_xxMainer.GetLoginer();
	}

	@JavascriptInterface
	public void GotoRooter() { // 返回到framework界面。
		m_xxMainer.GotoRooter(this);
	}

	/**
	 * Reads the VerName string resource directly, whereas GetVersionName asks the activity.
	 */
	@JavascriptInterface
	public String GetVersion() { // 获取网站发布的版本。
		return m_xxMainer.getResources().getString(R.string.VerName);
	}

	@JavascriptInterface
	public int GetVersionCode() { // 获取系统Code版本。
		return m_xxMainer.GetVersionCode();
	}

	@JavascriptInterface
	public String GetVersionName() { // 获取系统版本。
		return m_xxMainer.GetVersionName();
	}

	@JavascriptInterface
	public boolean CheckUpdate() { // 检查并获取更新版本。
		return m_xxMainer.showUpdataDialog();
	}

	@JavascriptInterface
	public String GetCacheSize() {
		return m_xxMainer.GetCacheSize();
	}

	@JavascriptInterface
	public boolean ClearCache() {
		return m_xxMainer.ClearCache();
	}

	@JavascriptInterface
	public boolean ClearDatabase() {
		return m_xxMainer.ClearDatabase();
	}

	/**
	 * Starts ChatActivity with no extras, so the chat screen gets no data from the page.
	 */
	@JavascriptInterface
	public void OpenChatForm() {
		Intent xxIntent = new Intent(m_xxMainer, ChatActivity.class);
		m_xxMainer.startActivity(xxIntent);
	}

	@JavascriptInterface
	public String GetRooter() { // 获取服务地址。
		return m_xxMainer.m_strRooter;
	}

	@JavascriptInterface
	public boolean IsNetAvailable() { // 检查网络是否有效。
		return m_xxMainer.IsNetAvailable();
	}

	@JavascriptInterface
	public void SetTabFolder(String strFolder) { // 设置标记文件夹。
		m_xxMainer.SetTabFolder(strFolder);
	}

	@JavascriptInterface
	public void SwitchMainFrame(int nUser) { // 控制是否显示Tab。
		m_xxMainer.SwitchMainFrame(nUser);
	}

	@JavascriptInterface
	public void LoadUserList(int nUser) { // 切换到通讯录。
		m_xxMainer.LoadSource(nUser);
	}

	@JavascriptInterface
	public String UploadFile(String strFile) { // 上传文档文件。
		return m_xxMainer.UploadFile(strFile);
	}

	@JavascriptInterface
	public String CreateFile(String strFile) { // 制作文档文件。
		return m_xxMainer.CreateFile(strFile);
	}

	/**
	 * File mode chosen by the page through SetFileMode. SelfChromeClient passes it to the
	 * activity's file-chooser methods; it starts at 0.
	 */
	public int m_nFileMode = 0;

	@JavascriptInterface
	public void LoadFormFile(final String strFile) {
		// The call returns to script before the load happens, so the page cannot assume the form
		// file is already shown when this returns.
		m_xxMainer.runOnUiThread(new Runnable() { // 页面调用在JavaBridge线程，WebView只能在UI线程调用。
			public void run() {
				m_xxMainer.LoadFormFile(m_xxViewer, strFile);
			}
		});
	}

	@JavascriptInterface
	public void DownloadPage(String strAddr, String strFile, String strResc) {
		// DownloadPage always runs first. DownloadResc runs only when that download reports
		// success and a non-empty resource list was given.
		if (m_xxMainer.DownloadPage(strAddr, strFile)
			&& strResc != null && strResc.length() > 0) {
			m_xxMainer.DownloadResc(strResc);
		}
	}

	@JavascriptInterface
	public void SaveRecorder(String strEditor) {
		// Only records this wrapper and the target element; nothing is started here.
		m_xxMainer.m_xxKeeper = this;
		m_strEditor = strEditor;
	}

	@JavascriptInterface
	public Boolean OpenWPS(String url, String userName, int nMode) {
		// Returns true with no download when the network is down. It returns false for a null url,
		// a failed download, or a file whose name matches none of the document types; otherwise it
		// hands the file to the activity's OpenWPS.
		if (url != null) {
			if (!IsNetAvailable()) {
				return true;
			}
			File xxFile = m_xxMainer.DownloadDoc(url);
			if (xxFile == null) {
				return false; // 无法打开文件
			}
			String strType = GetFileType(xxFile.toString());
			if (strType != null) {
				m_xxMainer.OpenWPS(xxFile, strType, userName, nMode);
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks for substrings anywhere in the name, in a fixed order, and the first match wins.
	 * "a.pdf" gives application/pdf, "a.xlsx" gives application/vnd.ms-excel through the ".xls"
	 * test, and "a.txt" gives null. SelfViewClient has its own longer version that its methods
	 * use.
	 */
	public String GetFileType(String fileName) {
		if (fileName.contains(".doc") || fileName.contains(".docx")) {
			return "application/msword";
		} else if (fileName.contains(".xls") || fileName.contains(".xlsx")) {
			return "application/vnd.ms-excel";
		} else if (fileName.contains(".ppt") || fileName.contains(".pptx")) {
			return "application/vnd.ms-powerpoint";
		} else if (fileName.contains(".pdf")) {
			return "application/pdf";
		}
		return null;
	}

	@JavascriptInterface
	public void LoadFormPage(final String strAddr, final String strFile, final String strResc) {
		m_xxMainer.runOnUiThread(new Runnable() { // 页面调用在JavaBridge线程，WebView只能在UI线程调用。
			public void run() {
				m_xxMainer.LoadWebViewer(WebViewEx.this, strAddr, strFile, strResc);
			}
		});
	}

	@JavascriptInterface
	public void OpenGpsMode() {
		m_xxMainer.OpenGpsMode();
	}

	@JavascriptInterface
	public String GetLocation() {
		return m_xxMainer.GetLocation();
	}

	@JavascriptInterface
	public void QueryLocation(String strName) {
		// The target element is recorded before the lookup. When GetLocation returns null nothing
		// is posted, and the page gets no answer.
		m_strEditor = strName;
		final String strLocation = m_xxMainer.GetLocation();
		if (strLocation != null) {
			m_xxMainer.runOnUiThread(new Runnable() { // 页面调用在JavaBridge线程，WebView只能在UI线程调用。
				public void run() {
					PutViewValue(strLocation);
				}
			});
		}
	}

	@JavascriptInterface
	public void Telephone(String numStr) {
		// ACTION_DIAL only opens the dialer with the number filled in; no call is placed, so no
		// call permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numStr));
		m_xxMainer.startActivity(intent);
	}

	@JavascriptInterface
	public void SetFileMode(int nMode) {
		m_nFileMode = nMode;
	}

	@JavascriptInterface
	public void SetBackMode(int nMode) {
		// Writes the activity's back-key mode field directly, with no range check.
		m_xxMainer.m_BackMode = nMode;
	}

	@JavascriptInterface
	public void SetOfflineMode(int nMode) {
		m_xxMainer.SetOfflineMode(nMode);
	}

	@JavascriptInterface
	public void ExitSystem() {
		m_xxMainer.ExitSystem();
	}

	@JavascriptInterface
	public void SetMaxFileSize(double dbMaxSize) {
		m_xxMainer.SetMaxFileSize(dbMaxSize);
	}

	@JavascriptInterface
	public void StartRecorder() {
	}

	@JavascriptInterface
	public void AbortRecorder() {
	}

	@JavascriptInterface
	public void StartCamera(String strEditor) {
		m_xxMainer.m_xxKeeper = this;
		m_strEditor = strEditor;
		// Records the target element, then asks the activity to start the camera with argument 0.
		m_xxMainer.StartCamera(0);
	}

	@JavascriptInterface
	public void SelectImage(String strEditor) {
		m_xxMainer.m_xxKeeper = this;
		m_strEditor = strEditor;
		m_xxMainer.SelectImage();
	}

	@JavascriptInterface
	public void SelectImages(String strEditor) {
		m_xxMainer.m_xxKeeper = this;
		m_strEditor = strEditor;
		m_xxMainer.SelectImages();
	}

	/**
	 * Scan results are expected to come back through m_strEditor, not m_strCepter, because this
	 * method sets the former.
	 */
	@JavascriptInterface
	public void ScanBarcode(String strEditor) {
		m_xxMainer.m_xxKeeper = this;
		m_strEditor = strEditor;
		m_xxMainer.ScanBarcode();
	}

	@JavascriptInterface
	public void CloseKeyboard() { // 关闭输入法。
		m_xxMainer.CloseKeyboard();
	}

	@JavascriptInterface
	public void OpenKeyboard() { // 打开输入法。
		m_xxMainer.OpenKeyboard();
	}

	@JavascriptInterface
	public void ShowKeyboard(int nMode) {
		// Does nothing when the activity has no focused view. A positive nMode forces the soft
		// keyboard open; zero or a negative value hides it.
		View xxFocus = m_xxMainer.getCurrentFocus();
		if (xxFocus != null) {
			if (nMode > 0) {
				InputMethodManager xxManager = (InputMethodManager) m_xxMainer.getSystemService(Context.INPUT_METHOD_SERVICE);
				xxManager.showSoftInput(xxFocus, InputMethodManager.SHOW_FORCED);
			} else {
				InputMethodManager xxManager = (InputMethodManager) m_xxMainer.getSystemService(Context.INPUT_METHOD_SERVICE);
				xxManager.hideSoftInputFromWindow(xxFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	@JavascriptInterface
	public String GetParameter(int nType, String strName) {
		return m_xxMainer.GetParameter(nType, strName);
	}

	@JavascriptInterface
	public void SetParameter(int nType, String strName, String strValue) {
		m_xxMainer.SetParameter(nType, strName, strValue);
	}

	@JavascriptInterface
	public void Toast(String strValue, int nMode) {
		// Only nMode 1 gives a long toast. Calls from MapNavigate pass Toast.LENGTH_SHORT, which
		// is 0, so those are short.
		if (nMode == 1) {
			Toast.makeText(m_xxMainer, strValue, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(m_xxMainer, strValue, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The SQL and row-value methods below pass their arguments unchanged to the activity. Script
	 * gets each result back synchronously on the bridge thread.
	 */
	@JavascriptInterface
	public boolean SQLExec(String strWhere) {
		return m_xxMainer.SQLExec(strWhere);
	}

	@JavascriptInterface
	public void SQLClose(String strName) {
		m_xxMainer.SQLClose(strName);
	}

	@JavascriptInterface
	public boolean SQLQuery(String strName, String strWhere) {
		return m_xxMainer.SQLQuery(strName, strWhere);
	}

	@JavascriptInterface
	public boolean MoveToFirst(String strName) {
		return m_xxMainer.MoveToFirst(strName);
	}

	@JavascriptInterface
	public boolean MoveToNext(String strName) {
		return m_xxMainer.MoveToNext(strName);
	}

	@JavascriptInterface
	public String GetRowValue(String strName, int nIdx, int nType) {
		return m_xxMainer.GetRowValue(strName, nIdx, nType);
	}

	@JavascriptInterface
	public int GetRowValue1(String strName, int nIdx) {
		return m_xxMainer.GetRowValue1(strName, nIdx);
	}

	@JavascriptInterface
	public String GetRowValue2(String strName, int nIdx) {
		return m_xxMainer.GetRowValue2(strName, nIdx);
	}

	@JavascriptInterface
	public double GetRowValue3(String strName, int nIdx) {
		return m_xxMainer.GetRowValue3(strName, nIdx);
	}

	@JavascriptInterface
	public String GetXmlGrider(String strWhere, String strList) {
		return m_xxMainer.GetXmlGrider(strWhere, strList);
	}

	@JavascriptInterface
	public String GetJsonGrider(String strWhere, String strList) {
		return m_xxMainer.GetJsonGrider(strWhere, strList);
	}

	@JavascriptInterface
	public void PlayMediaFile(String strMedia) {
		// The same string serves as both download address and local file name, and the download
		// result is ignored. For example, "a.mp3" is then played from m_strFolder + "/a.mp3".
		m_xxMainer.DownloadPage(strMedia, strMedia);
		String strPath = m_xxMainer.m_strFolder + "/" + strMedia;
		if (m_thePlayer != null) {
			m_thePlayer.stop();
			m_thePlayer.release();
		}
		m_thePlayer = new MediaPlayer();
		// prepare() blocks until the file is ready. Any failure is only printed, and the new
		// unstarted player stays in m_thePlayer until the next call releases it.
		try {
			m_thePlayer.setDataSource(strPath);
			m_thePlayer.prepare();
			m_thePlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void PopupLinker(int nFlag, String strLinker) {
		// Hands the work to the activity's m_xxNotifier handler as message 1021, with nFlag in
		// arg1 and a copy of the link in obj. The String constructor throws NullPointerException
		// if strLinker is null.
		Message xxMessage = new Message();
		xxMessage.what = 1021;
		xxMessage.arg1 = nFlag;
		xxMessage.obj = new String(strLinker);
		m_xxMainer.m_xxNotifier.sendMessage(xxMessage);
	}

	@JavascriptInterface
	public void ShowWebLinker(String strLinker) {
		// ACTION_VIEW lets the system pick an app from the link's scheme. This start is not
		// wrapped in a try, unlike the similar starts in SelfViewClient.
		Uri xxURI = Uri.parse(strLinker);
		Intent xxIntent = new Intent(Intent.ACTION_VIEW, xxURI);
		m_xxMainer.startActivity(xxIntent);
	}

	@JavascriptInterface
	public void SetBarcodeReceiver(String strFilter, String strName, String strService) {
		m_xxMainer.SetBarcodeReceiver(strFilter, strName, strService);
	}

	@JavascriptInterface
	public void SetInputReceiver(String strOpen) {
		m_xxMainer.StartInputReceiver(strOpen);
	}

	@JavascriptInterface
	public void StopInputReceiver() {
		m_xxMainer.StopInputReceiver();
	}

	@JavascriptInterface
	public int CheckInputer() {
		return m_xxMainer.CheckInputer();
	}

	@JavascriptInterface
	public void SetBarcodeEditor(String strEditor) {
		// Sets the barcode target m_strCepter rather than m_strEditor, so later picker calls do
		// not move the barcode destination.
		m_xxMainer.m_xxKeeper = this;
		m_strCepter = strEditor;
	}

	@JavascriptInterface
	public void CheckPrinter(String strEditor) {
		// The "PD" printer variants that take an editor do nothing when it is null. The "PB"
		// variants below store whatever they are given.
		if (strEditor != null) {
			m_xxMainer.m_xxKeeper = this;
			m_strEditor = strEditor;
			m_xxMainer.m_xxPrinter.CheckPrinter("PD");
		}
	}

	@JavascriptInterface
	public void InitPrinter(String strEditor) {
		if (strEditor != null) {
			m_xxMainer.m_xxKeeper = this;
			m_strEditor = strEditor;
			m_xxMainer.m_xxPrinter.InitPrinter("PD");
		}
	}

	@JavascriptInterface
	public void SelectPrinter(String strEditor) {
		if (strEditor != null) {
			m_xxMainer.m_xxKeeper = this;
			m_strEditor = strEditor;
			m_xxMainer.SelectPrinter();
		}
	}

	/**
	 * The overloads without an editor return the printer helper's status code straight to script,
	 * and do not record a target.
	 */
	@JavascriptInterface
	public int InitPrinter() {
		return m_xxMainer.m_xxPrinter.InitPrinter("PD");
	}

	@JavascriptInterface
	public int ClosePrinter() {
		return m_xxMainer.m_xxPrinter.ClosePrinter("PD");
	}

	@JavascriptInterface
	public int CheckPrinter() {
		return m_xxMainer.m_xxPrinter.CheckPrinter("PD");
	}

	@JavascriptInterface
	public String GetPrinter() {
		return m_xxMainer.m_xxPrinter.GetPrinter();
	}

	@JavascriptInterface
	public int GetPrinterState() {
		return m_xxMainer.m_xxPrinter.GetPrinterState("PD");
	}

	@JavascriptInterface
	public void CheckBPrinter(String strEditor) {
		m_xxMainer.m_xxKeeper = this;
		m_strEditor = strEditor;
		m_xxMainer.m_xxPrinter.CheckPrinter("PB");
	}

	@JavascriptInterface
	public void InitBPrinter(String strEditor) {
		m_xxMainer.m_xxKeeper = this;
		m_strEditor = strEditor;
		m_xxMainer.m_xxPrinter.InitPrinter("PB");
	}

	@JavascriptInterface
	public int InitBPrinter() {
		return m_xxMainer.m_xxPrinter.InitPrinter("PB");
	}

	@JavascriptInterface
	public int CloseBPrinter() {
		return m_xxMainer.m_xxPrinter.ClosePrinter("PB");
	}

	@JavascriptInterface
	public int CheckBPrinter() {
		return m_xxMainer.m_xxPrinter.CheckPrinter("PB");
	}

	@JavascriptInterface
	public int GetBPrinterState() {
		return m_xxMainer.m_xxPrinter.GetPrinterState("PB");
	}

	/**
	 * The report and drawing calls pass coordinates, colours and text straight to m_xxPrinter;
	 * this class keeps no drawing state.
	 */
	@JavascriptInterface
	public void InitReporter(int cx, int cy, int nQuality) {
		m_xxMainer.m_xxPrinter.InitReporter(cx, cy, nQuality);
	}

	@JavascriptInterface
	public void StartPageDoc() {
		m_xxMainer.m_xxPrinter.StartPageDoc();
	}

	@JavascriptInterface
	public void ClosePageDoc() {
		m_xxMainer.m_xxPrinter.ClosePageDoc();
	}

	@JavascriptInterface
	public void CloseReporter() {
		m_xxMainer.m_xxPrinter.CloseReporter();
	}

	@JavascriptInterface
	public void FillRectDoc(int nLeft, int nTop, int nRight, int nBottom, String fontColor) {
		m_xxMainer.m_xxPrinter.FillRectDoc(nLeft, nTop, nRight, nBottom, fontColor);
	}

	@JavascriptInterface
	public void SetFontDesc(String fontName, int fontSize, int fontStyle) {
		m_xxMainer.m_xxPrinter.SetFontDesc(fontName, fontSize, fontStyle);
	}

	@JavascriptInterface
	public void DrawLineDoc(int nLeft, int nTop, int nRight, int nBottom, int nPixel, String lineColor) {
		m_xxMainer.m_xxPrinter.DrawLineDoc(nLeft, nTop, nRight, nBottom, nPixel, lineColor);
	}

	@JavascriptInterface
	public void DrawTextDoc(int nLeft, int nTop, String strText, int nPixel, String fontColor) {
		m_xxMainer.m_xxPrinter.DrawTextDoc(nLeft, nTop, strText, nPixel, fontColor);
	}

	@JavascriptInterface
	public void DrawImageDoc(int nLeft, int nTop, int nRight, int nBottom, String strLinker) {
		m_xxMainer.m_xxPrinter.DrawImageDoc(nLeft, nTop, nRight, nBottom, strLinker);
	}

	@JavascriptInterface
	public void DrawBarcode(int nLeft, int nTop, int nRight, int nBottom, int nType, String strBarcode,
	                        String fontColor) {
		m_xxMainer.m_xxPrinter.DrawBarcode(nLeft, nTop, nRight, nBottom, nType, strBarcode, fontColor);
	}

	@JavascriptInterface
	public String CreateShareImage(String strTitle, String strDesc, String strImage) {
		return m_xxMainer.m_xxPrinter.CreateShareImage(strTitle, strDesc, strImage);
	}

	@JavascriptInterface
	public void DrawShareImage(int nLeft, int nTop, int nRight, int nBottom, String strCode) {
		m_xxMainer.m_xxPrinter.DrawShareImage(nLeft, nTop, nRight, nBottom, strCode);
	}

	/**
	 * nType 0 tries only the first navigation package and nType 1 only the second. Any other value
	 * tries the first and then falls back to the second. mapY is sent as latitude and mapX as
	 * longitude, and mapName is URI-encoded. For example, nType 2 with only the second package
	 * installed opens its marker URI and returns true.
	 */
	@JavascriptInterface
	public boolean MapNavigate(int nType, double mapX, double mapY, String mapName) {
		if (nType == 0) { // 高德地图
			if (m_xxMainer.CheckPackage("com.autonavi.minimap")) {
				try {
					Intent xxIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://navi?sourceApplication=XBM_Browser&poiname="+Uri.encode(mapName)+"&lat="+mapY+"&lon="+mapX+"&dev=1&style=2"));
					xxIntent.setPackage("com.autonavi.minimap");
					m_xxMainer.startActivity(xxIntent);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					Toast("地址解析错误", Toast.LENGTH_SHORT);
					return false;
				}
			} else {
				Toast("没有安装高德地图", Toast.LENGTH_SHORT);
			}
		} else
		if (nType == 1) { // 百度地图
			if (m_xxMainer.CheckPackage("com.baidu.BaiduMap")) {
				try {
					Intent xxIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/direction?destination="+mapY+","+mapX+"&name="+Uri.encode(mapName)+"&mode=driving"));
					xxIntent.setPackage("com.baidu.BaiduMap");
					m_xxMainer.startActivity(xxIntent);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					Toast("地址解析错误", Toast.LENGTH_SHORT);
					return false;
				}
			} else {
				Toast("没有安装百度地图", Toast.LENGTH_SHORT);
			}
		} else {
			if (m_xxMainer.CheckPackage("com.autonavi.minimap")) { // 高德导航
				try {
					Intent xxIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://navi?sourceApplication=XBM_Browser&poiname="+Uri.encode(mapName)+"&lat="+mapY+"&lon="+mapX+"&dev=1&style=2"));
					xxIntent.setPackage("com.autonavi.minimap");
					m_xxMainer.startActivity(xxIntent);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (m_xxMainer.CheckPackage("com.baidu.BaiduMap")) { // 百度导航
				try {
					Intent xxIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/marker?location="+mapY+","+mapX+"&title="+Uri.encode(mapName)+"&content=makeamarker&traffic=on"));
					xxIntent.setPackage("com.baidu.BaiduMap");
					m_xxMainer.startActivity(xxIntent);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Toast("未安装高德地图或百度地图", Toast.LENGTH_SHORT);
		}
		return false;
	}

	@JavascriptInterface
	public boolean WeiXinExecute(String strCmds) {
		// The keeper is set before forwarding, so a payment result reported later can find this
		// wrapper.
		m_xxMainer.m_xxKeeper = this;
		return m_xxMainer.m_xxPayHelper.WeiXinExecute(strCmds);
	}

	@JavascriptInterface
	public boolean AlipayExecute(String strCmds) {
		m_xxMainer.m_xxKeeper = this;
		return m_xxMainer.m_xxPayHelper.AlipayExecute(strCmds);
	}

    private class SelfChromeClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        	m_xxMainer.OpenFileChooser(m_nFileMode, m_theKeeper, uploadMsg);
        }
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        	// Returning true takes ownership of the callback. The activity must eventually deliver
        	// a value, even null, or later file inputs in this view stop responding.
        	m_xxMainer.ShowFileChooser(m_nFileMode, m_theKeeper, filePathCallback);
        	return true;
        }
        
        @Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			CustomDialog.Builder builder = new CustomDialog.Builder(view.getContext());
			builder.setMessage(message);
			builder.setTitle("提示信息");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					result.confirm();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			builder.create().show();
			return true;
		}

        @Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			CustomDialog.Builder builder = new CustomDialog.Builder(view.getContext());
			builder.setMessage(message);
			builder.setTitle("确认提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					result.confirm();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					result.cancel();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					result.cancel();
				}
			});
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					result.cancel();
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode != KeyEvent.KEYCODE_BACK) {
						return false;
					}
					dialog.dismiss();
					result.cancel();
					return false;
				}
			});
			builder.create().show();
			return true;
		}
    }

    /**
     * Routes the navigations the WebView offers to the app. Returning true means this code handled
     * the URL; returning false lets the WebView load it normally.
     */
    private class SelfViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null) {
				return false; // 返回假值。
			}
			// 检查网络。
			if (!IsNetAvailable()) {
				view.stopLoading();
				return true;
			}
			// 处理url地址，没有斜杠的地址（如tel:）整体检查。
			int nSlash = url.lastIndexOf("/");
			String strExt = (nSlash >= 0 ? url.substring(nSlash) : url).toLowerCase();
			if (strExt.contains(".jpg") || strExt.contains(".tif") 
				|| strExt.contains(".gif") || strExt.contains(".png") 
				|| strExt.contains(".bmp") || strExt.contains("?image")) {
				m_xxMainer.PopupHttpViewer(0, url);
				return true;
			} else
			if (strExt.contains("?getdoc")) {
				File xxFile = DownloadFile(1, url);
				if (xxFile == null) {
					return false; // 无法打开文件
				}
				String strPath = xxFile.toString();
				if (strPath.contains(".jpg") || strPath.contains(".tif") 
					|| strPath.contains(".gif") || strPath.contains(".png") 
					|| strPath.contains(".bmp")) {
					m_xxMainer.PopupHttpViewer(0, url);
					return true;
				}
				String strType = GetFileType(strPath);
				if (strType != null) {
					StartOpenFile(xxFile, strType);
					return true;
				}
				return false;
			}
			// This resolves to SelfViewClient's own GetFileType, which also knows audio, video and
			// flash types. A failed download returns false so the WebView still tries the URL.
			String strType = GetFileType(strExt);
			if (strType != null) {
				File xxFile = DownloadFile(0, url);
				if (xxFile != null) {
					StartOpenFile(xxFile, strType);
					return true;
				}
				return false;
			} else
			if ((url.startsWith("http://") || url.startsWith("https://")) && (m_xxMainer.m_strRooter == null || url.startsWith(m_xxMainer.m_strRooter))) { // 只在本视图打开本系统服务器的页面，其他网页交给浏览器。
				// 增加Referer字段。
				String strRefer = view.getUrl();
				if (strRefer == null) {
					view.loadUrl(url);
				} else {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Referer", strRefer);
					view.loadUrl(url, extraHeaders);
				}
				return true;
			}
			// Every other URL goes to an outside app. If no app can start, false lets the WebView
			// try it itself.
			try {
				Intent xxIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				m_xxMainer.startActivity(xxIntent);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			if (request != null && request.getUrl() != null) {
				// 检查网络。
				if (!IsNetAvailable()) {
					view.stopLoading();
					return true;
				}
				// 开始处理地址。
				String strURL = null;
				if (request.getUrl() != null) {
					strURL = request.getUrl().toString();
				}
				int nSlash = strURL.lastIndexOf("/");
				String strExt = (nSlash >= 0 ? strURL.substring(nSlash) : strURL).toLowerCase();
				if (strExt.contains(".jpg") || strExt.contains(".tif") 
					|| strExt.contains(".gif") || strExt.contains(".png") 
					|| strExt.contains(".bmp") || strExt.contains("?image")) {
					m_xxMainer.PopupHttpViewer(0, strURL);
					return true;
				} else
				if (strExt.contains("?getdoc")) {
					File xxFile = DownloadFile(1, strURL);
					if (xxFile == null) {
						return false; // 无法打开文件
					}
					String strPath = xxFile.toString();
					if (strPath.contains(".jpg") || strPath.contains(".tif") 
						|| strPath.contains(".gif") || strPath.contains(".png") 
						|| strPath.contains(".bmp")) {
						m_xxMainer.PopupHttpViewer(0, strURL);
						return true;
					}
					String strType = GetFileType(strPath);
					if (strType != null) {
						StartOpenFile(xxFile, strType);
						return true;
					}
					return false;
				}
				String strType = GetFileType(strExt);
				if (strType != null) {
					File xxFile = DownloadFile(0, strURL);
					if (xxFile != null) {
						StartOpenFile(xxFile, strType);
						return true;
					}
					return false;
				} else
				if ((strURL.startsWith("http://") || strURL.startsWith("https://")) && (m_xxMainer.m_strRooter == null || strURL.startsWith(m_xxMainer.m_strRooter))) { // 只在本视图打开本系统服务器的页面，其他网页交给浏览器。
					// 增加Referer字段。
					String strRefer = view.getUrl();
					if (strRefer == null) {
						view.loadUrl(strURL);
					} else {
						Map<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Referer", strRefer);
						view.loadUrl(strURL, extraHeaders);
					}
					return true;
				}
				try {
					Intent xxIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
					m_xxMainer.startActivity(xxIntent);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
			return false;
		}
		
		public void clearHistory(WebView view) {
			view.clearHistory();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.M)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			m_xxMainer.StartStepbar();
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs after every finished page so the page's OnJSBridgeReady can start using
			// "outer". A page without that function only raises an error inside its own script.
			view.loadUrl("javascript: OnJSBridgeReady()");
			m_xxMainer.CloseStepbar();
			super.onPageFinished(view, url);
		}
		
		public File DownloadFile(int nFlag, String strLinker) {
			try {
				m_xxMainer.StartStepbar();
				URL xxURL = new URL(strLinker);
				HttpURLConnection xxConnect = (HttpURLConnection) xxURL.openConnection();
				xxConnect.setConnectTimeout(8000);
				xxConnect.setReadTimeout(8000);
				xxConnect.setRequestMethod("GET");
		        xxConnect.setUseCaches(false);
		        xxConnect.setDoOutput(false);
		        xxConnect.setDoInput(true);
		        xxConnect.connect();
		        String strFile = null;
		        if (nFlag == 0) {
		        	strFile = strLinker.substring(strLinker.lastIndexOf("/") + 1);
		        } else {
		        	// With flag 1 the name is the text after the last '=', plus a suffix chosen
		        	// from the content type. For example, ...?getdoc&id=42 served as
		        	// application/pdf becomes 42.pdf.
		        	strFile = strLinker.substring(strLinker.lastIndexOf("=") + 1);
		        	String strType = xxConnect.getContentType();
		        	if (strType != null && strType.length() > 0) {
		        		strType = strType.toLowerCase();
		        		if (strType.contains("image/jpeg")) { // image/jpeg
		        			strFile = strFile + ".jpg";
		        		} else
		        		if (strType.contains("image/gif")) { // image/gif
		        			strFile = strFile + ".gif";
		        		} else
		        		if (strType.contains("image/tif")) { // image/tiff
		        			strFile = strFile + ".tif";
		        		} else
		        		if (strType.contains("image/png")) { // image/png
		        			strFile = strFile + ".png";
		        		} else
		        		if (strType.contains("image/bmp")) { // image/bmp
		        			strFile = strFile + ".bmp";
		        		} else
		        		if (strType.contains("/pdf")) { // application/pdf
		        			strFile = strFile + ".pdf";
		        		} else
		        		if (strType.contains("/htm")) { // text/html
		        			strFile = strFile + ".htm";
		        		} else
		        		if (strType.contains("/msword")) { // application/msword
		        			strFile = strFile + ".doc";
		        		} else
		        		if (strType.contains("ms-excel")) { // application/vnd.ms-excel
		        			strFile = strFile + ".xls";
		        		} else
		        		if (strType.contains("ms-powerpoint")) { // application/vnd.ms-powerpoint
		        			strFile = strFile + ".ppt";
		        		} else
		        		if (strType.contains("application/")) { // application/xxxx
		        			strFile = strFile + "." + strType.substring(strType.lastIndexOf("/") + 1);
		        		}
		        	}
		        }
		        // Files go to the app-specific external files folder under XBM_Browser, and that
		        // folder is created on first use.
		        String strPath = m_xxMainer.getExternalFilesDir(null).toString();
		        File xxFile = new File(strPath + "/XBM_Browser/" + strFile);
		        File xxPath = xxFile.getParentFile();
		        if (xxPath != null && !xxPath.exists()) {
		        	xxPath.mkdirs();
		        }
		        // An older file with the same name is deleted and recreated, so each download
		        // replaces its content.
		        if (xxFile.exists()) {
		        	xxFile.delete();
		        }
		        xxFile.createNewFile();
		        int nRead = -1;
		        byte[] bytes = new byte[4096];
				InputStream in = xxConnect.getInputStream();
				FileOutputStream out = new FileOutputStream(xxFile);
				// read returns -1 at end of stream; each pass writes only the nRead bytes actually
				// filled in the 4096-byte buffer.
				while ((nRead = in.read(bytes)) >= 0) {
					out.write(bytes, 0, nRead);
				}
				out.flush();
				out.close();
				in.close();
				xxConnect.disconnect();
				m_xxMainer.CloseStepbar();
				return xxFile;
			} catch (Exception e) {
				e.printStackTrace();
				m_xxMainer.CloseStepbar();
			}
			return null;
		}

		public String GetFileType(String fileName) {
			if (fileName.contains(".doc") || fileName.contains(".docx")) {
				return "application/msword";
			} else if (fileName.contains(".xls") || fileName.contains(".xlsx")) {
				return "application/vnd.ms-excel";
			} else if (fileName.contains(".ppt") || fileName.contains(".pptx")) {
				return "application/vnd.ms-powerpoint";
			} else if (fileName.contains(".mp3") || fileName.contains(".mp4") || fileName.contains(".mid") || fileName.contains(".wav")) {
				return "audio/*";
			} else if (fileName.contains(".avi") || fileName.contains(".mpg")) {
				return "video/*";
			} else if (fileName.contains(".swf")) {
				return "application/x-shockwave-flash";
			} else if (fileName.contains(".pdf")) {
				return "application/pdf";
			}
			return null;
		}

		/**
		 * Asks the system for a viewer of the file URI with the given MIME type. When no app
		 * handles it, the exception is printed and the user sees nothing happen.
		 */
		public void StartOpenFile(File xxFile, String strType) {
			Intent xxIntent = new Intent(Intent.ACTION_VIEW);
			xxIntent.addCategory(Intent.CATEGORY_DEFAULT);
			xxIntent.setDataAndType(Uri.fromFile(xxFile), strType);
			try {
				m_xxMainer.startActivity(xxIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
    }
}
