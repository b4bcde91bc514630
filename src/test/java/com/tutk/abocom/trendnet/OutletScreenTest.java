/*
 * Robolectric tests for the outlet's detail screen and for the device-list row that opens it, with
 * the outlet's switch state read and set through DeviceState. Most tests build on two helpers.
 * startWithOutlet saves the outlet, starts the app and waits until the row shows a status icon.
 * openOutletScreen then taps the row body, takes the started activity and waits for the first
 * power reading. The remaining tests reach the Outlet_Abocom object in
 * Activity_main_frame.mDevList directly to check reply routing and the frame size limit. One test
 * captures printed output to see that querying stops once the screen is destroyed.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.DeviceState;
import com.tutk.smarthome.dev.DevConnStatus;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Job 7: the outlet screen (class 250), opened from the device list. */
public class OutletScreenTest extends AppTestBase {

	@Test
	public void outletScreenShowsReadingsAndSwitchesTheOutlet() {
		// openOutletScreen returns only after the power field has text, so every reading field
		// below is already filled when it is checked.
		view_device_abocom_outlet screen = openOutletScreen();
		ImageView outlet = (ImageView) screen.findViewById(R.id.view_device_abocom_outlet_0_imageView);

		// The stand-in outlet starts off at 110 V mains, so nothing is drawn.
		assertEquals(R.drawable.light_blue_online, background(outlet));
		assertEquals("V1.00.0001", text(screen, R.id.view_device_abocom_outlet_edit_txtModel_Version));
		assertEquals("0.0Kwh", text(screen, R.id.view_device_abocom_outlet_edit_txtEnergy));
		assertEquals("0.0 mA", text(screen, R.id.view_device_abocom_outlet_edit_txtCurrent));
		assertEquals("110.0 V", text(screen, R.id.view_device_abocom_outlet_edit_txtVoltage));
		assertEquals("0.0 W", text(screen, R.id.view_device_abocom_outlet_edit_txtPower));

		// The test waits on the device's state first and on the image second, because the two
		// change at different times after the tap.
		outlet.performClick();
		waitUntil("outlet switched on", () -> DeviceState.isOn(OUTLET, 0));
		waitUntil("on image", () -> background(outlet) == R.drawable.light_red_disconnect);
	}

	@Test
	public void readingsFollowTheOutletSwitchedAtTheDevice() {
		view_device_abocom_outlet screen = openOutletScreen();

		// The outlet is switched at the device, not on screen, so the fields only change on the
		// screen's next round of queries; that is why both values are awaited together rather than
		// asserted at once.
		DeviceState.setOn(OUTLET, 0, true);

		// Its 100 W load draws 100 W / 110 V = 909.1 mA.
		waitUntil("readings of the loaded outlet", () -> text(screen, R.id.view_device_abocom_outlet_edit_txtPower).equals("100.0 W")
				&& text(screen, R.id.view_device_abocom_outlet_edit_txtCurrent).equals("909.1 mA"));
		// Once the 100 W reading is shown, the switch image has been updated from the same round
		// of replies.
		assertEquals(R.drawable.light_red_disconnect, background(screen.findViewById(R.id.view_device_abocom_outlet_0_imageView)));
	}

	@Test
	public void aTappedOutletStaysAsSetWhileTheReadingsGoOn() {
		view_device_abocom_outlet screen = openOutletScreen();
		TextView power = (TextView) screen.findViewById(R.id.view_device_abocom_outlet_edit_txtPower);

		screen.findViewById(R.id.view_device_abocom_outlet_0_imageView).performClick();
		waitUntil("reading of the switched outlet", () -> power.getText().toString().equals("100.0 W"));
		// Clearing the field leaves a marker: any text that reappears was written by a later round
		// of readings, so the asserts below check the state after at least one more query.
		power.setText("");
		waitUntil("next round of readings", () -> power.getText().length() > 0);

		assertTrue("outlet switched itself back", DeviceState.isOn(OUTLET, 0));
		assertEquals("100.0 W", power.getText().toString());
	}

	@Test
	public void statusIconOfAConnectedOutletOpensItsScreen() {
		Activity_main_frame frame = startWithOutlet();

		// On a connected row, the status icon opens the same screen as the row body; the outlet's
		// UID travels in the "dev_uid" extra.
		row(frame).findViewById(R.id.list_refresh).performClick();

		Intent started = shadowOf(frame).getNextStartedActivity();
		assertEquals(view_device_abocom_outlet.class.getName(), started.getComponent().getClassName());
		assertEquals(OUTLET, started.getStringExtra("dev_uid"));
	}

	@Test
	public void outletNotConnectedIsNotReady() {
		// The wrong password makes the connection end in DevConntPwdError instead of DevConnected.
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", "wrong");
		Activity_main_frame frame = startApp();
		waitUntil("password rejected", () -> Activity_main_frame.mDevList.get(OUTLET).mConnStatus == DevConnStatus.DevConntPwdError);

		row(frame).findViewById(R.id.itemBody).performClick();
		assertEquals("NOT ready!", lastToast());
		// The reset makes sure the second assertion can only pass on a toast raised by the
		// status-icon tap.
		ShadowToast.reset();
		row(frame).findViewById(R.id.list_refresh).performClick();
		assertEquals("NOT ready!", lastToast());
		// Neither tap started an activity.
		assertNull(shadowOf(frame).getNextStartedActivity());
	}

