package com.tutk.abocom.trendnet;

import com.tutk.IOTC.AVAPIs;
import com.tutk.Logger.Glog;
import com.tutk.smarthome.IOTCHomeAutomationCtrl;
import com.tutk.smarthome.SHACMDRESULT_4_Cmd_Passive;
import com.tutk.smarthome.SIOTCHACTRLINFO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Outlet of class code 250. Adds to Outlet_STT_PL the clock and schedule commands, sent as passive
 * frames under Abocom_Protocol_PID, and an AV IO-control channel on the device's IOTC session.
 */
public class Outlet_Abocom extends Outlet_STT_PL
{
	public final static String TAG = "Outlet_Abocom";
	public final static int Abocom_Protocol_PID = 0x10;
	// Record: enable, hour, minute, weekday bits, action, then a 32-byte zero padded description.
	public final static int TIMER_ITEM_SIZE = 37;
	public final static int TIMER_DESC_SIZE = 32;
	public final static int QUERY_SCHEDULE_TIMEOUT_MS = 5000;

	/** One timer. Bit d of byteWeekDay is weekday d, 0 being Sunday. */
	public static class SABOCOMTIMERITEM
	{
		public boolean bEnable;
		public int nHour;
		public int nMinute;
		public byte byteWeekDay;
		public boolean bAction_ONOFF;
		public byte[] szDesc;
	}

	public interface QueryScheduleDelegate
	{
		void responseScheduleWithValue(SABOCOMTIMERITEM[] value);
		void responseScheduleTimeOut();
	}

	private QueryScheduleDelegate mQueryScheduleDelegate;
	private Timer mTimerQuerySchedule;

	private final CopyOnWriteArrayList<Abocom_OutletDelegate> mAVobservers = new CopyOnWriteArrayList<Abocom_OutletDelegate>();
	private AvClient_Worker mAvClient;

	/** Bits 0x0A give "1|3": the set days, Sunday (0) first, joined by '|'. */
	public static String getWeekDayString(byte byteWeekDay) {
		String strWeek = "";
		for (String day : getWeekDaybooltoString(byteWeekDay))
			strWeek += (strWeek.length() == 0 ? "" : "|") + day;
		return strWeek;
	}

	/** "1|3" gives 0x0A; tokens are day numbers 0..6 split by '|' or whitespace. */
	public static byte calcWeekDayString(String strWeek) {
		int nWeekDay = 0;
		for (String day : strWeek.split("[|\\s]"))
			nWeekDay |= 1 << Integer.parseInt(day);
		return (byte)nWeekDay;
	}

	/** Bits 0x0A give {"1","3"}: the set days in day order, Sunday (0) first. */
	public static String[] getWeekDaybooltoString(byte byteWeekDay) {
		ArrayList<String> days = new ArrayList<String>();
		for (int d = 0; d < 7; d++) {
			if ((byteWeekDay & (1 << d)) != 0)
				days.add(String.valueOf(d));
		}
		return days.toArray(new String[days.size()]);
	}

	/** Sets the device clock; strTime is "MMddHHmmyyyy". */
	public void cmdSetTime(String strTime) {
		byte[] passiveData = ("T" + strTime).getBytes();
		mIotcHACtrl.hacmd_Passive( mstrUid, (short)Abocom_Protocol_PID, true, passiveData.length, passiveData, 700);
	}

	/**
	 * Asks for the device's timers. The answer goes to delegate.responseScheduleWithValue on the
	 * main thread; without an answer within 5 s, responseScheduleTimeOut runs on a timer thread.
	 */
	public void cmdQuerySchedule(byte nAddr, byte nChannel, QueryScheduleDelegate delegate) {
		synchronized (this) {
			if (mTimerQuerySchedule != null)
				mTimerQuerySchedule.cancel();
			mQueryScheduleDelegate = delegate;
			mTimerQuerySchedule = new Timer();
			mTimerQuerySchedule.schedule(new TimerTask() {
				@Override
				public void run() {
					QueryScheduleDelegate timedOut = takeQueryScheduleDelegate();
					Glog.D(TAG, "UID:" + mstrUid + " query schedule timeout");
					if (timedOut != null)
						timedOut.responseScheduleTimeOut();
				}
			}, QUERY_SCHEDULE_TIMEOUT_MS);
		}
		byte[] passiveData = {'Q'};
		mIotcHACtrl.hacmd_Passive( mstrUid, (short)Abocom_Protocol_PID, true, passiveData.length, passiveData, 700);
	}

