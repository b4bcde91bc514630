/*
 * Command result carrying only a 16-bit device class code.
 */
package com.tutk.smarthome;

public class SHACMDRESULT_4_Cmd_DevClassCode extends SHACMDRESULT {

	public short	  _2_usDevClassCode;
	
}
