/*
 * Tests Activity_Advanced_Setting for one saved outlet of class code 250. It is opened through the
 * device list's more button and then Device Settings' Advanced button. The tests check that the
 * Wi-Fi button shows the network the device has joined, and that the change-password dialog
 * refuses bad input locally. A good change must reach the device, mDevList, mDeviceList and the
 * database row, while a device refusal leaves all of them unchanged. The last test checks that
 * button labels return after a reconnect. DeviceState reads and changes the device's side, and raw
 * SQL reads the row.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.IOTC.DeviceState;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.SmartDevBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 10: Advanced settings of an outlet. */
public class AdvancedSettingTest extends AppTestBase {
	/**
	 * Differs from OUTLET_PWD, so a change shows up both on the device and in storage.
	 */
	static final String NEW_PWD = "kitchen9";

	@Test
	public void showsJoinedWifiChangesPasswordAndOpensScheduleAndWifi() {
		// Saved before startApp, so the frame lists the outlet as its only row.
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_Advanced_Setting advanced = openAdvanced(startApp());

		Button wifi = (Button) advanced.findViewById(R.id.btnWiFi_Setting_Advanced_Setting);
		// The button's text becomes the joined network's name only after the device answers, hence
		// the wait.
		waitUntil("joined network on the Wi-Fi button", () -> wifi.getText().toString().equals(DeviceState.joinedWifi(OUTLET)));

		AlertDialog dlg = openPasswordDialog(advanced);
		type(dlg, OUTLET_PWD, NEW_PWD, NEW_PWD);
		waitUntil("device password changed", () -> NEW_PWD.equals(DeviceState.password(OUTLET)));
		// Success is reported in a new dialog titled "Success.", and the password dialog is
		// closed.
		waitUntil("Success. shown", () -> "Success.".equals(latestDialogTitle()));
		assertFalse(dlg.isShowing());
		// Saved, and the nickname stays the nickname (not the product name).
		SmartDevBase dev = Activity_main_frame.mDevList.get(OUTLET);
		assertEquals(NEW_PWD, dev.mstrPwd);
		assertEquals("Kitchen", dev.mstrName);
		assertEquals("Kitchen", Activity_main_frame.mDeviceList.get(0).mstrName);
		// storedRow gives nickname then password from the database row.
		assertEquals(List.of("Kitchen", NEW_PWD), storedRow(OUTLET));

		// assertOpens also checks that the started screen gets the outlet's UID in "dev_uid".
		assertOpens(advanced, R.id.btnAdvanced_Setting_Schedule_Setting, Activity_Schedule_Setting.class);
		assertOpens(advanced, R.id.btnWiFi_Setting_Advanced_Setting, Activity_WiFi_Setting.class);
	}

	@Test
	public void passwordDialogRefusesEmptyWrongAndMismatchedInput() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_Advanced_Setting advanced = openAdvanced(startApp());

		AlertDialog dlg = openPasswordDialog(advanced);
		// In order: an empty confirm field, the wrong old password "admin251", then a confirm that
		// differs. Each shows its own toast and keeps the dialog open.
		type(dlg, OUTLET_PWD, NEW_PWD, "");
		assertEquals(advanced.getString(R.string.tips_all_field_can_not_empty), lastToast());
		type(dlg, "admin251", NEW_PWD, NEW_PWD);
		assertEquals(advanced.getString(R.string.tips_old_password_is_wrong), lastToast());
		type(dlg, OUTLET_PWD, NEW_PWD, "kitchen8");
		assertEquals(advanced.getString(R.string.tips_new_passwords_do_not_match), lastToast());
		assertTrue(dlg.isShowing());

