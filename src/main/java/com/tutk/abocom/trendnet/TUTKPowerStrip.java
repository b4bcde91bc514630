/*
 * Adds a power-strip layer on top of SmartDevBase's connection handling. Its lifecycle callbacks
 * only log and then hand over to the base class. The cmd* methods send requests through
 * mIotcHACtrl, and replies come back as RDT data to onReadFromRDTChannel. That method parses each
 * reply and reports the switch count, a single switch state or all switch states to
 * delegate_PowerStrip, if one is set.
 */
package com.tutk.abocom.trendnet;

import com.tutk.Logger.Glog;
import com.tutk.smarthome.IOTCHomeAutomationCtrl;
import com.tutk.smarthome.SHACMDRESULT_4_Cmd_AllSwitcherStatus;
import com.tutk.smarthome.SHACMDRESULT_4_Cmd_NumOfSwitchers;
import com.tutk.smarthome.SHACMDRESULT_4_Cmd_SwitcherStatus;
import com.tutk.smarthome.dev.SmartDevBase;

public class TUTKPowerStrip extends SmartDevBase {

	public static final String TAG = "TUTKPowerStrip";
	/**
	 * Receives parsed replies; may be left null, in which case replies are parsed but not
	 * reported.
	 */
	public IRegisterPowerStripListener delegate_PowerStrip;
	
	short mDevPID;
	boolean[] mArrSwitcher;
	
	@Override
	public void init()
	{
		Glog.D( TAG, "init:" + mstrUid  );
		super.init();
		
		// Sets the PID to -1 after base initialisation, the same value initWithDb gives it.
		mDevPID = -1;
	}
	
	public void initWithDb( String uid, short usClassCode, String strProdName, String strName, String strPwd, int nSmartLocId )
	{
		Glog.D( TAG, "initWithDb:" + uid  );
		super.initWithDb( uid, usClassCode, strProdName, strName, strPwd, nSmartLocId  );
		
		mDevPID = -1;
	}

	public void connect( int time_in_ms )
	{
		Glog.D( TAG, mstrUid + ":connect with TimeOut:" + time_in_ms + "(ms)" );
		super.connect( time_in_ms );
	}
	
	public void disconnect()
	{
		Glog.D( TAG, "disconnect:" + mstrUid  );
		super.disconnect();
	}
	
	public void timeoutIOTCConnect( Object theTimer )
	{
		Glog.D( TAG, "timeoutIOTCConnect:" + mstrUid  );
		
		super.timeoutIOTCConnect( theTimer );
	}

	public void didFinishIOTCConnect( String strUid, int sessionID )
	{
		Glog.D( TAG, mstrUid + "didFinishIOTCConnect SID:" + sessionID  );	
		
		super.didFinishIOTCConnect( strUid, sessionID );
	}

	public void timeoutRDTConnect( Object theTimer )
	{
		Glog.D( TAG, mstrUid + "timeoutRDTConnect" );
		
		super.timeoutRDTConnect( theTimer );
	}

	public void didFinishRDTConnect( String strUid, int channelID )
	{
		Glog.D( TAG, mstrUid + "didFinishRDTConnect idRDT:" + channelID );	
		super.didFinishRDTConnect( strUid, channelID );
	}

	public void onUpdateSessionCheck( String strUid, int sessionID, int session_status, 
			 																	int data_resend, Object pSessionInfo )
	{	
		
		
		super.onUpdateSessionCheck( strUid, sessionID, session_status, data_resend, pSessionInfo );
	}

