/*
 * Shows the home screen's list of saved smart-home devices and routes the user from it to the add,
 * view, settings and remove flows. On first creation it loads up to eight devices from the local
 * SQLite table into two shared static collections, and an inner BaseAdapter draws each one in a
 * swipe list. This activity is set as listener on each device and as delegate on class-250
 * outlets. Their connection, on/off and password replies update device state and trigger redraws
 * through runOnUiThread. On start, class-250 outlets are sent clock, on/off-query and
 * authentication commands, and destroying the activity ends the whole process.
 */
package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.Logger.Glog;
import com.tutk.appteam.SwipeListView;
import com.tutk.smarthome.IOTCHomeAutomationCtrl;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;
import com.tutk.smarthome.dev.SmartDevBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements three callback interfaces so that one instance can be handed to every device as its
 * listener and to class-250 outlets as their delegate; most of those callbacks are empty here.
 */
public class Activity_main_frame extends GaSherlockActivity implements
	IRegisterSmartDevListener, View.OnClickListener, Outlet_STT_PL.IRegisterSTT_PLOutletListener {
	String TAG_ActivityLife = "Activity_Life";
	private static final String TAG = "Activity_main_frame";
	/**
	 * Caps both the SQL LIMIT used when loading saved devices and the in-memory list size when a
	 * newly added device is accepted.
	 */
	public static final int DEVICE_MAX_LIMITS = 8;
	private static final int PLUG_MAX_LIMITS = 8;

	/**
	 * Of these codes, onActivityResult acts only on ADD and EDIT; results from the VIEW screens
	 * arrive with no effect.
	 */
	private static final int REQUEST_CODE_SMARTHOMEDEVICE_ADD = 0;
	private static final int REQUEST_CODE_SMARTHOMEDEVICE_VIEW = 1;
	private static final int REQUEST_CODE_SMARTHOMEDEVICE_EDIT = 2;
	private static final int REQUEST_CODE_SMARTHOMEDEVICE_HISTORY = 3;

	/**
	 * Static, so the list outlives an activity instance for as long as the process lives; the
	 * adapter reads it by position, and findView skips the database load when it already has
	 * entries.
	 */
	public static List<SmartDevBase> mDeviceList = Collections.synchronizedList(new ArrayList<SmartDevBase>());
	/**
	 * Kept in step with mDeviceList by UID: both add paths put here and Remove_DeviceList removes
	 * here. A UID added twice replaces its map entry while the list gains a second entry.
	 */
	public static HashMap<String, SmartDevBase> mDevList = new HashMap<String, SmartDevBase>();
	
	private SwipeListView listView;
	private DeviceListAdapter adapter;
	
	/**
	 * Written by openContextMenu and read when the context menu's Remove item is chosen, so it
	 * must be set before the menu is shown.
	 */
	private String selected_mstrUid;
	private View addDeviceView;
	
	protected static final int listView_Device_MENU_BUTTON_edit = 1;
	protected static final int listView_Device_MENU_BUTTON_remove = 2;
	
	private RelativeLayout linblock_bottom = null ;
	private RelativeLayout rel_block_middl = null ;
	private RelativeLayout rel_block_middl_list = null;

	private LinearLayout setting_linLinearLayout = null ;
	private LinearLayout devices_linearlayout = null;
	private LinearLayout add_device_linearlayout = null;
	private RelativeLayout block_title = null;
	private ImageView setting_imageView = null ;	
	private ImageView devices_imageView = null ;	
	private ImageView add_device_imageView = null ;	
	private ImageView icon_all_device_imageView = null;
	private ImageView icon_ip_cam_imageView = null;
	private ImageView icon_all_smart_plug_imageView = null;
	private ImageView icon_all_power_strip_imageView = null;
	private ImageView icon_ir_remote_imageView  = null;
	private ImageView icon_smart_outlet_imageView = null;
	private ImageView search_imageView = null;
	private short selected_ClassCode = 0; 
	/**
	 * Flipped between the literals "YES" and "NO" by the settings button; getView shows each row's
	 * delete icon only while it is "YES".
	 */
	private String selected_set_img = "NO";
	/**
	 * Shared by all devices rather than kept per UID: either password callback sets it,
	 * connectionStatusChanged clears it after one redraw on a Connected event, and didResponse_S
	 * redraws only while it is set.
	 */
	private boolean bPasswordResponse = false;
	private Picture_operations_RelativeLayout all_size;
	private  Bitmap bmp;
	
	/**
	 * Posted through runOnUiThread by the lifecycle and device callbacks so that the list redraw
	 * runs on the UI thread.
	 */
	Runnable rUIAdapter = new Runnable() {

		@Override
		public void run() 
		{
			adapter.notifyDataSetChanged();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the title is already set when the base class's
		// onCreate runs.
		mstrTitle = getString(R.string.title_main);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_frame_list);
		
		Glog.E(TAG_ActivityLife, "+++onCreate:Activity_main_frame");
		// The base class's action-bar buttons are hidden only when they exist, because this is the
		// top screen with nothing to go back to or refresh.
		if (mActionBarBtn_Back != null)
			mActionBarBtn_Back.setVisibility(View.INVISIBLE);
		if (mActionBarBtn_Refresh != null)
			mActionBarBtn_Refresh.setVisibility(View.INVISIBLE);
		

		Glog.W(TAG, "AVAPIsVerion:" + IOTCHomeAutomationCtrl.getAVAPIsVersion());
		Glog.W(TAG, "IOTCAPIsVersion:" + IOTCHomeAutomationCtrl.getIOTCAPIsVersion());
		Glog.W(TAG, "RDTAPIsVerion:" + IOTCHomeAutomationCtrl.getRDTAPIsVersion());
		
		findView();
	}
	
	/**
	 * Binds the views, scales them through Picture_operations_RelativeLayout, wires the click
	 * handlers, attaches the adapter, and finally loads saved devices. The adapter must exist
	 * before initDeviceList, which calls notifyDataSetChanged on it.
	 */
	private void findView()
	{

		rel_block_middl = (RelativeLayout) findViewById(R.id.block_middle);
		// The category grid starts hidden so the device list is what the user sees first.
		rel_block_middl.setVisibility(View.GONE);
		linblock_bottom = (RelativeLayout) findViewById(R.id.block_bottom);
		rel_block_middl_list = (RelativeLayout) findViewById(R.id.block_middle_list);
		setting_imageView = (ImageView) findViewById(R.id.setting_imageView);
		devices_imageView = (ImageView) findViewById(R.id.devices_imageView);
		add_device_imageView = (ImageView) findViewById(R.id.add_device_imageView);
		
		icon_all_device_imageView = (ImageView) findViewById(R.id.icon_all_device_imageView);
		icon_ip_cam_imageView = (ImageView) findViewById(R.id.icon_ip_cam_imageView);
		icon_all_smart_plug_imageView = (ImageView) findViewById(R.id.icon_all_smart_plug_imageView);
		icon_all_power_strip_imageView = (ImageView) findViewById(R.id.icon_all_power_strip_imageView);
		icon_ir_remote_imageView = (ImageView) findViewById(R.id.icon_ir_remote_imageView);
		icon_smart_outlet_imageView = (ImageView) findViewById(R.id.icon_smart_outlet_imageView);
		search_imageView = (ImageView) findViewById(R.id.search_imageView);
		
		listView = (SwipeListView) findViewById(R.id.lstDevicesList); 
		// Each row's right pane is later sized to this width, taken from the list itself.
		adapter = new DeviceListAdapter(this,listView.getRightViewWidth()); 
		
		// Usable height is the screen height minus status bar and title bar; for example 1280 -
		// (50 + 96) = 1134 pixels are passed along with the full width and density.
		all_size = new Picture_operations_RelativeLayout(
				app_static_variables.get_widthPixels(),
				(int)(app_static_variables.get_heightPixels()-(app_static_variables.get_statusBarHeight()+app_static_variables.get_titleBarHeight())),
				app_static_variables.get_density(),0);
		all_size.Restore_layout(480, 70,0, 645, 0, 0, 0, linblock_bottom);
		all_size.Restore_layout(480, 645,0, 0, 0, 0, 0, rel_block_middl);
		all_size.Restore_layout(480, 645,0, 0, 0, 0, 0, rel_block_middl_list);
		
		// The six category icons all get 240 and 204 as their first two arguments, while the next
		// two arguments step through 0 and 240 and through 0, 204 and 408.
		all_size.Restore_view(240, 204, 0, 0, 0, 0, 0, "", icon_all_device_imageView );
		all_size.Restore_view(240, 204, 240, 0, 0, 0, 0, "", icon_ip_cam_imageView );
		all_size.Restore_view(240, 204, 0, 204, 0, 0, 0, "", icon_all_smart_plug_imageView );
		all_size.Restore_view(240, 204, 240, 204, 0, 0, 0, "", icon_all_power_strip_imageView );
		all_size.Restore_view(240, 204, 0, 408, 0, 0, 0, "", icon_ir_remote_imageView );
		all_size.Restore_view(240, 204, 240, 408, 0, 0, 0, "", icon_smart_outlet_imageView );
		all_size.Restore_view(480, 74, 0,0, 0,0, 0, "", search_imageView );
		search_imageView.setVisibility(View.GONE);
		all_size.Restore_view(480, 581, 0,0, 0,0, 0, "", listView );
		all_size.Restore_view(240, 80, 0,0, 0,0, 0, "", setting_imageView );
		all_size.Restore_view(240, 80, 240,0, 0,0, 0, "", add_device_imageView );
		
		icon_all_device_imageView.setOnClickListener(this);
		icon_ip_cam_imageView.setOnClickListener(this);
		icon_all_smart_plug_imageView.setOnClickListener(this);
		icon_all_power_strip_imageView.setOnClickListener(this);
		icon_ir_remote_imageView.setOnClickListener(this);
		icon_smart_outlet_imageView.setOnClickListener(this);
		setting_imageView.setOnClickListener(this);
		devices_imageView.setVisibility(View.GONE);
		add_device_imageView.setOnClickListener(this);
		
		listView.setAdapter(adapter);
	
		addDeviceView = getLayoutInflater().inflate( R.layout.activity_add_device_row, null);
		
		// True only when the static list is empty. When an activity is recreated in a process that
		// still holds, say, three devices, the database is not read again, so those devices are
		// not added a second time.
		boolean bFirstTime = (mDeviceList.size() > 0) ? false : true;
		initDeviceList(bFirstTime);
	}
	private void delDB()
	{
		DatabaseManager aboDB = new DatabaseManager(this);
		aboDB.deleteTable();
	}
	private void SetAbocomTime(SmartDevBase new_smart_dev)
	{
		// class code 250: Outlet_Abocom
		if(new_smart_dev.musClassCode == 250)
		{
			SimpleDateFormat formatter = new SimpleDateFormat ("MMddHHmmyyyy");
			Date curDate =new Date(System.currentTimeMillis());
			String date = formatter.format(curDate);
			Glog.E(TAG, "Date: "+ date);
			
			Outlet_Abocom outlet = (Outlet_Abocom)new_smart_dev;
			outlet.cmdSetTime(date);
		}
	}
	/**
	 * Rebuilds device objects from the SmartDevBase table; rows the factory cannot build come back
	 * as null and are skipped. The method does nothing when bFirstTime is false.
	 */
	private void initDeviceList(boolean bFirstTime)
	{	
		Glog.E(TAG_ActivityLife, "+++initDeviceList:Activity_main_frame");
		if(bFirstTime){
			DatabaseManager aboDB = new DatabaseManager(this);
	        SQLiteDatabase db = aboDB.getReadableDatabase();
	        // The order-by argument carries the limit, so the query sorts by _id and returns only
	        // the first eight rows, for example rows 1 to 8 out of 12.
	        Cursor cursor = db.query("SmartDevBase", 
	                        new String[] { "_id", "mstrUid", "musClassCode", "mstrProdName", "mstrName", "mstrPwd", "mnSmartLoc" }, null, null, null, null, 
	                        "_id LIMIT "+DEVICE_MAX_LIMITS);
	        while (cursor.moveToNext()) 
	        {
	                      // Column indices follow the projection order. Index 0 (_id) is fetched
	                      // but not used.
	                      String dev_uid = cursor.getString(1);
						  short usClassCode = (short)cursor.getInt(2);
						  String strProdName = cursor.getString(3);
						  String strName = cursor.getString(4);
						  String strPwd = cursor.getString(5);
						  int nSmartLoc = cursor.getInt(6);
						  SmartDevBase new_smart_dev = SmartDevFactory.onStart_NewSmartDev(dev_uid, usClassCode, strPwd, strProdName, strName, nSmartLoc, this);
						if (new_smart_dev != null) 
						{
							// Each built device goes into both collections under its UID before
							// the adapter is told to redraw.
							mDeviceList.add(new_smart_dev);
							mDevList.put(dev_uid, new_smart_dev);
							adapter.notifyDataSetChanged();
						}
	        }
	        // Closing the cursor before the database releases the query's resources.
	        cursor.close();
	        db.close();
		}
	}
	/**
	 * Adds Edit and Remove entries. Edit is consumed with no action in onContextItemSelected,
	 * while Remove deletes the device whose UID openContextMenu recorded.
	 */
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		menu.add(0, listView_Device_MENU_BUTTON_edit, 0, getString(R.string.listView_Device_MENU_edit));
		menu.add(0, listView_Device_MENU_BUTTON_remove, 1, getString(R.string.listView_Device_MENU_Remove));
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override  
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean bResult = true;
		  switch (item.getItemId()) 
		  { 
		    case listView_Device_MENU_BUTTON_edit:
		    	break;
		    case listView_Device_MENU_BUTTON_remove:
		    	Remove_DeviceList(selected_mstrUid);
		    	break;
		    default:
		    	bResult = super.onContextItemSelected(item); 
		  } 
		
		  return bResult; 
	}
   /**
    * Records which device the menu concerns before showing it; onContextItemSelected has no other
    * way to know the target UID.
    */
   protected void openContextMenu(View v, String mstrUid) 
   {
		selected_mstrUid = mstrUid;
		super.openContextMenu(v);
   }
	/**
	 * For ADD with RESULT_OK, the device is rebuilt from the extras and added only if it was built
	 * and fewer than eight devices are listed. With eight already listed, the new device object is
	 * created and then dropped. Other result codes for ADD are ignored. Any EDIT result, whatever
	 * its code, just triggers a redraw so renamed or changed devices show up.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SMARTHOMEDEVICE_ADD) 
		{
			switch (resultCode) 
			{
				case Activity.RESULT_OK: 
				{
					// Assumes RESULT_OK always comes with a non-null Intent carrying these keys.
					Bundle extras = data.getExtras();
					String strUid = extras.getString("mstrUid");
					short usClassCode = (short) extras.getInt("musClassCode");
					String strProdName = extras.getString("mstrProdName");
					String strName = extras.getString("mstrName");
					String strPwd = extras.getString("mstrPwd");
					int nSmartLoc = extras.getInt("mnSmartLoc");
					
					SmartDevBase new_smart_dev = SmartDevFactory.onStart_NewSmartDev(strUid, usClassCode, strPwd, strProdName, strName, nSmartLoc, this);
					if (new_smart_dev != null && mDeviceList.size() < DEVICE_MAX_LIMITS) 
					{
						mDeviceList.add(new_smart_dev);
						mDevList.put(strUid, new_smart_dev);
						adapter.notifyDataSetChanged();
					}
				}
					break;
			}
		}
		else if(requestCode == REQUEST_CODE_SMARTHOMEDEVICE_EDIT)
		{
			runOnUiThread(rUIAdapter);
		}
	}
	
	/**
	 * Runs on every start, including the one after onRestart. Each device is re-bound to this
	 * instance, because the static list may hold devices created under an earlier activity.
	 * Class-250 outlets also get this activity as delegate, the current clock, an on/off query and
	 * client authentication with their stored UID and password.
	 */
	@Override
	protected void onStart() 
	{
		Glog.E(TAG_ActivityLife, "+++onStart:Activity_main_frame");
	 	if(mDeviceList != null)
		{
	 		// The size is read once, so the loop assumes no device is added or removed while it
	 		// runs.
	 		int dev_size = mDeviceList.size();
			for(int i=0;i<dev_size;i++)
			{
				SmartDevBase dev = mDeviceList.get(i);
				dev.listener = this;
				// class code 250: Outlet_Abocom
				if(dev.musClassCode == 250)
				{
					// The pattern gives a 12-character string: two-digit month, day, 24-hour hour
					// and minute, then the four-digit year.
					SimpleDateFormat formatter = new SimpleDateFormat ("MMddHHmmyyyy");
					Date curDate =new Date(System.currentTimeMillis());
					String date = formatter.format(curDate);
					Glog.E(TAG, "Date: "+ date);
					
					Outlet_Abocom outlet = (Outlet_Abocom)dev;
					outlet.delegate_STT_PLOutlet = this;
					outlet.cmdSetTime(date);
					outlet.cmdQueryOnOff((byte)1);
					outlet.mIotcHACtrl.hacmd_ClientAuthentication(dev.mstrUid, dev.mstrPwd);
						
				}
			}
		}
		// The base class's onStart runs only after every device has been re-bound and sent its
		// commands.
		super.onStart();
	}
	/**
	 * Android calls onStart right after this method, so the outlet commands in onStart still
	 * follow; here only the listeners are re-bound and a redraw is posted.
	 */
	@Override
	protected void onRestart() 
	{
		Glog.E(TAG_ActivityLife, "+++onRestart:Activity_main_frame");
		if(mDeviceList != null)
		{
			for(int i=0;i<mDeviceList.size();i++)
			{
				SmartDevBase dev = mDeviceList.get(i);
				dev.listener = this;
			}
		}
		runOnUiThread(rUIAdapter);
		super.onRestart();
	}
	@Override
	protected void onDestroy() {
		Glog.E(TAG_ActivityLife, "+++onDestroy:Activity_main_frame");
		super.onDestroy();
		quit();
	}
	
	/**
	 * Cancels the app's notifications, finishes, then kills its own process. Because the static
	 * device collections die with the process, the next launch reloads them from the database.
	 */
	private void quit()
    {
        stopOnGoingNotification();
        finish();
        System.out.println("kill process");
	      int pid = android.os.Process.myPid();
	      android.os.Process.killProcess(pid);
    }

    //清除狀態攔上面的通知訊息
    private void stopOnGoingNotification()
    {
    	// Cancels only notification ids 0 and 1 posted by this app; any other id stays visible.
    	NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
    	nm.cancel(0);
    	nm.cancel(1);
    }
   
    
	/**
	 * A static helper that any Context can use. The single button has an empty handler, so tapping
	 * it only closes the dialog through the default button behaviour.
	 */
	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnTitle)
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dlgBuilder.setTitle(title);
		dlgBuilder.setMessage(message);
		
		dlgBuilder.setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}
	
	/**
	 * Switches back to the list view and sets all six category icons to their "off" images.
	 * onClick then lights the tapped icon, so exactly one is highlighted afterwards.
	 */
	void clearMiddle()
	{
		rel_block_middl.setVisibility(View.GONE);
		rel_block_middl_list.setVisibility(View.VISIBLE);
		
		icon_all_device_imageView.setImageResource(R.drawable.icon_all_device_off);
		icon_ip_cam_imageView.setImageResource(R.drawable.icon_ip_cam_off);
		icon_all_smart_plug_imageView.setImageResource(R.drawable.icon_all_smart_plug_off);
		icon_all_power_strip_imageView.setImageResource(R.drawable.icon_all_power_strip_off);
		icon_ir_remote_imageView.setImageResource(R.drawable.icon_ir_remote_off);		
		icon_smart_outlet_imageView.setImageResource(R.drawable.icon_smart_outlet_off);

	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) 
		{
			case R.id.icon_all_device_imageView:
				clearMiddle();
				icon_all_device_imageView.setImageResource(R.drawable.icon_all_device_on);
				break;
			case R.id.icon_ip_cam_imageView:
				clearMiddle();
				icon_ip_cam_imageView.setImageResource(R.drawable.icon_ip_cam_on);
				break;
			case R.id.icon_all_smart_plug_imageView:
				clearMiddle();
				icon_all_smart_plug_imageView.setImageResource(R.drawable.icon_all_smart_plug_on);
				break;
			case R.id.icon_all_power_strip_imageView:
				clearMiddle();
				icon_all_power_strip_imageView.setImageResource(R.drawable.icon_all_power_strip_on);
				break;
			case R.id.icon_ir_remote_imageView:
				clearMiddle();
				icon_ir_remote_imageView.setImageResource(R.drawable.icon_ir_remote_on);
				break;
			case R.id.icon_smart_outlet_imageView:
				clearMiddle();
				icon_smart_outlet_imageView.setImageResource(R.drawable.icon_smart_outlet_on);
				break;
			// Toggles delete mode and redraws, so getView shows or hides each row's delete icon;
			// the list is also forced back into view.
			case R.id.setting_imageView:
				if(selected_set_img == "YES"){
					selected_set_img = "NO";
				}else{
					selected_set_img = "YES";
				}
				rel_block_middl_list.setVisibility(View.VISIBLE);
				rel_block_middl.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			case R.id.devices_imageView:
				if(rel_block_middl.getVisibility() == View.GONE){
					rel_block_middl.setVisibility(View.VISIBLE);
					rel_block_middl_list.setVisibility(View.GONE);
				}else{
					rel_block_middl.setVisibility(View.GONE);
					rel_block_middl_list.setVisibility(View.VISIBLE);
				}
				break;
			// The add screen is opened with an empty bundle; its answer comes back to
			// onActivityResult under REQUEST_CODE_SMARTHOMEDEVICE_ADD.
			case R.id.add_device_imageView:
				Intent intent = new Intent();
				intent.setClass(this, Activity_add_device.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_CODE_SMARTHOMEDEVICE_ADD);
				doTransitionNext();
				break;
			
		}
	}
	
	/**
	 * Any status other than Connected always redraws. A Connected event redraws only if a password
	 * reply has arrived since the last such redraw, and then clears the flag. Since the flag is
	 * not tied to a UID, one device's password reply lets the next Connected event from any device
	 * redraw.
	 */
	@Override
	public void connectionStatusChanged(String strUid, DevConnStatus devConnStatus, int nIotcErrCode) 
	{
		Glog.E("connectionStatusChanged", "UID:" + strUid + "  ,Status:" + devConnStatus.toString());
		if(devConnStatus.equals(DevConnStatus.DevConnected)){
			Glog.D("connectionStatusChanged", "bPasswordResponse:" + String.valueOf(bPasswordResponse));
			if(bPasswordResponse){
				runOnUiThread(rUIAdapter);
				bPasswordResponse = false;
			}
		}else{
			runOnUiThread(rUIAdapter);
		}

	}

	@Override
	public void didCompleteReadData(String strUid, int sessionID,int channelIdx, int read_length, Object val) 
	{

	}

	@Override
	public void didCompleteWriteData(int nRDT_WriteRetVal, String strUid, int sessionID, int channelIdx, int read_length, Object val) 
	{

	}
	
	/**
	 * Deletes the saved row first and drops the UID from mDevList, then disconnects and drops the
	 * matching entry from mDeviceList, then redraws.
	 */
	public void Remove_DeviceList(String sele_del_Uid)
	{
		// Both the context menu's Remove entry and the row delete confirmation dialog end up here.
		DatabaseManager aboDB = new DatabaseManager(this);
		aboDB.removeDeviceByUID(sele_del_Uid);
		mDevList.remove(sele_del_Uid);
		for(int i=0;i<mDeviceList.size();i++){
			if(mDeviceList.get(i).mstrUid == sele_del_Uid){
				mDeviceList.get(i).disconnect();
				mDeviceList.remove(i);
			}
		}
		adapter.notifyDataSetChanged();
		
	}
	/**
	 * Has no data of its own and reads the static mDeviceList directly, so every change to that
	 * list must be followed by notifyDataSetChanged. Item ids are simply positions.
	 */
	private class DeviceListAdapter extends BaseAdapter   
	{
		private LayoutInflater mInflater;
		private int mRightWidth;
		
	    public DeviceListAdapter(Context context, int rightWidth) {
	         mInflater = LayoutInflater.from(context);
	         mRightWidth = rightWidth;
	    }
		
		@Override
		public int getCount() {
			return mDeviceList.size();
		}
		@Override
		public Object getItem(int position) {
			return mDeviceList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through a ViewHolder kept as the view's tag, then rebinds all
		 * content and listeners for the current position, so no state from a row's previous device
		 * carries over except where noted.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View result = null;
            SmartDevBase dev = mDeviceList.get(position);
            if(dev == null){
            	 result = null;
            }else{
            	ViewHolder holder = null;  
            	if (convertView == null) {  
            		convertView = mInflater.inflate(R.layout.device_list, null); 
            		holder = new ViewHolder();   
                	holder.img_del = (ImageView) convertView.findViewById(R.id.img_del);
                    holder.img = (ImageView) convertView.findViewById(R.id.img);
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.title.setSingleLine();
                    holder.info = (TextView) convertView.findViewById(R.id.info);
                    holder.info.setSingleLine();
                    holder.status = (TextView) convertView.findViewById(R.id.status);
                    holder.itembody = (LinearLayout) convertView.findViewById(R.id.itemBody);
                    holder.more = (ImageButton) convertView.findViewById(R.id.more);
                    holder.list_refresh = (ImageButton) convertView.findViewById(R.id.list_refresh);

                    holder.eventlayout = (FrameLayout)convertView.findViewById(R.id.eventLayout);
                    convertView.setTag(holder);  
                    
                    holder.item_right = (RelativeLayout) convertView.findViewById(R.id.item_right);
                    holder.btnDel = (Button) convertView.findViewById(R.id.btnDel);
            	}  else {  
            		holder = (ViewHolder) convertView.getTag();  
                }  
            	
            	if(holder != null)
            	{
            		// Layout params are set on every bind, so recycled rows keep a full-width body
            		// and a right pane exactly mRightWidth wide.
            		android.widget.LinearLayout.LayoutParams lpItemBody = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT);
		            holder.itembody.setLayoutParams(lpItemBody);

		            android.widget.LinearLayout.LayoutParams lpItemRight = new LinearLayout.LayoutParams(mRightWidth,
                            LinearLayout.LayoutParams.FILL_PARENT);
		            holder.item_right.setLayoutParams(lpItemRight);

		            // The swipe-revealed delete button and the delete-mode icon both use command
		            // 3, which asks for confirmation before removing.
		            holder.btnDel.setOnClickListener(new DeviceListItem_OnClickListener(position, 3));
		            
		            int nResId = SmartDevFactory.getIconResIdByClasscode(dev.musClassCode);
		            if(selected_set_img == "NO"){
		            	holder.img_del.setVisibility(View.GONE);
		            }
		            if(selected_set_img == "YES"){

		            	holder.img_del.setVisibility(View.VISIBLE);
		            	holder.img_del.setOnClickListener(new DeviceListItem_OnClickListener(position, 3));
		            }
		            // A zero resource id from the factory leaves the image view as it was.
		            if(nResId != 0) 
		            	holder.img.setImageResource(nResId);
		            holder.title.setText(dev.mstrName);
		            holder.info.setText(dev.mstrUid);
		            holder.status.setText(getConnectionStatusString(Activity_main_frame.this, dev.mConnStatus));
		            // The indicator shows "disabled" for any status other than Connected. A
		            // connected class-250 outlet shows on or off according to mbON, and connected
		            // devices of other classes keep their current background.
		            if(dev.mConnStatus != DevConnStatus.DevConnected){
		    			holder.list_refresh.setBackgroundResource(R.drawable.status_disable);
		    		}else if(dev.mConnStatus == DevConnStatus.DevConnected){
		    			switch(dev.musClassCode)
		    			{
		    				case 250: // Outlet_Abocom
		    				{
		    					Outlet_Abocom abocom_dev = (Outlet_Abocom)dev;
		    					if(abocom_dev.mbON == false){
		    						holder.list_refresh.setBackgroundResource(R.drawable.status_off);
		    					}else{
		    						holder.list_refresh.setBackgroundResource(R.drawable.status_on);
		    					}
		    				}
		    				break;
		    			}
		    		}
		            // Command ids: 0 for a body tap opens the device's view screen, 1 for the
		            // event area or the more button opens settings, 2 for the status indicator
		            // routes like 0, and 3 asks to remove.
		            holder.itembody.setOnClickListener(new DeviceListItem_OnClickListener(position, 0));
		            holder.eventlayout.setOnClickListener(new DeviceListItem_OnClickListener(position, 1));
		            holder.more.setOnClickListener(new DeviceListItem_OnClickListener(position, 1));
		            holder.list_refresh.setOnClickListener(new DeviceListItem_OnClickListener(position, 2));
            	}
            	result = convertView;
            }  
			return result;
		}
		
	    /**
	     * Caches the row's child views so findViewById runs only when a row is first inflated.
	     */
	    public final class ViewHolder {  
	    	public ImageView img_del;
	        public ImageView img;
	        public TextView title;
	        public TextView info;
	        public TextView status;
	        public LinearLayout itembody;
	        public ImageButton more;
	        public ImageButton list_refresh;
	        public FrameLayout eventlayout;
	        RelativeLayout item_right;
	        Button btnDel;

	    }  
	}
	
	/**
	 * Keeps the position from bind time and looks the device up only when tapped, so it acts on
	 * whichever device holds that position at click time.
	 */
	private class DeviceListItem_OnClickListener implements android.view.View.OnClickListener
	{
		private final int mnPos;
		private final int mnCmdId;
		public DeviceListItem_OnClickListener(int nPos, int nCmdId)
		{
			mnPos = nPos;
			mnCmdId = nCmdId;
		}
		
		@Override
		public void onClick(View v) 
		{
			Glog.D(TAG, "DeviceListItem_OnClickListener ...mnPos:" + mnPos + " mnCmdId:" + mnCmdId);
			
			final SmartDevBase devBase = mDeviceList.get(mnPos);
			
			switch (mnCmdId) 
			{
				// Class codes 249 and 255 open view_device_smart_plug_b_link and 250 opens
				// view_device_abocom_outlet, each passing the UID as "dev_uid". They open only
				// when the device is Connected and show a toast otherwise. Any other class code
				// does nothing.
				case 0:
				{
					switch(devBase.musClassCode)
					{
						case 249:
						{
							if(devBase.mConnStatus == DevConnStatus.DevConnected)
							{
								Bundle bundle = new Bundle();
								bundle.putString("dev_uid", devBase.mstrUid);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(Activity_main_frame.this, view_device_smart_plug_b_link.class);
								startActivityForResult(intent, REQUEST_CODE_SMARTHOMEDEVICE_VIEW);
								doTransitionNext();
							}
							else
							{
								Toast.makeText(Activity_main_frame.this, "NOT ready!", Toast.LENGTH_SHORT).show();
							}
						}
						break;
						
						case 250: // Outlet_Abocom
						{
							if(devBase.mConnStatus == DevConnStatus.DevConnected)
							{
								Bundle bundle = new Bundle();
								bundle.putString("dev_uid", devBase.mstrUid);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(Activity_main_frame.this, view_device_abocom_outlet.class);
								startActivityForResult(intent, REQUEST_CODE_SMARTHOMEDEVICE_VIEW);
								doTransitionNext();
							}
							else
							{
								Toast.makeText(Activity_main_frame.this, "NOT ready!", Toast.LENGTH_SHORT).show();
							}
						}
						break;
						
						case 255:
						{
							if(devBase.mConnStatus == DevConnStatus.DevConnected)
							{
								Bundle bundle = new Bundle();
								bundle.putString("dev_uid", devBase.mstrUid);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(Activity_main_frame.this, view_device_smart_plug_b_link.class);
								startActivityForResult(intent, REQUEST_CODE_SMARTHOMEDEVICE_VIEW);
								doTransitionNext();
							}
							else
							{
								Toast.makeText(Activity_main_frame.this, "NOT ready!", Toast.LENGTH_SHORT).show();
							}
						}
							break;
					}
					
					
				}
				break;
				
				// Settings open without a connection check; coming back under the EDIT request
				// code makes onActivityResult redraw the list.
				case 1:
				{
					Bundle bundle = new Bundle();
					bundle.putString("dev_uid", devBase.mstrUid);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(Activity_main_frame.this, Activity_Device_Setting.class);
					startActivityForResult(intent, REQUEST_CODE_SMARTHOMEDEVICE_EDIT);
					doTransitionNext();
				}
				break;
				
				// Routes exactly as command 0, with the same connection check and toast for each
				// class code.
				case 2:
				{
					switch(devBase.musClassCode)
					{
						case 249:
						{
							if(devBase.mConnStatus == DevConnStatus.DevConnected)
							{
								Bundle bundle = new Bundle();
								bundle.putString("dev_uid", devBase.mstrUid);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(Activity_main_frame.this, view_device_smart_plug_b_link.class);
								startActivityForResult(intent, REQUEST_CODE_SMARTHOMEDEVICE_VIEW);
								doTransitionNext();
							}
							else
							{
								Toast.makeText(Activity_main_frame.this, "NOT ready!", Toast.LENGTH_SHORT).show();
							}
						}
						break;
						
						case 250: // Outlet_Abocom
						{
							if(devBase.mConnStatus == DevConnStatus.DevConnected)
							{
								Bundle bundle = new Bundle();
								bundle.putString("dev_uid", devBase.mstrUid);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(Activity_main_frame.this, view_device_abocom_outlet.class);
								startActivityForResult(intent, REQUEST_CODE_SMARTHOMEDEVICE_VIEW);
								doTransitionNext();
							}
							else
							{
								Toast.makeText(Activity_main_frame.this, "NOT ready!", Toast.LENGTH_SHORT).show();
							}
						}
						break;
						
						case 255:
						{
							if(devBase.mConnStatus == DevConnStatus.DevConnected)
							{
								Bundle bundle = new Bundle();
								bundle.putString("dev_uid", devBase.mstrUid);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(Activity_main_frame.this, view_device_smart_plug_b_link.class);
								startActivityForResult(intent, REQUEST_CODE_SMARTHOMEDEVICE_VIEW);
								doTransitionNext();
							}
							else
							{
								Toast.makeText(Activity_main_frame.this, "NOT ready!", Toast.LENGTH_SHORT).show();
							}
						}
							break;
					}
				}
				break;
				
				// devBase is captured as final when the row is tapped, so the confirmed removal
				// targets that device's UID even if the list changes while the dialog is open.
				case 3:
				{
                    // The builder is wrapped in the HoloAlertDialog style; Cancel has no listener,
                    // so it only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Activity_main_frame.this, R.style.HoloAlertDialog));
                    builder.setTitle(getString(R.string.listView_Device_MENU_Remove));
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							Remove_DeviceList(devBase.mstrUid);
						}
					});
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();
                    
				}
				break;
			}
		}
	}
	/**
	 * Maps the five known connection states to localized strings and any other value to "!". A
	 * null status throws NullPointerException, as any Java switch on a null enum does.
	 */
	public static String getConnectionStatusString(Context ctx, DevConnStatus status)
	{
		String strResult = "";
		
		switch (status) 
		{
			case DevConntPwdError:
				strResult = ctx.getString(R.string.connPwdError);
				break;
			case DevConntError:
				strResult = ctx.getString(R.string.connError);
				break;
			case DevDisconnected:
				strResult = ctx.getString(R.string.connDisconnect);
				break;
			case DevConnecting:
				strResult = ctx.getString(R.string.connConnecting);
				break;
			case DevConnected:
				strResult = ctx.getString(R.string.connConnected);
				break;
			default:
				strResult = "!";
				break;
		}
		
		return strResult;
	}

	/**
	 * The version and metering replies (M, R, I, V, W, E, P) have no effect on this screen; only S
	 * and the two password callbacks change state.
	 */
	@Override
	public void didResponse_M(String strUid, byte nAddr, byte[] strVersion)
	{
		
	}

	@Override
	public void didResponse_R(String strUid, byte nAddr, byte nChannel) 
	{
		
	}

	@Override
	public void didResponse_I(String strUid, byte nAddr, byte nChannel, float fCurrent) 
	{
		
	}

	@Override
	public void didResponse_V(String strUid, byte nAddr, byte nChannel, float fVoltage) 
	{
		
	}

	@Override
	public void didResponse_W(String strUid, byte nAddr, byte nChannel,
			float fWatt)
	{
		
	}

	@Override
	public void didResponse_E(String strUid, byte nAddr, byte nChannel,	float fEnergy)
	{
		
	}

	@Override
	public void didResponse_P(String strUid, byte nAddr, byte nChannel,	float fPowerFactor) 
	{
		
	}

	/**
	 * Only logged; on/off state is taken from didResponse_S instead.
	 */
	@Override
	public void didResponse_Y(String strUid, byte nAddr, boolean bON) 
	{
		Glog.D("didResponse", "didResponse_Y UID:" + strUid);
	}

	/**
	 * Finds the class-250 outlet whose UID matches and stores the reported state in mbON, which
	 * getView reads for the indicator. The list is redrawn only if a password reply has already
	 * arrived, and the flag is left set.
	 */
	@Override
	public void didResponse_S(String strUid, byte nAddr, boolean bON) 
	{
		Glog.D("didResponse", "didResponse_S UID:" + strUid);
		if(mDeviceList != null)
		{
			int dev_size = mDeviceList.size();
			for (int i = 0; i < dev_size; i++) 
			{
				SmartDevBase dev = mDeviceList.get(i);
				// class code 250: Outlet_Abocom
				if(dev.musClassCode == 250)
				{
					if(dev.mstrUid.equals(strUid))
					{
						Outlet_Abocom abocom = (Outlet_Abocom) dev;
						Glog.D("didResponse", "1.bON:" + String.valueOf(bON) + ",abocom.mbON:" + String.valueOf(abocom.mbON));
						abocom.mbON = bON;
						Glog.D("didResponse", "2.bON:" + String.valueOf(bON) + ",abocom.mbON:" + String.valueOf(abocom.mbON));
						if(bPasswordResponse)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void didResponse_ChangePassword(String strUid, String strOldPassword, String strNewPassword, short usPassResponse)
	{
		
	}

	/**
	 * Always sets the shared password flag. When the response value is 0, the matching device is
	 * disconnected with a password error, but only if it is currently Connected; any other value
	 * changes nothing else.
	 */
	@Override
	public void didResponse_queryDevicePasswordCompleted(String strUid, short usPassResponse) 
	{
		bPasswordResponse = true;
		Glog.D("connectionStatusChanged", "bPasswordResponse:" + String.valueOf(bPasswordResponse));
		if(mDeviceList != null)
		{
			if(usPassResponse == 0)
			{
				Glog.E(TAG, "didResponse_queryDevicePasswordCompleted, usPassResponse:" + String.valueOf(usPassResponse));
				int dev_size = mDeviceList.size();
				for (int i = 0; i < dev_size; i++) 
				{
					SmartDevBase dev = mDeviceList.get(i);
					if (dev.mstrUid.equals(strUid))
					{
						if (dev.mConnStatus.equals(DevConnStatus.DevConnected)) 
						{
							Glog.E(TAG, "didResponse_queryDevicePasswordCompleted, disconnect");
							dev.disconnect_pwd_err();
						}
					}
				}
			}
		}
		
	}
	/**
	 * Same as the completed variant, except that a response value of 0 disconnects the matching
	 * device with a password error whatever its current status.
	 */
	@Override
	public void didResponse_queryDevicePassword(String strUid, short usPassResponse) 
	{
		bPasswordResponse = true;
		Glog.D("connectionStatusChanged", "bPasswordResponse:" + String.valueOf(bPasswordResponse));
		if(mDeviceList != null)
		{
			if(usPassResponse == 0)
			{
				Glog.E(TAG, "didResponse_queryDevicePasswordCompleted, usPassResponse:" + String.valueOf(usPassResponse));
				int dev_size = mDeviceList.size();
				for (int i = 0; i < dev_size; i++) 
				{
					SmartDevBase dev = mDeviceList.get(i);
					if (dev.mstrUid.equals(strUid))
					{
						Glog.E(TAG, "didResponse_queryDevicePasswordCompleted, disconnect");
						dev.disconnect_pwd_err();
					}
				}
			}
		}
		
	}
}
