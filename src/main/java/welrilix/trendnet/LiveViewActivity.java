/*
 * Runs the full-screen live view for the selected IP camera: it finds the chosen camera in
 * CameraInfo.List from a stored preference, starts a CamCtrl stream on the MySurfaceView, and
 * opens CameraListActivity when nothing is selected. A background thread searches the LAN with
 * G.g_finder and marks listed cameras as local when their URL and login match a found camera.
 * Toolbar icons stay dimmed, with their m_bEnable* flags cleared, until RenewIcon or messages to
 * uiHandle switch them on, and most click handlers check those flags before calling m_CamCtrl. Pan
 * and tilt go through the Navigation image map, presets through a long-press dialog, and stream
 * profiles through an AlertDialog built from the camera's stream info. Init has to run after every
 * setContentView, because it rebinds all views and rebuilds Navigation.
 */
package welrilix.trendnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevo.SDK.INCSDecoder;
import com.weldevo.SDK.NCSCamNetworkStatus;
import com.weldevo.SDK.NCSLANDAPCamInfo;
import com.weldevo.dv12.MsgData;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import utility.ctrl.BillingCtrl;
import utility.ctrl.CamCtrl;
import utility.ctrl.HttpRequester;
import utility.ctrl.MySurfaceView;
import utility.ctrl.PTCtrl;
import utility.ctrl.PTMap;
import utility.misc.G;
import utility.misc.Misc;

/**
 * The activity is itself the click, long-click and touch listener for its views; onTouch always
 * returns false, so touches are never consumed here.
 */
public class LiveViewActivity extends Activity  implements View.OnClickListener,View.OnTouchListener, View.OnLongClickListener  { 

	int strmWidth;
	int strmHeight;
	int dataTail;
	HttpRequester hr;
	AlertDialog AlertDialog;
	int m_nStrmType = 0;
	BufferedInputStream buffer; 
	Bitmap m_bmVideoSnapshot;
	WifiManager.MulticastLock multicastLock;
	/**
	 * The entry of CameraInfo.List picked by G.g_nSelectedCameraIndex; set in StartVideo and
	 * onConfigurationChanged, and read by the profile dialog, SetProfile, the preset panel and the
	 * PT revert timer.
	 */
	CameraInfo  m_SelectedCamera = null;
	/**
	 * Holds a Configuration.ORIENTATION_* value, -1 until onCreate fills it; onClick toggles the
	 * title bar and PT map only when it is ORIENTATION_LANDSCAPE.
	 */
	int m_nDisplayMode = -1;
	MySurfaceView m_view = null;
	BillingCtrl m_billingCtrl = null;
	/**
	 * Null until StartVideo first runs; each StartVideo replaces it with a new controller, and
	 * Init and onPause check for null before using it.
	 */
	CamCtrl m_CamCtrl = null; 
	INCSDecoder m_decoder;// Decode Video Stream from IPCamera
	long m_lDecoderHandle;
	/**
	 * Called from onConfigurationChanged with the new orientation, so tap handling in onClick
	 * follows rotations.
	 */
	void SetDisplayMode(int view) {				
		m_nDisplayMode = view;
	}

