/*
 * Stands for one smart device: it stores the UID, class code, names, password and location, drives
 * an IOTCHomeAutomationCtrl to connect, disconnect and send authentication or password-change
 * commands, and, as that controller's ConnectionObserver, turns its callbacks into DevConnStatus
 * changes. Every state change is reported to the optional listener, which is checked for null each
 * time. init or initWithDb must run first, because they create mIotcHACtrl, which every other call
 * uses.
 */
package com.tutk.smarthome.dev;

import com.tutk.Logger.Glog;
import com.tutk.smarthome.ConnectionObserver;
import com.tutk.smarthome.IOTCHomeAutomationCtrl;

public class SmartDevBase implements ConnectionObserver {
	
	public static final String TAG = "SmartDevBase";
	
	public String				mstrUid;
	public short				musClassCode;
	public String				mstrProdName;
	
	public String 				mstrName;
	public int   				mnSmartLoc;
	public String				mstrPwd;
	
	/**
	 * Set true only by didFinishRDTConnect and cleared by both disconnect methods and the init
	 * methods.
	 */
	public boolean				mIsOnline;
	public DevConnStatus		mConnStatus;
	/**
	 * 0 means no error; it holds a negative session ID after a failed IOTC connect and is cleared
	 * only by connect and the init methods.
	 */
	public int					mLastIotcErrCode;
	public String				mstrChangeOldPwd;
	public String				mstrChangeNewPwd;
	
	public IOTCHomeAutomationCtrl  mIotcHACtrl;
    public IRegisterSmartDevListener  listener;
    
    
	public void init() {
		// Placeholder identity: empty UID and names, class code and location -1, and a fixed
		// default password.
		initWithDb("", (short)-1, "", "", "888888", -1);
		
		mIsOnline		= false;
		mConnStatus		= DevConnStatus.DevDisconnected;
		mLastIotcErrCode = 0;
	}
	
	public void initWithDb(String uid, short usClassCode, String strProdName, String strName, String strPwd, int nSmartLocId) {
		mstrUid 		= uid;
		musClassCode	= usClassCode;
		mstrProdName	= strProdName;
		
		mstrName 		= strName;
		mstrPwd			= strPwd;
		mnSmartLoc		= nSmartLocId;
		
		mIsOnline		= false;
		mConnStatus		= DevConnStatus.DevDisconnected;
		mLastIotcErrCode = 0;
	
		// Each call builds a fresh controller, replacing any previous one.
		mIotcHACtrl = new IOTCHomeAutomationCtrl();
	}
	
	public void connect(int nTimeOutInMs) {
		Glog.D("SmartDevBase", "UID:" + mstrUid + "connect with TimeOut:" + nTimeOutInMs);
		mConnStatus = DevConnStatus.DevConnecting;
		mLastIotcErrCode = 0;
		
		// The listener hears Connecting before the controller is started.
		if (listener != null)
			listener.connectionStatusChanged(mstrUid, mConnStatus, mLastIotcErrCode);
		
		// Passing this makes this object receive the controller's ConnectionObserver callbacks.
		mIotcHACtrl.connect(mstrUid, nTimeOutInMs, this, true);
	}
	
	public void disconnect()  {
		Glog.D("SmartDevBase", "UID:" + mstrUid + "disconnect");
		mIotcHACtrl.disconnect(mstrUid);
		// mLastIotcErrCode is kept, so the listener still sees the last error.
		mIsOnline = false;
		mConnStatus = DevConnStatus.DevDisconnected;

		if (listener != null)
			listener.connectionStatusChanged(mstrUid, mConnStatus, mLastIotcErrCode);
	}
	
	public void disconnect_pwd_err()  {
		Glog.D("SmartDevBase", "UID:" + mstrUid + "disconnect_pwd_err");
		mIotcHACtrl.disconnect(mstrUid);
		mIsOnline = false;
		// Same teardown as disconnect, but it reports a password-error status instead.
		mConnStatus = DevConnStatus.DevConntPwdError;

		if (listener != null)
			listener.connectionStatusChanged(mstrUid, mConnStatus, mLastIotcErrCode);
	}
	
	/**
	 * The timer argument is unused; the status drops to Disconnected while mIsOnline is left
	 * unchanged.
	 */
	public void timeoutIOTCConnect(final Object theTimer)  {
		Glog.D("SmartDevBase", "UID:" + mstrUid + "timeoutIOTCConnect");
		mConnStatus = DevConnStatus.DevDisconnected;
		
		if (listener != null)
			listener.connectionStatusChanged(mstrUid, mConnStatus, mLastIotcErrCode);
	}
	
