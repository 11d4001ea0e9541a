/*
 * Keeps the saved camera list in a SQLite table, one row per camera, through Android's
 * SQLiteOpenHelper. InsertData flattens a CameraInfo into a row. delete and RemoveAll remove rows.
 * RegenerateTable and a schema upgrade both drop and recreate the table, which loses every row. A
 * separate FirstUse table has its own two methods. Each public method opens the database, does one
 * operation and closes it again.
 */
package utility.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import utility.text.AESEncrypter;
import welrilix.trendnet.CameraInfo;

public class CameraListDatabase extends SQLiteOpenHelper
{
	public static final String	DATABASE_FILENAME				= "cameralist.db";
	public static final String	TABLE_NAME						= "cameralist";
	public static final String	TABLEFIELD_ID					= "_id";
	public static final String	TABLEFIELD_URL					= "_url";
	public static final String	TABLEFIELD_IP					= "_ip";
	public static final String	TABLEFIELD_PORT					= "_port";
	public static final String	TABLEFIELD_USERNAME				= "_username";
	public static final String	TABLEFIELD_USERPSWD				= "_userpswd";
	public static final String	TABLEFIELD_PROTOCOL				= "_protocol";
	public static final String	TABLEFIELD_FWBUILD				= "_fwbuild";
	public static final String	TABLEFIELD_CAMERANAME			= "_cameraname";
	public static final String	TABLEFIELD_CAMERAPANSPEED		= "_camerapanspeed";
	public static final String	TABLEFIELD_CAMERATILTSPEED		= "_cameratlitspeed";
	public static final String	TABLEFIELD_ENABLELISTEN			= "_enablelisten";
	public static final String	TABLEFIELD_ENABLEMIC			= "_enablemic";
	public static final String	TABLEFIELD_PRIVATEID			= "_privateid";
	public static final String	TABLEFIELD_CAMERAICONPATH		= "_iconpath";
	public static final String	TABLEFIELD_PTPRESETMODE			= "_ptpresetmode";
	public static final String	TABLEFIELD_DEVICEINFO			= "_deviceinfo";

	public CameraListDatabase(Context context)
	{
		// Schema version 1; raising it makes onUpgrade drop the table along with every stored
		// camera.
		super(context, DATABASE_FILENAME, null, 1);
	}

	private void DestroyTable(SQLiteDatabase db)
	{
		String strSqlCmd = "drop table if exists " + TABLE_NAME;
		db.execSQL(strSqlCmd);

	}

	private void CreateTable(SQLiteDatabase db)
	{
		String strSqlCmd = 	"create table "
										+ TABLE_NAME
										+ "("
										+ TABLEFIELD_ID
										+ " integer primary key,"
										+ TABLEFIELD_URL
										+ " text,"
										+ TABLEFIELD_IP
										+ " text,"
										+ TABLEFIELD_PORT
										+ " integer,"
										+ TABLEFIELD_USERNAME
										+ " text,"
										+ TABLEFIELD_USERPSWD
										+ " text,"
										+ TABLEFIELD_PROTOCOL
										+ " text,"
										+ TABLEFIELD_FWBUILD
										+ " text,"
										+ TABLEFIELD_CAMERANAME
										+ " text,"
										+ TABLEFIELD_CAMERAPANSPEED
										+ " integer,"
										+ TABLEFIELD_CAMERATILTSPEED	
										+ " integer,"										
										+ TABLEFIELD_ENABLELISTEN
										+ " integer,"
										+ TABLEFIELD_ENABLEMIC
										+ " integer,"
										+ TABLEFIELD_PRIVATEID
										+ " text,"
										+ TABLEFIELD_CAMERAICONPATH
										+ " text,"
										+ TABLEFIELD_PTPRESETMODE
										+ " integer,"
										+ TABLEFIELD_DEVICEINFO
										+ " text"
										+ ");";
		db.execSQL(strSqlCmd);
	}
	
