/*
 * Runs a LAN search for devices, lists each result as it arrives and returns the one the user
 * taps. onCreate and the refresh button clear the list and call beginLanSearch with this activity
 * as the observer. lanSearchUpdate appends to the shared list that the adapter reads, and
 * timeoutLanSearch or lanSearchCompleted closes the progress dialog and shows a toast when nothing
 * was found. Tapping an enabled row returns that SIOTCDEVINFO under the "result" extra; back, home
 * and the back key return RESULT_OK with a null result.
 */
package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.tutk.Logger.Glog;
import com.tutk.smarthome.IOTCHomeAutomationCtrl;
import com.tutk.smarthome.LanSearchResultObserver;
import com.tutk.smarthome.SIOTCDEVINFO;

import java.util.ArrayList;
import java.util.List;

public class Activity_Search_Device extends GaSherlockActivity implements LanSearchResultObserver, AdapterView.OnItemClickListener, View.OnClickListener{

    private static final String TAG                  = "Activity_Search_Device";

    /**
     * Modal spinner shown while a search runs; the completion and timeout callbacks dismiss it.
     */
    private ProgressDialog mProgressDialog             = null;

    private IOTCHomeAutomationCtrl mIOTCHomeAutomationCtrl   = new IOTCHomeAutomationCtrl();
    private ListView              lstSearchResult;
    SearchResultListAdapter                                  adapter;
    /**
     * Results in arrival order, shared by the search callbacks and the adapter; row positions
     * index into it directly.
     */
    private List<SIOTCDEVINFO>      list                 = new ArrayList<SIOTCDEVINFO>();

    /**
     * True from the start of a search until the search completes or times out.
     */
    private boolean mDuringSearch                     = false;
    /**
     * Count of results received in the current search, reset whenever a new search starts.
     */
    private int     mLANSearchDevNum;

    /**
     * Class codes handed unchanged to every beginLanSearch call.
     */
    private final int LanSearch_matchClassCodeArray[] = { 0xff, 0xfe, 0xfd, 0xfc, 0xfb, 0xfa, 0xf9 };
    
    @Override
    protected void onCreate(Bundle bundle) {
    	mstrTitle = getString(R.string.title_search_dev);
        super.onCreate(bundle);
        setContentView(R.layout.activity_search_device);

        if( mActionBarBtn_Back != null )
			mActionBarBtn_Back.setOnClickListener(this);
        if( mActionBarBtn_Refresh != null )
        	mActionBarBtn_Refresh.setOnClickListener(this);
        
        lstSearchResult = (ListView) findViewById(R.id.lstSearchResult);
        adapter = new SearchResultListAdapter(getLayoutInflater());
        lstSearchResult.setAdapter(adapter);
        lstSearchResult.setOnItemClickListener(this);

        // Clearing before the search starts keeps results from an earlier run out of the list.
        list.clear();
        mLANSearchDevNum = 0;
        Glog.D(TAG, "+++R.id.add_device_lansearch_imageView");
        mDuringSearch = true;
        // The app's device list is passed only when it has entries, otherwise null; 30000 is the
        // timeout given to the search.
        if (Activity_main_frame.mDeviceList.size() > 0) mIOTCHomeAutomationCtrl.beginLanSearch(30000, Activity_Search_Device.this, LanSearch_matchClassCodeArray, Activity_main_frame.mDeviceList);
        else                                            mIOTCHomeAutomationCtrl.beginLanSearch(30000, Activity_Search_Device.this, LanSearch_matchClassCodeArray, null);
        // Indeterminate modal dialog that stays up until a search callback dismisses it.
        mProgressDialog = ProgressDialog.show(Activity_Search_Device.this, null, "Searching...", true);
        Glog.D(TAG, "---R.id.add_device_lansearch_imageView");
    }

