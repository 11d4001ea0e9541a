/*
 * Holds the program's shared constants and process-wide state as static members, so any class can
 * read message codes, UI event codes, buffer sizes, request and result codes without an instance.
 * The constants fall into groups whose values are distinct only within their own group: CDP_JNI
 * and HRP_NIPCA are both 1, and REQUESTCODE_CAMERALIST_ADDCAMERA and
 * REQUESTCODE_LANFINDER_WIRELESS_SETTING are both 1. The Device12, INCSDecoder and INCSFinder
 * objects are built once when G is first loaded, and every caller shares them along with flags and
 * indices that any code may read or overwrite.
 */
package utility.misc;

import android.view.WindowManager;

import com.weldevo.SDK.INCSDecoder;
import com.weldevo.SDK.INCSFinder;
import com.weldevo.dv12.Device12;

public class G {
	public static final String CATLOGFILTERNAME="TRENDnet CloudView";
	/**
	 * The JNI_MESSAGE codes count down from 9999, far above the UI_ codes 1 to 23, so a value from
	 * one set never equals one from the other.
	 */
	public static final int JNI_MESSAGE_HAS_AUDIO=9999;
	public static final int JNI_MESSAGE_HAS_PT=9998;
	public static final int JNI_MESSAGE_NO_PT=9997;
	public static final int JNI_MESSAGE_ENABLE_SNAPSHOT=9996;
	public static final int CDP_JNI=1;
	public static final int CDP_NIPCA=2;
	public static final int CDP_LANDAP=5;
	/**
	 * HRP_JNI and HRP_NIPCA take the values of CDP_NIPCA and CDP_JNI the other way round (2 and
	 * 1), so a CDP_ code cannot stand in for the HRP_ code of the same name.
	 */
	public static final int HRP_JNI=2;
	public static final int HRP_NIPCA=1;
	public static final int HRP_N02=5;
	public static final int HRP_C01=6;
	public static final int HRP_N01=7;
	public static final int DISPLAY_MODE_PORTRAIT=1;
	public static final int DISPLAY_MODE_LANDSCAPE=2;
	public static final int UI_SCREENSHOT_OPEN=1;
	public static final int UI_SCREENSHOT_CLOSE=2;
	public static final int UI_RECORDING_OPEN=3;
	public static final int UI_RECORDING_CLOSE=4;
	public static final int UI_TALK_OPEN=5;
	public static final int UI_TALK_CLOSE=6;
	public static final int UI_LISTEN_OPEN=7;
	public static final int UI_LISTEN_CLOSE=8;
	public static final int UI_PT_OPEN=9;
	public static final int UI_PT_CLOSE=10;
	public static final int UI_UNHIDEPROGRESS=11;
	public static final int UI_HIDEPROGRESS=12;
	public static final int UI_TALK_ACTIVE=13;
	public static final int UI_TALK_INACTIVE=14;
	public static final int UI_DISABLE_ALLBUTTON=15;
	public static final int UI_CONFIG_ACTIVE=16;
	public static final int UI_CONFIG_INACTIVE=17;
	public static final int UI_MULTI_PROFILE_OPEN=18;
	public static final int UI_MULTI_PROFILE_CLOSE=19;
	public static final int UI_MUSIC_PLAYBACK_OPEN=20;
	public static final int UI_MUSIC_PLAYBACK_CLOSE=21;
	public static final int UI_MUSIC_PLAYBACK_ACTIVE=22;
	public static final int UI_MUSIC_PLAYBACK_INACTIVE=23;
	public static final int HRP_CAMERA_ABORT=3;
	/**
	 * The order of these values does not follow the connection sequence: disconnected is 1,
	 * connected 2, connecting 3.
	 */
	public static final int LIVEVIEWSTATUS_CONNECTED=2;
	public static final int LIVEVIEWSTATUS_DISCONNECTED=1;
	public static final int LIVEVIEWSTATUS_CONNECTING=3;
	
	/**
	 * 1024*1000 gives 1,024,000, not 1,048,576; the next line gives 640*480 = 307,200.
	 */
	public static final int DATABUFFERSIZE=1024*1000;
	public static final int IMAGEBUFFERSIZE=640*480;
	
	public static final int TEMPSIZE=8192;
	
	/**
	 * With a limit of 0, a retry count checked against it allows no retries.
	 */
	public static final int RETRY_LIMIT=0;
	public static final int TALK_OPEN_SUCCESS=0;
	public static final int TALK_OPEN_FAILURE=1;
	
	/* Settings */
	public static final int OPC_INIT_WL_SITESURVEY=177;
	public static final int OPC_NETWORK_ASSOCIATED_STATUS=178;
	public static final int OPC_COMMIT_SETTINGS=192;
	
	/* Layout type */
	public static final int LAYOUT_NORMAL=1;
	public static final int LAYOUT_EDIT=2;
	public static final int LAYOUT_REMOVE=3;
	
	/* Request code */
	public static final int REQUESTCODE_CAMERALIST_ADDCAMERA=1;
	public static final int REQUESTCODE_CAMERALIST_EDITCAMERA=2;
	public static final int REQUESTCODE_CAMERALIST_SEARCHCAMERA=3;
	public static final int REQUESTCODE_LANFINDER_WIRELESS_SETTING = 1;
	
	/* Extra */
	public static final String ACTIVITYEXTRA_REQUESTCODE="requestcode";
	public static final String ACTIVITYEXTRA_SELECTEDCAMERA="selectedcamera";
	
	/* Activity result */
	public static final int RESULTCODE_WIRELESS_SETTING_RESCAN=998;
	public static final int RESULTCODE_WIRELESS_SETTING_SET_ANOTHER=997;
	public static final int RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW=999;
	
	/*Finder*/
	public static final int FINDER_NOTSELECTED=0;
	public static final int FINDER_SELECTED=1;
	public static final int FINDER_INTHECAMERALIST=2;
	
	/* Sipserver value */
	public static String notificationURL =null;
	public static String sipServer=null;
	
	/* Interface */
	public static final int REQUESTCODE_PICKPICTURE=3;
	/* Global object */
	public static Device12 device12 = new Device12();
	public static INCSDecoder m_decoder = new INCSDecoder();
	public static WindowManager g_windowManager;
	public static INCSFinder g_finder = new INCSFinder();
	/**
	 * Starts at -1, a value no list position takes.
	 */
	public static int g_nSelectedCameraIndex = -1;
	public static int g_nProfileID=2;
	public static boolean bJNIRunning = false;
	public static boolean g_bChangeProfile=false;
	public static boolean g_bStatusChange=false;
	public static boolean g_bSpeaker=false;
	public static boolean g_bMic=false;
	/**
	 * Stays 0 until a finder handle is stored here.
	 */
	public static long g_lFinderHandle=0;
	

}
