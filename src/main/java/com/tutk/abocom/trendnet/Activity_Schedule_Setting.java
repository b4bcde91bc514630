/*
 * Shows and edits the timer schedules of one outlet device, found in the main frame's device map
 * by the "dev_uid" extra. onCreate sends a schedule query with this activity as delegate.
 * responseScheduleWithValue fills the static m_ScheduleList and broadcasts an intent whose action
 * is this class name; the registered ResultStateReceiver then dismisses the progress dialog and
 * redraws the list. The adapter reads m_ScheduleList directly, so each change to the list needs
 * notifyDataSetChanged. Adds and edits go through Activity_Schedule_setting_new_edit and return
 * via onActivityResult, and the back button writes the whole list to the device before leaving.
 */
package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.Logger.Glog;
import com.tutk.abocom.trendnet.Outlet_Abocom.QueryScheduleDelegate;
import com.tutk.abocom.trendnet.Outlet_Abocom.SABOCOMTIMERITEM;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the action bar buttons, its own row listener and the delegate
 * for schedule query replies from Outlet_Abocom.
 */
public class Activity_Schedule_Setting extends GaSherlockActivity implements OnClickListener,
																		 OnItemClickListener,
																		 QueryScheduleDelegate
{
	public static class ScheduleData
	{
		public String Schedule_DescriptionKey;
		public String Schedule_WeekDayKey;
		public String Schedule_TimeKey;
		public String Schedule_SwitchKey;
		public String Schedule_Enable;
	}
	Schedule_SearchResultListAdapter	adapter;

	private ProgressDialog	mProgressDialog = null;
	private IntentFilter filter;
	private ResultStateReceiver resultStateReceiver;
	private static final String TAG = "Schedule_Setting";
	private ListView					lstSchedule_Result;
	/**
	 * Holds either "GONE" (normal mode) or "VISIBLE" (edit mode); only onClick sets it, and
	 * getView reads it to choose which controls each row shows.
	 */
	private String						editIconsVisibility = "GONE";
	private String						titlebar_back_ClickListener = "NULL";
	private static final int REQUEST_CODE_Schedule_ADD = 0;
	private static final int REQUEST_CODE_Schedule_EDIT = 1;

	/**
	 * Static, so every instance shares one list; list order is both the row order and the order
	 * sent to the device. onDestroy clears it, so a new screen stays empty until its query is
	 * answered.
	 */
	private static List<SABOCOMTIMERITEM>	m_ScheduleList = new ArrayList<SABOCOMTIMERITEM>();
	private Outlet_Abocom	myAbocom_Schedule_Setting;

	@Override  
	public void onCreate(Bundle savedInstanceState) {
		mstrTitle = getString(R.string.title_Schedule_Setting);  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_schedule_setting_layout_list);
		
		mActionBarBtnView();
		
		lstSchedule_Result = (ListView)findViewById(R.id.activity_schedule_List);
		adapter = new Schedule_SearchResultListAdapter( getLayoutInflater() );
		lstSchedule_Result.setAdapter( adapter );
		lstSchedule_Result.setOnItemClickListener( this );	
		
	    this.filter = new IntentFilter();
	    this.filter.addAction(Activity_Schedule_Setting.class.getName());
	    this.resultStateReceiver = new ResultStateReceiver();
	    this.registerReceiver(this.resultStateReceiver, this.filter);
		
		Bundle mBundle 	= getIntent().getExtras();
		String strUid 	= mBundle.getString( "dev_uid" );  
		// The map entry for this uid must be an Outlet_Abocom, or the cast throws.
		myAbocom_Schedule_Setting = (Outlet_Abocom)Activity_main_frame.mDevList.get(strUid);
		// The reply comes back through responseScheduleWithValue or responseScheduleTimeOut on
		// this object.
		myAbocom_Schedule_Setting.cmdQuerySchedule((byte)0, (byte)0, this);
		
        // The dialog stays up until the receiver dismisses it on a reply, or until closeHandler
        // fires ten seconds later.
        mProgressDialog = ProgressDialog.show(this, null, "Searching...", true);
        closeHandler.sendEmptyMessageDelayed(0, 10 * 1000);
	} 
	/**
	 * Wires the base class's action bar buttons; when the edit button exists, the Add and done
	 * buttons are dereferenced without a null check, so they must exist too.
	 */
	private void mActionBarBtnView()
	{
		if (mActionBarBtn_Back != null)
		{
			mActionBarBtn_Back.setOnClickListener(this);
		}
		if (mActionBarBtn_Refresh != null)
		{
			mActionBarBtn_Refresh.setVisibility(View.INVISIBLE);
		}
		if (mActionBarBtn_edit != null)
		{
			mActionBarBtn_edit.setVisibility(View.VISIBLE);
			mActionBarBtn_edit.setOnClickListener(this);
			mActionBarBtn_Add.setOnClickListener(this);
			mActionBarBtn_done.setOnClickListener(this);
		}	
	}
	
	/**
	 * Fallback close for the search dialog; once the receiver has dismissed it and set the field
	 * to null, this message does nothing.
	 */
	private Handler closeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    };	
	/**
	 * Redraws the rows so they match any list changes made while the activity was stopped.
	 */
	protected void onRestart()
	{
		adapter.notifyDataSetChanged();
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		if (m_ScheduleList != null) m_ScheduleList.clear();
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(this.resultStateReceiver);
		super.onDestroy();
	}
	
	private void back()
	{
		setResult( Activity.RESULT_OK );
		this.doTransitionBack();
	}
	private void back( final AVIOCTRLDEFs.SWifiAp sel )
	{
		setResult( Activity.RESULT_OK );
		super.doTransitionBack();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{
	}
	@Override
	public void onClick(View clickView)
	{
		switch (clickView.getId())
		{
			//按下返回，則設定schedule．
			case R.id.titlebar_back:
				// The array has exactly one slot per list entry. The entries are the list's own
				// objects, so replacing an empty description (first byte zero) with a one-byte
				// array also changes the stored item.
				SABOCOMTIMERITEM[] schedule_data_write = new SABOCOMTIMERITEM[m_ScheduleList.size()];

				for( int i = 0; i < m_ScheduleList.size(); i++ )
				{
					schedule_data_write[i]	= m_ScheduleList.get(i);
					if( schedule_data_write[i].szDesc[0] == 0x0){
						schedule_data_write[i].szDesc	= new byte[1]; 
					}					
				}
				// Sends the full list as the device's new schedule, with the count equal to the
				// list size.
				myAbocom_Schedule_Setting.cmdSetSchedule((byte)0, (byte)0, schedule_data_write, m_ScheduleList.size());
				// This local handler hides the field of the same name; it leaves the screen 900 ms
				// after the write is sent, not at once.
				Handler closeHandler = new Handler() {
		            @Override
		            public void handleMessage(Message msg) {
		            	back();
		            }
		        };
		        closeHandler.sendEmptyMessageDelayed(0, 900);
				break;			

 			case R.id.titlebar_done:
 				
 				// Leaves edit mode: back and edit return, add and done hide, and the redraw brings
 				// back the toggles in place of the delete and edit icons.
 				editIconsVisibility = "GONE";
 				mActionBarBtn_done.setVisibility(View.INVISIBLE);
 				mActionBarBtn_Back.setVisibility(View.VISIBLE);
 				mActionBarBtn_Add.setVisibility(View.INVISIBLE);
 				mActionBarBtn_edit.setVisibility(View.VISIBLE);
 				adapter.notifyDataSetChanged();
				break;
 			case R.id.titlebar_edit:
 				
 				// Enters edit mode; the redraw makes getView attach the delete and edit handlers
 				// to each row.
 				editIconsVisibility = "VISIBLE";
 				if (mActionBarBtn_done != null)
 				{
	 				mActionBarBtn_done.setVisibility(View.VISIBLE);
	 				mActionBarBtn_Back.setVisibility(View.INVISIBLE);
	 				mActionBarBtn_Add.setVisibility(View.VISIBLE);
	 				mActionBarBtn_edit.setVisibility(View.INVISIBLE);
 				}
 				adapter.notifyDataSetChanged();
				break;
 			case R.id.titlebar_add:
 				//啟動 Activity_Schedule_setting_new_edit
 				Bundle mBundle 	= new Bundle();
 				// The uid and "new" tell the editor to create an item; its result comes back under
 				// REQUEST_CODE_Schedule_ADD.
 				mBundle.putString("dev_uid", myAbocom_Schedule_Setting.mstrUid);
 				mBundle.putString( "new_or_edit", "new" );
 				Intent intent	= new Intent(); 
        		intent.putExtras(mBundle); 
        		intent.setClass(Activity_Schedule_Setting.this, Activity_Schedule_setting_new_edit.class);
        		startActivityForResult(intent, REQUEST_CODE_Schedule_ADD);          
        		doTransitionNext();			
				break;			
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    //判断哪个请求码
		if( requestCode == REQUEST_CODE_Schedule_ADD ){
		    //通过resultCode 判定哪个结果码
			switch (resultCode) {
		        case Activity.RESULT_OK:
		        	// Rebuilds the item from the same extra keys the edit path sends out; missing
		        	// booleans default to false and missing ints to 0.
		        	Bundle extras 				= data.getExtras();
		        	SABOCOMTIMERITEM schedule_data = new SABOCOMTIMERITEM();
		        	schedule_data.bEnable 		= extras.getBoolean("bEnable", false);
		        	schedule_data.nHour 		= extras.getInt("nHour");
		        	schedule_data.nMinute 		= extras.getInt("nMinute");
		        	schedule_data.byteWeekDay 	= extras.getByte("byteWeekDay");
		        	schedule_data.bAction_ONOFF = extras.getBoolean("bAction_ONOFF", false); 	
		        	schedule_data.szDesc 		= extras.getByteArray("szDesc");
		        	// The new item is appended and the whole list is written to the device at
		        	// once.
		        	m_ScheduleList.add(schedule_data);
		        	SABOCOMTIMERITEM[] schedule_data_write = new SABOCOMTIMERITEM[m_ScheduleList.size()];
		        	
		        	for( int i = 0; i < m_ScheduleList.size(); i++ ){
		        		schedule_data_write[i]	= m_ScheduleList.get(i);
		        	}
		        	myAbocom_Schedule_Setting.cmdSetSchedule((byte)0, (byte)0, schedule_data_write, schedule_data_write.length);

		        	adapter.notifyDataSetChanged();	        	
		            break;	
			}
		}
		if( requestCode == REQUEST_CODE_Schedule_EDIT ){
		    //通过resultCode 判定哪个结果码
			switch (resultCode) {
		        case Activity.RESULT_OK:
		        	Bundle 	extras 				= data.getExtras();
		        	// mnPos is the position that ScheduleListItem_OnClickListener put in the
		        	// bundle, so it must still be a valid index into the list.
		        	int 	mypos					= extras.getInt("mnPos");
		        	// The stored object is updated in place, so the set call below puts back the
		        	// same reference.
		        	SABOCOMTIMERITEM schedule_data 		= m_ScheduleList.get(mypos);
		        	schedule_data.bEnable 		= extras.getBoolean("bEnable", false);
		        	schedule_data.nHour 		= extras.getInt("nHour");
		        	schedule_data.nMinute 		= extras.getInt("nMinute");
		        	schedule_data.byteWeekDay 	= extras.getByte("byteWeekDay");
		        	schedule_data.bAction_ONOFF = extras.getBoolean("bAction_ONOFF", false); 	
		        	schedule_data.szDesc 		= extras.getByteArray("szDesc");
		        	
		        	SABOCOMTIMERITEM[] schedule_data_write = new SABOCOMTIMERITEM[m_ScheduleList.size()];
		        	
		        	m_ScheduleList.set(mypos, schedule_data);
		        	for( int i = 0; i < m_ScheduleList.size(); i++ ){
		        		schedule_data_write[i]	= m_ScheduleList.get(i);
		        	}

		        	adapter.notifyDataSetChanged();	        	
		            break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void responseScheduleWithValue(SABOCOMTIMERITEM[] value) {
		m_ScheduleList.clear();
		
		for( int i = 0; i < value.length; i++ ){
			if( value[i] != null ){
				m_ScheduleList.add(value[i]);
			}
		}
		Intent mintent = new Intent(Activity_Schedule_Setting.class.getName());
	    this.sendBroadcast(mintent);
		Glog.D(TAG, "- responseScheduleWithValue !!!");
	}
	
	@Override
	public void responseScheduleTimeOut() {
		Glog.D(TAG, "- responseScheduleTimeOut!!!");
	}	
	
	// Refreshes the list once the schedule query has answered
	private class ResultStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Setting the field to null stops closeHandler from dismissing the dialog a second
            // time.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
			Bundle bundle = intent.getExtras();
			// Only intents without extras trigger a redraw; the broadcast from
			// responseScheduleWithValue carries none.
			if (bundle == null) 
			{
				if( adapter == null ){
					adapter = new Schedule_SearchResultListAdapter( getLayoutInflater() );
					lstSchedule_Result.setAdapter( adapter );

				}else{
					adapter.notifyDataSetChanged();
				}
			}           

        }

    }	
	
	/**
	 * Row click handler holding the row position from the time getView ran: command 0 deletes that
	 * entry and command 1 opens the editor for it.
	 */
	private class ScheduleListItem_OnClickListener implements OnClickListener
	{
		private final int mnPos;
		private final int mnCmdId;
		public ScheduleListItem_OnClickListener(int nPos, int nCmdId)
		{
			mnPos = nPos;
			mnCmdId = nCmdId;
		}
		
		@Override
		public void onClick(View v)
		{
			Glog.D(TAG, "DeviceListItem_OnClickListener ...mnPos:" + mnPos + " mnCmdId:"+mnCmdId);
			SABOCOMTIMERITEM timer = m_ScheduleList.get(mnPos);
			switch (mnCmdId)
			{
				//從listview移除．
				case 0:
					// The removal is local only; it reaches the device when the back button writes
					// the list.
					m_ScheduleList.remove(mnPos);
					adapter.notifyDataSetChanged();	  					
					break;
				//啟動編輯window
				case 1:
					// Copies every field of the item into the bundle under the keys
					// onActivityResult reads back, plus "edit" and the position.
					Bundle 	mBundle = new Bundle();
					mBundle.putBoolean("bEnable", timer.bEnable);
					mBundle.putInt("nHour", timer.nHour);
					mBundle.putInt("nMinute", timer.nMinute);
					mBundle.putByte("byteWeekDay", timer.byteWeekDay);
					mBundle.putBoolean("bAction_ONOFF", timer.bAction_ONOFF);
					mBundle.putByteArray("szDesc", timer.szDesc);
					mBundle.putString( "new_or_edit", "edit" );
					mBundle.putInt("mnPos", mnPos);
	 				Intent intent	= new Intent(); 
	        		intent.putExtras(mBundle); 
	        		intent.setClass(Activity_Schedule_Setting.this, Activity_Schedule_setting_new_edit.class);
	        		startActivityForResult(intent, REQUEST_CODE_Schedule_EDIT);          
	        		doTransitionNext();	        		
					break;	
			}
		}
	}	
	
	/**
	 * Draws rows straight from m_ScheduleList, so the row count and items always follow that list;
	 * an item's id is its position.
	 */
	private class Schedule_SearchResultListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        public Schedule_SearchResultListAdapter( LayoutInflater inflater )
        {
            mInflater				= inflater;
        }
        @Override
        public int getCount()
        {
            return m_ScheduleList.size();
        }
        @Override
        public Object getItem(int position)
        {
            return m_ScheduleList.get(position);
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            final SABOCOMTIMERITEM result = (SABOCOMTIMERITEM)getItem(position);
            // Inflates and caches the child views only for a new row; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.device_schedule_result, null);

                holder = new ViewHolder();
                holder.txt_schedule_time			= (TextView)convertView.findViewById(R.id.txt_schedule_time);
                holder.txt_schedule_onoff_week 		= (TextView)convertView.findViewById(R.id.txt_schedule_onoff_week);
                holder.toggleButton_schedule_onoff	= (android.widget.ToggleButton)convertView.findViewById(R.id.toggleButton_schedule_onoff); 
                holder.imageView_schedule_del		= (android.widget.ImageView)convertView.findViewById(R.id.imageView_schedule_del);
                holder.img_schedule_edit			= (android.widget.ImageView)convertView.findViewById(R.id.img_schedule_edit);
                holder.lay_schedule_body			= (android.widget.LinearLayout)convertView.findViewById(R.id.lay_schedule_body);
				convertView.setTag(holder);
            }else{
            	holder = (ViewHolder)convertView.getTag();
            }
			// The minute is padded to two digits and the hour is not, so hour 7 and minute 5 give
			// "7:05".
			String strTime = String.valueOf(result.nHour)+":";
			if( result.nMinute < 10 ){
				strTime += "0"+String.valueOf(result.nMinute);
			}else{	
				strTime += String.valueOf(result.nMinute);
			}
			holder.txt_schedule_time.setText( strTime );
			String	onoff_week	= "";
			
			if( result.bAction_ONOFF == true ){
				onoff_week += "ON";
			}else if( result.bAction_ONOFF == false ){
				onoff_week += "OFF";
			}
			// A weekday value of zero adds no day names. Otherwise each string returned by
			// getWeekDaybooltoString is parsed as an integer, and 0 to 6 pick Sunday to Saturday
			// names, each with a leading comma.
			if( result.byteWeekDay != 0x0 ){
				String[] days		= Outlet_Abocom.getWeekDaybooltoString(result.byteWeekDay);
				String resultweek	= "";
				for( int i =0; i < days.length; i++ ){
					switch(Integer.valueOf(days[i])){
						case 0:
							resultweek			= ","+getResources().getString(R.string.weekly_Sun);
							break;
						case 1:
							resultweek			+= ","+getResources().getString(R.string.weekly_Mon);
							break;
						case 2:
							resultweek			+= ","+getResources().getString(R.string.weekly_Tue);
							break;
						case 3:
							resultweek			+= ","+getResources().getString(R.string.weekly_Wed);
							break;
						case 4:
							resultweek			+= ","+getResources().getString(R.string.weekly_Thu);
							break;
						case 5:
							resultweek			+= ","+getResources().getString(R.string.weekly_Fri);
							break;
						case 6:
							resultweek			+= ","+getResources().getString(R.string.weekly_Sat);
							break;
					}
				}
				resultweek.replaceFirst(",", "");
				onoff_week += resultweek;
			}

			// Reference comparison is enough here because the flag is only ever assigned these
			// same string literals.
			if( editIconsVisibility == "GONE" ){
				holder.imageView_schedule_del.setVisibility(View.GONE);
				holder.toggleButton_schedule_onoff.setVisibility(View.VISIBLE);
				holder.img_schedule_edit.setVisibility(View.GONE);
			}else if( editIconsVisibility == "VISIBLE" ){
				holder.imageView_schedule_del.setVisibility(View.VISIBLE);
				holder.imageView_schedule_del.setOnClickListener( new ScheduleListItem_OnClickListener(position, 0) );	
								
				holder.lay_schedule_body.setOnClickListener( new ScheduleListItem_OnClickListener(position, 1) );	
				holder.toggleButton_schedule_onoff.setVisibility(View.GONE);
				holder.img_schedule_edit.setVisibility(View.VISIBLE);
			}
			// The description bytes are decoded with the platform default charset, then a comma
			// and the action text are added, so a description "Lamp" with action off and no days
			// shows "Lamp,OFF".
			holder.txt_schedule_onoff_week.setText(new String(result.szDesc)+","+onoff_week);
			holder.toggleButton_schedule_onoff.setChecked(result.bEnable);
			// Tapping the toggle flips bEnable on the shared list item; the change reaches the
			// device only when the back button writes the list.
			holder.toggleButton_schedule_onoff.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Glog.D("Schedule_SearchResultListAdapter", "position:" + String.valueOf(position) + ",result.szDesc:" + new String(result.szDesc) + ",result.bEnable:" +
					String.valueOf(result.bEnable) + "\t,m_ScheduleList.get(position).bEnable:" + String.valueOf(m_ScheduleList.get(position).bEnable));
					result.bEnable = !result.bEnable;
					m_ScheduleList.set(position, result);	
				}
			});
            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip repeated findViewById calls.
         */
        public final class ViewHolder
        {
            public  TextView 	txt_schedule_time, txt_schedule_onoff_week;
            public  ImageView	imageView_schedule_del, img_schedule_edit;
            public  ToggleButton toggleButton_schedule_onoff;
            public  LinearLayout lay_schedule_body;
        }
    }
	
}
