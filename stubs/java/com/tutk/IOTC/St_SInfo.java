/*
 * Stand-in for the P2P SDK's native library, written for this project: the session information
 * that IOTCAPIs.IOTC_Session_Check fills for a session to a stand-in device (StandInDevice).
 */
package com.tutk.IOTC;

public class St_SInfo {
	/** How the session runs: 0 P2P, 1 relay, 2 LAN; the stand-in devices are all on the LAN. */
	public byte Mode;
	public byte NatType;
	/** The device's IP address as text, exactly its characters (no padding). */
	public byte[] RemoteIP;
	public int RemotePort;
}
