package com.tutk.IOTC;

/** Reads a stand-in device's state, so tests see what the app's commands did to the device. */
public class DeviceState {
	public static boolean isOn(String uid, int index) {
		StandInDevice device = StandInDevice.find(uid);
		synchronized (device) { return device.switches[index]; }
	}

	/** Sets a switch as the device's own button would. */
	public static void setOn(String uid, int index, boolean on) {
		StandInDevice device = StandInDevice.find(uid);
		synchronized (device) { device.switches[index] = on; }
	}

	public static String password(String uid) {
		StandInDevice device = StandInDevice.find(uid);
		synchronized (device) { return device.password; }
	}

	/** Sets the password as another client's change would. */
	public static void setPassword(String uid, String password) {
		StandInDevice device = StandInDevice.find(uid);
		synchronized (device) { device.password = password; }
	}

	public static long clockOffsetMs(String uid) {
		StandInDevice device = StandInDevice.find(uid);
		synchronized (device) { return device.clockOffsetMs; }
	}

	public static void setClockOffsetMs(String uid, long offset) {
		StandInDevice device = StandInDevice.find(uid);
		synchronized (device) { device.clockOffsetMs = offset; }
	}

	public static String joinedWifi(String uid) {
		StandInDevice device = StandInDevice.find(uid);
		synchronized (device) { return device.joinedWifi; }
	}

	/** The stored timers' descriptions, in order. */
	public static java.util.List<String> scheduleDescriptions(String uid) {
		StandInDevice device = StandInDevice.find(uid);
		java.util.List<String> result = new java.util.ArrayList<String>();
		synchronized (device) {
			for (byte[] record : device.schedule)
				result.add(StandInDevice.cString(record, 5, 32));
		}
		return result;
	}
}
