/*
 * Callbacks through which an outlet reports a channel status change or a typed IO-control payload.
 */
package com.tutk.abocom.trendnet;

public interface Abocom_OutletDelegate
{
	void didChangeAvChannelStatus(int nChannelIdx, int nChannelStatus, Outlet_Abocom reporter_Abocom_Outlet);
	void didReceiveIOCtrlWithType(int nChannelIdx, int nIOCtrlType, byte[] bData, Outlet_Abocom reporter_Abocom_Outlet);
}
