/*
 * Tests adding a device on Activity_add_device, reached from the main frame. Typing a 20-character
 * UID starts a query that disables the UID field until it ends, then shows the product name and
 * icon and fills an empty nickname. Clicking add with the password stores a row in SmartDevBase,
 * closes the screen with RESULT_OK and, once that result is handed to the frame, lists and
 * connects the device. The failure tests cover a wrong password, an unknown UID, a short UID and
 * an ignored connect, and check toasts, field state and the raw database rows.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.smarthome.IOTCHomeAutomationCtrl;
import com.tutk.smarthome.QueryDeviceObserver;
import com.tutk.smarthome.dev.DevConnStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 3: add a device by typing its UID on the add screen. */
public class AddDeviceTest extends AppTestBase {

	@Test
	public void typedUidIsQueriedAndAddedWithItsPassword() {
		Activity_main_frame frame = startApp();
		Activity_add_device add = openAddScreen(frame);

		// Setting the text alone starts the query; no button is pressed.
		typeUid(add, OUTLET);
		waitForQuery(add);
		assertEquals("Smart Outlet", text(add, R.id.device_prodname_textview));
		assertEquals(R.drawable.icon_smart_outlet,
				shadowOf(((ImageView) add.findViewById(R.id.device_icon_imageview)).getDrawable()).getCreatedFromResId());
		// The nickname was left empty, so it takes the product name.
		assertEquals("Smart Outlet", text(add, R.id.add_device_name_editText));

		((EditText) add.findViewById(R.id.add_device_password_editText)).setText(OUTLET_PWD);
		add.findViewById(R.id.titlebar_add).performClick();
		waitUntil("add screen closed", add::isFinishing);

		assertEquals(add.getString(R.string.add_device_ok), lastToast());
		// A worked row: the outlet's UID, class code 250, product name, nickname and the typed
		// password, joined by '|' as storedDevices builds it.
		assertEquals(List.of(OUTLET + "|250|Smart Outlet|Smart Outlet|" + OUTLET_PWD), storedDevices());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The add screen's result is passed to the frame by hand so that the frame handles it as
		// if the add screen had returned it.
		shadowOf(frame).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

		ListView list = (ListView) frame.findViewById(R.id.lstDevicesList);
		waitUntil("new row", () -> list.getChildCount() == 1);
		List<String> row = visibleText(list.getChildAt(0));
		assertTrue(row.toString(), row.containsAll(List.of("Smart Outlet", OUTLET)));
		// The row may be drawn before or after the connect finishes, so either status text passes.
		assertTrue(row.toString(), row.contains(frame.getString(R.string.connConnecting))
				|| row.contains(frame.getString(R.string.connConnected)));
		waitUntil("new device connected",
				() -> Activity_main_frame.mDevList.get(OUTLET).mConnStatus == DevConnStatus.DevConnected);
	}

	@Test
	public void anotherUidTypedAfterAQueryIsQueriedToo() {
		Activity_add_device add = openAddScreen(startApp());
		typeUid(add, OUTLET);
		waitForQuery(add);

		// A second UID in the same field after the first query has ended must start its own query,
		// so the product name changes to the strip's.
		typeUid(add, STRIP);
		waitForQuery(add);
		assertEquals("Smart Power Strip", text(add, R.id.device_prodname_textview));
	}

