/*
 * Command result wrapping an SPASSIVESTORE, allocated at construction with default field values.
 */
package com.tutk.smarthome;

public class SHACMDRESULT_4_Cmd_Passive extends SHACMDRESULT {
	
	public SPASSIVESTORE _1_passive;
	
	public SHACMDRESULT_4_Cmd_Passive() {
		super();
		_1_passive = new SPASSIVESTORE();
	}
	
}
