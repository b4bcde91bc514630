/*
 * Launches the app with saved devices and checks the device list's rows and icons, the cap on
 * loaded devices, and a device's connection when its connect is held past its timeout or its
 * session is closed under an open channel.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.SmartDevBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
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
		// Nine devices, one over the cap; each id is 13 letters plus 7 zero-padded digits, 20
		// characters, as UNKNOWNDEVICE0000008 for i = 8.
		for (int i = 0; i < 9; i++)
			saveDevice(String.format("UNKNOWNDEVICE%07d", i), 255, "Strip", "Strip " + i, "pwd");

		startApp();

		assertEquals(8, Activity_main_frame.mDeviceList.size());
	}

	@Test
	public void aConnectThatOutlastsItsTimeoutStillOpensTheChannel() throws InterruptedException {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		startApp();
		SmartDevBase dev = Activity_main_frame.mDevList.get(OUTLET);
		dev.disconnect();

		// The stand-in holds the connect while 2 s pass on the app's clock, twice its timeout.
		synchronized (IOTCAPIs.class) {
			dev.connect(1000);
			Thread.sleep(300);
			ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
		}
		waitUntil("connected", () -> dev.mConnStatus == DevConnStatus.DevConnected);
	}

	@Test
	public void readErrorsAreRetriedOnlyAsOftenAsTimedOutReads() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		startApp();
		SmartDevBase dev = Activity_main_frame.mDevList.get(OUTLET);

		// The session ends under the open channel, so every read now fails.
		IOTCAPIs.IOTC_Session_Close(dev.mIotcHACtrl.mConnectDict.get(OUTLET).nSessionID);
		ShadowLog.clear();
		idle(2000);

		long errors = ShadowLog.getLogsForTag("Read_Worker").stream().filter(log -> log.msg.contains("RDT_Read errcode")).count();
		// At most two errors in the 2000 ms given to idle, about one failed read per second.
		assertTrue(errors + " read errors in 2 s", errors <= 2);
	}
}
