/*
 * Receives the outcome of a device query: a timeout, a failure with error codes, or the password
 * with either a class code or a password response.
 */
package com.tutk.smarthome;

public interface QueryDeviceObserver {
	
	void queryDeviceTimeOut();
	
	void queryDeviceFailed(int nErrCode, int nIOTC_RetVal);
	
	void queryDeviceCompleted(final String strCurPWD, final short usClassCode);
	
	void queryDevicePasswordCompleted(final String strCurPWD, final short usPwdResponse);
	
}
