package com.tutk.IOTC;

/**
 *  The structure is used to store the status and statistics of a RDT session. 
 *
 */
public class St_RDT_Status {
	/**
	 * The time out threshold
	 */
	public short TimeoutThreshold;
	/**
	 * The number of time out packets 
	 */
	public short Timeout;
	/**
	 * RDT send buffer size 
	 */
	public long BufSizeInSendQueue;
	/**
	 * RDT receive buffer size 
	 */
	public long BufSizeInRecvQueue;
}
