/*
 * Command result for a chat message: a byte _9_bySN next to message bytes and a length, whose
 * inner fields are package-private.
 */
package com.tutk.smarthome;

public class SHACMDRESULT_4_Cmd_Chat_Message extends SHACMDRESULT {

	public class SMessage {
		byte[] 	pMessage;
		int		nMessageLen;
	}
	
	public byte	  _9_bySN;
	public SMessage _9_chat_message;
	
	public SHACMDRESULT_4_Cmd_Chat_Message() {
		super();
		_9_chat_message = new SMessage();
	}
	
}
