/*
 * Drives the settings screen that the device list opens from a row's more button, against a saved
 * outlet and, in one test, a strip. It checks the fields shown, that a nickname change is saved on
 * Back and a password change after a three-second pause or at once on losing focus, each followed
 * by the saved dialog, a database write and a reconnect, and that the status button reconnects.
 * Saved values are read both from the in-memory device in Activity_main_frame.mDevList and from
 * the SmartDevBase table, so a test passes only if both agree.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.StandInDevice;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.SmartDevBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

/** Job 9: a device's settings screen, opened with its row's more button. */
public class DeviceSettingTest extends AppTestBase {

	@Test
	public void settingsShowTheDeviceAndSaveANewNicknameOnBack() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		// Capturing starts before startApp so the first session's lines are in the copy too; the
		// reconnect pattern needs that session's close line.
		ByteArrayOutputStream printed = capturePrinted();
		Activity_main_frame frame = startApp();
		Activity_Device_Setting settings = openSettings(frame, 0);

		assertEquals(OUTLET, text(settings, R.id.edtUID_Device_Setting));
		assertEquals(OUTLET_PWD, text(settings, R.id.edtPassword_Device_Setting));
		assertEquals("Kitchen", text(settings, R.id.edtNickName_Device_Setting));
		// The connect button's caption is the status, so it reads connConnected once startApp has
		// waited for the connection.
		assertEquals(settings.getString(R.string.connConnected), text(settings, R.id.btnconnect_Device_Setting));

		((EditText) settings.findViewById(R.id.edtNickName_Device_Setting)).setText("Bedroom");
		// The save is tied to the title bar's back image, so the dialog is checked straight after
		// the click.
		settings.findViewById(R.id.titlebar_back).performClick();

