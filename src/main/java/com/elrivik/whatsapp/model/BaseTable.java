/*
 * Shared save and delete logic for SQLite tables. A subclass supplies only its table name through
 * getTable(). Every operation opens the writable database from the DBHelper made in the
 * constructor, runs one statement and closes the helper before returning. save() chooses update or
 * insert from the entity id and writes the new row id back after an insert.
 */
package com.elrivik.whatsapp.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseTable {
	
	protected final String SORT_ORDER_ASC = "ASC";
    protected final String SORT_ORDER_DESC = "DESC";
	
	protected Context context;
	protected DBHelper db;
	
	public BaseTable(Context context){
		this.context = context;
		this.db = new DBHelper(context);
	}
	
	public boolean save(BaseEntity entity) {
    	boolean result = true;
        SQLiteDatabase sqldb = db.getWritableDatabase();
        
		ContentValues values = entity.getContentValues();
		
		// A positive id means the row is already stored, so it is updated by id (id 5 gives the
		// clause _id = 5); a zero or negative id is inserted as a new row.
		if (entity.getId() > 0){
			/* ACTUALIZACIÓN */
			String where = "_id = " + entity.getId();
			int affected = sqldb.update(getTable(), values, where, null);
			// Zero affected rows means no row had that id; nothing is inserted in that case.
			if (affected <= 0){
				/* ERROR */
				result = false;
			}
		}
		else {
			/* NUEVO */
			long id = sqldb.insertOrThrow(getTable(), null, values);
			entity.setId(id);
			if (id == -1){
				/* ERROR */
				result = false;
			}
		}
		db.close();
		return result;
    }
	
	public void saveInsert(BaseEntity entity) {
        SQLiteDatabase sqldb = db.getWritableDatabase();
        
		ContentValues values = entity.getContentValues();
		// Inserts regardless of the current id, so an entity saved before gets a second row and a
		// new id.
		entity.setId(sqldb.insertOrThrow(getTable(), null, values));
		db.close();
    }
	
	public void deleteAllRows() {
        SQLiteDatabase sqldb = db.getWritableDatabase();
        sqldb.delete(getTable(), null, null);
		db.close();
	}
	
	public boolean delete(BaseEntity entity){
		boolean result = true;
    	SQLiteDatabase sqldb = db.getWritableDatabase();
        
        String WHERE = "_id = " + entity.getId();
        int affected = sqldb.delete(getTable(), WHERE, null);
		// Success needs exactly one deleted row; no match or several matches both return false.
		if (affected != 1){
			/* ERROR */
			result = false;
		}
		db.close();
		
		return result;
    }
	
	public boolean delete(long id){
		boolean result = true;
    	SQLiteDatabase sqldb = db.getWritableDatabase();
        
        String WHERE = "_id = " + id;
        int affected = sqldb.delete(getTable(), WHERE, null);
		if (affected != 1){
			/* ERROR */
			result = false;
		}
		db.close();
		
		return result;
    }
	
	protected abstract String getTable();
	
	protected String getTag(){
		return "Database Table " + getTable();
	}

}
