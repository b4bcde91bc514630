/*
 * Command result for client authentication: password bytes, their length and a response code, held
 * in an inner object created by the constructor.
 */
package com.tutk.smarthome;

public class SHACMDRESULT_4_Cmd_Client_Authentication extends SHACMDRESULT {
	
	public class SPassword {
		public byte[] 	pPassword;
		public int		nPasswordLen;
		public short	pResponse;
	}
	
	public SPassword _7_password;
	
	public SHACMDRESULT_4_Cmd_Client_Authentication() {
		super();
		_7_password = new SPassword();
	}
	
}
