/*
 * Tests app start-up under Robolectric against a local HTTP server. The cases cover loading the
 * configuration and login page, and falling back to the SetConfigure form when the stored address
 * is unreachable. They also cover resolving fixed resource ids, the tab bar after login, and a
 * configuration that sets orientation and picks a tab folder. saveConfigure seeds the Configure
 * row in the app database before the activity starts, and GetParameter(1, "Configure") is expected
 * to return that row's value.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Creates the Configure table if needed and inserts one row named Configure with the given
     * URL; insert does not replace an existing row, so each test calls it at most once.
     */
    private static void saveConfigure(String strAddr) {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = context.openOrCreateDatabase("XBM_Browser.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Configure ( CF_Name NVARCHAR(32) PRIMARY KEY, CF_Value NVARCHAR(2048) )");
        ContentValues values = new ContentValues();
        values.put("CF_Name", "Configure");
        values.put("CF_Value", strAddr);
        db.insert("Configure", null, values);
        db.close();
    }

    private static WebView loginView(XBM_BrowserActivity activity) {
        return activity.findViewById(R.id.webViewer);
    }

    @Test
    public void startDownloadsConfigurationAndShowsLoginPage() throws Exception {
        // With nothing saved beforehand, the checks below expect TestSupport.ROOT as root and
        // configuration address, the login page with a UID query, and a non-empty XBM_Issuer.js in
        // the app folder.
        XBM_BrowserActivity activity = TestSupport.startApp().get();

        assertEquals(TestSupport.ROOT, activity.m_strRooter);
        assertTrue(TestSupport.lastUrl(loginView(activity)).startsWith(TestSupport.ROOT + "Login.html?UID="));
        assertTrue(new File(activity.m_strFolder, "XBM_Issuer.js").length() > 0);
        assertEquals(TestSupport.ROOT + "AppConfigure.xml", activity.GetParameter(1, "Configure"));

        // The loading dialog stays open until the login page reports onPageFinished; after that,
        // the page gets OnJSBridgeReady.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        WebView view = loginView(activity);
        shadowOf(view).getWebViewClient().onPageFinished(view, TestSupport.lastUrl(view));
        assertFalse(loading.isShowing());
        assertEquals("javascript: OnJSBridgeReady()", TestSupport.lastUrl(view));
    }

    @Test
    public void unreachableServerShowsSetConfigureFormThatSavesTheAddress() throws Exception {
        // Port 1 on the loopback address is expected to refuse the connection, which sends the app
        // to the bundled SetConfigure.html.
        saveConfigure("http://127.0.0.1:1/AppConfigure.xml");
        XBM_BrowserActivity activity = TestSupport.startApp().get();
        WebView view = loginView(activity);
        assertEquals("file:///android_asset/SetConfigure.html", TestSupport.lastUrl(view));

        WebViewEx outer = (WebViewEx) TestSupport.outer(view);
        assertEquals("http://127.0.0.1:1/AppConfigure.xml", outer.GetParameter(1, "Configure"));
        // The value that SetParameter writes through the page bridge must be the one that the
        // activity's GetParameter then returns.
        outer.SetParameter(1, "Configure", TestSupport.ROOT + "AppConfigure.xml");
        assertEquals(TestSupport.ROOT + "AppConfigure.xml", activity.GetParameter(1, "Configure"));
    }

    @Test
    public void pinnedResourceIdsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        // These fixed resource ids must keep resolving, and so must the drawable id plus 7 and a
        // run of five raw resource ids.
        assertNotNull(context.getResources().getDrawable(2131165354));
        assertNotNull(context.getResources().getDrawable(2131165354 + 7));
        for (int id = 2131492865; id <= 2131492869; id++) {
            assertNotNull(context.getResources().openRawResource(id));
        }
    }

    @Test
    public void loginShowsMessagesTabAndPagesOfFirstFolder() throws Exception {
        XBM_BrowserActivity activity = TestSupport.startApp().get();
        TestSupport.login(activity, 1);

        RadioGroup tabs = activity.findViewById(R.id.tabPane);
        // The tab count is one more than GetPageNumber, with the messages tab labelled 我的消息 first;
        // the checked id is compared with a fixed value.
        assertEquals(activity.m_xxConfigure.GetPageNumber() + 1, tabs.getChildCount());
        assertEquals("我的消息", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals(0x7F060002, tabs.getCheckedRadioButtonId());
        assertEquals(1, activity.GetLoginer());
    }

    @Test
    public void configurationAppliesOrientationAndChosenTabFolder() throws Exception {
        // Port 0 lets the system choose a free port; the handler answers every path with the same
        // configuration XML and a Last-Modified header.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Orientation 1 is expected to give landscape; folder B has two pages, and its first page
        // carries a Select attribute.
        byte[] xml = ("<AppConfigure><Login Rooter=\"" + root + "\" Addr=\"Login.html\" Mode=\"1\"/>"
                + "<Option Orientation=\"1\" BackMode=\"1\"/><Update VerCode=\"1\"/>"
                + "<TabFolder Name=\"A\"><Page Text=\"a1\" Icon=\"2\" Online=\"1\" Addr=\"a1.html\"/></TabFolder>"
                + "<TabFolder Name=\"B\"><Page Text=\"b1\" Icon=\"2\" Select=\"3\" Online=\"1\" Addr=\"b1.html\"/>"
                + "<Page Text=\"b2\" Icon=\"4\" Online=\"1\" Addr=\"b2.html\"/></TabFolder></AppConfigure>")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Last-Modified", "Thu, 17 Dec 2026 10:00:00 GMT");
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        server.start();
        try {
            saveConfigure(root + "AppConfigure.xml");
            XBM_BrowserActivity activity = TestSupport.startApp().get();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

            WebViewEx outer = (WebViewEx) TestSupport.outer(loginView(activity));
            // Picks folder B rather than the first folder A, calls SwitchMainFrame, and then runs
            // the posted work.
            outer.SetTabFolder("B");
            outer.SwitchMainFrame(7);
            TestSupport.idle();

            RadioGroup tabs = activity.findViewById(R.id.tabPane);
            // Only B's two pages appear, with no messages tab, and the page view must load root
            // plus b1.html.
            assertEquals(2, tabs.getChildCount());
            assertEquals("b1", ((RadioButton) tabs.getChildAt(0)).getText().toString());
            assertEquals(0x7F060001, tabs.getCheckedRadioButtonId());
            WebView page = activity.findViewById(2131231013);
            assertEquals(root + "b1.html", TestSupport.lastUrl(page));
        } finally {
            // Stops the server even when an assertion fails, so its port is released.
            server.stop(0);
        }
    }
}
