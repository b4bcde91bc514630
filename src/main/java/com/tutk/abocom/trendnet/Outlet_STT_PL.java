/*
 * Drives a power-monitoring outlet through a text protocol carried in passive commands tagged with
 * PID 3. The cmd* methods format short ASCII requests such as ":07I02\n" and send them through
 * mIotcHACtrl.hacmd_Passive with a 700 timeout. Replies arrive in onReadFromRDTChannel, which
 * checks the frame's '$' start and '\r' end and switches on the command letter at index 3. It
 * scales the decimal value and reports it to delegate_STT_PLOutlet; authentication and
 * password-change results also go to that delegate, and every buffer is then passed on to
 * SmartDevBase.
 */
package com.tutk.abocom.trendnet;

import com.tutk.Logger.Glog;
import com.tutk.smarthome.IOTCHomeAutomationCtrl;
import com.tutk.smarthome.SHACMDRESULT_4_Cmd_Change_Password;
import com.tutk.smarthome.SHACMDRESULT_4_Cmd_Client_Authentication;
import com.tutk.smarthome.SHACMDRESULT_4_Cmd_Passive;
import com.tutk.smarthome.dev.SmartDevBase;

import java.util.ArrayList;

public class Outlet_STT_PL extends SmartDevBase
{
	public final static String TAG = "Outlet_STT_PL";
	/**
	 * Outgoing requests carry this PID, and incoming passive replies are parsed only when their
	 * usPID is 3 or -1.
	 */
	public final static int STT_UART_Protocol_PID      =3;
	public int mLastUpdateOnOffTick, mLastUpdateCurrentTick, mLastUpdateWattTick;
	public int mLastSendCmdCurrentTick;
	public int mLastSendCmdOnOffTick;
	public int mLastSendCmdWattTick;
	/**
	 * Passed as the PID of every outgoing passive command; init and initWithDb set it to 3.
	 */
	public short mDevPID;

	public boolean mbON;
	public int mCurrent, mWatt;

	public void dealloc()
	{
		Glog.D(TAG, "dealloc" + mstrUid);
	}

	public void init()
	{
		Glog.D(TAG, "init" + mstrUid);
		// The PID is assigned before super.init runs.
		mDevPID = STT_UART_Protocol_PID;
		super.init();
	}


	public void initWithDb(String uid, short usClassCode, String strProdName, String strName, String strPwd, int nSmartLocId)
	{
		super.initWithDb(uid, usClassCode, strProdName, strName, strPwd, nSmartLocId);
		Glog.D(TAG, "initWithDb" + mstrUid);
		mDevPID = STT_UART_Protocol_PID;
		super.initWithDb(uid, usClassCode, strProdName, strName, strPwd, nSmartLocId);
	}

	@Override
	public void connect(int time_in_ms){
		Glog.D(TAG, "UID:"+mstrUid+"connect with TimeOut:"+time_in_ms);
		super.connect(time_in_ms);
	}

	@Override
	public void disconnect(){
		Glog.D(TAG, "UID:"+mstrUid+"disconnect");
		super.disconnect();
	}

	@Override
	public void timeoutIOTCConnect(Object theTimer){
		Glog.D(TAG, "UID:"+mstrUid+"timeoutIOTCConnect");
		super.timeoutIOTCConnect();
	}

	@Override
	public void didFinishIOTCConnect(String strUid, int channelID){
		Glog.D(TAG, "UID:"+mstrUid+"didFinishIOTCConnect SID:"+channelID);
		super.didFinishIOTCConnect(strUid, channelID);
	}

	@Override
	public void timeoutRDTConnect(Object theTimer){
		Glog.D(TAG, "UID:"+mstrUid+"timeoutRDTConnect");
		super.timeoutRDTConnect();
	}

