/*
 * Stores string preferences as key and value pairs in a SQLite table. GetPreference and
 * SetPreference both scan every row and compare keys without regard to case, so "SelectedCamera"
 * and "selectedcamera" reach the same preference. SetPreference updates a matching row or inserts
 * a new one. PreferenceName holds key strings.
 */
package utility.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import utility.misc.Misc;

public class PreferenceDatabase extends SQLiteOpenHelper
{
	public static final String	DATABASE_FILENAME	= "preference.db";
	public static final String	TABLE_NAME			= "preference";
	public static final String	TABLEFIELD_KEY		= "_key";
	public static final String	TABLEFIELD_VALUE	= "_value";

	public PreferenceDatabase(Context context)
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
		String strSqlCmd = "create table " + TABLE_NAME + "(" + TABLEFIELD_KEY + " text primary key," + TABLEFIELD_VALUE + " text);";
		Misc.log(1, "creating preference database");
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
	 * Returns the value of the first row whose key matches, or an empty string when none does.
	 * strKey must not be null, because compareToIgnoreCase would throw.
	 */
	public String GetPreference(String strKey)
	{
		String strValue = "";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++)
		{
			cursor.moveToPosition(i);
			String strKeyName = cursor.getString(cursor.getColumnIndex(TABLEFIELD_KEY));
			if (strKey.compareToIgnoreCase(strKeyName) == 0)
			{
				strValue = cursor.getString(cursor.getColumnIndex(TABLEFIELD_VALUE));
				break;
			}
		}
		cursor.close();
		db.close();
		return strValue;
	}

	/**
	 * Returns 0 on every path. With no matching key, a new row is inserted under strKey exactly as
	 * given.
	 */
	public int SetPreference(String strKey, String strValue)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++)
		{
			cursor.moveToPosition(i);
			String strKeyName = cursor.getString(cursor.getColumnIndex(TABLEFIELD_KEY));
			if (strKey.compareToIgnoreCase(strKeyName) == 0)
			{
				// SQLite's = compares text case-sensitively by default. With "SelectedCamera"
				// stored, a call with "selectedcamera" must use the stored spelling in the WHERE
				// clause, or the update would match no row.
				String strWhere = TABLEFIELD_KEY + " = ?";
				String[] strWhereValue = { strKeyName };	// the stored key, as found
				ContentValues cv = new ContentValues();
				cv.put(TABLEFIELD_VALUE, strValue);
				db.update(TABLE_NAME, cv, strWhere, strWhereValue);
				cursor.close();
				db.close();
				return 0;
			}
		}
		ContentValues cv = new ContentValues();
		cv.put(TABLEFIELD_KEY, strKey);
		cv.put(TABLEFIELD_VALUE, strValue);
		db.insert(TABLE_NAME, null, cv);
		cursor.close();
		db.close();
		return 0;
	}

	public class PreferenceName
	{
		public static final String	PREFER_SELECTEDCAMERA	= "selectedcamera";
		public static final String	PREFER_FEEDBACKED		= "feedbacked";
		public static final String	PREFER_NOTNOWDATE		= "notnowdate";
		public static final String	PREFER_CURRENTVERSIONNAME = "currentversionname";
	}
}
