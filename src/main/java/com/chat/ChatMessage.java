package com.chat;

/**
 * Public fields are written directly. getIsRead reads nState, and an isMeSend of 1 marks the
 * user's own message.
 */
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
	
	public void setContent(String c){
		
		 strText = c;
	}
	public String getTime(){
		return strTime;
	}
	
	public void setTime(String s){
	
		strTime = s;
	}
	public int getIsMeSend(){
	
		return isMeSend;
	}
	
	public void setIsMeSend(int i){
	
		isMeSend = i;
	}
	
	public int getIsRead(){
	
		return nState;
	}
	
	public void setIsRead(int iRead){
	
		nState = iRead;
	}
}
