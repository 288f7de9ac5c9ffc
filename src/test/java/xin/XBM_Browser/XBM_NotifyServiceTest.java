/*
 * Runs the notify service against a relay socket and checks delivery from end to end. It covers
 * messages reaching the Messages list, the Message table, the tab badge and background
 * notifications; chat screens receiving and sending; the chat server taken from a saved Configure
 * parameter; and location reports. A socket client logs in as another user to send lines and read
 * them back, and each test idles the main looper until the expected effect shows. Static location
 * fields on the activity outlive a test, so tearDown resets them.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class XBM_NotifyServiceTest {
    /**
     * USER is the app's logged-in user, OTHER is the socket client, and THIRD is a sender with no
     * open chat.
     */
    private static final int USER = 7;
    private static final int OTHER = 8;
    private static final int THIRD = 9;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<XBM_NotifyService> service;
    /**
     * The socket that acts as OTHER on the relay; tearDown closes it.
     */
    private Socket client;

    @After
    public void tearDown() throws Exception {
        // The static GPS and network place flags are cleared so that the locate test's values do
        // not reach later tests.
        if (service != null) service.destroy();
        if (client != null) client.close();
        XBM_BrowserActivity.m_nGpsPlace = 0;
        XBM_BrowserActivity.m_nNetPlace = 0;
    }

    /** Creates the service for the bind intent and registers its binder, as the system would. */
    private void createService(int porter, int locate) {
        // The intent carries the relay host, port, mode, locate flag and user id; bindService
        // later receives the binder made for this same intent.
        Intent intent = new Intent(app, XBM_NotifyService.class).putExtra("Server", "127.0.0.1")
                .putExtra("Porter", porter).putExtra("Mode", 0).putExtra("Locate", locate).putExtra("User", USER);
        // Only create runs here; onBind is called directly to get the binder that is registered
        // for bindService.
        service = Robolectric.buildService(XBM_NotifyService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XBM_NotifyService.class), service.get().onBind(intent));
    }

    private ActivityController<XBM_BrowserActivity> login() throws Exception {
        // The HTTP server must be up, and the service registered, before the activity starts, so
        // that SwitchMainFrame can bind to it.
        TestSupport.startServer();
        createService(TestSupport.RELAY_PORT, 0);
        ActivityController<XBM_BrowserActivity> controller = TestSupport.startApp();
        XBM_BrowserActivity activity = controller.get();
        ((WebViewEx) TestSupport.outer(activity.findViewById(R.id.webViewer))).SwitchMainFrame(USER);
        TestSupport.idle();
        // The test client connects only after the app has logged in, then logs in itself as OTHER
        // with one JSON line.
        client = new Socket("127.0.0.1", TestSupport.RELAY_PORT);
        // A 10 s read timeout stops a missing reply from hanging the test.
        client.setSoTimeout(10000);
        send("{\"cmd\":\"login\",\"nUser\":" + OTHER + "}");
        return controller;
    }

    private void send(String line) throws Exception {
        OutputStream out = client.getOutputStream();
        // The relay speaks one JSON object per UTF-8 line ending in a newline.
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Sends a message to USER from nSender, again each second (the service may still be logging in), until done. */
    private void sendUntil(int nSender, String text, Callable<Boolean> done) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s in all. The message is re-sent when ii is 0,
        // 10, 20 and so on, so once per second, and each poll idles the main looper before
        // checking done.
        for (int ii = 0; ii < 100; ii++) {
            if (ii % 10 == 0) {
                send("{\"cmd\":\"send\",\"nType\":1,\"nSender\":" + nSender + ",\"nCepter\":" + USER
                        + ",\"strTime\":\"2024-05-01 10:00:00\",\"strMessage\":\"" + text + "\",\"strName\":\"Li\"}");
            }
            Thread.sleep(100);
            TestSupport.idle();
            if (done.call()) return;
        }
        // Reaching this point means done never became true within about 10 s.
        throw new AssertionError("not received: " + text);
    }

    private static int messageRows(XBM_BrowserActivity activity, int nSender, String text) {
        // Counts the stored rows from one sender to USER with exactly this text; COUNT(*) always
        // yields one row, so reading it needs no further check.
        try (Cursor cursor = activity.m_xxDatabase.rawQuery("SELECT COUNT(*) FROM Message WHERE MS_Sender = ? AND MS_Cepter = ? AND MS_Text = ?",
                new String[]{String.valueOf(nSender), String.valueOf(USER), text})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void messageFillsListTableBadgeAndNotifiesOnlyInBackground() throws Exception {
        ActivityController<XBM_BrowserActivity> controller = login();
        final XBM_BrowserActivity activity = controller.get();
        final ListView list = activity.findViewById(R.id.listview);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // In the foreground a message fills the list and the table and shows the badge, but posts
        // no notification.
        sendUntil(OTHER, "hello", () -> list.getAdapter().getCount() > 0);
        XNotifyItem item = (XNotifyItem) list.getAdapter().getItem(0);
        assertEquals(OTHER, item.nSender);
        assertEquals("hello", item.strText);
        assertTrue(messageRows(activity, OTHER, "hello") > 0);
        TextView badge = activity.findViewById(R.id.tabnumber);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(0, shadowOf(manager).size());

        // After pause, the next message must post a notification, while the list still holds a
        // single row for the same sender.
        controller.pause();
        sendUntil(OTHER, "away", () -> messageRows(activity, OTHER, "away") > 0);
        assertTrue(shadowOf(manager).size() > 0);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void openChatShowsIncomingAndSendsToOtherClient() throws Exception {
        login();
        // The chat extras are strings, which is how the Messages list passes them.
        Intent intent = new Intent(app, ChatActivity.class).putExtra("nSender", String.valueOf(OTHER))
                .putExtra("nCepter", String.valueOf(USER));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        final WebView viewer = chat.findViewById(R.id.chatWebView);

        // Incoming text reaches the chat page as a javascript:AddMatter call, and the prefix pins
        // the sender 8, the time and the text.
        sendUntil(OTHER, "in chat", () -> String.valueOf(TestSupport.lastUrl(viewer)).startsWith("javascript:AddMatter(1, 8, '2024-05-01 10:00:00', '', 'in chat')"));

        ((EditText) chat.findViewById(R.id.et_content)).setText("reply");
        // Sending from the chat must reach OTHER's socket as a send command, with USER as sender
        // and OTHER as receiver.
        chat.findViewById(R.id.btn_send).performClick();
        // readLine blocks for at most the 10 s socket timeout.
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        JSONObject line = JSONObject.parseObject(reader.readLine());
        assertEquals("send", line.getString("cmd"));
        assertEquals(USER, line.getIntValue("nSender"));
        assertEquals(OTHER, line.getIntValue("nCepter"));
        assertEquals("reply", line.getString("strMessage"));
    }

    /** Receives a message from OTHER and opens its chat with a click on the Messages list. */
    private ChatActivity chatFromList(XBM_BrowserActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.listview);
        sendUntil(OTHER, "hello", () -> list.getAdapter().getCount() > 0);
        // Clicking the first row may start other intents as well, so the loop skips to the one for
        // ChatActivity.
        list.performItemClick(null, 0, 0);
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent.getComponent() == null || !ChatActivity.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    @Test
    public void chatUsesTheServerSavedFromSetConfigure() throws Exception {
        // Saving a Configure URL in mode 1 makes the chat load Messager.html from that URL's host
        // and port.
        XBM_BrowserActivity activity = login().get();
        ((WebViewEx) TestSupport.outer(activity.findViewById(2131231013 + 1))).SetParameter(1, "Configure",
                "http://localhost:" + TestSupport.HTTP_PORT + "/AppConfigure.xml");
        WebView viewer = chatFromList(activity).findViewById(R.id.chatWebView);
        assertEquals("http://localhost:" + TestSupport.HTTP_PORT + "/Messager.html", TestSupport.lastUrl(viewer));
    }

    @Test
    public void chatShowsOnlyItsPartnersMessages() throws Exception {
        XBM_BrowserActivity activity = login().get();
        WebView viewer = chatFromList(activity).findViewById(R.id.chatWebView);
        String shown = TestSupport.lastUrl(viewer);
        // A message from THIRD is stored, but the open chat with OTHER must not load anything new.
        sendUntil(THIRD, "not yours", () -> messageRows(activity, THIRD, "not yours") > 0);
        assertEquals(shown, TestSupport.lastUrl(viewer));
    }

    @Test
    public void locateReportsLastGpsFixElseNetworkFix() throws Exception {
        // Binds a relay on a free loopback port with a backlog of 1, so this service connects here
        // instead of to the shared relay.
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            relay.setSoTimeout(10000);
            // A GPS fix and a network fix are both set, and the GPS fix must be reported while its
            // flag is 1.
            XBM_BrowserActivity.m_nGpsPlace = 1;
            XBM_BrowserActivity.m_dbGpsLatitude = 30.5;
            XBM_BrowserActivity.m_dbGpsLongitude = 114.25;
            XBM_BrowserActivity.m_nNetPlace = 1;
            XBM_BrowserActivity.m_dbNetLatitude = 31.5;
            XBM_BrowserActivity.m_dbNetLongitude = 115.25;
            // Locate 1 turns on location reports to this relay.
            createService(relay.getLocalPort(), 1);
            try (Socket socket = relay.accept()) {
                socket.setSoTimeout(10000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // The first line from the service carries nUser equal to USER, and the location
                // reports follow it.
                assertEquals(USER, JSONObject.parseObject(reader.readLine()).getIntValue("nUser"));

                JSONObject line = JSONObject.parseObject(reader.readLine());
                assertEquals("locate", line.getString("cmd"));
                assertEquals(USER, line.getIntValue("nUser"));
                assertEquals(30.5, line.getDoubleValue("dbLatitude"), 0);
                assertEquals(114.25, line.getDoubleValue("dbLongitude"), 0);

                // Clearing the GPS flag makes the next report fall back to the network fix.
                XBM_BrowserActivity.m_nGpsPlace = 0;
                line = JSONObject.parseObject(reader.readLine());
                assertEquals(31.5, line.getDoubleValue("dbLatitude"), 0);
                assertEquals(115.25, line.getDoubleValue("dbLongitude"), 0);
            }
        }
    }
}
