/*
 * Stand-in for the P2P SDK's native RDT library, written for this project. An RDT channel runs on
 * an IOTC session (IOTCAPIs) to a stand-in device (StandInDevice): each RDT_Write hands one frame
 * to the device, and each RDT_Read returns one whole frame the device wrote back on that channel.
 */
package com.tutk.IOTC;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RDTAPIs {
	public static final int RDT_ER_NoERROR = 0;
	public static final int RDT_ER_ALREADY_INITIALIZED = -10001;
	public static final int RDT_ER_TIMEOUT = -10007;
	public static final int RDT_ER_INVALID_RDT_ID = -10008;
	public static final int RDT_ER_REMOTE_ABORT = -10010;

	/** Version 1.0.0.0, read a byte at a time from the top. */
	private static final int VERSION = 0x01000000;

	private static final class Channel {
		final IOTCAPIs.Session session;
		final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
		volatile boolean destroyed;

		Channel(IOTCAPIs.Session session) {
			this.session = session;
		}
	}

	private static final Map<Integer, Channel> sChannels = new HashMap<Integer, Channel>();
	private static boolean sInitialized = false;

	public static synchronized int RDT_Initialize() {
		if (sInitialized)
			return RDT_ER_ALREADY_INITIALIZED;
		sInitialized = true;
		return RDT_ER_NoERROR;
	}

	public static synchronized int RDT_DeInitialize() {
		sInitialized = false;
		return RDT_ER_NoERROR;
	}

	public static int RDT_GetRDTApiVer() {
		return VERSION;
	}

	/** Opens a channel on the session: the lowest free channel id, or IOTC_ER_INVALID_SID. */
	public static int RDT_Create(int nSID, int nTimeOutMs, int nRDTChannelIdx) {
		IOTCAPIs.Session session = IOTCAPIs.session(nSID);
		if (session == null)
			return IOTCAPIs.IOTC_ER_INVALID_SID;
		int id = 0;
		synchronized (RDTAPIs.class) {
			while (sChannels.containsKey(id))
				id++;
			sChannels.put(id, new Channel(session));
		}
		session.device.log("RDT channel " + id + " opened on session " + nSID);
		return id;
	}

	public static int RDT_Destroy(int nRDTChannelID) {
		Channel channel;
		synchronized (RDTAPIs.class) {
			channel = sChannels.remove(nRDTChannelID);
		}
		if (channel == null)
			return RDT_ER_INVALID_RDT_ID;
		channel.destroyed = true;
		return RDT_ER_NoERROR;
	}

	/** Gives the frame to the device, which queues its answer; returns nLen. */
	public static int RDT_Write(int nRDTChannelID, byte[] cabBuf, int nLen) {
		Channel channel = channel(nRDTChannelID);
		if (channel == null)
			return RDT_ER_INVALID_RDT_ID;
		if (channel.session.closed)
			return RDT_ER_REMOTE_ABORT;
		byte[] answer = channel.session.device.onRdtFrame(cabBuf, Math.min(nLen, cabBuf.length));
		if (answer != null)
			channel.frames.add(answer);
		return nLen;
	}

	/**
	 * Waits up to nTimeout ms for the next frame the device wrote on this channel and copies it
	 * (at most nMaxBufSize bytes) into abBuf: returns its length, or RDT_ER_TIMEOUT.
	 */
	public static int RDT_Read(int nRDTChannelID, byte[] abBuf, int nMaxBufSize, int nTimeout) {
		Channel channel = channel(nRDTChannelID);
		if (channel == null)
			return RDT_ER_INVALID_RDT_ID;
		long end = System.currentTimeMillis() + nTimeout;
		while (true) {
			byte[] frame = null;
			long left = end - System.currentTimeMillis();
			try {
				// Short waits, so a destroyed channel or closed session ends the read soon.
				frame = channel.frames.poll(Math.max(0, Math.min(left, 100)), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return RDT_ER_TIMEOUT;
			}
			if (frame != null) {
				int len = Math.min(frame.length, Math.min(nMaxBufSize, abBuf.length));
				System.arraycopy(frame, 0, abBuf, 0, len);
				return len;
			}
			if (channel.destroyed)
				return RDT_ER_INVALID_RDT_ID;
			if (channel.session.closed)
				return RDT_ER_REMOTE_ABORT;
			if (left <= 0)
				return RDT_ER_TIMEOUT;
		}
	}

	public static int RDT_Status_Check(int nRDTChannelID, St_RDT_Status psRDT_Status) {
		Channel channel = channel(nRDTChannelID);
		if (channel == null)
			return RDT_ER_INVALID_RDT_ID;
		if (channel.session.closed)
			return RDT_ER_REMOTE_ABORT;
		long queued = 0;
		for (byte[] frame : channel.frames)
			queued += frame.length;
		psRDT_Status.TimeoutThreshold = 0;
		psRDT_Status.Timeout = 0;
		psRDT_Status.BufSizeInSendQueue = 0;
		psRDT_Status.BufSizeInRecvQueue = queued;
		return RDT_ER_NoERROR;
	}

	private static synchronized Channel channel(int nRDTChannelID) {
		return sChannels.get(nRDTChannelID);
	}
}