	@Override
	public void didFinishRDTConnect(String strUid, int idRDT){
		Glog.D(TAG, "UID:"+mstrUid+"didFinishRDTConnect idRDT:"+idRDT);
		super.didFinishRDTConnect(strUid, idRDT);
	}
	@Override
	public void onUpdateSessionCheck(String strUid, int nSid, int nResend, int OnlineNumber, Object remoteaddr)
	{
		super.onUpdateSessionCheck(strUid, nSid, nResend, OnlineNumber, remoteaddr);
	}
	
	/**
	 * Reads the two ASCII bytes at pData[1..2] as a decimal number, so "$07..." yields 7. The
	 * single-element array serves as an out-parameter. Integer.valueOf throws
	 * NumberFormatException on non-digit bytes.
	 */
	public void getAddress(byte [] pData, int[] valResult) {
		byte[] address = {pData[1], pData[2]};
		String pAddr = new String(address);
		valResult[0] = Integer.valueOf(pAddr);
	}
	/**
	 * Reads the two ASCII digits at pData[1..2] as the address and those at pData[4..5] as the
	 * channel, into the int arrays at positions 0 and 1 of the list, so "$07E02..." gives 7 and 2.
	 * Non-digit bytes throw NumberFormatException, and a frame too short for the channel throws
	 * ArrayIndexOutOfBoundsException; onReadFromRDTChannel catches both.
	 */
	public void getAddressAndChannel(byte [] pData, ArrayList arrResult) {
		getAddress(pData, (int[]) arrResult.get(0));
		
		// Skips pData[3], which holds the command letter, and takes the channel digits from
		// pData[4..5].
		byte[] channel = {pData[4], pData[5]};
		String pChannel = new String(channel);
		((int[]) arrResult.get(1))[0] = Integer.valueOf(pChannel);
	}
	
