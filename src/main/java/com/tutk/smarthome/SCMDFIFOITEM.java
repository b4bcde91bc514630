/*
 * Pairs a command payload with a delay in milliseconds, the item type of
 * SIOTCHACTRLINFO.rdtCmdFIFO.
 */
package com.tutk.smarthome;

public class SCMDFIFOITEM {
	
	public byte[] 		data;
	public int	nSleepInMS;
	
	public SCMDFIFOITEM(byte[] data, int nSleepInMS) {
		this.data		 = data;
		this.nSleepInMS  = nSleepInMS;
	}
	
}
