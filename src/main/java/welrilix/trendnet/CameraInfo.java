/*
 * Holds one camera's connection settings and discovered device details, keeps the app-wide camera
 * list in the static List, and saves and loads that list through CameraListDatabase. Reachability
 * is worked out first. GetHRP parses tags out of a record returned by G.device12, while HRP and
 * NipcaOrJNI fetch a cloud home page and follow a refer.txt check and a redirect to learn the
 * camera address and protocol; each returns an integer code, and GetHRP and HRP() also store it in
 * m_nHRP. Once m_nHRP is 1, GoRetrieveDeviceCommonInfo queries common/info.cgi with retries,
 * parses the key=value reply into m_MapDeviceInfo, then tests the stored credentials and sets
 * m_IsGrantedModel and m_nConnectStatus. The static serverType and the nStatusCode field are
 * shared between these network calls, and status changes send an empty message to
 * CameraListActivity.m_hUpdateCameralist when that handler is set.
 */
package welrilix.trendnet;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldevo.dv12.DecryptResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

import utility.ctrl.HttpRequester;
import utility.misc.G;
import utility.misc.Misc;
import utility.misc.StrObj;
import utility.text.AESEncrypter;
import utility.text.Base64;
import utility.text.Md5Encoder;

/**
 * Each instance is one camera entry; entries are told apart by m_privateID rather than by address,
 * both in equals and in the Find methods.
 */
public class CameraInfo {
	/**
	 * Named Vector subtype so the shared list has its own type; it adds no members.
	 */
	public static class CameraList extends Vector<CameraInfo> {
		
	}

	/**
	 * Outcome of the device query: ParseCommonInfo sets GRANTED for any non-empty reply,
	 * GetDeviceCommonInfo sets NOTGRANTED when info.cgi fails, and AUTHFAILED follows a non-200
	 * credential check.
	 */
	public enum ISGRANTEDMODEL {
		UNKNOW,	//not yet test
		GRANTED,	//passed test
		AUTHFAILED, //not granted
		NOTGRANTED; //not granted
	}
	
	//keys of the device info returned by common/info.cgi
	public final static String BASICINFOKEY_BRANDNAME = "brand";
	public final static String BASICINFOKEY_MODELNAME = "model";
	public final static String BASICINFOKEY_PRODUCTNAME = "product";
	public final static String BASICINFOKEY_PTZSUPPORT = "ptz";
	public final static String BASICINFOKEY_WIFICAPBILITY = "wireless";
	public final static String BASICINFOKEY_SPEAKERCAPBILITY = "speaker";
	public final static String BASICINFOKEY_VIDEOOUTCAPBILITY = "videoout";
	public final static String BASICINFOKEY_ALARMINNUM = "inputs";
	public final static String BASICINFOKEY_ALARMOUTNUM = "outputs";
	public final static String BASICINFOKEY_FWVER = "version";
	public final static String BASICINFOKEY_FWBUILD = "build";
	public final static String BASICINFOKEY_IP = "ipaddr";
	public final static String BASICINFOKEY_MAC = "macaddr";
	public final static String BASICINFOKEY_SUBNETMASK = "netmask";
	public final static String BASICINFOKEY_GATEWAYADDR = "gateway";
	public final static String BASICINFOKEY_CAMERANAME = "name";
	public final static String BASICINFOKEY_NIPCANAME = "nipca";
	public final static String BASICINFOKEY_LOCATION = "location";
	/**
	 * GetModelInfo returns these two markers instead of null: notready while m_MapDeviceInfo is
	 * null, nosuchcap when the key is absent.
	 */
	public final static String BASICINFOKEY_NOTREADY = "notready";
	public final static String BASICINFOKEY_NOSUCHCAP = "nosuchcap";
	
	//show the camera connect status is successful or not. current status code is 401 means authentication fail.
	//0 means not connected.
	private int m_nConnectStatus = 0;
	
	//store the firmware build number.
	public String m_strFwBuild = ""; 
	
	/**
	 * Set at construction by GenerateID and replaced by the stored value in ReadListFromSQL;
	 * equals and the Find methods compare on it.
	 */
	public String m_privateID = "";
	/**
	 * Set true at the start of GetDeviceCommonInfo and NipcaOrJNI; GetDeviceCommonInfo clears it
	 * on every exit, NipcaOrJNI only when it returns 1 or 3. It starts true before any query has
	 * run.
	 */
	public boolean m_bIsStillQueryingDeviceInfo = true;
	/**
	 * Stays UNKNOW until the first GetDeviceCommonInfo run or until a stored reply is re-parsed.
	 */
	public ISGRANTEDMODEL m_IsGrantedModel = ISGRANTEDMODEL.UNKNOW;
	private final int TIMEOUT_CONNECTION = 6000;
	private final int TIMEOUT_SOCKET = 6000;
	
	/**
	 * Model-name fragments matched case-insensitively by IsThreeSeries; a match makes the
	 * credential check request the site root instead of users/verify.cgi.
	 */
	public static final String[] threeSeries = {"DCS-932", "DCS-930","TV-IP600","TV-IP501","TV-IP551","TV-IP651",
												"Wireless Internet IR Camera", "Wireless Intenet Camera", "Internet Camera", 
												"Internet IR Camera", "Pan/Tilt IP Camera", "Wireless Pan/Tilt IP Camera", "TV-IP751","TV-IP851"};
	
	/**
	 * Fragments tested by HavePT; any model name that contains one of them, in any letter case,
	 * matches.
	 */
	public static final String[] havePT = {"851","862"};
	
	/**
	 * -1 until set; setPtPresetmode(boolean) stores 1 or 0, and ReadListFromSQL restores the
	 * stored integer, or -1 when the column cannot be read.
	 */
	private int m_nPtPresetmode = -1;
	/**
	 * New entries start at 10, but ReadListFromSQL falls back to 1 when a speed column cannot be
	 * read, so a restored entry can differ from a new one.
	 */
	private int m_nPanSpeed = 10;
	private int m_nTiltSpeed = 10;

	//store all detailed info of the camera (from returned info of common/info.cgi)
	public HashMap<String, String> m_MapDeviceInfo = null;
	/**
	 * Raw info.cgi reply kept verbatim so it can be stored and re-parsed into m_MapDeviceInfo when
	 * the list is read back.
	 */
	public String m_strCommonInfo = ""; 
	/**
	 * Filled by GetHRP with the whole Notification element when present, otherwise with the entire
	 * reply text.
	 */
	public String szNotification = null;
	/**
	 * Both flags are only ever set to true, by GetHRP when devAfu or devConf equals 1.
	 */
	public boolean supportAFU = false;
	public boolean supportConf = false;
	
	public boolean m_bEnableSpeaker = false;
	public boolean m_bEnableListen = false;
	/**
	 * Camera alias as entered; GetHRP splits it at the first dot into alias and server, and HRP()
	 * takes its first 8 characters as the id.
	 */
	public String m_strCameraUrl = "";
	public int m_nPortNum = 0;
	public String m_strUserName = "";
	public String m_strUserPswd = "";
	public String m_strProtocol;
	public String m_strCameraFriendlyName = "";
	public String m_strCameraIconFilepath = "";
	
	/**
	 * Host with optional port and no scheme, used to build the info.cgi and credential URLs;
	 * written by GetHRP in direct mode and by HRP() or OtherRefer after a redirect.
	 */
	public String m_strCameraIP;
	/**
	 * Result code of the last GetHRP or HRP() call; AskDeviceInfoThread only queries the device
	 * when it is 1.
	 */
	public int m_nHRP;
	public String m_strProfileInfo;
	public String m_strStreamInfo;
	public final static String HTTPS = "https";
	public final static String HTTP = "http";
	
