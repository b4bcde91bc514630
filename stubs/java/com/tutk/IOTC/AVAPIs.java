/*
 * Stand-in for the P2P SDK's native AV library, written for this project: AV client channels on
 * an IOTC session (IOTCAPIs) to a stand-in device (StandInDevice), carrying IO controls only.
 * avClientStart checks the device password; each avSendIOCtrl goes to the device, and
 * avRecvIOCtrl returns the IO controls the device answered, one at a time.
 */
package com.tutk.IOTC;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AVAPIs {
	public static final int AV_ER_NoERROR = 0;
	public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_TIMEOUT = -20011;

	/** Version 1.0.0.0, read a byte at a time from the top. */
	private static final int VERSION = 0x01000000;

	/** One IO control: its type and payload. */
	static final class IOCtrl {
		final int type;
		final byte[] data;

		IOCtrl(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	private static final class Channel {
		final IOTCAPIs.Session session;
		final LinkedBlockingQueue<IOCtrl> received = new LinkedBlockingQueue<IOCtrl>();
		volatile boolean stopped;

		Channel(IOTCAPIs.Session session) {
			this.session = session;
		}
	}

	private static final Map<Integer, Channel> sChannels = new HashMap<Integer, Channel>();

	public static int avInitialize(int nMaxChannelNum) {
		return nMaxChannelNum;
	}

	public static int avDeInitialize() {
		return AV_ER_NoERROR;
	}

	public static int avGetAVApiVer() {
		return VERSION;
	}

	/**
	 * Starts an AV client on the session: the lowest free AV channel index, AV_ER_WRONG_VIEWACCorPWD
	 * when viewPassword is not the device's password (the account is not checked), or
	 * AV_ER_INVALID_SID when the session is not open.
	 */
	public static int avClientStart(int nIOTCSessionID, String viewAccount, String viewPassword, long timeout_sec, int[] servType, int nIOTCChannelID) {
		IOTCAPIs.Session session = IOTCAPIs.session(nIOTCSessionID);
		if (session == null)
			return AV_ER_INVALID_SID;
		if (!session.device.checkPassword(viewPassword)) {
			session.device.log("AV client refused: wrong password");
			return AV_ER_WRONG_VIEWACCorPWD;
		}
		int index = 0;
		synchronized (AVAPIs.class) {
			while (sChannels.containsKey(index))
				index++;
			sChannels.put(index, new Channel(session));
		}
		if (servType != null && servType.length > 0)
			servType[0] = 0;
		session.device.log("AV client " + index + " started on session " + nIOTCSessionID);
		return index;
	}

	public static void avClientStop(int nAVChannelID) {
		Channel channel;
		synchronized (AVAPIs.class) {
			channel = sChannels.remove(nAVChannelID);
		}
		if (channel != null)
			channel.stopped = true;
	}

	/** Gives the IO control to the device, which queues its answer. */
	public static int avSendIOCtrl(int nAVChannelID, int nIOCtrlType, byte[] ioctrlBuf, int ioctrlBufSize) {
		Channel channel = channel(nAVChannelID);
		if (channel == null || channel.session.closed)
			return AV_ER_INVALID_SID;
		byte[] data = new byte[Math.max(0, Math.min(ioctrlBufSize, ioctrlBuf == null ? 0 : ioctrlBuf.length))];
		if (data.length > 0)
			System.arraycopy(ioctrlBuf, 0, data, 0, data.length);
		IOCtrl answer = channel.session.device.onIOCtrl(nIOCtrlType, data);
		if (answer != null)
			channel.received.add(answer);
		return AV_ER_NoERROR;
	}

	/**
	 * Waits up to timeout_ms for the next IO control from the device: copies its payload (at most
	 * ioCtrlBufMaxSize bytes), puts its type in pnIOCtrlType[0] and returns the bytes copied, or
	 * AV_ER_TIMEOUT; AV_ER_INVALID_SID once the channel is stopped or the session closed.
	 */
	public static int avRecvIOCtrl(int nAVChannelID, int[] pnIOCtrlType, byte[] ioCtrlBuf, int ioCtrlBufMaxSize, int timeout_ms) {
		Channel channel = channel(nAVChannelID);
		if (channel == null)
			return AV_ER_INVALID_SID;
		long end = System.currentTimeMillis() + timeout_ms;
		while (true) {
			IOCtrl ioctrl = null;
			long left = end - System.currentTimeMillis();
			try {
				ioctrl = channel.received.poll(Math.max(0, Math.min(left, 100)), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return AV_ER_TIMEOUT;
			}
			if (ioctrl != null) {
				int len = Math.min(ioctrl.data.length, Math.min(ioCtrlBufMaxSize, ioCtrlBuf.length));
				System.arraycopy(ioctrl.data, 0, ioCtrlBuf, 0, len);
				pnIOCtrlType[0] = ioctrl.type;
				return len;
			}
			if (channel.stopped || channel.session.closed)
				return AV_ER_INVALID_SID;
			if (left <= 0)
				return AV_ER_TIMEOUT;
		}
	}

	private static synchronized Channel channel(int nAVChannelID) {
		return sChannels.get(nAVChannelID);
	}
}