	@Override
	public void didFinishIOTCConnect(String strUid, int nSessionID) {
		Glog.D("SmartDevBase", "UID:" + mstrUid + "didFinishIOTCConnect SID:" + nSessionID);
		// A negative ID means failure, so -13 becomes DevConntError with error code -13; a
		// non-negative ID changes nothing here, leaving a Connecting status in place until
		// didFinishRDTConnect.
		if (nSessionID < 0) {
			mConnStatus = DevConnStatus.DevConntError;
			mLastIotcErrCode = nSessionID;
			
			if (listener != null)
				listener.connectionStatusChanged(mstrUid, mConnStatus, mLastIotcErrCode);
		}
	}

	/**
	 * The interface's no-argument timeouts do nothing; the Object overloads carry the state
	 * change.
	 */
	@Override
	public void timeoutIOTCConnect() {
	}

	@Override
	public void timeoutRDTConnect() {  
	}
	
	public void timeoutRDTConnect(final Object theTimer) {
		Glog.D("SmartDevBase", "UID:" + mstrUid + "timeoutRDTConnect");
		mConnStatus = DevConnStatus.DevDisconnected;
		
		if (listener != null)
			listener.connectionStatusChanged(mstrUid, mConnStatus, mLastIotcErrCode);
	}
	
	@Override
	public void didFinishRDTConnect(String strUid, int nRDTChannelID) {
		Glog.D("SmartDevBase", "UID:" + mstrUid + "didFinishRDTConnect idRDT:" + nRDTChannelID);
		// Any channel ID, negative included, marks the device online. Unlike the other
		// notifications, this one passes the callback's strUid rather than mstrUid.
		mIsOnline = true;
		mConnStatus = DevConnStatus.DevConnected;
		
		if (listener != null)
			listener.connectionStatusChanged(strUid, mConnStatus, mLastIotcErrCode);
	}
	
	@Override
	public void onUpdateSessionCheck(String strUid, int nSID, int nIOTC_SessionCheckRetVal, int nRDT_SessionCheckRetVal, Object pM7200_St_RDTStatus) {
		// Negative session IDs are ignored outright.
		if (nSID < 0)
			return;
		if ((nIOTC_SessionCheckRetVal < 0) || (nRDT_SessionCheckRetVal < 0)) {
			Glog.D("SmartDevBase", "IOTCSessionCheck-->"+nIOTC_SessionCheckRetVal+", RDTSessionCheck-->"+nRDT_SessionCheckRetVal);
			// Only the IOTC result picks the action: IOTC -23 with RDT 0 disconnects and
			// reconnects with a 12000 ms timeout, while IOTC 0 with RDT -5 only logs.
			switch (nIOTC_SessionCheckRetVal) {
				// only this IOTC error triggers a reconnect
				case -23	: {
					mIotcHACtrl.disconnect(mstrUid);
					
					// Connect device
					this.connect(12000); // 12 Second
				}
				break;
				
				default :
				break;
			}
		}
	}
	
	@Override
	public void onReadFromRDTChannel(String strUid, int nSID, int nRDTChannelID, byte[] pReadBuff) {
		Glog.D("SmartDevBase", "UID:" + mstrUid + "onReadFromRDTChannel...");
		
		// pReadBuff must be non-null when a listener is set, since its length is passed along; the
		// same holds for pWriteBuff below.
		if (listener != null)
			listener.didCompleteReadData(strUid, nSID, nRDTChannelID, pReadBuff.length, pReadBuff);
	}
	
	@Override
	public void onWriteToRDTChannel(int nRDT_WriteRetVal, String strUid, int nSID, int nRDTChannelID, byte[] pWriteBuff) {
		Glog.D("SmartDevBase", "UID:" + mstrUid + "onWriteToRDTChannel...");

		if (listener != null)
			listener.didCompleteWriteData(nRDT_WriteRetVal, strUid, nSID, nRDTChannelID, pWriteBuff.length, pWriteBuff);
	}
	
	/**
	 * Sends the command for this device's UID with the caller's password; mstrPwd is not used
	 * here.
	 */
	public void cmdQueryClientAuthentication(String strPassword) {
	    mIotcHACtrl.hacmd_ClientAuthentication(mstrUid, strPassword);
	}
	
	public void cmdQueryChangePassword(String strOldPassword, String strNewPassword) {
	    mIotcHACtrl.hacmd_ChangePassword(mstrUid, strOldPassword, strNewPassword);
	}
	
}
