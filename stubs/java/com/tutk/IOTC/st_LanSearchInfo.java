/*
 * Stand-in for the P2P SDK's native library, written for this project: one device found by
 * IOTCAPIs.IOTC_Lan_Search among the stand-in devices (StandInDevice).
 */
package com.tutk.IOTC;

public class st_LanSearchInfo {
	/** The device's UID as text, exactly its characters (no padding). */
	public byte[] UID;
	/** The device's IP address as text, exactly its characters (no padding). */
	public byte[] IP;
	public int port;
}
