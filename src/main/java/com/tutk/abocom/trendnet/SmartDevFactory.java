/*
 * Picks the device class, icon and connection handling for each smart-home device from its 16-bit
 * class code, and turns a device's connection status into display text. Several paths first test
 * the high bit (0x8000); if it is set, they strip it and treat the device as a UI-test device.
 * createSmartDev and the static onStart_NewSmartDev/onSetting_SmartDev build device objects.
 * connect and disconnect then pass calls to the device only for class codes they recognise.
 */
package com.tutk.abocom.trendnet;

import com.tutk.Logger.Glog;
import com.tutk.smarthome.dev.IRegisterSmartDevListener;
import com.tutk.smarthome.dev.SmartDevBase;

public class SmartDevFactory
{
	public static final String  TAG = "SmartDevFactory";
	
	/**
	 * Maps a raw class code straight to a drawable id, with no high-bit stripping, and returns 0
	 * for any code not listed; the caller must handle 0 as "no icon".
	 */
	public static int getIconResIdByClasscode( short usDevClass )
	{
		int nIconResId = 0;
		
		switch( usDevClass )
		{
			case 250:
			case 253:
			case 254:
			 nIconResId = R.drawable.icon_smart_outlet;
				break;
				
			case 251:
			nIconResId = R.drawable.icon_ir_remote;
				break;
				
			case 252:
			nIconResId = R.drawable.icon_smart_plug;
				break;
				
			// A short of -1 is 0xFFFF, so this case matches only a code with every bit set.
			case -1:
			nIconResId = R.drawable.icon_ip_cam;
				break;
			
			case 255:
			nIconResId = R.drawable.icon_power_strip;
				break;
		}
		
		return nIconResId;
	}
	
	
	/**
	 * Returns a small icon index rather than a resource id: 1 for codes 249, 250, 253 and 254, 2
	 * for 251, 3 for 252 and 4 for 255. Code 1023 and unknown codes give 0, and only unknown codes
	 * are logged.
	 */
	public int getIconByClassCode( short usDevClassCode )
	{
		int nIconSmartDev = 0;
		
		short usRealClassCode = usDevClassCode;
		
		// The high bit marks a fake device used for testing the UI
		if( (usDevClassCode & 0x8000) != 0 )
		{
			// Because the short is sign-extended when it is promoted to int, a set top bit makes
			// the test non-zero; masking with 0x7fff then recovers the base code, for example
			// 0x80FA becomes 0x00FA, which is 250.
			usRealClassCode = (short)(usDevClassCode & 0x7fff );
			
			Glog.D( TAG, "--[getIconByClassCode]--------------" );
			Glog.D( TAG, "- Fake device for test UI: %04X" + usRealClassCode  );
			Glog.D( TAG, "------------------------------------" );
		}
		
		switch( usRealClassCode )
		{
		
			case 249:
			case 250:
			{
				nIconSmartDev = 1;
			}	
			break;
				
			case 253:
			case 254:
			{
				nIconSmartDev = 1;
			}
			break;
			
			case 251:
			{
				nIconSmartDev = 2;
			}
			break;
				
			case 252:
			{
				nIconSmartDev = 3;
			}
			break;
			
			case 255:
			{
				nIconSmartDev = 4;
			}
			break;
				
			case 1023:
			break;
			
			default:
			{
				Glog.D( TAG, "--[disconnect]--------------" );
				Glog.D( TAG, "- UNKNOWN DEVICE CLASS CODE: %04X" + usRealClassCode );
				Glog.D( TAG, "------------------------------------" );
			}
		}
		
		return nIconSmartDev;
	}



