/*
 * Array of switcher on/off flags paired with a separate count field.
 */
package com.tutk.smarthome;

public class STOTALSWTSTATUS {
	
	public boolean[] 	pTotalSwtStatus;
	public int			nNumOfTotalSwtStatus;
	
}
