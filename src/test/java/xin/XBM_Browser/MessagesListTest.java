/*
 * Feeds a chat message and a notice into the activity's notifier and checks how the Messages list
 * handles them: newest first, a click opens a chat or a page, and a long click toggles selection.
 */
package xin.XBM_Browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/** The Messages tab: a click opens the chat or the notice's page, a long-click selects rows. */
public class MessagesListTest extends AppPage {

    /**
     * Posts the item as message 2001 to the activity's notifier handler, then drains the main
     * looper so that the row exists before the caller reads the list.
     */
    private void receive(int nSender, String strText, String strAddr) {
        XNotifyItem xxItem = new XNotifyItem();
        xxItem.nSender = nSender;
        xxItem.nCepter = 1;
        xxItem.strName = "通知";
        xxItem.strTime = "2026-12-17 10:00:00";
        xxItem.strText = strText;
        xxItem.strAddr = strAddr;
        activity.m_xxNotifier.obtainMessage(2001, xxItem).sendToTarget();
        TestSupport.idle();
    }

    @Test
    public void clickOpensChatOrNoticePageAndLongClickSelects() {
        TestSupport.login(activity, 1);
        receive(5, "你好", null);
        receive(0, "新的通知", "Page2.html");
        ListView rows = activity.findViewById(R.id.listview);
        // The first item received is now at position 1, so newer items are listed first.
        assertEquals(2, rows.getAdapter().getCount());

        rows.performItemClick(null, 1, 1);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Sender and receiver ids travel to ChatActivity as string extras.
        assertEquals("5", chat.getStringExtra("nSender"));
        assertEquals("1", chat.getStringExtra("nCepter"));

        rows.performItemClick(null, 0, 0);
        // The notice's page opens in the main WebView through XBM_Service.bsp, with its address
        // passed as Source.
        assertEquals(TestSupport.ROOT + "XBM_Service.bsp?EXEC&Source=Page2.html", page());

        XNotifyItem xxFirst = (XNotifyItem) rows.getAdapter().getItem(0);
        // Each long click flips the item's nState, from 0 to 1 and then back to 0.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(1, xxFirst.nState);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(0, xxFirst.nState);
    }
}
