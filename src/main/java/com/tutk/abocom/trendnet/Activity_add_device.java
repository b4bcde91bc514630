/*
 * Screen for adding a smart device: the user enters a 20-character UID by typing, QR scan or LAN
 * search, plus a password and name, and the UID is queried for its class code and product name. A
 * query starts through beginQueryDeviceClassCodeAndProdName, which locks the UID inputs until one
 * of the QueryDeviceObserver callbacks (completed, timeout, failed) unlocks them. The shared
 * fields mIsDuringQueryDevice, mstrLastQueryUid and mstrDeviceProductName decide whether a new
 * query may run. The action-bar add button sends a query that includes the password. A password
 * response of 1 saves the device to the database and returns its details to the caller as the
 * activity result.
 */
package com.tutk.abocom.trendnet;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.tutk.Logger.Glog;
import com.tutk.smarthome.ConnectionObserver;
import com.tutk.smarthome.IOTCHomeAutomationCtrl;
import com.tutk.smarthome.QueryDeviceObserver;
import com.tutk.smarthome.SIOTCDEVINFO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Activity_add_device extends GaSherlockActivity
	implements View.OnClickListener, QueryDeviceObserver, ConnectionObserver{
private static final String TAG = "P2PPlug";

private static final String ZXING_DOWNLOAD_URL = "http://downloads.example/release/BarcodeScanner.apk";


/**
 * Request codes that onActivityResult uses to tell the QR scanner result apart from the LAN search
 * result.
 */
private static final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0x00;
private static final int REQUEST_CODE_LANSearch = 0x01;

private RelativeLayout add_device_block_middle = null;

private EditText      add_device_uid_editText = null;
private EditText      add_device_password_editText = null;
private EditText      add_device_name_editText = null;
private EditText      add_device_area_editText = null;

private ImageButton    add_device_qrcode_imageView = null;
private ImageButton    add_device_lansearch_imageView = null;

private ImageView    device_icon_imageview = null;
private TextView     device_prodname_textview = null;
private ImageButton    add_device_query = null;
private TextView     add_device_queryCP = null;

private TextView     add_device_uid_textView = null;
private TextView     add_device_password_textView = null;
private TextView     add_device_name_textView = null;
private TextView     add_device_area_textView = null;
private Picture_operations_RelativeLayout all_size;

private IOTCHomeAutomationCtrl mIOTCHomeAutomationCtrl = new IOTCHomeAutomationCtrl();
/**
 * Allows one query at a time. It is set when a query starts and cleared by queryDeviceCompleted or
 * queryDeviceTimeOut, which queryDeviceFailed also runs.
 */
private boolean               mIsDuringQueryDevice = false;
/**
 * "(Empty)" has 7 characters, so it never matches a 20-character UID and the next automatic query
 * for any UID is allowed.
 */
private String                mstrLastQueryUid = "(Empty)";
private int                   mnDevIconIdx = -1;
/**
 * Null until a query completes; it goes into the database and the result bundle in onAddDevice.
 */
private String                mstrDeviceProductName = null;
/**
 * Stays 0 until queryDeviceCompleted stores the class code the device reported.
 */
private short                 munDeviceClassCode = 0;
private boolean               mIsQRQueryDevice = false;


@Override
public void onCreate(Bundle savedInstanceState)
{
	// Must be set before super.onCreate, because GaSherlockActivity.onCreate copies mstrTitle into
	// the action-bar title.
	mstrTitle = getString(R.string.title_add_dev);
	super.onCreate( savedInstanceState );
	setContentView(R.layout.activity_add_device);
	
	// These buttons are looked up by the base onCreate, so findViewById may have left them null.
	if ( mActionBarBtn_Back != null )
		mActionBarBtn_Back.setOnClickListener( this );
	if ( mActionBarBtn_Refresh != null )
		mActionBarBtn_Refresh.setVisibility( View.INVISIBLE );
	
	findView();
	
	// Shows the add button and routes its clicks to the titlebar_add case of onClick; this must
	// follow super.onCreate, where that button is assigned.
	showActionBarAddButton( true, this );
}

private void findView()
{
	InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	// toggleSoftInput flips the keyboard state rather than only showing it.
	if (inputMethodManager.isActive())  {
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
	}
	// The available height is the screen height minus the status-bar and title-bar heights; all
	// Restore_* calls below go through this object.
	all_size = new Picture_operations_RelativeLayout(
			app_static_variables.get_widthPixels(),
			(int)(app_static_variables.get_heightPixels() - 
					(app_static_variables.get_statusBarHeight() +
							app_static_variables.get_titleBarHeight())),
			 app_static_variables.get_density(),0
			);
	add_device_block_middle = (RelativeLayout)findViewById( R.id.add_device_block_middle );      
		
	add_device_uid_editText = (EditText)findViewById( R.id.add_device_uid_editText );
	add_device_password_editText = (EditText)findViewById( R.id.add_device_password_editText );
	add_device_name_editText = (EditText)findViewById( R.id.add_device_name_editText );
	add_device_area_editText = (EditText)findViewById( R.id.add_device_area_editText );
	
	add_device_qrcode_imageView   = (ImageButton)findViewById(R.id.add_device_qrcode_imageView);
	add_device_lansearch_imageView   = (ImageButton)findViewById(R.id.add_device_lansearch_imageView);
	
	device_icon_imageview  = (ImageView)findViewById(R.id.device_icon_imageview);
	device_prodname_textview = (TextView)findViewById(R.id.device_prodname_textview);
	
	add_device_query  = (ImageButton)findViewById(R.id.add_device_query);
	add_device_queryCP = (TextView)findViewById(R.id.add_device_queryCP);
	
	add_device_uid_textView = (TextView)findViewById(R.id.add_device_uid_textView);
	add_device_password_textView = (TextView)findViewById(R.id.add_device_password_textView);
	add_device_name_textView = (TextView)findViewById(R.id.add_device_name_textView);
	add_device_area_textView = (TextView)findViewById(R.id.add_device_area_textView);
	
	
	all_size.Restore_layout(480, 715, 0, 0, 0, 0, 0, add_device_block_middle);      
	// Each label and its edit text share the same fourth argument (76, 150, 224, 298), which pairs
	// them row by row.
	all_size.Restore_view(110,44,50,76, 0, 0, 0,"",add_device_uid_textView);      
	all_size.Restore_view(110,44,50,150, 0, 0, 0,"",add_device_password_textView);      
	all_size.Restore_view(110,44,50,224, 0, 0, 0,"",add_device_name_textView);      
	all_size.Restore_view(110,44,50,298, 0, 0, 0,"",add_device_area_textView);
	all_size.Restore_view(260,44,160,76, 0, 0, 0,"",add_device_uid_editText);      
	all_size.Restore_view(260,44,160,150, 0, 0, 0,"",add_device_password_editText);      
	all_size.Restore_view(260,44,160,224, 0, 0, 0,"",add_device_name_editText);      
	all_size.Restore_view(260,44,160,298, 0, 0, 0,"",add_device_area_editText);
	
	all_size.Restore_view(80, 80, 60, 368, 0, 0, 0,"",device_icon_imageview);      
	all_size.Restore_view(274, 80, 130, 378, 0, 0, 0,"",device_prodname_textview);      
	
	add_device_query.setOnClickListener( this );
	add_device_uid_editText.addTextChangedListener(new UIDEditWatcher());
	add_device_password_editText.addTextChangedListener(new PasswordEditWatcher());
	add_device_name_editText.addTextChangedListener(new NameEditWatcher());
	
	add_device_qrcode_imageView.setOnClickListener( this );
	add_device_lansearch_imageView.setOnClickListener( this );
	
	ArrayAdapter<CharSequence> areaadapter = ArrayAdapter.createFromResource(
            this, 
            R.array.select_area, 
            android.R.layout.simple_spinner_item );
    areaadapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
}

/**
 * Starts an automatic lookup when the UID reaches exactly 20 characters and clears the device info
 * for any other length.
 */
private class UIDEditWatcher implements TextWatcher
{
	@Override
	public void afterTextChanged(Editable editUID)
	{
		Glog.D( TAG, "Activity_add_device.UIDEditWatcher.afterTextChanged... \"" + editUID.toString() +"\"" );
		if ( editUID.length() == 20 )
		{
			showQueryDeviceClassButton( false );
			
			// A product name found for another UID does not count for this one.
			if ( !editUID.toString().equalsIgnoreCase(mstrLastQueryUid) )
				mstrDeviceProductName = null;
			
			// The second half of the condition requires an empty product name, which already makes
			// the first half true, so a query is attempted only while no product name is known.
			if ( ( (mstrDeviceProductName == null || mstrDeviceProductName.length() <= 0) ||
					add_device_name_editText.getText().length() <= 0 ||
					add_device_password_editText.getText().length() <= 0 ) &&
				(mstrDeviceProductName == null || mstrDeviceProductName.length() == 0)
				)
			{
				// Passes no password and bManually false, so beginQuery ignores the call if this
				// UID was the last one queried.
				beginQueryDeviceClassCodeAndProdName(editUID.toString(), null, 20, false);
			}			
		}
		else 
		{
			showDeviceInfo( false );
			showQueryDeviceClassButton( false );
			// Resetting the last UID lets retyping the same 20-character UID query it again.
			mstrLastQueryUid = "(Empty)";
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}

/**
 * When the product name, name and password are all present, this asks for another automatic query;
 * beginQuery drops it while the UID equals mstrLastQueryUid.
 */
private class PasswordEditWatcher implements TextWatcher
{

	@Override
	public void afterTextChanged(Editable editpassword)
	{
		if ( (mstrDeviceProductName != null && mstrDeviceProductName.length() > 0) &&
			add_device_name_editText.getText().length() > 0 &&
			editpassword.length() > 0 )
		{
			beginQueryDeviceClassCodeAndProdName(
					add_device_uid_editText.getText().toString(), null, 20, false);			
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}

private class NameEditWatcher implements TextWatcher
{

	@Override
	public void afterTextChanged(Editable s)
	{
		if ( (mstrDeviceProductName != null && mstrDeviceProductName.length() > 0) &&
			add_device_name_editText.getText().length() > 0 &&
			add_device_password_editText.getText().length() > 0 )
		{

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}
	
}

/**
 * Runs only if the UID has 20 characters and no query is in progress. An automatic call (bManually
 * false) also needs a UID different from the last one, case-insensitively, while a manual call may
 * repeat it. Example: an automatic call with "abcd…" after "ABCD…" was queried is ignored. The
 * controller is always given a timeout of 20, and the result arrives through this activity's
 * observer callbacks.
 */
void beginQueryDeviceClassCodeAndProdName(
		String strUid, String strPassword, int timeoutInSec, boolean bManually )
{
	if ( strUid.length() == 20 && 
			( mIsDuringQueryDevice ) == false &&
			((bManually == false && mstrLastQueryUid.equalsIgnoreCase(strUid) == false ) ||
			bManually == true) )
	{
		showDeviceInfo(true);
		device_prodname_textview.setText( R.string.querydevice_indicator );
		
		// The UID, QR and LAN inputs stay disabled until queryDeviceCompleted or
		// queryDeviceTimeOut enables them again.
		add_device_uid_editText.setEnabled(false);
		add_device_qrcode_imageView.setEnabled(false);
		add_device_lansearch_imageView.setEnabled(false);
		
		mIsDuringQueryDevice = true;
		mIOTCHomeAutomationCtrl.queryDeviceClassCodeAndProdName(
				strUid, strPassword, 20, this);
		// Recorded after the request is sent; a timeout does not clear it, so the same UID is not
		// queried automatically again until the UID changes or the user asks manually.
		mstrLastQueryUid = strUid;
	}
	else
	{
		Glog.D( TAG, "Ignore - beginQueryDeviceClassCodeAndProdName!!!" );		
	}
}

private boolean isSDCardValid()
{
	return Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED);
}

private void startInstall(File tempFile)
{
	Intent intent = new Intent();
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.setAction(Intent.ACTION_VIEW);
	intent.setDataAndType(Uri.fromFile(tempFile),
			"application/vnd.android.package-archive");
	startActivity(intent);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	switch (requestCode)
	{
	case REQUEST_CODE_GETUID_BY_SCAN_BARCODE:
		if (resultCode == RESULT_OK)
		{
			String contents = data.getStringExtra("SCAN_RESULT");
			// Results of 20 characters or fewer are used as they are. Longer ones keep only
			// uppercase letters and digits, so "ABCD-1234-EFGH-5678-WXYZ" (24 characters) becomes
			// the 20-character UID.
			if ( contents.length() > 20 )
			{
				String temp = "";
				// keep only 0~9 and A~Z
				for ( int t=0; t<contents.length(); t++ )
				{
					if ( contents.substring(t, t+1).matches("[A-Z0-9]{1}") )
					{
						temp = temp + contents.substring(t, t+1);
					}
				}
				
				contents = temp;
			}
			// Handle successful scan
			add_device_uid_editText.setText( contents );
			
			// A scanned UID carries no name, so a default name is filled in only when the field is
			// empty.
			if ( add_device_name_editText.getText().toString().length() == 0)
			{
				add_device_name_editText.setText( "My Smart Device" );
			}
			
			add_device_password_editText.requestFocus();
		}

		break;

	case REQUEST_CODE_LANSearch:
        if (resultCode == RESULT_OK)
        {
        	// The search screen returns a SIOTCDEVINFO under "result"; its UID goes into the field
        	// and its product name becomes the name only when the name is empty.
        	SIOTCDEVINFO devinfo = data.getParcelableExtra("result");
           
        	if ( devinfo != null )
        	{
        		add_device_uid_editText.setText( devinfo.uid );
        		if ( add_device_name_editText.getText().toString().length() == 0)
        		{
        			add_device_name_editText.setText( devinfo.dev_product_name );
        		}
        	}
        }
        
        break;

	}
}

private void startDownload(String url) throws Exception
{
	if (URLUtil.isNetworkUrl(url))
	{
		URL myURL = new URL(url);
		// 获得连接
		HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
		InputStream is = conn.getInputStream();
		if (is != null)
		{
			BufferedInputStream bis = new BufferedInputStream(is);
			// 把数据存入本地文件
			File myTempFile = File.createTempFile("BarcodeScanner", ".apk",
					Environment.getExternalStorageDirectory()); // 创建临时文件
			FileOutputStream fos = new FileOutputStream(myTempFile);
			byte buf[] = new byte[1024];
			int len = 0;

			while ((len = bis.read(buf)) > 0)
			{
				fos.write(buf, 0, len);
			}
			try
			{
				fos.flush();
				fos.close();
			} catch (Exception ex)
			{
				System.out.println("error: " + ex.getMessage());
			}
			startInstall(myTempFile);
		}

	}
}

/**
 * Reads the form, saves the device with a location of 0 and the class code and product name from
 * the last query, then returns them under the bundle keys below with RESULT_OK and closes the
 * screen. On SQLException it shows a toast and the screen stays open.
 */
private void onAddDevice()
{
	String strUid = "";
	String strDevNickName = "";
	String strPassword = "";
	String strArea = "";
	int    nSmartLoc;
			
	DatabaseManager manager = new DatabaseManager(this);
	
	strUid = add_device_uid_editText.getText().toString();
	strDevNickName = add_device_name_editText.getText().toString();
	strPassword = add_device_password_editText.getText().toString();
	strArea = add_device_area_editText.getText().toString();
	nSmartLoc = 0;
	
	try
	{
		manager.addSmartDevBase( 
				strUid, munDeviceClassCode, mstrDeviceProductName,
				strDevNickName, strPassword, nSmartLoc );
		
		Toast.makeText(this, getText(R.string.add_device_ok).toString(),
				Toast.LENGTH_SHORT).show();
		
		Bundle mBundle = new Bundle();
        mBundle.putString("mstrUid", strUid);
        mBundle.putInt("musClassCode", munDeviceClassCode);
        mBundle.putString("mstrProdName", mstrDeviceProductName);
        mBundle.putString("mstrName", strDevNickName);
        mBundle.putString("mstrPwd", strPassword);
        mBundle.putInt("mnSmartLoc", 0);
		
		Intent intentMain = new Intent();
		intentMain.putExtras(mBundle);
		setResult(RESULT_OK, intentMain);		
		doTransitionBack();
		
	} catch (SQLException e)
	{
		e.printStackTrace();
		Toast.makeText(this, "database error!!!",
				Toast.LENGTH_SHORT).show();
	}
}

/**
 * INVISIBLE hides the views but keeps their layout space, so the form does not shift.
 */
private void showDeviceInfo( boolean bShow )
{
	if ( device_icon_imageview != null )
		device_icon_imageview.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
	
	if ( device_prodname_textview != null )
		device_prodname_textview.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
}

private void showQueryDeviceClassButton( boolean bShow )
{
	if ( add_device_query != null )
		add_device_query.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
	
	if ( add_device_queryCP != null )
		add_device_queryCP.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
}

private void back(){
	doTransitionBack();
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean bret = true;
	switch (item.getItemId())
	{
		case android.R.id.home:
			back();
			break;
			
		default:
			bret = super.onOptionsItemSelected(item);
			break;
	}
	return bret;
}

@Override   
public boolean onKeyDown(int keyCode, KeyEvent event)   
{
	// Only the first press (repeat count 0) runs back(); the event is still passed to super
	// afterwards.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))   
	{
		back();
	}   
	return super.onKeyDown(keyCode, event);   
}

@Override
public void onClick( View clickView )
{
	switch ( clickView.getId() )
	{
	case R.id.titlebar_back: 
		back();
	    break;
	// The add button and the query button both send a manual query that includes the password. The
	// password outcome arrives in queryDevicePasswordCompleted.
	case R.id.titlebar_add: 
		beginQueryDeviceClassCodeAndProdName(
				add_device_uid_editText.getText().toString(),
				add_device_password_editText.getText().toString(),
				20, true );
	    break;
	case R.id.add_device_lansearch_imageView:
		{
			Intent searchIntent = new Intent(this, Activity_Search_Device.class);
			startActivityForResult(searchIntent, REQUEST_CODE_LANSearch);
			// Called after startActivityForResult so that the slide animation applies to the
			// search screen opening.
			doTransitionNext();
		    
		    Glog.D( TAG, "---R.id.add_device_lansearch_imageView"  );
		}
		break;
	case R.id.add_device_qrcode_imageView:
			Intent mintent = new Intent();
		    mintent = mintent.setClass(this, qr_codeActivity.class );
		    startActivityForResult(mintent, REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
			break;
	case R.id.add_device_query:
		beginQueryDeviceClassCodeAndProdName(
				add_device_uid_editText.getText().toString(),
				add_device_password_editText.getText().toString(), 20, true );
			break;
	}
}

/**
 * The ConnectionObserver callbacks have empty bodies; this screen reacts only to the query
 * callbacks.
 */
@Override
public void timeoutIOTCConnect()
{
}

@Override
public void didFinishIOTCConnect(String strUid, int iIOTC_SessionID)
{
}

@Override
public void timeoutRDTConnect()
{
}


@Override
public void didFinishRDTConnect(String strUid, int iRDT_ChannID)
{
}

@Override
public void onUpdateSessionCheck(String strUid, int iIOTC_SessionID,
		int iMode, int iRXSize, Object obj)
{
}

@Override
public void onReadFromRDTChannel(String strUid, int iIOTC_SessionID,
		int iRDT_ChannID, byte[] bReadBuffer)
{
}

@Override
public void onWriteToRDTChannel(int nRDT_WriteRetVal, String strUid,
		int iIOTC_SessionID, int iRDT_ChannID, byte[] bWriteBuffer)
{
}

/**
 * Stores the class code and product name, shows the matching icon and name, fills an empty name
 * field, then clears the in-progress flag and enables the UID inputs again.
 */
@Override
public void queryDeviceCompleted(String strProdName, short usDevClassCode)
{
	Glog.D( TAG, "Activity_add_device - queryDeviceCompleted" +
		" ProdName:" + strProdName + " DevClass:" +
		String.format("0x%02X",usDevClassCode ) );
	
	munDeviceClassCode = usDevClassCode;
	mstrDeviceProductName = strProdName;
	
    // A result of 0 leaves whatever icon the view already shows.
    int nResId = SmartDevFactory.getIconResIdByClasscode( munDeviceClassCode );
    if ( nResId != 0 ) device_icon_imageview.setImageResource( nResId );		
    
	showDeviceInfo(true);
	device_prodname_textview.setText( mstrDeviceProductName );
	
    if ( add_device_name_editText.getText().toString().length() == 0 )
    {
    	add_device_name_editText.setText( mstrDeviceProductName );
    }	


    mIsQRQueryDevice = false;
    mIsDuringQueryDevice = false;
    
	add_device_uid_editText.setEnabled(true);
	add_device_qrcode_imageView.setEnabled(true);
	add_device_lansearch_imageView.setEnabled(true);
	
	if ( mstrDeviceProductName.length() > 0 &&
			add_device_name_editText.getText().length() > 0 )
	{
		add_device_password_editText.getText().length();
	} 
	

}

/**
 * Does nothing unless a query is running, so a timeout that arrives after completion does not hide
 * the results. Otherwise it unlocks the inputs and hides the device info.
 */
@Override
public void queryDeviceTimeOut()
{
	Glog.D( TAG, "Activity_add_device - timeoutQueryDevice (in 20sec)..." );
	if ( mIsDuringQueryDevice )
	{
		mIsDuringQueryDevice = false;
		
		add_device_uid_editText.setEnabled(true);
		add_device_qrcode_imageView.setEnabled(true);
		add_device_lansearch_imageView.setEnabled(true);
		
		showDeviceInfo(false);
		
		device_prodname_textview.setText( "" );
	}
}


/**
 * Runs the timeout cleanup first. It then shows a message for main code -10 (UID not licensed or
 * expired) or -1/-2 (cannot connect); any other code shows nothing.
 */
@Override
public void queryDeviceFailed(int nErrorCodeMain, int nErrCodeSub)
{
	Glog.D( TAG, "Activity_add_device - queryDeviceFailed !!!!!"  );
	queryDeviceTimeOut();
	
	switch( nErrorCodeMain )
	{
	case -10:
		Toast.makeText
			( this, "The specified UID is not licensed or expired.", Toast.LENGTH_LONG).show();
		break;
	case -2:
	case -1:
		Toast.makeText
			( this, "Cannot connect to device with specified UID.", Toast.LENGTH_LONG).show();
		break;
	}

}

@Override
public void queryDevicePasswordCompleted(String strPassword,short pPassResponse) {
	// A response of 1 means the password was accepted and the device is saved; any other value
	// only shows the password-error toast.
	if (pPassResponse==1) onAddDevice();
	else {
		Toast.makeText(this, getString(R.string.add_device_pwd_Error),
				Toast.LENGTH_SHORT).show();
	}

	Glog.E( TAG, "queryDevicePasswordCompleted"  );
}


}
