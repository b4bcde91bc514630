/*
 * Stand-in for the P2P SDK's Java side, written for this project: the Wi-Fi IO-control messages
 * (832 list request, 833 list response, 834 set request) as the app's Wi-Fi screens read and
 * write them. The stand-in device (StandInDevice) answers them with the same layouts.
 */
package com.tutk.IOTC;

public class AVIOCTRLDEFs {

	/**
	 * One access point of an 833 response: ssid (32 bytes, zero padded), mode, enctype, signal
	 * (0-100) and status (1 = the network the device has joined, 0 = other), 36 bytes in all.
	 * An 833 payload is a 4-byte little-endian count followed by count such records.
	 */
	public static class SWifiAp {
		public byte[] ssid = new byte[32];
		public byte mode;
		public byte enctype;
		public byte signal;
		public byte status;

		public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
			System.arraycopy(ssid, 0, this.ssid, 0, Math.min(ssid.length, this.ssid.length));
			this.mode = mode;
			this.enctype = enctype;
			this.signal = signal;
			this.status = status;
		}

		public static int getTotalSize() {
			return 36;
		}
	}

	/** 832: asks the device for the networks it sees; the payload is 4 reserved bytes. */
	public static class SMsgAVIoctrlListWifiApReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** 833: the answer to 832 (layout at SWifiAp). */
	public static class SMsgAVIoctrlListWifiApResp {
	}

	/**
	 * 834: makes the device join a network. Payload: ssid (32 bytes, zero padded), password (32
	 * bytes, zero padded), mode, enctype, 10 reserved bytes; 76 bytes. Longer ssid or password
	 * bytes are cut at 32.
	 */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] result = new byte[76];
			System.arraycopy(ssid, 0, result, 0, Math.min(ssid.length, 32));
			System.arraycopy(password, 0, result, 32, Math.min(password.length, 32));
			result[64] = mode;
			result[65] = enctype;
			return result;
		}
	}
}
