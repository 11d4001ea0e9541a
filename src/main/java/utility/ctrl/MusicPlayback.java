/*
 * Shows a full-screen dialog listing music files on a camera and asks the camera to play the
 * picked file, or all files shuffled, to stop, or to report whether music plays. Each request goes
 * one of two ways by m_CamInfo.m_nHRP: value 1 sends an HTTP URL through HttpRequester on its own
 * thread, any other value sends a text CGI command through G.device12 after claiming
 * MsgData.configHandler. Reply handlers post UI_MUSIC_PLAYBACK_ACTIVE or INACTIVE to the
 * LiveViewActivity's uiHandle and keep m_bMusicPlaying in step, and StartCheckMusicPlaying runs a
 * polling loop that StopCheckMusicPlaying ends.
 */
package utility.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevo.dv12.MsgData;

import java.util.Vector;

import org.apache.http.util.EntityUtils;

import welrilix.trendnet.CameraInfo;
import welrilix.trendnet.LiveViewActivity;
import welrilix.trendnet.R;

import utility.misc.G;
import utility.misc.Misc;
import utility.text.Base64;

public class MusicPlayback extends Dialog
{
	Vector<String> m_MusicList = null;
	CameraInfo m_CamInfo = null;
	Context m_Context = null;
	boolean m_bMusicPlaying = false;
	
