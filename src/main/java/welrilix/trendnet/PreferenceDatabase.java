/*
 * Stores string settings as key/value rows, one row per key, in their own database file.
 * GetPreference and SetPreference both scan every row and match keys ignoring case, so
 * "SelectedCamera" and "selectedcamera" name the same setting. PreferenceName holds two key
 * strings.
 */
package welrilix.trendnet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import utility.misc.Misc;

public class PreferenceDatabase extends SQLiteOpenHelper 
{
	public final static String DATABASE_FILENAME = "preference.db";
	public final static String TABLE_NAME = "preference";
	
	public final static String TABLEFIELD_KEY="_key";
	public final static String TABLEFIELD_VALUE="_value";
	
	public class PreferenceName
	{
		final static public String PREFER_CURRENTVERSIONNAME = "currentversionname";
		final static public String PREFER_SELECTEDCAMERA = "selectedcamera";
	}
	public PreferenceDatabase(Context context) {
		super(context, DATABASE_FILENAME, null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		CreateTable(db);
	}
	private void CreateTable(SQLiteDatabase db)
	{
		String strSqlCmd="create table "+ TABLE_NAME +
		"(" +
	    TABLEFIELD_KEY+" text primary key," +
		TABLEFIELD_VALUE+" text" +
		")"+";";
		Misc.log(1, "creating preference database");
		db.execSQL(strSqlCmd);		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{		
		// Drops the table on a version change; the table is rebuilt only by onCreate or
		// RegenerateTable.
		DestroyTable(db);
	}
	public void DestroyTable(SQLiteDatabase db)
	{
		String strSqlCmd="drop table if exists " + TABLE_NAME;
		db.execSQL(strSqlCmd);	
	}
	public void RegenerateTable()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		DestroyTable(db);
		CreateTable(db);		
		db.close();
	}
	
	/**
	 * A missing key returns "", so an absent setting and one stored as "" look the same to the
	 * caller; strKey must not be null, since compareToIgnoreCase is called on it.
	 */
	public String GetPreference(String strKey)
	{
		SQLiteDatabase db = this.getReadableDatabase();		
		Cursor result = db.query(TABLE_NAME, null, null, null, null, null, null);		
		result.moveToFirst();
		for (int i = 0; i < result.getCount(); i++) 
		{
			result.moveToPosition(i);
			String strKeyName = result.getString(result.getColumnIndex(TABLEFIELD_KEY));
			if(strKey.compareToIgnoreCase(strKeyName)==0)
			{
				String value=result.getString(result.getColumnIndex(TABLEFIELD_VALUE));
				result.close();
				db.close();
				return value;
			}
		}
		
		result.close();
		db.close();
		return "";
	}
	public int SetPreference(String strKey,String strValue)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME, null, null, null, null, null, null);		
		result.moveToFirst();
		for (int i = 0; i < result.getCount(); i++) 
		{
			result.moveToPosition(i);
			String strKeyName = result.getString(result.getColumnIndex(TABLEFIELD_KEY));
			if(strKey.compareToIgnoreCase(strKeyName)==0)
			{
				// The WHERE clause uses the stored spelling strKeyName, not strKey, because
				// SQLite's = compares text case-sensitively by default, so a differently cased
				// strKey would update nothing.
				String strWhere = TABLEFIELD_KEY + " = ?";
				String[] strWhereValue = {strKeyName};
				ContentValues cv = new ContentValues();
				cv.put(TABLEFIELD_VALUE, strValue);
				db.update(TABLE_NAME, cv, strWhere, strWhereValue);	
				
				result.close();
				db.close();
				return 0;
			}
		}
		
		// No key matched, even ignoring case, so a new row is added with strKey as given.
		ContentValues cv = new ContentValues();
    	cv.put(TABLEFIELD_KEY, strKey);
    	cv.put(TABLEFIELD_VALUE, strValue);
    	db.insert(TABLE_NAME, null, cv);		
		
		result.close();
		db.close();
		return 0;
	}
}
