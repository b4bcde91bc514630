/*
 * Activity that shows one smart outlet's readings and lets the user switch it on or off. onCreate
 * finds the device by the dev_uid extra, makes itself the outlet's reply delegate and sends an
 * on/off query. From then on most replies update a text or image and call sendcmd with the next
 * value of sendcmd_count, so the replies drive a repeating chain of queries. Tapping the on/off
 * image starts an animation and sends a toggle, and the next on/off reply replaces the animation
 * with a static image. onDestroy detaches the delegate, so later replies stop advancing the chain.
 */
package com.tutk.abocom.trendnet;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.tutk.Logger.Glog;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;

import java.io.Serializable;

/**
 * The screen receives outlet replies through delegate_STT_PLOutlet; the IRegisterSmartDevListener
 * callbacks below have empty bodies or only log.
 */
public class view_device_abocom_outlet  extends GaSherlockActivity  implements IRegisterSmartDevListener,View.OnClickListener , Outlet_STT_PL.IRegisterSTT_PLOutletListener, Serializable{
	String TAG = "view_device_abocom_outlet";
	
	private Picture_operations_RelativeLayout all_size;
	private RelativeLayout view_device_abocom_outlet_block_middle = null;
	private ImageView view_device_abocom_outlet_0_imageView = null;
	private ImageView view_device_abocom_outlet_1_imageView = null;
	private AnimationDrawable anim = null;
	
	private TextView view_device_abocom_outlet_txtVoltage = null;
	private TextView view_device_abocom_outlet_txtCurrent = null;
	private TextView view_device_abocom_outlet_edit_txtVoltage = null;
	private TextView view_device_abocom_outlet_edit_txtCurrent = null;
	private TextView view_device_abocom_outlet_txtModel_Version = null;
	private TextView view_device_abocom_outlet_txtEnergy = null;
	private TextView view_device_abocom_outlet_edit_txtModel_Version = null;
	private TextView view_device_abocom_outlet_edit_txtEnergy = null;
	private TextView view_device_abocom_outlet_txtPower = null;
	private TextView view_device_abocom_outlet_txtPower_Factor = null;
	private TextView view_device_abocom_outlet_edit_txtPower = null;
	private TextView view_device_abocom_outlet_edit_txtPower_Factor = null;
	
	/**
	 * These are the indices for sendcmd's switch and also the values sendcmd_count walks through,
	 * so their order is the order of the chain. Index 0 is reached only before the first reset in
	 * didResponse_W, because the counter only ever rises from 0 or from 1.
	 */
	private static final int CMD_QUERY_FW_VERSION = 0;
	private static final int CMD_QUERY_ENERGY= 1;
	private static final int CMD_QUERY_CURRENT= 2;
	private static final int CMD_QUERY_VOLTAGE = 3;
	private static final int CMD_QUERY_POWERINWATT = 4;
	private static final int CMD_QUERY_ONOFF= 5;
	private static final int CMD_SET_ONOFF= 6;
	
	/**
	 * Last on/off state from didResponse_S, true before any reply; CMD_SET_ONOFF sends its
	 * inverse.
	 */
	private boolean ONOFF = true;
	
	private Outlet_Abocom myAbocom1;
	Handler cmdHandler;
	