	/**
	 * Null until ReadListFromSQL runs; WriteListToSQL and the Find methods call List.size()
	 * without a null check, so the list must be loaded first.
	 */
	public static CameraList List = null;
	
	public long m_lHandle = 0;
	
/**
 * isLocal is only used to detect whether a camera is found in LAN
 * */
	//detect if local
	public boolean isLocal = false;
	//linknlookapi version
	public String m_strLNLApiVer = "";
	//isUser focus a LNL User ,other than admin
	public boolean m_bIsUser = false;
	
	/**
	 * Get the status when retrieve the device info. 
	 * @return HTTP Result Code.
	 */
	public int GetConnectStatus(){
		// -1 while GetDeviceCommonInfo runs, then the credential check status, the info.cgi status
		// on failure, or 404 when the model is not granted or an exception hit before a 200 reply.
		return m_nConnectStatus;
	}
	
	/**
	 * Is the server HTTP port reachable by app
	 * */
	public boolean isConnectable(){
		return true;
	}
	
	/**
	 * Set by GetDeviceCommonInfo when the authenticated page shows a terms-of-use prompt; cleared
	 * at the start of each query.
	 */
	private boolean m_bFirstUse = false;
	public boolean IsFirstUse(){
		return m_bFirstUse;
	}
	public void SetFirstUse(boolean bFirstUse){
		m_bFirstUse = bFirstUse;
	}
	
	public boolean isGrantedModel(){
		// Only GRANTED gives true; UNKNOW, AUTHFAILED and NOTGRANTED all give false.
		return (m_IsGrantedModel == ISGRANTEDMODEL.GRANTED)?true:false;
	}
	
	/**
	 * MD5 of a 14-digit yyyyMMddHHmmss timestamp followed by a random integer from 0 to 99999; if
	 * MD5 is unavailable, m_privateID keeps its previous value.
	 */
	public void GenerateID(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date now = new Date();
		try {	
			m_privateID  = Md5Encoder.Encode(
					String.format("%s%d", 
							formatter.format(now), (int)(Math.random()*100000)));
		} catch (NoSuchAlgorithmException e) {
			Misc.log(5, "CameraInfo::CameraInfo() failed");
		}
	}
	
	/**
	 * Takes a CameraInfo, so it is an overload and is not what collection lookups calling
	 * equals(Object) use; it compares IDs exactly, letter case included, unlike the
	 * case-insensitive Find methods.
	 */
	public boolean equals(CameraInfo o){
		return m_privateID.compareTo(o.m_privateID) == 0;
	}
	
	public String toString(){
		return m_strCameraFriendlyName;
	}
    
	//read camera list from SQL (the password is stored encrypted)
	public static void ReadListFromSQL(Context ctx){
		// Replaces the static List with a fresh one before reading, so entries added earlier are
		// dropped; each row becomes one entry, in cursor order.
		List = new CameraList();
        List.removeAllElements();

		CameraListDatabase ListDBHelper = new CameraListDatabase(ctx);
		SQLiteDatabase ListDB = ListDBHelper.getReadableDatabase();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        // Null projection, selection and sort order read every column of every row in the
        // database's own order.
        Cursor cur = ListDB.query("cameralist", projection, selection, selectionArgs, null, null, sortOrder);
        List.removeAllElements();
        for(int x = 0; x < cur.getCount(); x++){
        	cur.moveToPosition(x);
        	CameraInfo ci = new CameraInfo();
        	try{
        		// Each column is read in its own try block, so a missing or unreadable column only
        		// resets that one field to a default and logs it.
        		ci.m_bEnableListen = (0!=cur.getInt(cur.getColumnIndex("_enablelisten")));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _enablelisten");
        		Misc.log(5, e.getMessage());
        		ci.m_bEnableListen = false;
        	}
        	try{
	        	ci.m_bEnableSpeaker = (0!=cur.getInt(cur.getColumnIndex("_enablemic")));        		
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _enablemic");
        		Misc.log(5, e.getMessage());
        		ci.m_bEnableSpeaker = false;
        	}
        	try{
	        	ci.m_nPortNum = cur.getInt(cur.getColumnIndex("_port"));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _port");
        		Misc.log(5, e.getMessage());
        		// Port falls back to 80 when the column cannot be read.
        		ci.m_nPortNum = 80;
        	}
        	try{
	        	ci.m_strCameraFriendlyName = cur.getString(cur.getColumnIndex("_cameraname"));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _cameraname");
        		Misc.log(5, e.getMessage());
        		ci.m_strCameraFriendlyName = "";
        	}
        	try{
	        	ci.m_strCameraUrl = cur.getString(cur.getColumnIndex("_url"));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _url");
        		Misc.log(5, e.getMessage());
        		ci.m_strCameraUrl = "";
        	}
        	try{
	        	ci.m_strUserName = cur.getString(cur.getColumnIndex("_username"));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _username");
        		Misc.log(5, e.getMessage());
        		ci.m_strUserName = "";
        	}
        	try{
	        	ci.m_strCameraIconFilepath = cur.getString(cur.getColumnIndex("_iconpath"));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _iconpath");
        		Misc.log(5, e.getMessage());
        		ci.m_strCameraIconFilepath = "";
        	}
        	try{

        		ci.m_strUserPswd = cur.getString(cur.getColumnIndex("_userpswd"));
	        	// If decryption throws after the read, the field keeps the stored encrypted text;
	        	// if the read itself fails, it stays empty.
	        	ci.m_strUserPswd = AESEncrypter.decrypt("7235", ci.m_strUserPswd);

        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _userpswd");
        		Misc.log(5, e.getMessage());
        	}
        	try{
	        	ci.m_strProtocol = cur.getString(cur.getColumnIndex("_protocol"));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _protocol");
        		Misc.log(5, e.getMessage());
        		ci.m_strProtocol = "";
        	}
        	
        	try{
	        	ci.m_strFwBuild = cur.getString(cur.getColumnIndex("_fwbuild"));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _fwbuild");
        		Misc.log(5, e.getMessage());
        		ci.m_strFwBuild = "";
        	}
        	
        	try{
        	// Both speeds fall back to 1 on failure.
        	ci.setPanSpeed(cur.getInt(cur.getColumnIndex("_camerapanspeed")));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _camerapanspeed");
        		Misc.log(5, e.getMessage());
        		ci.setPanSpeed(1);
        	}
        	
        	try{
        	ci.setTiltSpeed(cur.getInt(cur.getColumnIndex("_cameratlitspeed")));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _cameratlitspeed");
        		Misc.log(5, e.getMessage());
        		ci.setTiltSpeed(1);
        	}
        	
        	try{
	        	ci.m_privateID = cur.getString(cur.getColumnIndex("_privateid"));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _privateid");
        		Misc.log(5, e.getMessage());
        		// A missing ID gets a fresh random one, replacing the one the constructor already
        		// made.
        		ci.GenerateID();	
        	}
        	try{
	        	ci.setPtPresetmode(cur.getInt(cur.getColumnIndex("_ptpresetmode")));
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _ptpresetmode");
        		Misc.log(5, e.getMessage());
        		ci.setPtPresetmode(-1);
        	}
        	
        	try{
	        	ci.m_strCommonInfo = cur.getString(cur.getColumnIndex("_deviceinfo"));
	        	// Re-parsing the stored reply restores m_MapDeviceInfo and sets GRANTED for any
	        	// non-empty text, without contacting the camera.
	        	ci.ParseCommonInfo(ci.m_strCommonInfo);
        	}catch(Throwable e){
        		Misc.log(5, "failed to get filed with filedname: _deviceinfo");
        		Misc.log(5, e.getMessage());
        		ci.m_strCommonInfo = "";
        	}
        	
        	List.add(ci);
        }
        // Tells the list screen to refresh once all rows are loaded; skipped when that handler is
        // not set.
        if(CameraListActivity.m_hUpdateCameralist != null){
        	CameraListActivity.m_hUpdateCameralist.sendEmptyMessage(0);
        }
        ListDB.close();
        cur.close();
        ListDBHelper.close();
	}
    //write camera list into SQL
    public static void WriteListToSQL(Context ctx){
        CameraListDatabase ListDBHelper = new CameraListDatabase(ctx);
        // The table is regenerated before any insert, then every entry of List is written,
        // starting at index 0.
        ListDBHelper.RegenerateTable();
        int nCamera = List.size();
        for(int x = 0; x < nCamera; x++){
        	// Entries without an ID get one before the insert, so each stored row carries a
        	// private ID.
        	if(List.get(x).m_privateID.length() == 0){
        		List.get(x).GenerateID();
        	}
        	try{
        		// A failing insert is logged and the loop goes on with the next entry.
        		ListDBHelper.InsertData(List.get(x));
        	}catch(Throwable e){
        		Misc.log(5, "WriteListToSQL() encountered an exception....");
        		Misc.log(5, e.getMessage());
        	}
        }
        ListDBHelper.close();
    }
    public void setPanSpeed(int nps){
    	m_nPanSpeed = nps;
    }
    public int getPanSpeed(){
    	return m_nPanSpeed;
    }
    public void setTiltSpeed(int nts){
    	m_nTiltSpeed = nts;
    }
    public int getTiltSpeed(){
    	return m_nTiltSpeed;
    }
    
