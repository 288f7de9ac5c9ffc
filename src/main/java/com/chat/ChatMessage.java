/*
 * Holds one chat message: the adapter uses isMeSend (1 for the local user's own message) to pick
 * the row layout, and uses nState, exposed as the read flag, to choose the read label.
 */
package com.chat;

public class ChatMessage {
	public String strText;
	public String strTime;
	public int nSender;
	public int nCepter;
	public int nState;
	public int isMeSend;
	
	public String getContent(){
	
		return strText;
	}
	
	public void setContent(String strContent){
		
		 strText = strContent;
	}
	public String getTime(){
		return strTime;
	}
	
	public void setTime(String strSendTime){
	
		strTime = strSendTime;
	}
	public int getIsMeSend(){
	
		return isMeSend;
	}
	
	public void setIsMeSend(int nMeSend){
	
		isMeSend = nMeSend;
	}
	
	public int getIsRead(){
	
		return nState;
	}
	
	public void setIsRead(int iRead){
	
		nState = iRead;
	}
}
