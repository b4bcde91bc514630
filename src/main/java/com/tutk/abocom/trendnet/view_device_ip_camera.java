/*
 * Activity for an IP camera device, with a title bar holding a return image and two images in its
 * body. onCreate reads the dev_uid extra into mDevUID and the Icon extra into the static
 * activeSession, then findView sizes the views and attaches one click listener. Only the return
 * image and the Back key do anything, and both close the screen; the device callbacks have empty
 * bodies.
 */
package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;

public class view_device_ip_camera  extends Activity implements IRegisterSmartDevListener{

	private Picture_operations_RelativeLayout all_size;
	
	private RelativeLayout view_device_ip_camera_block_title = null;
	private RelativeLayout view_device_ip_camera_block_middle = null;
	
	private ImageView title_view_device_ip_camera_return_imageView = null;
	private ImageView title_view_device_ip_camera_imageView = null;
	
	private ImageView view_device_ip_camera_0_imageView = null;
	private ImageView view_device_ip_camera_1_imageView = null;
	

	private String mDevUID;//The Device Identification.
	/**
	 * Static, so it is shared by all instances and keeps the value from the last created screen
	 * after that screen closes; it is -1 until a screen is created.
	 */
	public static int activeSession = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_device_ip_camera);
    
        Bundle bundle = this.getIntent().getExtras();//get the bundle object by Intent
        // The launching intent must carry extras, or bundle is null and this line throws.
        mDevUID  =bundle.getString("dev_uid");

        // Bundle.getInt yields 0 when Icon is absent, so that case also overwrites the -1 default.
        activeSession = bundle.getInt("Icon");
        findView();
    }
    private void findView()
    {
    	// Scaling uses the screen width and the screen height minus the status and title bar
    	// heights, all read from app_static_variables.
    	all_size = new Picture_operations_RelativeLayout(app_static_variables.get_widthPixels(), (int)(app_static_variables.get_heightPixels()-(app_static_variables.get_statusBarHeight()+app_static_variables.get_titleBarHeight())) ,app_static_variables.get_density(),0);

		view_device_ip_camera_block_title = (RelativeLayout) findViewById(R.id.view_device_ip_camera_block_title);
		view_device_ip_camera_block_middle = (RelativeLayout) findViewById(R.id.view_device_ip_camera_block_middle);
		
		title_view_device_ip_camera_return_imageView = (ImageView) findViewById(R.id.title_view_device_ip_camera_return_imageView);
		title_view_device_ip_camera_imageView = (ImageView) findViewById(R.id.title_view_device_ip_camera_imageView);
		
		view_device_ip_camera_0_imageView = (ImageView) findViewById(R.id.view_device_ip_camera_0_imageView);
		view_device_ip_camera_1_imageView = (ImageView) findViewById(R.id.view_device_ip_camera_1_imageView);
		

		all_size.Restore_layout(480, 85, 0, 0, 0, 0, 0, view_device_ip_camera_block_title);
		all_size.Restore_view(480, 85, 0, 0, 0, 0, 0, "", title_view_device_ip_camera_imageView);
		all_size.Restore_view(85, 85, 0, 0, 0, 0, 0, "", title_view_device_ip_camera_return_imageView);
		
		// The middle block's fourth argument, 85, equals the title block's second argument.
		all_size.Restore_layout(480, 715, 0, 85, 0, 0, 0, view_device_ip_camera_block_middle);
		all_size.Restore_view(200, 200, 130, 100, 0, 0, 0, "", view_device_ip_camera_0_imageView);
		all_size.Restore_view(200, 200, 130, 400, 0, 0, 0, "", view_device_ip_camera_1_imageView);
		
		title_view_device_ip_camera_return_imageView.setOnClickListener(btnListener);
		view_device_ip_camera_0_imageView.setOnClickListener(btnListener);
		// Both body images share btnListener, whose switch handles only the return image, so taps
		// on them do nothing.
		view_device_ip_camera_1_imageView.setOnClickListener(btnListener);
    }
    
    /**
     * Every Back event, repeats included, calls quit() and is then still passed to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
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
	 * All device callbacks are empty, so status changes, data transfers and password replies are
	 * ignored by this screen.
	 */
	@Override
	public void connectionStatusChanged(String strUid,DevConnStatus enumConnStatus, int nIotcErrCode) {
	
	}

	@Override
	public void didCompleteReadData(String strUid, int sessionID, int channelIdx, int read_length, Object val) {
	
	}


	@Override
	public void didCompleteWriteData(int nRDT_WriteRetVal, String strUid, int sessionID, int channelIdx, int read_length, Object val) {

	}


	@Override
	public void didResponse_queryDevicePassword(String strUid, short usPassResponse) {
	
	}
    
    
	private View.OnClickListener btnListener = new View.OnClickListener() {
    	public void onClick(View v) 
    	{
    		switch (v.getId()) 
        	{
        		
        		case R.id.title_view_device_ip_camera_return_imageView:
        			quit();
        			break;
    		
        	}
    	}
    };
    
}
