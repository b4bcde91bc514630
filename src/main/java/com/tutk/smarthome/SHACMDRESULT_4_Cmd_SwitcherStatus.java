/*
 * Command result for one switcher: its index and on/off flag, allocated at construction.
 */
package com.tutk.smarthome;

public class SHACMDRESULT_4_Cmd_SwitcherStatus extends SHACMDRESULT {

	public SSWTSTATUS _5_switcher_status;
	
	public SHACMDRESULT_4_Cmd_SwitcherStatus() {
		super();
		_5_switcher_status = new SSWTSTATUS();
	}
	
}
