/*
 * Per-connection bookkeeping: the device info, timeout and mode settings, the observer to notify,
 * FIFOs of raw buffers and timed command items, and the IOTC session, RDT channel, NAT and status
 * values.
 */
package com.tutk.smarthome;

import com.tutk.IOTC.St_RDT_Status;
import com.tutk.IOTC.St_SInfo;

import java.util.ArrayList;

public class SIOTCHACTRLINFO {

	public boolean			 bWithSessionChk;
	public Integer			 nWorkerCount;
	public byte				 byteWorkerIdentifyMsk;
	public Integer			 isConnectionAlive;
	public SIOTCDEVINFO 	 devInfo;
	public int  			 nConnt_Timeout;
	public int				 nConntMode;
	public int				 nConntTimes;
	public ConnectionObserver  delegate;
	
	public   ArrayList<byte[]>				rdtFIFO;
	public   ArrayList<SCMDFIFOITEM>		rdtCmdFIFO;
	
	public int				nSessionID;
	public int				nSessionIDConnStop;
	public int				nChannelID;
	public int				nClientNAT;
	public int				nDevNAT;
	public St_SInfo			pSessionStatus;
	public St_RDT_Status	pChannelStatus;
	
	/**
	 * Only the two Integer counters are set, to 0; every other reference, including devInfo,
	 * delegate and both FIFOs, stays null until assigned.
	 */
	public SIOTCHACTRLINFO() {
		nWorkerCount = new Integer(0);
		isConnectionAlive = new Integer(0);
	}
	
}
