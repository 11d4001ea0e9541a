/*
 * Holds resource identifiers in static fields, grouped into nested classes named after Android
 * resource kinds: strings, view ids, layouts, XML, drawables, a style and styleable attributes.
 * Every field is a mutable static rather than a final constant. Each starts at the Java default,
 * which is 0, or null for the array and the Class, and code reads whatever value has been assigned
 * by the time it runs.
 */
package utility.data;

public class Resource 
{	
	/**
	 * A Class reference that stays null until it is assigned, so it must be set before anything
	 * dereferences it.
	 */
	public static Class liveViewclass = null;
	
	/**
	 * These ints are not final, so Java does not inline them where they are used; every read
	 * fetches the current value, and an assignment made at run time reaches all readers.
	 */
	public static class string
	{
		/**
		 * A read before assignment yields 0, which is never a valid Android resource id.
		 */
		public static int IDS_ERROR_MESSAGE_N04_MINUTES;
		public static int IDS_ERROR_MESSAGE_N04_SECONDS;
		public static int IDS_ERROR_MESSAGE_N04_MINUTES_SECONDS;
		public static int IDS_ERROR_MESSAGE_N04_FULLRELAY;
		public static int IDS_PASSWORD_CONFIRMERROR;
		public static int LNLSESSION_STREAMBYE_AFU;
		public static int LNLSESSION_STREAMBYE_RELAY_DURATION_TIMEOUT;
		public static int LNLSESSION_STREAMSUCCESS_RELAY;
		
		public static int IDS_CHANGEPWD_INVALIDPWD;
		public static int IDS_CHANGEPWD_INVALIDMAC;
		public static int IDS_CHANGEPWD_SAMEPWD;
		public static int IDS_CHANGEPWD_PWDLENGTH;
		public static int IDS_CHANGEPWD_INFO_EMPTY;
		
		public static int IDS_CUSTM_READONLYSDCARD;
		
		public static int IDS_CUSTM_YOUDONTHAVESDCARD;
		public static int IDS_CUSTM_SNAPSHOTTO;
		
		public static int IDS_AFU_CONFIRM;	
		public static int IDS_AFU_USER_ERROR;
		public static int IDS_AFU_LOADING;
		public static int IDS_AFU_DIALOG;
		public static int IDS_AFU_STILL_UPGRADE;
		public static int IDS_AFU_TITLE;
		public static int IDS_AFU_GOTOCAMERALIST;
		public static int IDS_AFU_BUTTONNAME;
		
		public static int LNLSESSION_STREAMBYE_CONFIG_RESTART;
		public static int LNLSESSION_AUDIOTALK_BUSY;
		public static int LNLSESSION_SETADMIN_FAIL_MAC_INCORRECT;
		public static int LNL_ERROR_DEV_UNSUPPORT;
		public static int LNLSESSION_AFU_CANCELFAIL_ALREADYUPG;
		
		public static int IDS_NCS_AFU_USER_CANCEL;
		public static int IDS_NCS_AFU_DOWNLOAD_FAIL ;
		public static int IDS_NCS_AFU_SUCCESS;
		
		public static int IDS_NOTIFICATION_FIRMWAREUPGRADE;
		public static int IDS_NOTIFICATION_SERVERMAINTAIN;
		
		public static int WIRELESS_CONFIG_SETTING_YES;
		public static int WIRELESS_CONFIG_SETTING_NO;
	
		public static int liveview_privacy_mode;
		
		public static int Error01;
		public static int Error02;
		public static int Error03;
		public static int Error04;
		public static int Error05;
		public static int Error06;
		public static int Error07;
		public static int Error08;
		
		public static int app_name;
		public static int changepwd_title;
		
		public static int SOUND_MESSAGE;
		public static int MOTION_MESSAGE;
		public static int TEMP_TOO_HOT_MESSAGE;
		public static int TEMP_TOO_COLD_MESSAGE;
		
		public static int MUSIC_PLAYBACK_ALL;
		public static int MUSIC_PLAYBACK_SHUFFLE;
		public static int MUSIC_PLAYBACK_STOP;
	}
	
	public static class id
	{
		public static int Button_Cancel;		
		public static int LL_MAC_LAYOUT;
		public static int ID_LL_BTN_OK;
		public static int ID_LL_BTN_CANCEL;
		public static int ID_EV_EXISTINGPWD;
		public static int ID_EV_NEWPWD;
		public static int ID_EV_CONFIRMPWD;
		public static int ID_EV_MAC;
		public static int ID_NEW_USERNAME;
		public static int ID_EV_NAME;
		
		public static int cb_skip;
		
		public static int notify_content;
		public static int notify_web;
		
		public static int button1;
		public static int button2;
		
		public static int LinearLayoutMusicPlaybackSDcard;
		public static int LinearLayoutMusicPlaybackSystem;
		public static int textMusicPlaybackSDcard;
		public static int textMusicPlaybackSystem;
		public static int radioSD;
		public static int radioSys;
		public static int MUSIC_LIST;
		public static int REPEAT;
		public static int SHUFFLE;
		public static int CTV_REPEAT;
	}
	
	public static class layout
	{
		public static int list_item;
		public static int progress;
		public static int changepassword;
		public static int notify;
		public static int music_playback;
	}
	
	public static class xml
	{
		public static int maps;
	}
	
	public static class drawable
	{
		public static int ic_launcher;
		public static int tab;
		public static int tab_d;
		public static int tab_f;
	}
	
	public static class style
	{
		public static int TransparentDialog;
	}
	
	public static class styleable
	{
		/**
		 * Null until assigned, so indexing it before then throws NullPointerException.
		 */
		public static int[] ImageMap;
		public static int ImageMap_map;	
	}
}
