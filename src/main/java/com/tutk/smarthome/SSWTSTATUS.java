/*
 * On/off state of one switcher selected by its index.
 */
package com.tutk.smarthome;

public class SSWTSTATUS {
	
	public int			index;
	public boolean		isON;
	
}
