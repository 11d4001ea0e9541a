/*
 * Records a set of string keys, passed in as timestamps, in a single-column table that serves as a
 * skip list. AddSkipList writes one key and GetSkipList returns every stored key, and each call
 * opens and closes the database itself.
 */
package welrilix.trendnet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import utility.misc.Misc;

public class NotifyDatabase extends SQLiteOpenHelper 
{
	public final static String DATABASE_FILENAME = "notify.db";
	public final static String TABLE_NAME = "notify";
	
	public final static String TABLEFIELD_KEY="_key";
	
	public NotifyDatabase(Context context) {
		super(context, DATABASE_FILENAME, null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		CreateTable(db);
	}
	/**
	 * The key is the primary key, so each string can be stored once.
	 */
	private void CreateTable(SQLiteDatabase db)
	{
		String strSqlCmd="create table "+ TABLE_NAME +
		"(" +
	    TABLEFIELD_KEY+" text primary key" +
		")"+";";
		Misc.log(1, "creating notify database");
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
	 * Returns every row with no filter; an empty table gives an empty list.
	 */
	public ArrayList<String> GetSkipList()
	{
		SQLiteDatabase db = this.getReadableDatabase();		
		Cursor result = db.query(TABLE_NAME, null, null, null, null, null, null);		
		result.moveToFirst();
		ArrayList<String> keys = new ArrayList<String>();
		for (int i = 0; i < result.getCount(); i++) 
		{
			result.moveToPosition(i);
			String strKeyName = result.getString(result.getColumnIndex(TABLEFIELD_KEY));
			keys.add(strKeyName);			
		}		
		result.close();		
		db.close();	
		return keys;
	}
	/**
	 * Adding a key that is already stored conflicts with the primary key, so insert returns -1 and
	 * the table is unchanged; the method returns 0 in every case.
	 */
	public int AddSkipList(String timestamp)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor result = db.query(TABLE_NAME, null, null, null, null, null, null);		
		result.moveToFirst();

		ContentValues cv = new ContentValues();
    	cv.put(TABLEFIELD_KEY, timestamp);
    	db.insert(TABLE_NAME, null, cv);	
		
		result.close();		
		db.close();	
		return 0;
	}
}
