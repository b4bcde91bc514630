/*
 * Launch screen. It initializes the IOTC home-automation module, then after 100 ms measures the
 * display and stores the sizes in app_static_variables before laying out the hidden login widgets.
 * onResume schedules a forward to Activity_main_frame after only 19 ms, without animation, and
 * finishes this screen. As a result the forward is queued to run before the measurement runnable.
 * Both buttons handled by btnListener lead to the same main screen.
 */
package com.tutk.abocom.trendnet;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.smarthome.IOTCHomeAutomationCtrl;

public class Activity_Main extends Activity 
{	
	/**
	 * Delay before measuring. It gives the window time to be laid out, so that the frame and
	 * content offsets read in get_display are set.
	 */
	private static final int SPLASH_DISPLAY_TIME = 100;  /* ms */

	private RelativeLayout block_all = null;
	
	private TextView login_ip_textView = null;
	private EditText login_ip_editText = null;
	private TextView login_password_textView = null;
	private EditText login_password_editText = null;
	private TextView btnCP_Login = null;
	private TextView btnCP_Refresh = null;
	private ImageButton butLogin = null;
	
	private Picture_operations_RelativeLayout all_size;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_login);
		
		IOTCHomeAutomationCtrl.initIOTC(); /*初始化IOTC HomeAutomation 模組*/
		
	    new Handler().postDelayed(new Runnable()
	    {
	        public void run() 
	        {
	        	get_display();
	        	findView();
	        }
	    }, SPLASH_DISPLAY_TIME); 			
	}	 
	
	//獲得顯示分辨參數
	public void get_display()
	{
		Log.e("ScreenActivity", "\ufffd\ufffdo\ufffd\u046aR\ufffd\u05f6}\ufffdl");
		DisplayMetrics dm = new DisplayMetrics();
    	      
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;   	
		// Top of the content view in window coordinates. Subtracting the status bar height gives
		// the title bar height; when contentTop is still 0 the title bar counts as 0.
		int contentTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		
		int titleBarHeight = 0;
		if(contentTop != 0)
		{
			titleBarHeight = contentTop - statusBarHeight;
		}
   	  
		float density  = dm.density;      
		int screenWidth  = dm.widthPixels;
		int screenHeight = dm.heightPixels;
   	  
		double diagonal = Math.sqrt(Math.pow(screenWidth, 2)+Math.pow(screenHeight, 2));	  
		// Physical diagonal in inches from pixels and density (160 dpi per density unit). Example:
		// 1080x1920 at density 3 gives a diagonal of about 2202.9 px, and 2202.9 / 480 ≈ 4.59, so
		// "phone". 1600x2560 at density 2 gives about 3018.9 / 320 ≈ 9.43, so "pad".
		double inch = diagonal / (160 * density);  
   	  
		if (inch >= 5.5) 
		{   
			app_static_variables.set_Equipment("pad");
		}
		else
		{
			app_static_variables.set_Equipment("phone");		
		}	 
   	  
		// Metrics and visible frame are read again; the status-bar offset below comes from frame2.
		DisplayMetrics dm2 = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm2);
   	  
		Rect frame2 = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame2);
   	
		// Width and height are always stored in portrait order, so landscape swaps them. The
		// offset is 0 when the visible frame reaches the screen bottom in landscape. On a phone in
		// portrait it is frame2.top. On a pad it is the gap below the frame when there is one. An
		// orientation other than portrait or landscape stores nothing.
		if(app_static_variables.get_Equipment().equals("phone") == true)
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{  		    	 
				app_static_variables.set_Pixels(screenWidth,screenHeight,density,frame2.top,titleBarHeight); 
			}

			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			{ 
				if(screenHeight - frame2.bottom == 0)
				{
					app_static_variables.set_Pixels(screenHeight,screenWidth,density,0,titleBarHeight);
				}
				else
				{
					app_static_variables.set_Pixels(screenHeight,screenWidth,density,frame2.top,titleBarHeight); 
				}
			}
		}
		else
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{  		    	 
				if(screenHeight - frame2.bottom == 0)
				{
					app_static_variables.set_Pixels(screenWidth,screenHeight,density,frame2.top,titleBarHeight);
				}
				else
				{
					app_static_variables.set_Pixels(screenWidth,screenHeight,density,screenHeight - frame2.bottom,titleBarHeight);
				}
			}

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				if(screenHeight - frame2.bottom == 0)
				{
					app_static_variables.set_Pixels(screenHeight,screenWidth,density,0,titleBarHeight);
				}
				else
				{
					app_static_variables.set_Pixels(screenHeight,screenWidth,density,screenHeight - frame2.bottom,titleBarHeight);
				}
			}
		}
			
		Log.e("ScreenActivity", "\ufffd\ufffdo\ufffd\u046aR\ufffd\u05e7\ufffd\ufffd\ufffd");
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
	    // Forwards after 19 ms. This is earlier than the 100 ms measurement runnable posted in
	    // onCreate, and finish() removes this screen from the back stack.
	    new Handler().postDelayed(new Runnable()
	    {
	        public void run() 
	        {
	        	Intent intent = new Intent(Activity_Main.this, Activity_main_frame.class);
	    		
	        	//不使用切換動畫
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		
	    		startActivity(intent);
	    		finish();
	        }
	    }, 19); 
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	private void findView()
	{
		// Scales layouts to the usable height: screen height minus status and title bars. This
		// depends on get_display having already filled app_static_variables.
		all_size = new Picture_operations_RelativeLayout(app_static_variables.get_widthPixels(),
				(int) (app_static_variables.get_heightPixels() - (app_static_variables.get_statusBarHeight() + app_static_variables.get_titleBarHeight())),
				app_static_variables.get_density(),0);
				
		block_all = (RelativeLayout)findViewById(R.id.block_all);
		// The login block is hidden, so the widgets below are sized but not shown.
		block_all.setVisibility(View.GONE);
		
		login_ip_textView = (TextView)findViewById(R.id.login_ip_textView);
		login_ip_editText = (EditText)findViewById(R.id.login_ip_editText);
		login_password_textView = (TextView)findViewById(R.id.login_Passowrd_textView);
		login_password_editText = (EditText)findViewById(R.id.login_Passowrd_editText);
		btnCP_Login = (TextView)findViewById(R.id.btnCP_Login);
		
    	all_size.Restore_view(110,44,50, 400, 0, 0, 0,"",login_ip_textView);
    	all_size.Restore_view(260,44,160,400, 0, 0, 0,"",login_ip_editText);
    	all_size.Restore_view(114,44,50, 480, 0, 0, 0,"",login_password_textView);
    	all_size.Restore_view(260,44,160,480, 0, 0, 0,"",login_password_editText);
    	
		btnCP_Login.setOnClickListener(btnListener);		
    	
    	Log.i("main widthPixels", "widthPixels = "+app_static_variables.get_widthPixels()+",heightPixel = "+app_static_variables.get_heightPixels() + ",density =" + (int)app_static_variables.get_density());
	}
	
	private View.OnClickListener btnListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View view) {
			// Both cases do the same thing: open the main frame without animation and finish this
			// screen.
			switch (view.getId()) 
			{
		    	case R.id.btnCP_Login:
		    		{
			    		Intent intent_txt = new Intent(Activity_Main.this,Activity_main_frame.class);
			    		intent_txt.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); //不使用切換動畫
			    		startActivity(intent_txt);
			    		finish();
		    		}
		    		break;
		        case R.id.butLogin:
					{
						Intent intent = new Intent(Activity_Main.this,Activity_main_frame.class);
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); //不使用切換動畫
						startActivity(intent);
						finish();
					}
		            break;
			}
		}
	};
}