		dlg.findViewById(R.id.btnCancel).performClick();
		assertFalse(dlg.isShowing());
		// The idle gives any late change time to reach the device; none must arrive after Cancel.
		idle(500);
		assertEquals(OUTLET_PWD, DeviceState.password(OUTLET));
		assertEquals(List.of("Kitchen", OUTLET_PWD), storedRow(OUTLET));
	}

	@Test
	public void changeTheDeviceRefusesShowsFailAndKeepsTheStoredPassword() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_Advanced_Setting advanced = openAdvanced(startApp());

		// Another client has changed the device's password meanwhile.
		DeviceState.setPassword(OUTLET, "elsewhere1");
		// The old password matches the app's copy, so the dialog accepts it. The device, whose
		// password now differs, refuses, and "Fail." is shown.
		type(openPasswordDialog(advanced), OUTLET_PWD, NEW_PWD, NEW_PWD);
		waitUntil("Fail. shown", () -> "Fail.".equals(latestDialogTitle()));
		assertEquals("elsewhere1", DeviceState.password(OUTLET));
		// The refused change must not touch the in-memory device or the database row.
		assertEquals(OUTLET_PWD, Activity_main_frame.mDevList.get(OUTLET).mstrPwd);
		assertEquals(List.of("Kitchen", OUTLET_PWD), storedRow(OUTLET));
	}

	@Test
	public void labelsComeBackWhenTheOutletReconnects() throws InterruptedException {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_Advanced_Setting advanced = openAdvanced(startApp());
		SmartDevBase dev = Activity_main_frame.mDevList.get(OUTLET);

		// Reconnected on a worker thread, as Device Settings' save does.
		Thread reconnect = new Thread(() -> {
			// disconnect then connect as Device Settings' save does. join only waits for these
			// calls to return, so the connected status is awaited separately.
			dev.disconnect();
			new SmartDevFactory().connect(dev);
		});
		reconnect.start();
		reconnect.join();
		waitUntil("connected again", () -> dev.mConnStatus == DevConnStatus.DevConnected);
		// Lets UI work posted by the reconnect run before the labels are read.
		idle(100);

		assertEquals(advanced.getString(R.string.wifi), label(advanced, R.id.btnWiFi_Setting_Advanced_Setting));
		assertEquals(advanced.getString(R.string.change_password), label(advanced, R.id.btnAdvanced_Setting_Change_Password));
		assertEquals(advanced.getString(R.string.schedule), label(advanced, R.id.btnAdvanced_Setting_Schedule_Setting));
		// The change-password button must accept clicks again after the reconnect.
		assertTrue(advanced.findViewById(R.id.btnAdvanced_Setting_Change_Password).isClickable());
	}

	private static String label(Activity_Advanced_Setting advanced, int id) {
		return ((Button) advanced.findViewById(id)).getText().toString();
	}

	/** The device list's more button, then Device Settings' Advanced button (also used by the schedule and Wi-Fi tests). */
	static Activity_Advanced_Setting openAdvanced(Activity_main_frame frame) {
		clickMore(frame);
		Activity setting = startNext(frame);
		setting.findViewById(R.id.btnAdvanced_Device_Setting).performClick();
		return (Activity_Advanced_Setting) startNext(setting);
	}

	private static void clickMore(Activity_main_frame frame) {
		ListView list = (ListView) frame.findViewById(R.id.lstDevicesList);
		// The list must show exactly one row, the saved outlet, before its more button is clicked.
		waitUntil("the outlet's row", () -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.more).performClick();
	}

	private static AlertDialog openPasswordDialog(Activity_Advanced_Setting advanced) {
		advanced.findViewById(R.id.btnAdvanced_Setting_Change_Password).performClick();
		// The dialog just opened by the click is the latest AlertDialog Robolectric has seen.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		return dlg;
	}

	/** Fills the three fields and clicks the dialog's OK. */
	private static void type(AlertDialog dlg, String oldPwd, String newPwd, String confirmPwd) {
		((EditText) dlg.findViewById(R.id.edtOldPassword)).setText(oldPwd);
		((EditText) dlg.findViewById(R.id.edtNewPassword)).setText(newPwd);
		((EditText) dlg.findViewById(R.id.edtConfirmPassword)).setText(confirmPwd);
		dlg.findViewById(R.id.btnOK).performClick();
	}

	private static String latestDialogTitle() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The title is read through the shadow; null means no dialog has been shown yet.
		return dlg == null ? null : String.valueOf(shadowOf(dlg).getTitle());
	}

	private static void assertOpens(Activity from, int buttonId, Class<? extends Activity> screen) {
		from.findViewById(buttonId).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// The screen is matched by the class name of the started intent's component.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(OUTLET, next.getStringExtra("dev_uid"));
	}

	/** Nickname and password of the device's database row. */
	private static List<String> storedRow(String uid) {
		try (Cursor c = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT mstrName, mstrPwd FROM SmartDevBase WHERE mstrUid = ?", new String[] { uid })) {
			// Fails when the UID has no row; with several rows, only the first is read.
			assertTrue("row of " + uid, c.moveToFirst());
			return List.of(c.getString(0), c.getString(1));
		}
	}
}
