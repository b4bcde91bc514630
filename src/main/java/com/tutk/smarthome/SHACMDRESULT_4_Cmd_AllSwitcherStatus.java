/*
 * Command result carrying a STOTALSWTSTATUS, created with a null status array and a zero count.
 */
package com.tutk.smarthome;

public class SHACMDRESULT_4_Cmd_AllSwitcherStatus extends SHACMDRESULT {
	
	public STOTALSWTSTATUS _6_total_switcher_status;
	
	public SHACMDRESULT_4_Cmd_AllSwitcherStatus() {
		super();
		_6_total_switcher_status = new STOTALSWTSTATUS();
	}
	
}
