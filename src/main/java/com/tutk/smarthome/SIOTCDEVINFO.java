/*
 * Holds one device found by LAN search, parsed by valueOf from a fixed-layout little-endian record
 * and passed between Android components as a Parcelable. The public constructor starts from the
 * empty state set by reset, and valueOf then overwrites all eleven fields in record order.
 * writeToParcel and the private Parcel constructor must keep the same field order for the round
 * trip to work.
 */
package com.tutk.smarthome;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//Device Detected by LanSearch
public class SIOTCDEVINFO implements Parcelable {
	
	public String   	uid;
	public String 		ip;
	public short  		port;
	
	
	public boolean		bAlreadyInDevList;
	public short  		dev_class_code;
	public String  		dev_product_name;
	
	public String     	dev_password;
	public short		dev_pass_response;
	public String     	dev_oldpassword;
	public String     	dev_newpassword;
	public short      	dev_change_pass_response;
	
    public SIOTCDEVINFO() {
    	reset();
    }
    
    public void reset() {
    	uid = "";
        ip = "";
        port = 0;
        
        dev_class_code = 0;
        dev_product_name = "";
        
        bAlreadyInDevList = false;
        
        dev_password  = "";
        dev_pass_response = 0;
        
        dev_oldpassword 			= "";
        dev_newpassword 			= "";
        dev_change_pass_response	= 0;
    }
    
    /**
     * Offsets from nOffsetStart: uid 0, ip 24, port 40, class code 42, product name 44, in-list
     * flag 172, password 176, its response 208, old password 210, new password 242, change
     * response 274, ending at 276; nSize is not read. A buffer too short for these offsets throws
     * out of this method with the fields read so far already overwritten.
     */
    public void valueOf(byte[] dev_info_data, int nOffsetStart, int nSize) {
    	int 	nIdx = nOffsetStart;
    	byte[]  buff;
    	
    	try {
    		// uid
        	buff = new byte[24];
        	System.arraycopy(dev_info_data, nIdx, buff, 0, 24);
        	// The whole 24-byte field is decoded, so any zero padding after the text stays in the
        	// string; the same holds for ip, the product name and the three passwords.
        	uid = new String(buff, "UTF-8");
        	nIdx += 24;
        	
        	// ip
        	buff  = new byte[16];
        	System.arraycopy(dev_info_data, nIdx, buff, 0, 16);
        	ip = new String(buff, "UTF-8");
        	nIdx += 16;
        	
        	// port
        	port = (short) ((((dev_info_data[nIdx+1] << 8) | (dev_info_data[nIdx] & 0xFF)) & 0xFFFF));
        	nIdx += 2;
        	
        	// device class code
        	dev_class_code = (short) ((((dev_info_data[nIdx+1] << 8) | (dev_info_data[nIdx] & 0xFF)) & 0xFFFF));
        	nIdx += 2;
        	
        	// device product name
        	buff = new byte[128];
        	System.arraycopy(dev_info_data, nIdx, buff, 0, 128);
        	dev_product_name = new String(buff, "UTF-8");
        	nIdx += 128;
        	
        	// already on Device List
        	buff = new byte[4];
        	System.arraycopy(dev_info_data, nIdx, buff, 0, 4);
        	// Four little-endian bytes read as an int; any non-zero value means true.
        	bAlreadyInDevList = (ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN).getInt() != 0);
        	nIdx += 4;
        	
        	// the password of IOTC device module
        	buff = new byte[32];
        	System.arraycopy(dev_info_data, nIdx, buff, 0, 32);
        	dev_password = new String(buff, "UTF-8");
        	nIdx += 32;
        	// Only the first of the two response bytes is read, giving 0 to 255; the offset then
        	// moves past both bytes.
        	dev_pass_response = (short) (dev_info_data[nIdx] & 0xFF);
        	nIdx += 2;
        	
        	// the old password
        	buff = new byte[32];
        	System.arraycopy(dev_info_data, nIdx, buff, 0, 32);
        	dev_oldpassword = new String(buff, "UTF-8");
        	nIdx += 32;
        	
        	// the new password
        	buff = new byte[32];
        	System.arraycopy(dev_info_data, nIdx, buff, 0, 32);
        	dev_newpassword = new String(buff, "UTF-8");
        	nIdx += 32;
        	dev_change_pass_response = (short) (dev_info_data[nIdx] & 0xFF);
        	nIdx += 2;
        	
    	}
    	catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 24+16+2+2+128+4 = 176, the span from uid through the in-list flag.
     */
    public int sizeInBytes() {
    	return 24+16+2+2+128+4;
    }
    
	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(ip);
		// The short fields are written as ints and cast back to short on read.
		dest.writeInt(port);
		
		dest.writeInt(dev_class_code);
		dest.writeString(dev_product_name);
		dest.writeString(dev_password);
		dest.writeInt(dev_pass_response);
		dest.writeString(dev_oldpassword);
		dest.writeString(dev_newpassword);
		dest.writeInt(dev_change_pass_response);
		
		// The flag goes last as a one-element boolean array; the reader must allocate an array of
		// the same length.
		boolean arBool[] = new boolean[1];
		arBool[0] = bAlreadyInDevList;
		dest.writeBooleanArray(arBool);
	}
	
	public static final Parcelable.Creator<SIOTCDEVINFO> CREATOR = new Parcelable.Creator<SIOTCDEVINFO>() {
		
        @Override
        public SIOTCDEVINFO createFromParcel(Parcel in) {
            return new SIOTCDEVINFO(in);
        }

        @Override
        public SIOTCDEVINFO[] newArray(int size) {
            return new SIOTCDEVINFO[size];
        }
        
    };
    
    /**
     * Reads in exactly the order writeToParcel wrote, so reordering either side shifts every later
     * field.
     */
    private SIOTCDEVINFO(Parcel in) {
    	uid = in.readString();
    	ip  = in.readString();
    	port = (short) in.readInt();
    	
    	dev_class_code = (short) in.readInt();
    	dev_product_name = in.readString();
    	
    	dev_password = in.readString();
    	dev_pass_response = (short) in.readInt();
    	dev_oldpassword  = in.readString();
    	dev_newpassword  = in.readString();
    	dev_change_pass_response = (short) in.readInt();
    	
    	boolean arBool[] = new boolean[1];
    	in.readBooleanArray(arBool);
    	bAlreadyInDevList = arBool[0];
    }
    
}
