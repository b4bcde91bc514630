/*
 * Lets the user view and edit one smart device's nickname and password, and reconnect it. The
 * device is looked up by the "dev_uid" extra in Activity_main_frame.mDevList, and this screen
 * registers itself as that device's listener. Edits are saved in three ways: at once from the
 * title-bar back button, at once when the password field loses focus, or 3 s after the last
 * password keystroke through saveHandler. Every save writes the database on a worker thread,
 * copies the new values into the shared device object and then calls onReconnectDevice. Connection
 * and password callbacks update the status text shown on the connect button.
 */
package com.tutk.abocom.trendnet;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tutk.Logger.Glog;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;
import com.tutk.smarthome.dev.SmartDevBase;

public class Activity_Device_Setting extends GaSherlockActivity implements IRegisterSmartDevListener, View.OnClickListener
{
	/**
	 * Set by any reply to the password query. While it is false, a DevConnected callback is not
	 * shown, so "connected" appears only after the password has answered; connectionStatusChanged
	 * clears it again.
	 */
	private boolean bPasswordResponse = false;
	private EditText edtUID_Device_Setting = null;
	private EditText edtPassword_Device_Setting = null;
	private EditText edtNickName_Device_Setting = null;
	private Button btnAdvanced_Device_Setting = null;
	private Button btnconnect_Device_Setting = null;
	
	private SmartDevBase mySmartDevBase;
	private SmartDevFactory mSmartDevFactory = null;
	
	String TAG_ActivityLife = "Activity_Life";
	String TAG = "Activity_Device_Setting";
	
	/**
	 * Message what=1 is the pending save. The fields are read when the message is handled, not
	 * when it was queued, so the save uses the text as it stands after typing pauses.
	 */
	private Handler saveHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Glog.D(TAG,"closeHandler.handleMessage");
			String strUid = edtUID_Device_Setting.getText().toString();
			String strDevNickName = edtNickName_Device_Setting.getText().toString();
			String strPassword = edtPassword_Device_Setting.getText().toString();
			
			onEditDevice(strUid, strDevNickName, strPassword);
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
	   	Glog.E(TAG_ActivityLife,"+++onCreate" + TAG);
	   	
		mstrTitle = getString(R.string.title_Device_Setting);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
         
        if(mActionBarBtn_Back != null)
        	mActionBarBtn_Back.setOnClickListener(this);
        
        if(mActionBarBtn_Refresh != null)
        	mActionBarBtn_Refresh.setVisibility(View.INVISIBLE);
        
        // Precondition: the starting intent must carry "dev_uid", and that UID must already be a
        // key in Activity_main_frame.mDevList.
        Bundle bundle = getIntent().getExtras();    	            	
    	String strUid = bundle.getString("dev_uid");
    	
    	mSmartDevFactory = new SmartDevFactory();
    	
    	mySmartDevBase = Activity_main_frame.mDevList.get(strUid);
     	// Routes this device's callbacks here. onRestart sets it again each time the screen comes
     	// back into view.
     	mySmartDevBase.listener = this;
     	
     	// Must run after the lookup, because findView fills the fields from mySmartDevBase.
     	findView();
     	showConnStatus();
     	
     	//隱藏鍵盤
     	getWindow().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
     	