    /**
     * true stores 1 and false stores 0; the private int overload restores a raw stored value,
     * including -1.
     */
    public void setPtPresetmode(boolean bIsUsingPresetmode){
    	m_nPtPresetmode = (bIsUsingPresetmode)?1:0;
    }
    private void setPtPresetmode(int presetmode){
    	m_nPtPresetmode = presetmode;
    }
    public int getPtPresetmode(){
    	return m_nPtPresetmode;
    }
    
    
    //find the camera 
    public static CameraInfo FindCameraFromList(String strPrivateID){
    	// Linear scan, case-insensitive on the private ID; returns the first match, or null when
    	// nothing matches.
    	int nCamera = List.size();
    	for(int x = 0; x < nCamera; x++){
    		if(List.get(x).m_privateID.compareToIgnoreCase(strPrivateID) == 0){
    			return List.get(x);
    		}
    	}
    	return null;
    }
    
    /**
     * Same scan as FindCameraFromList, but returns the index, or -1 when nothing matches.
     */
    public static int FindCameraFromListIndex(String strPrivateID){
    	int nCamera = List.size();
    	for(int x = 0; x < nCamera; x++){
    		if(List.get(x).m_privateID.compareToIgnoreCase(strPrivateID) == 0){
    			return x;
    		}
    	}
    	return -1;
    }
	
	/**
	 * Runs one GetDeviceCommonInfo attempt and, on failure, a new instance with one fewer try.
	 * From the public constructor's 3, attempts run with counts 3, 2, 1 and 0, so at most four
	 * queries before the count drops below zero.
	 */
	private class AskDeviceInfoThread extends Thread{
		private CameraInfo m_CameraInfo = null;
		private boolean m_bUsingByThread = false;
		private int m_nTry;
		
		/**
		 * Private, so only the retry path sets an explicit count.
		 */
		private AskDeviceInfoThread(CameraInfo ci, int maxtry, boolean bUsingByThread){
			m_CameraInfo = ci;
			m_nTry = maxtry;
			m_bUsingByThread = bUsingByThread;
		}
		
		public AskDeviceInfoThread(CameraInfo ci, boolean bUsingByThread){
			m_CameraInfo = ci;
			m_nTry = 3;
			m_bUsingByThread = bUsingByThread;
		}
		
		@Override
		public void run(){
			// The retry budget is used up once the count has gone below zero.
			if(m_nTry < 0){
				Misc.log(5,  String.format("GetDeviceCommonInfo(%s) failed after too many try", 
						m_CameraInfo.m_strCameraUrl));
				return;
			}
			
			// Reads m_nHRP of the enclosing object; for any value other than 1, run ends with no
			// query and no retry.
			if(m_CameraInfo != null && m_nHRP==1){
				if(!m_CameraInfo.GetDeviceCommonInfo()){
					Misc.log(5, 
							String.format("GetDeviceCommonInfo(%s) failed to get device info, try again (by thread-%d)", 
									m_CameraInfo.m_strCameraUrl, m_nTry-1));
					// try again 
					if(m_bUsingByThread){
						// Threaded mode: each retry is a new thread, so this thread ends right
						// after starting it.
						new AskDeviceInfoThread(m_CameraInfo, m_nTry-1, m_bUsingByThread).start();
					}else{
						// Inline mode: the retry is a nested call on the caller's thread, so the
						// first call returns only after all attempts.
						new AskDeviceInfoThread(m_CameraInfo, m_nTry-1, m_bUsingByThread).run();
					}
				}else{
					//Success
					Misc.log(5, String.format("GetDeviceCommonInfo(%s) succeeded", m_CameraInfo.m_strCameraUrl));
				}
			}
			super.run();			
		}
	}
	
