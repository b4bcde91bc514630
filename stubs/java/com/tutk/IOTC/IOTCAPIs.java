/*
 * Stand-in for the P2P SDK's native IOTC library, written for this project. Sessions live in this
 * process: connecting by UID opens a session to the stand-in device of that UID (StandInDevice,
 * configured by stubs/devices.properties), and the LAN search lists those devices.
 */
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IOTCAPIs {
	public static final int IOTC_ER_NoERROR = 0;
	public static final int IOTC_ER_ALREADY_INITIALIZED = -3;
	public static final int IOTC_ER_INVALID_SID = -14;
	public static final int IOTC_ER_CAN_NOT_FIND_DEVICE = -19;

	/** Version 1.0.0.0, read a byte at a time from the top. */
	private static final long VERSION = 0x01000000L;

	/**
	 * One session: reserved by IOTC_Get_SessionID (device null), then connected to a device, then
	 * closed. RDT and AV channels keep the object, so a closed session stays closed for them even
	 * when its id is given out again.
	 */
	static final class Session {
		final int id;
		volatile StandInDevice device;
		volatile boolean closed;

		Session(int id) {
			this.id = id;
		}
	}

	private static final Map<Integer, Session> sSessions = new HashMap<Integer, Session>();
	private static boolean sInitialized = false;

	public static synchronized int IOTC_Initialize2(int nUDPPort) {
		if (sInitialized)
			return IOTC_ER_ALREADY_INITIALIZED;
		sInitialized = true;
		return IOTC_ER_NoERROR;
	}

	public static synchronized int IOTC_DeInitialize() {
		sInitialized = false;
		return IOTC_ER_NoERROR;
	}

	public static void IOTC_Get_Version(long[] pnVersion) {
		pnVersion[0] = VERSION;
	}

	/** Reserves the lowest free session id for IOTC_Connect_ByUID_Parallel. */
	public static synchronized int IOTC_Get_SessionID() {
		int sid = 0;
		while (sSessions.containsKey(sid))
			sid++;
		sSessions.put(sid, new Session(sid));
		return sid;
	}

	/**
	 * Connects the reserved session nSID to the device with this UID: returns nSID, or
	 * IOTC_ER_CAN_NOT_FIND_DEVICE (the id is freed) when no device has that UID, or
	 * IOTC_ER_INVALID_SID when nSID is not a reserved, unconnected id.
	 */
	public static int IOTC_Connect_ByUID_Parallel(String strUID, int nSID) {
		StandInDevice device = StandInDevice.find(strUID);
		synchronized (IOTCAPIs.class) {
			Session session = sSessions.get(nSID);
			if (session == null || session.device != null || session.closed)
				return IOTC_ER_INVALID_SID;
			if (device == null) {
				sSessions.remove(nSID);
				System.out.println("[iotc] connect to " + strUID + ": no such device (" + IOTC_ER_CAN_NOT_FIND_DEVICE + ")");
				return IOTC_ER_CAN_NOT_FIND_DEVICE;
			}
			session.device = device;
		}
		device.log("session " + nSID + " connected");
		return nSID;
	}

	public static void IOTC_Session_Close(int nIOTCSessionID) {
		Session session;
		synchronized (IOTCAPIs.class) {
			session = sSessions.remove(nIOTCSessionID);
		}
		if (session != null) {
			session.closed = true;
			if (session.device != null)
				session.device.log("session " + nIOTCSessionID + " closed");
		}
	}

	/** Stops a connect that has not finished: frees a reserved id that is not connected yet. */
	public static synchronized int IOTC_Connect_Stop_BySID(int nSID) {
		Session session = sSessions.get(nSID);
		if (session == null || session.device != null)
			return IOTC_ER_INVALID_SID;
		session.closed = true;
		sSessions.remove(nSID);
		return IOTC_ER_NoERROR;
	}

	/** Stops every connect that has not finished. */
	public static synchronized void IOTC_Connect_Stop() {
		sSessions.values().removeIf(session -> {
			if (session.device != null)
				return false;
			session.closed = true;
			return true;
		});
	}

	public static int IOTC_Session_Check(int nIOTCSessionID, St_SInfo psSessionInfo) {
		Session session = session(nIOTCSessionID);
		if (session == null)
			return IOTC_ER_INVALID_SID;
		psSessionInfo.Mode = 2;
		psSessionInfo.NatType = 3;
		psSessionInfo.RemoteIP = session.device.ip.getBytes(StandardCharsets.US_ASCII);
		psSessionInfo.RemotePort = session.device.port;
		return IOTC_ER_NoERROR;
	}

	public static int IOTC_Get_Nat_Type() {
		return 3;
	}

	/**
	 * Every stand-in device, in file order, at most pnArrNum[0] of them when that is above 0;
	 * pnArrNum[0] gets the count. null when there are none.
	 */
	public static st_LanSearchInfo[] IOTC_Lan_Search(int[] pnArrNum, int nWaitTimeMs) {
		List<StandInDevice> devices = StandInDevice.all();
		int count = devices.size();
		if (pnArrNum != null && pnArrNum.length > 0) {
			if (pnArrNum[0] > 0)
				count = Math.min(count, pnArrNum[0]);
			pnArrNum[0] = count;
		}
		System.out.println("[iotc] LAN search: " + count + " device(s)");
		if (count == 0)
			return null;
		st_LanSearchInfo[] result = new st_LanSearchInfo[count];
		for (int i = 0; i < count; i++) {
			StandInDevice device = devices.get(i);
			result[i] = new st_LanSearchInfo();
			result[i].UID = device.uid.getBytes(StandardCharsets.US_ASCII);
			result[i].IP = device.ip.getBytes(StandardCharsets.US_ASCII);
			result[i].port = device.port;
		}
		return result;
	}

	/** The connected, open session with this id, or null. */
	static synchronized Session session(int nSID) {
		Session session = sSessions.get(nSID);
		return (session != null && session.device != null && !session.closed) ? session : null;
	}
}