	@Test
	public void aClosedOutletScreenStopsQueryingTheOutlet() {
		startWithOutlet();
		ActivityController<view_device_abocom_outlet> screen = open(view_device_abocom_outlet.class, OUTLET);
		waitUntil("readings shown", () -> text(screen.get(), R.id.view_device_abocom_outlet_edit_txtPower).length() > 0);
		// Capture starts only after the first readings, so it holds nothing from the screen's
		// start-up.
		ByteArrayOutputStream printed = capturePrinted();

		// Closed while the device list stays in the background.
		screen.pause().stop().destroy();
		// The first 1500 ms let any query already in flight finish printing. settled marks that
		// length, and the next 3000 ms must add nothing past it.
		idle(1500);
		int settled = printed(printed).length();
		idle(3000);
		assertEquals("", printed(printed).substring(settled));
	}

	@Test
	public void readingRepliesCarryTheirAddressAndChannel() {
		startWithOutlet();
		Outlet_Abocom outlet = (Outlet_Abocom) Activity_main_frame.mDevList.get(OUTLET);
		List<String> replies = new ArrayList<String>();
		// Only the E and R callbacks record anything, and they record the raw addr and channel
		// bytes, so the list shows whether each reply carries back the values its command was sent
		// with.
		outlet.delegate_STT_PLOutlet = new Outlet_STT_PL.IRegisterSTT_PLOutletListener() {
			public void didResponse_queryDevicePasswordCompleted(String strUid, short response) { }
			public void didResponse_ChangePassword(String strUid, String strOldPassword, String strNewPassword, short response) { }
			public void didResponse_M(String strUid, byte addr, byte[] version) { }
			public void didResponse_S(String strUid, byte addr, boolean status) { }
			public void didResponse_Y(String strUid, byte addr, boolean status) { }
			public void didResponse_I(String strUid, byte addr, byte channel, float fCurrent) { }
			public void didResponse_E(String strUid, byte addr, byte channel, float fEnergy) { replies.add("E " + addr + " " + channel); }
			public void didResponse_P(String strUid, byte addr, byte channel, float fFactor) { }
			public void didResponse_R(String strUid, byte addr, byte channel) { replies.add("R " + addr + " " + channel); }
			public void didResponse_V(String strUid, byte addr, byte channel, float fVoltage) { }
			public void didResponse_W(String strUid, byte addr, byte channel, float fPowerInWatt) { }
		};

		// Different channels, 2 and 3, on the same address 7 show that each reply keeps its own
		// channel rather than a shared one.
		outlet.cmdQueryEnergy((byte) 7, (byte) 2);
		outlet.cmdResetEnergy((byte) 7, (byte) 3);
		waitUntil("two replies", () -> replies.size() == 2);
		assertEquals(List.of("E 7 2", "R 7 3"), replies);
	}

	/** A frame holds at most 1009 bytes of passive data; longer data is not sent. */
	@Test
	public void passiveDataTooLongForAFrameIsDropped() {
		startWithOutlet();
		Outlet_Abocom outlet = (Outlet_Abocom) Activity_main_frame.mDevList.get(OUTLET);

		// The buffer is 1012 bytes, three over the limit, and the call returns 0.
		assertEquals(0, outlet.mIotcHACtrl.hacmd_Passive(OUTLET, (short) 3, true, 1012, new byte[1012], 0));
	}

	/** The device list with the outlet, once its row shows the outlet's state, as a user would tap it. */
	private Activity_main_frame startWithOutlet() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_main_frame frame = startApp();
		// status_off is the image the row's status icon takes once the outlet's state is known and
		// it is off. Waiting for it ensures a tap on the row is handled as for a connected device.
		waitUntil("outlet state on its row", () -> background(row(frame).findViewById(R.id.list_refresh)) == R.drawable.status_off);
		return frame;
	}

	/** Taps the outlet's row and waits for the first readings on its screen. */
	private view_device_abocom_outlet openOutletScreen() {
		Activity_main_frame frame = startWithOutlet();
		row(frame).findViewById(R.id.itemBody).performClick();
		view_device_abocom_outlet screen = (view_device_abocom_outlet) startNext(frame);
		waitUntil("readings shown", () -> text(screen, R.id.view_device_abocom_outlet_edit_txtPower).length() > 0);
		return screen;
	}

	private static View row(Activity_main_frame frame) {
		ListView list = (ListView) frame.findViewById(R.id.lstDevicesList);
		// The list fills asynchronously, so the helper waits for exactly one child; getChildAt(0)
		// is then the outlet's row.
		waitUntil("device row", () -> list.getChildCount() == 1);
		return list.getChildAt(0);
	}

	private static int background(View view) {
		// getCreatedFromResId returns the drawable resource the background was inflated from, so
		// callers can compare it with R.drawable constants.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static String text(view_device_abocom_outlet screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
