/*
 * Stand-in for the devices behind the P2P SDK, written for this project (no real device or SDK
 * code). The devices come from the properties file that the system property iotc.devices names,
 * else stubs/devices.properties (relative to the working directory):
 *     UID = class code, product name, password     (UID: 20 letters or digits)
 *     wifi = SSID, SSID, ...                       (the networks every device sees)
 * Each device keeps its own state (switches, energy, password, schedule, clock, joined network),
 * answers the RDT frames (RDTAPIs) and IO controls (AVAPIs) the app sends, and prints one line per
 * command it handles to System.out: "[device UID] what it did".
 *
 * RDT frame: "IOTC", length (stage + operation + body, low 8 bits), stage, operation (2 bytes,
 * little-endian), body, "GC". Answers use stage 3 for the class code (operation 2), stage 5 else.
 * Passive body (operation 1): PID (2, little-endian), ACK, data length (2, little-endian), data;
 * PID 3 (or 0xFFFF) carries the STT text commands (":aaX..\n" asked, "$aaX...\r" answered), PID
 * 0x10 the outlet's clock and schedule ('T', 'Q', 'W'; see Outlet_Abocom).
 */
package com.tutk.IOTC;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInDevice {
	public static final String DEFAULT_FILE = "stubs/devices.properties";

	public static final int STT_PID = 3;
	public static final int ABOCOM_PID = 0x10;
	public static final int SCHEDULE_RECORD_SIZE = 37;

	/** Mains voltage in V and the load plugged into an outlet (switch 0) in W. */
	static final double VOLTAGE = 110.0;
	static final double LOAD_WATT = 100.0;
	static final String FIRMWARE_VERSION = "V1.00.0001";

	private static Map<String, StandInDevice> sDevices = null;	// file order; null until loaded
	private static List<String> sWifi = new ArrayList<String>();

	final String uid;
	final int classCode;
	final String productName;
	final String ip;
	final int port;

	String password;
	final boolean[] switches;
	private double energyWh = 0;
	private long energyTick = System.currentTimeMillis();
	final List<byte[]> schedule = new ArrayList<byte[]>();
	long clockOffsetMs = 0;
	String joinedWifi;

	StandInDevice(String uid, int classCode, String productName, String password, int index) {
		this.uid = uid;
		this.classCode = classCode;
		this.productName = productName;
		this.password = password;
		this.ip = "192.168.1." + (101 + index);
		this.port = 10001 + index;
		this.switches = new boolean[(classCode == 249 || classCode == 255) ? 4 : 1];
		this.joinedWifi = sWifi.isEmpty() ? null : sWifi.get(0);
	}

	// ---- configuration ----

	static synchronized StandInDevice find(String uid) {
		load();
		return sDevices.get(uid);
	}

	static synchronized List<StandInDevice> all() {
		load();
		return new ArrayList<StandInDevice>(sDevices.values());
	}

	/**
	 * Forgets every device and its state, so the next use reads the file (and iotc.devices)
	 * again. For tests that need devices as configured.
	 */
	public static synchronized void reset() {
		sDevices = null;
	}

	private static void load() {
		if (sDevices != null)
			return;
		sDevices = new LinkedHashMap<String, StandInDevice>();
		sWifi = new ArrayList<String>();
		String path = System.getProperty("iotc.devices", DEFAULT_FILE);
		File file = new File(path);
		if (!file.isAbsolute())
			file = new File(System.getProperty("user.dir"), path).getAbsoluteFile();
		List<String[]> deviceLines = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.isEmpty() || line.startsWith("#") || line.startsWith("!") || eq < 0)
					continue;
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				if (key.equalsIgnoreCase("wifi")) {
					for (String ssid : value.split(","))
						if (!ssid.trim().isEmpty())
							sWifi.add(ssid.trim());
				} else {
					deviceLines.add(new String[] { key, value });
				}
			}
		} catch (IOException e) {
			System.out.println("[stand-in] cannot read " + file + ": " + e.getMessage() + " (no devices)");
		}
		for (String[] entry : deviceLines) {
			// class code, product name (may hold commas), password
			String value = entry[1];
			int first = value.indexOf(','), last = value.lastIndexOf(',');
			if (!entry[0].matches("[A-Za-z0-9]{20}") || first < 0 || last <= first) {
				System.out.println("[stand-in] ignored line: " + entry[0] + " = " + value);
				continue;
			}
			try {
				int classCode = Integer.decode(value.substring(0, first).trim());
				String name = value.substring(first + 1, last).trim();
				String pwd = value.substring(last + 1).trim();
				sDevices.put(entry[0], new StandInDevice(entry[0], classCode, name, pwd, sDevices.size()));
			} catch (NumberFormatException e) {
				System.out.println("[stand-in] ignored line: " + entry[0] + " = " + value);
			}
		}
		System.out.println("[stand-in] " + sDevices.size() + " device(s), " + sWifi.size() + " network(s) from " + file);
	}

	void log(String what) {
		System.out.println("[device " + uid + "] " + what);
	}

	synchronized boolean checkPassword(String pwd) {
		return password.equals(pwd);
	}

	// ---- RDT frames ----

	/** Handles one frame the app wrote; returns the frame to write back, or null. */
	synchronized byte[] onRdtFrame(byte[] buf, int len) {
		if (len < 10 || buf[0] != 'I' || buf[1] != 'O' || buf[2] != 'T' || buf[3] != 'C') {
			log("ignored " + len + " bytes that are no frame");
			return null;
		}
		int operation = (buf[6] & 0xFF) | ((buf[7] & 0xFF) << 8);
		// body: from 8 up to the 2-byte end marker
		byte[] body = Arrays.copyOfRange(buf, 8, len - 2);
		switch (operation) {
			case 1:
				return onPassive(body);
			case 2:
				log("class code " + classCode);
				return frame(2, 3, new byte[] { (byte) classCode, (byte) (classCode >> 8) });
			case 3: {
				log("product name \"" + productName + "\"");
				byte[] name = productName.getBytes(StandardCharsets.UTF_8);
				return frame(3, 5, Arrays.copyOf(name, Math.min(name.length, 252)));
			}
			case 4:
				log(switches.length + " switch(es)");
				return frame(4, 5, new byte[] { (byte) switches.length });
			case 5: {
				int index = body.length > 0 ? body[0] : 0;
				boolean on = body.length > 1 && body[1] != 0;
				if (index >= 0 && index < switches.length) {
					setSwitch(index, on);
					log("switch " + index + (on ? " on" : " off"));
				} else {
					log("switch " + index + ": no such switch");
				}
				boolean state = index >= 0 && index < switches.length && switches[index];
				return frame(5, 5, new byte[] { (byte) index, (byte) (state ? 1 : 0) });
			}
			case 6: {
				byte[] answer = new byte[1 + switches.length];
				answer[0] = (byte) switches.length;
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < switches.length; i++) {
					answer[1 + i] = (byte) (switches[i] ? 1 : 0);
					text.append(switches[i] ? " on" : " off");
				}
				log("switch status:" + text);
				return frame(6, 5, answer);
			}
			case 7: {
				boolean ok = password.equals(cString(body, 0, 32));
				log(ok ? "authentication ok" : "authentication failed: wrong password");
				return frame(7, 5, new byte[] { (byte) (ok ? 1 : 0) });
			}
			case 8: {
				boolean ok = password.equals(cString(body, 0, 32));
				if (ok) {
					password = cString(body, 32, 32);
					log("password changed");
				} else {
					log("password not changed: wrong old password");
				}
				return frame(8, 5, new byte[] { (byte) (ok ? 1 : 0) });
			}
			case 9: {
				byte sn = body.length > 0 ? body[0] : 0;
				String message = body.length > 1 ? new String(body, 1, body.length - 1, StandardCharsets.UTF_8) : "";
				log("chat #" + sn + ": " + message);
				// answered with the same number and text
				return frame(9, 5, body.length > 0 ? body : new byte[] { 0 });
			}
			default:
				log("ignored operation " + operation);
				return null;
		}
	}

	private byte[] onPassive(byte[] body) {
		if (body.length < 5) {
			log("ignored short passive frame");
			return null;
		}
		int pid = (body[0] & 0xFF) | ((body[1] & 0xFF) << 8);
		int dataLen = Math.min((body[3] & 0xFF) | ((body[4] & 0xFF) << 8), body.length - 5);
		byte[] data = Arrays.copyOfRange(body, 5, 5 + dataLen);
		byte[] answer;
		if (pid == STT_PID || pid == 0xFFFF) {
			String text = onSttCommand(new String(data, StandardCharsets.US_ASCII));
			answer = text == null ? null : text.getBytes(StandardCharsets.US_ASCII);
		} else if (pid == ABOCOM_PID) {
			answer = onAbocomCommand(data);
		} else {
			log("ignored passive frame with PID " + pid);
			return null;
		}
		if (answer == null)
			return null;
		byte[] reply = new byte[5 + answer.length];
		reply[0] = (byte) pid;
		reply[1] = (byte) (pid >> 8);
		reply[2] = 1;
		reply[3] = (byte) answer.length;
		reply[4] = (byte) (answer.length >> 8);
		System.arraycopy(answer, 0, reply, 5, answer.length);
		return frame(1, 5, reply);
	}

	/** One STT command ":aaX..\n"; returns the "$aaX...\r" answer, or null. */
	private String onSttCommand(String command) {
		int addr;
		try {
			addr = Integer.parseInt(command.substring(1, 3));
		} catch (RuntimeException e) {
			addr = -1;
		}
		if (command.length() < 4 || command.charAt(0) != ':' || addr < 0) {
			log("ignored STT text " + command.trim());
			return null;
		}
		char letter = command.charAt(3);
		String args = command.substring(4).trim();
		int channel = 0;
		if (args.length() >= 2 && Character.isDigit(args.charAt(0)) && Character.isDigit(args.charAt(1)))
			channel = Integer.parseInt(args.substring(0, 2));
		String head = String.format("$%02d%c", addr, letter);
		String reading = String.format("$%02d%c%02d ", addr, letter, channel);
		updateEnergy();
		boolean on = switches[0];
		double watt = on ? LOAD_WATT : 0;
		switch (letter) {
			case 'M':
				log("firmware version " + FIRMWARE_VERSION);
				return head + FIRMWARE_VERSION + "\r";
			case 'S':
				log("on/off query: " + (on ? "on" : "off"));
				return head + (on ? '0' : '1') + "\r";	// '0' is on
			case 'Y': {
				boolean turnOn = args.startsWith("0");
				setSwitch(0, turnOn);
				log("switch 0 " + (turnOn ? "on" : "off"));
				return head + (turnOn ? '0' : '1') + "\r";
			}
			case 'E':
				log(String.format("energy %.3f kWh", energyWh / 1000));
				return reading + (long) energyWh + "\r";	// Wh
			case 'V':
				log(String.format("voltage %.1f V", VOLTAGE));
				return reading + Math.round(VOLTAGE * 1000) + "\r";	// mV
			case 'I':
				log(String.format("current %.1f mA", watt / VOLTAGE * 1000));
				return reading + Math.round(watt / VOLTAGE * 10000) + "\r";	// 0.1 mA
			case 'W':
				log(String.format("power %.2f W", watt));
				return reading + Math.round(watt * 100) + "\r";	// 0.01 W
			case 'P':
				log("power factor " + (on ? "1.000" : "0"));
				return reading + (on ? "+1000" : "+0") + "\r";	// 0.001
			case 'R':
				energyWh = 0;
				log("energy reset");
				return String.format("$%02dR%02d\r", addr, channel);
			default:
				log("ignored STT command " + letter);
				return null;
		}
	}

	/** One clock or schedule command of the outlet; returns the answer, or null. */
	private byte[] onAbocomCommand(byte[] data) {
		if (data.length == 0) {
			log("ignored empty outlet command");
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmyyyy");
		switch (data[0]) {
			case 'T': {
				String time = new String(data, 1, data.length - 1, StandardCharsets.US_ASCII);
				try {
					format.setLenient(false);
					clockOffsetMs = format.parse(time).getTime() - System.currentTimeMillis();
					log("clock set to " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(clock()));
				} catch (ParseException e) {
					log("clock not set: bad time " + time);
				}
				return ("T" + format.format(clock())).getBytes(StandardCharsets.US_ASCII);
			}
			case 'Q':
				log("schedule query: " + describeSchedule());
				return scheduleAnswer('Q');
			case 'W': {
				int count = data.length > 1 ? data[1] & 0xFF : 0;
				count = Math.min(count, (data.length - 2) / SCHEDULE_RECORD_SIZE);
				schedule.clear();
				for (int i = 0; i < count; i++) {
					int from = 2 + i * SCHEDULE_RECORD_SIZE;
					schedule.add(Arrays.copyOfRange(data, from, from + SCHEDULE_RECORD_SIZE));
				}
				log("schedule set: " + describeSchedule());
				return scheduleAnswer('W');
			}
			default:
				log("ignored outlet command " + (char) data[0]);
				return null;
		}
	}

	private byte[] scheduleAnswer(char letter) {
		byte[] answer = new byte[2 + schedule.size() * SCHEDULE_RECORD_SIZE];
		answer[0] = (byte) letter;
		answer[1] = (byte) schedule.size();
		for (int i = 0; i < schedule.size(); i++)
			System.arraycopy(schedule.get(i), 0, answer, 2 + i * SCHEDULE_RECORD_SIZE, SCHEDULE_RECORD_SIZE);
		return answer;
	}

	/** "2 timer(s) [07:30 on days 1|3 "Lamp", ...]" */
	private String describeSchedule() {
		StringBuilder text = new StringBuilder(schedule.size() + " timer(s)");
		String sep = " [";
		for (byte[] record : schedule) {
			StringBuilder days = new StringBuilder();
			for (int d = 0; d < 7; d++)
				if ((record[3] & (1 << d)) != 0)
					days.append(days.length() > 0 ? "|" : "").append(d);
			text.append(sep).append(String.format("%02d:%02d %s days %s \"%s\"%s", record[1], record[2],
					record[4] != 0 ? "on" : "off", days, cString(record, 5, 32), record[0] != 0 ? "" : " disabled"));
			sep = ", ";
		}
		return schedule.isEmpty() ? text.toString() : text.append("]").toString();
	}

	private Date clock() {
		return new Date(System.currentTimeMillis() + clockOffsetMs);
	}

	private void setSwitch(int index, boolean on) {
		updateEnergy();
		switches[index] = on;
	}

	/** Adds the energy used since the last update; the load draws only while switch 0 is on. */
	private void updateEnergy() {
		long now = System.currentTimeMillis();
		if (switches[0])
			energyWh += LOAD_WATT * (now - energyTick) / 3600000.0;
		energyTick = now;
	}

	// ---- IO controls ----

	/** Handles one IO control the app sent; returns the IO control to answer with, or null. */
	synchronized AVAPIs.IOCtrl onIOCtrl(int type, byte[] data) {
		switch (type) {
			case 832: {
				// count (4, little-endian), then per network: ssid[32], mode, enctype, signal, status
				int size = AVIOCTRLDEFs.SWifiAp.getTotalSize();
				byte[] answer = new byte[4 + sWifi.size() * size];
				answer[0] = (byte) sWifi.size();
				for (int i = 0; i < sWifi.size(); i++) {
					int at = 4 + i * size;
					byte[] ssid = sWifi.get(i).getBytes(StandardCharsets.UTF_8);
					System.arraycopy(ssid, 0, answer, at, Math.min(ssid.length, 32));
					answer[at + 32] = 1;	// mode: infrastructure
					answer[at + 33] = 4;	// enctype: WPA with AES
					answer[at + 34] = (byte) Math.max(10, 90 - 15 * i);	// signal, %
					answer[at + 35] = (byte) (sWifi.get(i).equals(joinedWifi) ? 1 : 0);
				}
				log("wifi list: " + sWifi.size() + " network(s), joined " + joinedWifi);
				return new AVAPIs.IOCtrl(833, answer);
			}
			case 834: {
				String ssid = cString(data, 0, 32);
				int result = 0;
				if (sWifi.contains(ssid)) {
					joinedWifi = ssid;
					log("joined wifi " + ssid);
				} else {
					result = -1;
					log("wifi " + ssid + " not found, stays on " + joinedWifi);
				}
				return new AVAPIs.IOCtrl(835, new byte[] { (byte) result, (byte) (result >> 8), (byte) (result >> 16), (byte) (result >> 24) });
			}
			default:
				log("ignored IO control " + type);
				return null;
		}
	}

	// ---- helpers ----

	/** Builds a frame the way the app's parser reads it. */
	static byte[] frame(int operation, int stage, byte[] body) {
		byte[] frame = new byte[10 + body.length];
		frame[0] = 'I';
		frame[1] = 'O';
		frame[2] = 'T';
		frame[3] = 'C';
		frame[4] = (byte) (body.length + 3);
		frame[5] = (byte) stage;
		frame[6] = (byte) operation;
		frame[7] = (byte) (operation >> 8);
		System.arraycopy(body, 0, frame, 8, body.length);
		frame[8 + body.length] = 'G';
		frame[9 + body.length] = 'C';
		return frame;
	}

	/** The text in buf[from, from + max) up to the first zero byte (UTF-8). */
	static String cString(byte[] buf, int from, int max) {
		int end = from;
		while (end < buf.length && end < from + max && buf[end] != 0)
			end++;
		return from >= end ? "" : new String(buf, from, end - from, StandardCharsets.UTF_8);
	}
}
