/*
 * Opens the app's SQLite file at schema version 1 and creates its one table, apk_locked, with an
 * autoincrement _id and a non-null package text column, taking the names from TableApkLocked
 * constants.
 */
package com.elrivik.whatsapp.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "apk_overlays.db";
    private static final int DATABASE_VERSION = 1;
    
	public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableApkLocked(db);
    }

    private void createTableApkLocked(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE " + TableApkLocked.TABLE_NAME + " (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(TableApkLocked.FIELD_PACKAGE + " TEXT NOT NULL");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Actualiza la base de datos.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades drop and recreate the table, so stored rows are lost rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TableApkLocked.TABLE_NAME);
        createTableApkLocked(db);
    }

}