	/**
	 * Builds and starts a device in one step. Code 250 gives an Outlet_Abocom and codes 249 and
	 * 255 give a TUTKPowerStrip; any other code returns null without initialising or connecting
	 * anything.
	 */
	public static SmartDevBase  onStart_NewSmartDev( String strUid, short usClassCode, String strPassword, String strProdName, String strDevNickName, int nAreaCode, IRegisterSmartDevListener aListener )
	{
		SmartDevBase new_smart_dev = null;
		
		boolean bSuccess_Create_Smartdev = false;
		switch( usClassCode )
		{
			case 250:
			{
				new_smart_dev = new Outlet_Abocom();
				new_smart_dev.listener = aListener;
				
				

				bSuccess_Create_Smartdev = true;
			}
			break;
			
			case 249:
			case 255:
			{
				new_smart_dev = new TUTKPowerStrip();
				new_smart_dev.listener = aListener;
				
				bSuccess_Create_Smartdev = true;
			}
			break;
		}
		
		if( bSuccess_Create_Smartdev )
		{
			
			// initWithDb takes its arguments in a different order from this method's parameters
			// (product name, nickname, password, area code), so keep that order if either
			// signature changes.
			new_smart_dev.initWithDb( strUid, usClassCode, strProdName, strDevNickName, strPassword, nAreaCode );
			
			// Starts the connection with a 15000 ms timeout, after the listener and database
			// fields are set.
			new_smart_dev.connect( 15000 );
		}
		
		Glog.D( TAG, "new_smart_dev" + new_smart_dev );
		
		return new_smart_dev;
	}
	
	/**
	 * Builds the same device types as onStart_NewSmartDev but only attaches the listener: no
	 * initWithDb and no connect. The caller must initialise the device before using it. Unmatched
	 * codes return null.
	 */
	public static SmartDevBase onSetting_SmartDev( String strUid, short usClassCode, IRegisterSmartDevListener aListener )
	{
		SmartDevBase new_smart_dev = null;
		
		switch( usClassCode )
		{
			case 250:
			{
				new_smart_dev = new Outlet_Abocom();
				new_smart_dev.listener = aListener;
			}
			break;
			
			case 249:
			case 255:
			{
				new_smart_dev = new TUTKPowerStrip();
				new_smart_dev.listener = aListener;
			}
			break;
		}
			
		return new_smart_dev;
	}
	
	/**
	 * Builds a device from stored fields. A high-bit code always gives a plain SmartDevBase,
	 * returned early, that keeps the unmasked code. Codes 250 and 253 give outlet classes, and 252
	 * and 255 give TUTKPowerStrip. Codes 251, 254 and 1023 give null silently, and unknown codes
	 * give null with a log entry.
	 */
	public SmartDevBase createSmartDev( String uid, short usClassCode, String strProdName, String strName, String strPwd, int nSmartLocId )
	{
		SmartDevBase new_smart_dev = null;
		short usRealClassCode = usClassCode;
		
		if( (usClassCode & 0x8000) != 0 )
		{
			usRealClassCode = (short)(usClassCode & 0x7fff );
			
			Glog.D( TAG, "--[createSmartDev]--------------" );
			Glog.D( TAG, "- Fake device for test UI: %04X" + usRealClassCode  );
			Glog.D( TAG, "------------------------------------" );
			
			new_smart_dev = new SmartDevBase(); 
			// Passes the original code, high bit included, so connect and disconnect can later
			// recognise this as a test device and skip it.
			new_smart_dev.initWithDb( uid, usClassCode, strProdName, strName, strPwd, nSmartLocId );
			
			return new_smart_dev;
		}
		
		
		switch( usRealClassCode )
		{
			case 250:
			{
				Outlet_Abocom new_dev = new Outlet_Abocom();
				new_dev.initWithDb( uid, usClassCode, strProdName, strName, strPwd, nSmartLocId );
				new_smart_dev = new_dev;
			}	
			break;
			
			
			case 253:
			{
				Outlet_STT_PL new_dev = new Outlet_STT_PL();
				new_dev.initWithDb( uid, usClassCode, strProdName, strName, strPwd, nSmartLocId );
				new_smart_dev = new_dev;
			}
			break;
			
			
			case 251:
			case 254:
			case 1023:
			break;
			
			case 252:
			case 255:
			{
				TUTKPowerStrip new_dev = new TUTKPowerStrip();
				new_dev.initWithDb( uid, usClassCode, strProdName, strName, strPwd, nSmartLocId );
				new_smart_dev = new_dev;
			}
			break;

			default:
			{
				Glog.D( TAG, "--[createSmartDev]--------------" );
				Glog.D( TAG, "- UNKNOWN DEVICE CLASS CODE: %04X" + usRealClassCode );
				Glog.D( TAG, "------------------------------------" );
			}
		}
		
		return new_smart_dev;
		
	}

