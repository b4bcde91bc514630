/*
 * Robolectric tests for the outlet's schedule list (Activity_Schedule_Setting) and its new-or-edit
 * screen. startWithTimers writes the timers to the device with cmdSetSchedule, waits until
 * DeviceState reports their descriptions, and opens Advanced settings. openSchedule taps Schedule,
 * builds the list screen from the started intent, then waits for the searching dialog to close and
 * for the expected number of rows. Results from the edit screen are handed back by returnResult.
 * The title-bar back writes the list to the device, and every list screen built is kept in
 * scheduleScreens so it can be destroyed.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.tutk.IOTC.DeviceState;
import com.tutk.abocom.trendnet.Outlet_Abocom.SABOCOMTIMERITEM;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Jobs 11 (schedule list) and 12 (new or edited timer). */
public class ScheduleTest extends AppTestBase {
	/**
	 * Bit d stands for weekday d counted from Sunday, matching DAY_IDS. 0x0A sets bits 1 and 3,
	 * Monday and Wednesday; 0x7F sets all seven.
	 */
	private static final int MON_WED = 0x0A, EVERY_DAY = 0x7F;
	private static final int[] DAY_IDS = { R.id.toggleBtn_weekly_Sun, R.id.toggleBtn_weekly_Mon, R.id.toggleBtn_weekly_Tue,
			R.id.toggleBtn_weekly_Wed, R.id.toggleBtn_weekly_Thu, R.id.toggleBtn_weekly_Fri, R.id.toggleBtn_weekly_Sat };
	/**
	 * Each list screen built by openSchedule, kept until back or destroySchedules destroys it.
	 */
	private final List<ActivityController<Activity_Schedule_Setting>> scheduleScreens = new ArrayList<ActivityController<Activity_Schedule_Setting>>();

	@Test
	public void listShowsTheDeviceTimersAndBackWritesTheEditedList() {
		Activity_Advanced_Setting advanced = startWithTimers(timer(7, 5, MON_WED, true, "Lamp"), timer(22, 30, 0, false, "Fan"));
		Activity_Schedule_Setting schedule = openSchedule(advanced, 2);
		// A row shows the hour without a leading zero and the minutes as two digits. Its text is
		// the description, then ON or OFF for the action, then the set days; a timer with no days
		// has no day part.
		assertRow(schedule, 0, "7:05", "Lamp,ON,Mon,Wed", true);
		assertRow(schedule, 1, "22:30", "Fan,OFF", true);
		// This click disables the Fan timer. The reopened list at the end shows it disabled, so
		// the enable flags are written along with the list.
		row(schedule, 1).findViewById(R.id.toggleButton_schedule_onoff).performClick();

		// In edit mode, the delete and edit icons replace the on/off toggle, and the add button
		// appears.
		schedule.findViewById(R.id.titlebar_edit).performClick();
		idle(200);
		View lamp = row(schedule, 0);
		assertEquals(View.VISIBLE, lamp.findViewById(R.id.imageView_schedule_del).getVisibility());
		assertEquals(View.VISIBLE, lamp.findViewById(R.id.img_schedule_edit).getVisibility());
		assertEquals(View.GONE, lamp.findViewById(R.id.toggleButton_schedule_onoff).getVisibility());
		assertEquals(View.VISIBLE, schedule.findViewById(R.id.titlebar_add).getVisibility());
		lamp.findViewById(R.id.imageView_schedule_del).performClick();
		schedule.findViewById(R.id.titlebar_done).performClick();
		waitUntil("one row left", () -> list(schedule).getChildCount() == 1);

		// Leaving the list writes it to the device, after which the device holds only Fan.
		back(schedule);
		waitUntil("list written to the device", () -> DeviceState.scheduleDescriptions(OUTLET).equals(List.of("Fan")));
		assertRow(openSchedule(advanced, 1), 0, "22:30", "Fan,OFF", false);
	}

	@Test
	public void newTimerIsWrittenToTheDeviceAndShownAfterReopening() {
		Activity_Advanced_Setting advanced = startWithTimers();
		Activity_Schedule_Setting schedule = openSchedule(advanced, 0);
		Activity_Schedule_setting_new_edit edit = add(schedule);
		assertEquals(edit.getString(R.string.title_new_schedule), title(edit));
		fill(edit, 7, 5, MON_WED, true, "Lamp");
		edit.findViewById(R.id.titlebar_save).performClick();

		// Save sets RESULT_OK only when the form is accepted.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		returnResult(schedule, edit);
		waitUntil("timer written to the device", () -> DeviceState.scheduleDescriptions(OUTLET).equals(List.of("Lamp")));
		back(schedule);
		assertRow(openSchedule(advanced, 1), 0, "7:05", "Lamp,ON,Mon,Wed", true);
	}