	/**
	 * Fetches the device common information and checks the credentials, retrying on failure.
	 * @param bByUsingThread true to run on a new thread, false to run on the calling thread
	 */
	public void GoRetrieveDeviceCommonInfo(boolean bByUsingThread){
		// start() queries on a new thread and returns at once; run() blocks the caller until the
		// query and any retries finish.
		if(bByUsingThread){
			new AskDeviceInfoThread(this, bByUsingThread).start();
		}else{
			new AskDeviceInfoThread(this, bByUsingThread).run();
		}
	}
	private boolean GetDeviceCommonInfo(){
		m_bIsStillQueryingDeviceInfo = true;
		// -1 marks the query as in progress, and the first-use flag is cleared so a prompt seen in
		// an earlier run does not linger.
		m_nConnectStatus = -1;
		m_bFirstUse = false;
		// Needs m_strProtocol and m_strCameraIP, which GetHRP, HRP() or OtherRefer fill; connect
		// and read timeouts are 20 seconds each.
		HttpRequester hr = new HttpRequester(String.format("%s://%s/common/info.cgi", this.m_strProtocol, this.m_strCameraIP), null);
		hr.SetTimeout(20000, 20000);
		hr.run();
		String strDeviceInfo = "";
		try {
			// Kept in the nStatusCode field so the exception handler below can tell whether
			// info.cgi had already answered 200.
			nStatusCode = hr.GetHttpResult();
			if(HttpStatus.SC_OK != nStatusCode){
				Misc.log(5, "Failed to retrieve the camera info, status code: "+nStatusCode);
				this.m_nConnectStatus = nStatusCode;
				this.m_IsGrantedModel = ISGRANTEDMODEL.NOTGRANTED;
				this.m_MapDeviceInfo = null;
				this.m_strCommonInfo = "";
				m_bIsStillQueryingDeviceInfo = false;
				return false;
			}else{
				// The raw reply is kept for storage before being parsed into the map.
				strDeviceInfo = EntityUtils.toString(hr.GetResultedEntity());
				this.m_strCommonInfo = strDeviceInfo;
				ParseCommonInfo(strDeviceInfo);
				if(this.m_IsGrantedModel == ISGRANTEDMODEL.GRANTED){
					Misc.log(5, m_MapDeviceInfo.get(CameraInfo.BASICINFOKEY_MODELNAME));
					
					final HttpRequester hr_authentication;
					// Models matching threeSeries are checked by fetching the site root; all
					// others use users/verify.cgi.
					if(CameraInfo.IsThreeSeries(this.m_MapDeviceInfo.get(CameraInfo.BASICINFOKEY_MODELNAME))){
						hr_authentication = new HttpRequester(String.format("%s://%s/", this.m_strProtocol, this.m_strCameraIP), null);
						Misc.log(5, "3XX Series");
					}else{
						hr_authentication = new HttpRequester(String.format("%s://%s/users/verify.cgi", this.m_strProtocol, this.m_strCameraIP), null);	
					}					
					hr_authentication.SetTimeout(20000, 20000);
					// Credentials go out twice: as an explicit Basic header holding the Base64 of
					// user:password, and through SetAuthData.
					hr_authentication.AddHeader("Authorization", "Basic "+Base64.encode(this.m_strUserName+":"+this.m_strUserPswd));
					hr_authentication.SetAuthData(this.m_strUserName, this.m_strUserPswd);
					hr_authentication.run();
					this.m_nConnectStatus = hr_authentication.GetHttpResult();
					
					// Any non-200 credential check marks AUTHFAILED, and m_nConnectStatus keeps
					// that status, for example 401.
					if(HttpStatus.SC_OK != this.m_nConnectStatus){
						this.m_IsGrantedModel = ISGRANTEDMODEL.AUTHFAILED;
						Misc.log(5, "auth test failed");
						Misc.log(5, Integer.toString(this.m_nConnectStatus));
					} else {	
						String temp = EntityUtils.toString(hr_authentication.GetResultedEntity());
						// A 200 page with any of these terms-of-use markers means the camera still
						// waits for first-use acceptance.
						if(temp.contains("Term of Use") || temp.contains("Terms of Use") || temp.contains("accept_auth.cgi")){
							Misc.log(1, "Camera First Use");	
							m_bFirstUse = true;
						}else {
							Misc.log(1, "auth test OK");	
							Misc.log(1, "temp " + temp);
							// A page without the text Admin marks the account as a non-admin user.
							if(!temp.contains("Admin"))
								m_bIsUser = true;
						}
							
					}
				}else{
					// A model that is not granted is reported as 404.
					this.m_nConnectStatus = HttpStatus.SC_NOT_FOUND;  
				}
				
				// The list screen is told to refresh after both the info query and the credential
				// check.
				if(CameraListActivity.m_hUpdateCameralist != null){
					CameraListActivity.m_hUpdateCameralist.sendEmptyMessage(0);
				}
				m_bIsStillQueryingDeviceInfo = false;
				
				// True only when the credential check returned 200, which includes first-use
				// pages.
				return this.m_nConnectStatus == HttpStatus.SC_OK;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If info.cgi had already returned 200, the parsed data and statuses set so far are
			// kept; otherwise everything is reset as for a failed query, with 404.
			if(HttpStatus.SC_OK == this.nStatusCode){
				if(CameraListActivity.m_hUpdateCameralist != null){
					CameraListActivity.m_hUpdateCameralist.sendEmptyMessage(0);
				}
				m_bIsStillQueryingDeviceInfo = false;
			}else{
				this.m_nConnectStatus = HttpStatus.SC_NOT_FOUND;
				this.m_MapDeviceInfo = null;
				this.m_strCommonInfo = "";
				this.m_IsGrantedModel = ISGRANTEDMODEL.NOTGRANTED;
				e.printStackTrace();
				Misc.log(5, "exception: "+e.getMessage());
				m_bIsStillQueryingDeviceInfo = false;
			}
		}
		return false;
	}
	
	/**
	 * Turns a CRLF-separated key=value reply into m_MapDeviceInfo; an empty string sets the map to
	 * null, which GetModelInfo reports as notready.
	 */
	private void ParseCommonInfo(String strCommonInfo){
		if(strCommonInfo.length() == 0){
			this.m_MapDeviceInfo = null;
		}else{
			this.m_MapDeviceInfo = new HashMap<String, String>();
			String[] strDeviceInfoTokens = strCommonInfo.split("\r\n");
			if(strDeviceInfoTokens != null){
				for(int i = 0; i < strDeviceInfoTokens.length; i ++){
					try{
						// Example: model=X gives key model and value X; name= splits into one part
						// because split drops trailing empty strings, so the value is empty; a=b=c
						// gives three parts and is logged and skipped.
						String[] strDeviceInfoEquation = strDeviceInfoTokens[i].split("=");
						if(strDeviceInfoEquation == null){
							throw new Exception("didn't detected device info item (strDeviceInfoTokens[i] is null)");
						}else if(strDeviceInfoEquation.length == 1){
							this.m_MapDeviceInfo.put(strDeviceInfoEquation[0], "");
						}else if(strDeviceInfoEquation.length == 2){
							this.m_MapDeviceInfo.put(strDeviceInfoEquation[0], strDeviceInfoEquation[1]);
						}else{
							throw new Exception(String.format("wrong device Info item format (%s)", strDeviceInfoTokens[i]));
						}
					}catch(Exception e){
						Misc.log(5, "exception at CameraInfo::ParseCommonInfo()");
						Misc.log(5, e.getMessage());
					}
				}
			}
			// Any non-empty reply leaves the model GRANTED, whatever keys were parsed.
			this.m_IsGrantedModel = 
					(true) ? ISGRANTEDMODEL.GRANTED : ISGRANTEDMODEL.NOTGRANTED;
		}
	}
	
	/**
	 * Case-insensitive substring test: a model named ABC-851X contains 851 and matches. A null
	 * name throws.
	 */
	public static boolean HavePT(String ModelName){
		for(String model : havePT){
			if(ModelName.toLowerCase().contains(model.toLowerCase())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same substring rule against threeSeries, so a name that only adds a suffix to a listed
	 * fragment still matches.
	 */
	public static boolean IsThreeSeries(String ModelName){
		for(String model : threeSeries){
			if(ModelName.toLowerCase().contains(model.toLowerCase())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * GetModelInfo never returns null, so a camera that has not been parsed is tested with
	 * notready or nosuchcap, and neither contains any listed fragment.
	 */
	public static boolean IsThreeSeries(CameraInfo ci){
		return IsThreeSeries(ci.GetModelInfo(CameraInfo.BASICINFOKEY_MODELNAME));
	}
	
	public String GetModelInfo(String strKey){
		if(this.m_MapDeviceInfo != null){
			String strKeyValue = this.m_MapDeviceInfo.get(strKey);
			return (strKeyValue == null)?BASICINFOKEY_NOSUCHCAP:strKeyValue;
		}else{
			return BASICINFOKEY_NOTREADY;
		}
	}
	
	/**
	 * Static, so all instances share it: HRP() rewrites it from each camera's URL, and HRP(id, ip)
	 * and NipcaOrJNI use whatever value the last HRP() left.
	 */
	public static String serverType = "cam";
	
	/**
	 * Written by GetDeviceCommonInfo and both HRP methods on this instance.
	 */
	int nStatusCode;
	
	   /**
	    * Each new entry gets a random private ID right away.
	    */
	   public CameraInfo() {
		   GenerateID();
	   }
	/**
	 * Same home-page flow as HRP(), but with a caller-given id and the current serverType; the
	 * redirect address comes back through ip.str and m_nHRP is not touched. Codes: 1 address
	 * found; 2 no refer.txt check, check failed with no fallback, or IOException; 3 other error; 5
	 * token mismatch or redirect failure; 6 empty SIP address, 404 or redirect timeout; 7 other
	 * home-page status.
	 */
	public int HRP(String id, StrObj ip){
		int nRet = -1;
		HttpRequester hr;
		try{
			// rdcam uses its own host pattern; every other server type is placed in the host name
			// between the id and the domain.
			if(!serverType.equals("rdcam"))
				hr = new HttpRequester(String.format("http://%s.%s.camcloud.example", id, serverType), null);
			else
				hr = new HttpRequester(String.format("http://%s.rdcam1.viewnet.example", id), null);
			hr.SetTimeout(20000, 20000);
			hr.run();		
    		nStatusCode = hr.GetHttpResult();
			if(HttpStatus.SC_OK == nStatusCode){
				//If able to fetch the home page of specific HRP, we parse out the HTTPs redirect URL (use javascript in browser)			
	    		String entity = EntityUtils.toString(hr.GetResultedEntity());
	    		boolean proc = false;
	    		String refer = "";
				String identify_token = "";
				String update_url = "";
				String refer2 = "";
				String update_url2 = "";
				DecryptResult dr = new DecryptResult();
	    		// A refer.txt reference marks the NIPCA page; the check URL, the expected token
	    		// and the redirect URL are all cut from its script text.
	    		if(entity.contains("refer.txt"))//For NIPCA Mode
	    		{		    			
	    			refer = entity.substring(entity.indexOf("refer.txt")-22,entity.indexOf("refer.txt")+9);
	    			while(refer.indexOf('/')!=refer.lastIndexOf('/'))
	    				refer = refer.substring(refer.indexOf('/')+1);
	    			refer = "http://"+refer;
	    			// var enc_data is 12 characters; +14 also skips the equals sign and the
	    			// opening quote, and the end index stops one before the semicolon, dropping
	    			// the closing quote, so var enc_data="abc"; gives abc.
	    			identify_token = entity.substring(entity.indexOf("var enc_data")+14);
	    			identify_token = identify_token.substring(0,identify_token.indexOf(';')-1);
	    			
	    			// location= is 9 characters; +10 also skips the opening quote, and the value
	    			// runs to the next single quote, so location='URL' gives URL.
	    			update_url = entity.substring(entity.indexOf("location=")+10);
	    			update_url = update_url.substring(0,update_url.indexOf("'"));
	    			//look for a second refer.txt after the first location
	    			int pos = entity.indexOf("location=")+10;
	    			// The page after the first location is searched for a second refer.txt and
	    			// redirect, tried only if the first check URL fails.
	    			String tempS = entity.substring(pos);

	    			if(tempS.contains("refer.txt")){
				    	refer2 = tempS.substring(tempS.indexOf("refer.txt")-22,tempS.indexOf("refer.txt")+9);
				    	while(refer2.indexOf('/')!=refer2.lastIndexOf('/'))
				    		refer2 = refer2.substring(refer2.indexOf('/')+1);
				    	refer2 = "http://"+refer2;
				    	tempS = tempS.substring(tempS.indexOf("refer.txt"));
				    	update_url2 = tempS.substring(tempS.indexOf("location=")+10);
				    	update_url2 = update_url2.substring(0,update_url2.indexOf("'"));
	    			}		    			
	    			
	    			proc = true;
	    		}
	    		String param = new String("");
	    		// The encoded parameter follows lm= up to a double quote; without lm= it follows
	    		// lcp= up to a single quote.
	    		if(entity.contains("lm="))
	    		{
	    			param = entity.substring(entity.indexOf("lm=")+3);
	    			param = param.substring(0,param.indexOf("\""));
	    		}
	    		else
	    		{
	    			param = entity.substring(entity.indexOf("lcp=")+4);
	    			param = param.substring(0,param.indexOf("'"));
	    		}
	    		// The decoded text is read back from dr.szResult; sip_ip plus two more characters,
	    		// such as =', is skipped, and the value runs to the next single quote, so
	    		// sip_ip='host' gives host.
	    		G.device12.NCSURLParamDecrypt(param, dr);
	    		String tempSip = new String(dr.szResult);
	    		tempSip = tempSip.substring(tempSip.indexOf("sip_ip")+"sip_ip".length()+2);
	    		tempSip = tempSip.substring(0,tempSip.indexOf("'"));
	    		
	    		// An optional no='...' value in the decoded text is copied into G.notificationURL.
	    		if(dr.szResult.indexOf("no='")!=-1)
	    		{
	    			G.notificationURL = dr.szResult.substring(dr.szResult.indexOf("no='")+"no='".length());
	    			G.notificationURL = G.notificationURL.substring(0,G.notificationURL.indexOf("'"));		    			
	    		}

	    		//check if the returned-sip-server is null (means the camera is not online)
	    		if(tempSip.compareTo("") == 0){
	    			// An empty SIP address ends the lookup with 6.
	    			Misc.log(1, "the camera is not online");
	    			return 6;
	    		}else{
	    			//send sipip to global variable.
	    			G.sipServer = tempSip;
	    			// Without a refer.txt check only the SIP address is known, and the result is
	    			// 2.
	    			if(proc == false)
	    			{
	    				return 2;
	    			}
	    			else
	    			{
	    				// The check URL is fetched with the stored credentials and 5-second
	    				// timeouts.
	    				hr = new HttpRequester(refer, null);
	    				hr.SetTimeout(5000, 5000);
	    				hr.SetAuthData(m_strUserName, m_strUserPswd);
	    				hr.run();		
	    				
	    				nStatusCode = hr.GetHttpResult();
	    	    		if(HttpStatus.SC_OK == nStatusCode){
	    	    			entity = EntityUtils.toString(hr.GetResultedEntity());
	    	    			// The check file's text between its first two double quotes must equal
	    	    			// the token taken from the page.
	    	    			entity = entity.substring(entity.indexOf("\"")+1);
	    	    			String data = entity.substring(0,entity.indexOf("\""));
	    	    			if(identify_token.compareTo(data)==0)
	    	    			{
		    					hr = new HttpRequester(update_url, null);
		    					hr.SetTimeout(5000, 5000);
		    					hr.run();		
		    					
		    					nStatusCode = hr.GetHttpResult();
		        	    		if(HttpStatus.SC_OK == nStatusCode){
		        	    			entity = EntityUtils.toString(hr.GetResultedEntity());
		        	    			entity = entity.substring(entity.indexOf("'")+1);
		        	    			ip.str = entity.substring(entity.indexOf(":")+3,entity.indexOf("'")-1);
		        	    			this.m_strProtocol = entity.substring(0,entity.indexOf(":"));
		        	    			Misc.log(5, "NIPCA Mode");
		        	    			nRet = 1;
		        	    		}
		        	    		else if(-1 == nStatusCode){
		        	    			Misc.log(5, "update Timedout");
		        	    			nRet = 6;
		        	    		}
		        	    		else{
		        	    			Misc.log(5, "update NOT OK");
		        	    			nRet = 5;
		        	    		}
	    	    			}
	    	    			else
	    	    			{
	    	    				Misc.log(5, "compare not equals");
	    	    				nRet = 5;
	    	    			}
	    	    		}
	    	    		else
	    	    		{
	    	    			// When the first check URL fails, the second refer.txt found after the
	    	    			// first redirect is tried, or 2 is returned if there was none.
	    	    			if(refer2.compareTo("") == 0)
	    	    				nRet = 2;
	    	    			else
	    	    				nRet = OtherRefer(refer2, update_url2,identify_token,ip);
	    	    		}		    				
	    			}
	    		}
			}
    		else if(nStatusCode == HttpStatus.SC_NOT_FOUND){
    			// 404 on the home page is reported as 6; any other non-200 status as 7.
    			nRet = 6;
    		}
    		else{
    			Misc.log(5, "home NOT OK");
    			nRet = 7;
    		}
		}
		catch(IOException e)
		{
			// An IOException, including a failed EntityUtils read, gives 2; any other throwable,
			// such as a substring index error on unexpected page text, gives 3.
			e.printStackTrace();
			Misc.log(3, "HRP Timedout");
			nRet = 2;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			Misc.log(5, "OTHER ERROR");
			nRet = 3;
		}
		return nRet;
	}
	
	/**
	 * Parses the record returned by G.device12 for this camera. Stores and returns 1 for a LAN
	 * camera, 6 on failure or when mode 2 has no SIP address, otherwise the connMode value.
	 */
	public int GetHRP(){
		StrObj szHRPBUffer = new StrObj();		
		int nRet = -1;
		String strServer = "";
		String strAlias = "";
		// The part after the first dot is the server and the part before it is the alias; a URL
		// with no dot leaves the server empty and uses the whole URL as the alias.
		if(this.m_strCameraUrl.contains(".")){
			strServer = this.m_strCameraUrl.substring(this.m_strCameraUrl.indexOf(".")+1);
		}
		if(this.m_strCameraUrl.contains(".")){
			strAlias = this.m_strCameraUrl.substring(0, this.m_strCameraUrl.indexOf("."));
		}else{
			strAlias = this.m_strCameraUrl;
		}

		//try at most three times
		int nTry = 0;
		Misc.log(1, "now call GetHRP at %s", this.m_strCameraUrl);
		// Repeats while the call returns -1, at most three attempts; 0 means success.
		while(nRet == -1 && nTry < 3){
			nTry++;
			// URLs of 11 characters or fewer get the default server suffix appended to their
			// server part, so an 8-character alias with no dot uses the suffix alone; longer URLs
			// use their own server part.
			if(this.m_strCameraUrl.length() > 11){
				nRet = G.device12.NCSSIPGetHRP(
						strServer, "80500", "654321", "", 0, strAlias, 20, szHRPBUffer, 8192);
			}else{
				nRet = G.device12.NCSSIPGetHRP(
						strServer+"cam.camcloud.example", "80500", "654321", "", 0, strAlias, 20, szHRPBUffer, 8192);
			}
			Misc.log(5, "the ret of GetHRP is %d", nRet);
			// A LAN camera skips the result: m_nHRP becomes 1 after the first call, whatever that
			// call returned.
			if(isLocal){
				this.m_nHRP = 1; 
				return 1;
			}
		}
		
		// Any nonzero result, including -1 after three tries, is reported as 6.
		if(nRet != 0){
			// return failed.
			this.m_nHRP = 6; 
			return 6;
		}else{
			Misc.log(5, "the String of GetHRP is %s", szHRPBUffer.str);
	
			// The Notification element is kept whole, and the text inside its url element becomes
			// G.notificationURL.
			if(szHRPBUffer.str.contains("<Notification>")){
				this.szNotification = szHRPBUffer.str.substring( szHRPBUffer.str.indexOf("<Notification>"),
						szHRPBUffer.str.indexOf("</Notification>") + "</Notification>".length());
				
				G.notificationURL = this.szNotification.substring(this.szNotification.indexOf("<url>")+"<url>".length(),
						this.szNotification.indexOf("</url>"));
			}else{
				this.szNotification = szHRPBUffer.str;
			}
			
			Misc.log(5, "the string = %s", this.szNotification);
			
			if(szHRPBUffer.str.contains("<devLnLApi>"))
				this.m_strLNLApiVer = (String) szHRPBUffer.str.subSequence(szHRPBUffer.str.indexOf("<devLnLApi>")+"<devLnLApi>".length(), szHRPBUffer.str.indexOf("</devLnLApi>"));
			Misc.log(5, "the string = %s", this.m_strLNLApiVer);
			//storing connect tag information into string.
			String strConnectTag = szHRPBUffer.str.substring(
											szHRPBUffer.str.indexOf("<Connection>"),
											szHRPBUffer.str.indexOf("</Connection>") + "</Connection>".length());
			// Each tag read below starts at the closing tag's length minus one, which equals the
			// opening tag's length: </connMode> is 11 characters, so +10 lands just after
			// <connMode>. None of these reads is guarded, so a record without Connection,
			// connMode, sipIp, devAfu or devConf makes the method throw.
			Misc.log(1, "the connect tag = %s", strConnectTag);
			//Retrieve the connection mode 
			
			int nConnectMode = Integer.parseInt(
					szHRPBUffer.str.substring(szHRPBUffer.str.indexOf("<connMode>") + ("</connMode>").length() -1, 
							szHRPBUffer.str.indexOf("</connMode>")));
			Misc.log(1, "the connMode is = %s", nConnectMode);
			//Retrieve SIP IP address
			G.sipServer = 
					szHRPBUffer.str.substring(szHRPBUffer.str.indexOf("<sipIp>") + "</sipIp>".length()-1, szHRPBUffer.str.indexOf("</sipIp>"));
			
			// The sipIp value goes to G.sipServer in every mode; mode 2 also requires it to be
			// non-empty.
			if(nConnectMode == 2){
				Misc.log(1, "the sipip is = %s" , G.sipServer);
				if((G.sipServer == null) || G.sipServer.equals("")){
					Misc.log(1, "the camera is not online");
					this.m_nHRP = 6;
					return 6;	//not able to find sip server....
				}
			}else{
				// In any other mode the direct address is devIp:devPort, and the protocol is fixed
				// to http.
				this.m_strCameraIP = 
						szHRPBUffer.str.substring(szHRPBUffer.str.indexOf("<devIp>") + "</devIp>".length() - 1, szHRPBUffer.str.indexOf("</devIp>"));
				this.m_strCameraIP = this.m_strCameraIP.concat(":" + 
						szHRPBUffer.str.substring(szHRPBUffer.str.indexOf("<devPort>") + "</devPort>".length() - 1, szHRPBUffer.str.indexOf("</devPort>")));
				Misc.log(1, "the m_strCameraIP is = %s" , this.m_strCameraIP);
				this.m_strProtocol = "http";
			}
			
			// Only the value 1 turns a capability flag on; any other number leaves it as it was.
			int nSupportAFU = Integer.parseInt(
					szHRPBUffer.str.substring(szHRPBUffer.str.indexOf("<devAfu>") + "</devAfu>".length() - 1, szHRPBUffer.str.indexOf("</devAfu>")));
			if(nSupportAFU == 1)
				this.supportAFU = true;
			
			int nSupportConf = Integer.parseInt(
					szHRPBUffer.str.substring(szHRPBUffer.str.indexOf("<devConf>") + "</devConf>".length() - 1, szHRPBUffer.str.indexOf("</devConf>")));
			if(nSupportConf == 1)
				this.supportConf = true;
			
			// The stored and returned code is the connMode value itself.
			this.m_nHRP = nConnectMode; 
			return nConnectMode;
		}
	}
	
	/**
	 * Same lookup as HRP(id, ip), but serverType is chosen from this camera's URL, the id is the
	 * URL's first 8 characters, the address goes to m_strCameraIP, and each result code is also
	 * stored in m_nHRP.
	 */
	public int HRP(){
		
		// Order matters: a URL containing both rd and qa is treated as rdcam.
		if(this.m_strCameraUrl.contains("rd"))
			serverType = "rdcam";
		else if(this.m_strCameraUrl.contains("qa"))
			serverType = "qacam";
		else
		    serverType = "cam";
		
		int nRet = -1;
		HttpRequester hr;
		try{
			// A URL shorter than 8 characters throws here and ends with code 3.
			String id = m_strCameraUrl.substring(0, 8);
			if(!serverType.equals("rdcam"))
				hr = new HttpRequester(String.format("http://%s.%s.camcloud.example", id, serverType), null);
			else
				hr = new HttpRequester(String.format("http://%s.rdcam1.viewnet.example", id), null);
			
			hr.SetTimeout(20000, 20000);
			hr.run();		
    		nStatusCode = hr.GetHttpResult();
    		if(HttpStatus.SC_OK == nStatusCode){
    			//If able to fetch the home page of specific HRP, we parse out the HTTPs redirect URL (use javascript in browser)			
	    		String entity = EntityUtils.toString(hr.GetResultedEntity());
	    		boolean proc = false;
	    		String refer = "";
				String identify_token = "";
				String update_url = "";
				String refer2 = "";
				String update_url2 = "";
				DecryptResult dr = new DecryptResult();

	    		if(entity.contains("refer.txt"))//For NIPCA Mode
	    		{
	    			refer = entity.substring(entity.indexOf("refer.txt")-22,entity.indexOf("refer.txt")+9);
	    			while(refer.indexOf('/')!=refer.lastIndexOf('/'))
	    				refer = refer.substring(refer.indexOf('/')+1);
	    			refer = "http://"+refer;
	    			identify_token = entity.substring(entity.indexOf("var enc_data")+14);
	    			identify_token = identify_token.substring(0,identify_token.indexOf(';')-1);
	    			
	    			update_url = entity.substring(entity.indexOf("location=")+10);
	    			update_url = update_url.substring(0,update_url.indexOf("'"));
	    			//look for a second refer.txt after the first location
	    			int pos = entity.indexOf("location=")+10;
	    			String tempS = entity.substring(pos);
	    			
	    			if(tempS.contains("refer.txt")){
				    	refer2 = tempS.substring(tempS.indexOf("refer.txt")-22,tempS.indexOf("refer.txt")+9);
				    	
				    	while(refer2.indexOf('/')!=refer2.lastIndexOf('/'))
				    		refer2 = refer2.substring(refer2.indexOf('/')+1);
	
				    	refer2 = "http://"+refer2;
				    	tempS = tempS.substring(tempS.indexOf("refer.txt"));
				    	
				    	update_url2 = tempS.substring(tempS.indexOf("location=")+10);
				    	update_url2 = update_url2.substring(0,update_url2.indexOf("'"));
				    	
	    			}	
	    			
	    			proc = true;
	    		}
	    		String param = "";
	    		if(entity.contains("lm="))
	    		{
	    			param = entity.substring(entity.indexOf("lm=")+3);
	    			param = param.substring(0,param.indexOf("\""));
	    		}
	    		else
	    		{
	    			param = entity.substring(entity.indexOf("lcp=")+4);
	    			param = param.substring(0,param.indexOf("'"));
	    		}
	    		G.device12.NCSURLParamDecrypt(param, dr);
	    		String sip = new String(dr.szResult);
	    		sip = sip.substring(sip.indexOf("sip_ip")+"sip_ip".length()+2);
	    		sip = sip.substring(0,sip.indexOf("'"));
	    		if(dr.szResult.indexOf("no='")!=-1)
	    		{
	    			G.notificationURL = dr.szResult.substring(dr.szResult.indexOf("no='")+"no='".length());
	    			G.notificationURL = G.notificationURL.substring(0,G.notificationURL.indexOf("'"));
	    			
	    		}

	    		//check if the returned-sip-server is null (means the camera is not online)
	    		if(sip.compareTo("") == 0){
	    			Misc.log(1, "the camera is not online");
	    			this.m_nHRP = 6;
	    			return 6;
	    		}else{
	    			//send sipip to global variable.
	    			G.sipServer = sip;
	    			
	    			if(proc == false)
	    			{
	    				this.m_nHRP = 2;
	    				return 2;
	    			}
	    			else
	    			{
	    				hr = new HttpRequester(refer, null);
	    				hr.SetTimeout(5000, 5000);
	    				hr.SetAuthData(m_strUserName, m_strUserPswd);
	    				hr.run();		
	    				
	    				nStatusCode = hr.GetHttpResult();
	    				
	    	    		if(HttpStatus.SC_OK == nStatusCode){
	    	    			
	    	    			entity = EntityUtils.toString(hr.GetResultedEntity());
	    	    			entity = entity.substring(entity.indexOf("\"")+1);
	    	    			String data = entity.substring(0,entity.indexOf("\""));
	    	    			if(identify_token.compareTo(data)==0)
	    	    			{
		    					hr = new HttpRequester(update_url, null);
		    					hr.SetTimeout(5000, 5000);
		    					hr.run();		
		    					
		    					nStatusCode = hr.GetHttpResult();
		        	    		if(HttpStatus.SC_OK == nStatusCode){
		        	    			entity = EntityUtils.toString(hr.GetResultedEntity());
		        	    			entity = entity.substring(entity.indexOf("'")+1);
		        	    			// Same cut as in HRP(id, ip), but the address goes straight
		        	    			// into m_strCameraIP.
		        	    			this.m_strCameraIP = entity.substring(entity.indexOf(":")+3,entity.indexOf("'")-1);
		        	    			this.m_strProtocol = entity.substring(0,entity.indexOf(":"));
		        	    			Misc.log(5, "NIPCA Mode");
		        	    			this.m_nHRP = 1;
		        	    			nRet = 1;
		        	    		}
		        	    		else if(-1 == nStatusCode){
		        	    			Misc.log(5, "update Timedout");
		        	    			this.m_nHRP = 6;
		        	    			nRet = 6;
		        	    		}
		        	    		else{
		        	    			Misc.log(5, "update NOT OK");
		        	    			this.m_nHRP = 5;
		        	    			nRet = 5;
		        	    		}
	    	    			}
	    	    			else
	    	    			{
	    	    				Misc.log(5, "compare not equals");
	    	    				this.m_nHRP = 5;
	    	    				nRet = 5;
	    	    			}
	    	    		}
	    	    		else
	    	    		{
	    	    			if(refer2.compareTo("") == 0){
	    	    				this.m_nHRP = 2;
	    	    				nRet = this.m_nHRP;
	    	    			}
	    	    			else{
	    	    				// The fallback check's result is stored as m_nHRP too.
	    	    				nRet = OtherRefer(refer2, update_url2,identify_token);
	    	    				this.m_nHRP = nRet;
	    	    			}
	    	    		}
	    			}
	    		}
	    		
    		}
    		else if(nStatusCode == HttpStatus.SC_NOT_FOUND){
    			this.m_nHRP = 6;
    			nRet = 6;
    		}
    		else{
    			Misc.log(5, "home NOT OK");
    			this.m_nHRP = 7;
    			nRet = 7;
    		}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			Misc.log(3, "HRP Timedout");
			this.m_nHRP = 2;
			nRet = 2;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			Misc.log(5, "OTHER ERROR");
			this.m_nHRP = 3;
			nRet = 3;
		}
		
		return nRet;
	}
	
	/**
	 * Second-chance check with the fallback refer and redirect URLs, writing the address to
	 * ip.str. Returns 1 on success, 2 if the check URL fails, 6 if the redirect times out, and 5
	 * when the token differs or the redirect gives another status; exceptions pass up to the HRP
	 * caller.
	 */
	int OtherRefer(String refer2, String update_url2, String identify_token, StrObj ip) throws Throwable
	{
		// 5 is the result on every path that only logs.
		int nRet = 5;
		HttpRequester hr = new HttpRequester(refer2, null);
		hr.SetTimeout(5000, 5000);
		hr.SetAuthData(m_strUserName, m_strUserPswd);
		hr.run();		
		
		int nStatusCode = hr.GetHttpResult();
	    if(HttpStatus.SC_OK == nStatusCode){
			String entity = EntityUtils.toString(hr.GetResultedEntity());
	    	entity = entity.substring(entity.indexOf("\"")+1);
	    	String data = entity.substring(0,entity.indexOf("\""));
		
	    	if(identify_token.compareTo(data)==0)
			{
				HttpRequester hr1 = new HttpRequester(update_url2, null);
				hr1.SetTimeout(5000, 5000);
				hr1.run();		
				
				nStatusCode = hr1.GetHttpResult();
	    		if(HttpStatus.SC_OK == nStatusCode){
		    		entity = EntityUtils.toString(hr1.GetResultedEntity());
	    			entity = entity.substring(entity.indexOf("'")+1);
	    			ip.str = entity.substring(entity.indexOf(":")+3,entity.indexOf("'")-1);
	    			this.m_strProtocol = entity.substring(0,entity.indexOf(":"));
	    			Misc.log(5, "NIPCA Mode");
	    			nRet = 1;
	    		}
	    		else if(-1 == nStatusCode){
	    			Misc.log(5, "update Timedout");
	    			nRet = 6;
	    		}
	    		else
	    			Misc.log(5, "update NOT OK");
			}
			else
				Misc.log(5, "compare not equals");
		}
		else if(-1 == nStatusCode){
			Misc.log(5, "refer Timedout");
			nRet = 2;
		}
		else{
			Misc.log(5, "refer NOT OK");
			nRet = 2;
		}
		
		return nRet;
	}
	
	/**
	 * Same as the four-argument version, but writes the address into m_strCameraIP instead of an
	 * out parameter.
	 */
	int OtherRefer(String refer2, String update_url2, String identify_token) throws Throwable
	{
		int nRet = 5;
		HttpRequester hr = new HttpRequester(refer2, null);
		hr.SetTimeout(5000, 5000);
		hr.SetAuthData(m_strUserName, m_strUserPswd);
		hr.run();		
		
		int nStatusCode = hr.GetHttpResult();
	    if(HttpStatus.SC_OK == nStatusCode){
			String entity = EntityUtils.toString(hr.GetResultedEntity());
	    	entity = entity.substring(entity.indexOf("\"")+1);
	    	String data = entity.substring(0,entity.indexOf("\""));
		
	    	if(identify_token.compareTo(data)==0)
			{
				HttpRequester hr1 = new HttpRequester(update_url2, null);
				hr1.SetTimeout(5000, 5000);
				hr1.run();		
				
				nStatusCode = hr1.GetHttpResult();
	    		if(HttpStatus.SC_OK == nStatusCode){
		    		entity = EntityUtils.toString(hr1.GetResultedEntity());
	    			entity = entity.substring(entity.indexOf("'")+1);
	    			this.m_strCameraIP = entity.substring(entity.indexOf(":")+3,entity.indexOf("'")-1);
	    			this.m_strProtocol = entity.substring(0,entity.indexOf(":"));
	    			Misc.log(5, "NIPCA Mode");
	    			nRet = 1;
	    		}
	    		else if(-1 == nStatusCode){
	    			Misc.log(5, "update Timedout");
	    			nRet = 6;
	    		}
	    		else
	    			Misc.log(5, "update NOT OK");
			}
			else
				Misc.log(5, "compare not equals");
		}
		else if(-1 == nStatusCode){
			Misc.log(5, "refer Timedout");
			nRet = 2;
		}
		else{
			Misc.log(5, "refer NOT OK");
			nRet = 2;
		}
		
		return nRet;
	}
	
	/**
	 * Confirms the camera by fetching its cloud home page and comparing the refer file's quoted
	 * text with the page's enc_data, writing the host into ip.str. Returns 1 on a match, 3 on a
	 * mismatch or an unusable page, and 2 on any exception; the 2 results leave
	 * m_bIsStillQueryingDeviceInfo true.
	 */
	public int NipcaOrJNI(String vid, StrObj ip)
	{
		m_bIsStillQueryingDeviceInfo = true;
		try {
			Misc.log(1, "Now reach http://"+vid+"."+this.serverType+".viewhub.example");
			// serverType is the static value left by the last HRP() call.
			URL url = new URL("http://"+vid+"."+this.serverType+".viewhub.example");

	        URLConnection urlc = url.openConnection();
            urlc.setConnectTimeout(3000);urlc.setReadTimeout(3000);
	        BufferedInputStream buffer = new BufferedInputStream(urlc.getInputStream());
	        byte []a = new byte[10240];
	        // Reads until the 10240-byte buffer is full or the stream ends; a longer page is cut
	        // off.
	        for(int n = 0, r; n < a.length && (r = buffer.read(a, n, a.length - n)) != -1; n += r);
	        // The String is built from the whole buffer, so unused bytes become trailing zero
	        // characters.
	        String s = new String(a);
	        System.out.println(s);
	        int indexRedir = s.indexOf("refer.txt");
	        int indexEnc = s.indexOf("enc_data");
	        int indexCheck = s.indexOf("redir_check");
	        String enc = "",redirLocation = "";
	        // Without enc_data, a page that mentions the cloud host gives 2; anything else gives
	        // 3.
	        if(indexEnc==-1)
	        {
	        	if(s.indexOf("cam.viewhub.example")!=-1)
	        		return 2;
	        	else
	        	{
	        		m_bIsStillQueryingDeviceInfo = false;
	        		return 3;
	        	}
	        }
	        int x = 0, i;
	        // Finds the first double quote after enc_data and then the next one; enc starts 10
	        // past enc_data, skipping its 8 letters plus =", so enc_data="abc" gives abc.
	        for(i = indexEnc;i<a.length;++i)
	        {
	        	if(x==0&&s.charAt(i)=='"')
	        		x = i;
	        	else if(x!=0&&s.charAt(i)=='"')
	        	{
	        		enc = s.substring(indexEnc+10,i);
		        	System.out.println(enc);
	        		break;
	        	}
	        }
	        int quoteCheck = 0;
	        // redirLocation is the text between the nearest single quote before redir_check and
	        // the next single quote after it.
	        if(indexCheck!=-1)
	        {
		        for(i = indexCheck;i>=0;--i)
		        {
		        	if(quoteCheck==0&&s.charAt(i)=='\'')
		        	{
		        		quoteCheck = i;
		        		break;
		        	}
		        }
		        for(i = indexCheck;i<a.length;++i)
		        {
		        	if(quoteCheck!=0&&s.charAt(i)=='\'')
		        	{
		        		redirLocation = s.substring(quoteCheck+1,i);
			        	System.out.println(redirLocation);
			        	break;
		        	}
		        }
	        }
	        if(indexRedir!=-1)
	        {  
	        	for(i = indexRedir;i>=0;--i)
	        		if(s.charAt(i)=='"')
	        		{
	        			ip.str = s.substring(i+8,indexRedir-1); //ip
			            // The fetch URL is everything after that quote, up to and including the 9
			            // characters of refer.txt.
			            URL u = new URL(s.substring(i+1,indexRedir+9));
			            Misc.log(1, s.substring(i+1,indexRedir+9));
			            URLConnection uc = u.openConnection();
			            uc.setConnectTimeout(3000);uc.setReadTimeout(3000);
			            buffer = new BufferedInputStream(uc.getInputStream());
			            // The buffer is zeroed before reuse, so bytes from the first page cannot
			            // remain after a shorter second reply.
			            for(int j = 0;j<a.length;++j)
			            	a[j] = 0;
			            for(int n = 0, r; n < a.length && (r = buffer.read(a, n, a.length - n)) != -1; n += r);
			            s = new String(a);
				        System.out.println(s);
				        // The text between the reply's first and last double quote must equal enc
				        // for the camera to be confirmed.
				        if(s.substring(s.indexOf('"')+1,s.lastIndexOf('"')).equals(enc))
				        {
				        	System.out.println("yes it equals!");
				        	m_bIsStillQueryingDeviceInfo = false;
				        	return 1;
				        }
				        m_bIsStillQueryingDeviceInfo = false;
				        return 3;
	        		}
	        }
	        // No refer.txt on the page, or no double quote before it, gives 3.
	        m_bIsStillQueryingDeviceInfo = false;
	        return 3;
		} catch (Throwable e) {
			e.printStackTrace();
			return 2;
		}
	}
	

}
