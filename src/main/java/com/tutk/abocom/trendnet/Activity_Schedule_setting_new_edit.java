/*
 * Lets the user create or edit one outlet timer (a time, an on/off action, a description and a set
 * of weekdays) and returns it to the caller as result extras. onCreate resets the state, and
 * findView wires the widgets and seeds the current time and today's weekday through GetTheTimeNow.
 * In edit mode findView then loads the timer passed in the intent extras over those defaults. The
 * picker and toggle listeners keep schedule_data and weekly_data in step with the screen, and the
 * save branch of onClick packs them into a Bundle using the same keys that edit mode reads. Cancel
 * closes without setting a result.
 */
package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.Logger.Glog;

import java.util.Calendar;

public class Activity_Schedule_setting_new_edit extends GaSherlockActivity implements View.OnClickListener {
	private static final String TAG = "Schedule_Setting";

	private ToggleButton toggleBtn_action;
	private ToggleButton toggleBtn_weekly_Sun;
	private ToggleButton toggleBtn_weekly_Mon;
	private ToggleButton toggleBtn_weekly_Tue;
	private ToggleButton toggleBtn_weekly_Wed;
	private ToggleButton toggleBtn_weekly_Thu;
	private ToggleButton toggleBtn_weekly_Fri;
	private ToggleButton toggleBtn_weekly_Sat;
	
	private TimePicker timePicker_schedule_time;
	private EditText editText_schedule_description;
	private Outlet_Abocom myAbocom_Schedule_new_edit;

	/**
	 * Text form "H:M" of the last picked time, without zero padding, so 9:05 gives "9:5"; here it
	 * is only logged.
	 */
	private String schedule_time = "0:0";
	/**
	 * Timer being built; the picker and the action toggle write into it, and save fills in the
	 * rest before returning it.
	 */
	private Outlet_Abocom.SABOCOMTIMERITEM schedule_data = new Outlet_Abocom.SABOCOMTIMERITEM();
	/**
	 * Selected weekdays, index 0 for Sunday through 6 for Saturday, the same numbering as the
	 * digits in the weekday string.
	 */
	private boolean [] weekly_data = new boolean[7];
	/**
	 * Mode passed in by the caller as "new" or "edit"; edit mode preloads the timer and echoes
	 * mnPos back on save.
	 */
	private String new_or_edit = "new";