     	Glog.E(TAG_ActivityLife,"---onCreate" + TAG);
	}
    
    private void findView()
    {
    	edtUID_Device_Setting = (EditText)findViewById(R.id.edtUID_Device_Setting);
    	edtPassword_Device_Setting = (EditText)findViewById(R.id.edtPassword_Device_Setting);
    	edtNickName_Device_Setting = (EditText)findViewById(R.id.edtNickName_Device_Setting);
    	btnAdvanced_Device_Setting = (Button)findViewById(R.id.btnAdvanced_Device_Setting);
     	btnconnect_Device_Setting = (Button)findViewById(R.id.btnconnect_Device_Setting);
     	
     	btnAdvanced_Device_Setting.setOnClickListener(this);
     	btnconnect_Device_Setting.setOnClickListener(this);
     	//顯示設備的UID,Password,NickName
     	edtUID_Device_Setting.setText(mySmartDevBase.mstrUid);
     	edtPassword_Device_Setting.setText(mySmartDevBase.mstrPwd);
     	edtNickName_Device_Setting.setText(mySmartDevBase.mstrName);
     	
     	edtPassword_Device_Setting.addTextChangedListener(new PasswordEditWatcher());
     	
     	// Losing focus saves at once; the pending delayed message is removed first so the same
     	// edit is not saved twice.
     	edtPassword_Device_Setting.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Glog.D(TAG,"edtPassword_Device_Setting, hasFocus:" + String.valueOf(hasFocus));
				
				if(hasFocus == false)
				{
					saveHandler.removeMessages(1);
					saveHandler.sendEmptyMessage(1);
				}
			}
		});
    }
   
   /**
    * The status string is built on the calling thread, but setText is posted to the UI thread,
    * because connection callbacks may arrive on other threads.
    */
   private void showConnStatus() 
   {
   	 	//顯示連接狀態
   	   	String strConnStatus = Activity_main_frame.getConnectionStatusString(this,mySmartDevBase.mConnStatus);  	   	
   	   	runOnUiThread(new Runnable() 
   	   	{				
   			@Override
   			public void run() 
   			{
   				btnconnect_Device_Setting.setText(strConnStatus);
   			}
   		});
   }
    
    protected void onDestroy() { 
    	
    	Glog.E(TAG_ActivityLife,"+++onDestroy" + TAG);
    	
    	// A save still pending would show its dialog on this closed screen.
    	saveHandler.removeMessages(1);
    	
    	Glog.E(TAG_ActivityLife,"---onDestroy" + TAG);
    	
           super.onDestroy(); 
    }
    
    protected void onRestart()
    {    	
    	Glog.E(TAG_ActivityLife,"+++onRestart" + TAG);
    	
    	if(mySmartDevBase != null)
    	{
	    	mySmartDevBase.listener = this;
    	}
    	
    	Glog.E(TAG_ActivityLife,"---onRestart" + TAG);
    	
    	super.onRestart();
    }
   
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        // The hardware back key leaves without saving, unlike the title-bar back button; back()
        // finishes, then super still handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
           back();
        }
           
        return super.onKeyDown(keyCode, event);  
    } 
    
	@Override
	public void onClick(View clickView) 
	{
        
		switch (clickView.getId())
		{
			// Saves the current field values, then leaves; the save continues on its own thread
			// after finish().
			case R.id.titlebar_back:
				{
					String strUid = edtUID_Device_Setting.getText().toString();
					String strDevNickName = edtNickName_Device_Setting.getText().toString();
					String strPassword = edtPassword_Device_Setting.getText().toString();
					
					onEditDevice(strUid, strDevNickName, strPassword);
					
					back();
				}
				break;    			
			case R.id.btnAdvanced_Device_Setting:
				{		
					// Only class code 0xfa opens advanced settings, passing the UID on. 0xf9 and
					// 0xff show a toast, and any other code does nothing.
					switch(mySmartDevBase.musClassCode)
					{
						case 0xf9:
							{
								String strmessage = "NO functional!";
								Toast.makeText(this, strmessage, Toast.LENGTH_SHORT).show();
							}
							break;
						case 0xff:
							{
								String strmessage = "NO functional!";
								Toast.makeText(this, strmessage, Toast.LENGTH_SHORT).show();
							}
							break;
						case 0xfa:
							{
					        	Bundle extras = new Bundle();
					        	extras.putString("dev_uid", mySmartDevBase.mstrUid);
					            Intent intent = new Intent();
					            intent.putExtras(extras);
					            intent.setClass(Activity_Device_Setting.this, Activity_Advanced_Setting.class);
					            startActivity(intent);
					            doTransitionNext();
							}
							break;
					}
				}
				break;
			case R.id.btnconnect_Device_Setting:
				{
					onReconnectDevice();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Reconnects and re-authenticates with the stored UID and password. A connected or connecting
	 * device is disconnected first; a disconnected or failed one is connected directly. Class code
	 * 0xfa takes the same path on the device cast to its outlet subclass. This runs on the UI
	 * thread from the connect button, and on a worker thread after onEditDevice.
	 */
	public void onReconnectDevice()
	{
		if(mySmartDevBase.musClassCode == 0xfa)
		{
			Outlet_Abocom myAbocom = (Outlet_Abocom)mySmartDevBase;
			
			switch(myAbocom.mConnStatus)
			{
				case DevDisconnected:
				case DevConntError:
				case DevConntPwdError:
					{
						mSmartDevFactory.connect(myAbocom); 		        
						myAbocom.mIotcHACtrl.hacmd_ClientAuthentication(myAbocom.mstrUid, myAbocom.mstrPwd);
					}
					break;
				case DevConnected:
				case DevConnecting:
					{
						myAbocom.disconnect();
						
						mSmartDevFactory.connect(myAbocom); 		        
						myAbocom.mIotcHACtrl.hacmd_ClientAuthentication(myAbocom.mstrUid, myAbocom.mstrPwd);
					}
					break;
			}
		}
		else
		{
			switch(mySmartDevBase.mConnStatus)
			{
				case DevDisconnected:
				case DevConntError:
				case DevConntPwdError:
					{
						mSmartDevFactory.connect(mySmartDevBase); 		        
						mySmartDevBase.mIotcHACtrl.hacmd_ClientAuthentication(mySmartDevBase.mstrUid, mySmartDevBase.mstrPwd);
					}
					break;
				case DevConnected:
				case DevConnecting:
					{
						mySmartDevBase.disconnect();
						
						mSmartDevFactory.connect(mySmartDevBase); 		        
						mySmartDevBase.mIotcHACtrl.hacmd_ClientAuthentication(mySmartDevBase.mstrUid, mySmartDevBase.mstrPwd);
					}
					break;
			}
		}
	}
	
	/**
	 * The confirmation dialog appears before the write has run. The database update runs on a new
	 * thread.
	 */
	public void onEditDevice(final String strUid, final String strDevNickName, final String strPassword)	
	{	
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Device_Setting.this, R.style.HoloAlertDialog));
		builder.setTitle(getText(R.string.edit_device_ok).toString());
		builder.setPositiveButton("OK", null);
		builder.show();
		
		//隱藏鍵盤
		getWindow().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		new Thread(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				DatabaseManager dbManager = new DatabaseManager(Activity_Device_Setting.this);
	     		
	     		try 
	     		{
					dbManager.updateSmartHomeDeviceInfoByUID(strUid, strDevNickName, strPassword);
					
					// The in-memory name and password change only if the update did not throw. The
					// reconnect below runs either way, so after a failed write it authenticates
					// with the old password.
					mySmartDevBase.mstrName = strDevNickName;
					mySmartDevBase.mstrPwd = strPassword;
				} 
	     		catch (SQLException e) 
	     		{
					e.printStackTrace();
				}
	     		
				onReconnectDevice();
			}
		}).start(); 		
	}
	
	private void back()
	{
		finish();
		doTransitionBack();
	}
	
	/**
	 * Any status other than DevConnected is shown at once. For example, DevConntPwdError shows
	 * immediately, while DevConnected waits for bPasswordResponse.
	 */
	@Override
	public void connectionStatusChanged(String strUid,DevConnStatus devConnStatus,int nIotcErrCode) 
	{
		Glog.I("connectionStatusChanged", "connectionStatusChanged :" + devConnStatus);
		if(devConnStatus.equals(DevConnStatus.DevConnected))
		{
			Glog.D("connectionStatusChanged", "bPasswordResponse:" + String.valueOf(bPasswordResponse));
			
			if(bPasswordResponse == true)
			{
				showConnStatus();
				
				bPasswordResponse = false;
			}
		}
		else
		{
			showConnStatus();
		}
	}
	
	@Override
	public void didCompleteReadData(String strUid, int sessionID,
			int channelIdx, int read_length, Object val) {
		
	}

	@Override
	public void didCompleteWriteData(int nRDT_WriteRetVal, String strUid, int sessionID,
			int channelIdx, int read_length, Object val) {
		
	}

	/**
	 * Every reply sets the flag. A value of 0 for this screen's UID forces disconnect_pwd_err;
	 * replies for other UIDs are ignored after setting the flag.
	 */
	@Override
	public void didResponse_queryDevicePassword(String strUid,
			short usPassResponse) 
	{
		bPasswordResponse = true;
		
		if(usPassResponse == 0) 
		{
			Glog.E(TAG,"didResponse_queryDevicePasswordCompleted, usPassResponse:" + String.valueOf(usPassResponse));
			
			if(mySmartDevBase.mstrUid.equals(strUid) == false)
				return;
			
			Glog.E(TAG,"didResponse_queryDevicePasswordCompleted, disconnect");
			mySmartDevBase.disconnect_pwd_err();
		}
	}
	
    /**
     * Debounces password edits: each change cancels the pending save, and non-empty text queues a
     * new one 3000 ms later. For example, keys at t=0 s and t=1 s give a single save at t=4 s.
     * Emptying the field cancels without requeuing, so an empty password is saved only by focus
     * loss or the back button.
     */
    private class PasswordEditWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable editpassword) 
		{
			Glog.D(TAG,"1.afterTextChanged");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
			Glog.D(TAG,"2.beforeTextChanged");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			Glog.D(TAG,"3.onTextChanged");
			
			saveHandler.removeMessages(1);
			
			if(edtPassword_Device_Setting.getText().toString() != null)
			{
				if(edtPassword_Device_Setting.getText().toString().length() > 0)
				{
					saveHandler.sendEmptyMessageDelayed(1, 3000);
				}
			}
		}
	}
}