		assertSavedDialog(settings);
		SmartDevBase dev = Activity_main_frame.mDevList.get(OUTLET);
		// The in-memory name is polled, not asserted, because the change need not be visible right
		// after the dialog.
		waitUntil("nickname saved", () -> "Bedroom".equals(dev.mstrName));
		assertArrayEquals(new String[] { "Bedroom", OUTLET_PWD }, stored(OUTLET));
		// It reconnects: the device sees its session closed and a new one opened.
		Pattern reconnect = Pattern.compile("\\[device " + OUTLET + "\\] session \\d+ closed[\\s\\S]*\\[device " + OUTLET + "\\] session \\d+ connected");
		// A closed session and then a connected session for this UID must both appear in the
		// printed log, with any lines between them, and the in-memory status must be connected
		// again.
		waitUntil("device reconnected", () -> reconnect.matcher(printed(printed)).find() && dev.mConnStatus == DevConnStatus.DevConnected);
	}

	@Test
	public void aTypedPasswordIsSavedThreeSecondsLaterAndUsedToReconnect() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", "wrong");
		Activity_main_frame frame = startApp();
		SmartDevBase dev = Activity_main_frame.mDevList.get(OUTLET);
		// The test waits for the rejection first, so the settings screen opens already showing the
		// password error.
		waitUntil("password rejected", () -> dev.mConnStatus == DevConnStatus.DevConntPwdError);
		Activity_Device_Setting settings = openSettings(frame, 0);
		assertEquals(settings.getString(R.string.connPwdError), text(settings, R.id.btnconnect_Device_Setting));

		((EditText) settings.findViewById(R.id.edtPassword_Device_Setting)).setText(OUTLET_PWD);
		// Two seconds is inside the three-second delay, so neither the dialog nor the in-memory
		// password may have changed yet.
		idle(2000);
		assertNull("saved before 3 s", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("wrong", dev.mstrPwd);

		// From here waitUntil covers the rest of the delay, within its 20 s limit.
		waitUntil("password saved", () -> OUTLET_PWD.equals(dev.mstrPwd));
		assertSavedDialog(settings);
		assertArrayEquals(new String[] { "Kitchen", OUTLET_PWD }, stored(OUTLET));
		waitUntil("connected with the new password",
				() -> settings.getString(R.string.connConnected).equals(text(settings, R.id.btnconnect_Device_Setting)));
		assertEquals(DevConnStatus.DevConnected, dev.mConnStatus);
	}

	@Test
	public void backBeforeThePendingSaveShowsNoDialogOnTheClosedScreen() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		startApp();
		// Opened directly rather than from the list, so the controller can drive its lifecycle to
		// destroy.
		ActivityController<Activity_Device_Setting> screen = open(Activity_Device_Setting.class, OUTLET);

		((EditText) screen.get().findViewById(R.id.edtPassword_Device_Setting)).setText("admin2500");
		screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.get().isFinishing());
		// The screen is destroyed before three seconds have passed; 3500 ms of idling then lets
		// any pending save fire, and no dialog may appear for the closed screen.
		screen.pause().stop().destroy();
		idle(3500);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void leavingThePasswordFieldSavesAtOnce() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_main_frame frame = startApp();
		Activity_Device_Setting settings = openSettings(frame, 0);
		SmartDevBase dev = Activity_main_frame.mDevList.get(OUTLET);

		EditText password = (EditText) settings.findViewById(R.id.edtPassword_Device_Setting);
		// The password field gets focus first, so moving focus to the nickname field is a real
		// loss of focus.
		password.requestFocus();
		password.setText("not-the-password");
		settings.findViewById(R.id.edtNickName_Device_Setting).requestFocus();
		// Only 100 ms pass, far short of three seconds, so the dialog here must come from the
		// focus change.
		idle(100);

		assertSavedDialog(settings);
		waitUntil("password saved", () -> "not-the-password".equals(dev.mstrPwd));
		assertArrayEquals(new String[] { "Kitchen", "not-the-password" }, stored(OUTLET));
		// The device rejects the new password when the app reconnects with it.
		waitUntil("password error shown",
				() -> settings.getString(R.string.connPwdError).equals(text(settings, R.id.btnconnect_Device_Setting)));
	}

	@Test
	public void statusButtonReconnectsAnOutlet() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_Device_Setting settings = openSettings(startApp(), 0);

		settings.findViewById(R.id.btnconnect_Device_Setting).performClick();

		// Read straight after the click, so the caption must already show connecting before the
		// reconnect finishes.
		assertEquals(settings.getString(R.string.connConnecting), text(settings, R.id.btnconnect_Device_Setting));
		waitUntil("connected again",
				() -> settings.getString(R.string.connConnected).equals(text(settings, R.id.btnconnect_Device_Setting)));
	}

	@Test
	public void advancedOpensForAnOutletButNotForAStrip() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		// The test relies on the list showing the two devices in the order saved: outlet at row 0,
		// strip at row 1.
		saveDevice(STRIP, 255, "Smart Power Strip", "Desk", STRIP_PWD);
		Activity_main_frame frame = startApp();

		Activity_Device_Setting outlet = openSettings(frame, 0);
		outlet.findViewById(R.id.btnAdvanced_Device_Setting).performClick();
		Intent advanced = shadowOf(outlet).getNextStartedActivity();
		assertEquals(Activity_Advanced_Setting.class.getName(), advanced.getComponent().getClassName());
		assertEquals(OUTLET, advanced.getStringExtra("dev_uid"));

		Activity_Device_Setting strip = openSettings(frame, 1);
		strip.findViewById(R.id.btnAdvanced_Device_Setting).performClick();
		// For the strip, only a toast is shown and no activity is started.
		assertEquals("NO functional!", lastToast());
		assertNull(shadowOf(strip).getNextStartedActivity());
	}

	private static Activity_Device_Setting openSettings(Activity_main_frame frame, int position) {
		ListView list = (ListView) frame.findViewById(R.id.lstDevicesList);
		// Waits until a row exists at that position; e.g. position 1 needs two children.
		waitUntil("device row", () -> list.getChildCount() > position);
		View row = list.getChildAt(position);
		row.findViewById(R.id.more).performClick();
		return (Activity_Device_Setting) startNext(frame);
	}

	private static void assertSavedDialog(Activity_Device_Setting settings) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the dialog's title is compared; if no dialog was shown this fails rather than
		// passes.
		assertEquals(settings.getString(R.string.edit_device_ok), shadowOf(dialog).getTitle().toString());
	}

	private static String text(Activity_Device_Setting settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/** The stored nickname and password of the device. */
	private static String[] stored(String uid) {
		// Reads the SmartDevBase table through the app's own DatabaseManager, so what the app
		// wrote is what is read.
		SQLiteDatabase db = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.query("SmartDevBase", new String[] { "mstrName", "mstrPwd" }, "mstrUid = ?",
				new String[] { uid }, null, null, null)) {
			// Returns null when no row has the UID; with several rows, only the first is read.
			return cursor.moveToFirst() ? new String[] { cursor.getString(0), cursor.getString(1) } : null;
		} finally {
			// The cursor is closed first by try-with-resources, then the database, even when the
			// query throws.
			db.close();
		}
	}
}
