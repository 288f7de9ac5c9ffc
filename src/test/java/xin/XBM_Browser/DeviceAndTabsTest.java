/*
 * Drives the browser activity's page bridge and tab bar under Robolectric. It covers version and
 * network queries, toasts and dialing, media playback, the gallery chooser, the exit message, the
 * tab badge, long press, the back-key modes and the options menu. Each test works on the activity,
 * outer bridge and view that AppPage sets up. showTabs and networkValidated are static so
 * DevicesTest and DialogsAndFilesTest can reuse them. showTabs has to run before any check on a
 * second tab, because it binds the notify service and switches the main frame first.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

public class DeviceAndTabsTest extends AppPage {
    /** Logs in as nUser (the notify service bound as the system would) and gives the tab in front (Page1). */
    static WebView showTabs(XBM_BrowserActivity activity, int nUser) {
        // Registers the notify service's binder with the shadow application, so a bindService call
        // for that component connects at once inside the test. buildService only creates the
        // service object here; no lifecycle method is run on it.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, XBM_NotifyService.class),
                Robolectric.buildService(XBM_NotifyService.class).get().new XNotifyBinder());
        ((WebViewEx) TestSupport.outer(activity.findViewById(R.id.webViewer))).SwitchMainFrame(nUser);
        // Runs anything the frame switch posted to the main looper, so the tab view exists before
        // it is looked up.
        TestSupport.idle();
        // findViewById gives null for an id that has not been added yet, which is why the idle
        // above must come first.
        return activity.findViewById(2131231013 + 1);
    }

    static void networkValidated(XBM_BrowserActivity activity) {
        // Marks the active network as validated on the shadow manager. Until this runs,
        // IsNetAvailable reports false, as the first test checks.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static void pressBack(XBM_BrowserActivity activity) {
        // Only the key-up half of the back press is dispatched; that is the event the back-mode
        // tests expect the activity to act on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void deviceAndSettingsAnswerThePage() {
        // User 7 is passed so that GetLoginer can be checked to echo the same number back.
        showTabs(activity, 7);
        assertEquals(7, outer.GetLoginer());
        assertEquals("v5.7.0", outer.GetVersion());
        assertEquals(570, outer.GetVersionCode());
        assertEquals("v5.7.0", outer.GetVersionName());
        // GetRooter answers the same root that the tests load pages and fetch files from.
        assertEquals(TestSupport.ROOT, outer.GetRooter());
        // Without validated capabilities the network counts as unavailable. The answer flips only
        // after networkValidated.
        assertFalse(outer.IsNetAvailable());
        networkValidated(activity);
        assertTrue(outer.IsNetAvailable());
    }

    @Test
    public void toastAndTelephone() {
        // A duration argument of 1 maps to Toast.LENGTH_LONG, as the next assertion shows.
        outer.Toast("保存成功", 1);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Telephone only opens the dialer, with the number filled in as a tel: URI, rather than
        // placing a call.
        outer.Telephone("10086");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void playMediaFileDownloadsAndStartsIt() {
        // The one-element array lets the listener lambda keep the shadow of the player that
        // PlayMediaFile creates, since a lambda cannot assign a local variable.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((made, shadow) -> player[0] = shadow);
        String strPath = activity.m_strFolder + "/picture.png";
        // Registers media info (1000 ms long, no preparation delay) for the path the file will be
        // saved to. Without it the shadow player could not prepare from that data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(strPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only the file name is passed. The downloaded copy lands in m_strFolder under the same
        // name, which the length check confirms before the player state is read.
        outer.PlayMediaFile("picture.png");
        assertTrue(new File(strPath).length() > 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    @Test
    public void fileModeTwoOpensTheGalleryChooser() throws Exception {
        // Mode 2 only takes effect when the chrome client's file chooser is opened.
        outer.SetFileMode(2);
        WebChromeClient client = shadowOf(view).getWebChromeClient();
        // openFileChooser(ValueCallback) is not in the public WebChromeClient API, so it is found
        // by reflection on the client's own class and invoked directly.
        Method open = client.getClass().getMethod("openFileChooser", ValueCallback.class);
        open.setAccessible(true);
        open.invoke(client, (ValueCallback<?>) value -> { });
        // The chooser wraps a GET_CONTENT intent in EXTRA_INTENT, which is checked next.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void exitSystemQueuesTheExitMessage() {
        // ExitSystem only queues message 1801 on the notifier handler; the test checks it and
        // removes it before it can run.
        outer.ExitSystem();
        assertTrue(activity.m_xxNotifier.hasMessages(1801));
        activity.m_xxNotifier.removeMessages(1801); // its System.exit must not end the test JVM
    }

    @Test
    public void badgeCountsMessagesWhileAnotherTabIsInFront() {
        // With user 1's tab in front, each incoming message below is counted on the badge.
        showTabs(activity, 1);
        TextView badge = activity.findViewById(R.id.tabnumber);
        for (int ii = 0; ii < 100; ii++) {
            XNotifyItem item = new XNotifyItem();
            item.strName = "Li";
            item.strText = "text " + ii;
            // Each message 2001 carries one notify item. Idling after each one lets the handler
            // update the badge before the next check.
            activity.m_xxNotifier.obtainMessage(2001, item).sendToTarget();
            TestSupport.idle();
            if (ii == 0) {
                assertEquals(View.VISIBLE, badge.getVisibility());
                assertEquals("1", badge.getText().toString());
            }
        }
        // A count of 100 is shown as 99+ rather than as the number.
        assertEquals("99+", badge.getText().toString());
        // Clicking this view clears the count and hides the badge.
        activity.findViewById(0x7F060001).performClick();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void longPressReturnsTheTabToItsRoot() {
        WebView page = showTabs(activity, 1);
        // Moves the tab away from its first page so that the long press has somewhere to return
        // from.
        page.loadUrl(TestSupport.ROOT + "Page2.html");
        activity.findViewById(0x7F060002).performLongClick();
        TestSupport.idle();
        // The root page is expected as a local file in m_strFolder, not at the server root that
        // Page2 came from.
        assertEquals("file://" + activity.m_strFolder + "/Page1.html", TestSupport.lastUrl(page));
    }

    @Test
    public void backModeTwoGoesBackInTheViewerInFront() {
        // In mode 2 the back key calls goBack on whichever viewer is in front: first the main
        // view, then the tab page once showTabs has switched to it.
        activity.m_xxConfigure.backMode = 2;
        shadowOf(view).setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        WebView page = showTabs(activity, 1);
        shadowOf(page).setCanGoBack(true);
        pressBack(activity);
        // Exactly one goBack on the tab page shows that the second press reached the viewer now in
        // front.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }

    @Test
    public void backModeOneAsksForASecondPress() throws Exception {
        // isExit is a private static int, so it is read and reset by reflection, with null as the
        // target object.
        Field isExit = XBM_BrowserActivity.class.getDeclaredField("isExit");
        isExit.setAccessible(true);
        isExit.setInt(null, 0); // a second press within 2 s would run System.exit
        activity.m_xxConfigure.backMode = 1;
        // In mode 1 the first press returns false, shows the prompt toast and sets isExit to 1.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("再点击一次返回退出程序", ShadowToast.getTextOfLatestToast());
        assertEquals(1, isExit.getInt(null));
        // Advancing the main looper by 2 s runs the delayed reset, so a press after that would
        // only prompt again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, isExit.getInt(null));
    }

    @Test
    public void menuOffersClose() {
        // RoboMenu gives the activity a real menu to fill. Item 1001 must then carry the close
        // title.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("关闭", menu.findItem(1001).getTitle().toString());
    }
}