	/** Replaces the device's timers with the first nCount items. */
	public void cmdSetSchedule(byte nAddr, byte nChannel, SABOCOMTIMERITEM[] items, int nCount) {
		byte[] passiveData = new byte[2 + nCount * TIMER_ITEM_SIZE];
		passiveData[0] = 'W';
		passiveData[1] = (byte)nCount;
		for (int i = 0; i < nCount; i++) {
			int idx = 2 + i * TIMER_ITEM_SIZE;
			passiveData[idx++] = (byte)(items[i].bEnable ? 1 : 0);
			passiveData[idx++] = (byte)items[i].nHour;
			passiveData[idx++] = (byte)items[i].nMinute;
			passiveData[idx++] = items[i].byteWeekDay;
			passiveData[idx++] = (byte)(items[i].bAction_ONOFF ? 1 : 0);
			System.arraycopy(items[i].szDesc, 0, passiveData, idx, Math.min(items[i].szDesc.length, TIMER_DESC_SIZE));
		}
		mIotcHACtrl.hacmd_Passive( mstrUid, (short)Abocom_Protocol_PID, true, passiveData.length, passiveData, 700);
	}

	private synchronized QueryScheduleDelegate takeQueryScheduleDelegate() {
		QueryScheduleDelegate delegate = mQueryScheduleDelegate;
		mQueryScheduleDelegate = null;
		if (mTimerQuerySchedule != null) {
			mTimerQuerySchedule.cancel();
			mTimerQuerySchedule = null;
		}
		return delegate;
	}

	/** 'Q' + count + records; records that do not fit in nDataLen stay null. */
	private static SABOCOMTIMERITEM[] parseSchedule(byte[] pData, int nDataLen) {
		SABOCOMTIMERITEM[] items = new SABOCOMTIMERITEM[pData[1] & 0xFF];
		for (int i = 0; i < items.length && 2 + (i + 1) * TIMER_ITEM_SIZE <= nDataLen; i++) {
			int idx = 2 + i * TIMER_ITEM_SIZE;
			SABOCOMTIMERITEM item = new SABOCOMTIMERITEM();
			item.bEnable = pData[idx++] != 0;
			item.nHour = pData[idx++] & 0xFF;
			item.nMinute = pData[idx++] & 0xFF;
			item.byteWeekDay = pData[idx++];
			item.bAction_ONOFF = pData[idx++] != 0;
			// The description ends at its first zero byte; an empty one keeps a single zero byte,
			// as the schedule screen expects szDesc[0] to exist.
			int nLen = 0;
			while (nLen < TIMER_DESC_SIZE && pData[idx + nLen] != 0)
				nLen++;
			item.szDesc = Arrays.copyOfRange(pData, idx, idx + Math.max(nLen, 1));
			items[i] = item;
		}
		return items;
	}

	/** Takes the Abocom_Protocol_PID answers; everything else goes to Outlet_STT_PL. */
	@Override
	public void onReadFromRDTChannel(String strUid, int nSid, int nChannelIndex, byte[] read_buff){
		IOTCHomeAutomationCtrl.SHACMDRESULTALL pDataOut = mIotcHACtrl.new SHACMDRESULTALL();
		if (IOTCHomeAutomationCtrl.parseRDTRecvData(read_buff.length, read_buff, pDataOut)
				&& pDataOut.data.operation == 1
				&& ((SHACMDRESULT_4_Cmd_Passive)pDataOut.data)._1_passive.usPID == Abocom_Protocol_PID)
		{
			SHACMDRESULT_4_Cmd_Passive passiveResult = (SHACMDRESULT_4_Cmd_Passive)pDataOut.data;
			byte[] pData = passiveResult._1_passive.pData;
			int nDataLen = passiveResult._1_passive.nDataLen;
			Glog.D(TAG, "UID:" + mstrUid + " onReadFromRDTChannel PID 0x10 len:" + nDataLen);
			if (nDataLen >= 2 && pData[0] == 'Q') {
				QueryScheduleDelegate delegate = takeQueryScheduleDelegate();
				if (delegate != null)
					delegate.responseScheduleWithValue(parseSchedule(pData, nDataLen));
			}
			return;
		}
		super.onReadFromRDTChannel(strUid, nSid, nChannelIndex, read_buff);
	}

	@Override
	public void disconnect(){
		AvClient_Worker avClient;
		synchronized (this) {
			avClient = mAvClient;
			mAvClient = null;
		}
		if (avClient != null)
			avClient.stop();
		super.disconnect();
	}

	public void registerAVobserver(Abocom_OutletDelegate observer) {
		mAVobservers.addIfAbsent(observer);
	}

	public void unregisterAVobserver(Abocom_OutletDelegate observer) {
		mAVobservers.remove(observer);
	}

