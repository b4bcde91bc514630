/*
 * Starts the app with one saved outlet and checks its first device-list row: the outlet's clock is
 * reset to the phone's, its on state shows as the on icon with the connected status, and a wrong
 * stored password turns the row into the password-error status with the disabled icon.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.DeviceState;

import org.junit.Test;

/** Job 2: on start the list sets each outlet's clock, reads its on/off state and re-checks its password. */
public class ClockSyncTest extends AppTestBase {

	@Test
	public void startSetsOutletClockAndShowsItsState() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		// The device clock is set three hours behind first, so the later check proves the app
		// moved it rather than finding it already right.
		DeviceState.setClockOffsetMs(OUTLET, -3 * 3600 * 1000L);
		DeviceState.setOn(OUTLET, 0, true);

		Activity_main_frame frame = startApp();
		View row = firstRow(frame);

		// cmdSetTime sends MMddHHmm: the device's clock is the phone's, to the minute
		long offset = DeviceState.clockOffsetMs(OUTLET);
		// With no seconds sent, the device can only trail the phone within the minute; e.g. a
		// phone at 10:15:42 sets 10:15:00, an offset of -42000 ms, which passes.
		assertTrue("clock offset " + offset, offset <= 0 && offset > -60000);
		waitUntil("status icon on", () -> iconOf(row) == R.drawable.status_on);
		assertEquals(frame.getString(R.string.connConnected), ((TextView) row.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void wrongStoredPasswordShowsPasswordError() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", "not-the-password");

		Activity_main_frame frame = startApp();
		View row = firstRow(frame);
		TextView status = (TextView) row.findViewById(R.id.status);

		waitUntil("password error shown", () -> status.getText().toString().equals(frame.getString(R.string.connPwdError)));
		assertEquals(R.drawable.status_disable, iconOf(row));
	}

	private static View firstRow(Activity_main_frame frame) {
		ListView list = (ListView) frame.findViewById(R.id.lstDevicesList);
		// Only one device was saved, so the wait is for exactly one row.
		waitUntil("one row", () -> list.getChildCount() == 1);
		return list.getChildAt(0);
	}

	private static int iconOf(View row) {
		// The status icon is the refresh view's background, told apart by the drawable resource it
		// was made from.
		return shadowOf(row.findViewById(R.id.list_refresh).getBackground()).getCreatedFromResId();
	}
}
