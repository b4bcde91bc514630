package com.tutk.smarthome.dev;

/**
 * Callbacks of a SmartDevBase (and Outlet_STT_PL). They are called on the thread that reports the
 * event, which is not necessarily the UI thread.
 */
public interface IRegisterSmartDevListener {
	
	void connectionStatusChanged(String strUid, DevConnStatus devConnStatus, int nIotcErrCode);
	
	void didCompleteReadData(String strUid, int sessionID, int channelIdx, int read_length, Object val);
	
	void didCompleteWriteData(int nRDT_WriteRetVal, String strUid, int sessionID, int channelIdx, int read_length, Object val);
	
	/** usPassResponse is the device's client authentication answer: 1 right password, 0 wrong. */
	void didResponse_queryDevicePassword(String strUid, short usPassResponse);
}
