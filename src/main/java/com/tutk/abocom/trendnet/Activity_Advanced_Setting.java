/*
 * Shows the advanced settings screen for one outlet, found by the UID passed in the starting
 * intent, with links to the schedule and Wi-Fi screens and a change-password dialog. On create and
 * on restart it registers itself with the outlet and sends an IO-control request for the Wi-Fi AP
 * list; the reply reaches didReceiveIOCtrlWithType, which puts the connected AP's name on the
 * Wi-Fi button. Connection status callbacks enable the three setting buttons when connected and
 * otherwise grey them out, showing the status text. A password change is checked against the
 * outlet's stored password and sent to the device; only a success reply writes the new password to
 * the outlet object and the local database.
 */
package com.tutk.abocom.trendnet;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.tutk.Logger.Glog;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;

public class Activity_Advanced_Setting extends GaSherlockActivity 
implements IRegisterSmartDevListener
		   ,View.OnClickListener
		   ,Abocom_OutletDelegate
		   ,Outlet_STT_PL.IRegisterSTT_PLOutletListener{

	String TAG_ActivityLife = "Activity_Life";
	String TAG = "Activity_Advanced_Setting";
	
	private Button 
		btnOK_Advanced_Setting = null,
		btnCancel_Advanced_Setting = null,
		btnAdvanced_Setting_Change_Password = null,
		btnAdvanced_Setting_Schedule_Setting = null,
		btnWiFi_Setting_Advanced_Setting = null
		;
	
	private AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq structWiFi = new AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq();
	
	/**
	 * Request codes for the schedule and Wi-Fi sub-screens; onActivityResult acts on neither.
	 */
	private static final int
		REQUEST_CODE_Schedule_Setting = 0;
	private static final int
		REQUEST_CODE_WiFi_Setting = 1;

	/**
	 * The outlet being configured, the same object held in Activity_main_frame.mDevList, so name
	 * and password changes made here are visible to anything else reading that map entry.
	 */
	private Outlet_Abocom myAbocom_Advanced_Setting = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Glog.E(TAG_ActivityLife, "+++onCreate"+TAG);

		mstrTitle = getString(R.string.title_Advanced_Setting);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_settings);
		
		// The action-bar buttons come from the base class and may be null, so they are wired only
		// when present.
		if(mActionBarBtn_Back != null)
		{
			mActionBarBtn_Back.setOnClickListener(this);
		}
		if(mActionBarBtn_Refresh != null)
		{
			mActionBarBtn_Refresh.setVisibility(View.INVISIBLE);
		}
		
		// Get and display current device object information
		String strUid =
				getIntent().getExtras().getString("dev_uid");
		// Precondition: the intent extras carry "dev_uid" and mDevList maps it to an
		// Outlet_Abocom. getExtras returns null when there are no extras, and a missing entry
		// yields null, which fails at the registration calls below.
		myAbocom_Advanced_Setting =
				(Outlet_Abocom) Activity_main_frame.mDevList.get(strUid);
		
		// Runs before the registrations because the status and IO-control callbacks write to the
		// button fields that findView fills.
		findView();

        myAbocom_Advanced_Setting.registerAVobserver(this);
        myAbocom_Advanced_Setting.listener = this;	// Register status listener
        myAbocom_Advanced_Setting.delegate_STT_PLOutlet = this;	// Register Abocom outlets information listener
        
		// Request the Wi-Fi AP list
		myAbocom_Advanced_Setting.sendIOCtrlToChannel(
						9,
						832,
						AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
		Glog.E(TAG_ActivityLife, "---onCreate"+TAG);
	}

	@Override
	protected void onDestroy() {
		Glog.E(TAG_ActivityLife, "+++onDestroy"+TAG);
		myAbocom_Advanced_Setting.unregisterAVobserver(this);
		Glog.E(TAG_ActivityLife, "---onDestroy"+TAG);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		Glog.E(TAG_ActivityLife, "+++onRestart"+TAG);
		// Each return from the stopped state, for example after the schedule or Wi-Fi screen
		// closes, sets this activity as status listener again and repeats the AP-list request, so
		// the Wi-Fi button shows the current AP.
		myAbocom_Advanced_Setting.listener = this;	// Register status listener
		myAbocom_Advanced_Setting.sendIOCtrlToChannel(
				9,
				832,
				AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
		Glog.E(TAG_ActivityLife, "---onRestart"+TAG);
		super.onRestart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The results of both sub-screens are ignored; the refreshed AP name comes from the
		// request sent in onRestart instead.
		switch (requestCode)
		{
			case REQUEST_CODE_Schedule_Setting:
				break;
		}
	}
	private void findView()
	{
		btnOK_Advanced_Setting = (Button) findViewById(R.id.btnOK_Advanced_Setting);
		btnCancel_Advanced_Setting = (Button) findViewById(R.id.btnCancel_Advanced_Setting);
		btnAdvanced_Setting_Change_Password = (Button) findViewById(R.id.btnAdvanced_Setting_Change_Password);
		btnAdvanced_Setting_Schedule_Setting = (Button) findViewById(R.id.btnAdvanced_Setting_Schedule_Setting);
		btnWiFi_Setting_Advanced_Setting = (Button) findViewById(R.id.btnWiFi_Setting_Advanced_Setting);


		btnOK_Advanced_Setting.setOnClickListener(this);
		btnCancel_Advanced_Setting.setOnClickListener(this);
		btnAdvanced_Setting_Change_Password.setOnClickListener(btnChangePasswordOnClickListener);
		btnAdvanced_Setting_Schedule_Setting.setOnClickListener(this);
		btnWiFi_Setting_Advanced_Setting.setOnClickListener(this);
	}

	/**
	 * The change-password button uses this listener rather than the activity's onClick. It builds
	 * a dialog with old, new and confirm fields, and the dialog's own OK button checks them.
	 */
	private View.OnClickListener btnChangePasswordOnClickListener =
			new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(new ContextThemeWrapper(Activity_Advanced_Setting.this, R.style.HoloAlertDialog));
			final AlertDialog dlg =
					builder.create();
			dlg.setTitle(R.string.dialog_ModifySecurityCode);
			dlg.setIcon(android.R.drawable.ic_menu_more);
			View view =
					dlg.getLayoutInflater().inflate(R.layout.modify_security_code, null);
			dlg.setView(view);

			final EditText edtOldPassword =
					(EditText) view.findViewById(R.id.edtOldPassword),
					edtNewPassword =
							(EditText)view.findViewById(R.id.edtNewPassword);
			final EditText
				edtConfirmPassword=
					(EditText)view.findViewById(R.id.edtConfirmPassword);
			Button
				btnOK =
				(Button)view.findViewById(R.id.btnOK),
				btnCancel =
				(Button)view.findViewById(R.id.btnCancel);

			btnOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String oldPwd = edtOldPassword.getText().toString();
					String newPwd = edtNewPassword.getText().toString();
					String confirmPwd = edtConfirmPassword.getText().toString();
					// Checks run in this order: any empty field, then an old password that differs
					// from the one held for the outlet, then new and confirm that differ. Each
					// failure shows a toast and leaves the dialog open.
					if (oldPwd.length()==0||newPwd.length()==0||confirmPwd.length()==0) {
						Toast.makeText(Activity_Advanced_Setting.this, getText(R.string.tips_all_field_can_not_empty).toString(), Toast.LENGTH_SHORT).show();
					}
					else if(!oldPwd.equals(myAbocom_Advanced_Setting.mstrPwd))
					{
						Toast.makeText(Activity_Advanced_Setting.this, getText(R.string.tips_old_password_is_wrong).toString(), Toast.LENGTH_SHORT).show();
					}
					else if(!newPwd.equals(confirmPwd))
					{
						Toast.makeText(Activity_Advanced_Setting.this, getText(R.string.tips_new_passwords_do_not_match).toString(), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The old and new passwords are kept on the outlet because the device
						// answers later through didResponse_ChangePassword, which reads
						// mstrChangeNewPwd. The dialog closes before that answer arrives, whatever
						// it turns out to be.
						myAbocom_Advanced_Setting.mIotcHACtrl.hacmd_ChangePassword(myAbocom_Advanced_Setting.mstrUid, oldPwd, newPwd);
						myAbocom_Advanced_Setting.mstrChangeOldPwd = oldPwd;
						myAbocom_Advanced_Setting.mstrChangeNewPwd = newPwd;

						dlg.dismiss();
					}
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			dlg.show();
		}
	};

	@Override
	public void onClick(View clickView) 
	{
		switch(clickView.getId())
		{
		case R.id.titlebar_back:
			back();
			break;
		// Both sub-screens receive only the outlet's UID, under the same "dev_uid" key that
		// onCreate reads.
		case R.id.btnAdvanced_Setting_Schedule_Setting:
		{
			Bundle extras = new Bundle();
			extras.putString(
					"dev_uid",
					myAbocom_Advanced_Setting.mstrUid);
			Intent intent = new Intent();
			intent.putExtras(extras);
			intent.setClass(this, Activity_Schedule_Setting.class);
			startActivityForResult(intent, REQUEST_CODE_Schedule_Setting);
			doTransitionNext();
			break;
		}
		case R.id.btnWiFi_Setting_Advanced_Setting:
		{
			Bundle extras = new Bundle();
			extras.putString(
					"dev_uid",
					myAbocom_Advanced_Setting.mstrUid);
			Intent intent = new Intent();
			intent.putExtras(extras);
			intent.setClass(this, Activity_WiFi_Setting.class);
			startActivityForResult(intent, REQUEST_CODE_WiFi_Setting);
			doTransitionNext();
			break;
		}
		// OK and Cancel both only leave the screen; nothing is saved here, because changes are
		// made in the sub-screens or the password dialog.
		case R.id.btnOK_Advanced_Setting:
			back();
			break;
		case R.id.btnCancel_Advanced_Setting:
			back();
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves through back() so the back transition runs; the event is still passed on to
		// super afterwards.
		switch(keyCode)
		{
		
		case KeyEvent.KEYCODE_BACK:
			back();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void back()
	{
		// Close current activity
		this.finish();
		doTransitionBack();
	}

	// === Session is changed ===
	@Override
	public void connectionStatusChanged(String strUid,
			final DevConnStatus devConnStatus,
			int nIotcErrCode) {
		Glog.E("connectionStatusChanged", "UID:"+strUid+"  ,Status:"+devConnStatus.toString());

		// When connected, the three buttons regain their labels and become clickable. Any other
		// status greys them out and blocks clicks, so the sub-screens and the password dialog
		// can't be opened for an outlet that isn't connected.
		if(devConnStatus == DevConnStatus.DevConnected)
		{
			// Like the other branch, on the UI thread; the labels lose the status text again.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnWiFi_Setting_Advanced_Setting.setText(R.string.wifi);
					btnWiFi_Setting_Advanced_Setting.setClickable(true);
					btnWiFi_Setting_Advanced_Setting.setTextColor(Color.BLACK);
					
					btnAdvanced_Setting_Change_Password.setText(R.string.change_password);
					btnAdvanced_Setting_Change_Password.setClickable(true);
					btnAdvanced_Setting_Change_Password.setTextColor(Color.BLACK);
					
					btnAdvanced_Setting_Schedule_Setting.setText(R.string.schedule);
					btnAdvanced_Setting_Schedule_Setting.setClickable(true);
					btnAdvanced_Setting_Schedule_Setting.setTextColor(Color.BLACK);
				}
			});
		}
		else if(devConnStatus != DevConnStatus.DevConnected)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnWiFi_Setting_Advanced_Setting.postInvalidate();
					btnWiFi_Setting_Advanced_Setting.setText(devConnStatus.toString());
					btnWiFi_Setting_Advanced_Setting.setClickable(false);
					btnWiFi_Setting_Advanced_Setting.setTextColor(Color.GRAY);
					
					btnAdvanced_Setting_Change_Password.postInvalidate();
					btnAdvanced_Setting_Change_Password.setText(devConnStatus.toString());
					btnAdvanced_Setting_Change_Password.setClickable(false);
					btnAdvanced_Setting_Change_Password.setTextColor(Color.GRAY);
					
					btnAdvanced_Setting_Schedule_Setting.postInvalidate();
					btnAdvanced_Setting_Schedule_Setting.setText(devConnStatus.toString());
					btnAdvanced_Setting_Schedule_Setting.setClickable(false);
					btnAdvanced_Setting_Schedule_Setting.setTextColor(Color.GRAY);
				}
			});
		}
	}
	/**
	 * The RDT read and write callbacks are required by the listener interface; this screen ignores
	 * them.
	 */
	@Override
	public void didCompleteReadData(String strUid, int sessionID,
			int channelIdx, int read_length, Object val) {
	}
	@Override
	public void didCompleteWriteData(int nRDT_WriteRetVal,
			String strUid, int sessionID, int channelIdx, int read_length, Object val) {
	}

	@Override
	public void didChangeAvChannelStatus(
			int nChannelIdx, 
			int nChannelStatus, 
			Outlet_Abocom reporter_Abocom_Outlet)
	{
		Glog.E(TAG, "didChangeAvChannelStatus");
	}
	@Override
	public void didReceiveIOCtrlWithType(int nChannelIdx, int nIOCtrlType, final byte[] data, Outlet_Abocom reporter_Abocom_Outlet)
	{
		switch(nIOCtrlType)
		{
		case 833:	// Wi-Fi AP list response
			// num is read little-endian from the first 4 bytes and is 0 when data is null or
			// shorter than 4. When num is 0, the && stops before data.length is read in the next
			// check, so a null array is never dereferenced.
			int num = (data != null && data.length >= 4) ? Packet.byteArrayToInt_Little(data, 0) : 0;
			int recordSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
			if (num > 0 && data.length >= (5 * 8))
			{
			    byte[] ssid;

			    ssid = new byte[32];
			    // Record i starts at 4 + i*recordSize, and 36 of its bytes are read (32 name
			    // bytes, then mode, enctype, signal and status). A record is taken only if those
			    // bytes lie inside data, and the long cast keeps the product from overflowing. For
			    // example, with num = 3 but data ending before record 2's 36 bytes, the loop stops
			    // at i = 2.
			    for (int i = 0; i < num && (long) i * recordSize + 4 + 36 <= data.length; i++)
			    {
			        int pos = 4;
			        // The ssid buffer is shared by every record, but each copy overwrites all 32
			        // bytes, so no name keeps bytes from the previous one.
			        System.arraycopy(data, i*recordSize + pos, ssid, 0, 32);
			        pos += 32;
			        byte mode = data[i*recordSize + pos]; pos++;
			        byte enctype = data[i*recordSize + pos]; pos++;
			        byte signal = data[i*recordSize + pos]; pos++;
			        byte status = data[i*recordSize + pos]; pos++;
					final String wifi_name=getString(ssid);
					// Show the AP the device is connected to
					if(status == 1)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnWiFi_Setting_Advanced_Setting.postInvalidate();
								btnWiFi_Setting_Advanced_Setting.setText(wifi_name);
							}
						});
					}
			    }
			}
			break;
		}
	}
	/**
	 * Counts the bytes up to the first zero, or the whole array if it has none, and then decodes
	 * that prefix with the platform default charset; the builder is used only to get that count.
	 * An array that starts with a zero gives an empty string, so a blank SSID leaves the button
	 * text empty.
	 */
	private static String getString(byte[] data)
    {
        StringBuilder sBuilder = new StringBuilder();
    	for(int i = 0; i < data.length; i++)
        {
            if(data[i] == 0)
            {
                break;
            }else{
            	sBuilder.append((char)data[i]);
            }
        }
        // The bytes before the first zero, decoded as a whole like the Wi-Fi list's names.
        return new String(data, 0, sBuilder.length());
    }
	/**
	 * Apart from didResponse_ChangePassword, the didResponse_ callbacks here are left empty; this
	 * screen displays none of the values they carry.
	 */
	@Override
	public void didResponse_M(String strUid, byte nAddr, byte[] strVersion) {
		
	}
	@Override
	public void didResponse_R(String strUid, byte nAddr, byte nChannel) {
		
	}
	@Override
	public void didResponse_I(String strUid, byte nAddr, byte nChannel,
			float fCurrent) {
		
	}
	@Override
	public void didResponse_V(String strUid, byte nAddr, byte nChannel,
			float fVoltage) {
		
	}
	@Override
	public void didResponse_W(String strUid, byte nAddr, byte nChannel,
			float fWatt) {
		
	}
	@Override
	public void didResponse_E(String strUid, byte nAddr, byte nChannel,
			float fEnergy) {
	}
	@Override
	public void didResponse_P(String strUid, byte nAddr, byte nChannel,
			float fPowerFactor) {
		
	}
	@Override
	public void didResponse_Y(String strUid, byte nAddr, boolean bON) {
		
		
	}
	@Override
	public void didResponse_S(String strUid, byte nAddr, boolean bON) {
		
	}
	@Override
	public void didResponse_ChangePassword(String strUid,
			String strOldPassword, String strNewPassword,
			short usPassResponse) {
		// 1 means success and 0 means failure; any other value is only logged. The new password
		// comes from mstrChangeNewPwd, stored when the request was sent, not from the
		// strNewPassword argument.
		if(usPassResponse == 1){
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog));
			builder.setTitle("Success.");
			builder.setPositiveButton("OK", null);
			builder.show();

			// Set before onEditDevice, so the outlet holds the new password in memory even if the
			// database update in onEditDevice throws SQLException.
			myAbocom_Advanced_Setting.mstrPwd = myAbocom_Advanced_Setting.mstrChangeNewPwd;
			onEditDevice(
					myAbocom_Advanced_Setting.mstrUid,
					myAbocom_Advanced_Setting.mstrName,
					myAbocom_Advanced_Setting.mstrPwd
					);

		}else if(usPassResponse == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HoloAlertDialog));
			builder.setTitle("Fail.");
			builder.setPositiveButton("OK", null);
			builder.show();
		}
		Glog.E(TAG, "didResponse_ChangePassword");
	}
	/**
	 * Writes the name and password for the UID to the local database and copies them onto the
	 * outlet only after that write succeeds. On SQLException the outlet's fields are left
	 * unchanged and a toast is shown. Each call opens its own DatabaseManager.
	 */
	public void onEditDevice(
			String strUid,
			String strDevNickName,
			String strPassword)
	{
		DatabaseManager mDatabaseManager=new DatabaseManager(this);
		try
		{
			mDatabaseManager.updateSmartHomeDeviceInfoByUID(
					strUid, 
					strDevNickName, 
					strPassword);
			myAbocom_Advanced_Setting.mstrName = strDevNickName;
			myAbocom_Advanced_Setting.mstrPwd = strPassword;
		}catch(SQLException e){
			e.printStackTrace();
			Toast.makeText(this, "database error!!!", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Password-query replies are ignored here; the change-password reply is the only one this
	 * screen handles.
	 */
	@Override
	public void didResponse_queryDevicePasswordCompleted(String strUid, short usPassResponse) {
	}
	@Override
	public void didResponse_queryDevicePassword(String strUid,
			short usPassResponse) {
	}

}