	/**
	 * Position of the edited timer in the caller's list, read from the extras in edit mode and
	 * returned unchanged on save.
	 */
	int mnPos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// The title is chosen before super.onCreate; edit mode replaces it later in findView and
    	// writes it to the title view directly.
    	mstrTitle = getString(R.string.title_new_schedule);

        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_setting_new_edit);
		
		for(int i = 0; i < 7; i ++){
			weekly_data[i] = false;
		}
		
		// Zeroed here, then overwritten with the current time by GetTheTimeNow inside findView.
		schedule_data.nHour = 0;
		schedule_data.nMinute = 0;
		
		findView();
		mActionBarBtnView();

		// Keeps the soft keyboard closed when the screen opens, even though the description field
		// can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	private void findView(){
		timePicker_schedule_time = (TimePicker)findViewById(R.id.timePicker_schedule_time);
		editText_schedule_description = (EditText)findViewById(R.id.editText_schedule_description);
		
		toggleBtn_action = (ToggleButton)findViewById(R.id.toggleBtn_action);
		toggleBtn_weekly_Sun = (ToggleButton)findViewById(R.id.toggleBtn_weekly_Sun);
		toggleBtn_weekly_Mon = (ToggleButton)findViewById(R.id.toggleBtn_weekly_Mon);
		toggleBtn_weekly_Tue = (ToggleButton)findViewById(R.id.toggleBtn_weekly_Tue);
		toggleBtn_weekly_Wed = (ToggleButton)findViewById(R.id.toggleBtn_weekly_Wed);
		toggleBtn_weekly_Thu = (ToggleButton)findViewById(R.id.toggleBtn_weekly_Thu);
		toggleBtn_weekly_Fri = (ToggleButton)findViewById(R.id.toggleBtn_weekly_Fri);
		toggleBtn_weekly_Sat = (ToggleButton)findViewById(R.id.toggleBtn_weekly_Sat);
		
		// Seeds schedule_data with the current time and checks today's weekday before the
		// listeners are attached and before edit data can override it.
		GetTheTimeNow();
		// Each picker change writes the hour (0 to 23) and the minute straight into schedule_data,
		// so save uses whatever the picker last reported.
		timePicker_schedule_time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				schedule_data.nHour = hourOfDay;
				schedule_data.nMinute = minute;
				schedule_time = String.valueOf(hourOfDay) + ":" + String.valueOf(minute);
				Glog.I(TAG, schedule_time);
			}
		});
		
		// All eight toggles route to onClick, which copies their checked state into schedule_data
		// or weekly_data.
		toggleBtn_action.setOnClickListener(this);
		toggleBtn_weekly_Sun.setOnClickListener(this);
		toggleBtn_weekly_Mon.setOnClickListener(this);
		toggleBtn_weekly_Tue.setOnClickListener(this);
		toggleBtn_weekly_Wed.setOnClickListener(this);
		toggleBtn_weekly_Thu.setOnClickListener(this);
		toggleBtn_weekly_Fri.setOnClickListener(this);
		toggleBtn_weekly_Sat.setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		
		// The starting intent must carry extras with a new_or_edit string; null extras or a
		// missing key would throw here.
		new_or_edit = bundle.getString("new_or_edit");
		
		if(new_or_edit.equals("edit")){
		Outlet_Abocom.SABOCOMTIMERITEM schedule_data = new Outlet_Abocom.SABOCOMTIMERITEM();
		schedule_data.bEnable = bundle.getBoolean("bEnable");
		schedule_data.nHour = bundle.getInt("nHour");
		schedule_data.nMinute = bundle.getInt("nMinute");
		schedule_data.byteWeekDay = bundle.getByte("byteWeekDay");
		schedule_data.bAction_ONOFF = bundle.getBoolean("bAction_ONOFF");
		schedule_data.szDesc = bundle.getByteArray("szDesc");
		mnPos = bundle.getInt("mnPos");

		timePicker_schedule_time.setCurrentHour(schedule_data.nHour);
		timePicker_schedule_time.setCurrentMinute(schedule_data.nMinute );
		// The weekday string lists day numbers 0 to 6 split by "|" or whitespace, the same form
		// built on save, e.g. "1|3" for Monday and Wednesday; with no day set it is empty and not parsed.
		String edit_week = Outlet_Abocom.getWeekDayString(schedule_data.byteWeekDay);
		if(!edit_week.equals(""))
			week_StringToBool(edit_week);
		Glog.I(TAG, edit_week);
		toggleBtn_action.setChecked(schedule_data.bAction_ONOFF);
		// Decoded with the platform default charset, the same one getBytes uses on save.
		editText_schedule_description.setText(new String(schedule_data.szDesc));
		// Save reads the field, so it takes the edited timer once the picker has been set.
		this.schedule_data = schedule_data;
		
		mstrTitle = getString(R.string.title_edit_schedule);
    	// The title view already exists by now, so the edit title has to be pushed to it
    	// explicitly.
    	title.setText(mstrTitle);
}
	}
	
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the numbering SetWeekOnOff
	 * expects; mode 1 makes today the only checked day.
	 */
	private void GetTheTimeNow(){
		Calendar c = Calendar.getInstance();
		schedule_data.nHour = c.get(Calendar.HOUR_OF_DAY);
		schedule_data.nMinute = c.get(Calendar.MINUTE);
		SetWeekOnOff(c.get(Calendar.DAY_OF_WEEK), 1);
	}
	
	/**
	 * Marks one weekday using Calendar numbering: iday 1 sets weekly_data[0] and the Sunday
	 * toggle, and iday 7 sets index 6 and Saturday. With oneDayOrWeek equal to 1, all seven
	 * toggles are unchecked first; any other value keeps the earlier marks, so several days can
	 * accumulate. Values outside 1 to 7 change nothing beyond that clearing.
	 */
	private void SetWeekOnOff(int iday, int oneDayOrWeek)
	{
		
		if(oneDayOrWeek == 1){
			toggleBtn_weekly_Sun.setChecked(false);
			toggleBtn_weekly_Mon.setChecked(false);
			toggleBtn_weekly_Tue.setChecked(false);
			toggleBtn_weekly_Wed.setChecked(false);
			toggleBtn_weekly_Thu.setChecked(false);
			toggleBtn_weekly_Fri.setChecked(false);
			toggleBtn_weekly_Sat.setChecked(false);
		}
		switch(iday)
		{
		case 1:{
			weekly_data[0] = true;
			toggleBtn_weekly_Sun.setChecked(true);
			break;
		}
		case 2:{
			weekly_data[1] = true;
			toggleBtn_weekly_Mon.setChecked(true);
			break;
		}
		case 3:{
			weekly_data[2] = true;
			toggleBtn_weekly_Tue.setChecked(true);
			break;
		}
		case 4:{
			weekly_data[3] = true;
			toggleBtn_weekly_Wed.setChecked(true);
			break;
		}
		case 5:{
			weekly_data[4] = true;
			toggleBtn_weekly_Thu.setChecked(true);
			break;
		}
		case 6:{
			weekly_data[5] = true;
			toggleBtn_weekly_Fri.setChecked(true);
			break;
		}
		case 7:{
			weekly_data[6] = true;
			toggleBtn_weekly_Sat.setChecked(true);
			break;
		}
		}
	}
	 /**
	  * Switches the title bar to save and cancel, with this activity handling their clicks; back
	  * and refresh are hidden when present.
	  */
	 private void mActionBarBtnView(){
	    	if(mActionBarBtn_Back!=null)
	    		mActionBarBtn_Back.setVisibility(View.INVISIBLE);
	    	if(mActionBarBtn_Refresh!=null)
	    		mActionBarBtn_Refresh.setVisibility(View.INVISIBLE);
			if(mActionBarBtn_edit!=null){
				mActionBarBtn_edit.setVisibility(View.INVISIBLE);
				mActionBarBtn_edit.setOnClickListener(this);
				mActionBarBtn_Add.setOnClickListener(this);
				mActionBarBtn_done.setOnClickListener(this);
			}
			mActionBarBtn_save.setVisibility(View.VISIBLE);
			mActionBarBtn_cancel.setVisibility(View.VISIBLE);
			mActionBarBtn_save.setOnClickListener(this);
			mActionBarBtn_cancel.setOnClickListener(this);
	    }
	
	/**
	 * Splits the weekday string on "|" or whitespace and marks each day. For "1|3" it sets
	 * weekly_data[1] and [3] and calls SetWeekOnOff with 2 and 4, checking Monday and Wednesday
	 * without clearing other days. Every piece must parse as an integer from 0 to 6.
	 */
	private void week_StringToBool(String edt_week){
		String [] days = edt_week.split("[|\\s]");
		Glog.I(TAG, " buff_ToBool.toString()" + days.toString());
		for(int i = 0; i < days.length; i++) {
				int day = Integer.parseInt(days[i]);
				weekly_data[day] = true;
				SetWeekOnOff(day + 1, 7);
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void back(){
		finish();
		doTransitionBack();
	}
	
	private void back(AVIOCTRLDEFs.SWifiAp sel) {
		setResult(Activity.RESULT_OK);
		super.doTransitionBack();
	}
	public void onClick(View clickView) {
		switch (clickView.getId()) {
		// Closes without calling setResult, so the caller receives the default canceled result.
		case R.id.titlebar_cancel:
			finish();
			break;
		case R.id.titlebar_save:
		{
			// An empty description blocks saving: a toast is shown and the screen stays open.
			if(editText_schedule_description.getText().toString().equals("")){
				Toast.makeText(this, "Description is not set!", Toast.LENGTH_SHORT).show();
				break;
			}
			// Saved timers are always returned enabled.
			schedule_data.bEnable = true;
			schedule_data.szDesc = editText_schedule_description.getText().toString().getBytes();
			
			// Builds the day list from weekly_data. With Sunday and Wednesday checked the loop
			// gives "|0|3", and removing the first separator leaves "0|3" for calcWeekDayString.
			// No checked days leaves an empty string and a weekday byte of zero.
			String sweekly_data = "";
			for(int i = 0; i < weekly_data.length; i++){
				if(weekly_data[i])
					sweekly_data += "|" + String.valueOf(i);
			}
			
			
			sweekly_data = sweekly_data.replaceFirst("[|\\s]", "");
			schedule_data.byteWeekDay = 0x00;
			if(sweekly_data.equals("")){
				schedule_data.byteWeekDay = 0x00;
			}
			else{
				schedule_data.byteWeekDay = Outlet_Abocom.calcWeekDayString(sweekly_data);
			}
			Glog.I(TAG, sweekly_data);
			
			// The keys match those read in edit mode, so a timer can round-trip through the
			// caller; mnPos is added only when editing.
			Bundle bundle = new Bundle();
			bundle.putBoolean("bEnable", schedule_data.bEnable);
			bundle.putInt("nHour", schedule_data.nHour);
			bundle.putInt("nMinute", schedule_data.nMinute);
			bundle.putByte("byteWeekDay", schedule_data.byteWeekDay);
			bundle.putBoolean("bAction_ONOFF", schedule_data.bAction_ONOFF);
			bundle.putByteArray("szDesc", schedule_data.szDesc);
			if(new_or_edit.equals("edit")){
				bundle.putInt("mnPos", mnPos);
			}		
			Intent intentMain = new Intent();
			intentMain.setClass( this, Activity_Schedule_Setting.class);
			intentMain.putExtras(bundle);
			setResult(Activity.RESULT_OK, intentMain);
			finish();
			break;
		}
		case R.id.toggleBtn_action:
		{
			// bAction_ONOFF changes only on a user click; in edit mode it already holds the value
			// from the extras.
			schedule_data.bAction_ONOFF = ((CompoundButton)clickView).isChecked();
			break;
		}
		// Each weekday toggle stores its checked state at its own index, from Sunday 0 through
		// Saturday 6.
		case R.id.toggleBtn_weekly_Sun:
		{
			weekly_data[0] = ((CompoundButton)clickView).isChecked();
			break;
		}
		case R.id.toggleBtn_weekly_Mon:
		{
			weekly_data[1] = ((CompoundButton)clickView).isChecked();
			break;
		}
		case R.id.toggleBtn_weekly_Tue:
		{
			weekly_data[2] = ((CompoundButton)clickView).isChecked();
			break;
		}
		case R.id.toggleBtn_weekly_Wed:
		{
			weekly_data[3] = ((CompoundButton)clickView).isChecked();
			break;
		}
		case R.id.toggleBtn_weekly_Thu:
		{
			weekly_data[4] = ((CompoundButton)clickView).isChecked();
			break;
		}
		case R.id.toggleBtn_weekly_Fri:
		{
			weekly_data[5] = ((CompoundButton)clickView).isChecked();
			break;
		}
		case R.id.toggleBtn_weekly_Sat:
		{
			weekly_data[6] = ((CompoundButton)clickView).isChecked();
			break;
		}
		}
	}
	
	private class descriptionEditWatcher implements TextWatcher{

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		public void afterTextChanged(Editable editDescription) {
			int edt_len = editDescription.length();
			for(int i = 0; i < edt_len; i ++){
				
			}
		}
		
	}
}
