package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

public class StartTest extends AppTestBase {

	@Test
	public void launcherShowsSavedDevicesConnected() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		saveDevice(STRIP, 255, "Smart Power Strip", "Desk", STRIP_PWD);

		Activity_main_frame frame = startApp();
		ListView list = (ListView) frame.findViewById(R.id.lstDevicesList);
		waitUntil("two rows", () -> list.getChildCount() == 2);

		// The outlet's password reply redraws the list; a strip sends none, so its row may still
		// read "Connecting..." when it connects after that redraw.
		String connected = frame.getString(R.string.connConnected);
		waitUntil("outlet shown connected", () -> visibleText(list.getChildAt(0)).contains(connected));
		List<String> text = visibleText(frame.getWindow().getDecorView());
		assertTrue(text.toString(), text.containsAll(List.of("Kitchen", OUTLET, "Desk", STRIP)));
		assertEquals(View.VISIBLE, frame.findViewById(R.id.add_device_imageView).getVisibility());
		assertEquals(View.VISIBLE, frame.findViewById(R.id.setting_imageView).getVisibility());
	}

	@Test
	public void atMostEightSavedDevicesAreLoaded() {
		for (int i = 0; i < 9; i++)
			saveDevice(String.format("UNKNOWNDEVICE%07d", i), 255, "Strip", "Strip " + i, "pwd");

		startApp();

		assertEquals(8, Activity_main_frame.mDeviceList.size());
	}
}
