/*
 * Shows a device screen with a title bar and two images, taking "dev_uid" and "Icon" from the
 * intent extras and sizing every view through a Picture_operations_RelativeLayout built from the
 * screen metrics. Only the return image has a click case, so it and Back are the two ways the
 * screen closes; taps on the two images reach the listener and are ignored. The smart-device
 * callbacks are empty, and the static activeSession holds the value read by the most recent
 * onCreate.
 */
package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;

public class view_device_smart_plug extends Activity implements IRegisterSmartDevListener {

	private Picture_operations_RelativeLayout all_size;

	private RelativeLayout view_device_smart_plug_block_title = null;
	private RelativeLayout view_device_smart_plug_block_middle = null;	
	private ImageView title_view_device_smart_plug_return_imageView = null;
	private ImageView title_view_device_smart_plug_imageView = null;
	private ImageView view_device_smart_plug_0_imageView = null;
	private ImageView view_device_smart_plug_1_imageView = null;
	

	private String mDevUID;

	/**
	 * Shared by all instances; it stays -1 only until the first onCreate.
	 */
	public static int activeSession = -1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.view_device_smart_plug);
		
		// No extras means a null bundle and a NullPointerException on the next line.
		Bundle bundle = this.getIntent().getExtras();
		mDevUID = bundle.getString("dev_uid");
		activeSession = bundle.getInt("Icon");		
		Log.i("mDevUID","mDevUID = " + mDevUID); 
		// Needs the layout set above, since findViewById only sees inflated views.
		findView(); 
	}

	private void findView(){
		// The available height is display height minus status bar and title bar heights, for
		// example 800 minus (25 + 50) gives 725.
		all_size = new Picture_operations_RelativeLayout(app_static_variables.get_widthPixels(), 
				(int)(app_static_variables.get_heightPixels() 
						- ( app_static_variables.get_statusBarHeight() 
								+ app_static_variables.get_titleBarHeight()  )), 
								app_static_variables.get_density(), 0);

		view_device_smart_plug_block_title = (RelativeLayout) findViewById(R.id.view_device_smart_plug_block_title);
		view_device_smart_plug_block_middle = (RelativeLayout) findViewById(R.id.view_device_smart_plug_block_middle);		
		title_view_device_smart_plug_return_imageView = (ImageView) findViewById(R.id.title_view_device_smart_plug_return_imageView);
		title_view_device_smart_plug_imageView = (ImageView) findViewById(R.id.title_view_device_smart_plug_imageView);		
		view_device_smart_plug_0_imageView = (ImageView) findViewById(R.id.view_device_smart_plug_0_imageView);
		view_device_smart_plug_1_imageView = (ImageView) findViewById(R.id.view_device_smart_plug_1_imageView);

		all_size.Restore_layout(480, 85, 0, 0, 0, 0, 0, view_device_smart_plug_block_title);
		all_size.Restore_view(480, 85, 0, 0, 0, 0, 0, "", title_view_device_smart_plug_imageView);
		all_size.Restore_view(85, 85, 0, 0, 0, 0, 0, "", title_view_device_smart_plug_return_imageView);		
		all_size.Restore_layout(480, 715, 0, 85, 0, 0, 0, view_device_smart_plug_block_middle);
		// Both images share 200, 200 and 130 and differ only in the fourth argument, 100 against
		// 400.
		all_size.Restore_view(200, 200, 130, 100, 0, 0, 0, "", view_device_smart_plug_0_imageView);
		all_size.Restore_view(200, 200, 130, 400, 0, 0, 0, "", view_device_smart_plug_1_imageView);
		
		title_view_device_smart_plug_return_imageView.setOnClickListener(btnListener);
		view_device_smart_plug_0_imageView.setOnClickListener(btnListener);
		view_device_smart_plug_1_imageView.setOnClickListener(btnListener);

	}

	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		
			// Only the return image is handled; the two image ids match no case.
			switch (v.getId()) {
			case R.id.title_view_device_smart_plug_return_imageView:
				finish();
				break;			
							
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls quit and still passes the event to super.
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
	 * Empty, like the three callbacks below; the device never updates this screen.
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
