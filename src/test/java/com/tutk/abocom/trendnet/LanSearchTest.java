/*
 * Exercises the LAN search screen reached from the add screen's search image: the progress dialog,
 * the listed rows with IP, product name and icon, greyed rows for devices already added, and how a
 * picked row or Back returns to the add screen. Other tests swap the device file with useDevices
 * to check class-code filtering, an empty LAN and a refresh, and the last drives
 * IOTCHomeAutomationCtrl directly to show that a stopped search does not block the next one.
 * Results reach the add screen only through returnResult, which passes on the result the search
 * screen set.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.StandInDevice;
import com.tutk.smarthome.IOTCHomeAutomationCtrl;
import com.tutk.smarthome.LanSearchResultObserver;
import com.tutk.smarthome.SIOTCDEVINFO;
import com.tutk.smarthome.dev.SmartDevBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 4: the add screen's search button lists the LAN's devices; picking one fills the add screen. */
public class LanSearchTest extends AppTestBase {

	@Test
	public void searchListsLanDevicesAndPickedOneFillsAddScreen() {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_add_device add = openAddScreen(startApp());
		Activity_Search_Device search = openSearch(add);

		// The dialog is taken right after opening, while it is still the latest, and kept so its
		// closing can be watched.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Searching...", shadowOf((ProgressDialog) progress).getMessage().toString());
		ListView list = (ListView) search.findViewById(R.id.lstSearchResult);
		// The search counts as done once the dialog is closed and both default devices have rows.
		waitUntil("search done with two rows", () -> !progress.isShowing() && list.getChildCount() == 2);

		// Rows are found by their UID text rather than by position, so the order of replies does
		// not matter.
		View outletRow = row(list, OUTLET), stripRow = row(list, STRIP);
		assertEquals("192.168.1.101", text(outletRow, R.id.ip));
		assertEquals("Smart Power Strip", text(stripRow, R.id.prodname));
		assertEquals("192.168.1.102", text(stripRow, R.id.ip));
		assertEquals(SmartDevFactory.getIconResIdByClasscode((short) 255), iconOf(stripRow, R.id.dev_icon_imageview));
		// the outlet is already in the device list: grey and not pickable
		assertEquals(Color.GRAY, ((TextView) outletRow.findViewById(R.id.uid)).getCurrentTextColor());
		assertNotEquals(Color.GRAY, ((TextView) stripRow.findViewById(R.id.uid)).getCurrentTextColor());
		// A grey row must not be pickable, so the search screen stays open.
		click(list, outletRow);
		assertFalse(search.isFinishing());

		click(list, stripRow);
		assertTrue(search.isFinishing());
		returnResult(add, search);

		assertEquals(STRIP, ((EditText) add.findViewById(R.id.add_device_uid_editText)).getText().toString());
		assertEquals("Smart Power Strip", ((EditText) add.findViewById(R.id.add_device_name_editText)).getText().toString());
		TextView prodName = (TextView) add.findViewById(R.id.device_prodname_textview);
		assertEquals(View.VISIBLE, prodName.getVisibility());
		// After the pick the add screen queries the strip, so the product name and the UID field
		// being enabled again are polled; the enabled field is taken as that query's end.
		waitUntil("strip queried", () -> "Smart Power Strip".equals(prodName.getText().toString())
				&& add.findViewById(R.id.add_device_uid_editText).isEnabled());
		assertEquals(SmartDevFactory.getIconResIdByClasscode((short) 255), iconOf(add.getWindow().getDecorView(), R.id.device_icon_imageview));
	}

	@Test
	public void onlyClassCodesF9ToFfAreListed() throws IOException {
		// Each line is UID = class code, product name, password. Class code 16 lies outside F9 to
		// FF (249 to 255) and 249 lies inside it, so only the second device may be listed.
		useDevices("OTHERCLASS0000000003 = 16, Other Gadget, pwd16\n"
				+ "STRIPSTANDIN00000249 = 249, Old Power Strip, admin249\n");
		Activity_Search_Device search = openSearch(openAddScreen(startApp()));
		ListView list = (ListView) search.findViewById(R.id.lstSearchResult);
		waitUntil("search done", () -> !ShadowDialog.getLatestDialog().isShowing());
		// The short idle gives the list time to lay out its children before getChildAt is read.
		idle(100);

		// The adapter count, not the child count, proves the other device was dropped rather than
		// merely not laid out.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("STRIPSTANDIN00000249", text(list.getChildAt(0), R.id.uid));
		assertEquals("Old Power Strip", text(list.getChildAt(0), R.id.prodname));
	}

