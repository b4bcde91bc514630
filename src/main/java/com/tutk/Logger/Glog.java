package com.tutk.Logger;

import android.util.Log;

/**
 * The log tool
 */
public class Glog {
	public static void V(String TAG, String log)
	{
		Log.v(TAG, log);
	}

	public static void D(String TAG, String log)
	{
		Log.d(TAG, log);
	}

	public static void I(String TAG, String log)
	{
		Log.i(TAG, log);
	}

	public static void W(String TAG, String log)
	{
		Log.w(TAG, log);
	}

	public static void E(String TAG, String log)
	{
		Log.e(TAG, log);
	}

	public static void F(String TAG, String log)
	{
		Log.e(TAG, log);
	}

	public static void S(String TAG, String log)
	{
		Log.e(TAG, log);
	}
	/**
	 * Returns the string representation of the destination array. If an char 0 is found,
	 * returns the substring before the char 0
	 *
	 * @param data The byte array needed to be decomposed
	 * @return The string representation of the array
	 */
	public static String getString(byte[] data)
    {
        StringBuilder sBuilder = new StringBuilder();
    	for(int i = 0; i < data.length; i++)
        {
            if(data[i] == 0)
            {
                break;
            }else{
            	sBuilder.append((char)data[i]);
            }
        }
        return sBuilder.toString();
    }
}
