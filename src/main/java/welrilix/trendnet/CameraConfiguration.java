/*
 * Reads and writes a network camera's settings on a tabbed screen. The profile tab covers codec,
 * resolution, frame rate, rate control and bit rate or quality. The audio tab covers mic and
 * speaker enable and volume. An access-point tab appears only for models whose name contains
 * "742". Option lists come from the camera's stream-info text as "key=value" lines ended by '\r';
 * current values are fetched per section. HRP_NIPCA cameras are queried over HTTP by HttpRequester
 * on a new thread; others get a CGI command through G.device12 with the reply routed via
 * MsgData.configHandler. Each reply lands on a Handler that fills the views, while change flags
 * drive the save button.
 */
package welrilix.trendnet;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldevo.dv12.MsgData;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

import utility.ctrl.HttpRequester;
import utility.misc.G;
import utility.misc.Misc;
import utility.text.Base64;

/**
 * Serves as the item-selected listener for the profile and bit-rate spinners, the click listener
 * for the back and save buttons, and the tab-change listener, so each of those callbacks first
 * works out which view or tab fired.
 */
public class CameraConfiguration extends Activity implements OnItemSelectedListener, OnClickListener,  TabHost.OnTabChangeListener
{
	/**
	 * Holds tabs tagged "tab_1", "tab_2" and optionally "tab_4"; onClick and onTabChanged pick the
	 * section by testing whether the current tag contains "1", "2" or "4".
	 */
	private TabHost tabHost;
	/**
	 * Camera chosen by G.g_nSelectedCameraIndex; it supplies protocol, IP, credentials, the
	 * stream-info text the option lists are parsed from, and m_strProfileInfo, where the non-HTTP
	 * path leaves the text of each reply.
	 */
	CameraInfo m_CamInfo = null;
	
	Spinner profileSpin = null;
	Spinner encodeTypeSpin = null;
	Spinner resolutionSpin = null;
	Spinner fpsSpin = null;
	Spinner encodemethodSpin = null;
	Spinner bpsSpin = null;
	
	/**
	 * One unsaved-change flag per tab (profile, audio, AP); listeners set them, onTabChanged reads
	 * the current tab's flag to brighten or dim the save button, and the audio and AP saves only
	 * run when their flag is set.
	 */
	boolean hasChange = false;
	boolean hasChangeAudio = false;
	boolean hasChangeAPSetting = false;
	/**
	 * Set as soon as a profile save request is sent, whatever its outcome; the back button then
	 * finishes with RESULT_OK instead of RESULT_CANCELED.
	 */
	boolean hasSaved = false;
	/**
	 * One-shot flag armed by the profile reply handler before it replaces the bit-rate adapter, so
	 * the next bit-rate selection event in onItemSelected is not counted as a user change.
	 */
	boolean hasSetBps = false;
	
	/**
	 * Becomes true only at the end of Init; GetProfileInfo polls it so a profile load never runs
	 * before all six spinners exist.
	 */
	boolean m_bInit = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because Android rejects requestWindowFeature once
		// content has been added to the window.
		SetFullScreen();
		
		this.setContentView(R.layout.camera_configuration);
		
		tabHost = (TabHost)findViewById(R.id.TabHost01);
		tabHost.setup();
		// Each tab's content is a layout inside the single content view, so the tabs only switch
		// which block is shown.
		tabHost.addTab(tabHost.newTabSpec("tab_1").setContent(R.id.LinearLayout1).setIndicator(GetIndicator(1)));
		tabHost.addTab(tabHost.newTabSpec("tab_2").setContent(R.id.LinearLayout2).setIndicator(GetIndicator(2)));
		
		// Decides whether the AP tab is added: HRP_NIPCA cameras report the model through
		// GetModelInfo("model"), other cameras through MsgData.pfi.ModelName, and a name
		// containing "742" enables the tab.
		boolean flag = false;
		m_CamInfo = CameraInfo.List.get(G.g_nSelectedCameraIndex);
		if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
		{
			if(m_CamInfo.GetModelInfo("model").contains("742"))
				flag = true;
		}else{
			if(MsgData.pfi.ModelName.contains("742"))
				flag = true;
		}
		
		// Without the AP tab its layout would still occupy the frame, so it is hidden instead.
		if(flag)
			tabHost.addTab(tabHost.newTabSpec("tab_4").setContent(R.id.LinearLayout01).setIndicator(GetIndicator(4)));
		else
			findViewById(R.id.LinearLayout01).setVisibility(View.INVISIBLE);
			
		tabHost.setCurrentTab(0);
		// Only the first two indicators get WRAP_CONTENT height; the AP indicator, when present,
		// keeps its layout height.
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
		// Attached after the first tab is made current, so the profile tab is set up by Init below
		// rather than by onTabChanged.
		tabHost.setOnTabChangedListener(this);
		
		// The save button starts dimmed and is brightened by the first user change.
		DisableSaveButton();
		