	/**
	 * onCreate does not create this table, so it must exist before InsertFirstUse runs. A second
	 * call fails because the statement has no "if not exists".
	 */
	public void CreateFirstUseTable(SQLiteDatabase db)
	{
		String strSqlCmd = 	"create table "
										+ "FirstUse"
										+ " ("
										+ "FirstUse"
										+ " integer primary key)";
		db.execSQL(strSqlCmd);
	}
	
	public void RegenerateTable()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		DestroyTable(db);
		CreateTable(db);
		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		CreateTable(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		DestroyTable(db);
		// Delegates to onCreate so the rebuilt table has the same schema as a first install.
		onCreate(db);
	}
	
	public void InsertFirstUse()
   {
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues cv = new ContentValues();
       cv.put("FirstUse", 1);
      // A second row with key 1 breaks the primary key; SQLiteDatabase.insert then returns -1
      // instead of throwing.
      db.insert("FirstUse", null, cv);
      db.close();
   }

	/**
	 * Returns the new row id, or -1 when ci is null or the insert fails, matching the failure
	 * value of SQLiteDatabase.insert.
	 */
	public long InsertData(CameraInfo ci)
	{
		long result;
		if (ci == null)
		{
			result = -1;
		}
		else
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(TABLEFIELD_CAMERANAME, ci.m_strCameraFriendlyName);
			cv.put(TABLEFIELD_PORT, ci.m_nPortNum);
			cv.put(TABLEFIELD_URL, ci.m_strCameraUrl);
			// A non-empty URL takes precedence and the IP column is stored as null. The IP is kept
			// only when the URL is null or empty; for example URL "" with an IP set stores the IP.
			if (ci.m_strCameraUrl != null && ci.m_strCameraUrl.compareTo("") != 0)
			{
				cv.put(TABLEFIELD_IP, (String) null);
			}
			else
			{
				cv.put(TABLEFIELD_IP, ci.m_strCameraIP);
			}
			cv.put(TABLEFIELD_USERNAME, ci.m_strUserName);

			String strUserPswd;
			try
			{
				strUserPswd = AESEncrypter.encrypt("7235", ci.m_strUserPswd);
			}
			catch (Throwable e)
			{
				strUserPswd = ci.m_strUserPswd;
			}
			cv.put(TABLEFIELD_USERPSWD, strUserPswd);
			cv.put(TABLEFIELD_PROTOCOL, ci.m_strProtocol);
			cv.put(TABLEFIELD_FWBUILD, ci.m_strFwBuild);
			cv.put(TABLEFIELD_CAMERAPANSPEED, ci.getPanSpeed());
			cv.put(TABLEFIELD_CAMERATILTSPEED, ci.getTiltSpeed());
			
			cv.put(TABLEFIELD_PRIVATEID, ci.m_privateID);
			cv.put(TABLEFIELD_PTPRESETMODE, ci.getPtPresetmode());
			cv.put(TABLEFIELD_CAMERAICONPATH, ci.m_strCameraIconFilepath);
			

			// The booleans go into integer columns as 1 or 0.
			cv.put(TABLEFIELD_ENABLELISTEN, ci.m_bEnableListen ? 1 : 0);
			cv.put(TABLEFIELD_ENABLEMIC, ci.m_bEnableSpeaker ? 1 : 0);
			cv.put(TABLEFIELD_DEVICEINFO, ci.m_strCommonInfo);

			// _id is an integer primary key left out of the values, so SQLite assigns it, and this
			// call returns it.
			result = db.insert(TABLE_NAME, null, cv);
			db.close();
		}
		return result;
	}

	/**
	 * Removes the row whose _id equals the argument; an id with no matching row deletes nothing.
	 */
	public void delete(int _id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String strWhere = TABLEFIELD_ID + " = ?";
		String[] strWhereValue = { Integer.toString(_id) };
		db.delete(TABLE_NAME, strWhere, strWhereValue);
		db.close();
	}
	
	/**
	 * Empties the table but keeps its schema, unlike RegenerateTable, which drops the table and
	 * creates it again.
	 */
	public void RemoveAll()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String strSqlCmd = "delete from " + TABLE_NAME;
		db.execSQL(strSqlCmd);
		db.close();
	}
}
