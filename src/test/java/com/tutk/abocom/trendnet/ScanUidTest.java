/*
 * Robolectric tests for the add screen's QR path. Tapping the QR image opens qr_codeActivity,
 * which starts a SCAN intent for a barcode-scanner app. answer plays the scanner's reply into
 * qr_codeActivity, checks that it finishes, then hands its result code and intent to the add
 * screen by hand. The tests then read the UID and nickname fields.
 */
package com.tutk.abocom.trendnet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** Job 5: the add screen's QR button asks a barcode-scanner app for the UID. */
public class ScanUidTest extends AppTestBase {

	@Test
	public void scannedTextFillsUidAndDefaultNickname() {
		Activity_add_device add = openAddScreen(startApp());
		qr_codeActivity qr = openScanner(add);

		Intent scan = shadowOf(qr).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// over 20 chars: only A-Z and 0-9 are kept
		answer(add, qr, scan, Activity.RESULT_OK, "uid: " + OUTLET + "\n");

		assertEquals(OUTLET, text(add, R.id.add_device_uid_editText));
		// An empty nickname is filled with "My Smart Device", and the later product-name query
		// leaves it unchanged.
		assertEquals("My Smart Device", text(add, R.id.add_device_name_editText));
		// The filled UID is queried on its own, and the product name the device reports appears on
		// the add screen.
		waitUntil("scanned UID queried", () -> "Smart Outlet".equals(text(add, R.id.device_prodname_textview)));
		assertEquals("My Smart Device", text(add, R.id.add_device_name_editText));
	}

	@Test
	public void shortTextKeptAsScannedAndTypedNicknameKept() {
		Activity_add_device add = openAddScreen(startApp());
		((EditText) add.findViewById(R.id.add_device_name_editText)).setText("Desk");
		qr_codeActivity qr = openScanner(add);

		// "ab-12" has five characters, so it is kept as scanned, lowercase and dash included.
		answer(add, qr, shadowOf(qr).getNextStartedActivity(), Activity.RESULT_OK, "ab-12");

		assertEquals("ab-12", text(add, R.id.add_device_uid_editText));
		assertEquals("Desk", text(add, R.id.add_device_name_editText));
	}

	@Test
	public void cancelledScanLeavesFieldsEmpty() {
		Activity_add_device add = openAddScreen(startApp());
		qr_codeActivity qr = openScanner(add);

		// A cancelled scan carries no data, so a null intent is passed.
		answer(add, qr, shadowOf(qr).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

		// The QR screen passes the cancel on, and the add screen's fields stay empty.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(qr).getResultCode());
		assertEquals("", text(add, R.id.add_device_uid_editText));
		assertEquals("", text(add, R.id.add_device_name_editText));
	}

	private static qr_codeActivity openScanner(Activity_add_device add) {
		add.findViewById(R.id.add_device_qrcode_imageView).performClick();
		return (qr_codeActivity) startNext(add);
	}

	/** The scanner app answers; the QR screen closes and hands its result to the add screen. */
	private static void answer(Activity add, qr_codeActivity qr, Intent scan, int resultCode, String text) {
		Intent data = text == null ? null : new Intent().putExtra("SCAN_RESULT", text);
		shadowOf(qr).receiveResult(scan, resultCode, data);
		assertEquals(true, qr.isFinishing());
		shadowOf(add).receiveResult(qr.getIntent(), shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
