package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.tutk.Logger.Glog;

/**
 * Asks a barcode-scanner app (any app answering the ZXing SCAN intent) for a QR code and returns
 * its text to the caller in the extra "SCAN_RESULT" with RESULT_OK. A cancelled scan, or no
 * scanner installed, returns RESULT_CANCELED. It has no layout of its own.
 */
public class qr_codeActivity extends Activity {
	
	private static final String TAG = "qr_codeActivity";
	
	public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
	
	private static final int REQUEST_CODE_SCAN = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A recreated activity is already waiting for the scanner's answer.
		if (savedInstanceState != null)
			return;
		
		Intent intent = new Intent(ACTION_SCAN);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(intent, REQUEST_CODE_SCAN);
		} catch (ActivityNotFoundException e) {
			Glog.E(TAG, "no barcode scanner: " + e.getMessage());
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_SCAN)
			return;
		
		String contents = (data != null) ? data.getStringExtra(EXTRA_SCAN_RESULT) : null;
		Glog.D(TAG, "resultCode:" + resultCode + " SCAN_RESULT:" + contents);
		
		// The caller reads the text on RESULT_OK, so an answer without text counts as cancelled.
		if (resultCode == RESULT_OK && contents != null) {
			Intent result = new Intent();
			result.putExtra(EXTRA_SCAN_RESULT, contents);
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
