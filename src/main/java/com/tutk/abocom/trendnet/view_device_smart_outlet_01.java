/*
 * Shows a device screen that takes "dev_uid" and "Icon" from the intent extras, binds its title,
 * image and text views and sizes them through a Picture_operations_RelativeLayout built from the
 * display metrics. Clicks from the return image and both large images go to one listener, but only
 * the return image has a case, so taps on the other two do nothing. The voltage and current text
 * views are sized but never written, and the smart-device callbacks are empty. Back closes the
 * activity, and the static activeSession keeps the value from the latest onCreate.
 */
package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;

public class view_device_smart_outlet_01 extends Activity implements IRegisterSmartDevListener {

	private Picture_operations_RelativeLayout all_size;

	private RelativeLayout view_device_smart_outlet_01_block_title = null;
	private RelativeLayout view_device_smart_outlet_01_block_middle = null;	
	private ImageView title_view_device_smart_outlet_01_return_imageView = null;
	private ImageView title_view_device_smart_outlet_01_imageView = null;
	private ImageView view_device_smart_outlet_01_0_imageView = null;
	private ImageView view_device_smart_outlet_01_1_imageView = null;
	private TextView  view_device_smart_outlet_01_txtVoltage = null;
	private TextView  view_device_smart_outlet_01_txtCurrent = null;			
	private TextView  view_device_smart_outlet_01_edit_txtVoltage = null;			
	private TextView  view_device_smart_outlet_01_edit_txtCurrent = null;	

	private String mDevUID;
	/**
	 * One value for every instance of this class, replaced by each onCreate.
	 */
	public static int activeSession = -1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.view_device_smart_outlet_01);
		
		Bundle bundle = this.getIntent().getExtras();
		// An intent with no extras leaves bundle null and this line throws; an absent key only
		// gives null.
		mDevUID = bundle.getString("dev_uid");
		// An absent "Icon" key yields 0 from Bundle.getInt, not -1.
		activeSession = bundle.getInt("Icon");		
		Log.i("mDevUID","mDevUID = " + mDevUID); 
		// Runs after setContentView so findViewById can see the inflated views.
		findView(); 
	}

	private void findView(){
		// The height handed over is the display height less the status and title bar heights; with
		// 1280, 50 and 96 that is 1134.
		all_size = new Picture_operations_RelativeLayout(app_static_variables.get_widthPixels(), 
				(int)(app_static_variables.get_heightPixels() 
						- ( app_static_variables.get_statusBarHeight() 
								+ app_static_variables.get_titleBarHeight()  )), 
								app_static_variables.get_density(), 0);

		view_device_smart_outlet_01_block_title = (RelativeLayout) findViewById(R.id.view_device_smart_outlet_01_block_title);
		view_device_smart_outlet_01_block_middle = (RelativeLayout) findViewById(R.id.view_device_smart_outlet_01_block_middle);		
		view_device_smart_outlet_01_txtVoltage = (TextView) findViewById(R.id.view_device_smart_outlet_01_txtVoltage);
		view_device_smart_outlet_01_txtCurrent = (TextView) findViewById(R.id.view_device_smart_outlet_01_txtCurrent);				
		view_device_smart_outlet_01_edit_txtVoltage = (TextView) findViewById(R.id.view_device_smart_outlet_01_edit_txtVoltage);
		view_device_smart_outlet_01_edit_txtCurrent = (TextView) findViewById(R.id.view_device_smart_outlet_01_edit_txtCurrent);			
		title_view_device_smart_outlet_01_return_imageView = (ImageView) findViewById(R.id.title_view_device_smart_outlet_01_return_imageView);
		title_view_device_smart_outlet_01_imageView = (ImageView) findViewById(R.id.title_view_device_smart_outlet_01_imageView);		
		view_device_smart_outlet_01_0_imageView = (ImageView) findViewById(R.id.view_device_smart_outlet_01_0_imageView);
		view_device_smart_outlet_01_1_imageView = (ImageView) findViewById(R.id.view_device_smart_outlet_01_1_imageView);
		

		all_size.Restore_layout(480, 85, 0, 0, 0, 0, 0, view_device_smart_outlet_01_block_title);
		all_size.Restore_view(480, 85, 0, 0, 0, 0, 0, "", title_view_device_smart_outlet_01_imageView);
		all_size.Restore_view(85, 85, 0, 0, 0, 0, 0, "", title_view_device_smart_outlet_01_return_imageView);		
		all_size.Restore_layout(480, 715, 0, 85, 0, 0, 0, view_device_smart_outlet_01_block_middle);
		all_size.Restore_view(250, 250, 120, 100, 0, 0, 0, "", view_device_smart_outlet_01_0_imageView);
		
		// The voltage and current labels share third argument 130 and their edit views 210, while
		// the fourth argument, 440 or 530, pairs each label with its edit view.
		all_size.Restore_view(300, 200, 130, 440, 0, 0, 0, "", view_device_smart_outlet_01_txtVoltage); 		
		all_size.Restore_view(300, 200, 130, 530, 0, 0, 0, "", view_device_smart_outlet_01_txtCurrent); 																												

		all_size.Restore_view(300, 200, 210, 440, 0, 0, 0, "", view_device_smart_outlet_01_edit_txtVoltage); 		
		all_size.Restore_view(300, 200, 210, 530, 0, 0, 0, "", view_device_smart_outlet_01_edit_txtCurrent); 
		
		all_size.Restore_view(300, 200, 100, 400, 0, 0, 0, "", view_device_smart_outlet_01_1_imageView);
		

		// Both large images get the shared listener even though it has no case for their ids.
		title_view_device_smart_outlet_01_return_imageView.setOnClickListener(btnListener);
		view_device_smart_outlet_01_0_imageView.setOnClickListener(btnListener);
		view_device_smart_outlet_01_1_imageView.setOnClickListener(btnListener);
		
	

	}

	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {


			// Only the return image closes the screen; the two image ids match no case and have no
			// effect.
			switch (v.getId()) {
			case R.id.title_view_device_smart_outlet_01_return_imageView:
				finish();
				break;	

			
			}
		}
	};

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes through quit and still hands the event to super.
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
	 * This callback and the three below are empty, so nothing from the device fills the voltage or
	 * current text.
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
