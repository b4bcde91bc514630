/*
 * Drives the outlet's Wi-Fi screen, opened from its advanced settings, against the device's Wi-Fi
 * IO controls: 832 asks for the networks, 833 lists them and 834 joins one. The tests check the
 * listed names, signals and check mark, joining through the password dialog, cancelling,
 * refreshing after an outside change, a list reply handed over off the main thread, and the
 * searching dialog when the device is not connected. openWifi keeps each screen's controller in
 * screen so that destroyWifiScreen can tear it down after the test.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.DeviceState;
import com.tutk.smarthome.dev.DevConnStatus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 13: Wi-Fi settings of an outlet. */
public class WifiSettingTest extends AppTestBase {
	/**
	 * Expected in this order; the device gives signal max(10, 90 - 15 * i), so 90, 75 and 60 for
	 * indexes 0 to 2.
	 */
	private static final List<String> NETWORKS = List.of("HomeNet", "Office-5G", "Guest");
	private ActivityController<Activity_WiFi_Setting> screen;

	@Test
	public void listsTheNetworksAndJoinsThePickedOne() {
		Activity_WiFi_Setting wifi = openWifi(start());
		waitUntil("three networks", () -> list(wifi).getChildCount() == 3);
		assertEquals(NETWORKS, column(wifi, R.id.txt_wifi_name));
		assertEquals(List.of("90", "75", "60"), column(wifi, R.id.txt_wifi_strength));
		// A record with status 1 marks the joined network, so exactly one row should carry the
		// check mark.
		assertEquals(List.of(DeviceState.joinedWifi(OUTLET)), checkedNetworks(wifi));

		// Index 1 is Office-5G; the text set in the dialog's EditText is the password sent with
		// it.
		AlertDialog dlg = pick(wifi, 1);
		((EditText) shadowOf(dlg).getView()).setText("office-secret");
		// OK sends the 834 join request and closes the screen; the device switches only because
		// Office-5G is one of its networks.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(200);
		assertTrue(wifi.isFinishing());
		waitUntil("device joined Office-5G", () -> "Office-5G".equals(DeviceState.joinedWifi(OUTLET)));
	}

	@Test
	public void cancelKeepsTheNetworkAndRefreshShowsTheOneJoinedMeanwhile() {
		Activity_WiFi_Setting wifi = openWifi(start());
		waitUntil("HomeNet checked", () -> checkedNetworks(wifi).equals(List.of("HomeNet")));

		// Cancelling the dialog for Guest, index 2, must leave the screen open and the device on
		// HomeNet.
		pick(wifi, 2).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(500);
		assertFalse(wifi.isFinishing());
		assertEquals("HomeNet", DeviceState.joinedWifi(OUTLET));

		// Meanwhile another client moves the device to Guest.
		((Outlet_Abocom) Activity_main_frame.mDevList.get(OUTLET)).sendIOCtrlToChannel(9, 834,
				SMsgAVIoctrlSetWifiReq.parseContent("Guest".getBytes(), "guest-secret".getBytes(), (byte) 1, (byte) 4));
		// The 834 payload is 76 bytes: Guest at 0, its password at 32, mode 1 at 64 and enctype 4
		// at 65. After the refresh tap asks for the list again, only the check mark should move
		// while the names keep their order.
		waitUntil("device on Guest", () -> "Guest".equals(DeviceState.joinedWifi(OUTLET)));
		wifi.findViewById(R.id.titlebar_refresh).performClick();
		waitUntil("Guest checked", () -> checkedNetworks(wifi).equals(List.of("Guest")));
		assertEquals(NETWORKS, column(wifi, R.id.txt_wifi_name));
	}