		Init();
		
	}
	
	
	
	/**
	 * Drops the title bar, makes the window fullscreen and keeps the screen on while this screen
	 * is shown.
	 */
	private void SetFullScreen() 
	{
       requestWindowFeature(Window.FEATURE_NO_TITLE);  
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	 /**
	  * bps holds raw bit-rate values from "vbitrates" in reversed order and quality holds raw
	  * values from "qualities"; the bit-rate spinner shows derived labels, and SaveProfile sends
	  * bps[position] or quality[position], so label order must match these arrays.
	  */
	 String[] bps;
     String[] quality;


	 // banned combinations: rows separated by ':', columns by '|', '-' matches any value
	 String [][] vban;
	 /**
	  * Takes everything after "vban=" in the stream info to the end of the string and splits it
	  * into rows on ':' and columns on '|'. Per Check_vban the columns are profile number,
	  * rate-control mode, resolution, frame-rate range "s,l", codec and bit-rate label. Example:
	  * "2|-|1280x720|20,30|-|-" becomes one row of six cells.
	  */
	 void Set_vban()
	 {
		 int index = m_CamInfo.m_strStreamInfo.indexOf("vban=");
		 String vbanlist = m_CamInfo.m_strStreamInfo.substring(index + ("vban=".length()));
		 String [] rowData = vbanlist.split(":");
		 
		 vban = new String[rowData.length][];
		 for(int i = 0 ; i < rowData.length ; i++)
		 {
			 vban[i] = rowData[i].split("\\|");
		 }
	 }
	 
	 /**
	  * Returns true when the value, placed in column index, completes a banned row: some row's
	  * cell in that column matches the value, and every other non-'-' cell matches what the
	  * corresponding spinner now shows. Example: row ["2","-","1280x720","20,30","-","-"], index
	  * 3, value "25": 25 lies in 20..30, so the row is checked; if profile 2 and 1280x720 are
	  * selected the result is true.
	  */
	 boolean Check_vban(int index , String value)
	 {
		// A list with no ':' yields a single row, and that case always reports no ban.
		if(vban.length == 1)
			return false;
		
		for(int i = 0 ; i < vban.length ; i++)
		{
			// 可以范围跳转比较
			boolean flag_fitten = false;
			// For the frame-rate column a row can match by range as well as by exact text; both
			// bounds are inclusive.
			if(index == 3)
			{
				if(vban[i][3].compareTo("-") != 0)
				{
					String [] range = vban[i][3].split(",");
					int s = Integer.parseInt(range[0]);
					int l = Integer.parseInt(range[1]);
					int now = Integer.parseInt(value);
					if(now <= l && now >= s)
						flag_fitten = true;
				}
			}
					
			// Text equality is tested for every column, including the frame-rate column when its
			// cell is a single number.
			if(vban[i][index].compareTo(value) == 0 ||  flag_fitten)
			{
				boolean flag = true;
				//这一行有这个数了， 那么全部都要满足条件
				// 开始检查有没有这个数
				for(int j = 0; j < vban[i].length ; j++)
				{
					// minus we don't need
					if(vban[i][j].trim().compareTo("-") != 0)
					{
						// The tested column is skipped because the candidate value already matched
						// it, while its spinner may still show the old value.
						if(j == index)
							continue;
						
						switch(j)
						{
						case 0:
							// The profile cell is 1-based, while the spinner position is 0-based,
							// hence the +1.
							if(profileSpin.getSelectedItemPosition()+1 != Integer.parseInt(vban[i][j]))
								flag = false;
							break;
						case 1:
							if(!encodemethodSpin.getSelectedItem().toString().equalsIgnoreCase(vban[i][j]))
								flag = false;
							break;
						case 2:
							if(!resolutionSpin.getSelectedItem().toString().equalsIgnoreCase(vban[i][j]))
								flag = false;
							break;
						// The other cells compare text case-insensitively; only the frame-rate
						// cell is parsed as an inclusive "s,l" range against the selected frame
						// rate.
						case 3:
							String[] range = vban[i][j].split(",");
							int s = Integer.parseInt(range[0]);
							int l = Integer.parseInt(range[1]);
							int now = Integer.parseInt(fpsSpin.getSelectedItem().toString());
							
							if(!(now <= l && now >= s))
								flag = false;
							break;
						case 4:
							if(!encodeTypeSpin.getSelectedItem().toString().equalsIgnoreCase(vban[i][j]))
								flag = false;
							break;
						case 5:
							if(!bpsSpin.getSelectedItem().toString().equalsIgnoreCase(vban[i][j]))
								flag = false;
							break;
							
						}
						
					}
				}
				
				// The first row that matches in every constrained column decides; later rows are
				// not examined.
				if(flag)
				{
					Misc.log(1, "yes "+value+" have vban");
					return true;
				}
			}
		}
		 
		return false;
	 }
	 
	 
	 
	/**
	 * Builds the profile tab. It creates the shared progress dialog, the profile spinner, then the
	 * codec, resolution, frame-rate and rate-control spinners. Lists come from "codeclistN",
	 * "resolutionlistN", "frameratelistN" (N = G.g_nProfileID) and "qualitymodes". Each list runs
	 * from one character past the key (skipping '=') to the first '\r' after it and is split on
	 * commas. It ends by setting m_bInit.
	 */
	void Init()
	{
		Set_vban();
		TextView tv = (TextView) findViewById(R.id.configuration_title);
		tv.setText(R.string.CONFIGURATION_PROFILE_TITLE);
		
		ImageButton ibtn = (ImageButton) findViewById(R.id.menuBack);
		ibtn.setOnClickListener(this);
		ImageButton ibtn1 = (ImageButton) findViewById(R.id.saveWirelessSetting);
		ibtn1.setOnClickListener(this);
		
		// Progress dialog shared by every request on this screen; each reply handler hides it and
		// onClick's back path dismisses it.
		mDialog = new Dialog(this, R.style.TransparentDialog);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		mDialog.setContentView(R.layout.progress);
		mDialog.setCanceledOnTouchOutside(false);
		
		String info = m_CamInfo.m_strStreamInfo;
		
		// profilespin
		profileSpin = (Spinner) findViewById(R.id.profile_spin);
		// onItemSelected recognises these exact labels by text and loads the matching profile, so
		// renaming them breaks profile loading.
		String [] profile = {"Profile 1", "Profile 2", "Profile 3", "Profile 4"};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item, profile);    
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	profileSpin.setAdapter(adapter);   
    	
        profileSpin.setOnItemSelectedListener(this);  
        
        // Selects the camera's current profile (1-based ID to 0-based position); with the listener
        // attached this leads to onItemSelected and a profile load.
        profileSpin.setSelection(G.g_nProfileID - 1, true);
        
        
        Misc.log(1, "set profile");
        
        // Example: "codeclist1=H.264,MJPEG\r" yields ["H.264","MJPEG"].
        int index = info.indexOf("codeclist"+G.g_nProfileID);
        String subinfo = info.substring(index);
        
        String[] encodetype = null;
        if(index != -1)
        	encodetype = subinfo.substring(("codeclist"+G.g_nProfileID).length()+ 1, subinfo.indexOf('\r')).split(",");
        
        
    	// Any codec name containing "JPEG" is shown as plain "JPEG"; SaveProfile turns "JPEG" back
    	// into "MJPEG" and the reply handler applies the same folding before matching.
    	for(int i = 0 ; i < encodetype.length;i++)
    	{
    		if(encodetype[i].contains("JPEG"))
    			encodetype[i] = "JPEG";
    	}
        //encodetypeSpin
        encodeTypeSpin = (Spinner) findViewById(R.id.encodetype_spin);
		// The empty anonymous subclass behaves exactly like a plain ArrayAdapter.
		ArrayAdapter<String> encodeType_adapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item, encodetype)
		
		{
			
		};    
		encodeType_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encodeTypeSpin.setAdapter(encodeType_adapter);   
    	
		encodeTypeSpin.setOnItemSelectedListener(encodeTypeListener);  
		
		Misc.log(1, "set encodetype");
		
		index = info.indexOf("resolutionlist"+G.g_nProfileID);
        subinfo = info.substring(index);
        
        
        String[] resolution = null;
        if(index != -1)
        	resolution = subinfo.substring(("resolutionlist"+G.g_nProfileID).length()+ 1, subinfo.indexOf('\r')).split(",");
        
        
    	resolutionSpin = (Spinner) findViewById(R.id.resolution_spin);
		ArrayAdapter<String> resolution_adapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item, resolution);    
    	resolution_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	resolutionSpin.setAdapter(resolution_adapter);   
    	
    	resolutionSpin.setOnItemSelectedListener(resolutionListener);
    	
    	
    	index = info.indexOf("frameratelist"+G.g_nProfileID);
        subinfo = info.substring(index);
        String[] fps = null;
        if(index != -1)
        	fps = subinfo.substring(("frameratelist"+G.g_nProfileID).length()+ 1, subinfo.indexOf('\r')).split(",");
        
        
        
    	fpsSpin = (Spinner) findViewById(R.id.fps_spin);
    	
    	
    	// Reverses the frame-rate list in place by swapping ends; example ["5","10","15","30"]
    	// becomes ["30","15","10","5"], and with an odd length the middle item stays put.
    	for(int i = 0 ; i < fps.length / 2; i++)
    	{
    		String temp = fps[i];
    		fps[i] = fps[fps.length- i -1] ;
    		fps[fps.length- i - 1] = temp;
    	}
    	
		// Hides banned frame rates in the dropdown while keeping positions aligned with the fps
		// array.
		ArrayAdapter<String> fps_adapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item, fps)
		{
			@Override
			public View getDropDownView(int position, View convertView,
			ViewGroup parent) 
			{ 
				
					View item;
					// 如果这个fps有关于vban
					if(Check_vban(3,getItem(position)))
					{
						TextView tv = new TextView(getContext());
						tv.setHeight(0);
						tv.setVisibility(View.GONE);
						item = tv;
					}else
						item = super.getDropDownView(position, null, parent);
					 

				// Runs for every row, hidden or not.
				parent.setVerticalScrollBarEnabled(false);

				return item;
			}
			
			
			
		};    	
		
    	
		fps_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fpsSpin.setAdapter(fps_adapter);
    	
		fpsSpin.setOnItemSelectedListener(fpsListener);  
		
		Misc.log(1, "set fps");
    	
		// Unlike the other lists, "qualitymodes" has no profile suffix, so every profile shares
		// one rate-control list.
		index = info.indexOf("qualitymodes");
        subinfo = info.substring(index);
        String[] encodemethod = null;
        if(index != -1)
        	encodemethod= subinfo.substring("qualitymodes".length()+ 1, subinfo.indexOf('\r')).split(",");
        
    	
    	// Fixquality ---- > Quality
    	for(int i = 0 ; i < encodemethod.length; i++)
    	{
    		// The camera's "Fixquality" is shown as "Quality"; SaveProfile sends
    		// qualitymode=Fixquality whenever the selection is not CBR, and the reply handler
    		// applies the same renaming.
    		if(encodemethod[i].equals("Fixquality"))
    			encodemethod[i] = "Quality";
    	}
    	
    	encodemethodSpin = (Spinner) findViewById(R.id.encodemethod_spin);
		ArrayAdapter<String> encodemethod_adapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item, encodemethod);    

		encodemethod_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encodemethodSpin.setAdapter(encodemethod_adapter);   
    	
		encodemethodSpin.setOnItemSelectedListener(encodemethodListener);
    	
		Misc.log(1, "set qualitymodes");
		
		// The bit-rate spinner gets no adapter here; one is set once the rate-control mode is
		// known, by encodemethodListener or by the profile reply handler.
		bpsSpin = (Spinner) findViewById(R.id.bps_spin);
		bpsSpin.setOnItemSelectedListener(this);
		Misc.log(1, "set bps");
		
		// Setting this last releases any GetProfileInfo call that is polling on a worker thread.
		m_bInit = true;
	}
	
	
	
	/**
	 * Inflates a tab indicator: 1 gives Profile, 2 Audio, 3 Notification, 4 AP Setting; any other
	 * value leaves the inflated title and icon unchanged. Weight 1 shares the tab bar width
	 * evenly.
	 */
	View GetIndicator(int i)
	{
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,  tabHost.getTabWidget(), false);
		if(i == 1)
		{
			TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
			tv.setText("Profile");
			ImageView iv = (ImageView) tabIndicator.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.tab_profile_configuration_selector);
		}else if(i == 2)
		{
			TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
			tv.setText("Audio");
			ImageView iv = (ImageView) tabIndicator.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.tab_audio_configuration_selector);
		}else if(i == 3)
		{
			TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
			tv.setText("Notification");
			ImageView iv = (ImageView) tabIndicator.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.tab_notification_selector);
		}else if(i == 4){
			TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
			tv.setText("AP Setting");
			ImageView iv = (ImageView) tabIndicator.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.tab_apsetting_selector);
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		tabIndicator.setLayoutParams(params);
		return tabIndicator;
	}
	
	/**
	 * The pending HTTP profile request; while non-null, GetProfileInfo, GetMicInfo and
	 * GetSpeakerInfo return at once, and the profile reply handler clears it. The non-HTTP path
	 * never sets it.
	 */
	HttpRequester hr = null;
	/**
	 * Starts loading one profile's current values; the reply is processed by handle, which also
	 * restores the spinner listeners.
	 */
	void GetProfileInfo(final int profileId) 
	{
		if(hr != null)
		{
			return;
		}
		
		// If Init has not finished, a new thread checks m_bInit every 100 ms and then calls this
		// method again from that thread.
		if(!m_bInit ){
			 // wait on a worker thread until Init() has finished
			 new Thread(){    
			        public void run() {     
			            while(!m_bInit)
			            {
			            	SystemClock.sleep(100);
			            }
			            GetProfileInfo(profileId);
			        }
			 }.start(); 
			return;
		}
		// get profile info
		SetAllSpinListen(false);
		
		String strRequest;
		
		if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
		{
			// The profile ID is appended by concatenation; only protocol and IP go through the
			// format.
			strRequest = String.format ("%s://%s/config/video.cgi?profileid="+profileId, m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP);
			hr = new HttpRequester(strRequest, handle);

			// Both timeout values are 20000 ms, the same as every other request on this screen.
			hr.SetTimeout(20000, 20000);
			// Sends HTTP Basic credentials ("user:password" in Base64) as a header and also hands
			// them to the requester through SetAuthData.
			hr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
			hr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
			// The requester runs on its own thread and reports to handle when done.
			new Thread(hr).start();
		}else
		{
			strRequest  = "/config/video.cgi?profileid="+profileId;
			// Non-HTTP command format: a "lnl_CGI_Request:" line, then "GET path", then a blank
			// line, all with CRLF endings.
			String szCmd = "lnl_CGI_Request:\r\nGET " + strRequest + "\r\n\r\n";
		    
		    // MsgData.configHandler is a single slot that routes the next config reply; it must be
		    // set before the request, and a later request overwrites it.
		    MsgData.configHandler = handle;
		    G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle,szCmd);
		}
	}
	
	/**
	 * Handles both the profile spinner and the bit-rate spinner, told apart by the selected text.
	 * A "Profile N" label shows the dialog, records N and loads it; any other text is a bit-rate
	 * or quality choice.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position,long id) 
	{
		String strSelected = (String)adapter.getAdapter().getItem(position);
		Misc.log(1, "%s selected", strSelected);
		// Cleared for every selection; only a bit-rate choice not swallowed by hasSetBps sets it
		// again.
		hasChange = false;
		if(strSelected.contains("Profile 1"))
		{
			mDialog.show();
			m_nNowSelectedProfile = 1;
			// get profile 1 information and show it on the view
			GetProfileInfo(1);
			
		}else if(strSelected.contains("Profile 2"))
		{
			mDialog.show();
			m_nNowSelectedProfile = 2;
			GetProfileInfo(2);
		}else if(strSelected.contains("Profile 3"))
		{
			mDialog.show();
			m_nNowSelectedProfile = 3;
			GetProfileInfo(3);
		}else if(strSelected.contains("Profile 4"))
		{
			mDialog.show();
			m_nNowSelectedProfile = 4;
			GetProfileInfo(4);
		}else{
			// filter the bps event
			if (hasSetBps) {
				// Consumes the single selection event caused by the reply handler's bit-rate
				// reload.
				hasSetBps = false;
			} else {
				hasChange = true;
				EnableSaveButton();
				Misc.log(1, "%s changed", strSelected);
			}
		}
		
	}
	 Dialog mDialog = null;
	 /**
	  * The profile the view currently shows, 1 to 4 (0 before the first selection); used to parse
	  * lists in the reply handler and as profileid when saving.
	  */
	 int m_nNowSelectedProfile = 0;
	 /**
	  * true reattaches exactly the listeners Init assigned; false clears all six, so this must
	  * only run after Init has created every spinner.
	  */
	 void SetAllSpinListen(boolean flag)
	 {
		if(flag)
		{
			profileSpin.setOnItemSelectedListener(this);
			encodeTypeSpin.setOnItemSelectedListener(encodeTypeListener);
			resolutionSpin.setOnItemSelectedListener(resolutionListener);
			fpsSpin.setOnItemSelectedListener(fpsListener);
			encodemethodSpin.setOnItemSelectedListener(encodemethodListener);
			bpsSpin.setOnItemSelectedListener(this);
			
		}else{
			profileSpin.setOnItemSelectedListener(null);
			encodeTypeSpin.setOnItemSelectedListener(null);
			resolutionSpin.setOnItemSelectedListener(null);
			fpsSpin.setOnItemSelectedListener(null);
			encodemethodSpin.setOnItemSelectedListener(null);
			bpsSpin.setOnItemSelectedListener(null);
		}
	}
	/**
	 * One-shot flag armed by the profile reply handler only when its selection moves to a
	 * different position; because this adapter is not replaced, selecting the same position fires
	 * no event, and an armed flag would instead swallow the user's next change.
	 */
	boolean hasSetEncodemethod = false;
	/**
	 * On a real user change, marks the profile as changed and rebuilds the bit-rate spinner for
	 * the chosen mode: bit rates for CBR, five quality levels for Quality.
	 */
	AdapterView.OnItemSelectedListener encodemethodListener = new OnItemSelectedListener()
    {
    	public void onItemSelected(AdapterView<?> adapter, View view, int position,long id) 
    	{
    		// filter the event of the loaded profile
    		if (hasSetEncodemethod) {
    			hasSetEncodemethod = false;
    			return;
    		}
    		String strSelected = (String)adapter.getAdapter().getItem(position);
    		Misc.log(1, "%s is selected",strSelected);
    		hasChange = true;
			EnableSaveButton();
    		Misc.log(1, "%s changed", strSelected);
    		
    		// Example: "vbitrates=256,512,1024,2048\r" is reversed to ["2048","1024","512","256"]
    		// and labelled "2.0 Mbps", "1.0 Mbps", "512 Kbps", "256 Kbps".
    		if(strSelected.contains("CBR"))
    		{
    			
    			//enable bps adapter
    			
    			String streamInfo = m_CamInfo.m_strStreamInfo;
    			int index = streamInfo.indexOf("vbitrates");
    			String subStreamInfo = streamInfo.substring(index);
    			
    			if(index != -1)
    	        	bps = subStreamInfo.substring("vbitrates".length()+ 1, subStreamInfo.indexOf('\r')).split(",");
    			// Reversal keeps bps in the same order as the labels, since SaveProfile sends
    			// bps[position].
    			for(int i = 0 ; i < bps.length/2; i++)
    			{
    				String temp = bps[i];
    				bps[i] = bps[bps.length - i -1];
    				bps[bps.length - i - 1] = temp;
    			}
    			String[] bps_t = new String[bps.length];
    			for(int i = 0 ; i < bps.length ; i++)
    			{
    				// Values of 1024 or more are divided by 1024 as a double, so 1536 becomes "1.5
    				// Mbps"; smaller values keep their number with " Kbps".
    				if(Integer.parseInt(bps[i]) >= 1024)
    					bps_t[i] = (Integer.parseInt(bps[i])*1.0/1024)+" Mbps";
    				else
    					bps_t[i] = bps[i]+" Kbps";
    			}
    			
    			bpsSpin = (Spinner) findViewById(R.id.bps_spin);
    			ArrayAdapter<String> bpsadapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item,bps_t);
    			bpsadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			// Replacing the adapter resets the selection, and the bit-rate listener set
    			// earlier stays attached.
    			bpsSpin.setAdapter(bpsadapter);
    			
    		}else if(strSelected.contains("Quality"))
    		{
    			
    			//enable quality adapter
    			String streamInfo = m_CamInfo.m_strStreamInfo;
    			
    			// The quality array keeps the camera's order and is matched to the five fixed
    			// labels by position, so label i sends quality[i].
    			int index = streamInfo.indexOf("qualities");
    			String subStreamInfo = streamInfo.substring(index);
    			
    			if(index != -1)
    				quality = subStreamInfo.substring("qualities".length()+ 1, subStreamInfo.indexOf('\r')).split(",");
    			
    			bpsSpin = (Spinner) findViewById(R.id.bps_spin);
    			// The labels are fixed and assume the camera's "qualities" list has five entries
    			// in the same order.
    			String[] bps_t = {"Low","Fair","Standard","Good","Excellent"};
    			ArrayAdapter<String> bpsadapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item,bps_t);
    			bpsadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			bpsSpin.setAdapter(bpsadapter);
    			
    		}
    		
    	}

		// Only logs.
		public void onNothingSelected(AdapterView<?> arg0) {
			Misc.log(1, "nothing selected ? ??? ");
		}
    };
    
    boolean hasSetEncodeType = false;
    /**
     * On a real user change, marks the profile as changed; choosing JPEG forces the rate-control
     * spinner to "Quality" and disables it, while any other codec re-enables it.
     */
    AdapterView.OnItemSelectedListener encodeTypeListener = new OnItemSelectedListener()
    {

		public void onItemSelected(AdapterView<?> adapter, View view,
				int position, long id) 
			{
			Misc.log(1, "EncodeType selected");
			// One-shot flag armed by the reply handler, which replaces this spinner's adapter
			// before selecting.
			if (hasSetEncodeType) {
				hasSetEncodeType = false;
				return;
			}
			hasChange = true;
			EnableSaveButton();
			
			//if codec is jpeg, set the rate control unability
			String strSelected = (String)adapter.getAdapter().getItem(position);
			if(strSelected.equals("JPEG"))
			{
				// There is no break, so if "Quality" appears more than once the last one is
				// selected; the resulting event reaches encodemethodListener, which rebuilds the
				// bit-rate list.
				for(int i = 0; i < encodemethodSpin.getCount(); i++)
				{
					if(encodemethodSpin.getItemAtPosition(i).toString().equals("Quality"))
					{
						encodemethodSpin.setSelection(i, true);
						
					}
				}
				// Disabled after the selection so the user cannot switch JPEG away from
				// quality-based rate control.
				encodemethodSpin.setEnabled(false);
			}else{
				encodemethodSpin.setEnabled(true);
			}
			Misc.log(1, "%s changed", strSelected);
		}

		public void onNothingSelected(AdapterView<?> arg0) {
			
		}

    };
    boolean hasSetResolution = false;
    /**
     * On a real user change, marks the profile as changed; if the new resolution completes a
     * banned row with the current selections, it moves the frame-rate spinner to the first entry
     * not hidden in the dropdown.
     */
    AdapterView.OnItemSelectedListener resolutionListener = new OnItemSelectedListener() 
    {
		
		public void onItemSelected(AdapterView<?> adapter, View view, int position,
				long id) 
			{
			// One-shot flag armed by the reply handler when it selects the loaded resolution.
			if (hasSetResolution) {
				hasSetResolution = false;
				return;
			}
			if (Check_vban(2, (String) adapter.getAdapter().getItem(position))) 
			{
				// Each position's dropdown view is built afresh, which reruns the ban check for
				// that frame rate. Example: list ["30","25","15"] with 30 and 25 banned selects
				// position 2 ("15"); if every entry is hidden, the frame rate stays as it was.
				for (int i = 0; i < fpsSpin.getAdapter().getCount(); i++) {
					View dropDownView = fpsSpin.getAdapter().getDropDownView(i, null,
							fpsSpin);
					if (dropDownView.getVisibility() == View.GONE) {
						continue;
					}
					fpsSpin.setSelection(i, true);
					Misc.log(1, "select the other");
					break;
				}
			}
			hasChange = true;
			EnableSaveButton();
			String strSelected = (String)adapter.getAdapter().getItem(position);
			
			Misc.log(1, "%s changed", strSelected);
			
		}

		public void onNothingSelected(AdapterView<?> arg0) 
		{
			
		}
    };
    /**
     * Only records the change and brightens save, unless the reply handler armed hasSetFps for its
     * own selection.
     */
    boolean hasSetFps = false;
    AdapterView.OnItemSelectedListener fpsListener = new OnItemSelectedListener() 
    {
		
		public void onItemSelected(AdapterView<?> adapter, View view, int position,
				long id) 
			{
			if (hasSetFps) {
				hasSetFps = false;
				return;
			}
			hasChange = true;
			String strSelected = (String)adapter.getAdapter().getItem(position);
			EnableSaveButton();
			Misc.log(1, "%s changed", strSelected);
		}

		public void onNothingSelected(AdapterView<?> arg0) 
		{
			
		}
    };
    

	/**
	 * Processes a profile reply on the main thread. HTTP bodies come from hr, other replies from
	 * m_strProfileInfo. It rebuilds the codec and resolution adapters for m_nNowSelectedProfile
	 * and selects the reply's values for codec, resolution, framerate and qualitymode. It then
	 * rebuilds the bit-rate spinner and selects the bitrate or quality. Each value runs from one
	 * character past its key to the next '\r'.
	 */
	Handler handle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try{

				SystemClock.sleep(2000);
				// Releases the shared reply slot so later non-HTTP replies are not delivered here.
				MsgData.configHandler = null;
				String str ;
				// have get profile info;
				if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
				{
					HttpEntity entity = hr.GetResultedEntity();
		    		str = EntityUtils.toString(entity);
					
				}else{
					str = m_CamInfo.m_strProfileInfo;
				} 
				Misc.log(1, "%s",str);
				
				// set encode type and its adapter

				
				String streamInfo = m_CamInfo.m_strStreamInfo;
				
				int index = streamInfo.indexOf("codeclist"+m_nNowSelectedProfile);
				String subStreamInfo = streamInfo.substring(index);
				String[] encodetypes = null;
				if(index != -1)
					encodetypes = subStreamInfo.substring(("codeclist"+G.g_nProfileID).length()+ 1, subStreamInfo.indexOf('\r')).split(",");
				
				for(int i = 0 ; i < encodetypes.length;i++)
		    	{
		    		if(encodetypes[i].contains("JPEG"))
		    			encodetypes[i] = "JPEG";
		    	}
				
				ArrayAdapter<String> encodetype_adapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item,encodetypes);
				encodetype_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				encodeTypeSpin.setAdapter(encodetype_adapter);
				
				// Example: "codec=MJPEG\r\n..." yields "MJPEG", which is then folded to "JPEG" to
				// match the list.
				index = str.indexOf("codec");
				subStreamInfo = str.substring(index);
				String encodetype = subStreamInfo.substring("codec".length()+1,subStreamInfo.indexOf('\r') );
				// the codec list shows any JPEG codec as "JPEG"
				if(encodetype.contains("JPEG"))
					encodetype = "JPEG";
				
				// hasSetEncodeType is armed only when a matching entry is found, so a missing
				// codec leaves no stale flag.
				for(int i = 0 ;  i < encodeTypeSpin.getCount() ; i++)
				{
					if(encodeTypeSpin.getItemAtPosition(i).toString().equals(encodetype))
					{
						// the adapter is new, so its selection event comes even for the same position
						hasSetEncodeType = true;
						encodeTypeSpin.setSelection(i,true);
						Misc.log(1, "encodeTypeSpin select "+i);
						break;
					}
				}
				
				// Mirrors encodeTypeListener: a JPEG stream locks the rate-control spinner.
				if(encodetype.contains("JPEG"))
		    	{
					encodemethodSpin.setEnabled(false);
					
				}else{
					encodemethodSpin.setEnabled(true);
				}
				// set resolution and its adapter
				
				
				streamInfo = m_CamInfo.m_strStreamInfo;
				
				index = streamInfo.indexOf("resolutionlist"+m_nNowSelectedProfile);
				subStreamInfo = streamInfo.substring(index);
				String[] resolution = null;
				if(index != -1)
					resolution = subStreamInfo.substring(("resolutionlist" + G.g_nProfileID).length() + 1, subStreamInfo.indexOf('\r')).split(",");
				
				ArrayAdapter<String> resolution_adapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item,resolution);
				resolution_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				resolutionSpin.setAdapter(resolution_adapter);
				
				
				
				// The resolution adapter is replaced as well, so its selection event is expected
				// even for the same position and the flag is armed before selecting.
				index = str.indexOf("resolution");
				subStreamInfo = str.substring(index);
				String resolutionType = subStreamInfo.substring("resolution".length()+1,subStreamInfo.indexOf('\r') );
				
				for(int i = 0 ;  i < resolutionSpin.getCount() ; i++)
				{
					if(resolutionSpin.getItemAtPosition(i).toString().equals(resolutionType))
					{
						hasSetResolution = true;
						resolutionSpin.setSelection(i,true);
						Misc.log(1, "resolutionSpin select "+i);
						break;
					}
				}
				
				// set fps
				index = str.indexOf("framerate");
				subStreamInfo = str.substring(index);
			
				String frameratetype = subStreamInfo.substring("framerate".length()+1,subStreamInfo.indexOf('\r') );
				
				// The frame-rate adapter is kept from Init, so only the selection changes and the
				// flag is armed only when the position moves.
				for(int i = 0 ;  i < fpsSpin.getCount() ; i++)
				{
					if(fpsSpin.getItemAtPosition(i).toString().equals(frameratetype))
					{
						// The listeners are reattached at the end of this handler, and these flags
						// let them ignore the selection events caused by this load.
						if(fpsSpin.getSelectedItemPosition() != i)
							hasSetFps= true;
						fpsSpin.setSelection(i,true);
						Misc.log(1, "fpsSpin select "+i);
						break;
					}
				}
				
				
				// set quality mode 
				index = str.indexOf("qualitymode");
				subStreamInfo = str.substring(index);
				String encodemethodtype = subStreamInfo.substring("qualitymode".length()+1,subStreamInfo.indexOf('\r') );
				
				// The camera's "Fixquality" is renamed to match the "Quality" label shown in the
				// spinner.
				if(encodemethodtype.equals("Fixquality"))
				{
					encodemethodtype = "Quality";
				}
				for(int i = 0 ;  i < encodemethodSpin.getCount() ; i++)
				{
					if(encodemethodSpin.getItemAtPosition(i).toString().equals(encodemethodtype))
					{
						if(encodemethodSpin.getSelectedItemPosition() != i)
							hasSetEncodemethod = true;
						encodemethodSpin.setSelection(i,true);
						Misc.log(1, "encodemethodSpin select "+i);
						break;
					}
				}
				
				// Armed unconditionally because the bit-rate adapter is always replaced below,
				// which always produces a selection event.
				hasSetBps = true;
				
				// Same list building as the CBR branch of encodemethodListener, followed by
				// re-registering this activity as the bit-rate listener.
				if (encodemethodtype.contains("CBR")) {

					streamInfo = m_CamInfo.m_strStreamInfo;
					index = streamInfo.indexOf("vbitrates");
					subStreamInfo = streamInfo.substring(index);

					if (index != -1)
						bps = subStreamInfo.substring(
								"vbitrates".length() + 1,
								subStreamInfo.indexOf('\r')).split(",");
					for (int i = 0; i < bps.length / 2; i++) {
						String temp = bps[i];
						bps[i] = bps[bps.length - i - 1];
						bps[bps.length - i - 1] = temp;
					}

					String[] bps_t = new String[bps.length];
					for (int i = 0; i < bps.length; i++) {
						if (Integer.parseInt(bps[i]) >= 1024)
							bps_t[i] = (Integer.parseInt(bps[i]) * 1.0 / 1024)
									+ " Mbps";
						else
							bps_t[i] = bps[i] + " Kbps";
					}
					bpsSpin = (Spinner) findViewById(R.id.bps_spin);
					ArrayAdapter<String> bpsadapter = new ArrayAdapter<String>(
							CameraConfiguration.this,
							android.R.layout.simple_spinner_item, bps_t);
					bpsadapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					bpsSpin.setAdapter(bpsadapter);
					bpsSpin.setOnItemSelectedListener(CameraConfiguration.this);
				} else {

					// enable quality adapter
					String streamInfo1 = m_CamInfo.m_strStreamInfo;

					int index1 = streamInfo1.indexOf("qualities");
					String subStreamInfo1 = streamInfo1.substring(index1);

					if (index1 != -1)
						quality = subStreamInfo1.substring(
								"qualities".length() + 1,
								subStreamInfo1.indexOf('\r')).split(",");

					bpsSpin = (Spinner) findViewById(R.id.bps_spin);
					String[] bps_t = { "Low", "Fair", "Standard", "Good",
							"Excellent" };
					ArrayAdapter<String> bpsadapter = new ArrayAdapter<String>(
							CameraConfiguration.this,
							android.R.layout.simple_spinner_item, bps_t);
					bpsadapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					bpsSpin.setAdapter(bpsadapter);

					// add listener
					bpsSpin.setOnItemSelectedListener(CameraConfiguration.this);
				}
				
				// Selects the loaded bit rate or quality by position. Example for CBR: bitrate
				// value "1024" against bps ["2048","1024","512","256"] selects position 1 ("1.0
				// Mbps").
				String bpstype = null;
				
				if(encodemethodtype.equals("CBR"))
				{
					index = str.indexOf("bitrate");
					subStreamInfo = str.substring(index);
					bpstype = subStreamInfo.substring(("bitrate").length()+1, subStreamInfo.indexOf('\r'));
					for(int i = 0 ; i < bps.length; i++)
					{
						if(bps[i].equals(bpstype))
						{
							bpsSpin.setSelection(i, true);
							Misc.log(1, "bpsSpin select "+i);
							break;
						}
					}
				}else{
					// The key includes '=' so that "qualitymode" is not matched first, and the
					// value therefore starts at the key's full length with no +1.
					index = str.indexOf("quality=");
					subStreamInfo = str.substring(index);
					bpstype = subStreamInfo.substring(("quality=").length(), subStreamInfo.indexOf('\r'));
					for(int i = 0 ; i < quality.length; i++)
					{
						if(quality[i].equals(bpstype))
						{
							bpsSpin.setSelection(i, true);
							Misc.log(1, "bpsSpin select "+i);
							break;
						}
					}
				}
				
			}catch (ParseException e)
			{
				// Errors are only printed; the cleanup after the try still runs.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// a failed request leaves no entity to read
				e.printStackTrace();
			}
			// This is outside the try block, so hr is cleared, the dialog hidden and the listeners
			// restored even when reading the reply throws, or the request failed.
			hr = null;
			// hide keeps the dialog for reuse by later requests, whereas the back button dismisses
			// it.
			mDialog.hide();
			SetAllSpinListen(true);
		}
	};
		
	/**
	 * Requester for a profile save; saveHandle reads its HTTP status.
	 */
	HttpRequester saveHr = null;
	
	/**
	 * Reports a profile save: HTTP cameras succeed on status 200, others on
	 * MsgData.CONFIGRes.iErrno == 0; either way the dialog is hidden and a toast shown.
	 */
	Handler saveHandle = new Handler()
	{
		public void handleMessage(Message msg)
		{
			MsgData.configHandler = null;
			if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
			{
				if(saveHr.GetHttpResult()==HttpStatus.SC_OK)
				{
					Toast.makeText(CameraConfiguration.this, "Configuration complete", Toast.LENGTH_LONG).show();
					mDialog.hide();
				}else{
					mDialog.hide();
					Toast.makeText(CameraConfiguration.this, "Configuration failed, please try again", Toast.LENGTH_LONG).show();
				}
			}else{
				if(MsgData.CONFIGRes.iErrno == 0)
				{
					Misc.log(1, "the profile respond is %s", m_CamInfo.m_strProfileInfo);
					Toast.makeText(CameraConfiguration.this, "Configuration complete", Toast.LENGTH_LONG).show();
					mDialog.hide();
				}else{
					mDialog.hide();
					Toast.makeText(CameraConfiguration.this, "Configuration failed, please try again", Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * Speaker half of an HTTP audio save. Completion is shown only once both speaker and mic flags
	 * are true, so whichever reply arrives second shows the toast and copies the toggle states
	 * into G; a failure of either hides the dialog at once.
	 */
	Handler saveSpeakerHandle = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
			{
				if(speakerHr.GetHttpResult()==HttpStatus.SC_OK)
				{
					m_nSpeakerGet = true;
					if(m_nMicGet  && m_nSpeakerGet)
					{
						Toast.makeText(CameraConfiguration.this, "Audio Setting complete", Toast.LENGTH_LONG).show();
						mDialog.hide();
						G.g_bStatusChange = true;
						G.g_bSpeaker = ((ToggleButton)findViewById(R.id.speaker_toggle)).isChecked();
						G.g_bMic = ((ToggleButton)findViewById(R.id.mic_toggle)).isChecked();
					}
				}else{
					mDialog.hide();
					Toast.makeText(CameraConfiguration.this, "Audio Setting failed, please try again", Toast.LENGTH_LONG).show();
				}
			}else{
				if(MsgData.CONFIGRes.iErrno == 0)
				{
					Toast.makeText(CameraConfiguration.this, "Audio Setting complete", Toast.LENGTH_LONG).show();
					mDialog.hide();
				}else{
					mDialog.hide();
					Toast.makeText(CameraConfiguration.this, "Audio Setting failed, please try again", Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * Mic half of an HTTP audio save, with the same both-flags rule; it is also the handler for
	 * the single combined non-HTTP audio command, where success copies the toggle states into G
	 * directly.
	 */
	Handler saveMicHandle = new Handler()
	{
		public void handleMessage(Message msg)
		{
			MsgData.configHandler = null;
			if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
			{
				if(micHr.GetHttpResult()==HttpStatus.SC_OK)
				{
					m_nMicGet = true;
					if(m_nMicGet  && m_nSpeakerGet)
					{
						Toast.makeText(CameraConfiguration.this, "Audio Setting complete", Toast.LENGTH_LONG).show();
						mDialog.hide();
						G.g_bStatusChange = true;
						G.g_bSpeaker = ((ToggleButton)findViewById(R.id.speaker_toggle)).isChecked();
						G.g_bMic = ((ToggleButton)findViewById(R.id.mic_toggle)).isChecked();
					}
				}else{
					mDialog.hide();
					Toast.makeText(CameraConfiguration.this, "Audio Setting failed, please try again", Toast.LENGTH_LONG).show();
				}
			}else{
				if(MsgData.CONFIGRes.iErrno == 0)
				{
					Toast.makeText(CameraConfiguration.this, "Audio Setting complete", Toast.LENGTH_LONG).show();
					mDialog.hide();
					G.g_bStatusChange = true;
					G.g_bSpeaker = ((ToggleButton)findViewById(R.id.speaker_toggle)).isChecked();
					G.g_bMic = ((ToggleButton)findViewById(R.id.mic_toggle)).isChecked();
				}else{
					mDialog.hide();
					Toast.makeText(CameraConfiguration.this, "Audio Setting failed, please try again", Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * Requester for an AP save; saveAPHandle reads its HTTP status.
	 */
	HttpRequester apHr = null;
	
	/**
	 * Reports an AP save using the same success tests as the profile save: HTTP 200 or iErrno ==
	 * 0.
	 */
	Handler saveAPHandle = new Handler()
	{
		public void handleMessage(Message msg)
		{
			MsgData.configHandler = null;
			if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
			{
				if(apHr.GetHttpResult()==HttpStatus.SC_OK)
				{
					Toast.makeText(CameraConfiguration.this, "AP Setting complete", Toast.LENGTH_LONG).show();
					mDialog.hide();
				
				}else{
					mDialog.hide();
					Toast.makeText(CameraConfiguration.this, "AP Setting failed, please try again", Toast.LENGTH_LONG).show();
				}
			}else{
				if(MsgData.CONFIGRes.iErrno == 0)
				{
					Toast.makeText(CameraConfiguration.this, "AP Setting complete", Toast.LENGTH_LONG).show();
					mDialog.hide();
				}else{
					mDialog.hide();
					Toast.makeText(CameraConfiguration.this, "AP Setting failed, please try again", Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * Sends the edited profile when hasChange is set and clears the flag. Example: profile 2,
	 * 1280x720, CBR at position 1 of ["2048","1024",...], JPEG, 30 fps gives
	 * "video.cgi?profileid=2&resolution=1280x720&bitrate=1024&codec=MJPEG&qualitymode=CBR&framerate=30".
	 */
	void SaveProfile()
	{
		if(hasChange)
		{
			String strRequest;

			mDialog.show();
			// hasSaved is set before any reply, so the back button returns RESULT_OK even if this
			// save later fails.
			hasSaved = true;
			hasChange = false;
			String codec = encodeTypeSpin.getSelectedItem().toString();
			if(codec.compareTo("JPEG") == 0)
				codec = "MJPEG";
			
			if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
			{
				if(encodemethodSpin.getSelectedItem().toString().contains("CBR"))
				{
					strRequest = String.format ("%s://%s/config/video.cgi?profileid=%s&resolution=%s&bitrate=%s&codec=%s&qualitymode=CBR&framerate=%s", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP,""+m_nNowSelectedProfile,
							resolutionSpin.getSelectedItem().toString(),bps[bpsSpin.getSelectedItemPosition()],codec,fpsSpin.getSelectedItem().toString());
				}else
				{
					strRequest = String.format ("%s://%s/config/video.cgi?profileid=%s&resolution=%s&quality=%s&codec=%s&qualitymode=Fixquality&framerate=%s", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP,""+m_nNowSelectedProfile,
							resolutionSpin.getSelectedItem().toString(),quality[bpsSpin.getSelectedItemPosition()],codec,fpsSpin.getSelectedItem().toString());
				}
				saveHr = new HttpRequester(strRequest, saveHandle);
	
				saveHr.SetTimeout(20000, 20000);
				saveHr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
				saveHr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
				new Thread(saveHr).start();
			}else{
			
				if(encodemethodSpin.getSelectedItem().toString().contains("CBR"))
				{
					strRequest  = String.format ("/config/video.cgi?profileid=%s&resolution=%s&bitrate=%s&codec=%s&qualitymode=CBR&framerate=%s", ""+m_nNowSelectedProfile,
							resolutionSpin.getSelectedItem().toString(),bps[bpsSpin.getSelectedItemPosition()],codec,fpsSpin.getSelectedItem().toString());
				}else
				{
					strRequest = String.format ("/config/video.cgi?profileid=%s&resolution=%s&quality=%s&codec=%s&qualitymode=Fixquality&framerate=%s",""+m_nNowSelectedProfile,
							resolutionSpin.getSelectedItem().toString(),quality[bpsSpin.getSelectedItemPosition()],codec,fpsSpin.getSelectedItem().toString());
				}
				
				// The non-HTTP save uses a "lnl_CGI_Reconnect:" header, and NCSSIPRestart is
				// called before the request, keeping that order.
				String szCmd = "lnl_CGI_Reconnect:\r\nGET " + strRequest + "\r\n\r\n";
			    
			    // The reply slot is set before the device calls so the save result reaches
			    // saveHandle.
			    MsgData.configHandler = saveHandle;
			    
			    G.device12.NCSSIPRestart(m_CamInfo.m_lHandle);
			    
			    G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle,szCmd);
			}
		}
		
	}
	
	
	/**
	 * Sends the AP settings. The toggle maps to "on"/"off", SSID and key are percent-encoded with
	 * Uri.encode, and the auth-mode label maps OPEN to none, WPA/AES to wpa and anything else to
	 * wpa2. The key parameter is left out when security is none.
	 */
	void SaveAPSetting()
	{
		
		mDialog.show();
		String enable;
		if(((ToggleButton)findViewById(R.id.APmodeButton)).isChecked())
			enable = "on";
		else
			enable = "off";
		EditText et = (EditText) findViewById(R.id.APSETTING_SSID);
		String essid = Uri.encode(et.getText().toString()) ;
		et = (EditText) findViewById(R.id.APSETTING_KEY);
		String key = Uri.encode(et.getText().toString()) ;
		
		Spinner spin  = (Spinner) findViewById(R.id.APSETTING_AUTHMODE);
		String security = spin.getSelectedItem().toString();
		
		if(security.compareTo("OPEN") == 0)
		{
			security = "none";
		}else if(security.compareTo("WPA/AES") == 0){
			security = "wpa";
		}else{
			security = "wpa2";
		}
		String strRequest;
		
		
		if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
		{
			if(security.compareTo("none") == 0)
			{
				strRequest = String.format("%s://%s/config/wireless_ap.cgi?enable=%s&essid=%s&security=%s", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP,enable,essid,security);
			}else{
				strRequest = String.format("%s://%s/config/wireless_ap.cgi?enable=%s&essid=%s&security=%s&key=%s", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP,enable,essid,security,key);
			}
			
			apHr = new HttpRequester(strRequest, saveAPHandle);
	
			apHr.SetTimeout(20000, 20000);
			apHr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
			apHr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
			new Thread(apHr).start();
		}else{
			
			if(security.compareTo("none") == 0)
			{
				// These paths end with "\r\n" before being wrapped in the same command format used
				// elsewhere.
				strRequest = String.format ("/config/wireless_ap.cgi?enable=%s&essid=%s&security=%s\r\n", enable,essid,security);
			}else{
				strRequest = String.format ("/config/wireless_ap.cgi?enable=%s&essid=%s&security=%s&key=%s\r\n", enable,essid,security,key);
			}
			String szCmd = "lnl_CGI_Request:\r\nGET " + strRequest + "\r\n\r\n";
		    
		    MsgData.configHandler = saveAPHandle;
		    
		    G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle,szCmd);
		}
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{
		Misc.log(1, "nothing selected");
	}
	
	/**
	 * The back button dismisses the dialog, sets the result from hasSaved and finishes. The save
	 * button dispatches by current tab: the profile save checks hasChange itself, audio requires
	 * hasChangeAudio, and AP requires hasChangeAPSetting plus a valid key.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.menuBack)
		{
			mDialog.dismiss();
			if(hasSaved)
				setResult(RESULT_OK);
			else
				setResult(RESULT_CANCELED);
			finish();
		}else
		{
			String tabId = tabHost.getCurrentTabTag();
			
			if(tabId.contains("1"))
				SaveProfile();
			else if(tabId.contains("2"))
			{
				if(hasChangeAudio)
					SaveAudio();
			}else if(tabId.contains("4"))
			{
				if(hasChangeAPSetting){
					if(CheckKey())
						SaveAPSetting();
				}
			}
		}
		
	}
	/**
	 * OPEN needs no key; any other auth mode passes the typed key to VerifyWPAKey.
	 */
	boolean CheckKey()
	{
		// check if key is right
		Spinner spin  = (Spinner) findViewById(R.id.APSETTING_AUTHMODE);
		String security = spin.getSelectedItem().toString();

		if(security.compareTo("OPEN") == 0)
		{
			return true;
		}else
		{
			EditText keyEditText = (EditText) findViewById(R.id.APSETTING_KEY) ;
			String key = keyEditText.getText().toString();
			return VerifyWPAKey(key);
		}
	}
	/**
	 * Accepts any key of 8 or more characters, except a 64-character key that is not all
	 * hexadecimal. Example: "abc" fails with a length toast; 64 characters containing 'g' fail
	 * through CheckHexString's toast; lengths 8 to 63 and above 64 pass.
	 */
	boolean VerifyWPAKey(String key)
	{
		boolean ret = false;
		int keyLen = key.length();
		if(keyLen == 0)
		{
			// Toasts go through runOnUiThread, which runs them at once when already on the main
			// thread.
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(CameraConfiguration.this, " The pre-shared key cannot be blank.", Toast.LENGTH_LONG).show();
				
				}});
		}else if(keyLen < 8 )
		{
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(CameraConfiguration.this, "The pre-shared key is invalid. The minimum length of the pre-shared key is 8 characters.", Toast.LENGTH_LONG).show();
				}});
		}else if(keyLen == 64 &&(!CheckHexString(key)))
		{
			// a 64-character key must be hexadecimal
		}else
		{
			ret = true;
		}
		return ret;
	}
	/**
	 * Parses each character as a base-16 digit; the first failure shows a toast and stops the
	 * loop. The result is true only if the loop reached the end, so an empty string counts as hex.
	 */
	boolean CheckHexString(String str)
	{
		boolean ret = false;
		
		int i = 0;
		for(i = 0; i < str.length(); i++)
		{
		    try
		    {
		        Integer.valueOf(""+str.charAt(i),16);
		    }
		    catch(NumberFormatException nfe)
		    {
		    	runOnUiThread(new Runnable(){

					@Override
					public void run() {
						Toast.makeText(CameraConfiguration.this, "This key must be a hexadecimal number, which can consist of the digits 0 to 9 and the letters A to F.", Toast.LENGTH_LONG).show();
					}});
		        ret= false;
		        break;
		    }
		}
		
		if(i == str.length())
		{
			ret = true;
		}
		return ret;
	}
	/**
	 * HTTP cameras get two separate requests whose replies must both succeed before completion is
	 * reported. Other cameras get one command holding two GET lines, e.g. "GET
	 * /config/speaker.cgi?enable=yes&volume=5\r\nGET /config/mic.cgi?enable=no&volume=3", answered
	 * through saveMicHandle.
	 */
	void SaveAudio()
	{
		mDialog.show();
		if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
		{
			SetSpeaker();
			SetMic();
		}else{
			String enable;
			if(((ToggleButton)findViewById(R.id.speaker_toggle)).isChecked())
				enable = "yes";
			else
				enable = "no";
			
			String strRequest = String.format ("/config/speaker.cgi?enable=%s&volume=%s\r\n", enable,speakervolSpin.getSelectedItem());
			String enable2;
			if(((ToggleButton)findViewById(R.id.mic_toggle)).isChecked())
				enable2 = "yes";
			else
				enable2 = "no";
			strRequest += String.format ("GET /config/mic.cgi?enable=%s&volume=%s", enable2,micvolSpin.getSelectedItem());
			String szCmd = "lnl_CGI_Request:\r\nGET " + strRequest + "\r\n\r\n";
		    
		    MsgData.configHandler = saveMicHandle;
		    
		    G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle,szCmd);
			
		}
	}
	/**
	 * Clears m_nSpeakerGet first, so completion waits for this request's own reply.
	 */
	void SetSpeaker()
	{
		m_nSpeakerGet = false;
		String enable;
		
		if(((ToggleButton)findViewById(R.id.speaker_toggle)).isChecked())
			enable = "yes";
		else
			enable = "no";
		
		String strRequest = String.format("%s://%s/config/speaker.cgi?enable=%s&volume=%s", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP,enable,speakervolSpin.getSelectedItem().toString());
		
		speakerHr = new HttpRequester(strRequest, saveSpeakerHandle);

		speakerHr.SetTimeout(20000, 20000);
		speakerHr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
		speakerHr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
		new Thread(speakerHr).start();
	}
	/**
	 * Clears m_nMicGet first, for the same reason as SetSpeaker.
	 */
	void SetMic()
	{
		m_nMicGet = false;
		String enable;
		if(((ToggleButton)findViewById(R.id.mic_toggle)).isChecked())
			enable = "yes";
		else
			enable = "no";
		
		
		
		String strRequest = String.format("%s://%s/config/mic.cgi?enable=%s&volume=%s", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP,enable,micvolSpin.getSelectedItem().toString());
		
		micHr = new HttpRequester(strRequest, saveMicHandle);

		micHr.SetTimeout(20000, 20000);
		micHr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
		micHr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
		new Thread(micHr).start();
	}
	
	ArrayList<HttpRequester> hrList = null;
	/**
	 * Created by InitAudio; the audio save paths read their selected volumes.
	 */
	Spinner micvolSpin = null;
	Spinner speakervolSpin = null;
	
	
	/**
	 * Runs on the first visit to the audio tab. Builds the mic and speaker volume spinners from
	 * "micvol=" and "speakervol=", selects "cur_micvol=" and "cur_speakervol=", attaches change
	 * listeners after that selection, then fetches the enable states.
	 */
	void InitAudio()
	{
		TextView tv = (TextView) findViewById(R.id.configuration_title);
		tv.setText(R.string.CONFIGURATION_AUDIO_TITLE);
		
		
		String info = m_CamInfo.m_strStreamInfo;
		
		int index = info.indexOf("micvol=");
		String subInfo = info.substring(index);
		
		String[] micvol = null;
		// The key already includes '=', so the value starts at the key's length.
		if(index != -1)
			micvol = subInfo.substring("micvol=".length(), subInfo.indexOf('\r')).split(",");
		
		
		micvolSpin = (Spinner) findViewById(R.id.mic_spin);
		ArrayAdapter<String> micAdapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item, micvol);    
		micAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		micvolSpin.setAdapter(micAdapter);
		
		index = info.indexOf("cur_micvol=");
		subInfo = info.substring(index);
		
		String curVol = null;
		if(index != -1)
			curVol = subInfo.substring("cur_micvol=".length(), subInfo.indexOf('\r'));
		
		// There is no break, so with duplicate entries the last match is selected.
		for(int i = 0 ; i < micvol.length; i++)
		{
			if(micvol[i].equals(curVol))
				micvolSpin.setSelection(i, true);
		}
		
		micvolSpin.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				hasChangeAudio = true;
				EnableSaveButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
	
		index = info.indexOf("speakervol=");
		subInfo = info.substring(index);
		
		String[] speakervol = null;
		if(index != -1)
			speakervol = subInfo.substring("speakervol=".length(), subInfo.indexOf('\r')).split(",");
		
		
		speakervolSpin = (Spinner) findViewById(R.id.speaker_spin);
		ArrayAdapter<String> speakerAdapter = new ArrayAdapter<String>(CameraConfiguration.this,android.R.layout.simple_spinner_item, speakervol);    
		speakerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		speakervolSpin.setAdapter(speakerAdapter);
		
		index = info.indexOf("cur_speakervol=");
		subInfo = info.substring(index);
		
		String curSpeaker = null;
		if(index != -1)
			curSpeaker = subInfo.substring("cur_speakervol=".length(), subInfo.indexOf('\r'));
		
		for(int i = 0 ; i < speakervol.length; i++)
		{
			if(speakervol[i].equals(curSpeaker))
				speakervolSpin.setSelection(i, true);
		}
		
		speakervolSpin.setOnItemSelectedListener(new OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				hasChangeAudio = true;
				EnableSaveButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				
			}
		});
		// HTTP cameras fetch both in parallel; otherwise only the mic is requested here and
		// GetMicHandle requests the speaker afterwards, since MsgData.configHandler routes one
		// reply at a time.
		mDialog.show();
		if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
		{
			GetMicInfo();
			GetSpeakerInfo();
		}else{
			GetMicInfo();
		}
	}
	/**
	 * Set when each side's reply is handled (or cleared when a request starts); the dialog is
	 * hidden, or the audio save reported, only when both are true.
	 */
	boolean m_nSpeakerGet = false;
	boolean m_nMicGet = false;
	/**
	 * Sets the speaker toggle from the reply's "enable=" value, adds its change listener only
	 * after setting it so the load does not count as an edit, then hides the dialog once both
	 * replies are in.
	 */
	Handler GetSpeakerHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try{
				
				SystemClock.sleep(2000);
					
				MsgData.configHandler = null;
				String str ;
				if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
				{
					HttpEntity entity = speakerHr.GetResultedEntity();
		    		str = EntityUtils.toString(entity);
				}else{
					str = m_CamInfo.m_strProfileInfo;
				}
				Misc.log(1, "%s",str);
				int index = str.indexOf("enable=");
				String speaker = str.substring(index);
				
				ToggleButton tb = (ToggleButton) findViewById(R.id.speaker_toggle);
				if(index != -1)
				{
					// Example: "enable=yes\r\n..." yields "yes", so the toggle is checked; any
					// value not containing "yes" leaves it unchecked.
					tb.setChecked(speaker.substring("enable=".length(), speaker.indexOf('\r')).contains("yes"));
				}
				
				tb.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
				
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		            {
		                    hasChangeAudio = true;
		                    EnableSaveButton();
		            }
		    });
				
				m_nSpeakerGet = true;
				if(m_nSpeakerGet && m_nMicGet)
					mDialog.hide();
		         
			}catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};
	/**
	 * Same parsing as GetSpeakerHandle, for the mic toggle.
	 */
	Handler GetMicHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try{
				
				SystemClock.sleep(2000);
					
				MsgData.configHandler = null;
				String str ;
				if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
				{
					HttpEntity entity = micHr.GetResultedEntity();
		    		str = EntityUtils.toString(entity);
				}else{
					str = m_CamInfo.m_strProfileInfo;
				}
				Misc.log(1, "%s",str);
				int index = str.indexOf("enable=");
				String speaker = str.substring(index);
				
				ToggleButton tb = (ToggleButton) findViewById(R.id.mic_toggle);
				if(index != -1)
				{
					tb.setChecked(speaker.substring("enable=".length(), speaker.indexOf('\r')).contains("yes"));
				}
				
				m_nMicGet = true;
				tb.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
				
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		            {
		                    hasChangeAudio = true;
		                    EnableSaveButton();
		            }
		    });
				if(m_nSpeakerGet && m_nMicGet)
					mDialog.hide();
		         
			}catch (Throwable t) {
				t.printStackTrace();
			}
			
			// Outside the try, so the chained speaker request is made even if the mic reply fails
			// to parse.
			if(m_CamInfo.m_nHRP == G.HRP_JNI)
				GetSpeakerInfo();
		}
	};
	HttpRequester micHr = null;
	HttpRequester speakerHr = null;
	HttpRequester associateHr = null;
	HttpRequester wirelessHr = null;
	
	/**
	 * Starts the mic fetch; it returns early while a profile HTTP request is pending.
	 */
	void GetMicInfo() 
	{
		m_nMicGet = false;
		if(hr != null)
		{
			return;
		}
		String strRequest;
		
		if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
		{
			strRequest = String.format("%s://%s/config/mic.cgi", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP);
			micHr = new HttpRequester(strRequest, GetMicHandle);

			micHr.SetTimeout(20000, 20000);
			micHr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
			micHr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
			new Thread(micHr).start();
		}else{
			strRequest = "/config/mic.cgi";
			
			String szCmd = "lnl_CGI_Request:\r\nGET " + strRequest + "\r\n\r\n";
			
		    MsgData.configHandler = GetMicHandle;
		    
		    // Logs the device handle used for the request.
		    Misc.log(1,"CFGRequest use handle = %d",m_CamInfo.m_lHandle);
		    
		    G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle,szCmd);
		}
	}
	
	void GetSpeakerInfo() 
	{
		m_nSpeakerGet = false;
		if(hr != null)
		{
			return;
		}
		String strRequest;
		
		if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
		{
			strRequest = String.format("%s://%s/config/speaker.cgi", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP);
			speakerHr = new HttpRequester(strRequest, GetSpeakerHandle);

			speakerHr.SetTimeout(20000, 20000);
			speakerHr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
			speakerHr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
			new Thread(speakerHr).start();
		}else{
			strRequest = "/config/speaker.cgi";
			
			String szCmd = "lnl_CGI_Request:\r\nGET " + strRequest + "\r\n\r\n";
		    
		    MsgData.configHandler = GetSpeakerHandle;
		    
		    G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle,szCmd);
		}
	}
	/**
	 * Only sets the title; reached for any tab tag that contains none of "1", "2" or "4".
	 */
	void InitNotify()
	{
		TextView tv = (TextView) findViewById(R.id.configuration_title);
		tv.setText(R.string.CONFIGURATION_NOTIFICATION_TITLE);
	}
	/**
	 * First step of the AP tab load; the association reply then triggers GetAPInfo.
	 */
	void InitAPSetting()
	{
		GetAssociate();	
		
	}
	
	/**
	 * Requests the station association status and shows the dialog that GetAPHandle or an error
	 * path later hides.
	 */
	void GetAssociate()
	{
		mDialog.show();
		String strRequest;
		
		if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
		{
			strRequest = String.format("%s://%s/common/wlan_sta_status.cgi", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP);
			associateHr = new HttpRequester(strRequest, GetAssociateHandle);
	
			associateHr.SetTimeout(20000, 20000);
			associateHr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
			associateHr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
			new Thread(associateHr).start();
		}else{
			strRequest = "/common/wlan_sta_status.cgi";
			
			String szCmd = "lnl_CGI_Request:\r\nGET " + strRequest + "\r\n\r\n";
		    
		    MsgData.configHandler = GetAssociateHandle;
		    
			G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle,szCmd);
		}
	}
	/**
	 * Requests the current access-point settings, whose reply GetAPHandle parses into the AP tab.
	 */
	void GetAPInfo()
	{
		String strRequest;
		if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
		{
			strRequest = String.format("%s://%s/config/wireless_ap.cgi", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP);
			wirelessHr = new HttpRequester(strRequest, GetAPHandle);
	
			wirelessHr.SetTimeout(20000, 20000);
			wirelessHr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
			wirelessHr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
			new Thread(wirelessHr).start();
		}else{
			strRequest = "/config/wireless_ap.cgi";
			
			String szCmd = "lnl_CGI_Request:\r\nGET " + strRequest + "\r\n\r\n";
		    
		    MsgData.configHandler = GetAPHandle;
		    
			G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle,szCmd);
		}
	}
	
	/**
	 * Fills the AP tab from the reply: the toggle from "enable=", SSID from "essid=", key from
	 * "key=", and auth mode from "security=" (none to OPEN, wpa to WPA/AES, anything else to
	 * WPA2/AES, the reverse of SaveAPSetting). Listeners are attached after each value is set, and
	 * any failure still hides the dialog.
	 */
	Handler GetAPHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			
			
			try{
					
				MsgData.configHandler = null;
				
				String str ;
				if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
				{
					HttpEntity entity = wirelessHr.GetResultedEntity();
		    		str = EntityUtils.toString(entity);
				}else{
					str = m_CamInfo.m_strProfileInfo;
				}
				// the AP info holds the pre-shared key, so it is not logged
				Misc.log(1, "the get info is received");
				int index = str.indexOf("enable=");
				String subInfo = str.substring(index);
				
				String enable = null;
				if(index != -1)
				{
					enable = subInfo.substring("enable=".length(), subInfo.indexOf('\r'));
				}
				ToggleButton button  = (ToggleButton) findViewById(R.id.APmodeButton);
				
				if(enable.equals("on"))
					button.setChecked(true);
				else
					button.setChecked(false);
				
				// This listener is added after setChecked, so loading the value does not mark the
				// tab changed.
				button.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() 
				{
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		            {
		            	hasChangeAPSetting = true;
		            	EnableSaveButton();
		            }
		        });
				
				EditText essidEditText = (EditText) findViewById(R.id.APSETTING_SSID);
				
				index = str.indexOf("essid=");
				subInfo = str.substring(index);
				
				String essid = null;
				if(index != -1)
				{
					essid = subInfo.substring("essid=".length(), subInfo.indexOf('\r'));
				}
				essidEditText.setText(essid);
				// addTextChangedListener adds a watcher rather than replacing one; this handler is
				// reached only through the first AP tab visit, so each field gets one watcher.
				essidEditText.addTextChangedListener(new TextWatcher() 
		                 {
					 	
		                     public void onTextChanged(CharSequence s, int start, int before, int count) {}

		                     public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		                     public void afterTextChanged(Editable text) 
		                     {

		                    	 	hasChangeAPSetting = true;
				            		EnableSaveButton();
		                     }
                 });

				
				
				
				EditText keyEditText = (EditText) findViewById(R.id.APSETTING_KEY);
				
				index = str.indexOf("key=");
				subInfo = str.substring(index);
				
				String key = null;
				if(index != -1)
				{
					key = subInfo.substring("key=".length(), subInfo.indexOf('\r'));
				}
				keyEditText.setText(key);
				keyEditText.addTextChangedListener(new TextWatcher() 
                {
					 	
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    public void afterTextChanged(Editable text) 
                    {

                   	 	hasChangeAPSetting = true;
			            EnableSaveButton();
                    }
				});
				index = str.indexOf("security=");
				subInfo = str.substring(index);
				
				String security = null;
				if(index != -1)
				{
					security = subInfo.substring("security=".length(), subInfo.indexOf('\r'));
				}
				
				if(security.compareTo("none") == 0)
				{
					security = "OPEN";
				}else if(security.compareTo("wpa") == 0)
				{
					security = "WPA/AES";
				}else{
					security = "WPA2/AES";
				}
				Spinner spin  = (Spinner) findViewById(R.id.APSETTING_AUTHMODE);
				// There is no break; the matching label is selected and later matches would
				// override it.
				for (int i = 0; i < spin.getCount(); i++) 
				{
					if (spin.getItemAtPosition(i).toString().compareTo(security) == 0) 
					{
						Misc.log(1, "NOW SELECTED %s", spin.getItemAtPosition(i).toString());
						spin.setSelection(i, true);
					}
				}
				
				spin.setOnItemSelectedListener(new OnItemSelectedListener()
		        {

					public void onItemSelected(AdapterView<?> adapter, View view, int position,long id) 
		            {
							hasChangeAPSetting = true;
							EnableSaveButton();
		            }

					public void onNothingSelected(AdapterView<?> arg0) 
					{
						
					}
		        });
				
				mDialog.hide();
		         
			}catch (Throwable t) {
				t.printStackTrace();
				mDialog.hide();
			}
		}
	};
	
	/**
	 * Any reply text containing "no" disables the AP toggle; then the AP settings are fetched, and
	 * GetAPInfo sets the reply slot again after it was cleared here.
	 */
	Handler GetAssociateHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			
			
			try{
					
				MsgData.configHandler = null;
				String str ;
				if(m_CamInfo.m_nHRP == G.HRP_NIPCA)
				{
					HttpEntity entity = associateHr.GetResultedEntity();
		    		str = EntityUtils.toString(entity);
				}else{
					str = m_CamInfo.m_strProfileInfo;
				}
				Misc.log(1, "the associate info is %s", str);
				if(str.contains("no"))
				{
					//enable false
					EnableAPButton(false);
				}
				GetAPInfo();
		         
			}catch (Throwable t) {
				t.printStackTrace();
				mDialog.hide();
			}
			
			
		}
	};
	boolean firstAudio = true;
	boolean firstAssociate = true;
	/**
	 * Only changes whether the AP mode toggle can be used.
	 */
	void EnableAPButton(boolean enable)
	{
		ToggleButton button  = (ToggleButton) findViewById(R.id.APmodeButton);
		button.setEnabled(enable);
	}
	/**
	 * Sets the title, initialises the audio and AP tabs on their first visit only, and brightens
	 * or dims the save button from that tab's change flag.
	 */
	@Override
	public void onTabChanged(String tabId) {
		Misc.log(1, "tabId is %s", tabId);
		if(tabId.contains("1"))
		{
			if(hasChange)
				EnableSaveButton();
			else
				DisableSaveButton();
			
			TextView tv = (TextView) findViewById(R.id.configuration_title);
			tv.setText(R.string.CONFIGURATION_PROFILE_TITLE);
			
		}else if(tabId.contains("2"))
		{
			
			TextView tv = (TextView) findViewById(R.id.configuration_title);
			tv.setText(R.string.CONFIGURATION_AUDIO_TITLE);
			// firstAudio is cleared whether or not the load succeeds, so a failed load is not
			// retried on a later visit.
			if(firstAudio)// need init
				InitAudio();
			firstAudio = false;
			// set title and button
			
			
			if(hasChangeAudio)
				EnableSaveButton();
			else
				DisableSaveButton();
		}
		else if(tabId.contains("4"))
		{
			
			TextView tv = (TextView) findViewById(R.id.configuration_title);
			tv.setText(R.string.CONFIGURATION_APSETTING_TITLE);
			if(firstAssociate)
				InitAPSetting();
			firstAssociate = false;
			if(hasChangeAPSetting)
				EnableSaveButton();
			else
				DisableSaveButton();
		}
		else
		{
			InitNotify();
		}
	}
	/**
	 * setAlpha takes 0 to 255: 102 dims the button and 255 shows it fully. Only the look changes;
	 * clicks still reach onClick, where each save path checks its own flag.
	 */
	void DisableSaveButton()
	{
		ImageButton ibtn = (ImageButton) findViewById(R.id.saveWirelessSetting);
		ibtn.setAlpha(102);
	}
	void EnableSaveButton()
	{
		ImageButton ibtn = (ImageButton) findViewById(R.id.saveWirelessSetting);
		ibtn.setAlpha(255);
	}
}
