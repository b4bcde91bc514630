/*
 * Robolectric tests for removing a device from the SwipeListView device list, either through
 * delete icons toggled by the settings button or through a Delete button revealed by a left swipe.
 * Both paths open an AlertDialog. Each test starts with startWithOutletAndStrip, which saves both
 * devices and waits for two rows. The outcome is then checked in four places: the list rows,
 * Activity_main_frame.mDeviceList, the SmartDevBase table read by savedUids, and the devices'
 * connection status. drag plays a down, four moves and an up into the list, and row finds a row by
 * the UID shown in its info field.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tutk.appteam.SwipeListView;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.SmartDevBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 6: remove a device from the list, by the settings button's delete icons or by a swipe. */
public class RemoveDeviceTest extends AppTestBase {

	@Test
	public void deleteIconAndOkRemovesDeviceFromListAndDatabaseAndDisconnectsIt() {
		Activity_main_frame frame = startWithOutletAndStrip();
		SwipeListView list = list(frame);
		// The strip is taken before removal so its connection status can still be read after it
		// has left the lists.
		SmartDevBase strip = Activity_main_frame.mDevList.get(STRIP);
		assertEquals(View.GONE, row(list, STRIP).findViewById(R.id.img_del).getVisibility());

		frame.findViewById(R.id.setting_imageView).performClick();
		// Idling lets the list redraw its rows with the delete icons shown.
		idle(50);
		assertEquals(View.VISIBLE, row(list, OUTLET).findViewById(R.id.img_del).getVisibility());
		assertEquals(View.VISIBLE, row(list, STRIP).findViewById(R.id.img_del).getVisibility());

		row(list, STRIP).findViewById(R.id.img_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(frame.getString(R.string.listView_Device_MENU_Remove), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);

		// Only the strip is gone. The outlet's row, list entry, database row and connection all
		// remain, so removal disconnects only the device removed.
		assertEquals(1, list.getChildCount());
		assertEquals(OUTLET, ((TextView) list.getChildAt(0).findViewById(R.id.info)).getText().toString());
		assertEquals(1, Activity_main_frame.mDeviceList.size());
		assertEquals(List.of(OUTLET), savedUids());
		assertEquals(DevConnStatus.DevDisconnected, strip.mConnStatus);
		assertEquals(DevConnStatus.DevConnected, Activity_main_frame.mDeviceList.get(0).mConnStatus);

		// the settings button again hides the delete icons
		frame.findViewById(R.id.setting_imageView).performClick();
		idle(50);
		assertEquals(View.GONE, row(list, OUTLET).findViewById(R.id.img_del).getVisibility());
	}

	@Test
	public void swipeLeftRevealsDeleteAndCancelKeepsDevice() {
		Activity_main_frame frame = startWithOutletAndStrip();
		SwipeListView list = list(frame);
		View outletRow = row(list, OUTLET);
		View delete = outletRow.findViewById(R.id.btnDel);
		// getGlobalVisibleRect returns false while the Delete button lies outside the visible part
		// of the unscrolled row.
		assertFalse("Delete hidden at first", delete.getGlobalVisibleRect(new Rect()));

		// A 150 px move left opens the row. It then scrolls by exactly getRightViewWidth, the
		// width of the area that holds Delete.
		drag(list, outletRow, -150, 0);

		assertEquals(list.getRightViewWidth(), outletRow.getScrollX());
		assertTrue("Delete shown", delete.getGlobalVisibleRect(new Rect()));
		assertEquals(frame.getString(R.string.delete), ((TextView) delete).getText().toString());
		delete.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button cancels, so nothing may change in the list, the database or the
		// connection.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(50);

		assertFalse(dialog.isShowing());
		assertEquals(2, list.getChildCount());
		assertEquals(2, Activity_main_frame.mDeviceList.size());
		assertEquals(List.of(OUTLET, STRIP), savedUids());
		assertSame(DevConnStatus.DevConnected, Activity_main_frame.mDevList.get(OUTLET).mConnStatus);
	}

	/** Only a clear move left opens a row; a short or vertical drag does not; another row's swipe closes the first. */
	@Test
	public void onlyOneRowShowsDeleteAndOnlyForHorizontalSwipe() {
		Activity_main_frame frame = startWithOutletAndStrip();
		SwipeListView list = list(frame);
		View outletRow = row(list, OUTLET), stripRow = row(list, STRIP);
		int width = list.getRightViewWidth();

		// A move of a third of the delete width falls short, and the row settles back to 0.
		drag(list, outletRow, -width / 3, 0);
		assertEquals("short swipe settles back", 0, outletRow.getScrollX());
		// With 60 px down against 40 px left, the drag is mostly vertical and is not taken as a
		// swipe.
		drag(list, outletRow, -40, 60);
		assertEquals("vertical drag", 0, outletRow.getScrollX());

		drag(list, outletRow, -150, 0);
		assertEquals(width, outletRow.getScrollX());
		// Opening the strip's row closes the outlet's row, so at most one row shows Delete at a
		// time.
		drag(list, stripRow, -150, 0);
		assertEquals(width, stripRow.getScrollX());
		assertEquals("first row closed", 0, outletRow.getScrollX());

		drag(list, stripRow, 150, 0);
		assertEquals("swipe right closes", 0, stripRow.getScrollX());
	}

	// ---- helpers ----

	/** The device list with the outlet and the strip, once both rows are there. */
	private Activity_main_frame startWithOutletAndStrip() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		saveDevice(STRIP, 255, "Smart Power Strip", "Desk", STRIP_PWD);
		Activity_main_frame frame = startApp();
		waitUntil("two rows", () -> list(frame).getChildCount() == 2);
		return frame;
	}