	@Override
	public void onReadFromRDTChannel(String strUid, int nSid, int nChannelIndex, byte[] read_buff){
		Glog.D(TAG, "UID:"+mstrUid+"onReadFromRDTChannel...");
		
		// An empty result holder that parseRDTRecvData fills in.
		IOTCHomeAutomationCtrl.SHACMDRESULTALL pDataOut = mIotcHACtrl.new SHACMDRESULTALL();
		SHACMDRESULT_4_Cmd_Passive passiveResult;
		SHACMDRESULT_4_Cmd_Client_Authentication authResult;
		SHACMDRESULT_4_Cmd_Change_Password result;
		// Nothing in this method sets this flag to true, so the superclass also receives every
		// buffer after the switch below.
		boolean bHandled = false;
		
		// Decodes the whole received buffer. On false, no case below runs and only the superclass
		// sees the data.
		boolean bRet = IOTCHomeAutomationCtrl.parseRDTRecvData(read_buff.length, read_buff, pDataOut);
		if(bRet)
		{
			// Operation 1 is passive data, 7 is client authentication and 8 is password change.
			// Any other value falls through to the superclass call alone.
			switch(pDataOut.data.operation)
			{
			case 1: // passive data
				passiveResult = (SHACMDRESULT_4_Cmd_Passive)pDataOut.data;
				switch ( passiveResult._1_passive.usPID ) {
					// A PID of -1 is parsed exactly like PID 3.
					case -1:
					case STT_UART_Protocol_PID: // STT UART protocol
					{
						// Five bytes are the minimum that hold '$', two address digits, the
						// command letter and '\r'. The upper bound keeps pData[nDataLen - 1]
						// inside the array.
						if (passiveResult._1_passive.nDataLen < 5 || passiveResult._1_passive.nDataLen > passiveResult._1_passive.pData.length) {
							Glog.D(TAG, "--Invalid data length !!!");
							break;
						}
						// A valid frame starts with '$' at index 0 and ends with '\r' at
						// nDataLen-1. Bytes past nDataLen are ignored.
						int nHead = passiveResult._1_passive.pData[0];
						int nTail = passiveResult._1_passive.pData[passiveResult._1_passive.nDataLen - 1];
						if (nHead != '$' || nTail != '\r') {
							Glog.D(TAG, "--Invalid START or STOP byte !!!");
							break;
						}
						Glog.D(TAG, "--onReadFromRDTChannel:" + new String(passiveResult._1_passive.pData));
						// These single-element arrays act as out-parameters for getAddress and
						// getAddressAndChannel. The list holds the address array at index 0 and
						// the channel array at index 1, matching what getAddressAndChannel
						// expects.
						int[] nAddr = {0};
						int[] nChannel = {0};
						ArrayList arraywithobjects = new ArrayList ();
						arraywithobjects.add(nAddr);
						arraywithobjects.add(nChannel);
						try {
						// The command letter sits at index 3, after '$' and the two address
						// digits.
						switch (passiveResult._1_passive.pData[3]) {
							case 'E':
							{
								getAddressAndChannel( passiveResult._1_passive.pData, arraywithobjects);
								// The value follows a space at index 6 and runs from index 7 up
								// to, but not including, the trailing '\r'. Example: "$07E02
								// 12345\r" has nDataLen 13, so 13-1-7 = 5 bytes "12345" are
								// copied, giving 12.345.
								if (passiveResult._1_passive.nDataLen > 7 && passiveResult._1_passive.pData[6] == ' ') {
									int nStartIdx = 7;
									byte[] valueString = new byte[passiveResult._1_passive.nDataLen - 1 - nStartIdx];
									System.arraycopy(passiveResult._1_passive.pData, nStartIdx, valueString, 0, passiveResult._1_passive.nDataLen - 1 - nStartIdx);
									
									// Empty or non-digit text throws NumberFormatException, which
									// the catch below handles.
									int value = Integer.valueOf(new String(valueString));
									float fEnergy = 0;
									// The energy value is in thousandths; zero or a negative value
									// reports 0.
									if (value > 0)
										fEnergy = (float)((float)value * 0.001);
									if ( delegate_STT_PLOutlet !=null)
										delegate_STT_PLOutlet.didResponse_E( strUid, (byte)nAddr[0], (byte)nChannel[0], fEnergy);
								} else {
									Glog.D(TAG, "--did NOT found <b>");
								}
							}
								break;
							case 'V':
							{
								getAddressAndChannel( passiveResult._1_passive.pData, arraywithobjects);
								if (passiveResult._1_passive.nDataLen > 7 && passiveResult._1_passive.pData[6] == ' ') {
									int nStartIdx = 7;
									byte[] valueString = new byte[passiveResult._1_passive.nDataLen - 1 - nStartIdx];
									System.arraycopy(passiveResult._1_passive.pData, nStartIdx, valueString, 0, passiveResult._1_passive.nDataLen - 1 - nStartIdx);
									int value = Integer.valueOf(new String(valueString));
									float fVoltage = 0;
									// Thousandths with no sign check, so "$07V02 230000\r" reports
									// 230.0.
									fVoltage = (float)(value * 0.001);
									if ( delegate_STT_PLOutlet !=null)
										delegate_STT_PLOutlet.didResponse_V( strUid, (byte)nAddr[0], (byte)nChannel[0], fVoltage);
								} else {
									Glog.D(TAG, "--did NOT found <b>");
								}
							}
								break;
							case 'I':
							{
								getAddressAndChannel( passiveResult._1_passive.pData, arraywithobjects);
								if (passiveResult._1_passive.nDataLen > 7 && passiveResult._1_passive.pData[6] == ' ') {
									int nStartIdx = 7;
									byte[] valueString = new byte[passiveResult._1_passive.nDataLen - 1 - nStartIdx];
									System.arraycopy(passiveResult._1_passive.pData, nStartIdx, valueString, 0, passiveResult._1_passive.nDataLen - 1 - nStartIdx);
									
									int value = Integer.valueOf(new String(valueString));
									float fCurrent = 0;
									// Tenths, so "$07I02 25\r" reports 2.5.
									fCurrent = (float)(value * 0.1);
									if ( delegate_STT_PLOutlet !=null)
										delegate_STT_PLOutlet.didResponse_I( strUid, (byte)nAddr[0], (byte)nChannel[0], fCurrent);
								} else {
									Glog.D(TAG, "--did NOT found <b>");
								}
							}
								break;
							case 'W':
							{
								getAddressAndChannel( passiveResult._1_passive.pData, arraywithobjects);
								if (passiveResult._1_passive.nDataLen > 7 && passiveResult._1_passive.pData[6] == ' ') {
									int nStartIdx = 7;
									byte[] valueString = new byte[passiveResult._1_passive.nDataLen - 1 - nStartIdx];
									System.arraycopy(passiveResult._1_passive.pData, nStartIdx, valueString, 0, passiveResult._1_passive.nDataLen - 1 - nStartIdx);
									
									int value = Integer.valueOf(new String(valueString));
									float fPowerInWatt = 0;
									// Hundredths, so "$07W02 1500\r" reports 15.0.
									fPowerInWatt = (float)(value * 0.01);
									if ( delegate_STT_PLOutlet !=null)
										delegate_STT_PLOutlet.didResponse_W( strUid, (byte)nAddr[0], (byte)nChannel[0], fPowerInWatt);
								} else {
									Glog.D(TAG, "--did NOT found <b>");
								}
							}
								break;
							case 'P':// value is signed with a leading '+' or '-'
							{
								getAddressAndChannel( passiveResult._1_passive.pData, arraywithobjects);
								if (passiveResult._1_passive.nDataLen > 7 && passiveResult._1_passive.pData[6] == ' ') {
									// A power-factor value must start with '+' or '-'. Otherwise
									// this break leaves the command switch and no callback fires.
									if (passiveResult._1_passive.pData[7] != '+' && passiveResult._1_passive.pData[7] != '-') {
										break;
									}
									int nStartIdx = 7;
									byte[] valueString = new byte[passiveResult._1_passive.nDataLen - 1 - nStartIdx];
									System.arraycopy(passiveResult._1_passive.pData, nStartIdx, valueString, 0, passiveResult._1_passive.nDataLen - 1 - nStartIdx);
									
									// The sign byte is copied too, and Integer.valueOf accepts a
									// leading '+' or '-'. Example: "-850" parses to -850, becomes
									// 850, then 0.85, and is negated back to -0.85 by the check on
									// pData[7].
									int value = Integer.valueOf(new String(valueString));
									float fFactor = 0;
									if (value < 0)
										value = -value;
									if (value > 0)
										fFactor = (float)((float)value * 0.001);
									if (passiveResult._1_passive.pData[7] == '-')
										fFactor = 0 - fFactor;
									if ( delegate_STT_PLOutlet !=null)
										delegate_STT_PLOutlet.didResponse_P( strUid, (byte)nAddr[0], (byte)nChannel[0], fFactor);
								} else {
									Glog.D(TAG, "--did NOT found <b>");
								}
							}
								break;
							case 'M':
								// Version replies carry only an address. Up to 10 bytes from index
								// 4 are copied, including the trailing '\r' when the frame is
								// short, and unused slots stay zero.
								getAddress( passiveResult._1_passive.pData, nAddr);
								byte[] version = new byte[10];
								System.arraycopy(passiveResult._1_passive.pData, 4, version, 0, Math.min(passiveResult._1_passive.nDataLen - 4, version.length));
								if ( delegate_STT_PLOutlet !=null)
									delegate_STT_PLOutlet.didResponse_M( strUid, (byte)nAddr[0], version);
								break;
							case 'Y':
								// Reports true when byte 4 is '0'. This matches cmdSetOnOff, which
								// sends digit 0 for on.
								getAddress( passiveResult._1_passive.pData, nAddr);
								if ( delegate_STT_PLOutlet !=null)
									delegate_STT_PLOutlet.didResponse_Y( strUid, (byte)nAddr[0], passiveResult._1_passive.pData[4] == '0');
								break;
							case 'S':
							{
								getAddress( passiveResult._1_passive.pData, nAddr);
								if ( delegate_STT_PLOutlet !=null)
									delegate_STT_PLOutlet.didResponse_S( strUid, (byte)nAddr[0], passiveResult._1_passive.pData[4] == '0');
							}
								break;
							case 'R':
							{
								// A reset-energy acknowledgement carries an address and channel
								// but no value.
								getAddressAndChannel( passiveResult._1_passive.pData, arraywithobjects);
								if ( delegate_STT_PLOutlet !=null)
									delegate_STT_PLOutlet.didResponse_R( strUid, (byte)nAddr[0], (byte)nChannel[0]);
							}
								break;
							default:
								// An unknown command letter is logged in hex and otherwise
								// ignored.
								Glog.D(TAG, "--Invalid command :" + String.format("0x%02X ", passiveResult._1_passive.pData[3]));
								break;
						}
						} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
							Glog.D(TAG, "--Invalid number format !!!");
						}
						
					}
					break;
					default: {
						Glog.D(TAG, "--Invalid PID !!!");
					}
					break;
					
				}
				
				break;
			// The password response goes to the delegate and, if a listener is set, to the
			// listener too. The listener is also handed the current mConnStatus and
			// mLastIotcErrCode.
			case 7: // client authentication
				authResult = (SHACMDRESULT_4_Cmd_Client_Authentication) pDataOut.data;
				if ( delegate_STT_PLOutlet !=null)
					delegate_STT_PLOutlet.didResponse_queryDevicePasswordCompleted( strUid, authResult._7_password.pResponse);
				
				if (listener != null) {
					listener.didResponse_queryDevicePassword(strUid, authResult._7_password.pResponse);
					listener.connectionStatusChanged(mstrUid, mConnStatus,mLastIotcErrCode);
				}
				break;
			// The reply carries only a response code, so both password arguments are passed as
			// null.
			case 8: // change password
				result = (SHACMDRESULT_4_Cmd_Change_Password) pDataOut.data;
				
				if ( delegate_STT_PLOutlet !=null)
					delegate_STT_PLOutlet.didResponse_ChangePassword( strUid, null,null, result._8_change_password.pChange_Password_Response);
				
				break;
			}
		}
		
