/*
 * Command result carrying only a 16-bit count of switchers.
 */
package com.tutk.smarthome;

public class SHACMDRESULT_4_Cmd_NumOfSwitchers extends SHACMDRESULT {

	public short	  _4_numOfSwitchers;
	
}
