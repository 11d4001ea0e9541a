/*
 * Keeps a set of string keys, which the add method calls timestamps, in a one-column SQLite table.
 * The primary key on that column rules out duplicates. GetSkipList reads every key back and
 * AddSkipList inserts one. Each call opens and closes the database.
 */
package utility.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import utility.misc.Misc;

public class NotifyDatabase extends SQLiteOpenHelper
{
	public static final String	DATABASE_FILENAME	= "notify.db";
	public static final String	TABLE_NAME			= "notify";
	public static final String	TABLEFIELD_KEY		= "_key";

	public NotifyDatabase(Context context)
	{
		super(context, DATABASE_FILENAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		CreateTable(db);
	}

	private void CreateTable(SQLiteDatabase db)
	{
		String strSqlCmd = "create table " + TABLE_NAME + "(" + TABLEFIELD_KEY + " text primary key);";
		Misc.log(1, "creating notify database");
		db.execSQL(strSqlCmd);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		DestroyTable(db);
	}

	public void DestroyTable(SQLiteDatabase db)
	{
		String strSqlCmd = "drop table if exists " + TABLE_NAME;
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
	 * Reads each row by absolute position, so the list holds every key in the order the query
	 * returns them; an empty table gives an empty list.
	 */
	public ArrayList<String> GetSkipList()
	{
		ArrayList<String> list;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		cursor.moveToFirst();
		list = new ArrayList<String>();
		for (int i = 0; i < cursor.getCount(); i++)
		{
			cursor.moveToPosition(i);
			String strKeyName = cursor.getString(cursor.getColumnIndex(TABLEFIELD_KEY));
			list.add(strKeyName);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * A timestamp that is already stored breaks the primary key; SQLiteDatabase.insert then
	 * returns -1 instead of throwing, and this method returns 0 either way.
	 */
	public int AddSkipList(String timestamp)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		cursor.moveToFirst();
		ContentValues cv = new ContentValues();
		cv.put(TABLEFIELD_KEY, timestamp);
		db.insert(TABLE_NAME, null, cv);
		
		cursor.close();
		
		db.close();
		return 0;
	}
}
