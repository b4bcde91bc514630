/*
 * Drives a four-channel power strip: onCreate finds the TUTKPowerStrip stored under the intent's
 * "dev_uid" in Activity_main_frame.mDevList, registers this activity as its delegate_PowerStrip
 * and requests the status of all channels. A tap on a channel image sends a switch command with
 * the opposite of the cached state in ONOFF. Each confirmed switch triggers a fresh full status
 * query, and that reply rewrites ONOFF and all four images. The send button passes the edit text
 * to cmdQueryChatMessage, and onDestroy drops the delegate.
 */
package com.tutk.abocom.trendnet;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

public class view_device_smart_plug_b_link extends GaSherlockActivity implements View.OnClickListener, TUTKPowerStrip.IRegisterPowerStripListener{

	//===Smart Home===
	private TUTKPowerStrip myTUTKPowerStrip;
	
	//===action title===
    private TextView actionbar_title_text = null;
	
	//===外觀===
	private ImageView img_channel_1 = null;
	private ImageView img_channel_2 = null;
	private ImageView img_channel_3 = null;
	private ImageView img_channel_4 = null;
	/**
	 * Cached state per channel, index 0 to 3; all false at start, matching the switch_off images
	 * set in findView, and replaced by the reply array in didResponse_AllStatus.
	 */
	private boolean ONOFF[] = new boolean[4];
	