	/**
	 * Sends an IOCtrl over the AV channel. The first call starts the AV client on the device's
	 * IOTC session on a thread of its own; IOCtrls sent before the channel is up go out once it is.
	 * Without an IOTC session nothing is sent.
	 */
	public void sendIOCtrlToChannel(int nChannel, int nIOCtrlType, byte[] data) {
		AvClient_Worker avClient;
		synchronized (this) {
			if (mAvClient == null) {
				SIOTCHACTRLINFO info = (mIotcHACtrl.mConnectDict == null) ? null : mIotcHACtrl.mConnectDict.get(mstrUid);
				if (info == null || info.nSessionID < 0 || info.nSessionID == 5566) {
					Glog.D(TAG, "UID:" + mstrUid + " sendIOCtrlToChannel without IOTC session, type:" + nIOCtrlType);
					return;
				}
				mAvClient = new AvClient_Worker(info.nSessionID, nChannel);
				new Thread(mAvClient).start();
			}
			avClient = mAvClient;
		}
		avClient.send(nIOCtrlType, data);
	}

	/**
	 * Runs avClientStart, reports its result through didChangeAvChannelStatus, then sends the
	 * queued IOCtrls and hands every received one to the observers on this thread, until stop or an
	 * AV error.
	 */
	private class AvClient_Worker implements Runnable
	{
		private final int mnSid, mnChannel;
		private int mnAvIndex = -1;
		private boolean mbStop = false;
		private final ArrayList<Object[]> mSendFIFO = new ArrayList<Object[]>();

		public AvClient_Worker(int nSid, int nChannel) {
			mnSid = nSid;
			mnChannel = nChannel;
		}

		public synchronized void send(int nIOCtrlType, byte[] data) {
			mSendFIFO.add(new Object[]{nIOCtrlType, data});
		}

		/** Exactly one of stop and the loop's end calls avClientStop. */
		public void stop() {
			int nAvIndex;
			synchronized (this) {
				mbStop = true;
				nAvIndex = mnAvIndex;
				mnAvIndex = -1;
			}
			if (nAvIndex >= 0) {
				Glog.D(TAG, "UID:" + mstrUid + " avClientStop(" + nAvIndex + ")");
				AVAPIs.avClientStop(nAvIndex);
			}
		}

		private void reportStatus(int nStatus) {
			for (Abocom_OutletDelegate observer : mAVobservers)
				observer.didChangeAvChannelStatus(mnChannel, nStatus, Outlet_Abocom.this);
		}

		@Override
		public void run() {
			int nAvIndex = AVAPIs.avClientStart(mnSid, "admin", mstrPwd, 10, new int[1], mnChannel);
			Glog.D(TAG, "UID:" + mstrUid + " avClientStart(sid:" + mnSid + ", ch:" + mnChannel + ") ... " + nAvIndex);
			boolean bStopped;
			synchronized (this) {
				bStopped = mbStop;
				if (!bStopped)
					mnAvIndex = nAvIndex;
			}
			if (bStopped) {
				if (nAvIndex >= 0)
					AVAPIs.avClientStop(nAvIndex);
				return;
			}
			reportStatus(nAvIndex);
			if (nAvIndex < 0) {
				release();
				return;
			}

			int[] pnIOCtrlType = new int[1];
			byte[] ioCtrlBuf = new byte[1024];
			int nRet = 0;
			while (true) {
				Object[] item;
				synchronized (this) {
					if (mbStop)
						break;
					item = mSendFIFO.isEmpty() ? null : mSendFIFO.remove(0);
				}
				if (item != null) {
					byte[] data = (byte[])item[1];
					nRet = AVAPIs.avSendIOCtrl(nAvIndex, (Integer)item[0], data, data.length);
					Glog.D(TAG, "UID:" + mstrUid + " avSendIOCtrl type:" + item[0] + " ... " + nRet);
					continue;
				}
				nRet = AVAPIs.avRecvIOCtrl(nAvIndex, pnIOCtrlType, ioCtrlBuf, ioCtrlBuf.length, 100);
				if (nRet >= 0) {
					Glog.D(TAG, "UID:" + mstrUid + " avRecvIOCtrl type:" + pnIOCtrlType[0] + " len:" + nRet);
					byte[] data = Arrays.copyOf(ioCtrlBuf, nRet);
					for (Abocom_OutletDelegate observer : mAVobservers)
						observer.didReceiveIOCtrlWithType(mnChannel, pnIOCtrlType[0], data, Outlet_Abocom.this);
				} else if (nRet != AVAPIs.AV_ER_TIMEOUT) {
					break;
				}
			}

			// Ended by an AV error (not by stop): stop the client, report the error, and let the
			// next sendIOCtrlToChannel start a new one.
			synchronized (this) {
				bStopped = mbStop;
				nAvIndex = mnAvIndex;
				mnAvIndex = -1;
			}
			if (nAvIndex >= 0)
				AVAPIs.avClientStop(nAvIndex);
			release();
			if (!bStopped)
				reportStatus(nRet);
		}

		private void release() {
			synchronized (Outlet_Abocom.this) {
				if (mAvClient == this)
					mAvClient = null;
			}
		}
	}
}
