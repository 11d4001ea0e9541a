/*
 * Shows a full-screen splash and then picks the next screen. If the FirstUse table has no rows or
 * can't be queried, it opens APCC; otherwise it opens LiveViewActivity, and it finishes itself
 * either way. LocalUse searches the LAN through the finder held in G, and CheckLocalCam filters
 * the cameras found, derives an id from each camera's URL and switches matching cameras in
 * CameraInfo.List to their LAN address over http.
 */
package welrilix.trendnet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.weldevo.SDK.NCSLANDAPCamInfo;

import java.util.ArrayList;
import java.util.List;

import utility.misc.G;
import utility.misc.Misc;

public class Welcome extends Activity{
	Handler m_handler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetFullScreen();
		setContentView(R.layout.splashdialog);
		// The rest runs 3 seconds later on the main looper, so the splash is drawn meanwhile and
		// the main thread stays free; onDestroy drops it when the splash goes first.
		m_handler.postDelayed(new Runnable() {
			public void run() {
				CameraInfo.ReadListFromSQL(Welcome.this);
				SQLiteDatabase db;
				CameraListDatabase helper= new CameraListDatabase(Welcome.this);
				db = helper.getReadableDatabase();		
				Cursor result=null;
				try{
					// CameraListDatabase.onCreate doesn't build FirstUse, so on a first launch
					// this query throws; the catch creates the table and leaves result null, which
					// routes to APCC below.
					result=db.query("FirstUse",null, null, null, null, null, null);
				}
				catch (Throwable e){
					Misc.log(1, "create table at query error");			
					helper.CreateFirstUseTable(db);
				}
				// A null result (the table was just created) and an empty table both count as
				// first use.
				if(result==null || result.getCount()==0){
					if(result!=null)
						result.close();
					Intent first_use=new Intent();
					first_use.setClass(Welcome.this, APCC.class);
					startActivity(first_use);
					
				}
				else{
					result.close();
					Intent liveView=new Intent();
					liveView.setClass(Welcome.this, LiveViewActivity.class);
					startActivity(liveView);
				}
				db.close();		
				finish();
			}
		}, 3000);
		
	}
	@Override
	protected void onDestroy() {
		// Passing null removes every pending callback and message on this handler.
		m_handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	private List<NCSLANDAPCamInfo> camInfo;
	/**
	 * A Wi-Fi multicast lock lets multicast packets reach the app; each call creates and acquires
	 * a new lock, once before the search and again before each URL query.
	 */
	private void allowMulticast() {
	WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("matilda.test.12345");
	multicastLock.acquire();
}
	/**
	 * Must run before setContentView, because requestWindowFeature can't be applied once content
	 * is set; onCreate calls it first.
	 */
	private void SetFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
private void LocalUse() {
	
	Misc.log(1, "m_finder.NCSFinderSearch(m_lHandle);");
	allowMulticast();
	G.g_lFinderHandle = G.g_finder.NCSCreateFinder(0);
	
	long lRet = G.g_finder.NCSFinderSearch(G.g_lFinderHandle);
	Misc.log(1, "m_finder.NCSFinderSearch(m_lHandle); over");
	// A return of 0 means the search succeeded; any other value is logged and no camera is
	// checked.
	if (lRet == 0) {		
			CheckLocalCam();
	} else {		
		Misc.log(1, "search fail error %d", lRet);
	}
}
	void CheckLocalCam() {
		int nTotal = G.g_finder.NCSGetCameraNum(G.g_lFinderHandle);
		camInfo = new ArrayList<NCSLANDAPCamInfo>();
		for (int i = 0; i < nTotal; i++) {
			NCSLANDAPCamInfo camAdd = new NCSLANDAPCamInfo();
			long lRet = G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle, i,
					camAdd);
			if (lRet == 0
					&& (camAdd.Reserved & 1) == 1
					&& "TRENDnet".compareToIgnoreCase(camAdd.BrandName) == 0&&!camAdd.ModelName.contains("751")&&!camAdd.ModelName.contains("851")) {
				// 搜寻到 TRENDnet 品牌且 Reserved 最低位为 1 的摄影机，排除 751/851 型号
				Misc.log(3,"before NCSQueryAlpha12URL");
				allowMulticast();	
				String url = G.g_finder.NCSQueryAlpha12URL(G.g_lFinderHandle, i);
				Misc.log(3, "url is "+url);
				if(url==null||url.equals("")){
					Misc.log(1, "skip the no url camera %s", camAdd.szCamIP);
					continue;
					
				}
				if (url == null || url.length() == 0)
					;
				else if (url.substring(16, 19).equals("cam")||url.substring(16, 19).equals("qac")) {
					camAdd.id = url.substring(7, 15);
					if (url.contains("qa"))
						camAdd.id += ".qa";
				}
				else
					continue;
				
				// Exact comparison with each saved camera's URL: a match flags the entry as
				// already listed, and anything else is flagged as selected.
				for (int j = 0; j < CameraInfo.List.size(); j++)
					if (camAdd.id != null
							&& CameraInfo.List.get(j).m_strCameraUrl
									.compareTo(camAdd.id) == 0) {
						camAdd.flag = G.FINDER_INTHECAMERALIST;
						Misc.log(1, "flag == 2");
					}
				if (camAdd.flag != G.FINDER_INTHECAMERALIST)
					camAdd.flag = G.FINDER_SELECTED;
				// Keeps the finder's index, since skipped cameras make positions in camInfo differ
				// from finder indexes.
				camAdd.fixedIndex = i;	
				camInfo.add(camAdd);

			}
		}

		// This loop matches with contains rather than exact equality, so a saved URL that merely
		// includes the id also counts as local, and it gets IP:WebPort, HRP_NIPCA and http.
		for (CameraInfo cameraInfo : CameraInfo.List)
			for (NCSLANDAPCamInfo localCam : camInfo) {
				if (cameraInfo.m_strCameraUrl.contains(localCam.id)) {
					cameraInfo.isLocal = true;
					cameraInfo.m_strCameraIP = localCam.szCamIP + ":"
							+ localCam.WebPort;
					cameraInfo.m_nHRP = G.HRP_NIPCA;
					cameraInfo.m_strProtocol="http";
					Misc.log(1, "the %s is local use", localCam.id);
				}
			}
	}
}