	/** The controller runs one connect at a time; a query's connect that it ignores ends the query. */
	@Test
	public void aQueryWhoseConnectIsIgnoredFailsInsteadOfWaitingForever() {
		Activity_add_device add = openAddScreen(startApp());
		List<String> results = new ArrayList<String>();
		QueryDeviceObserver observer = new QueryDeviceObserver() {
			public void queryDeviceTimeOut() { results.add("timeout"); }
			public void queryDeviceFailed(int nErrCode, int nIOTC_RetVal) { results.add("failed"); }
			public void queryDeviceCompleted(String strProdName, short usClassCode) { results.add(strProdName); }
			public void queryDevicePasswordCompleted(String strCurPWD, short usPwdResponse) { }
		};
		IOTCHomeAutomationCtrl ctrl = new IOTCHomeAutomationCtrl();
		// The stand-in holds the first connect until the query has been asked for.
		synchronized (IOTCAPIs.class) {
			ctrl.connect(STRIP, 20000, add, false);
			ctrl.queryDeviceClassCodeAndProdName(OUTLET, null, 20, observer);
			// The wait runs inside the lock, so the first connect cannot finish before the query
			// has ended. The result must be a failure, not a timeout.
			waitUntil("query ended", () -> !results.isEmpty());
		}
		assertEquals(List.of("failed"), results);
		// With the lock released, the first connect completes. It is then closed so that it does
		// not carry over into later tests.
		waitUntil("first connect done", () -> ctrl.mConnectDict.get(STRIP).isConnectionAlive == 1);
		ctrl.disconnect(STRIP);
	}

	@Test
	public void wrongPasswordStoresNothingAndKeepsTypedNickname() {
		Activity_add_device add = openAddScreen(startApp());
		((EditText) add.findViewById(R.id.add_device_name_editText)).setText("Desk");

		typeUid(add, STRIP);
		waitForQuery(add);
		// A nickname typed before the query is not replaced by the product name.
		assertEquals("Desk", text(add, R.id.add_device_name_editText));

		((EditText) add.findViewById(R.id.add_device_password_editText)).setText("wrong");
		add.findViewById(R.id.titlebar_add).performClick();
		waitUntil("password error toast", () -> add.getString(R.string.add_device_pwd_Error).equals(lastToast()));

		// The screen stays open for another try, and nothing is written.
		assertFalse(add.isFinishing());
		assertEquals(List.of(), storedDevices());
	}

	@Test
	public void unknownUidCannotConnect() {
		Activity_add_device add = openAddScreen(startApp());

		typeUid(add, "UNKNOWNUID0000000000");
		// The failure toast is compared with literal text rather than a string resource.
		waitUntil("failure toast", () -> "Cannot connect to device with specified UID.".equals(lastToast()));

		assertEquals(View.INVISIBLE, add.findViewById(R.id.device_prodname_textview).getVisibility());
		assertTrue(add.findViewById(R.id.add_device_uid_editText).isEnabled());
	}

	@Test
	public void uidUnderTwentyCharsIsNotQueried() {
		Activity_add_device add = openAddScreen(startApp());

		// 19 characters, one short of the 20 that start a query. idle(500) gives a query time to
		// begin, and none must: no disabled field, no toast.
		typeUid(add, OUTLET.substring(0, 19));
		idle(500);

		assertEquals(View.INVISIBLE, add.findViewById(R.id.device_prodname_textview).getVisibility());
		assertTrue(add.findViewById(R.id.add_device_uid_editText).isEnabled());
		assertNull(lastToast());
	}

	private static void typeUid(Activity add, String uid) {
		((EditText) add.findViewById(R.id.add_device_uid_editText)).setText(uid);
	}

	/** A query disables the UID field until it ends. */
	private static void waitForQuery(Activity add) {
		// The first wait makes sure the query has begun. Without it the second wait would pass at
		// once on the field that is still enabled.
		waitUntil("query started", () -> !add.findViewById(R.id.add_device_uid_editText).isEnabled());
		waitUntil("query done", () -> add.findViewById(R.id.add_device_uid_editText).isEnabled());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The database's rows as "uid|class|product|name|password". */
	private static List<String> storedDevices() {
		List<String> rows = new ArrayList<String>();
		// A new DatabaseManager on the application opens the same SmartHome.db the app wrote. The
		// cursor closes through try-with-resources, then the database in finally.
		SQLiteDatabase db = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT mstrUid, musClassCode, mstrProdName, mstrName, mstrPwd FROM SmartDevBase", null)) {
			while (c.moveToNext())
				rows.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
		} finally {
			db.close();
		}
		return rows;
	}
}
