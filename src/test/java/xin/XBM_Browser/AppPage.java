package xin.XBM_Browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the app against the server stand-in; the tests act as its login page through {@code outer}. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppPage {
    ActivityController<XBM_BrowserActivity> controller;
    XBM_BrowserActivity activity;
    WebView view;
    WebViewEx outer;

    @Before
    public void startApp() throws Exception {
        controller = TestSupport.startApp();
        activity = controller.get();
        view = activity.findViewById(R.id.webViewer);
        outer = (WebViewEx) TestSupport.outer(view);
        Intent asked = shadowOf(activity).getNextStartedActivity(); // the start's storage permission request
        if (asked != null) {
            shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        }
    }

    String page() {
        return TestSupport.lastUrl(view);
    }

    static String putValue(String editor, String value) {
        return "javascript: PutValue(\"" + editor + "\", \"" + value + "\")";
    }

    /** Runs the main looper until done holds, for work that the app hands to other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int ii = 0; ii < 200 && !done.getAsBoolean(); ii++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