		/*
		 * if you have NOT been handled,
		 * you have to call the method of father class
		 */
		if( ! bHandled )
		{
			super.onReadFromRDTChannel(strUid, nSid, nChannelIndex, read_buff);
		}
	
	}
	
	@Override
	public void onWriteToRDTChannel(int nRDT_WriteRetVal, String strUid, int nSid, int nChannelIndex, byte[] write_buff){
		Glog.D(TAG, "UID:"+mstrUid+" onWriteToRDTChannel...");
		super.onWriteToRDTChannel(nRDT_WriteRetVal, strUid, nSid, nChannelIndex, write_buff);
	}
	
	
	/**
	 * Each method matches one reply letter or operation. Address and channel are narrowed to byte
	 * from the parsed ints.
	 */
	public interface IRegisterSTT_PLOutletListener
	{
		void didResponse_queryDevicePasswordCompleted(String strUid, short response);
		void didResponse_ChangePassword(String strUid, String strOldPassword, String strNewPassword,short response);
		void didResponse_M( String strUid, byte addr, byte[] version);
		void didResponse_S( String strUid, byte addr, boolean status);
		void didResponse_Y( String strUid, byte addr, boolean status);
		void didResponse_I( String strUid, byte addr, byte channel, float     fCurrent);
		void didResponse_E( String strUid, byte addr, byte channel, float     fEnergy);
		void didResponse_P( String strUid, byte addr, byte channel, float     fFactor);
		void didResponse_R( String strUid, byte addr, byte channel);
		void didResponse_V( String strUid, byte addr, byte channel, float     fVoltage);
		void didResponse_W( String strUid, byte addr, byte channel, float     fPowerInWatt);
	}

	/**
	 * When null, replies are still parsed and validated, but no callback is made.
	 */
	public IRegisterSTT_PLOutletListener delegate_STT_PLOutlet;
	
	/**
	 * The fixed length 5 matches ':' plus two address digits plus 'M' plus '\n', as in ":07M\n"
	 * for address 7.
	 */
	public void cmdQueryFirmwareVersion(byte nAddr) {
		int nPassiveLen = 5;	
		String apass = String.format(":%02dM\n", nAddr);
		byte[] passiveData = apass.getBytes();
		mIotcHACtrl.hacmd_Passive( mstrUid,mDevPID, true, nPassiveLen, passiveData,700);	
	}
	/**
	 * Length 7 is ':', two address digits, the letter, two channel digits and '\n', as in
	 * ":07R02\n". The same layout holds for each per-channel query below.
	 */
	public void cmdResetEnergy(byte nAddr, byte nChannel) {
		int nPassiveLen = 7;	
		String apass = String.format(":%02dR%02d\n", nAddr,nChannel);
		byte[] passiveData = apass.getBytes();
		mIotcHACtrl.hacmd_Passive( mstrUid,mDevPID, true, nPassiveLen, passiveData,700);	
	}
	public void cmdQueryCurrent(byte nAddr, byte nChannel) {
		int nPassiveLen = 7;	
		String apass = String.format(":%02dI%02d\n", nAddr,nChannel);
		byte[] passiveData = apass.getBytes();
		mIotcHACtrl.hacmd_Passive( mstrUid,mDevPID, true, nPassiveLen, passiveData,700);	
	}
	public void cmdQueryVoltage(byte nAddr, byte nChannel) {
		int nPassiveLen = 7;	
		String apass = String.format(":%02dV%02d\n", nAddr,nChannel);
		byte[] passiveData = apass.getBytes();
		mIotcHACtrl.hacmd_Passive( mstrUid,mDevPID, true, nPassiveLen, passiveData,700);	
	}
	public void cmdQueryPowerInWatt(byte nAddr, byte nChannel) {
		int nPassiveLen = 7;	
		String apass = String.format(":%02dW%02d\n", nAddr,nChannel);
		byte[] passiveData = apass.getBytes();
		mIotcHACtrl.hacmd_Passive( mstrUid,mDevPID, true, nPassiveLen, passiveData,700);	
	}
	public void cmdQueryEnergy(byte nAddr, byte nChannel) {
		int nPassiveLen = 7;	
		String apass = String.format(":%02dE%02d\n", nAddr,nChannel);
		byte[] passiveData = apass.getBytes();
		mIotcHACtrl.hacmd_Passive( mstrUid,mDevPID, true, nPassiveLen, passiveData,700);	
	}
	public void cmdQueryPowerFactor(byte nAddr, byte nChannel) {
		int nPassiveLen = 7;	
		String apass = String.format(":%02dP%02d\n", nAddr,nChannel);
		byte[] passiveData = apass.getBytes();
		mIotcHACtrl.hacmd_Passive( mstrUid,mDevPID, true, nPassiveLen, passiveData,700);	
	}

	public void cmdSetOnOff(byte nAddr, boolean bON) {
		// Sends digit 0 for on and 1 for off, so address 7 on becomes ":07Y0\n". The length is
		// taken from the encoded string rather than a constant.
		String apass = String.format(":%02dY%1d\n", nAddr, bON ? 0 : 1);
		mIotcHACtrl.hacmd_Passive( mstrUid,mDevPID, true, apass.getBytes().length, apass.getBytes(), 700);	
	}
	
	public void cmdQueryOnOff(byte nAddr) {
		int nPassiveLen = 5;	
		// ":07S\n" for address 7. The reply's 'S' case reports true when its byte 4 is '0'.
		String apass = String.format(":%02dS\n", nAddr);
		byte[] passiveData = apass.getBytes();
		mIotcHACtrl.hacmd_Passive( mstrUid,mDevPID, true, nPassiveLen, passiveData,700);	
	}
}
