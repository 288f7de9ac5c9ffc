/*
 * Shows a list of conversation entries read from the Friend table, newest at the top, and keeps it
 * current as notifications arrive. The constructor loads the rows and installs the click and
 * long-click handlers on the ListView, and getView renders each XNotifyItem with a short summary
 * of its text. AddNotifyItem puts an incoming item at the top, drops older entries from the same
 * sender, and writes it to the Message and Friend tables. A long-click selects a row and switches
 * m_nToolMode into choice mode; later long-clicks toggle rows until none is selected.
 */
package xin.XBM_Browser;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;

public class XBM_NotifyAdapter extends BaseAdapter{
    private EditText et_content;
    private Button btn_send;
    private View webViewEx;
    /**
     * Logged-in user id, copied from the activity once; rows for this user are skipped at load
     * time, and it is passed to ChatActivity as the receiver.
     */
    private int m_nLoginer = 0;
    private View m_xxToolbar;
    private ListView m_xxViewer;
    private Context m_xxMainer;
    private SQLiteDatabase m_xxSource;
    private LayoutInflater m_xxHelper;
    private MediaPlayer m_thePlayer = null;
    /**
     * Backing list where index 0 is the top row; an nState of 1 marks a row selected in choice
     * mode.
     */
    private LinkedList<XNotifyItem> m_xxLister;
    /**
     * 0 means normal mode and 1 means choice mode; only ChangeChoiceMode sets it.
     */
    private int	m_nToolMode = 0;
    public XBM_NotifyAdapter(Context xxMainer, ListView xxViewer){
        m_xxViewer = xxViewer;
        m_xxMainer = xxMainer;
        m_nLoginer = ((XBM_BrowserActivity)xxMainer).m_nLoginer;
        m_xxViewer.setLongClickable(true);
        m_xxViewer.setClickable(true);
        m_xxHelper = LayoutInflater.from(xxMainer);
        m_xxLister = new LinkedList<XNotifyItem>();
        m_xxSource = ((XBM_BrowserActivity)m_xxMainer).m_xxDatabase;//获取数据库数据
        if(m_xxSource != null) {
            try{
                // Rows arrive oldest first by MS_PTime and each one is inserted at index 0, so the
                // newest ends up at the top. MS_User fills both nCode and nSender, and the click
                // handler uses nSender to open a chat.
                String strQuery = "SELECT MS_User, MS_Image, MS_PTime, MS_Name, MS_Text, MS_Picture FROM Friend WHERE MS_User <> " + m_nLoginer + " ORDER BY MS_PTime ASC";
                Cursor xxCursor = m_xxSource.rawQuery(strQuery,null);
                if (xxCursor.moveToFirst()){
                    XNotifyItem xxSuber;
                    do{
                        xxSuber = new XNotifyItem();
                        xxSuber.nCode = xxCursor.getInt(0);
                        xxSuber.nType = xxCursor.getInt(1);
                        xxSuber.nSender = xxCursor.getInt(0);
                        xxSuber.strTime = xxCursor.getString(2);
                        xxSuber.strName = xxCursor.getString(3);
                        xxSuber.strText = xxCursor.getString(4);
                        xxSuber.strAddr = xxCursor.getString(5);
                        xxSuber.nState = 0;
                        m_xxLister.add(0, xxSuber);
                    }while(xxCursor.moveToNext());
                }
                xxCursor.close();
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        m_xxViewer.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // A positive sender opens a chat with that user. Any other entry is treated as a
                // link and opens in the in-app viewer, but only when strAddr is longer than 8
                // characters.
                int nSender = m_xxLister.get(position).nSender;
                if(nSender > 0){
                    Intent xxIntent = new Intent(m_xxMainer, ChatActivity.class);
                    xxIntent.putExtra("nSender", String.valueOf(nSender));
                    xxIntent.putExtra("nCepter", String.valueOf(m_nLoginer));
                    m_xxMainer.startActivity(xxIntent);
                }
                else{
                    XNotifyItem xxNotify = m_xxLister.get(position);
                    if(xxNotify.strAddr != null && xxNotify.strAddr.length() > 8){
                        ((XBM_BrowserActivity)m_xxMainer).PopupHttpViewer(1, xxNotify.strAddr);
                    }
                }
            }
        });
        m_xxViewer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // While in choice mode, a long-click toggles the row.
                if(m_nToolMode > 0){
                    if(m_xxLister.get(position).nState == 0)m_xxLister.get(position).nState = 1;
                    else m_xxLister.get(position).nState = 0;
                    // Scans for any row that is still selected; if the toggle cleared the last
                    // one, choice mode ends, so the next long-click starts a new selection.
                    boolean bCheck = false;
                    Iterator<XNotifyItem> xxIterator = m_xxLister.iterator();
                    while(xxIterator.hasNext()){
                        XNotifyItem xxSuber = xxIterator.next();
                        if(xxSuber.nState > 0){
                            bCheck = true;
                            break;
                        }
                    }
                    if(bCheck == false){
                        ChangeChoiceMode(0);
                    }
                    // Makes the ListView ask getView again, which repaints the selection
                    // backgrounds.
                    notifyDataSetInvalidated();
                    return true;
                }
                // Outside choice mode, a long-click selects this row and enters choice mode.
                m_xxLister.get(position).nState = 1;
                notifyDataSetInvalidated();
                ChangeChoiceMode(1);
                return true;
            }
        });
    }

    @Override
    public int getCount() {
        return m_xxLister.size();
    }

    @Override
    public Object getItem(int position) {
        return m_xxLister.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id shifts whenever AddNotifyItem inserts at the
        // top.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled view is reused as it is; every widget below is set on each call, so content
        // left over from another row is overwritten.
        if(view == null){
            view = m_xxHelper.inflate(R.layout.message, null);//填充布局文件
        }
        XNotifyItem xxSuber = m_xxLister.get(position);//获取当前item
        ImageView	m_xxNotifyIcon;
        TextView	m_xxNotifyName;
        TextView	m_xxNotifyText;
        TextView 	m_xxNotifyTime;
        m_xxNotifyIcon = (ImageView)view.findViewById(R.id.notifyIcon);
        m_xxNotifyName = (TextView)view.findViewById(R.id.notifyName);
        m_xxNotifyTime = (TextView)view.findViewById(R.id.notifyTime);
        m_xxNotifyText = (TextView)view.findViewById(R.id.notifyText);
        // Selected rows (nState 1) get a light blue background and all others white.
        if(xxSuber.nState == 0){
            view.setBackgroundColor(Color.WHITE);
        }
        else{
            view.setBackgroundColor(Color.rgb(200,200,255));
        }
        // For rows loaded at startup, nType comes from MS_Image.
        if(xxSuber.nType == 0){
            m_xxNotifyIcon.setBackgroundResource(R.drawable.notify_0);
        }
        else {
            m_xxNotifyIcon.setBackgroundResource(R.drawable.notify_1);
        }
        m_xxNotifyName.setText(xxSuber.strName);
        m_xxNotifyTime.setText(xxSuber.strTime);
        // The checks run in order, so text such as <img src=...> matches img first and shows the
        // picture label. Only text that matches none of the markers is shown as it is.
        String strText = xxSuber.strText;
        if(strText.contains("img")){
            m_xxNotifyText.setText("[图片]");
        }
        else if(strText.contains("audio")){
            m_xxNotifyText.setText("[语音消息]");
        }
        else if(strText.contains("<")){
            m_xxNotifyText.setText("[图文消息]");
        }
        else if(strText.contains("null")) {
            m_xxNotifyText.setText("暂无消息");
        }
        else{
            m_xxNotifyText.setText(xxSuber.strText);
        }
        return view;
    }
    void AddNotifyItem(XNotifyItem xxSuber){
        xxSuber.nState = 0;
        // Keeps one entry per positive sender: every older entry from that sender is removed. The
        // new item's name is replaced by the stored name of the last match.
        Integer nSender = xxSuber.nSender;
        Iterator<XNotifyItem> xxIterator = m_xxLister.iterator();
        if(nSender > 0){
            while(xxIterator.hasNext()){
                XNotifyItem xxValue = xxIterator.next();
                if(xxValue.nSender == nSender){
                    xxSuber.strName = xxValue.strName;
                    xxIterator.remove();
                }
            }
        }
        m_xxLister.add(0, xxSuber);
        if(m_xxSource != null){
            try{
                // The nine values bind in order to the nine placeholders of the INSERT. MS_State
                // is fixed at 0 and MS_Code is computed by the statement itself.
                Object[] arg = new Object[9];
                arg[0] = xxSuber.nType;
                arg[1] = xxSuber.nSender;
                arg[2] = xxSuber.nCepter;
                arg[3] = xxSuber.strTime;
                arg[4] = xxSuber.strCTime;
                arg[5] = xxSuber.strName;
                arg[6] = xxSuber.strText;
                arg[7] = xxSuber.strVoice;
                arg[8] = xxSuber.strAddr;
                // MS_Code is the current largest code plus one; for example, 41 becomes 42.
                String strInsert = "INSERT INTO Message (MS_Code, MS_Type, MS_State, MS_Sender, MS_Cepter, MS_Time, MS_CTime, MS_Name, MS_Text, MS_Voice, MS_Addr) SELECT MAX(MS_Code) + 1, ?, 0, ?, ?, ?, ?, ?, ?, ?, ? FROM Message"; //消息放到数据库
                m_xxSource.execSQL(strInsert, arg);
                if(xxSuber.nSender > 0){
                    Integer nFriend = 0;
                    // Checks whether the sender already has a Friend row, so that the existing row
                    // is updated instead of a second one being added.
                    String strQuery = "SELECT MS_User FROM Friend WHERE MS_User = '" + xxSuber.nSender + "'";
                    Cursor xxCursor = m_xxSource.rawQuery(strQuery,null);
                    if (xxCursor.moveToFirst()){
                        nFriend = xxCursor.getInt(0);
                    }
                    xxCursor.close();
                    // The same three values, time, text and sender, fit both statements below,
                    // whose placeholders come in that order.
                    arg = new Object[3];
                    arg[0] = xxSuber.strTime;
                    arg[1] = xxSuber.strText;
                    arg[2] = xxSuber.nSender;
                    if(nFriend > 0){
                        strInsert = "UPDATE Friend SET MS_PTime = ?, MS_Text = ? WHERE MS_User = ?";
                        m_xxSource.execSQL(strInsert, arg);
                    }
                    else{
                        strInsert = "INSERT INTO Friend(MS_PTime, MS_Text, MS_User) VALUES(?, ?, ?)";
                        m_xxSource.execSQL(strInsert, arg);
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Any positive mode enters choice mode and zero or a negative value leaves it. Row selections
     * are not cleared here.
     */
    void ChangeChoiceMode(int nMode){
        if(nMode > 0) m_nToolMode = 1;
        else m_nToolMode = 0;
    }
}
