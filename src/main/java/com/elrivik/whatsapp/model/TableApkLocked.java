/*
 * Keeps the locked package names in apk_locked. One lazily created instance is shared through
 * getInstance. getApksLocked turns each row into a RunningAppInfo marked locked, and
 * delete(String) removes rows by package name.
 */
package com.elrivik.whatsapp.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class TableApkLocked extends BaseTable {
	
	public static final String TABLE_NAME = "apk_locked";
    public static final String FIELD_PACKAGE = "package";
    
	/**
	 * Built on the first getInstance call; later calls ignore their context.
	 */
	private static TableApkLocked instance;
	
	public static TableApkLocked getInstance(Context context){
		if (instance == null){
			instance = new TableApkLocked(context);
		}
		return instance;
	}
	
	private TableApkLocked(Context context){
		super(context);
	}

	@Override
	protected String getTable() {
		return TABLE_NAME;
	}
	
	public ArrayList<RunningAppInfo> getApksLocked(){
		ArrayList<RunningAppInfo> result = new ArrayList<RunningAppInfo>();
		SQLiteDatabase wdb = db.getWritableDatabase();
        Cursor cursor = null;
        // This order fixes the cursor indexes below: 0 is the package, 1 the id.
        final String[] COLUMNS = new String[]{FIELD_PACKAGE, "_id"};
		try {
			cursor = wdb.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
            while (cursor.moveToNext()) {
            	RunningAppInfo app = new RunningAppInfo();
            	app.setId(cursor.getLong(1));
            	app.setPackageName(cursor.getString(0));
            	app.setLocked(true);
            	result.add(app);
            }
		}
		catch (Exception e) {
			String message = e.getMessage() == null ? "Error loading overlay apps" : e.getMessage();
        	Log.e(getTag(), message);
        }
        finally{
        	if (cursor != null){
        		cursor.close();
        	}
        }
		
		return result;
	}
	
	public boolean delete(String packageName){
		boolean result = true;
    	SQLiteDatabase sqldb = db.getWritableDatabase();
        
        String WHERE = "package = ?";
        // The package is bound as an argument; the result is true only when exactly one row
        // matched.
        int affected = sqldb.delete(getTable(), WHERE, new String[]{packageName});
		if (affected != 1){
			result = false;
		}
		db.close();
		
		return result;
    }

}