	/**
	 * Logs the buffer as hex, for example two bytes 0x01 and 0xFF produce "RDT Read(2): 0x01 0xFF
	 * ". It then parses the buffer and routes operations 4, 5 and 6 to the delegate. Other
	 * operations, or a failed parse, reach no delegate call.
	 */
	public void onReadFromRDTChannel( String strUid, int sessionID, int channelIdx ,byte[] read_buff )
	{
		Glog.D( TAG, mstrUid + "onReadFromRDTChannel idRDT:" );	
		
		String dbg_Read_Msg = "RDT Read(" + read_buff.length + "): ";
		for( byte val : read_buff )
		{
			dbg_Read_Msg += String.format( "0x%02X ", val );
		}
		Glog.D( TAG, dbg_Read_Msg );

		// SHACMDRESULTALL is an inner class, so each result object is tied to this device's
		// mIotcHACtrl instance.
		IOTCHomeAutomationCtrl.SHACMDRESULTALL pDataOut = mIotcHACtrl. new SHACMDRESULTALL() ;
		boolean bRet = IOTCHomeAutomationCtrl.parseRDTRecvData( read_buff.length, read_buff, pDataOut );
		if( bRet )
		{
			switch( pDataOut.data.operation )
			{
			case 4:
			{
				SHACMDRESULT_4_Cmd_NumOfSwitchers newData = (SHACMDRESULT_4_Cmd_NumOfSwitchers) pDataOut.data;
				
				if( delegate_PowerStrip != null )
				{
					delegate_PowerStrip.didResponse_SwitcherNum( newData._4_numOfSwitchers );
				}
			}
			break;
			
			case 5:
			{
				SHACMDRESULT_4_Cmd_SwitcherStatus newData = (SHACMDRESULT_4_Cmd_SwitcherStatus) pDataOut.data;
				
				if( delegate_PowerStrip != null )
				{
					delegate_PowerStrip.didResponse_SwitcherOnOff( newData._5_switcher_status.index, newData._5_switcher_status.isON );
				}
			}
			break;
			
			case 6:
			{
				// The cast assumes the parser returns this subtype for operation 6, and likewise
				// for the casts in cases 4 and 5.
				SHACMDRESULT_4_Cmd_AllSwitcherStatus newData = (SHACMDRESULT_4_Cmd_AllSwitcherStatus) pDataOut.data;
				
				// Copy status all into local to feed back to delegate
				boolean[] arrSwitcherStatus = new boolean[newData._6_total_switcher_status.nNumOfTotalSwtStatus];
				
				// Copies exactly nNumOfTotalSwtStatus entries, so a count of 0 gives the delegate
				// an empty array.
				for( int i = 0; i < newData._6_total_switcher_status.nNumOfTotalSwtStatus; i++ )
				{
					arrSwitcherStatus[i] = newData._6_total_switcher_status.pTotalSwtStatus[i];
				}
				
				if( delegate_PowerStrip != null )
				{
					delegate_PowerStrip.didResponse_AllStatus(arrSwitcherStatus);
				}
			}
			break;

			}
		}
		
		// The base class always gets the raw buffer after the delegate dispatch, whether or not
		// parsing succeeded.
		super.onReadFromRDTChannel( strUid, sessionID, channelIdx, read_buff );
	}
	
	public void onWriteToRDTChannel( int nRDT_WriteRetVal, String strUid, int sessionID,
			                                       int channelIdx ,byte[] WriteBuff )
	{
		Glog.D( TAG, mstrUid + "onWriteToRDTChannel..." );
		super.onWriteToRDTChannel( nRDT_WriteRetVal, strUid, sessionID, channelIdx, WriteBuff );
	}
	
	// Functionally command interfaces,  delegate echo with 'didResponse' in RDT implementation
	public void cmdQuerySwitcherNum()
	{
		// Only sends the request; the count comes back later through didResponse_SwitcherNum.
		mIotcHACtrl.hacmd_ReportSwitcherNum( mstrUid );
	}
	
	public void cmdSwitchOnOff( int nSwitchIdx, boolean bON )
	{
		// The reply, carrying the switch index and its new state, comes back through
		// didResponse_SwitcherOnOff.
		mIotcHACtrl.hacmd_ActiveSwitcher( mstrUid, nSwitchIdx, bON );
	}
	
	public void cmdQueryAllStatus()
	{
		mIotcHACtrl.hacmd_ReportSwitcherStatus( mstrUid );
	}
	
	
	public void cmdQueryChatMessage( byte nSN, String strMessage )
	{
		mIotcHACtrl.hacmd_ChatMessage( mstrUid, nSN, strMessage );
	}
	
	/**
	 * Callbacks run from onReadFromRDTChannel, one per parsed reply.
	 */
	public interface IRegisterPowerStripListener
	{
		public void didResponse_SwitcherNum( int nNumOfSwitchers );
		public void didResponse_SwitcherOnOff( int nSwitcherIdx, boolean bIsON );
		public void didResponse_AllStatus( boolean[] arrSwitcherStatus );
	}
}
