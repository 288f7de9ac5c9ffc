package xin.XBM_Browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the server stand-in from stubs/ once per test JVM and builds the app as the system does.
 */
public final class TestSupport {
    public static final int HTTP_PORT = 8090;
    public static final int RELAY_PORT = 8091;
    public static final String ROOT = "http://127.0.0.1:" + HTTP_PORT + "/";

    private static Process server;

    private TestSupport() {
    }

    public static synchronized void startServer() throws Exception {
        if (portOpen(HTTP_PORT)) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/server/XBM_Server.java", String.valueOf(HTTP_PORT), "stubs/site")
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int ii = 0; ii < 300 && !portOpen(HTTP_PORT); ii++) {
            Thread.sleep(100);
        }
    }

    public static boolean portOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Builds XBM_BrowserActivity against the running server stand-in. */
    public static ActivityController<XBM_BrowserActivity> startApp() throws Exception {
        startServer();
        return Robolectric.buildActivity(XBM_BrowserActivity.class).setup();
    }

    /** The object the app added to the WebView as JavaScript object {@code outer}. */
    public static Object outer(WebView view) {
        return shadowOf(view).getJavascriptInterface("outer");
    }

    public static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Logs in as Login.html does, with XBM_NotifyService's binder served as the system would. */
    public static void login(XBM_BrowserActivity activity, int nUser) {
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, XBM_NotifyService.class),
                Robolectric.setupService(XBM_NotifyService.class).onBind(null));
        ((WebViewEx) outer(activity.findViewById(R.id.webViewer))).SwitchMainFrame(nUser);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
