/*
 * Shows a device screen that reads the "dev_uid" and "Icon" extras from its launching intent,
 * finds the views of its layout and sizes each one through a Picture_operations_RelativeLayout
 * built from the screen metrics. The return image and the two large image views share one click
 * listener, and each of them closes the activity; Back closes it too. The
 * IRegisterSmartDevListener callbacks have empty bodies, so no device data reaches the text or
 * edit fields. The static activeSession is shared by every instance and holds whatever the most
 * recent onCreate read.
 */
package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;

public class view_device_power_strip extends Activity implements IRegisterSmartDevListener {

	private Picture_operations_RelativeLayout all_size;

	private RelativeLayout live_view_device_block_title = null;
	private RelativeLayout live_view_device_block_middle = null;	
	private ImageView title_live_view_device_return_imageView = null;
	private ImageView title_live_view_device_imageView = null;
	private ImageView live_view_device_0_imageView = null;
	private ImageView live_view_device_1_imageView = null;
	private TextView  view_device_power_strip_1_textview = null;
	private TextView  view_device_power_strip_2_textview = null;			
	private TextView  view_device_power_strip_1_textview_edit = null;			
	private TextView  view_device_power_strip_2_textview_edit = null;		
	private EditText view_device_power_strip_1_EditText = null;
	private EditText view_device_power_strip_2_EditText = null;		

	private String mDevUID;

	/**
	 * Static, so one value serves every instance; each onCreate overwrites it, and it reads -1
	 * only before any of these screens has been created.
	 */
	public static int activeSession = -1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.view_device_power_strip);
		
		Bundle bundle = this.getIntent().getExtras();
		// getExtras returns null for an intent without extras, and this call then throws
		// NullPointerException; a missing "dev_uid" key only yields null.
		mDevUID = bundle.getString("dev_uid");
		// Bundle.getInt returns 0 when "Icon" is absent, so a missing extra stores 0 rather than
		// keeping -1.
		activeSession = bundle.getInt("Icon");		
		Log.i("mDevUID","mDevUID = " + mDevUID); 
		// Must follow setContentView, because findViewById only searches the layout already
		// inflated into this activity.
		findView(); 
	}

	private void findView(){
		// The second argument is the display height left after the status and title bars, cast to
		// int; for example 800 minus (25 + 50) gives 725.
		all_size = new Picture_operations_RelativeLayout(app_static_variables.get_widthPixels(), 
				(int)(app_static_variables.get_heightPixels() 
						- ( app_static_variables.get_statusBarHeight() 
								+ app_static_variables.get_titleBarHeight()  )), 
								app_static_variables.get_density(), 0);

		// The three views given listeners at the end of this method must be found, or
		// setOnClickListener throws NullPointerException.
		live_view_device_block_title = (RelativeLayout) findViewById(R.id.live_view_device_block_title);
		live_view_device_block_middle = (RelativeLayout) findViewById(R.id.live_view_device_block_middle);		
		title_live_view_device_return_imageView = (ImageView) findViewById(R.id.title_live_view_device_return_imageView);
		title_live_view_device_imageView = (ImageView) findViewById(R.id.title_live_view_device_imageView);		
		live_view_device_0_imageView = (ImageView) findViewById(R.id.live_view_device_0_imageView);
		live_view_device_1_imageView = (ImageView) findViewById(R.id.live_view_device_1_imageView);
		view_device_power_strip_1_textview = (TextView) findViewById(R.id.view_device_power_strip_1_textview);
		view_device_power_strip_2_textview = (TextView) findViewById(R.id.view_device_power_strip_2_textview);				
		view_device_power_strip_1_textview_edit = (TextView) findViewById(R.id.view_device_power_strip_1_textview_edit);
		view_device_power_strip_2_textview_edit = (TextView) findViewById(R.id.view_device_power_strip_2_textview_edit);
		view_device_power_strip_1_EditText = (EditText) findViewById(R.id.view_device_power_strip_1_EditText);
		view_device_power_strip_2_EditText = (EditText) findViewById(R.id.view_device_power_strip_2_EditText);

		

		all_size.Restore_layout(480, 85, 0, 0, 0, 0, 0, live_view_device_block_title);
		all_size.Restore_view(480, 85, 0, 0, 0, 0, 0, "", title_live_view_device_imageView);
		all_size.Restore_view(85, 85, 0, 0, 0, 0, 0, "", title_live_view_device_return_imageView);		
		all_size.Restore_layout(480, 715, 0, 85, 0, 0, 0, live_view_device_block_middle);
		
		// Each edit label shares its fourth argument with one EditText, 60 for the first pair and
		// 140 for the second.
		all_size.Restore_view(60, 60, 70, 60, 0, 0, 0, "", view_device_power_strip_1_textview_edit);
		all_size.Restore_view(60, 60, 70, 140, 0, 0, 0, "", view_device_power_strip_2_textview_edit);
		all_size.Restore_view(260, 44, 120, 60, 0, 0, 0, "", view_device_power_strip_1_EditText);
		all_size.Restore_view(260, 44, 120, 140, 0, 0, 0, "", view_device_power_strip_2_EditText);
		
		// Each label shares its third argument, 30 or 250, with one of the two images.
		all_size.Restore_view(60, 60, 30, 340, 0, 0, 0, "", view_device_power_strip_1_textview); 
		all_size.Restore_view(60, 60, 250, 340, 0, 0, 0, "", view_device_power_strip_2_textview); 
		
		all_size.Restore_view(200, 200, 30, 380, 0, 0, 0, "", live_view_device_0_imageView);
		all_size.Restore_view(200, 200, 250, 380, 0, 0, 0, "", live_view_device_1_imageView);


		// Only these three views receive clicks; the EditTexts and labels get no listener.
		title_live_view_device_return_imageView.setOnClickListener(btnListener);
		live_view_device_0_imageView.setOnClickListener(btnListener);
		live_view_device_1_imageView.setOnClickListener(btnListener);
	}

	/**
	 * Initialised as a field, so it already exists when findView attaches it during onCreate.
	 */
	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every handled id closes the screen; any other id falls through and does nothing.
			switch (v.getId()) {
			case R.id.title_live_view_device_return_imageView:
				Log.i("mDevUID1","mDevUID1 = " + mDevUID);
				finish();
				break;		
			case R.id.live_view_device_0_imageView:
				finish();
				break;
			case R.id.live_view_device_1_imageView:
				finish();
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs quit and the event still goes to super; any other key goes to super untouched.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;	
		}
		return super.onKeyDown(keyCode, event);	
	}


	private void quit() {
		finish();
	}


	/**
	 * This and the three callbacks below are empty, so status changes, reads, writes and password
	 * replies alter nothing here.
	 */
	public void connectionStatusChanged(String strUid, DevConnStatus devConnStatus, int nIotcErrCode) {		

	}
	
	public void didCompleteReadData(String strUid, int sessionID, int channelIdx, int read_length, Object val) {	

	}

	public void didCompleteWriteData(int nRDT_WriteRetVal, String strUid, int sessionID, int channelIdx, int read_length, Object val) {	

	}
	
	public void didResponse_queryDevicePassword(String strUid, short usPassResponse)
	{
		
	}

}