	@Test
	public void timerWithoutDescriptionIsRefusedAndCancelAddsNothing() {
		Activity_Advanced_Setting advanced = startWithTimers(timer(7, 5, MON_WED, true, "Lamp"));
		Activity_Schedule_Setting schedule = openSchedule(advanced, 1);
		Activity_Schedule_setting_new_edit edit = add(schedule);

		// An empty description is refused with a toast, and the edit screen stays open.
		edit.findViewById(R.id.titlebar_save).performClick();
		assertEquals("Description is not set!", lastToast());
		assertFalse(edit.isFinishing());

		// Cancel finishes the screen. Handing its result back adds no row and writes nothing new.
		edit.findViewById(R.id.titlebar_cancel).performClick();
		assertTrue(edit.isFinishing());
		returnResult(schedule, edit);
		idle(500);
		assertEquals(1, list(schedule).getChildCount());
		assertEquals(List.of("Lamp"), DeviceState.scheduleDescriptions(OUTLET));
	}

	@Test
	public void editedOnTimerComesBackOnAtItsOwnTime() {
		// A time unlike now, which a new timer starts with.
		Calendar now = Calendar.getInstance();
		// The hour is shifted by 12 and the minutes by 30, both wrapping, so at 09:40 the timer is
		// 21:10. A saved time equal to it proves the editor loaded the timer's time instead of
		// keeping its own default.
		int hour = (now.get(Calendar.HOUR_OF_DAY) + 12) % 24, minute = (now.get(Calendar.MINUTE) + 30) % 60;
		Activity_Advanced_Setting advanced = startWithTimers(timer(hour, minute, EVERY_DAY, true, "Lamp"));
		Activity_Schedule_Setting schedule = openSchedule(advanced, 1);
		Activity_Schedule_setting_new_edit edit = editRow(schedule, 0);
		assertEquals(edit.getString(R.string.title_edit_schedule), title(edit));
		assertTrue(((ToggleButton) edit.findViewById(R.id.toggleBtn_action)).isChecked());
		EditText description = (EditText) edit.findViewById(R.id.editText_schedule_description);
		assertEquals("Lamp", description.getText().toString());

		description.setText("Desk lamp");
		edit.findViewById(R.id.titlebar_save).performClick();
		Intent saved = shadowOf(edit).getResultIntent();
		assertEquals(List.of(hour, minute), List.of(saved.getIntExtra("nHour", -1), saved.getIntExtra("nMinute", -1)));
		returnResult(schedule, edit);
		back(schedule);
		waitUntil("edit written to the device", () -> DeviceState.scheduleDescriptions(OUTLET).equals(List.of("Desk lamp")));
		assertEquals("Desk lamp,ON,Sun,Mon,Tue,Wed,Thu,Fri,Sat", rowText(openSchedule(advanced, 1), 0));
	}

