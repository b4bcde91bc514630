/*
 * Stand-in for the P2P SDK's Java side, written for this project: the byte helper the Wi-Fi
 * screens call on IO-control payloads.
 */
package com.tutk.IOTC;

public class Packet {
	/** The 4 bytes at from as a little-endian int: 03 00 00 00 gives 3. */
	public static final int byteArrayToInt_Little(byte[] b, int from) {
		return (b[from] & 0xFF) | ((b[from + 1] & 0xFF) << 8) | ((b[from + 2] & 0xFF) << 16) | ((b[from + 3] & 0xFF) << 24);
	}
}
