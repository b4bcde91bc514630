/*
 * Receives results from the connection layer: IOTC session and RDT channel connects or timeouts,
 * periodic session checks, and completed channel reads and writes, each tagged with the device UID
 * and session or channel ID.
 */
package com.tutk.smarthome;

/**
 * Callbacks for IOTC session and RDT channel events.
 */
public interface ConnectionObserver {
	
	void timeoutIOTCConnect();
	
	void didFinishIOTCConnect(String strUid, int nSID);
	
	void timeoutRDTConnect();
	
	void didFinishRDTConnect(String strUid, int nRDTChannelID);
	
	/**
	 * The last argument is typed Object; SmartDevBase ignores it.
	 */
	void onUpdateSessionCheck(String strUid, final int nSID, final int nIOTC_SessionCheckRetVal, final int nRDT_SessionCheckRetVal, final Object pM7200_St_RDTStatus);
	
	void onReadFromRDTChannel(String strUid, int nSID, int nRDTChannelID, byte[] pReadBuff);
	
	void onWriteToRDTChannel(int nRDT_WriteRetVal, String strUid, int nSID, int nRDTChannelID, byte[] pWriteBuff);
	
}