	// msg.what selects the UI update to run
	public Handler uiHandle = new Handler() { 
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Screenshot and the loading spinner switch together: opening screenshot hides the
			// spinner, closing it shows the spinner again.
			case G.UI_SCREENSHOT_OPEN:
				EnableScreenshot();
				HideProgreeBar();
				break;
			case G.UI_SCREENSHOT_CLOSE:
				DisableScreenshot();
				ShowProgreeBar();
				break;
			case G.UI_RECORDING_OPEN:
				EnableRecording();
				break;
			case G.UI_RECORDING_CLOSE:
				DisableRecording();
				break;
			case G.UI_TALK_OPEN:
				EnableTalk();
				break;
			case G.UI_TALK_CLOSE:
				DisableTalk();
				break;
			case G.UI_LISTEN_OPEN:
				EnableListen();
				break;
			case G.UI_LISTEN_CLOSE:
				DisableListen();
				break;
			// PT open and close do not set a flag; they add or remove the map's click handler
			// through m_navi.
			case G.UI_PT_OPEN:
				m_navi.SetAllItemEnable();
				break;
			case G.UI_PT_CLOSE:
				m_navi.SetAllItemDisable();
				break;
			case G.UI_UNHIDEPROGRESS:
				ShowProgreeBar();
				break;
			case G.UI_HIDEPROGRESS:
				HideProgreeBar();
				break;
			case G.UI_TALK_ACTIVE:
				ActiveTalkIcon();
				break;
			case G.UI_TALK_INACTIVE:
				InActiveTalkIcon();
				break;
			case G.UI_DISABLE_ALLBUTTON:
				DisableAllFunction();
				break;
			case G.UI_CONFIG_ACTIVE:
				EnableConfig();
				break;
			case G.UI_CONFIG_INACTIVE:
				DisableConfig();
				break;
			case G.UI_MULTI_PROFILE_OPEN:
				EnableMultiProfile();
				break;
			case G.UI_MULTI_PROFILE_CLOSE:
				DisableMultiProfile();
				break;
			case G.UI_MUSIC_PLAYBACK_OPEN:
				EnableMusicPlayback();
				break;
			case G.UI_MUSIC_PLAYBACK_CLOSE:
				DisableMusicPlayback();
				break;
			case G.UI_MUSIC_PLAYBACK_ACTIVE:
				ActiveMusicPlayback();
				break;
			case G.UI_MUSIC_PLAYBACK_INACTIVE:
				InActiveMusicPlayback();
				break;
			}
		};
	};
	
	ImageView m_ivScreenshot;
	ImageView m_ivMultiProfile;
	ImageView m_ivConfig;
	ImageView m_ivTalk; 
	ImageView m_ivListen;
	ImageView m_ivRecording;
	ImageView m_ivMusicPlayback;
	Navigation m_navi;
	
	/**
	 * Each m_bEnable* flag follows its icon's alpha, and the matching click handler returns early
	 * when it is false; recording is the exception, its handler only checks m_CamCtrl.
	 */
	boolean m_bEnableConfig = false;
	boolean m_bEnableMultiProfile = false;
	boolean m_bEnableScreenshot = false;
	boolean m_bEnableMusicPlayback = false;
	
	boolean m_bEnableTalk = false;
	boolean m_bEnableListen = false;
	
    boolean m_bEnableRecording = false;
    Date m_LastFailureDate = null;
    
    /**
     * Set by onActivityResult when the configuration screen returns RESULT_OK; onResume, which
     * Android runs after onActivityResult, clears it and reconnects.
     */
    boolean backFromConfig = false;
    /**
     * Looks up the stored "selectedcamera" private ID in CameraInfo.List and records its position
     * in G.g_nSelectedCameraIndex, leaving -1 when nothing matches or the list is empty. The index
     * is reset before the search so a stale value cannot survive, and null entries are skipped.
     */
    private void ReadSelectedCameraFromSQL() {
    	PreferenceDatabase pd = new PreferenceDatabase(this);
    	String strprivateID = pd.GetPreference("selectedcamera"); 
    	
    	int nCamera = CameraInfo.List.size();
    	G.g_nSelectedCameraIndex = -1;
    	for (int i = 0; i < nCamera; ++i) {
    		CameraInfo ci = CameraInfo.List.get(i);
    		if (ci == null) {
    			continue;
    		}
    		// compareTo on the stored string makes this an exact, case-sensitive match against
    		// m_privateID; the first matching entry wins.
    		if(strprivateID.compareTo(CameraInfo.List.get(i).m_privateID) == 0) {
    			G.g_nSelectedCameraIndex = i;
    			break;
    		}
    	}
    	if(-1 == G.g_nSelectedCameraIndex) {
    		Misc.log(1, "no selected camera found!!");
    	}
    	pd.close();
    }
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// penaltyLog only records disk and network access on this thread; nothing is thrown, so
		// the blocking calls below still run.
		StrictMode.setThreadPolicy(
		        new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
		        .penaltyLog().build());
		Misc.log(1, "onCreate");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so SetFullScreen comes first.
		SetFullScreen();
		m_nDisplayMode = GetScrOrientation();	
    	setContentView(R.layout.activity_mjpegcameraview);		
    	// An "EXIT" extra ends the activity at once through super.finish, bypassing the overridden
    	// finish, so no stream, LAN search, list save or process kill happens.
    	if(getIntent().getBooleanExtra("EXIT", false)){
	       super.finish();
		}  
    	else {
    		Init(); 
        	/**
        	 *Initialize all of the button image view 
        	 *and read the selected camera and start the video
        	 */
        	ReadSelectedCameraFromSQL();
        	
        	// The LAN search blocks on the finder, so it gets its own thread; it can still be
        	// rewriting entries of CameraInfo.List while StartVideo below reads the selected one.
        	if (!CameraInfo.List.isEmpty()) {
        		new Thread() {
        			public void run() {
        				LocalUse();
        			}
        		}.start();
        	}
        	
    		// dw and metrics feed only the log line below.
    		Drawable dw = getResources().getDrawable(R.drawable.audiooff);
    		DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		Misc.log(1,"densityDpi is %f, dw.length = %d", metrics.density, dw.getIntrinsicHeight());

    		// With no selection, CameraListActivity opens with request code 0 so onActivityResult
    		// starts video on return; a connected Wi-Fi picks the search mode, otherwise the
    		// add-camera mode, passed in a nested Bundle under "requestcode".
    		if (G.g_nSelectedCameraIndex == -1) {
	            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            if (mWifi.isConnected()) {
	            	Intent intent = new Intent();
					intent.setClass(LiveViewActivity.this, CameraListActivity.class);
		            Bundle b = new Bundle();
		            b.putInt("requestcode", G.REQUESTCODE_CAMERALIST_SEARCHCAMERA);
		            intent.putExtra("requestcode", b);
					startActivityForResult(intent, 0);
	            } else {
					Intent intent = new Intent();
					intent.setClass(LiveViewActivity.this, CameraListActivity.class);
		            Bundle b = new Bundle();
		            b.putInt("requestcode", G.REQUESTCODE_CAMERALIST_ADDCAMERA);
					intent.putExtra("requestcode", b);
					startActivityForResult(intent, 0);
	            } 
			} else {
				StartVideo();
			}
    	}
		
    	
	}
	/**
	 * Cameras reported by the last LAN search; each keeps its finder position in fixedIndex so
	 * later finder calls can address it.
	 */
	private List<NCSLANDAPCamInfo> camInfo;
	
	/**
	 * Runs off the main thread. The multicast lock is held only around the blocking search, and
	 * matching is done only when the search returned 0; any other code is just logged.
	 */
	private void LocalUse() {
		Misc.log(1, "m_finder.NCSFinderSearch(m_lHandle);");
		allowMulticast();
		// A fresh finder handle goes into G.g_lFinderHandle on each search, and CheckLocalCam
		// reads it from there.
		G.g_lFinderHandle = G.g_finder.NCSCreateFinder(0);
		long lRet = G.g_finder.NCSAlpha12Search(G.g_lFinderHandle);
		Misc.log(1, "m_finder.NCSFinderSearch(m_lHandle); over");
		releaseMuticast();
		
		
		if (lRet == 0) {
			CheckLocalCam();
		} else {
			Misc.log(1, "search fail error %d", lRet);
		}
	}
	/**
	 * Copies every camera the finder reported into camInfo, then for each listed camera whose URL
	 * occurs in a found camera's LNLURL, sends the stored user name and password and queries its
	 * network status. When the reported Eth0IPState is anything but 1, the listed camera is
	 * switched to a direct http address on the found WebPort.
	 */
	void CheckLocalCam() {
		long lRet;
		int nTotal =  G.g_finder.NCSGetCameraNum(G.g_lFinderHandle);
		camInfo	= new ArrayList<NCSLANDAPCamInfo>(); 
		//collect the cameras found on the LAN
		for (int i = 0; i < nTotal; i++) {			
			NCSLANDAPCamInfo camAdd = new  NCSLANDAPCamInfo();
			// The settings type is set on the object before the finder is asked for this entry's
			// details.
			camAdd.CamSettingsType = NCSLANDAPCamInfo.SET_CLOUD;
			G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle,i,camAdd);			
			
			Misc.log(1, "camURL = %s",camAdd.LNLURL );
			Misc.log(1, "CameraName = %s",camAdd.CameraName );
			
			camAdd.fixedIndex = i;
			camInfo.add(camAdd);
		}
		
		for (CameraInfo on_line_cam : CameraInfo.List) {
			for (NCSLANDAPCamInfo local_cam : camInfo) {
				// Matching is by substring, so a listed URL contained anywhere in a found LNLURL
				// counts, and one listed camera can match several found cameras, each checked in
				// turn.
				if (local_cam.LNLURL.contains(on_line_cam.m_strCameraUrl)) {
					NCSCamNetworkStatus networkStatus = new NCSCamNetworkStatus();
					// Up to 30 attempts per match. The loop repeats while a call fails or
					// Eth0IPState is still 1, sleeping 2 s only in the second case; a camera
					// reporting state 1 every time holds this thread for about 30 × 2 s = 60 s,
					// while failed calls retry without waiting.
					int timeout = 30; 
					do {
						// Each attempt takes a new multicast lock and releases it on both the
						// auth-failure path and the query path, keeping acquire and release paired
						// one to one.
						allowMulticast();
						G.g_finder.NCSSetFinderCamAuth(G.g_lFinderHandle,
								local_cam.fixedIndex,
								on_line_cam.m_strUserName, on_line_cam.m_strUserPswd);
						lRet = G.g_finder.NCSFinderVerifyAuth(
								G.g_lFinderHandle, local_cam.fixedIndex);
						if (lRet == 0) {
							Misc.log(1, "before query networks");
							lRet = G.g_finder.NCSQueryNetworkStatus(
									G.g_lFinderHandle, local_cam.fixedIndex, networkStatus);
							Misc.log(1, "after query networks");
							releaseMuticast();
							if (lRet == 0) {								
								Misc.log(1, "network status %d time, %d, IP = %s", timeout,networkStatus.Eth0IPState, networkStatus.Eth0IP);
								if (networkStatus.Eth0IPState != 1) {
									// if it comes to here, it means that the
									// camera is surely a local camera
									on_line_cam.isLocal = true;
									// Host and port are stored as one "ip:port" string, and the
									// entry becomes HRP_NIPCA over http, which changes how
									// SetProfile, the PT revert delay and the preset panel treat
									// it.
									on_line_cam.m_strCameraIP = networkStatus.Eth0IP + ":" + local_cam.WebPort;
									on_line_cam.m_nHRP = G.HRP_NIPCA;
									on_line_cam.m_strProtocol = "http";
									Misc.log(1,
											"the %s is local use",
											local_cam.LNLURL);
								} else {
									SystemClock.sleep(2000);
								}
							} else {
								Misc.log(1, "return ret = %d",
										lRet);
							}
						} else {
							releaseMuticast();
						}
						timeout--;
					} while ((lRet != 0 || networkStatus.Eth0IPState == 1)  && timeout > 0);
				}
			}
		}
	
	}
	/**
	 * Creates and acquires a new lock on every call and overwrites multicastLock, so
	 * releaseMuticast releases only the latest one; each call needs exactly one matching release
	 * before the next.
	 */
	private void allowMulticast() {
		WifiManager  wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifi.createMulticastLock("matilda.test.12345");
		multicastLock.acquire();	
	}
	private void releaseMuticast() {
		multicastLock.release();
	}
	/**
	 * The layout is inflated again on rotation, so Init runs again to rebind every view, build a
	 * new Navigation and reattach m_CamCtrl to the new surface view; the title is then restored
	 * from the selected camera.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Misc.log(1, "rotated");
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_mjpegcameraview);
		Init();
		SetDisplayMode(newConfig.orientation);		
		
		
		m_SelectedCamera = G.g_nSelectedCameraIndex == -1 ? null : CameraInfo.List.get(G.g_nSelectedCameraIndex);
		if (m_SelectedCamera != null){
			TextView tv = (TextView)findViewById(R.id.title);
			tv.setText(m_SelectedCamera.m_strCameraFriendlyName);
		}
	
	}
	/**
	 * Resumes the stream and reconnects the camera
	 * when returning from the configuration activity
	 */
	@Override
	protected void onResume() {
		Misc.log(1, "onResume");
		// Clears any profile-change flag left from before; onReconnectClick below can set it again
		// in the same call.
		G.g_bChangeProfile = false;
		if (m_CamCtrl != null) {
			m_CamCtrl.Resume();
		}
		super.onResume();		
		m_nDisplayMode = GetScrOrientation();		
		//reConnect thr camera
		if(backFromConfig) {
			backFromConfig = false;
			onReconnectClick(null);
		}
		// While the controller is connecting the spinner is shown; once connected,
		// UI_SCREENSHOT_OPEN goes through uiHandle, which enables the screenshot icon and hides
		// the spinner.
		if (G.g_nSelectedCameraIndex != -1 && m_CamCtrl.GetStatus() == G.LIVEVIEWSTATUS_CONNECTING) {
			ShowProgreeBar(); //show the Loading
		}
		if (m_CamCtrl != null && m_CamCtrl.GetStatus() == G.LIVEVIEWSTATUS_CONNECTED){
			uiHandle.sendEmptyMessage(G.UI_SCREENSHOT_OPEN);
		}
	}
	@Override
	protected void onPause() {
		Misc.log(1, "onPause");
		if (m_CamCtrl != null) {
			m_CamCtrl.Pause();
		}
		super.onPause();
	}
	private void SetFullScreen() {
	    //hide the Title bar 
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    WindowManager.LayoutParams.FLAG_FULLSCREEN);	 
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	    
	}
	/**
	 * Both sides are scaled by the same density, so the result equals comparing raw pixels; e.g.
	 * 1080 × 1920 at density 3 gives 3240 against 5760, which is portrait. A square screen also
	 * counts as portrait.
	 */
	public int GetScrOrientation() {
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = (int) Math.ceil(dm.widthPixels * dm.density);
		int h = (int) Math.ceil(dm.heightPixels * dm.density);
		return (w > h? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
	}
	/**
	 * Rebinds all toolbar views and creates a new INCSDecoder and Navigation on every call. With a
	 * controller present, the icons are restored from its capabilities; without one, everything
	 * starts dimmed and the PT map is detached.
	 */
	void Init() {
		G.g_windowManager = getWindowManager();
		m_decoder = new INCSDecoder();
		// The existing controller is handed to the freshly found surface view so the stream keeps
		// a view after rotation.
		m_view = (MySurfaceView)findViewById(R.id.surfaceViewOrigin);	
		m_view.setOnClickListener(this);
		m_view.setOnLongClickListener(this);
		if (m_CamCtrl != null)
			m_view.SetCamCtrl(m_CamCtrl);
			
		m_ivScreenshot = (ImageView)findViewById(R.id.cameraScreenShot);
		m_ivRecording = (ImageView)findViewById(R.id.cameraRecording);
		m_ivTalk = (ImageView)findViewById(R.id.cameraAudioTalkOn);
		m_ivListen = (ImageView)findViewById(R.id.receiveAudio);
		m_ivConfig = (ImageView)findViewById(R.id.cameraInfo);
		m_ivMultiProfile = (ImageView)findViewById(R.id.cameraRefresh);
		m_ivMusicPlayback = (ImageView)findViewById(R.id.cameraMusicPlayback);
		// Navigation looks up R.id.cameraNavi in its field initializer, so it has to be built
		// after setContentView.
		m_navi = new Navigation();
		
		if (m_CamCtrl != null) {
			RenewIcon(); 
		} else {
			DisableAllFunction();
			m_navi.SetAllItemDisable();
			CheckItemStatus();

		}
	}
	
	void CheckItemStatus() {
		if (m_CamCtrl != null) {
			if (m_CamCtrl.GetStatus() == G.LIVEVIEWSTATUS_CONNECTED) {
				m_CamCtrl.CheckCameraCapability();
			}
		}
		
	}
	
	/**
	 * Derives each icon's enabled and on/off state from m_CamCtrl's Has* and Is* queries, so
	 * m_CamCtrl must be non-null; recording is left as it is.
	 */
	void RenewIcon() {
		if (m_CamCtrl.HasListen()) {
			EnableListen();
			if (m_CamCtrl.IsAudioOn()) {
				ActiveListen();
			} else {
				InActiveListen();
			}
		} else {
			DisableListen();
		}
		
		if (m_CamCtrl.HasTalk()) {
			EnableTalk();
			if (m_CamCtrl.IsTalkOn()) {
				ActiveTalk();
			} else {
				InActiveTalk();
			}
		} else {
			DisableTalk();
		}
		
		if (m_CamCtrl.HasMusicPlayback()) {
			if (m_CamCtrl.IsMusicPlaybackOn())
				ActiveMusicPlayback();
			else {
				InActiveMusicPlayback();
			}
		} else {
			DisableMusicPlayback();
		}
		
		// A camera with snapshot support is treated as showing video, so the spinner is hidden
		// together with enabling the button.
		if (m_CamCtrl.HasSnapshot()) {
			EnableScreenshot();
			HideProgreeBar();
		} else {
			DisableScreenshot();
		}
		
		if (m_CamCtrl.HasConfig()) {
			EnableConfig();
		} else {
			DisableConfig();
		}
		
		if (m_CamCtrl.HasProfile()) {
			EnableMultiProfile();
		} else {
			DisableMultiProfile();
		}
		
		if (m_CamCtrl.HasPT()) {
			//when back to this activity, the PT will be enable
			m_navi.SetAllItemEnable();
		} else {
			m_navi.SetAllItemDisable();
		}
		
	}
	
	/**
	 * Dims every button, detaches the PT map handler and closes any open preset dialog; StopVideo
	 * and uiHandle's UI_DISABLE_ALLBUTTON lead here.
	 */
	void DisableAllFunction() {
		DisableListen();
		DisableTalk();
		DisableScreenshot();
		DisableRecording();
		DisableConfig();
		DisableMultiProfile();
		DisableMusicPlayback();
		DisablePT();
		ClosePresetPanel();
	}
	
	void DisablePT() { 
		if(m_navi != null)
			m_navi.SetAllItemDisable();
	}
	
	/**
	 * Does nothing without a selection. Otherwise builds a new CamCtrl for the selected camera
	 * bound to m_view, starts it with the current G.g_nProfileID and attaches it to the view;
	 * onReconnectClick and SetProfile call StopVideo before this.
	 */
	void StartVideo() {
		Misc.log(1, "startVideo");
		if (G.g_nSelectedCameraIndex != -1) {
			m_SelectedCamera = CameraInfo.List.get(G.g_nSelectedCameraIndex);
			TextView tv = (TextView)findViewById(R.id.title);
			tv.setText(m_SelectedCamera.m_strCameraFriendlyName);
			m_CamCtrl = new CamCtrl(this, m_SelectedCamera, m_view);
			m_CamCtrl.StartVideo(G.g_nProfileID);
			m_view.SetCamCtrl(m_CamCtrl);
			m_view.setOnLongClickListener(this);
		} 
	}
	
	/**
	 * These two only swap the speaker image at full alpha; uiHandle uses them for
	 * G.UI_TALK_ACTIVE/INACTIVE without touching m_bEnableTalk.
	 */
	void ActiveTalkIcon() {
		m_ivTalk.setAlpha(255);
		m_ivTalk.setImageResource(R.drawable.speakeron);
	} 
	void InActiveTalkIcon() {
		m_ivTalk.setAlpha(255);
		m_ivTalk.setImageResource(R.drawable.speakeroff);
	}
	
	/**
	 * Enable and Disable set the icon alpha to 255 or 102 (about 40% of 255) and the flag that the
	 * click handler checks.
	 */
	void EnableConfig() {
		m_ivConfig.setAlpha(255);
		m_bEnableConfig  = true;
	}
	
	void DisableConfig() {
		m_ivConfig.setAlpha(102);
		m_bEnableConfig = false;
	}
	
	void EnableMultiProfile() {
		m_ivMultiProfile.setAlpha(255);
		m_bEnableMultiProfile = true;
	}
	
	void DisableMultiProfile() {
		m_ivMultiProfile.setAlpha(102);
		m_bEnableMultiProfile = false;
	}
	
	void EnableScreenshot() { 
		m_ivScreenshot.setAlpha(255);
		m_bEnableScreenshot = true;
	}
	
	void DisableScreenshot() {
		m_ivScreenshot.setAlpha(102);
		m_bEnableScreenshot = false;
	}
	
	void EnableMusicPlayback() {
		m_ivMusicPlayback.setAlpha(255);
		m_bEnableMusicPlayback = true;
	}
	/**
	 * Active and InActive change only the picture, leaving the enable flag alone.
	 */
	void ActiveMusicPlayback() {
		m_ivMusicPlayback.setAlpha(255);
		m_ivMusicPlayback.setImageResource(R.drawable.music_f);
	}
	void InActiveMusicPlayback() {
		m_ivMusicPlayback.setAlpha(255);
		m_ivMusicPlayback.setImageResource(R.drawable.music);
	}
	
	/**
	 * Disabling also resets the picture to the off image, so a dimmed icon never shows as active;
	 * talk and listen do the same.
	 */
	void DisableMusicPlayback() {
		m_ivMusicPlayback.setAlpha(102);
		m_ivMusicPlayback.setImageResource(R.drawable.music);
		m_bEnableMusicPlayback = false;
	}
	
	void EnableTalk() {
		m_ivTalk.setAlpha(255);
		m_bEnableTalk = true;
	}
	
	void ActiveTalk() {
		m_ivTalk.setAlpha(255);
		m_ivTalk.setImageResource(R.drawable.speakeron);
	}
	
	void InActiveTalk() {
		m_ivTalk.setAlpha(255);
		m_ivTalk.setImageResource(R.drawable.speakeroff);
	}
	
	void DisableTalk() {
		m_ivTalk.setAlpha(102);
		m_ivTalk.setImageResource(R.drawable.speakeroff);
		m_bEnableTalk = false;
	}
	
	void EnableListen() {
		Misc.log(1, "enablelisten");
		m_ivListen.setAlpha(255);
		m_bEnableListen = true;
	}
	
	void ActiveListen() {
		m_ivListen.setAlpha(255);
		m_ivListen.setImageResource(R.drawable.audioon);
	}
	
	void InActiveListen() { 
		m_ivListen.setAlpha(255);
		m_ivListen.setImageResource(R.drawable.audiooff);
	}
	
	void DisableListen() {
		m_ivListen.setAlpha(102);
		m_ivListen.setImageResource(R.drawable.audiooff);
		m_bEnableListen = false;
	}	
	
	void EnableRecording() {
		m_ivRecording.setAlpha(255);
		m_bEnableRecording = true;
	}
	
	void DisableRecording() {
		m_ivRecording.setAlpha(102);
		m_bEnableRecording = false;
	}
	
    /**
     * Code 0 comes from CameraListActivity: a selection starts video, otherwise the title reports
     * no selected camera. Code 1 comes from CameraConfiguration, whose reconnect waits for
     * onResume. Code 10101 is passed on to m_billingCtrl.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 0) {
    		Misc.log(1, "the other activity is finished");
    		if (G.g_nSelectedCameraIndex != -1) {
    			StartVideo();
    		} else {
    			HideProgreeBar();
    			TextView tv = (TextView)findViewById(R.id.title);
    			tv.setText(getString(R.string.IDS_NOCAMERASELECTED));
    		}
 		
    	} else if(requestCode == 1) { // the result from the cameraconfiguration
    		if (resultCode == RESULT_OK) {
    			backFromConfig = true;
    		}
    		// Audio status and icons are refreshed whether or not the configuration was saved.
    		m_CamCtrl.NotifyAudioStatusChange();
    		RenewIcon();
    	} else if(requestCode == 10101) {
    		m_billingCtrl.onActivityResult(requestCode, resultCode, data);
    	}
	}	
	
	void HideProgreeBar() {
		findViewById(R.id.cameraLoading).setVisibility(View.INVISIBLE);
	}
	
	void ShowProgreeBar() {
		findViewById(R.id.cameraLoading).setVisibility(View.VISIBLE);
	}
  
	@Override
  	public boolean onTouch(View arg0, MotionEvent arg1) {
  		return false;
  	}
  	/**
  	 * Restarts the stream from scratch: blanks the view, stops the old controller and builds a new
  	 * one through StartVideo; nothing happens without a selection.
  	 */
  	public void onReconnectClick(View view) {
		Misc.log(1, "onReconnect");
		if(G.g_nSelectedCameraIndex != -1) {
			G.g_bChangeProfile = true;
			m_view.SetBlenk();
			StopVideo();
			StartVideo();
		}
	}
  	/**
  	 * Opens CameraConfiguration with the camera index under "cameraIndex" and request code 1,
  	 * setting m_CamCtrl.bReconnect before leaving.
  	 */
  	public void onCameraInfoClick(View view) { 
  		if(m_bEnableConfig) {
		  	Misc.log(1, "onCameraConfigClick");
		  	Intent intent = new Intent();
			intent.setClass(LiveViewActivity.this, CameraConfiguration.class);
	        intent.putExtra("cameraIndex", G.g_nSelectedCameraIndex);
	        m_CamCtrl.bReconnect = true;
			startActivityForResult(intent,1);
  		}
	}
  	/**
  	 * Acts only when multi-profile is enabled; m_bIsProfilemode chooses between opening the
  	 * profile dialog and tearing it down.
  	 */
  	public void onProfileClick(View v) {
  		if(m_bEnableMultiProfile) {
			Misc.log(1, "onMultiProfileClick");
			if(!m_bIsProfilemode) { 
				Misc.log(1, "onMultiProfileClick On");
				GotoProfilemode(); 
			} else {
				Misc.log(1, "onMultiProfileClickOff");
				CancelProfilemode();
			}
  		}
	}
	/**
	 * Chooses start or stop from the controller's IsAudioOn rather than the icon; StartListen and
	 * StopListen swap the icon before calling the controller.
	 */
	public void onAudioOnClick(View view) {
		if(m_bEnableListen) {
			Misc.log(1, "onAudioOnClick");
			if (!m_CamCtrl.IsAudioOn()) { // off
				StartListen();
			} else { // on
				StopListen();
			}	
		}
	}
	
	
	/**
	 * Saves CameraInfo.List through WriteListToSQL, then ends the whole process, so every activity
	 * and thread of the app stops with it.
	 */
	@Override
	public void finish() {
		CameraInfo.WriteListToSQL(this);
		Misc.log(1, "programe finished");
       	android.os.Process.killProcess(android.os.Process.myPid());
    	super.finish();
	}

	private void DoSnapshot() {
    	m_CamCtrl.WriteSnapshot();    
	}
	
	private void StopListen() {
		m_ivListen.setImageResource(R.drawable.audiooff);
		m_CamCtrl.StopListen();
	}
	
	private void StartListen() {
		m_ivListen.setImageResource(R.drawable.audioon);
		m_CamCtrl.StartListen();
	}
	
	private void StopTalk() {
		InActiveTalkIcon();
		m_CamCtrl.StopTalk();
	}
	
	private void StartTalk() {
		ActiveTalkIcon();
		m_CamCtrl.StartTalk();
	}
	 
    /**
     * Recording ignores m_bEnableRecording; any existing controller takes the press.
     */
    public void onCameraRecordingClick(View view) {
    	Misc.log(1, "onCameraRecordingClick");
    	if (m_CamCtrl != null)
			m_CamCtrl.Record();
	}
    
    public void onMusicPlaybackClick(View view) {
    	if (m_bEnableMusicPlayback) {
        	Misc.log(1, "onMusicPlaybackClick");
    		if (!m_CamCtrl.IsMusicPlaybackOn())
    			m_CamCtrl.MusicPlayback();
    		else {
    			m_CamCtrl.StopMusicPlayback();
    		}
    	}
	}
    
    public void onScreenShotClick(View view) {
    	if (m_bEnableScreenshot) {
	    	Misc.log(1, "onScreenShotClick");
			DoSnapshot();  
    	}
	}
    
	/**
	 * Stops the stream and reopens the camera list with code 0, so onActivityResult starts video
	 * for whatever camera is chosen there.
	 */
	public void onBackClick(View view) {
		Misc.log(1, "onBackClick");
		
		StopVideo(); 
		
		Intent intent = new Intent();
		intent.setClass(LiveViewActivity.this, CameraListActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Shows the spinner and disables every button; they come back through RenewIcon or uiHandle
	 * messages once a stream is running again.
	 */
	void StopVideo() {
		Misc.log(1, "stopVideo");
		if (m_CamCtrl != null) {
			m_CamCtrl.StopVideo();
		}
		ShowProgreeBar();
		DisableAllFunction();
	}
	
	/**
	 * Same pattern as listening: the controller's IsTalkOn decides, and StartTalk/StopTalk set the
	 * icon before calling it.
	 */
	public void onTwoWayAudioClick(View view) {
		if(m_bEnableTalk) {	
			Misc.log(1, "onTwoWayAudioClick");
			if(!m_CamCtrl.IsTalkOn()) { // off
				StartTalk();
			} else {
				StopTalk();
			}	
		}
	}	
	
	/**
	 * Closes the profile dialog held in the AlertDialog field, clears m_bIsProfilemode and stores
	 * the id in G.g_nProfileID. HRP_NIPCA cameras then get a whole new controller, while others
	 * restart their stream in place with the new profile behind the spinner.
	 */
	void SetProfile(int profileId) {
		m_view.SetBlenk();
		AlertDialog.dismiss();
		m_bIsProfilemode = false;
		G.g_nProfileID = profileId;
	    if (m_SelectedCamera.m_nHRP == G.HRP_NIPCA) {
			StopVideo();
			StartVideo();
		} else {
			ShowProgreeBar();
			m_CamCtrl.RestartVideo(G.g_nProfileID);
		}	
	}
	/**
	 * Profile rows 1–4 map directly to profile ids, and G.g_bChangeProfile is set after the
	 * switch. Any other view, such as the surface view, toggles the title bar and PT map together,
	 * in landscape only.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.IDC_LL_PROFILEBG_1:
			SetProfile(1);
			G.g_bChangeProfile = true;
			break;
		case R.id.IDC_LL_PROFILEBG_2:
			SetProfile(2);
			G.g_bChangeProfile = true;
			break;
		case R.id.IDC_LL_PROFILEBG_3:
			SetProfile(3);
			G.g_bChangeProfile = true;
			break;
		case R.id.IDC_LL_PROFILEBG_4:
			SetProfile(4);
			G.g_bChangeProfile = true;
			break;
		default:
			if (m_nDisplayMode == Configuration.ORIENTATION_LANDSCAPE) {
				View cameraViewTitleBar = findViewById(R.id.cameraViewTitleBar);
				if(cameraViewTitleBar.getVisibility() == View.VISIBLE) {
					cameraViewTitleBar.setVisibility(View.INVISIBLE);
					View cameraNavi = findViewById(R.id.cameraNavi);
					cameraNavi.setVisibility(View.INVISIBLE);
				} else  {
					cameraViewTitleBar.setVisibility(View.VISIBLE);
					View cameraNavi = findViewById(R.id.cameraNavi);
					cameraNavi.setVisibility(View.VISIBLE);
				}    				
			}
			break;		
		}
	}
	
	private void GotoProfilemode() {
		BringupProfilepanel();
	}
	private void CancelProfilemode() {
		m_bIsProfilemode = false;
		TeardownProfilepanel();
	}
	private void TeardownProfilepanel() {
	}
	/**
	 * Root of the inflated profile layout; InitProfileCtrls finds its row views inside it, so it
	 * must be set before that call.
	 */
	View  m_vProfileUI;
	/**
	 * Fills four format and resolution pairs from m_strStreamInfo. For a key such as "vprofile1=",
	 * the value runs from just after the key to the next carriage return (char 13); e.g.
	 * "vprofile1=MJPEG\r..." yields "MJPEG", shown as "JPEG". A missing key leaves that text null.
	 */
	private void BringupProfilepanel() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		m_vProfileUI = View.inflate(this, R.layout.profile, null);		
		
		String info = m_SelectedCamera.m_strStreamInfo;
		
		TextView tv6 = (TextView)m_vProfileUI.findViewById( R.id.format_1);
		int index = info.indexOf("vprofile1=");
		String encodetype = null;
		if (index != -1) {
			String choose = info.substring(index);
			int snd = choose.indexOf((char)13);
			encodetype = choose.substring("vprofile1=".length(), snd);
		}
		if (encodetype != null && encodetype.compareTo("MJPEG") == 0){
			encodetype = "JPEG";
		}
		tv6.setText(encodetype);
		TextView tv5 = (TextView)m_vProfileUI.findViewById( R.id.resolution_1);
		index = info.indexOf("vprofileres1=");
		encodetype = null;
		if (index != -1) {
			String choose = info.substring(index);
			int snd = choose.indexOf((char)13);
			encodetype = choose.substring("vprofileres1=".length(), snd);
		}
		tv5.setText(encodetype);
		
		TextView tv4 = (TextView)m_vProfileUI.findViewById(R.id.format_2);
		index = info.indexOf("vprofile2=");
		encodetype = null;
		if (index != -1) {
			String choose = info.substring(index);
			int snd = choose.indexOf((char)13);
			encodetype = choose.substring("vprofile2=".length(), snd);
		}
		if (encodetype != null && encodetype.compareTo("MJPEG") == 0){
			encodetype = "JPEG";
		}
		tv4.setText(encodetype);
		TextView tv3 = (TextView)m_vProfileUI.findViewById(R.id.resolution_2);
		index = info.indexOf("vprofileres2=");
		encodetype = null;
		if (index != -1) {
			String choose = info.substring(index);
			int snd = choose.indexOf((char)13);

			encodetype = choose.substring("vprofileres2=".length(), snd);
		}
		tv3.setText(encodetype);
		
		TextView tv2 = (TextView)m_vProfileUI.findViewById(R.id.format_3);
		index = info.indexOf("vprofile3=");
		encodetype = null;
		if (index != -1) {
			String choose = info.substring(index);
			int snd = choose.indexOf((char)13);

			encodetype = choose.substring("vprofile3=".length(), snd);
		}
		if (encodetype != null && encodetype.compareTo("MJPEG") == 0){
			encodetype = "JPEG";
		}
		tv2.setText(encodetype);
		TextView tv1 = (TextView)m_vProfileUI.findViewById(R.id.resolution_3);
		index = info.indexOf("vprofileres3=");
		encodetype = null;
		if (index != -1) {
			String choose = info.substring(index);
			int snd = choose.indexOf((char)13);
			encodetype = choose.substring("vprofileres3=".length(), snd);
		}
		tv1.setText(encodetype);
		
		TextView tv0 = (TextView)m_vProfileUI.findViewById(R.id.format_4);
		index = info.indexOf("vprofile4=");
		encodetype = null;
		if (index != -1) {
			String choose = info.substring(index);
			int snd = choose.indexOf((char)13);
			encodetype = choose.substring("vprofile4=".length(), snd);
		}
		if (encodetype != null && encodetype.compareTo("MJPEG") == 0){
			encodetype = "JPEG";
		}
		tv0.setText(encodetype);
		
		TextView tvm1 = (TextView)m_vProfileUI.findViewById(R.id.resolution_4);
		index = info.indexOf("vprofileres4=");
		encodetype = null;
		if (index != -1) {
			String choose = info.substring(index);
			int snd = choose.indexOf((char)13);	
			encodetype = choose.substring("vprofileres4=".length(), snd);
		}		
		tvm1.setText(encodetype);
		
		
		myAlertDialog.setView(m_vProfileUI);	
		// Kept in the AlertDialog field so SetProfile can dismiss it; after show, the width is set
		// to MATCH_PARENT while the dialog's own height is kept.
		AlertDialog = myAlertDialog.create();
		AlertDialog.show();
		WindowManager.LayoutParams lp = AlertDialog.getWindow().getAttributes();
		AlertDialog.getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				lp.height);
		InitProfileCtrls();
	}
	/**
	 * Index i holds the views of profile i + 1.
	 */
	ImageView []m_profileButton = new ImageView[4];
	LinearLayout []m_profilell = new LinearLayout[4];
	/**
	 * The active profile's row gets no click listener, the highlighted image and blue text, so it
	 * cannot be picked again; every other row sends clicks to this activity's onClick.
	 */
	private void InitProfileCtrls() {

		m_profileButton[0] = (ImageView)m_vProfileUI.findViewById( R.id.IDC_BTN_PROFILE_1);
		m_profilell[0] = (LinearLayout)m_vProfileUI.findViewById(R.id.IDC_LL_PROFILEBG_1);
		if (G.g_nProfileID == 1) {
			m_profilell[0].setOnClickListener(null); //Disable 
			m_profileButton[0].setImageResource(R.drawable.multi_config01_f);
			TextView tv6 = (TextView)m_vProfileUI.findViewById( R.id.format_1);
			tv6.setTextColor(Color.BLUE);
			TextView tv5 = (TextView)m_vProfileUI.findViewById( R.id.resolution_1);
			tv5.setTextColor(Color.BLUE);
		} else {
			m_profilell[0].setOnClickListener(this);
			m_profileButton[0].setImageResource(R.drawable.multi_config01_n);
		}
		
		m_profileButton[1] = (ImageView)m_vProfileUI.findViewById( R.id.IDC_BTN_PROFILE_2);
		m_profilell[1] = (LinearLayout)m_vProfileUI.findViewById(R.id.IDC_LL_PROFILEBG_2);
		if (G.g_nProfileID == 2) {
			m_profilell[1].setOnClickListener(null); //Disable 
			m_profileButton[1].setImageResource(R.drawable.multi_config02_f);
			TextView tv6 = (TextView)m_vProfileUI.findViewById( R.id.format_2);
			tv6.setTextColor(Color.BLUE);
			TextView tv5 = (TextView)m_vProfileUI.findViewById( R.id.resolution_2);
			tv5.setTextColor(Color.BLUE);
		} else {
			m_profilell[1].setOnClickListener(this);
			m_profileButton[1].setImageResource(R.drawable.multi_config02_n);
		}
		
		m_profileButton[2] = (ImageView)m_vProfileUI.findViewById( R.id.IDC_BTN_PROFILE_3);
		m_profilell[2] = (LinearLayout)m_vProfileUI.findViewById(R.id.IDC_LL_PROFILEBG_3);
		if (G.g_nProfileID == 3) {
			m_profilell[2].setOnClickListener(null); //Disable 
			m_profileButton[2].setImageResource(R.drawable.multi_config03_f);
			TextView tv6 = (TextView)m_vProfileUI.findViewById( R.id.format_3);
			tv6.setTextColor(Color.BLUE);
			TextView tv5 = (TextView)m_vProfileUI.findViewById( R.id.resolution_3);
			tv5.setTextColor(Color.BLUE);
		} else {
			m_profilell[2].setOnClickListener(this);
			m_profileButton[2].setImageResource(R.drawable.multi_config03_n);
		}
		
		m_profileButton[3] = (ImageView)m_vProfileUI.findViewById( R.id.IDC_BTN_PROFILE_4);
		m_profilell[3] = (LinearLayout)m_vProfileUI.findViewById(R.id.IDC_LL_PROFILEBG_4);
		if (G.g_nProfileID == 4) {
			m_profilell[3].setOnClickListener(null); //Disable 
			m_profileButton[3].setImageResource(R.drawable.multi_config04_f);
			TextView tv6 = (TextView)m_vProfileUI.findViewById( R.id.format_4);
			tv6.setTextColor(Color.BLUE);
			TextView tv5 = (TextView)m_vProfileUI.findViewById( R.id.resolution_4);
			tv5.setTextColor(Color.BLUE);
		} else {
			m_profilell[3].setOnClickListener(this);
			m_profileButton[3].setImageResource(R.drawable.multi_config04_n);
		}
		
	}
	/**
	 * Cleared by SetProfile and CancelProfilemode; onProfileClick reads it to choose between open
	 * and close.
	 */
	boolean m_bIsProfilemode = false;
	
	//PT
	
	class Navigation {
		boolean enableNavi = false;
		
		
		/**
		 * Any message resets the controller image to its neutral picture and clears inPT; it runs
		 * on the thread that built Navigation, the main thread when Init creates it.
		 */
		Handler imageHandle = new Handler() {
			public void handleMessage(Message msg) {
				Bitmap myBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.pt_controller_n);
				map.setImageBitmap(myBitmap);
				inPT = false;

			}
		};
		
		// restores the controller image after a PT move
		Runnable revertImage=new Runnable() { 
			// Waits 500 ms for HRP_NIPCA cameras and 1000 ms for others, blocking only its own
			// thread, then posts the reset.
			public void run() {
				if(m_SelectedCamera.m_nHRP == G.HRP_NIPCA){
					SystemClock.sleep(500);
		        }else{
		        	SystemClock.sleep(1000);
		        }
				imageHandle.sendEmptyMessage(0);
			}
		};
		
		
		
		/**
		 * Set when a direction is sent and cleared by imageHandle, so taps during the wait are
		 * dropped; e.g. two taps 300 ms apart on an HRP_NIPCA camera send one PTAction.
		 */
		boolean inPT = false;
		/**
		 * Each area id pairs a highlighted image with a PTCtrl.DIR, with area1005 sending
		 * DIR.NONE; every accepted tap starts its own revertImage thread.
		 */
		PTMap.OnImageMapClickedHandler handle = new PTMap.OnImageMapClickedHandler() {
	        public void onImageMapClicked(int id) {        	
	            Bitmap myBitmap;
	            if (!inPT) {
		            switch(id) {
		            case R.id.area1001:
		            	myBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.top_left_f);
		            	
		            	m_CamCtrl.PTAction(PTCtrl.DIR.LEFT_UP);
						
		            	map.setImageBitmap(myBitmap);
		            	Misc.log(5, "top_left_f");
		            	
						inPT = true;
						new Thread(revertImage).start();
		            	break;
		            case R.id.area1002:
		            	myBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.top_f);
		            	map.setImageBitmap(myBitmap);
		            	
		            	m_CamCtrl.PTAction(PTCtrl.DIR.UP);
						Misc.log(5, "top_f");
						inPT = true;
						new Thread(revertImage).start();
		            	break;
		            case R.id.area1003:
		            	myBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.top_right_f);
		            	map.setImageBitmap(myBitmap);
		            	m_CamCtrl.PTAction(PTCtrl.DIR.RIGHT_UP);
		            	Misc.log(5, "top_right_f");
		            	inPT = true;
						new Thread(revertImage).start();
		            	break;
		            case R.id.area1004:
		            	myBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.left_f);
		            	map.setImageBitmap(myBitmap);
		            	m_CamCtrl.PTAction(PTCtrl.DIR.LEFT);
		            	Misc.log(5, "left_f");
		            	inPT = true;
						new Thread(revertImage).start();
		            	break;
		            case R.id.area1005:
		            	myBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.home_f);
		            	map.setImageBitmap(myBitmap);
		            	m_CamCtrl.PTAction(PTCtrl.DIR.NONE);
		            	Misc.log(5, "home_f");
		            	inPT = true;
						new Thread(revertImage).start();
		            	break;
		            case R.id.area1006:
		            	myBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.right_f);
		            	map.setImageBitmap(myBitmap);
		            	m_CamCtrl.PTAction(PTCtrl.DIR.RIGHT);
		            	Misc.log(5, "right_f");
		            	inPT = true;
						new Thread(revertImage).start();
		            	break;
		            case R.id.area1007:
		            	myBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.down_left_f);
		            	map.setImageBitmap(myBitmap);
		            	m_CamCtrl.PTAction(PTCtrl.DIR.LEFT_DOWN);
						Misc.log(5, "down_left_f");
						inPT = true;
						new Thread(revertImage).start();
		            	break;
		            case R.id.area1008:
		            	myBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.down_f);
		            	map.setImageBitmap(myBitmap);
		            	m_CamCtrl.PTAction(PTCtrl.DIR.DOWN);
						Misc.log(5, "down_f");
						inPT = true;
						new Thread(revertImage).start();
						break;
		            case R.id.area1009:
		            	myBitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.down_right_f);
		            	map.setImageBitmap(myBitmap);
		            	m_CamCtrl.PTAction(PTCtrl.DIR.RIGHT_DOWN);
		            	Misc.log(5, "down_right_f");
		            	inPT = true;
						new Thread(revertImage).start();
		            	break;
		            }
	            }
	            
	        }
	    };
		/**
		 * Found in the activity layout when Navigation is built; SetAllItemEnable and
		 * SetAllItemDisable attach or detach handle, so a disabled map ignores taps.
		 */
		PTMap map = (PTMap)findViewById(R.id.cameraNavi);
		
		/**
		 * Also posts to imageHandle, so the neutral image returns and inPT clears even while a
		 * move is pending.
		 */
		public void SetAllItemDisable() {
			map.removeOnImageMapClickedHandler(handle);
			map.setAlpha(102);
			imageHandle.sendEmptyMessage(0);
		}
		public void SetAllItemEnable() {
			map.addOnImageMapClickedHandler(handle);
			map.setAlpha(255);
			
			imageHandle.sendEmptyMessage(0);

		}		
	}
	
	
	/**
	 * True for one second after a preset or patrol press; presetListener drops presses while it is
	 * set.
	 */
	boolean m_bOnPreset = false;
	/**
	 * Holds the ten preset buttons and the patrol button m_ibPS_99, looked up again each time the
	 * panel opens.
	 */
	class PresetpointButtons {
		public Button m_ibPS_1 = null;
		public Button m_ibPS_2 = null;
		public Button m_ibPS_3 = null;
		public Button m_ibPS_4 = null;
		public Button m_ibPS_5 = null;
		public Button m_ibPS_6 = null;
		public Button m_ibPS_7 = null;
		public Button m_ibPS_8 = null;
		public Button m_ibPS_9 = null;
		public Button m_ibPS_10 = null;
		public Button m_ibPS_99 = null;
	}
	
	/**
	 * A long press toggles the preset panel only when the controller reports presets ready;
	 * returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (m_CamCtrl != null && m_CamCtrl.PresetAlready()) {
			if (!isPresetMode) {
				OpenPresetPanel();
			} else {
				ClosePresetPanel();
			}
		}
		return false;
	}
	/**
	 * Set when the panel opens and cleared by the dialog's onDismiss.
	 */
	boolean isPresetMode = false;
	Dialog presetDialog = null;
	/**
	 * Tapping anywhere the dialog's own views do not handle closes it. onDismiss clears presetDialog
	 * and isPresetMode, so the next long press opens a fresh panel.
	 */
	void OpenPresetPanel() {
		presetDialog = new Dialog(this,
				R.style.TransparentDialog) {
			public boolean onTouchEvent(MotionEvent event) {
				dismiss();
				return false;
			}
		};
		presetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
			@Override
			public void onDismiss(DialogInterface arg0) {
				Misc.log(1, "dismiss");
				presetDialog = null;
				isPresetMode = false;
			}
		});
		presetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		presetDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);	
				
		presetDialog.setContentView(R.layout.presetlayout);
		// The patrol row is hidden for three-series cameras, checked by CameraInfo for HRP_NIPCA
		// cameras and by MsgData.pfi.ModelName for others; otherwise the patrol button is wired to
		// presetListener.
		if (m_SelectedCamera.m_nHRP == G.HRP_NIPCA) {
			if (CameraInfo.IsThreeSeries(m_SelectedCamera)) {
				presetDialog.findViewById(R.id.IDC_LL_PATROL).setVisibility(View.GONE);	
			} else {
				m_psp.m_ibPS_99 = (Button)presetDialog.findViewById(R.id.IDC_BTN_PATROL);
				m_psp.m_ibPS_99.setOnClickListener(presetListener);
			}
		} else {	
			if (CameraInfo.IsThreeSeries(MsgData.pfi.ModelName)) {
				presetDialog.findViewById(R.id.IDC_LL_PATROL).setVisibility(View.GONE);
			} else {
				m_psp.m_ibPS_99 = (Button)presetDialog.findViewById(R.id.IDC_BTN_PATROL);
				m_psp.m_ibPS_99.setOnClickListener(presetListener);
			}
		}
		
		// Preset lookup runs off the main thread: HRP_NIPCA cameras query presets first, then
		// buttons are wired from GetPresetList, the dialog is shown on the UI thread, and a notice
		// follows when no preset is set.
		new Thread() {
			public void run() {
				
				if (m_SelectedCamera.m_nHRP == G.HRP_NIPCA) {
					m_CamCtrl.QueryPreset();
				}
				InitPresetpointCtrls();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						presetDialog.show();
						
					}
				});
				if (allPresetNull) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
									
							AlertDialog.Builder  MyAlertDialog =new AlertDialog.Builder (LiveViewActivity.this);
							MyAlertDialog.setMessage(R.string.PRESET_NOT_CONFIGURED);
				            MyAlertDialog.setPositiveButton(R.string.IDS_CUSTM_LAYOUT_OK,
				            										null);
				            MyAlertDialog.create().show();
							
						}
					});
				}
			}
		}.start();
		
		// Set at once, before the background thread shows the dialog, so a second long press in
		// between goes to ClosePresetPanel.
		isPresetMode = true;
	}
	/**
	 * Does nothing when no panel exists; dismissing fires onDismiss, which clears presetDialog and
	 * isPresetMode.
	 */
	void ClosePresetPanel() {
		if (presetDialog != null)
			presetDialog.dismiss();
	}
	
	private PresetpointButtons m_psp = new PresetpointButtons();
	/**
	 * Recomputed by InitPresetpointCtrls before the background thread reads it to decide on the
	 * notice.
	 */
	boolean allPresetNull = true;
	/**
	 * Preset buttons map to PTPreset 1–10 and the patrol button to PTPatrol; changeStatus gets the
	 * same number, with 99 for patrol.
	 */
	View.OnClickListener presetListener = new View.OnClickListener() {
		public void onClick(View v) { 
			if (!m_bOnPreset) {
				switch(v.getId()) {
					case R.id.IDC_BTN_PRESET_1:
						m_CamCtrl.PTPreset(1);
						changeStatus(1);
						break;
					case R.id.IDC_BTN_PRESET_2:
						m_CamCtrl.PTPreset(2);
						changeStatus(2);
						break;
					case R.id.IDC_BTN_PRESET_3:
						m_CamCtrl.PTPreset(3);
						changeStatus(3);
						break;
					case R.id.IDC_BTN_PRESET_4:
						m_CamCtrl.PTPreset(4);
						changeStatus(4);
						break;
					case R.id.IDC_BTN_PRESET_5: 
						m_CamCtrl.PTPreset(5);
						changeStatus(5);
						break;
					case R.id.IDC_BTN_PRESET_6:
						m_CamCtrl.PTPreset(6);
						changeStatus(6);
						break;
					case R.id.IDC_BTN_PRESET_7:
						m_CamCtrl.PTPreset(7);
						changeStatus(7);
						break;
					case R.id.IDC_BTN_PRESET_8:
						m_CamCtrl.PTPreset(8);
						changeStatus(8);
						break;
					case R.id.IDC_BTN_PRESET_9:
						m_CamCtrl.PTPreset(9);
						changeStatus(9);
						break;
					case R.id.IDC_BTN_PRESET_10:
						m_CamCtrl.PTPreset(10);
						changeStatus(10);
						break;
					case R.id.IDC_BTN_PATROL:
						m_CamCtrl.PTPatrol();
						changeStatus(99);
						break;
					}
			}
		}
	};
	
	/**
	 * Slot i of GetPresetList is preset i + 1, and the array needs at least ten slots. A null slot
	 * dims its row to alpha 102 and removes the listener; any non-null slot clears allPresetNull,
	 * which starts true on each call. E.g. with only slot 2 set, preset 3 is the only active
	 * button and no notice appears.
	 */
	private void InitPresetpointCtrls() {
		allPresetNull = true;
		LinearLayout bg1 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_1);
		m_psp.m_ibPS_1 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_1);
		
		PTCtrl.PtProfile m_ptprofile[] = m_CamCtrl.GetPresetList();
		if (m_ptprofile[0] == null) {
			bg1.getBackground().setAlpha(102);
			m_psp.m_ibPS_1.setOnClickListener(null);
		} else {
			bg1.getBackground().setAlpha(255);
			m_psp.m_ibPS_1.setOnClickListener(presetListener);
			allPresetNull = false;
		}
		
		LinearLayout bg2 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_2);
		m_psp.m_ibPS_2 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_2);
		if (m_ptprofile[1] == null) {
			bg2.getBackground().setAlpha(102);
			m_psp.m_ibPS_2.setOnClickListener(null);
		} else {
			bg2.getBackground().setAlpha(255);
			m_psp.m_ibPS_2.setOnClickListener(presetListener);
			allPresetNull = false;
		}
		
		LinearLayout bg3 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_3);
		m_psp.m_ibPS_3 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_3);
		if (m_ptprofile[2] == null) {
			bg3.getBackground().setAlpha(102);
			m_psp.m_ibPS_3.setOnClickListener(null);
		} else {
			bg3.getBackground().setAlpha(255);
			m_psp.m_ibPS_3.setOnClickListener(presetListener);	
			allPresetNull = false;
		}
		
		LinearLayout bg4 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_4);
		m_psp.m_ibPS_4 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_4);
		if (m_ptprofile[3] == null) { 
			bg4.getBackground().setAlpha(102);
			m_psp.m_ibPS_4.setOnClickListener(null);
		} else {
			bg4.getBackground().setAlpha(255);
			m_psp.m_ibPS_4.setOnClickListener(presetListener);
			allPresetNull = false;
		}
		
		LinearLayout bg5 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_5);
		m_psp.m_ibPS_5 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_5);
		if (m_ptprofile[4] == null) {
			bg5.getBackground().setAlpha(102);
			m_psp.m_ibPS_5.setOnClickListener(null);
		} else {
			bg5.getBackground().setAlpha(255);
			m_psp.m_ibPS_5.setOnClickListener(presetListener);
			allPresetNull = false;
		}
		
		LinearLayout bg6 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_6);
		m_psp.m_ibPS_6 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_6);
		if (m_ptprofile[5] == null) {
			bg6.getBackground().setAlpha(102);
			m_psp.m_ibPS_6.setOnClickListener(null);
		} else {
			bg6.getBackground().setAlpha(255);
			m_psp.m_ibPS_6.setOnClickListener(presetListener);
			allPresetNull = false;
		}
		
		LinearLayout bg7 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_7);
		m_psp.m_ibPS_7 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_7);
		if (m_ptprofile[6] == null) {
			bg7.getBackground().setAlpha(102);
			m_psp.m_ibPS_7.setOnClickListener(null);
		} else {
			bg7.getBackground().setAlpha(255);
			m_psp.m_ibPS_7.setOnClickListener(presetListener);
			allPresetNull = false;
		}
		
		LinearLayout bg8 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_8);
		m_psp.m_ibPS_8 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_8);
		if (m_ptprofile[7] == null) {
			bg8.getBackground().setAlpha(102);
			m_psp.m_ibPS_8.setOnClickListener(null);
		} else {
			bg8.getBackground().setAlpha(255);
			m_psp.m_ibPS_8.setOnClickListener(presetListener);
			allPresetNull = false;
		}
		
		LinearLayout bg9 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_9);
		m_psp.m_ibPS_9 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_9);
		if (m_ptprofile[8] == null) {
			bg9.getBackground().setAlpha(102);
			m_psp.m_ibPS_9.setOnClickListener(null);
		} else {
			bg9.getBackground().setAlpha(255);
			m_psp.m_ibPS_9.setOnClickListener(presetListener);
			allPresetNull = false;
		}
		
		LinearLayout bg10 = (LinearLayout)presetDialog.findViewById( R.id.IDC_LL_PRESETBG_10);
		m_psp.m_ibPS_10 = (Button)presetDialog.findViewById( R.id.IDC_BTN_PRESET_10);
		if (m_ptprofile[9] == null) {
			bg10.getBackground().setAlpha(102);
			m_psp.m_ibPS_10.setOnClickListener(null);
		} else {
			bg10.getBackground().setAlpha(255);
			m_psp.m_ibPS_10.setOnClickListener(presetListener);
			allPresetNull = false;
			
		}
	}

	/**
	 * Sets m_bOnPreset, shows the pressed background on the button's parent, and after a
	 * one-second sleep on a new thread restores the normal background on the UI thread and clears
	 * the flag.
	 */
	void changeStatus(int presetNo) {
		m_bOnPreset = true;
		switch(presetNo) {
		case 1:
			// The parent layout carries the highlight; the reference is final so the delayed
			// runnable can reach it.
			final LinearLayout bg = (LinearLayout)m_psp.m_ibPS_1.getParent();
			bg.setBackgroundResource(R.drawable.preset_01_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg.setBackgroundResource(R.drawable.preset_01_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();		
			break;
		case 2: 
			final LinearLayout bg2 = (LinearLayout)m_psp.m_ibPS_2.getParent();
			bg2.setBackgroundResource(R.drawable.preset_02_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg2.setBackgroundResource(R.drawable.preset_02_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();	
			break;
		case 3:
			final LinearLayout bg3 = (LinearLayout)m_psp.m_ibPS_3.getParent();
			bg3.setBackgroundResource(R.drawable.preset_03_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg3.setBackgroundResource(R.drawable.preset_03_n);
						}
					});
					
					m_bOnPreset = false;
				}
			}.start();	
			break;
		case 4:
			final LinearLayout bg4 = (LinearLayout)m_psp.m_ibPS_4.getParent();
			bg4.setBackgroundResource(R.drawable.preset_04_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg4.setBackgroundResource(R.drawable.preset_04_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();	
			break;
		case 5: 
			final LinearLayout bg5 = (LinearLayout)m_psp.m_ibPS_5.getParent();
			bg5.setBackgroundResource(R.drawable.preset_05_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg5.setBackgroundResource(R.drawable.preset_05_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();	
			break;
		case 6:
			final LinearLayout bg6 = (LinearLayout)m_psp.m_ibPS_6.getParent();
			bg6.setBackgroundResource(R.drawable.preset_06_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg6.setBackgroundResource(R.drawable.preset_06_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();	
			break;
		case 7:
			final LinearLayout bg7 = (LinearLayout)m_psp.m_ibPS_7.getParent();
			bg7.setBackgroundResource(R.drawable.preset_07_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg7.setBackgroundResource(R.drawable.preset_07_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();	
			break;
		case 8:
			final LinearLayout bg8 = (LinearLayout)m_psp.m_ibPS_8.getParent();
			bg8.setBackgroundResource(R.drawable.preset_08_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg8.setBackgroundResource(R.drawable.preset_08_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();	
			break;
		case 9:
			final LinearLayout bg9 = (LinearLayout)m_psp.m_ibPS_9.getParent();
			bg9.setBackgroundResource(R.drawable.preset_09_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg9.setBackgroundResource(R.drawable.preset_09_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();	
			break;
		case 10:
			final LinearLayout bg10 = (LinearLayout)m_psp.m_ibPS_10.getParent();
			bg10.setBackgroundResource(R.drawable.preset_10_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg10.setBackgroundResource(R.drawable.preset_10_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();	
			break;
		// 99 is the patrol button, whose highlight uses the patrol images.
		case 99:
			final LinearLayout bg99 = (LinearLayout)m_psp.m_ibPS_99.getParent();
			bg99.setBackgroundResource(R.drawable.patrol_f);
			new Thread() {
				public void run() {
					SystemClock.sleep(1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg99.setBackgroundResource(R.drawable.patrol_n);
						}
					});
					m_bOnPreset = false;
				}
			}.start();	
			break;
		}	
	}
	
}
