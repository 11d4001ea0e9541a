/*
 * Keeps saved cameras in an SQLite table, one row per camera, alongside a one-column FirstUse
 * table that is built only on request. Each public method opens the database, runs one statement
 * or insert and closes it, so no connection is held between calls. The helper is given schema
 * version 1. Raising it runs onUpgrade, which drops and rebuilds the camera table and discards
 * every saved camera. Passwords pass through AESEncrypter before they are written.
 */
package welrilix.trendnet;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import utility.text.AESEncrypter;

//define database
public class CameraListDatabase  extends SQLiteOpenHelper  {
	public final static String DATABASE_FILENAME = "cameralist.db";
	public final static String TABLE_NAME = "cameralist";
	
	public final static String TABLEFIELD_ID="_id";
	public final static String TABLEFIELD_CAMERANAME="_cameraname";
	public final static String TABLEFIELD_URL="_url";
	public final static String TABLEFIELD_PORT="_port";
	public final static String TABLEFIELD_USERNAME="_username";
	public final static String TABLEFIELD_USERPSWD="_userpswd";
	public final static String TABLEFIELD_ENABLELISTEN="_enablelisten";
	public final static String TABLEFIELD_ENABLEMIC="_enablemic";

	public final static String TABLEFIELD_PROTOCOL="_protocol";
	public final static String TABLEFIELD_FWBUILD="_fwbuild";
	public final static String TABLEFIELD_CAMERAPANSPEED="_camerapanspeed";
	public final static String TABLEFIELD_CAMERATILTSPEED="_cameratlitspeed";
	public final static String TABLEFIELD_PTPRESETMODE="_ptpresetmode";
	public final static String TABLEFIELD_PRIVATEID="_privateid";	
	public final static String TABLEFIELD_CAMERAICONPATH ="_iconpath";
	public final static String TABLEFIELD_DEVICEINFO="_deviceinfo";
	
	public CameraListDatabase(Context context) {
		super(context, DATABASE_FILENAME, null, 1);
	}
	private void DestroyTable(SQLiteDatabase db)
	{
		String strSqlCmd="drop table if exists " + TABLE_NAME;
		db.execSQL(strSqlCmd);		
	}

	private void CreateTable(SQLiteDatabase db)
	{
		// Declaring _id as integer primary key makes it SQLite's rowid, so InsertData leaves it
		// out and SQLite assigns it.
		String strSqlCmd="create table "+ TABLE_NAME +
		"(" +
		    TABLEFIELD_ID+" integer primary key," +
		    TABLEFIELD_URL+" text," +
		    TABLEFIELD_PORT+" integer," +
		    TABLEFIELD_USERNAME+" text," +
		    TABLEFIELD_USERPSWD+" text," +
		    TABLEFIELD_PROTOCOL+" text," +
		    TABLEFIELD_FWBUILD+" text," +
		    TABLEFIELD_CAMERANAME+" text," +
		    TABLEFIELD_CAMERAPANSPEED+" integer," +
		    TABLEFIELD_CAMERATILTSPEED+" integer," +
		    TABLEFIELD_ENABLELISTEN+" integer," +
		    TABLEFIELD_ENABLEMIC+" integer," +	 
		    TABLEFIELD_PRIVATEID+" text," +		    
		    TABLEFIELD_CAMERAICONPATH+" text," +	
	 		TABLEFIELD_PTPRESETMODE+" integer," +
	 		TABLEFIELD_DEVICEINFO+" text" +
		")"+";";
		db.execSQL(strSqlCmd);		
	}
	/**
	 * A plain create table throws if FirstUse already exists, so call this only when the table is
	 * absent, as Welcome does after its FirstUse query fails; onCreate never builds this table.
	 */
	public void CreateFirstUseTable(SQLiteDatabase db)
	{
		String strSqlCmd="create table FirstUse"+ " " +
		"(" +
		"FirstUse" + " integer primary key" +
		")";
		db.execSQL(strSqlCmd);		
	}
	/**
	 * Empties the camera table by dropping and recreating it; the FirstUse table is untouched.
	 */
	public void RegenerateTable()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		DestroyTable(db);
		CreateTable(db);
		db.close();
	}	
	@Override
	public void onCreate(SQLiteDatabase db) {
		CreateTable(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DestroyTable(db);	
		onCreate(db);
	}
	/**
	 * The single key column makes a repeat insert of 1 a conflict, which SQLiteDatabase.insert
	 * reports by returning -1, so the table keeps one row; FirstUse must already exist.
	 */
	public void InsertFirstUse()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("FirstUse", 1);
		db.insert("FirstUse", null, cv);
		db.close();
	}
	/**
	 * Returns the new row's _id, or -1 when ci is null or the insert fails.
	 */
	public long InsertData(CameraInfo ci)
	{
		long nID=-1;
		if(ci==null)
			return nID;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
    	
    	cv.put(TABLEFIELD_CAMERANAME, ci.m_strCameraFriendlyName);
    	cv.put(TABLEFIELD_PORT, ci.m_nPortNum);
    	cv.put(TABLEFIELD_URL, ci.m_strCameraUrl);
    	cv.put(TABLEFIELD_USERNAME, ci.m_strUserName);
    	// The plain password is the fallback: if encryption throws anything, the password is
    	// stored unencrypted instead of the insert being aborted.
    	String strEncPswd=ci.m_strUserPswd;
    	try{
    		strEncPswd=AESEncrypter.encrypt("7235", ci.m_strUserPswd);
    	}
    	catch(Throwable err)
    	{
    		strEncPswd=ci.m_strUserPswd;
    	}
    	cv.put(TABLEFIELD_USERPSWD, strEncPswd);
    	cv.put(TABLEFIELD_PROTOCOL, ci.m_strProtocol);
    	cv.put(TABLEFIELD_FWBUILD, ci.m_strFwBuild);
    	cv.put(TABLEFIELD_CAMERAPANSPEED, ci.getPanSpeed());
    	cv.put(TABLEFIELD_CAMERATILTSPEED, ci.getTiltSpeed());
    	cv.put(TABLEFIELD_PRIVATEID, ci.m_privateID);
    	cv.put(TABLEFIELD_PTPRESETMODE, ci.getPtPresetmode());
    	cv.put(TABLEFIELD_CAMERAICONPATH, ci.m_strCameraIconFilepath);
    	// Booleans are stored as 1 or 0 in integer columns.
    	cv.put(TABLEFIELD_ENABLELISTEN, ci.m_bEnableListen?1:0);
    	cv.put(TABLEFIELD_ENABLEMIC, ci.m_bEnableSpeaker?1:0);
    	cv.put(TABLEFIELD_DEVICEINFO, ci.m_strCommonInfo);

    	nID=db.insert(TABLE_NAME, null, cv);
    	db.close();
		return nID;
	}
	/**
	 * An _id with no matching row deletes nothing.
	 */
	public void delete(int _id) {
		 SQLiteDatabase db = this.getWritableDatabase();
		 String strWhere = TABLEFIELD_ID + " = ?";
		 String[] strWhereValue = {Integer.toString(_id)};
		 db.delete(TABLE_NAME, strWhere, strWhereValue);
		 db.close();
	}
	/**
	 * Removes only the rows; the table and its schema stay.
	 */
	public void RemoveAll()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql="delete from " +TABLE_NAME;
		db.execSQL(sql);
		db.close();	
	
	}
}
