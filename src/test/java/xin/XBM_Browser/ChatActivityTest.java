/*
 * Tests the chat screen under Robolectric between logged-in user 1 and user 7. The cases cover
 * replaying stored history, sending voice takes, discarding cancelled or short takes, opening
 * picture and telephone links, and sending a picked picture. startChat starts the test server,
 * creates the database, routes binds to a notification service bound without extras, and switches
 * to voice input. Each sent message is checked in three places: the Message table, the last
 * AddMatter call on the chat page, and the uploaded bytes downloaded back from the server.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Written into each recording file and compared with what the server returns after upload.
     */
    private static final byte[] VOICE = "voice take".getBytes();

    /** Opens the chat with user 7 for logged-in user 1, as the Messages list does, once its page has loaded. */
    private ChatActivity startChat() throws Exception {
        TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Opened and closed once so the database exists before the chat activity starts.
        new DBHelper(app).getWritableDatabase().close();
        // Binds to XBM_NotifyService get the binder from onBind(null), which starts no connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XBM_NotifyService.class),
                Robolectric.setupService(XBM_NotifyService.class).onBind(null));
        // The ids are passed as strings: nSender 7 and nCepter 1.
        Intent intent = new Intent(app, ChatActivity.class).putExtra("nSender", "7").putExtra("nCepter", "1");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        TestSupport.idle();
        WebView view = chat.findViewById(R.id.chatWebView);
        shadowOf(view).getWebViewClient().onPageFinished(view, TestSupport.lastUrl(view));
        // After this click the tests use et_button as the hold-to-record button.
        chat.findViewById(R.id.btn_voice_or_text).performClick();
        return chat;
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are 0 and x stays at 10; only y varies, and negative values lie
        // above the button.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** Presses the record button, lets the microphone fill the take, and waits ms. */
    private static File press(ChatActivity chat, long ms) throws Exception {
        touch(chat.findViewById(R.id.et_button), MotionEvent.ACTION_DOWN, 10);
        // The press must create exactly one empty file in audio_cache; listing only zero-length
        // files skips the takes that earlier presses filled.
        File[] takes = new File(chat.getExternalCacheDir(), "audio_cache").listFiles(file -> file.length() == 0);
        assertEquals(1, takes.length);
        Files.write(takes[0].toPath(), VOICE);
        // Advances the main looper clock by ms, so timed work posted by the recording can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return takes[0];
    }

    private static String lastSent(ChatActivity chat) {
        // Newest message from 1 to 7 by MS_Code, or null when there is none.
        Cursor cursor = chat.m_xxSource.rawQuery("SELECT MS_Text FROM Message WHERE MS_Sender = ? AND MS_Cepter = ? ORDER BY MS_Code DESC", new String[]{"1", "7"});
        String text = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return text;
    }

    private static byte[] download(String code) throws Exception {
        // Fetches an uploaded file from the server by its Source code.
        try (InputStream in = new URL(TestSupport.ROOT + "XBM_Service.bsp?GetDoc&Source=" + code).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Checks the stored message, its AddMatter line, and the uploaded bytes. */
    private static void assertSent(ChatActivity chat, String prefix, String suffix, byte[] content) throws Exception {
        String text = lastSent(chat);
        assertTrue(text, text != null && text.startsWith(prefix) && text.endsWith(suffix));
        // The text between prefix and suffix is the Source code of the upload, so the download
        // must return exactly the bytes that were written.
        assertArrayEquals(content, download(text.substring(prefix.length(), text.length() - suffix.length())));
        String url = TestSupport.lastUrl(chat.findViewById(R.id.chatWebView));
        // The chat page must get a call starting with AddMatter(0, 1, that contains the text with
        // its single quotes escaped.
        assertTrue(url, url.startsWith("javascript:AddMatter(0, 1, ") && url.contains(text.replace("'", "\\'")));
    }

    @Test
    public void historyFromTableMessageIsReplayed() throws Exception {
        ChatActivity chat = startChat();
        // A stored row from 7 to 1 with an apostrophe, to check quote escaping in the replayed
        // call.
        chat.m_xxSource.execSQL("INSERT INTO Message (MS_Code, MS_State, MS_Sender, MS_Cepter, MS_Time, MS_Text) "
                + "VALUES (90, 0, ?, ?, ?, ?)", new Object[]{7, 1, "2026-12-17 09:00:00", "it's earlier"});
        chat.initChatView();
        WebView view = chat.findViewById(R.id.chatWebView);
        // Expected arguments: 1, sender 7, the stored time, an empty fourth argument, and the text
        // with its quote escaped.
        assertEquals("javascript:AddMatter(1, 7, '2026-12-17 09:00:00', '', 'it\\'s earlier')", TestSupport.lastUrl(view));
    }

    @Test
    public void voiceTakeIsUploadedAndSent() throws Exception {
        ChatActivity chat = startChat();
        View button = chat.findViewById(R.id.et_button);
        // A 1500 ms take survives sliding up and back before release, so it is uploaded and stored
        // with the audio suffix.
        press(chat, 1500);
        touch(button, MotionEvent.ACTION_MOVE, -80);   // slide up: will cancel
        touch(button, MotionEvent.ACTION_MOVE, 10);    // slide back: continues
        touch(button, MotionEvent.ACTION_UP, 10);
        assertSent(chat, "XBM_Service.bsp?GetDoc&Source=", "&type=audio", VOICE);

        // a take that reaches the maximum is sent without release
        chat.m_xxSource.execSQL("DELETE FROM Message");
        // The table was emptied first, so assertSent can only find this take, which must come from
        // holding the button for 61000 ms alone.
        press(chat, 61000);
        assertSent(chat, "XBM_Service.bsp?GetDoc&Source=", "&type=audio", VOICE);
    }

    @Test
    public void cancelledOrShortTakeSendsNothingAndIsDeleted() throws Exception {
        ChatActivity chat = startChat();
        View button = chat.findViewById(R.id.et_button);
        // Releasing while slid up cancels the take, and a 500 ms take is too short; both files
        // must be deleted and nothing stored.
        File take = press(chat, 2000);
        touch(button, MotionEvent.ACTION_MOVE, -80);
        touch(button, MotionEvent.ACTION_UP, -80);
        assertTrue(!take.exists());

        take = press(chat, 500);
        touch(button, MotionEvent.ACTION_UP, 10);
        assertTrue(!take.exists());
        assertNull(lastSent(chat));
    }

    @Test
    public void pictureAndTelephoneLinksOpen() throws Exception {
        ChatActivity chat = startChat();
        WebView view = chat.findViewById(R.id.chatWebView);
        // A picture link is handled inside the app: shouldOverrideUrlLoading returns true, and an
        // alert dialog loads the picture in its own WebView.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, TestSupport.ROOT + "picture.png"));
        AlertDialog viewer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(viewer.isShowing());
        assertEquals(TestSupport.ROOT + "picture.png", TestSupport.lastUrl((WebView) shadowOf(viewer).getView()));

        // A tel: link starts another activity with the same data string.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals("tel:10086", shadowOf(chat).getNextStartedActivity().getDataString());
    }

    @Test
    public void pickedPictureIsUploadedAndSent() throws Exception {
        ChatActivity chat = startChat();
        // Read relative to the working directory of the test run.
        byte[] picture = Files.readAllBytes(new File("stubs/site/picture.png").toPath());
        File file = new File(chat.getCacheDir(), "pick.png");
        Files.write(file.toPath(), picture);

        chat.findViewById(R.id.btn_multimedia).performClick();
        // The chooser reply carries a file URI to the copy in the cache directory.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // 从相册中选择
        ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The picture is stored as an img tag whose src is the download address.
        assertSent(chat, "<img src='XBM_Service.bsp?GetDoc&Source=", "'>", picture);
    }
}