	@Test
	public void emptyLanShowsToastAndBackLeavesAddScreenEmpty() throws IOException {
		// The file has no device lines, so the search finds nothing.
		useDevices("wifi = HomeNet\n");
		Activity_add_device add = openAddScreen(startApp());
		Activity_Search_Device search = openSearch(add);
		waitUntil("no-devices toast", () -> search.getString(R.string.lansearch_no_devices).equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ListView) search.findViewById(R.id.lstSearchResult)).getAdapter().getCount());

		search.findViewById(R.id.titlebar_back).performClick();
		assertTrue(search.isFinishing());
		returnResult(add, search);
		// Back from an empty search must leave both add-screen fields empty.
		assertEquals("", ((EditText) add.findViewById(R.id.add_device_uid_editText)).getText().toString());
		assertEquals("", ((EditText) add.findViewById(R.id.add_device_name_editText)).getText().toString());
	}

	/** A refresh searches again; rows from the earlier search do not stay, nor keep their grey. */
	@Test
	public void refreshSearchesAgain() throws IOException {
		saveDevice(OUTLET, 250, "Smart Outlet", "Kitchen", OUTLET_PWD);
		Activity_Search_Device search = openSearch(openAddScreen(startApp()));
		ListView list = (ListView) search.findViewById(R.id.lstSearchResult);
		waitUntil("first search", () -> !ShadowDialog.getLatestDialog().isShowing() && list.getChildCount() == 2);

		// the LAN now answers with the strip first, the outlet gone
		useDevices("STRIPSTANDIN00000002 = 255, Smart Power Strip, admin255\n");
		// The new file is read on its next use, so the refresh answers with the strip alone.
		search.findViewById(R.id.titlebar_refresh).performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		// The refresh must show a new progress dialog at once.
		assertTrue(second.isShowing());
		waitUntil("second search", () -> !second.isShowing());
		idle(100);

		// Both counts are 1, so no row from the first search is kept; the strip now takes the
		// first position, so its row view must not carry over grey or disabled state from an
		// earlier row.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, list.getChildCount());
		View stripRow = row(list, STRIP);
		assertTrue(stripRow.isEnabled());
		assertNotEquals(Color.GRAY, ((TextView) stripRow.findViewById(R.id.uid)).getCurrentTextColor());
	}

	/** A stop ends that search only; the next one searches again. */
	@Test
	public void aSearchAfterAStoppedOneFindsTheDevices() {
		startApp();
		List<String> found = new ArrayList<String>();
		// An array lets the anonymous observer count completions, since it can only capture
		// effectively final locals.
		int[] completed = { 0 };
		LanSearchResultObserver observer = new LanSearchResultObserver() {
			public void timeoutLanSearch() { }
			public void lanSearchUpdate(SIOTCDEVINFO devInfo) { found.add(devInfo.uid); }
			public void lanSearchCompleted() { completed[0]++; }
		};
		IOTCHomeAutomationCtrl ctrl = new IOTCHomeAutomationCtrl();
		int[] classCodes = { 250, 255 };
		ctrl.beginLanSearch(30000, observer, classCodes, new ArrayList<SmartDevBase>());
		// The stop comes straight after the start, so the first completion must follow from the
		// stop.
		ctrl.stopLanSearch();
		waitUntil("stopped search ended", () -> completed[0] == 1);
		// Anything reported before the stop is dropped, so only the second search's finds are
		// compared.
		found.clear();

		ctrl.beginLanSearch(30000, observer, classCodes, new ArrayList<SmartDevBase>());
		waitUntil("second search ended", () -> completed[0] == 2);
		// Both default devices must be found, in the order outlet then strip.
		assertEquals(List.of(OUTLET, STRIP), found);
	}

	// ---- helpers ----

	private static Activity_Search_Device openSearch(Activity_add_device add) {
		add.findViewById(R.id.add_device_lansearch_imageView).performClick();
		return (Activity_Search_Device) startNext(add);
	}

	/** Hands the search screen's result to the add screen, as Android does when it closes. */
	private static void returnResult(Activity_add_device add, Activity search) {
		// The request intent only names the search screen; the result code and data are whatever
		// the search activity set before finishing.
		shadowOf(add).receiveResult(new Intent(add, Activity_Search_Device.class),
				shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		idle(50);
	}

	private static View row(ListView list, String uid) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (uid.equals(text(list.getChildAt(i), R.id.uid)))
				return list.getChildAt(i);
		// An AssertionError fails the test with the missing UID in the message.
		throw new AssertionError("no row for " + uid);
	}

	private static void click(ListView list, View row) {
		// performItemClick needs the row's adapter position and id, taken from the list, so the
		// click reaches the item listener as a tap would.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int iconOf(View parent, int id) {
		// Icons are compared by the resource their drawable was made from, not by drawable object.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
