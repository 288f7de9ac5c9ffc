/*
 * Starts the browser activity under Robolectric with real bound services and lets the main looper
 * run in real time. It can then switch to the user given in the launch.user property. Finally it
 * prints each WebView's last URL and saves a screenshot of the window to target/XBM_Browser.png.
 */
package xin.XBM_Browser;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric against the running server stand-in (README):
 * mvn -q test -Dtest=XBM_Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.user=ID]
 * It does the system's part only: Robolectric creates the services the app binds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XBM_Launcher {

    @Test
    public void launch() throws Exception {
        // the system's part: a bound XBM_NotifyService is created and handed the bind intent
        System.setProperty("robolectric.bindRealServices", "true");
        // setup takes the activity through create, start and resume, so the window and its WebView
        // exist.
        XBM_BrowserActivity activity = Robolectric.buildActivity(XBM_BrowserActivity.class).setup().get();
        // Two seconds of looper time and wall time let the first page load and service binding go
        // ahead.
        run(2);

        // An absent or empty property skips the login; a non-numeric value throws
        // NumberFormatException.
        String strUser = System.getProperty("launch.user");
        if (strUser != null && strUser.length() > 0) {
            ((WebViewEx) shadowOf((WebView) activity.findViewById(R.id.webViewer))
                    .getJavascriptInterface("outer")).SwitchMainFrame(Integer.parseInt(strUser));
            run(3);
        }

        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // Each size is clamped to at least 1, because createBitmap rejects a zero width or height,
        // which a view that has not been laid out reports.
        Bitmap xxImage = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode makes this draw produce real pixels.
        root.draw(new Canvas(xxImage));
        try (FileOutputStream out = new FileOutputStream("target/XBM_Browser.png")) {
            xxImage.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/XBM_Browser.png");
    }

    /**
     * Each step advances the main looper's clock by 100 ms and sleeps 100 ms, so nSeconds = 2
     * gives 20 steps and both clocks move about 2 s.
     */
    private static void run(int nSeconds) throws InterruptedException {
        for (int ii = 0; ii < nSeconds * 10; ii++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Walks the view tree depth-first and prints only the WebViews, with their id and last loaded
     * URL; all other leaf views are skipped.
     */
    private static void print(View xxView) {
        if (xxView instanceof WebView) {
            System.out.println("WebView " + xxView.getId() + ": " + shadowOf((WebView) xxView).getLastLoadedUrl());
        }
        else if (xxView instanceof ViewGroup) {
            for (int ii = 0; ii < ((ViewGroup) xxView).getChildCount(); ii++) {
                print(((ViewGroup) xxView).getChildAt(ii));
            }
        }
    }
}