	/**
	 * Index of the next command in the chain: each chained reply passes its current value to
	 * sendcmd and then increments it, and didResponse_W resets it to 1.
	 */
	int sendcmd_count = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mstrTitle = getString(R.string.title_Abocom_Outlet);//Title of the window
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_device_abocom_outlet);
		
		if(mActionBarBtn_Back != null)
    	{
    		mActionBarBtn_Back.setOnClickListener(this);
    	}
    	if(mActionBarBtn_Refresh != null)
    	{
    		mActionBarBtn_Refresh.setVisibility(View.INVISIBLE);
    	}
    	Glog.F("Live", "onCreate:"+TAG);

    	// Created on the main thread; sendcmd posts to it, so it must exist before the first
    	// sendcmd call below.
    	cmdHandler = new Handler();

		findView();
		
		Bundle bundle = this.getIntent().getExtras();	//get the bundle object by Intent
    	String strUid  = bundle.getString("dev_uid");
    	myAbocom1 = (Outlet_Abocom) Activity_main_frame.mDevList.get(strUid);  
    	// Set before the first query, so this screen is already the delegate when that reply comes
    	// back.
    	myAbocom1.delegate_STT_PLOutlet = this; 
    	// sendcmd_count is still 0 here, so the first chained reply goes on to send index 0, the
    	// firmware query.
    	sendcmd(CMD_QUERY_ONOFF);
	}

	/**
	 * Looks up the views, sizes and places them through all_size, hides the power factor row and
	 * attaches btnListener to both images.
	 */
	private void findView(){
		// Scaling uses the screen width and the screen height minus the status and title bar
		// heights, all read from app_static_variables.
		all_size = new Picture_operations_RelativeLayout(app_static_variables.get_widthPixels(), (int)(app_static_variables.get_heightPixels()-(app_static_variables.get_statusBarHeight()+app_static_variables.get_titleBarHeight())) ,app_static_variables.get_density(),0); 
		
		view_device_abocom_outlet_block_middle = (RelativeLayout) findViewById(R.id.view_device_abocom_outlet_block_middle);
		view_device_abocom_outlet_txtVoltage = (TextView) findViewById(R.id.view_device_abocom_outlet_txtVoltage);
		view_device_abocom_outlet_txtCurrent = (TextView) findViewById(R.id.view_device_abocom_outlet_txtCurrent);
		view_device_abocom_outlet_edit_txtVoltage = (TextView) findViewById(R.id.view_device_abocom_outlet_edit_txtVoltage);
		view_device_abocom_outlet_edit_txtCurrent = (TextView) findViewById(R.id.view_device_abocom_outlet_edit_txtCurrent);
		view_device_abocom_outlet_txtModel_Version = (TextView) findViewById(R.id.view_device_abocom_outlet_txtModel_Version);
		view_device_abocom_outlet_txtEnergy = (TextView) findViewById(R.id.view_device_abocom_outlet_txtEnergy);
		view_device_abocom_outlet_edit_txtModel_Version = (TextView) findViewById(R.id.view_device_abocom_outlet_edit_txtModel_Version);
		view_device_abocom_outlet_edit_txtEnergy = (TextView) findViewById(R.id.view_device_abocom_outlet_edit_txtEnergy);
		view_device_abocom_outlet_txtPower = (TextView) findViewById(R.id.view_device_abocom_outlet_txtPower);
		view_device_abocom_outlet_txtPower_Factor = (TextView) findViewById(R.id.view_device_abocom_outlet_txtPower_Factor);
		view_device_abocom_outlet_edit_txtPower = (TextView) findViewById(R.id.view_device_abocom_outlet_edit_txtPower);
		view_device_abocom_outlet_edit_txtPower_Factor = (TextView) findViewById(R.id.view_device_abocom_outlet_edit_txtPower_Factor);
		
		view_device_abocom_outlet_0_imageView = (ImageView) findViewById(R.id.view_device_abocom_outlet_0_imageView);
		view_device_abocom_outlet_1_imageView = (ImageView) findViewById(R.id.view_device_abocom_outlet_1_imageView);
	    view_device_abocom_outlet_0_imageView.setBackgroundResource( R.drawable.light_gray);
	    // The row stays hidden, although didResponse_P still writes its value.
	    view_device_abocom_outlet_txtPower_Factor.setVisibility(View.GONE);
	    view_device_abocom_outlet_edit_txtPower_Factor.setVisibility(View.GONE);
		all_size.Restore_layout(480, 715, 0, 0, 0, 0, 0, view_device_abocom_outlet_block_middle);
		all_size.Restore_view(250, 250, 120, 50, 0, 0, 0, "", view_device_abocom_outlet_0_imageView);
		// Each label gets 130 and its value view 220 as the third argument; the fourth steps by 40
		// from 400 to 600, one row each for model version, energy, current, voltage, power and
		// power factor.
		all_size.Restore_view(300, 200, 130, 520, 0, 0, 0, "", view_device_abocom_outlet_txtVoltage);
		all_size.Restore_view(300, 200, 220, 520, 0, 0, 0, "", view_device_abocom_outlet_edit_txtVoltage);
		all_size.Restore_view(300, 200, 130, 480, 0, 0, 0, "", view_device_abocom_outlet_txtCurrent);
		all_size.Restore_view(300, 200, 220, 480, 0, 0, 0, "", view_device_abocom_outlet_edit_txtCurrent);
		all_size.Restore_view(300, 200, 130, 400, 0, 0, 0, "", view_device_abocom_outlet_txtModel_Version);
		all_size.Restore_view(300, 200, 220, 400, 0, 0, 0, "", view_device_abocom_outlet_edit_txtModel_Version);
		all_size.Restore_view(300, 200, 130, 440, 0, 0, 0, "", view_device_abocom_outlet_txtEnergy);
		all_size.Restore_view(300, 200, 220, 440, 0, 0, 0, "", view_device_abocom_outlet_edit_txtEnergy);
		all_size.Restore_view(300, 200, 130, 560, 0, 0, 0, "", view_device_abocom_outlet_txtPower);
		all_size.Restore_view(300, 200, 220, 560, 0, 0, 0, "", view_device_abocom_outlet_edit_txtPower);
		all_size.Restore_view(300, 200, 130, 600, 0, 0, 0, "", view_device_abocom_outlet_txtPower_Factor);
		all_size.Restore_view(300, 200, 220, 600, 0, 0, 0, "", view_device_abocom_outlet_edit_txtPower_Factor);
		all_size.Restore_view(300, 230, 100, 380, 0, 0, 0, "", view_device_abocom_outlet_1_imageView);
		
		view_device_abocom_outlet_0_imageView.setOnClickListener(btnListener);
		// Image 1 gets btnListener too, but that listener's switch handles only image 0, so clicks
		// on image 1 do nothing.
		view_device_abocom_outlet_1_imageView.setOnClickListener(btnListener);
	}
	
	protected void onDestroy(){ 
		
		sendcmd(7);//7 matches no command, so nothing is sent
		// Replies that arrive later no longer reach this screen, which ends its reply chain.
		if (myAbocom1.delegate_STT_PLOutlet == this)
			myAbocom1.delegate_STT_PLOutlet = null;
	    super.onDestroy();
	}
	
	/**
	 * Shared by the Home item, the Back key and the title bar back button; onDestroy then detaches
	 * the delegate.
	 */
	private void back(){
		finish();
	    doTransitionBack();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	      // Home is consumed after closing the screen; any other item goes to the superclass.
	      boolean bReturn = false;

	      switch (item.getItemId()) 
	      {
	        case android.R.id.home:
	        	back();
	          bReturn = true;
	          break;

	        default:
	          bReturn = super.onOptionsItemSelected(item);
	          break;
	      }

	      return bReturn;
	    
	}
    public boolean onKeyDown(int keyCode, KeyEvent event){
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first event of a held Back key calls back(); the event still goes to the
			// superclass either way.
			if (event.getRepeatCount() == 0){
				back();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
        
	public void onClick(View clickView) 
	{
	  // Only the title bar back button is handled, and it is wired up in onCreate only when
	  // mActionBarBtn_Back exists.
	  switch (clickView.getId()) 
	  {
	    case R.id.titlebar_back:
    		back();
	    	break;
		}
	}
	//****************************************
    // Implement abstract callback methods
    //****************************************  
  	@Override
  	public void didCompleteReadData(String strUid, int sessionID, int channelIdx, int read_length, Object val) {
  		
  	}
  	

  	@Override
  	public void didCompleteWriteData(int nRDT_WriteRetVal, String strUid, int sessionID, int channelIdx, int read_length, Object val) {
  		
  	}
  	
  		@Override
  	public void connectionStatusChanged(String strUid,DevConnStatus enumConnStatus, int nIotcErrCode) {
  		Glog.E(TAG,"connectionStatusChanged");

  		
  	}
  	@Override
  	public void didResponse_queryDevicePassword(String strUid, short usPassResponse){
		
	}
  	@Override
  	public void didResponse_queryDevicePasswordCompleted(String strUid, short usPassResponse){
		
	}
    //****************************************
    // UI Event
    //****************************************  

    	
    private View.OnClickListener btnListener = new View.OnClickListener() {
    	public void onClick(View v) 
    	{
    		switch (v.getId()) 
        	{
        		case R.id.view_device_abocom_outlet_0_imageView:
             		// The animation runs until a didResponse_S reply sets a static background in
             		// its place.
             		view_device_abocom_outlet_0_imageView.setBackgroundResource( R.drawable.ani_light_blue_onlineing);
        			anim = (AnimationDrawable) view_device_abocom_outlet_0_imageView.getBackground();
        			anim.start();		
        			
        			Glog.E(TAG, "myAbocom1.mbON:"+String.valueOf(myAbocom1.mbON));
        			// Toggles from mbON, which didResponse_S updates together with ONOFF.
        			myAbocom1.cmdSetOnOff((byte) 1, !myAbocom1.mbON);  
   					break; 
        	}
    	}
    };
    
    @Override
    public void didResponse_M(String strUid,byte nAddr, byte[] strVersion){//strVersion is read up to the first zero byte
    	view_device_abocom_outlet_edit_txtModel_Version.setText(getString(strVersion));
		// If this reply answers the index 0 firmware query, the counter was 1, so this sends the
		// energy query and leaves the counter at 2.
		sendcmd(sendcmd_count++);
    }
    /**
     * Copies bytes into chars up to a zero byte or the array end; data must not be null. Example:
     * {0x31, 0x2E, 0x30, 0x00, 0x39} gives "1.0", and an empty array or a leading zero gives "".
     * Each byte is sign-extended, so a byte from 0x80 to 0xFF becomes a char from U+FF80 to
     * U+FFFF.
     */
    private static String getString(byte[] data)
    {
    	int length=0;
    	StringBuilder sBuilder=new StringBuilder();
    	while (length<data.length&& data[length]!=0)
    	{
    		sBuilder.append((char)data[length]);
    		length++;
    	}
    	return sBuilder.toString();
    }

    @Override
    public void didResponse_R(String strUid,byte nAddr, byte nChannel){
    	
    }
    
    @Override
    public void didResponse_I(String strUid, byte nAddr, byte nChannel,float fCurrent){
    	// String.valueOf on a float gives forms such as 12.5 or 1.0E-4, shown here with a mA
    	// suffix.
    	view_device_abocom_outlet_edit_txtCurrent.setText(String.valueOf(fCurrent)+" mA");
		sendcmd(sendcmd_count++);
    }
    
    @Override
    public void didResponse_V(String strUid, byte nAddr, byte nChannel,float fVoltage){
    	view_device_abocom_outlet_edit_txtVoltage.setText(String.valueOf(fVoltage)+" V");
		sendcmd(sendcmd_count++);
    }
    
    @Override
    public void didResponse_W(String strUid,byte nAddr, byte nChannel, float fWatt){
    	view_device_abocom_outlet_edit_txtPower.setText(String.valueOf(fWatt)+" W");
		// Example: arriving with the counter at 4, this sends index 5, the on/off query, and the
		// counter becomes 5.
		sendcmd(sendcmd_count++);
		// Without this reset the counter would go on to 6, CMD_SET_ONOFF, and the next reply would
		// switch the outlet. Past 6, nothing would be sent and the chain would stop. With it, the
		// next chained reply sends index 1, energy.
		sendcmd_count = 1;
    }
    
    @Override
    public void didResponse_E(String strUid,byte nAddr, byte nChannel, float fEnergy){
    	view_device_abocom_outlet_edit_txtEnergy.setText(String.valueOf(fEnergy)+"Kwh");
		sendcmd(sendcmd_count++);
    }
    
    @Override
    public void didResponse_P(String strUid,byte nAddr, byte nChannel, float fPowerFactor){
    	// This reply does not call sendcmd, so it adds no next command to the chain.
    	view_device_abocom_outlet_edit_txtPower_Factor.setText(String.valueOf(fPowerFactor));
    }
    
    @Override
    public void didResponse_Y(String strUid, byte nAddr, boolean bON){
		// The running reply chain's next on/off query shows the new state. Querying here would
		// start a second chain on sendcmd_count, which reaches CMD_SET_ONOFF and switches back.
    }
    
    @Override
    public void didResponse_S(String strUid, byte nAddr, boolean bON){
    	// mbON feeds the image click toggle and ONOFF feeds CMD_SET_ONOFF, so both are updated
    	// together.
    	myAbocom1.mbON = bON;
    	ONOFF = bON;
    	Glog.E(TAG,"bON:"+String.valueOf(bON));
    	// True shows light_red_disconnect and false shows light_blue_online; either one replaces
    	// the click animation's background.
    	if(bON == true){
         	view_device_abocom_outlet_0_imageView.setBackgroundResource( R.drawable.light_red_disconnect);
    	}
    	else if(bON == false){
         	view_device_abocom_outlet_0_imageView.setBackgroundResource( R.drawable.light_blue_online);
    	}
		// On the first pass, after onCreate's on/off query, the counter is 0, so this sends the
		// firmware query.
		sendcmd(sendcmd_count++);
    }

	@Override
	public void didResponse_ChangePassword(String strUid, String strOldPassword, String strNewPassword,
			short usPassResponse) {
		
	}
	
	final Runnable runnable = new Runnable() {
		 @Override
        public void run() {
	     }
	};
	
	/**
	 * Sends the command whose index is count, always with nAddr 1 and, where a channel is taken,
	 * channel 0; any index outside 0 to 6 matches no case.
	 */
	void sendcmd(int count)
	{
		// This logs the field, not count: called as sendcmd(sendcmd_count++), the field is already
		// one higher, so sending index 2 logs 3, while onCreate's sendcmd(5) logs 0.
		Glog.D(TAG, "sendcmd_count:"+String.valueOf(sendcmd_count));

		    	cmdHandler.postDelayed(runnable, 2000);				
				byte nAddr = (byte) 1;
				switch(count)
				{
					case CMD_QUERY_FW_VERSION: 
						myAbocom1.cmdQueryFirmwareVersion((byte) 1);  //Query firmware version

						break;

					case CMD_QUERY_ENERGY: 
						myAbocom1.cmdQueryEnergy(nAddr, (byte) 0);
						
						break;

					case CMD_QUERY_CURRENT: 
						myAbocom1.cmdQueryCurrent(nAddr, (byte) 0);
						
						break;
						
					case CMD_QUERY_VOLTAGE: 
						myAbocom1.cmdQueryVoltage(nAddr, (byte) 0);
						
						break;
						
					case CMD_QUERY_POWERINWATT: 
						myAbocom1.cmdQueryPowerInWatt(nAddr, (byte) 0);
						
						break;
						
					case CMD_QUERY_ONOFF: 
						myAbocom1.cmdQueryOnOff(nAddr);
						
						break;
						
					case CMD_SET_ONOFF: 
	            		// Toggles from ONOFF, the last state reported to didResponse_S.
	            		myAbocom1.cmdSetOnOff((byte) 1, !ONOFF);  
						break;

					default:
						break;
				}
	}
}