	/**
	 * Handlers bind to the Looper of the thread that builds the dialog, so their bodies run there
	 * although requests start on worker threads; clearing MsgData.configHandler frees the reply
	 * slot for the next command.
	 */
	Handler hStartMusicPlayback = new Handler()
	{
		public void handleMessage(Message msg)
		{
			((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_MUSIC_PLAYBACK_ACTIVE);
			m_bMusicPlaying = true;
			MsgData.configHandler = null;
		}
	};
	Handler hStopMusicPlayback = new Handler()
	{
		public void handleMessage(Message msg)
		{
			((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_MUSIC_PLAYBACK_INACTIVE);
			m_bMusicPlaying = false;
			MsgData.configHandler = null;					
		}
	};

	/**
	 * context must be a LiveViewActivity, because every reply handler casts it to reach uiHandle.
	 */
	public MusicPlayback(Context context, Vector<String> list, CameraInfo info) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.music_playback);

		m_Context = context;
		m_CamInfo = info;
		ListView lv = (ListView) findViewById(R.id.MUSIC_LIST);
		m_MusicList = list;
		// Inserts "All" at the front of the caller's own vector, so the list passed in changes as
		// well.
		m_MusicList.add(0, "All");

		CheckBox cbShuffle = (CheckBox) findViewById(R.id.SHUFFLE);
		// Refreshing the adapter makes getCount below run again, collapsing or restoring the list.
		cbShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ListView lv = (ListView) findViewById(R.id.MUSIC_LIST);
				ArrayAdapter aa = (ArrayAdapter) lv.getAdapter();
				aa.notifyDataSetChanged();				
			}
		});
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, m_MusicList)
		{
			public int getCount() { 
				CheckBox cbShuffle = (CheckBox) findViewById(R.id.SHUFFLE);
				// With shuffle checked only the first row, "All", is listed.
				return cbShuffle.isChecked() ? 1 : super.getCount(); 
			}
			public View getView (int position, View convertView, ViewGroup parent) 
			{
			    View view = super.getView(position, convertView, parent);
			    TextView textView = (TextView) view.findViewById(android.R.id.text1);
			    textView.setTextColor(Color.WHITE);
			
			    return view;
			}
		};
		lv.setAdapter(adapter);
		
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) 
			{
				CheckBox cbRepeat = (CheckBox) findViewById(R.id.REPEAT);
				CheckBox cbShuffle = (CheckBox) findViewById(R.id.SHUFFLE);
				
				// With repeat checked, shuffle off and row "my song.mp3" this yields
				// /music/sys_music_play.cgi?loop=yes&shuffle=no&file=my%20song.mp3; with shuffle
				// on no file is named.
				String strReq = "/music/sys_music_play.cgi?loop=" + (cbRepeat.isChecked()?"yes":"no");
				if(cbShuffle.isChecked())
					strReq += "&shuffle=yes";
				else
					strReq += "&shuffle=no&file=" + Uri.encode(((TextView) view).getText().toString());
				// Basic credentials go in the first request, and the same pair is stored so
				// HttpRequester can answer a Digest 401.
				if(m_CamInfo.m_nHRP == 1)
				{
					strReq = String.format("%s://%s", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP) + strReq;
					HttpRequester hr = new HttpRequester(strReq, hStartMusicPlayback);
					String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":"+ m_CamInfo.m_strUserPswd); 
					hr.AddHeader("Authorization", "Basic " + strAuth); 
					hr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
					new Thread(hr).start();	
				}
				else
				{
					// The same path wrapped as a text request line followed by a blank line.
					final String szCmd = "lnl_CGI_Request:\r\nGET " + strReq + "\r\n\r\n";
					new Thread()
					{
						public void run()
						{
							// Spins until the reply slot is free; hStartMusicPlayback clears it
							// again when the reply arrives.
							while(!ClaimConfigHandler(hStartMusicPlayback))
								;
							G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle, szCmd);					
						}
					}.start();

				}
				
				// Hides rather than dismisses, so the same dialog can be shown again.
				hide();
			}
		});
	}
	
	// takes the relay's one reply slot only when it is free, so two of our requests cannot both take it
	static synchronized boolean ClaimConfigHandler(Handler h)
	{
		if(MsgData.configHandler != null)
			return false;
		MsgData.configHandler = h;
		return true;
	}
	
	/**
	 * Reflects the last reply handled, not a live query to the camera.
	 */
	public boolean IsMusicPlaying()
	{
		return m_bMusicPlaying;
	}
	
	public void StopMusicPlayback()
	{
		if(m_CamInfo.m_nHRP == 1)
		{
			HttpRequester hr = new HttpRequester(String.format("%s://%s/music/music_stop.cgi", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP), hStopMusicPlayback);
			String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":"+ m_CamInfo.m_strUserPswd); 
			hr.AddHeader("Authorization", "Basic " + strAuth); 
			hr.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
			new Thread(hr).start();	
		}
		else
		{
			new Thread()
			{
				public void run()
				{
					// Spins for the reply slot, which hStopMusicPlayback releases.
					while(!ClaimConfigHandler(hStopMusicPlayback))
						;
					String strReq = "/music/music_stop.cgi";
					String szCmd = "lnl_CGI_Request:\r\nGET " + strReq + "\r\n\r\n";
					G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle, szCmd);
				}
			}.start();		
		}
	}
	
	/**
	 * Read by the poll loop only between rounds, so after StopCheckMusicPlaying one more request
	 * may still go out about five seconds later.
	 */
	boolean m_bCheckDone = false; 
	HttpRequester hrCheckMusicPlaying = null;
	/**
	 * Non-null while an HTTP notify.cgi request is outstanding; the reply handler resets it to
	 * null, which lets the loop send the next one.
	 */
	Handler CheckMusicPlayingHandler = null;
	void StopCheckMusicPlaying()
	{
		m_bCheckDone = true;
	}
	/**
	 * Each round waits 100 ms plus 5000 ms before polling, so one status request goes out roughly
	 * every five seconds.
	 */
	void StartCheckMusicPlaying()
	{
		new Thread()
		{
			public void run()
			{
				while(!m_bCheckDone)
				{
					SystemClock.sleep(100);
					if(m_CamInfo.m_nHRP == 1)
					{
						if(CheckMusicPlayingHandler == null)
						{
							SystemClock.sleep(5000);
							Misc.log(1, "MusicPlayback check");
							CheckMusicPlayingHandler = CheckMusicPlayingHandler2;
							hrCheckMusicPlaying = new HttpRequester(String.format("%s://%s/users/notify.cgi", m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP), CheckMusicPlayingHandler);
							String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":"+ m_CamInfo.m_strUserPswd); 
							hrCheckMusicPlaying.AddHeader("Authorization", "Basic " + strAuth); 
							hrCheckMusicPlaying.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
							new Thread(hrCheckMusicPlaying).start();
						}
					}
					else
					{
						SystemClock.sleep(5000);
						// Tries the slot once per round instead of spinning, so a busy slot just
						// skips that poll.
						if(ClaimConfigHandler(CheckMusicPlayingHandler2))
						{
							Misc.log(1, "MusicPlayback check");
							String strReq = "/users/notify.cgi";
							String szCmd = "lnl_CGI_Request:\r\nGET " + strReq + "\r\n\r\n";
							G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle, szCmd);
						}
					}
				}					
			}
		}.start();	
	}
	
	Handler CheckMusicPlayingHandler2 = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Frees whichever marker holds back the next poll, before parsing, so a parse failure
			// still lets polling go on.
			if(m_CamInfo.m_nHRP == 1)
				CheckMusicPlayingHandler = null;
			else
				MsgData.configHandler = null;
			try
			{
				String strContent = null;
				if(m_CamInfo.m_nHRP == 1)
					strContent = EntityUtils.toString(hrCheckMusicPlaying.GetResultedEntity());
				else
					strContent = m_CamInfo.m_strProfileInfo;

				// A reply without a playing_music field leaves the state unchanged.
				if(strContent.indexOf("playing_music=") < 0)
					return;
				// Skips the 14-character key plus one more character, such as an opening quote:
				// for playing_music="false" offset lands on 'f'.
				int offset = strContent.indexOf("playing_music=") + "playing_music=".length() + 1;
				// Only 'f' reads as stopped; any other character counts as playing.
				if(strContent.charAt(offset) == 'f') 
				{
					((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_MUSIC_PLAYBACK_INACTIVE);
					m_bMusicPlaying = false;
				}
				else
				{
					((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_MUSIC_PLAYBACK_ACTIVE);
					m_bMusicPlaying = true;
				}				
			}
			catch(Throwable t)
			{
				// A null entity or text, or an offset past the end, ends up here and leaves the
				// state unchanged.
				t.printStackTrace();
			}
		}
	};
}
