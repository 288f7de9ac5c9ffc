/*
 * Feeds a ListView with chat messages held in a list owned by the caller, and draws each row with
 * one of two layouts depending on whether the local user sent the message. getItemViewType and
 * getViewTypeCount tell the ListView which rows may share recycled views. getView fills a
 * ViewHolder cached on each row. AddMsgItem puts a new message at the top of the shared list and
 * asks the ListView to redraw.
 */
package com.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import xin.XBM_Browser.ChatActivity;
import xin.XBM_Browser.R;

public class Adapter_ChatMessage extends BaseAdapter{

	/**
	 * This is the caller's list, assigned directly rather than copied, and index 0 is the newest
	 * item because inserts go to the front.
	 */
	List<ChatMessage> mChatMessageList;
	LayoutInflater inflater;
	private Context  m_xxChater;
	private SQLiteDatabase m_xxSource;
	/**
	 * The local user's id, read once in the constructor.
	 */
	private int nUser = 0;
	/**
	 * Caches a row's TextViews in the row's tag so findViewById runs only when the row is first
	 * inflated; received rows set only tv_display_name and sent rows set only tv_isRead.
	 */
	class ViewHolder {
		private TextView tv_content;
		private TextView tv_sendtime;	
		private TextView tv_display_name;
		private TextView tv_isRead;
	}


	/**
	 * The context must be a ChatActivity, since the cast that reads nUser throws
	 * ClassCastException otherwise.
	 */
	public Adapter_ChatMessage(Context xxChater, List<ChatMessage> xxList) {
		mChatMessageList = xxList;
		m_xxChater = xxChater;
		inflater = LayoutInflater.from(xxChater);
		m_xxSource = null;
		nUser= ((ChatActivity)m_xxChater).nUser;

		if(m_xxSource == null)
			return;
		String           sql ;
		sql ="SELECT MS_Code, MS_State, MS_Sender, MS_Cepter, MS_Time, MS_Text"
		   + " FROM Message WHERE (MS_Sender = " + nUser
		   + " OR MS_Cepter = " + nUser
		   + ") ORDER BY MS_Time DESC";
		try{
		Cursor cursor = m_xxSource.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				ChatMessage xxSuber = new ChatMessage ();
				xxSuber.nSender = cursor.getInt(2);	
				xxSuber.nCepter = cursor.getInt(3);	
				xxSuber.strTime = cursor.getString(4);
				xxSuber.strText = cursor.getString(5);
				xxSuber.nState  = cursor.getInt(1);
				xxList.add(0, xxSuber);	
			} while (cursor.moveToNext());
		}
		cursor.close();
		}catch(Exception xxE){
			xxE.printStackTrace();
		}
	}

	/**
	 * Type 0 marks a message the local user sent (isMeSend 1) and type 1 covers every other
	 * message; the ListView only passes back a convertView of the same type, so a recycled holder
	 * has the fields that its branch in getView uses.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage item = mChatMessageList.get(position);
		if (item.getIsMeSend() == 1) {

			return 0;
		} else
			return 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, or recycled rows could
		// carry the wrong layout.
		return 2;
	}

	@Override
	public int getCount() {
		return mChatMessageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mChatMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift whenever AddMsgItem inserts at the
		// front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		ChatMessage item = mChatMessageList.get(position);
		String content =  item.getContent();

		String sendtime = item.getTime();
		int isMeSend = item.getIsMeSend();
		int isRead = item.getIsRead();
		ViewHolder holder = null;
		// A row is inflated only when there is nothing to recycle; passing false for attachToRoot
		// leaves attaching the row to the ListView.
		if (convertView == null) {
			holder = new ViewHolder();
			if (isMeSend == 0) {// 当false为内容是别人发送的，显示在左边

				convertView = inflater.inflate(R.layout.chat_receive_text, parent,
						false);

				holder.tv_content = convertView.findViewById (R.id.notifyText);
				holder.tv_sendtime = convertView.findViewById (R.id.notifyTime);
				holder.tv_display_name = convertView.findViewById (R.id.notifyName);
				
			} else {// 当true为内容是自己发送的，显示在右边

					convertView = inflater.inflate(R.layout.chat_send_text, parent,
							false);
				holder.tv_content = convertView.findViewById (R.id.tv_content);
				holder.tv_sendtime = convertView.findViewById (R.id.tv_sendtime);
				holder.tv_isRead = convertView.findViewById (R.id.tv_isRead);
				
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_sendtime.setText(sendtime);
		holder.tv_content.setVisibility(View.VISIBLE);
		holder.tv_content.setText(content);
		if (isMeSend == 1) {// 如果是自己发的话，看自己发的内容有没被别人阅读，

			// Example: with isMeSend 1 and nState 0 the label shows unread in blue, nState 1 shows
			// read in gray, and any other state clears the text so a recycled row keeps no stale
			// label.
			if (isRead == 0) {
				holder.tv_isRead.setText("未读");
				holder.tv_isRead.setTextColor(m_xxChater.getResources().getColor(R.color.jpush_blue));
			} else if (isRead == 1) {
				holder.tv_isRead.setText("已读");
				holder.tv_isRead.setTextColor(Color.GRAY);
			} else {
				holder.tv_isRead.setText("");
			}
		}else{
			// Every received row shows the same fixed server label as the sender name.
			holder.tv_display_name.setVisibility(View.VISIBLE); 
			holder.tv_display_name.setText("服务器"); 
		}
		return convertView;
	}

	/**
	 * Changes the list the ListView reads and calls notifyDataSetChanged, so it belongs on the UI
	 * thread.
	 */
	void AddMsgItem(ChatMessage xxSuber){

		// A new message always starts with read state 0, which shows as unread on a row sent by
		// the local user.
		xxSuber.nState = 0;
		Integer nSuber = xxSuber.nSender;
		List<ChatMessage>xxList = this.mChatMessageList;
		// Inserting at index 0 keeps the newest message at the top of the list.
		xxList.add(0, xxSuber);	

		if(m_xxSource != null){
		try{
			Object args[] = new Object[4];
			args[0] = xxSuber.nSender;
			args[1] = xxSuber.nCepter;
			args[2] = xxSuber.strTime;
			args[3] = xxSuber.strText;

			m_xxSource.execSQL("INSERT INTO Message (MS_Code, MS_Type, MS_State, MS_Sender, MS_Cepter, MS_Time, MS_CTime, MS_Name, MS_Text, MS_Voice, MS_Addr)" 
							+ " " + "VALUES ((SELECT last_insert_rowid())+1, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?)", args);
			if(xxSuber.nSender > 0){
				nSuber = 0;
				String sql;
				sql="SELECT MS_User FROM Friend" + " WHERE MS_User = '" + xxSuber.nSender + "'";
				Cursor cursor = m_xxSource.rawQuery(sql, null);					
				if (cursor.moveToFirst()) {					
					nSuber = cursor.getInt(0);	
				}
				cursor.close();				
			}
		}catch(Exception xxE){
			xxE.printStackTrace();
		}
		}

		// Makes the ListView ask again for getCount and getView so the new row appears.
		notifyDataSetChanged();
	} 

	private String formatTime(String time) {
		long dateTime = Long.parseLong(time);
		final SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return format.format(new Date(dateTime));

	}
} // Adapter_ChatMessage