	@Test
	public void aListReplyOnTheDeviceThreadChangesTheListOnTheMainThread() throws InterruptedException {
		Activity_WiFi_Setting wifi = openWifi(start());
		waitUntil("three networks", () -> list(wifi).getChildCount() == 3);

		// One network, as the device's reply thread hands it over.
		byte[] reply = new byte[4 + SWifiAp.getTotalSize()];
		// Count 1 as a little-endian int in bytes 0 to 3; the one 36-byte record holds Cafe and
		// zeros, so its mode, signal and status are 0.
		reply[0] = 1;
		System.arraycopy("Cafe".getBytes(), 0, reply, 4, 4);
		Outlet_Abocom outlet = (Outlet_Abocom) Activity_main_frame.mDevList.get(OUTLET);
		Thread device = new Thread(() -> wifi.didReceiveIOCtrlWithType(9, 833, reply, outlet));
		device.start();
		device.join();
		// The adapter still holds the old three rows after join, because the change waits on the
		// main looper, which runs only in the idle call below.
		assertEquals(3, list(wifi).getAdapter().getCount());

		idle(100);
		assertEquals(List.of("Cafe"), column(wifi, R.id.txt_wifi_name));
	}

	@Test
	public void notConnectedAsksNothingAndStopsSearchingAfter15s() {
		// This password is not the one the device accepts here, so the connect ends in
		// DevConntPwdError.
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", "admin251");
		Activity_main_frame frame = startApp();
		waitUntil("password error", () -> Activity_main_frame.mDevList.get(OUTLET).mConnStatus == DevConnStatus.DevConntPwdError);
		Activity_WiFi_Setting wifi = openWifi(AdvancedSettingTest.openAdvanced(frame));
		Dialog searching = ShadowDialog.getLatestDialog();
		assertTrue(searching.isShowing());

		// Moves the main looper 15 s ahead, the point after which the searching dialog must be
		// gone with no network listed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		idle(500);
		assertFalse(searching.isShowing());
		assertEquals(0, list(wifi).getChildCount());
	}

	private Activity_Advanced_Setting start() {
		// Saves the outlet's own password, unlike the not-connected test, so the device connects.
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		return AdvancedSettingTest.openAdvanced(startApp());
	}

	private Activity_WiFi_Setting openWifi(Activity_Advanced_Setting advanced) {
		advanced.findViewById(R.id.btnWiFi_Setting_Advanced_Setting).performClick();
		// Builds the Wi-Fi screen from the intent the advanced screen started and runs it through
		// create, start and resume.
		screen = Robolectric.buildActivity(Activity_WiFi_Setting.class, shadowOf(advanced).getNextStartedActivity()).setup();
		return screen.get();
	}

	/** The network list is static and only onDestroy clears it. */
	@After
	public void destroyWifiScreen() {
		// screen is still null when a test fails before opening the Wi-Fi screen.
		if (screen != null)
			screen.pause().stop().destroy();
	}

	/** Taps a network; returns the password dialog it opens. */
	private static AlertDialog pick(Activity_WiFi_Setting wifi, int position) {
		ListView list = list(wifi);
		// The position doubles as the row id; getChildAt reaches only rows already laid out.
		list.performItemClick(list.getChildAt(position), position, position);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WiFi Password:", String.valueOf(shadowOf(dlg).getTitle()));
		return dlg;
	}

	private static ListView list(Activity_WiFi_Setting wifi) {
		return (ListView) wifi.findViewById(R.id.activity_wifi_setting_layout_DevicesList);
	}

	/** One text per row; the name's zero padding (32 bytes) is not shown. */
	private static List<String> column(Activity_WiFi_Setting wifi, int id) {
		List<String> texts = new ArrayList<String>();
		ListView list = list(wifi);
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString().replace("\0", ""));
		return texts;
	}

	/** The networks whose row shows the check mark. */
	private static List<String> checkedNetworks(Activity_WiFi_Setting wifi) {
		List<String> names = column(wifi, R.id.txt_wifi_name);
		List<String> checked = new ArrayList<String>();
		ListView list = list(wifi);
		for (int i = 0; i < list.getChildCount(); i++) {
			View mark = list.getChildAt(i).findViewById(R.id.imageView_wifi_status);
			// A row counts only when its mark is visible and drawn from list_checkmark;
			// names.get(i) pairs with it through the same child index.
			if (mark.getVisibility() == View.VISIBLE && mark.getBackground() != null
					&& shadowOf(mark.getBackground()).getCreatedFromResId() == R.drawable.list_checkmark)
				checked.add(names.get(i));
		}
		return checked;
	}
}
