/*
 * Payload of SHACMDRESULT_4_Cmd_Passive: a 16-bit ID, data bytes with a length, and an ACK flag.
 */
package com.tutk.smarthome;

public class SPASSIVESTORE {
	
	public short	usPID;
	public byte[] 	pData;
	public int		nDataLen;
	public boolean	bACK;
}
