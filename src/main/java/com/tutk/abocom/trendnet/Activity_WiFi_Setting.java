/*
 * Lets the user pick a WiFi access point for a device and send it a password. onCreate looks up
 * the device by the "dev_uid" extra, registers this activity for the device's callbacks and for a
 * broadcast, and shows a progress dialog. If the device is connected, it also sends request 832 on
 * channel 9 after 1.5 seconds. Response 833 arrives in didReceiveIOCtrlWithType and is parsed by
 * getdata_to_WiFi_List into the static m_wifiList; a broadcast to ResultStateReceiver then
 * dismisses the dialog and refreshes the adapter. Tapping an entry asks for a password and sends
 * request 834 with that entry's SSID, mode and encryption type, and onDestroy undoes the
 * registrations.
 */
package com.tutk.abocom.trendnet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlListWifiApResp;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.Packet;
import com.tutk.Logger.Glog;
import com.tutk.smarthome.dev.DevConnStatus;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;
import com.tutk.smarthome.dev.SmartDevBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Activity_WiFi_Setting extends GaSherlockActivity implements IRegisterSmartDevListener, View.OnClickListener, AdapterView.OnItemClickListener, Abocom_OutletDelegate {
    private static final String TAG = "Activity_WiFi_Setting";
    
    private ListView lstWifi_SearchResult = null;
    Wifi_SearchResultListAdapter adapter;
    
    String TAG_ActivityLife = "Activity_Life";   
    public static HashMap<String, SmartDevBase> mDevList = new HashMap<String, SmartDevBase>();
    private List<SmartDevBase> mDeviceList = Collections.synchronizedList(new ArrayList<SmartDevBase>());
    
    private Outlet_Abocom myAbocom_Wifi_Setting;
    /**
     * Static so the static parser can fill it. It is shared by every instance of this activity,
     * read by position in the adapter and in onItemClick, and cleared in onDestroy.
     */
    private static List<SWifiAp> m_wifiList = new ArrayList<SWifiAp>();

    private SMsgAVIoctrlListWifiApReq structWiFi = new SMsgAVIoctrlListWifiApReq();
    private SWifiAp wifiSSIDList[] = new SWifiAp[28];
    
    private String wifiSSID;
    private int wifiSSIDListCount;
    private Integer wifiStatus;
    
    private boolean isRecWiFi = false;
    private boolean isChangeWiFi = false;
    
    private ProgressDialog mProgressDialog = null;    
    private ResultStateReceiver resultStateReceiver;
    private IntentFilter filter;
    private SMsgAVIoctrlListWifiApResp p;

    /**
     * The timeout and request Runnables are both posted here, so one
     * removeCallbacksAndMessages(null) call cancels all pending work. handleMessage runs only for
     * plain Messages sent to this handler; a posted Runnable runs in its place.
     */
    private Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(Activity_WiFi_Setting.this, "NO Connected!", Toast.LENGTH_SHORT).show();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        Glog.E(TAG_ActivityLife, "+++onCreate" + Activity_WiFi_Setting.class.getSimpleName());
        mstrTitle = getString(R.string.title_WiFi_Setting);
        
        super.onCreate(savedInstanceState);
        
        // set activity layout directly, no inflating required
        setContentView(R.layout.activity_wifi_setting);
        
        if (mActionBarBtn_Back != null) {
            mActionBarBtn_Back.setOnClickListener(this);
        }
        
        if (mActionBarBtn_Refresh != null) {
        	mActionBarBtn_Refresh.setOnClickListener(this);
        }
        
        //show the list
        lstWifi_SearchResult = (ListView)findViewById(R.id.activity_wifi_setting_layout_DevicesList);
        // The adapter reads m_wifiList directly, so it shows whatever the last parse left there.
        adapter  = new Wifi_SearchResultListAdapter(getLayoutInflater()); 
        lstWifi_SearchResult.setAdapter(adapter); 
        lstWifi_SearchResult.setOnItemClickListener(this);
        
        // The action is this class's name, the same one used for the Intent built in
        // didReceiveIOCtrlWithType, so each 833 response reaches ResultStateReceiver.
        filter =new IntentFilter();    
        filter.addAction(Activity_WiFi_Setting.class.getName());  
        resultStateReceiver = new ResultStateReceiver();
        registerReceiver(resultStateReceiver, filter);
        
        //receive the current object
        String strUid = getIntent().getExtras().getString("dev_uid");      
        
        // The launching Intent must carry a "dev_uid" extra, and the device map must hold an
        // Outlet_Abocom for that uid. A missing extras bundle or a missing entry ends in a
        // NullPointerException, and another device type in a ClassCastException.
        myAbocom_Wifi_Setting = (Outlet_Abocom) Activity_main_frame.mDevList.get(strUid);
        myAbocom_Wifi_Setting.registerAVobserver(this);
        myAbocom_Wifi_Setting.listener = this;       
        
        // This dialog cannot be cancelled by the user. It closes when the receiver handles the
        // response or when the 15 second timeout below fires, whichever comes first.
        mProgressDialog = ProgressDialog.show(this, null, "Searching...", false); 
        closeHandler.postDelayed(new Runnable() {
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        }, 15 * 1000);
        
        // When the device is not connected, no request is sent, so the dialog just times out after
        // 15 seconds and the list keeps its current contents.
        if(myAbocom_Wifi_Setting.mConnStatus == DevConnStatus.DevConnected){ //如果有连接上
        	closeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 832: request the list of WiFi access points
					myAbocom_Wifi_Setting.sendIOCtrlToChannel(
							9,
		                    832,
		                    SMsgAVIoctrlListWifiApReq.parseContent()
		                    );
				}
			}, 1500);	                
        }      
        Glog.E(TAG_ActivityLife, "---onCreate" + Activity_WiFi_Setting.class.getSimpleName());
    }
        
    @Override
    protected void onRestart() {
        Glog.E(TAG_ActivityLife, "+++onRestart" + Activity_WiFi_Setting.class.getSimpleName());
        Glog.E(TAG_ActivityLife, "---onRestart" + Activity_WiFi_Setting.class.getSimpleName());

        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Glog.E(TAG_ActivityLife, "+++onDestroy" + Activity_WiFi_Setting.class.getSimpleName());

        // The list is static, so without this the next opening of the screen would show these
        // results before any new response arrives.
        if(m_wifiList != null){
        	m_wifiList.clear();
        }
        // Undoes the registrations made in onCreate and drops the pending timeouts and request.
        // Leaving them would keep delivering callbacks and broadcasts to a destroyed activity.
        myAbocom_Wifi_Setting.unregisterAVobserver(this);
        if (myAbocom_Wifi_Setting.listener == this) {
        	myAbocom_Wifi_Setting.listener = null;
        }
        closeHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(resultStateReceiver);
        Glog.E(TAG_ActivityLife, "---onDestroy" + Activity_WiFi_Setting.class.getSimpleName());
        super.onDestroy();
    }
    
    private void back(){
    	doTransitionBack();
    }
    
    /**
     * Sets RESULT_OK for the caller before leaving; back() leaves without calling setResult here.
     */
    private void back(SWifiAp sel) {
        setResult(RESULT_OK);
    	super.doTransitionBack();
    }

	/**
	 * Connection changes are not acted on here; the connection state is checked only when a search
	 * starts, through mConnStatus.
	 */
	@Override
	public void connectionStatusChanged(String strUid,
			DevConnStatus devConnStatus, int nIotcErrCode) {
		
	}

	@Override
	public void didResponse_queryDevicePassword(String strUid,
			short usPassResponse) {
		
	}

	@Override
	public void onClick(View clickView) {
		switch (clickView.getId()) {
		case R.id.titlebar_back:
			back();
			break;
		case R.id.titlebar_refresh:
			// Unlike the first search, this dialog can be cancelled by the user. The earlier
			// search's timeout and request are dropped, so they do not end this one early.
			closeHandler.removeCallbacksAndMessages(null);
			mProgressDialog = ProgressDialog.show(this, null, "Searching...", true); 
			closeHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                }
            }, 15 * 1000);
			if(myAbocom_Wifi_Setting.mConnStatus == DevConnStatus.DevConnected){ //如果有连接上
	        	closeHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 832: request the list of WiFi access points
						myAbocom_Wifi_Setting.sendIOCtrlToChannel(
								9,
								832,
			                    SMsgAVIoctrlListWifiApReq.parseContent()
			                    );
					}
				}, 1500);	                
	        }
			// Redraws from the list as it stands now; the new entries appear only when the
			// receiver refreshes the adapter after response 833.
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        
        // position indexes the same static list that the adapter counts, so the entry tapped is
        // the one shown in that row.
        final SWifiAp selectedAp = m_wifiList.get(position);
        AlertDialog.Builder m_builder = new AlertDialog.Builder(this);
        m_builder.setTitle("WiFi Password:");
        m_builder.setIcon(android.R.drawable.ic_dialog_info);
        final EditText editText = new EditText(this);
        String hint = "password";
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setHint(hint);
        m_builder.setView(editText);        
        m_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// 834: set the WiFi access point and password on the device
            	myAbocom_Wifi_Setting.sendIOCtrlToChannel(
            			9,
            	        834,
                        SMsgAVIoctrlSetWifiReq.parseContent(selectedAp.ssid, editText.getText().toString().getBytes(), selectedAp.mode, selectedAp.enctype));
                // Leaves right after sending, without waiting for any reply from the device.
                back();  
            }
        });
        // A null listener means Cancel only closes the dialog and sends nothing.
        m_builder.setNegativeButton("Cancel",null);
        m_builder.show();
	}

	@Override
	public void didChangeAvChannelStatus(int nChannelIdx, int nChannelStatus,
			Outlet_Abocom reporter_Abocom_Outlet) {
	}

	/**
	 * Runs on the device callback thread. The list is refilled on the main thread, and the
	 * broadcast, queued behind it there, hands the adapter refresh to the receiver.
	 */
	@Override
	public void didReceiveIOCtrlWithType(int channelIdx, int avIOCtrlMsgType,
			byte[] data, Outlet_Abocom reporter_Abocom_Outlet) {
		// 833: response with the list of WiFi access points
		if(avIOCtrlMsgType == 833){
			// The list is refilled on the main thread, where the adapter reads it.
			runOnUiThread(new Runnable() {
				public void run() {
					getdata_to_WiFi_List(data);
				}
			});
    		sendBroadcast(new Intent(Activity_WiFi_Setting.class.getName()));
    		// Keeps the device callback thread blocked for three seconds after each 833 response
    		// before this method returns.
    		SystemClock.sleep(3000);
		}		
	}
	
	/**
	 * Expects a 4-byte little-endian count at offset 0, then records of getTotalSize() bytes
	 * starting at offset 4. Each record begins with a 32-byte SSID followed by single bytes for
	 * mode, encryption type, signal and status.
	 */
	public static void getdata_to_WiFi_List(byte[] data){
        int recordSize = SWifiAp.getTotalSize();
        // Cleared first, so a short payload or a zero count leaves an empty list rather than the
        // previous results.
        m_wifiList.clear();
        // 40 is the 4-byte count plus the 36 bytes read from one record; anything shorter cannot
        // hold a complete entry.
        if (data.length < 40) {
			return;
		}
		int cnt = Packet.byteArrayToInt_Little(data, 0);
        // A zero or negative count yields an empty list.
        if (cnt <= 0) {
			return;
		}	
        
        int index = 4;
        for (int i = 0; i < cnt; i++) {
        	// Stops at the first record whose 36 read bytes would run past the end, so a count
        	// larger than the payload keeps only the complete records. The long cast keeps the
        	// product from overflowing int. Example: with a record size of 36, record 1 needs a
        	// payload of at least 36 + 4 + 36 = 76 bytes.
        	if ((long) i * recordSize + index + 36 > data.length) {
        		break;
        	}
        	byte ssid[] = new byte[32] ;
        	 System.arraycopy(data, i*recordSize + index,
        			 ssid, 
        	         0,
        			 32);
        	// index is 4 as well, so these four bytes sit right after the same record's SSID.
        	byte mode = data[i*recordSize + 4 + 32];
        	byte enctype = data[i*recordSize + 4 + 33];
        	byte signal = data[i*recordSize + 4 + 34];
        	byte status = data[i*recordSize + 4 + 35];
        	m_wifiList.add(new SWifiAp(ssid, mode, enctype, signal, status));
        }
	}
	
	/**
	 * Stops at the first zero byte, so zero padding is dropped. A leading zero gives an empty
	 * string, and an array with no zero is read in full. Each byte becomes one char by a plain
	 * cast.
	 */
	private static String getString(final byte[] data) {

		StringBuilder sBuilder = new StringBuilder();

		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				break;
			}
			sBuilder.append((char) data[i]);
		}

		return sBuilder.toString();
	}

	@Override
	public void didCompleteReadData(String strUid, int sessionID, int channelIdx,
			int read_length, Object val) {
		
	}

	@Override
	public void didCompleteWriteData(int nRDT_WriteRetVal, String strUid, int sessionID,
			int channelIdx, int read_length, Object val) {
	}
	
	private class Wifi_SearchResultListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public Wifi_SearchResultListAdapter(LayoutInflater inflater) {
			this.mInflater = inflater;
		}

		@Override
		public int getCount() {
			// Reads the static list live, so notifyDataSetChanged has to follow any change to it.
			// In this activity the list is changed only on the main thread.
			return m_wifiList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_wifiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SWifiAp result = (SWifiAp) getItem(position);
			ViewHolder holder;
			// Inflates a row and looks up its child views only when no recycled view is offered;
			// recycled rows reuse the holder stored as the view's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.device_wifi_search_result, null);
				holder = new ViewHolder();

				holder.txt_wifi_name = (TextView) convertView.findViewById(R.id.txt_wifi_name);
				holder.txt_wifi_strength = (TextView) convertView.findViewById(R.id.txt_wifi_strength);
				holder.imageView_wifi_status = (ImageView) convertView.findViewById(R.id.imageView_wifi_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txt_wifi_name.setText(new String(result.ssid));
			holder.txt_wifi_strength.setText(String.valueOf(result.signal));

			// Statuses 1, 3 and 4 get a checkmark. The else branch hides it again because a
			// recycled row may still show the checkmark from an earlier position.
			if (result.status == 1|| result.status ==3 || result.status ==4) {
				holder.imageView_wifi_status.setVisibility(View.VISIBLE);
				holder.imageView_wifi_status.setBackgroundResource(R.drawable.list_checkmark);
			}else
			{
				holder.imageView_wifi_status.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Holds a row's child views so getView finds them only once per inflated row.
		 */
		public final class ViewHolder {
			public TextView txt_wifi_name;
			public TextView txt_wifi_strength;
			public ImageView imageView_wifi_status;
		}
	}
	
	/**
	 * Runs on the main thread, queued after the Runnable that refilled the list, so it sees the
	 * new entries.
	 */
	private class ResultStateReceiver extends BroadcastReceiver{  
        
    	@Override    
        public void onReceive(Context context, Intent intent) {  
            Bundle bundle = intent.getExtras(); 
            // Nulled after dismissing, so a repeated broadcast does not dismiss it again, and the
            // 15 second timeout Runnable finds null and skips its own dismiss.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            
        	// The broadcast sent in didReceiveIOCtrlWithType carries no extras, so it always takes
        	// this branch; an Intent with extras would only close the dialog.
        	if(bundle == null)									
            {
            	if(adapter == null){
            		adapter = new Wifi_SearchResultListAdapter(getLayoutInflater());
            		lstWifi_SearchResult.setAdapter(adapter);
            	} else {
            		adapter.notifyDataSetChanged();
            	}
            }
        }  
    }
}
