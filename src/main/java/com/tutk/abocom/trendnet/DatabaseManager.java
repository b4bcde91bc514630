package com.tutk.abocom.trendnet;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tutk.Logger.Glog;

/**
 * The saved device list: one row per device in table SmartDevBase. Activity_main_frame reads the
 * table itself through getReadableDatabase, so the column names here must match its query. Every
 * write opens the database and closes it again; failures surface as android.database.SQLException.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	
	private static final String TAG = "DatabaseManager";
	
	private static final String DATABASE_NAME = "SmartHome.db";
	private static final int DATABASE_VERSION = 1;
	
	public static final String TABLE_SMARTDEVBASE = "SmartDevBase";
	
	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_SMARTDEVBASE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "mstrUid TEXT, "
				+ "musClassCode INTEGER, "
				+ "mstrProdName TEXT, "
				+ "mstrName TEXT, "
				+ "mstrPwd TEXT, "
				+ "mnSmartLoc INTEGER)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SMARTDEVBASE);
		onCreate(db);
	}
	
	public void addSmartDevBase(String strUid, short usClassCode, String strProdName, String strName, String strPwd, int nSmartLoc) {
		Glog.D(TAG, "addSmartDevBase UID:" + strUid);
		ContentValues values = new ContentValues();
		values.put("mstrUid", strUid);
		values.put("musClassCode", usClassCode);
		values.put("mstrProdName", strProdName);
		values.put("mstrName", strName);
		values.put("mstrPwd", strPwd);
		values.put("mnSmartLoc", nSmartLoc);
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.insertOrThrow(TABLE_SMARTDEVBASE, null, values);
		} finally {
			db.close();
		}
	}
	
	public void removeDeviceByUID(String strUid) {
		Glog.D(TAG, "removeDeviceByUID UID:" + strUid);
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete(TABLE_SMARTDEVBASE, "mstrUid = ?", new String[] { strUid });
		} finally {
			db.close();
		}
	}
	
	/**
	 * Changes the nickname and password of every row with this UID.
	 */
	public void updateSmartHomeDeviceInfoByUID(String strUid, String strName, String strPwd) {
		Glog.D(TAG, "updateSmartHomeDeviceInfoByUID UID:" + strUid);
		ContentValues values = new ContentValues();
		values.put("mstrName", strName);
		values.put("mstrPwd", strPwd);
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.update(TABLE_SMARTDEVBASE, values, "mstrUid = ?", new String[] { strUid });
		} finally {
			db.close();
		}
	}
	
	/**
	 * Deletes every saved device; the table itself stays.
	 */
	public void deleteTable() {
		Glog.D(TAG, "deleteTable");
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete(TABLE_SMARTDEVBASE, null, null);
		} finally {
			db.close();
		}
	}
}
