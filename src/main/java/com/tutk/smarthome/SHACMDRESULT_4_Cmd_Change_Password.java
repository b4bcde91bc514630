/*
 * Command result for a password change: the inner object holds the old and new password bytes with
 * their lengths and a response code, and the constructor allocates it so the field is non-null
 * after construction.
 */
package com.tutk.smarthome;

public class SHACMDRESULT_4_Cmd_Change_Password extends SHACMDRESULT {

	public class SChangePassword {
		public byte[] 	pOldPassword;
		public int		nOldPasswordLen;
		public byte[] 	pNewPassword;
		public int		nNewPasswordLen;
		public short	pChange_Password_Response;
	}
	
	public SChangePassword _8_change_password;
	
	public SHACMDRESULT_4_Cmd_Change_Password() {
		super();
		_8_change_password = new SChangePassword();
	}
	
}
