/*
 * Base activity for the app's screens: it applies the styled theme, replaces the action bar with a
 * custom title view and looks up the title-bar buttons, hiding most of them. Subclasses set
 * mstrTitle before calling onCreate, then use showActionBarAddButton and the transition helpers
 * for slide animations.
 */
package com.tutk.abocom.trendnet;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

public class GaSherlockActivity extends SherlockActivity {
	
	protected ImageButton mActionBarBtn_Back = null;
	protected ImageButton mActionBarBtn_Refresh = null;
	protected ImageButton mActionBarBtn_Add = null;
	protected TextView mActionBarBtn_edit = null;
	protected TextView mActionBarBtn_done = null;
	protected TextView mActionBarBtn_save = null;
	protected TextView mActionBarBtn_cancel = null;
	protected TextView title=null;
	protected String mstrTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies when the window is built.
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		// Passing only DISPLAY_SHOW_CUSTOM turns off the default title and home display, leaving
		// the custom view alone.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.actionbar_title);	
		
		title=(TextView)findViewById(R.id.actionbar_title_text);
		if(title!=null){
			title.setText(mstrTitle);
		}
		
		mActionBarBtn_Back = (ImageButton)findViewById(R.id.titlebar_back);
		mActionBarBtn_Refresh = (ImageButton)findViewById(R.id.titlebar_refresh);
		mActionBarBtn_Add = (ImageButton)findViewById(R.id.titlebar_add);
		mActionBarBtn_edit = (TextView)findViewById(R.id.titlebar_edit);
		mActionBarBtn_done = (TextView)findViewById(R.id.titlebar_done);
		mActionBarBtn_save = (TextView)findViewById(R.id.titlebar_save);
		mActionBarBtn_cancel = (TextView)findViewById(R.id.titlebar_cancel);
		
		
		// Unlike the add button in showActionBarAddButton, these calls are not guarded against
		// null.
		mActionBarBtn_edit.setVisibility(View.INVISIBLE);
		mActionBarBtn_Add.setVisibility(View.INVISIBLE);
		mActionBarBtn_done.setVisibility(View.INVISIBLE);
		mActionBarBtn_save.setVisibility(View.INVISIBLE);
		mActionBarBtn_cancel.setVisibility(View.INVISIBLE);
	}

	/**
	 * A null listener keeps any click listener already on the button, and the visibility change
	 * still applies.
	 */
	protected void showActionBarAddButton( boolean bShow, View.OnClickListener onclickListener )
	{
		if ( mActionBarBtn_Add != null )
		{
		    mActionBarBtn_Add.setVisibility( bShow ? View.VISIBLE : View.INVISIBLE );
			
		    if ( onclickListener != null )
		    {
		    	mActionBarBtn_Add.setOnClickListener( onclickListener );
		    }
		}
		
	}
	
	protected void doTransitionBack()
	{
		// overridePendingTransition is called right after finish so that the slide-back animation
		// replaces the default exit.
		finish();
		overridePendingTransition(R.anim.ani_slide_left_in, R.anim.ani_slide_right_out);		
	}
	
	protected void doTransitionNext()
	{
		// Only sets the animation; the caller must already have started the next activity, as the
		// LAN search click does.
		overridePendingTransition(R.anim.ani_slide_right_in, R.anim.ani_slide_left_out);
	}
}