	private static SwipeListView list(Activity_main_frame frame) {
		return (SwipeListView) frame.findViewById(R.id.lstDevicesList);
	}

	/**
	 * Rows are found by the UID text rather than by position. The AssertionError fails the test
	 * with the UID that has no row.
	 */
	private static View row(SwipeListView list, String uid) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (uid.equals(((TextView) list.getChildAt(i).findViewById(R.id.info)).getText().toString()))
				return list.getChildAt(i);
		throw new AssertionError("no row for " + uid);
	}

	/** A finger put down in the row's middle, moved by (dx, dy) in steps, then lifted; dispatched to the list. */
	private static void drag(SwipeListView list, View row, int dx, int dy) {
		// x is the middle of the list's width and y the vertical centre of the row, both in the
		// list's coordinates, so every event hits that row.
		float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		dispatch(list, down, MotionEvent.ACTION_DOWN, x, y);
		// Step 4 lands exactly on (dx, dy): for dx = -150 the moves go to -37.5, -75, -112.5 and
		// -150.
		for (int step = 1; step <= 4; step++)
			dispatch(list, down, MotionEvent.ACTION_MOVE, x + dx * step / 4f, y + dy * step / 4f);
		dispatch(list, down, MotionEvent.ACTION_UP, x + dx, y + dy);
		// Idling lets the list finish settling the row before callers read getScrollX.
		idle(50);
	}

	private static void dispatch(SwipeListView list, long downTime, int action, float x, float y) {
		// Every event carries the same downTime, so the list sees them as one gesture.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(event);
		// The event is returned to MotionEvent's pool once the list has handled it.
		event.recycle();
	}

	private static List<String> savedUids() {
		List<String> uids = new ArrayList<String>();
		SQLiteDatabase db = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Ordering by _id gives the rows in the order they were saved. The cursor closes with the
		// try, and the database closes in finally.
		try (Cursor cursor = db.query("SmartDevBase", new String[] { "mstrUid" }, null, null, null, null, "_id")) {
			while (cursor.moveToNext())
				uids.add(cursor.getString(0));
		} finally {
			db.close();
		}
		return uids;
	}
}