	/**
	 * Returns RESULT_OK in every case, so the caller can tell a pick from a plain exit only by
	 * whether the result extra is null.
	 */
	private void back(SIOTCDEVINFO sel) {
		Intent i = new Intent();
		i.putExtra("result", sel);
		setResult(Activity.RESULT_OK, i);
		super.doTransitionBack();
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back:
            back(null);
            break;

        // Restarts the search the same way onCreate does, with a fresh list, count and progress
        // dialog.
        case R.id.titlebar_refresh:
            Glog.D(TAG, "+++R.id.titlebar_refresh");
            list.clear();
            mLANSearchDevNum = 0;
            mDuringSearch = true;
            if (Activity_main_frame.mDeviceList.size() > 0) mIOTCHomeAutomationCtrl.beginLanSearch(30000, Activity_Search_Device.this, LanSearch_matchClassCodeArray, Activity_main_frame.mDeviceList);
            else                                            mIOTCHomeAutomationCtrl.beginLanSearch(30000, Activity_Search_Device.this, LanSearch_matchClassCodeArray, null);
            mProgressDialog = ProgressDialog.show(Activity_Search_Device.this, null, "Searching...", true);
            Glog.D(TAG, "---R.id.titlebar_refresh");
            break;
        }
    }

    @Override
    public void timeoutLanSearch() {
        Glog.D(TAG, "+timeoutLanSearch");

        mProgressDialog.dismiss();
        mDuringSearch = false;

        if( list.size() == 0 ) {
        	Toast.makeText(this, getString(R.string.lansearch_no_devices), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void lanSearchUpdate(SIOTCDEVINFO newDev) {
        Glog.D(TAG, "+lanSearchUpdate");
        list.add(newDev);
        mLANSearchDevNum ++;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void lanSearchCompleted() {
        Glog.D(TAG, "+lanSearchCompleted");
        
        mProgressDialog.dismiss();
        mDuringSearch = false;

        if( list.size() == 0 ) {
        	Toast.makeText(this, getString(R.string.lansearch_no_devices), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows for devices already in the device list are disabled in getView, so tapping them
        // does nothing.
        if( view.isEnabled() ) {
        	back(list.get(position));
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
	        back(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Adapter over the shared result list; getItemId is simply the position.
     */
    private class SearchResultListAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        
        public SearchResultListAdapter(LayoutInflater inflater) {
        	this.mInflater = inflater;
        }
        
        public int getCount() {
            return list.size();
        }
        
        public Object getItem(int position) {
            return list.get(position);
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Inflates a row and caches its child views only when no recycled view is given; otherwise
         * it reuses the cached holder.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            SIOTCDEVINFO result = (SIOTCDEVINFO)getItem(position);
            ViewHolder viewHolder;
            
            if (convertView == null)
            {
                convertView         = mInflater.inflate(R.layout.search_device_result, null);
                viewHolder          = new ViewHolder();
                viewHolder.icon         = (ImageView)   convertView.findViewById(R.id.dev_icon_imageview);
                viewHolder.prod_name    = (TextView)    convertView.findViewById(R.id.prodname);
                viewHolder.uid          = (TextView)    convertView.findViewById(R.id.uid);
                viewHolder.ip           = (TextView)    convertView.findViewById(R.id.ip);
                viewHolder.itembody     = (LinearLayout) convertView.findViewById(R.id.dev_layout_body);

                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }
                    
            // Colours and enabled are set in both branches because rows are recycled.
            if( result.bAlreadyInDevList == true ) {
                viewHolder.prod_name.setTextColor(Color.GRAY);
                viewHolder.uid.setTextColor(Color.GRAY);
                viewHolder.ip.setTextColor(Color.GRAY);
                
                convertView.setEnabled(false);
            } else {
                viewHolder.prod_name.setTextColor(Color.BLACK);
                viewHolder.uid.setTextColor(Color.BLACK);
                viewHolder.ip.setTextColor(Color.BLACK);
                convertView.setEnabled(true);
            }
            
    		// The icon comes from the device class code; a zero resource id leaves the image view
    		// as it is.
    		int nResId = SmartDevFactory.getIconResIdByClasscode(result.dev_class_code);
    		if( nResId != 0 ) {
        		viewHolder.icon.setImageResource(nResId);
    		}
            viewHolder.prod_name.setText(result.dev_product_name);
            viewHolder.uid.setText(result.uid);
            viewHolder.ip.setText(result.ip);

            return convertView;
        }
        
        /**
         * Holds a row's child views in the row's tag, so the lookups happen once per inflated row.
         */
        public final class ViewHolder {
            public ImageView icon;
            public TextView  prod_name;
            public TextView  uid;
            public TextView  ip;

            public LinearLayout itembody;
        }
    }
}