	/**
	 * Calls dev.connect with a 15000 ms timeout only for codes 250, 252, 253 and 255. Test devices
	 * (high bit set), codes 251, 254 and 1023, and unknown codes get no call.
	 */
	public void  connect( SmartDevBase dev )
	{
		short usRealClassCode = dev.musClassCode;
		
		if( (dev.musClassCode & 0x8000) != 0 )
		{
			usRealClassCode = (short)(dev.musClassCode & 0x7fff );
			
			Glog.D( TAG, "--[connect]--------------" );
			Glog.D( TAG, "- Fake device for test UI: %04X" + usRealClassCode  );
			Glog.D( TAG, "------------------------------------" );
			
		}
		else
		{
		
			switch( usRealClassCode )
			{
			case 250:
			{
				dev.connect( 15000 );
			}	
			break;
				
			case 251:
			case 254:
			case 1023:
			break;
				
			case 253:
			{
				dev.connect( 15000 );
			}
			break;
			
			
			case 252:
			case 255:
			{
				dev.connect( 15000 );
			}
			break;
			
			default:
			{
				Glog.D( TAG, "--[connect]--------------" );
				Glog.D( TAG, "- UNKNOWN DEVICE CLASS CODE: %04X" + usRealClassCode );
				Glog.D( TAG, "------------------------------------" );
			}
		}
		}
		
	}
	
	/**
	 * Mirrors connect: dev.disconnect is called only for codes 250, 252, 253 and 255, and test
	 * devices are only logged.
	 */
	public void disconnect( SmartDevBase dev )
	{
		short usRealClassCode = dev.musClassCode;
		
		
		if( (dev.musClassCode & 0x8000) != 0 )
		{
			usRealClassCode = (short)(dev.musClassCode & 0x7fff );
			
			Glog.D( TAG, "--[disconnect]--------------" );
			Glog.D( TAG, "- Fake device for test UI: %04X" + usRealClassCode  );
			Glog.D( TAG, "------------------------------------" );
		}
		else
		{
		
			switch( usRealClassCode )
			{
			case 250:
			{
				dev.disconnect();
			}	
			break;
				
			case 251:
			case 254:
			case 1023:
			break;
				
			case 253:
			{
				dev.disconnect();
			}
			break;
			
			case 252:
			case 255:
			{
				dev.disconnect();
			}
			break;
			
			default:
			{
				Glog.D( TAG, "--[disconnect]--------------" );
				Glog.D( TAG, "- UNKNOWN DEVICE CLASS CODE: %04X" + usRealClassCode );
				Glog.D( TAG, "------------------------------------" );
			}
	
		}
		}
	}
	
	
	/**
	 * Builds the text by concatenating a short status word with a longer description. For a
	 * connect error it inserts the device's last IOTC error code between them. An unmatched status
	 * returns the four-character string "null", not a null reference.
	 */
	public String     deviceConnStatusString( SmartDevBase dev ) 
	{
		String strConnStatus = "";
		switch( dev.mConnStatus )
		{
			case DevDisconnected:
			strConnStatus = "Disconnected" + "Device connection status string - Disconnected" ;
			break;
			
			case DevConnecting:
			strConnStatus = "Connecting" + "Device connection status string - Connecting";
			break;
			
			case DevConnected:
			strConnStatus = "Connected" + "Device connection status string - Connected";
			break;
			
			case DevConntError:
			strConnStatus = "Connect failed..." + dev.mLastIotcErrCode + "Device connection status string - Connect failed";
			break;
			
			default:
			strConnStatus = "null";
			break;
		}
		
		return strConnStatus;
	};
	
}
