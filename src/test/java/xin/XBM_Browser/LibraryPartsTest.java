/*
 * Checks helper classes on their own: typed settings storage, the tables DBHelper creates, and how
 * the chat adapter fills rows for sent and received messages. The helpers are built from the
 * activity that AppPage sets up; the chat activity only provides a context for the adapter.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chat.Adapter_ChatMessage;
import com.chat.ChatMessage;
import com.util.SettingPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LibraryPartsTest extends AppPage {
    @Test
    public void settingPreferenceKeepsEachType() {
        SettingPreference saved = new SettingPreference(activity);
        saved.setSettingParam("sound", true);
        saved.setSettingParam("name", "Li");
        saved.setSettingParam("count", 7);
        saved.setSettingParam("scale", 1.5f);
        // A second instance reads what the first wrote, so values outlive the instance that saved
        // them. Each getter's default picks the type that is read back.
        SettingPreference read = new SettingPreference(activity);
        assertTrue(read.getSettingParam("sound", false));
        assertEquals("Li", read.getSettingParam("name", ""));
        // 7 and 1.5f come back as an int and a float, not as strings.
        assertEquals(7, read.getSettingParam("count", 0));
        assertEquals(1.5f, read.getSettingParam("scale", 0f), 0);
    }

    @Test
    public void dbHelperCreatesTheFourTables() {
        // A separate file name means the schema comes from DBHelper's creation step.
        // android_metadata is excluded because Android adds it to its databases.
        Cursor cursor = new DBHelper(activity, "Helper.db", 1).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name <> 'android_metadata' ORDER BY name", null);
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        // Sorted by name, exactly these four tables must exist.
        assertEquals(Arrays.asList("Configure", "FormVer", "Friend", "Message"), names);
    }

    private static ChatMessage message(int isMeSend, int nState) {
        ChatMessage item = new ChatMessage();
        // Text and time carry the two flags. For example, message(1, 1) has the text "text 11",
        // which identifies its row in the checks.
        item.strText = "text " + isMeSend + nState;
        item.strTime = "10:0" + nState;
        item.isMeSend = isMeSend;
        item.nState = nState;
        return item;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatRowsShowSentReadStateAndReceivedSender() {
        outer.OpenChatForm();
        // ChatActivity is built from the intent OpenChatForm started, without lifecycle calls,
        // only to serve as the adapter's context.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(activity).getNextStartedActivity()).get();
        Adapter_ChatMessage adapter = new Adapter_ChatMessage(chat, new ArrayList<>(Arrays.asList(
                message(1, 1), message(1, 0), message(0, 0))));
        FrameLayout parent = new FrameLayout(chat);
        View read = adapter.getView(0, null, parent);
        assertEquals("text 11", text(read, R.id.tv_content));
        // A sent message with state 1 shows the read label; with state 0 it shows the unread
        // label.
        assertEquals("已读", text(read, R.id.tv_isRead));
        assertEquals("未读", text(adapter.getView(1, null, parent), R.id.tv_isRead));
        View received = adapter.getView(2, null, parent);
        assertEquals("text 00", text(received, R.id.notifyText));
        // A received message with no sender set shows the server label as its visible name.
        assertEquals("服务器", text(received, R.id.notifyName));
        assertEquals(View.VISIBLE, received.findViewById(R.id.notifyName).getVisibility());
    }
}