	@Test
	public void timerWithoutWeekdaysOpensForEditingAndSavesAgain() {
		// A timer with no weekday bits set.
		Activity_Advanced_Setting advanced = startWithTimers(timer(22, 30, 0, false, "One-off"));
		Activity_Schedule_Setting schedule = openSchedule(advanced, 1);
		Activity_Schedule_setting_new_edit edit = editRow(schedule, 0);
		assertFalse(((ToggleButton) edit.findViewById(R.id.toggleBtn_action)).isChecked());
		assertEquals("One-off", ((EditText) edit.findViewById(R.id.editText_schedule_description)).getText().toString());

		edit.findViewById(R.id.titlebar_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The description travels back as bytes in the "szDesc" extra.
		assertEquals("One-off", new String(shadowOf(edit).getResultIntent().getByteArrayExtra("szDesc")));
	}

	/** Starts the app with the outlet holding these timers (enabled), and opens its Advanced settings. */
	private Activity_Advanced_Setting startWithTimers(SABOCOMTIMERITEM... timers) {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_main_frame frame = startApp();
		List<String> descriptions = new ArrayList<String>();
		for (SABOCOMTIMERITEM t : timers)
			descriptions.add(new String(t.szDesc));
		((Outlet_Abocom) Activity_main_frame.mDevList.get(OUTLET)).cmdSetSchedule((byte) 0, (byte) 0, timers, timers.length);
		waitUntil("timers on the device", () -> DeviceState.scheduleDescriptions(OUTLET).equals(descriptions));
		// Advanced settings opens only after the device reports the timers, so the schedule
		// screen's first query finds them.
		return AdvancedSettingTest.openAdvanced(frame);
	}

	private static SABOCOMTIMERITEM timer(int hour, int minute, int days, boolean on, String desc) {
		SABOCOMTIMERITEM t = new SABOCOMTIMERITEM();
		// Every timer is enabled, which is why rows built from it show their toggle checked.
		t.bEnable = true;
		t.nHour = hour;
		t.nMinute = minute;
		t.byteWeekDay = (byte) days;
		t.bAction_ONOFF = on;
		t.szDesc = desc.getBytes();
		return t;
	}

	/** Advanced's Schedule button; waits for the device's answer and the rows. */
	private Activity_Schedule_Setting openSchedule(Activity_Advanced_Setting advanced, int rows) {
		advanced.findViewById(R.id.btnAdvanced_Setting_Schedule_Setting).performClick();
		Intent next = shadowOf(advanced).getNextStartedActivity();
		// setup runs the activity through create, start and resume. The controller is kept so the
		// screen can be destroyed later.
		ActivityController<Activity_Schedule_Setting> screen = Robolectric.buildActivity(Activity_Schedule_Setting.class, next).setup();
		scheduleScreens.add(screen);
		Activity_Schedule_Setting schedule = screen.get();
		// The latest dialog is the one the screen shows while it waits for the device's schedule.
		Dialog searching = ShadowDialog.getLatestDialog();
		waitUntil("schedule answered", () -> !searching.isShowing());
		waitUntil(rows + " rows", () -> list(schedule).getChildCount() == rows);
		return schedule;
	}

	private static Activity_Schedule_setting_new_edit add(Activity_Schedule_Setting schedule) {
		// The add button only appears in edit mode, so edit is tapped first.
		schedule.findViewById(R.id.titlebar_edit).performClick();
		schedule.findViewById(R.id.titlebar_add).performClick();
		return (Activity_Schedule_setting_new_edit) startNext(schedule);
	}

	private static Activity_Schedule_setting_new_edit editRow(Activity_Schedule_Setting schedule, int position) {
		schedule.findViewById(R.id.titlebar_edit).performClick();
		// Idling lets the rows redraw in edit mode before the row body is tapped.
		idle(200);
		row(schedule, position).findViewById(R.id.lay_schedule_body).performClick();
		return (Activity_Schedule_setting_new_edit) startNext(schedule);
	}

	private static void fill(Activity_Schedule_setting_new_edit edit, int hour, int minute, int days, boolean on, String desc) {
		TimePicker picker = (TimePicker) edit.findViewById(R.id.timePicker_schedule_time);
		picker.setHour(hour);
		picker.setMinute(minute);
		// Bit d of days decides the toggle for DAY_IDS[d].
		for (int d = 0; d < 7; d++)
			setChecked(edit, DAY_IDS[d], (days & (1 << d)) != 0);
		setChecked(edit, R.id.toggleBtn_action, on);
		((EditText) edit.findViewById(R.id.editText_schedule_description)).setText(desc);
	}

	private static void setChecked(Activity activity, int id, boolean checked) {
		ToggleButton toggle = (ToggleButton) activity.findViewById(id);
		// A click flips the toggle, so it is clicked only when the current state differs from the
		// wanted one.
		if (toggle.isChecked() != checked)
			toggle.performClick();
	}

	/** Hands the closed screen's result to the schedule list, as Android does. */
	private static void returnResult(Activity_Schedule_Setting schedule, Activity edit) {
		assertTrue(edit.isFinishing());
		// The edit screen's own intent, result code and result intent are passed on, as the list
		// would receive them from its child.
		shadowOf(schedule).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle(200);
	}

	/** Title-bar back; once the screen finishes it is destroyed, as Android does. */
	private void back(Activity_Schedule_Setting schedule) {
		schedule.findViewById(R.id.titlebar_back).performClick();
		// Finishing only marks the screen. The loop then destroys the matching controller, and
		// removeIf drops it so destroySchedules does not destroy it again.
		waitUntil("schedule closed", schedule::isFinishing);
		for (ActivityController<Activity_Schedule_Setting> screen : scheduleScreens)
			if (screen.get() == schedule)
				screen.pause().stop().destroy();
		scheduleScreens.removeIf(screen -> screen.get() == schedule);
	}

	/** The schedule list is static and only onDestroy clears it. */
	@After
	public void destroySchedules() {
		// Destroys every list screen still open after a test, so the next test starts with an
		// empty list.
		for (ActivityController<Activity_Schedule_Setting> screen : scheduleScreens)
			screen.pause().stop().destroy();
	}

	private static ListView list(Activity_Schedule_Setting schedule) {
		return (ListView) schedule.findViewById(R.id.activity_schedule_List);
	}

	private static View row(Activity_Schedule_Setting schedule, int position) {
		return list(schedule).getChildAt(position);
	}

	private static String rowText(Activity_Schedule_Setting schedule, int position) {
		return ((TextView) row(schedule, position).findViewById(R.id.txt_schedule_onoff_week)).getText().toString();
	}

	private static void assertRow(Activity_Schedule_Setting schedule, int position, String time, String text, boolean enabled) {
		View row = row(schedule, position);
		// Time and text are compared as one list, so a failure shows both values together.
		assertEquals(List.of(time, text),
				List.of(((TextView) row.findViewById(R.id.txt_schedule_time)).getText().toString(), rowText(schedule, position)));
		assertEquals(View.VISIBLE, row.findViewById(R.id.toggleButton_schedule_onoff).getVisibility());
		// The message "enabled" names the toggle's checked state when this check fails.
		assertEquals("enabled", enabled, ((ToggleButton) row.findViewById(R.id.toggleButton_schedule_onoff)).isChecked());
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.actionbar_title_text)).getText().toString();
	}
}
