/*
 * Robolectric tests for the power strip screen (view_device_smart_plug_b_link), reached by tapping
 * a strip's row for class 255 or 249. The images helper reads the four channel images in CHANNELS
 * order and returns the drawable each was created from. An expected list such as ON, OFF, ON, OFF
 * therefore means channels 1 to 4, while DeviceState numbers the same channels 0 to 3. Each test
 * saves the strip, starts the app, and either opens the screen with openStrip or checks the
 * started intent or toast directly.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.IOTC.DeviceState;
import com.tutk.IOTC.StandInDevice;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 8: the power strip screen (class 249/255), opened from the device list. */
public class PowerStripScreenTest extends AppTestBase {
	/**
	 * Position i here is DeviceState channel i, so the order must match the strip's channel
	 * numbering.
	 */
	private static final int[] CHANNELS = { R.id.img_channel_1, R.id.img_channel_2, R.id.img_channel_3, R.id.img_channel_4 };
	private static final int ON = R.drawable.switch_on;
	private static final int OFF = R.drawable.switch_off;

	@Test
	public void stripScreenShowsAndSwitchesTheDeviceChannels() {
		saveDevice(STRIP, 255, "Smart Power Strip", "Desk", STRIP_PWD);
		Activity_main_frame frame = startApp();
		// The channels are set before the screen opens, so its first query reports channels 0 and
		// 2 as on.
		DeviceState.setOn(STRIP, 0, true);
		DeviceState.setOn(STRIP, 2, true);

		view_device_smart_plug_b_link screen = openStrip(frame);
		waitUntil("device's switches shown", () -> images(screen).equals(List.of(ON, OFF, ON, OFF)));

		// A tap asks for the opposite of what the device reported.
		screen.findViewById(R.id.img_channel_3).performClick();
		// The img_channel_3 view is DeviceState channel 2; only that channel changes, and the
		// other three images stay as they were.
		waitUntil("channel 3 off", () -> !DeviceState.isOn(STRIP, 2) && images(screen).equals(List.of(ON, OFF, OFF, OFF)));
		screen.findViewById(R.id.img_channel_2).performClick();
		waitUntil("channel 2 on", () -> DeviceState.isOn(STRIP, 1) && images(screen).equals(List.of(ON, ON, OFF, OFF)));
		// Channels that were not tapped keep the values set at the device.
		assertTrue(DeviceState.isOn(STRIP, 0));
		assertFalse(DeviceState.isOn(STRIP, 3));
	}

	@Test
	public void chatButtonSendsTheTypedMessageToTheStrip() {
		saveDevice(STRIP, 255, "Smart Power Strip", "Desk", STRIP_PWD);
		Activity_main_frame frame = startApp();
		view_device_smart_plug_b_link screen = openStrip(frame);
		// Capture starts after the screen is open, so the awaited line can only come from the chat
		// button.
		ByteArrayOutputStream printed = capturePrinted();

		((EditText) screen.findViewById(R.id.edt_chat_message)).setText("Lamp check");
		screen.findViewById(R.id.btn_chat_message).performClick();

		waitUntil("device got the message", () -> printed(printed).contains("[device " + STRIP + "] chat #0: Lamp check"));
	}

	@Test
	public void class249StripOpensTheStripScreen() throws IOException {
		// useDevices makes a class-249 device known for this test. The test checks only the intent
		// that was started, not the screen itself.
		useDevices("STRIP249STANDIN00003 = 249, Old Power Strip, pwd249");
		saveDevice("STRIP249STANDIN00003", 249, "Old Power Strip", "Hall", "pwd249");
		Activity_main_frame frame = startApp();

		row(frame).findViewById(R.id.itemBody).performClick();

		Intent started = shadowOf(frame).getNextStartedActivity();
		assertEquals(view_device_smart_plug_b_link.class.getName(), started.getComponent().getClassName());
		assertEquals("STRIP249STANDIN00003", started.getStringExtra("dev_uid"));
	}

	@Test
	public void stripNotConnectedIsNotReady() {
		// This UID belongs to no known device, so the strip never connects and a tap on its row
		// gives the not-ready toast.
		saveDevice("UNKNOWNSTRIP00000009", 255, "Smart Power Strip", "Gone", STRIP_PWD);
		Activity_main_frame frame = startApp();

		row(frame).findViewById(R.id.itemBody).performClick();

		assertEquals("NOT ready!", lastToast());
		assertNull(shadowOf(frame).getNextStartedActivity());
	}

	private static view_device_smart_plug_b_link openStrip(Activity_main_frame frame) {
		row(frame).findViewById(R.id.itemBody).performClick();
		// startNext returns the activity that the row tap started.
		return (view_device_smart_plug_b_link) startNext(frame);
	}

	private static View row(Activity_main_frame frame) {
		ListView list = (ListView) frame.findViewById(R.id.lstDevicesList);
		waitUntil("device row", () -> list.getChildCount() == 1);
		return list.getChildAt(0);
	}

	private static List<Integer> images(view_device_smart_plug_b_link screen) {
		List<Integer> images = new ArrayList<Integer>();
		for (int id : CHANNELS)
			images.add(background(screen.findViewById(id)));
		return images;
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}
}