	private EditText edt_chat_message = null;
	private Button btn_chat_message = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
	    mstrTitle = getString(R.string.app_name);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_device_smart_plug_b_link);
		
	    actionbar_title_text = (TextView)findViewById(R.id.actionbar_title_text);
	    actionbar_title_text.setTextColor(0xFF333333);
	    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title));
	    mActionBarBtn_Back.setImageResource(R.drawable.icon_title_return_4chenl);
      		
		if(mActionBarBtn_Back!=null)
			mActionBarBtn_Back.setOnClickListener(this);		
	
		if(mActionBarBtn_Refresh!=null)
			mActionBarBtn_Refresh.setVisibility(View.INVISIBLE);	
							
		// Runs before the delegate is registered, so the channel images exist by the time any
		// status reply arrives.
		findView(); // find Views
		
		Bundle bundle = this.getIntent().getExtras();
		String strUID = bundle.getString("dev_uid");
		// The device must already be in mDevList under this uid as a TUTKPowerStrip, since the
		// next line assigns through the result.
		myTUTKPowerStrip = (TUTKPowerStrip) Activity_main_frame.mDevList.get(strUID);
		myTUTKPowerStrip.delegate_PowerStrip = this;	
		// The answer comes back through didResponse_AllStatus, which paints the four switches.
		myTUTKPowerStrip.cmdQueryAllStatus();
	}
	
	/**
	 * Clears the delegate only while it still points here, so a newer screen that registered
	 * itself on the same device keeps receiving its replies.
	 */
	@Override
	protected void onDestroy() {
		// Replies that arrive later no longer reach this closed screen.
		if (myTUTKPowerStrip.delegate_PowerStrip == this)
			myTUTKPowerStrip.delegate_PowerStrip = null;
		super.onDestroy();
	}
	
	  private void findView(){			
					   
		  btn_chat_message = (Button)findViewById(R.id.btn_chat_message);
		  edt_chat_message = (EditText)findViewById(R.id.edt_chat_message);	  		  
		  
		  img_channel_1 = (ImageView)findViewById(R.id.img_channel_1);
		  img_channel_2 = (ImageView)findViewById(R.id.img_channel_2);
		  img_channel_3 = (ImageView)findViewById(R.id.img_channel_3);
		  img_channel_4 = (ImageView)findViewById(R.id.img_channel_4);
		  img_channel_1.setBackgroundResource(R.drawable.switch_off);
		  img_channel_2.setBackgroundResource(R.drawable.switch_off);
		  img_channel_3.setBackgroundResource(R.drawable.switch_off);
		  img_channel_4.setBackgroundResource(R.drawable.switch_off);
		  
		  img_channel_1.setOnClickListener(btnListener);
		  img_channel_2.setOnClickListener(btnListener);
		  img_channel_3.setOnClickListener(btnListener);
		  img_channel_4.setOnClickListener(btnListener);		  
	      btn_chat_message.setOnClickListener(btnListener);
	}
	 
	  private View.OnClickListener btnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				switch (v.getId()) {			
				case R.id.btn_chat_message:
					// Sends the edit text as typed; an empty field sends an empty string.
					myTUTKPowerStrip.cmdQueryChatMessage((byte)0, edt_chat_message.getText().toString());
					break;	
				case R.id.img_channel_1:
					// Sends the negation of ONOFF[0]: if the cache says on, the command asks for
					// off. The image changes only when the status reply arrives, so a second tap
					// before then sends the same request again.
					myTUTKPowerStrip.cmdSwitchOnOff(0, (ONOFF[0])?false:true);
					break;	
				case R.id.img_channel_2:
					myTUTKPowerStrip.cmdSwitchOnOff(1, (ONOFF[1])?false:true);
					break;	
				case R.id.img_channel_3:
					myTUTKPowerStrip.cmdSwitchOnOff(2, (ONOFF[2])?false:true);
					break;	
				case R.id.img_channel_4:
					myTUTKPowerStrip.cmdSwitchOnOff(3, (ONOFF[3])?false:true);
					break;	
				}
			}
		};
		
    /**
     * Finishes first, then runs doTransitionBack from the base class.
     */
    private void back()
    {
		finish();
		doTransitionBack();
    }	    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	back();
            return true;		
        default:
            return super.onOptionsItemSelected(item);
        }	
    }
	    
	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			switch (keyCode)
			{
			 case KeyEvent.KEYCODE_BACK:
				 	// Only the first event of a held key leads back; auto-repeats are ignored, and
				 	// every event still reaches super.
				 	if (event.getRepeatCount() == 0 )
				    	back();
					break;
		    }
			return super.onKeyDown(keyCode, event);
		}	
	    
	    /**
	     * Receives clicks from mActionBarBtn_Back, registered in onCreate; only a view with id
	     * titlebar_back leads back.
	     */
	    public void onClick(View clickView){
			switch(clickView.getId()){
	    	case R.id.titlebar_back:
	    		back();
	    		break;
	    	}
	    }	    

		/**
		 * The count is ignored; the screen always shows four channels.
		 */
		@Override
		public void didResponse_SwitcherNum(int nCount) {
		}

		/**
		 * Rather than setting one image from bON, re-queries so ONOFF and all four images come
		 * from a single full reply.
		 */
		@Override
		public void didResponse_SwitcherOnOff(int nIndex, boolean bON) {
			//== pwr control done ==		
			myTUTKPowerStrip.cmdQueryAllStatus();
		}

		@Override
		public void didResponse_AllStatus(boolean arrSwitcher[]) {
			// Keeps the reply array itself; it needs at least four entries or the index reads
			// below throw.
			ONOFF = arrSwitcher;
			if (arrSwitcher[0])
				img_channel_1.setBackgroundResource(R.drawable.switch_on);
			else
				img_channel_1.setBackgroundResource(R.drawable.switch_off);
			
			if (arrSwitcher[1])
				img_channel_2.setBackgroundResource(R.drawable.switch_on);
			else
				img_channel_2.setBackgroundResource(R.drawable.switch_off);
			
			if (arrSwitcher[2])
				img_channel_3.setBackgroundResource(R.drawable.switch_on);
			else
				img_channel_3.setBackgroundResource(R.drawable.switch_off);
			
			if (arrSwitcher[3])
				img_channel_4.setBackgroundResource(R.drawable.switch_on);
			else
				img_channel_4.setBackgroundResource(R.drawable.switch_off);					
		}	    

}
