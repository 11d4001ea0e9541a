/*
 * Drives a camera's pan and tilt and reads its preset list, over one of two transports chosen by
 * the constructor. With a CameraInfo, commands are HTTP CGI requests (m_nMethod 1); with a device
 * handle, they are text commands sent through G.device12 (m_nMethod 2). Action turns a DIR code
 * into a step of 5 or 10 and passes it to one of three command builders, picked by transport and
 * by whether the camera counts as a three-series model. Preset queries fill the shared ten-slot
 * m_ptprofile array, which GetPresetList exposes and GotoPreset reads. Reply handlers for device
 * commands are stored in static MsgData fields.
 */
package utility.ctrl;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.weldevo.dv12.MsgData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import welrilix.trendnet.CameraInfo;

import utility.misc.G;
import utility.misc.Misc;
import utility.text.Base64;

/**
 * The HTTP paths read m_SelectedCamera, which only the CameraInfo constructor sets, so they need
 * an instance built that way.
 */
public class PTCtrl {
	POINT m_MouseDown;
	int m_cx;
	int m_cy;
	/**
	 * Device handle passed to every G.device12 call.
	 */
	long m_lHandle;
	/**
	 * Busy flag: set when a command is sent and cleared by that command's reply handler.
	 */
	boolean m_bIsHandlingPtCommand;
	/**
	 * Non-null while an HTTP move is in flight; SetPtCommand refuses new commands until its
	 * handler resets it.
	 */
	Handler m_hOnDonePTCommand = null;
	boolean m_bIs3XX = false;
	public static class POINT{
		public POINT(float x, float y){
			X = x;
			Y = y;
		}
		public float X;
		public float Y;
	}
	/**
	 * Eight directions numbered clockwise from UP, plus NONE; the builders switch on these codes
	 * and ignore any other value.
	 */
	public static class DIR{
		public static final int NONE = 0;
		public static final int UP = 1;
		public static final int RIGHT_UP = 2;
		public static final int RIGHT = 3;
		public static final int RIGHT_DOWN = 4;
		public static final int DOWN = 5;
		public static final int LEFT_DOWN = 6;
		public static final int LEFT = 7;
		public static final int LEFT_UP = 8;
	}
	/**
	 * Device-transport constructor; m_SelectedCamera stays null.
	 */
	public PTCtrl(long m_psthDeviceInfo, MsgData msgdata,boolean is3xx) {
		m_bIs3XX = is3xx;
		m_lHandle = m_psthDeviceInfo;
		m_msgData = msgdata;
		m_nMethod = 2;
		
	}
	/**
	 * HTTP-transport constructor; the three-series check reads the camera's "model" entry.
	 */
	public PTCtrl(CameraInfo cameraInfo) {
		m_SelectedCamera = cameraInfo;
		m_nMethod = 1;
		if(CameraInfo.IsThreeSeries(m_SelectedCamera.GetModelInfo("model"))){
			m_bIs3XX = true; 
		}
	}
	
	public void SetSize(int cx, int cy){
		m_cx = cx;
		m_cy = cy;
	}
	String m_strDIR = "config";
	/**
	 * The ratio picks the step size: 0.1 is not above 0.2, so it gives a step of 5, while 0.3
	 * gives 10. HTTP and three-series device moves therefore step 5, and other device moves step
	 * 10. The HTTP CGI folder is chosen here, so calling ExecutePantilt directly reuses the last
	 * folder set, initially "config".
	 */
	public void Action(int action){
		if(m_nMethod ==1){
			if(m_bIs3XX){
				m_strDIR = "config"; 
			}else{
				m_strDIR = "ptz"; 
			}
			ExecutePantilt(action, 0.1f);
		}else{
			if(m_bIs3XX){
				ExecutePantiltJNI3XX(action,0.1f);
			}
			else{
				ExecutePantiltJNI(action,0.3f);
			}
		}
		
	}
	
	/**
	 * Drops the command if one is still pending, so rapid gestures do not queue up. The
	 * no-argument Handler binds to the calling thread's Looper, so call this from a thread that
	 * has one. Both guards are cleared only when the handler gets a message, so later moves are
	 * dropped until the requester posts back.
	 */
	private void SetPtCommand(final String strCommand){
		if(m_bIsHandlingPtCommand){
			return;
		}
		
		if(null != m_hOnDonePTCommand)
			return;
		
		m_bIsHandlingPtCommand = true;
		
		m_hOnDonePTCommand = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Misc.log(1, String.format("HttpRequester has done a PT command (%s)", strCommand));
				// msg.what carries the HTTP status code.
				Misc.log(1, String.format("HTTP status code (%d)", msg.what));
				m_hOnDonePTCommand = null;
				m_bIsHandlingPtCommand = false;
			}
		};
		
		HttpRequester hr = new HttpRequester(strCommand, m_hOnDonePTCommand);
		hr.SetTimeout(20000, 20000);
		hr.AddHeader("Authorization", "Basic " + Base64.encode(m_SelectedCamera.m_strUserName + ":" + m_SelectedCamera.m_strUserPswd));
		hr.SetAuthData(m_SelectedCamera.m_strUserName, m_SelectedCamera.m_strUserPswd);
		new Thread(hr).start();
	}
	
	/**
	 * Posts the form field PanTiltPresetPositionMove=pos on a new thread. It runs the requester
	 * synchronously inside that thread and skips the busy guards. Only 204 No Content counts as
	 * success; other statuses and any throwable are only logged.
	 */
	private void Set3XXPtCommand(final String strCommand,final String pos){
		new Thread(){
			public void run(){
				CameraInfo ci = m_SelectedCamera;
				HttpRequester hr = new HttpRequester(strCommand, null, true);
				String strAuth = Base64.encode(ci.m_strUserName + ":" + ci.m_strUserPswd);
				hr.SetTimeout(20000, 20000);
				hr.AddHeader("Authorization", "Basic " +strAuth);
				hr.SetAuthData(ci.m_strUserName, ci.m_strUserPswd);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("PanTiltPresetPositionMove",  pos ));
				hr.AddPostData(nameValuePairs);
				try {

					hr.run();
					
					int nStatusCode = hr.GetHttpResult();
					
					if (HttpStatus.SC_NO_CONTENT == nStatusCode) {
						Misc.log(1, "pt OK. " + strCommand+" "+ pos);
					} else {
						Misc.log(1, "PT FAILED (status code" + nStatusCode + ")");
					}
								
				} catch (Throwable e) {
					Misc.log(1, String.format("PT FAILED(%s)", e.toString()));
				}
				
			}
		}.start();

	}
	/**
	 * Builds a relative move URL where p is pan and t is tilt, with zoom always 0. Right and up
	 * are positive. For example, RIGHT_DOWN with step 5 gives "ptz_move_rel.cgi?p=5&t=-5&z=0".
	 * NONE calls ptz_home.cgi instead of a relative move.
	 */
	public void ExecutePantilt(int dirGetsure,  float nGetsurelenRatio){
		// ptz move
		int nStepSize;
		if (nGetsurelenRatio > 0.2)
			nStepSize = 10;
		else
			nStepSize = 5;
		switch (dirGetsure) {
		case DIR.NONE:
			// to default position
			SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
					+ m_SelectedCamera.m_strCameraIP + "/"+m_strDIR
					+"/ptz_home.cgi?act=go");
			
			break;

		case DIR.UP:
			SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
					+ m_SelectedCamera.m_strCameraIP + "/"+m_strDIR
					+"/ptz_move_rel.cgi?p=0&t=" + nStepSize + "&z=0");
			break;

		case DIR.RIGHT_UP:
			SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
					+ m_SelectedCamera.m_strCameraIP + "/"+m_strDIR
					+"/ptz_move_rel.cgi?p=" + nStepSize + "&t=" + nStepSize
					+ "&z=0");

			break;

		case DIR.RIGHT:
			SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
					+ m_SelectedCamera.m_strCameraIP + "/"+m_strDIR
					+"/ptz_move_rel.cgi?p=" + nStepSize + "&t=0&z=0");
			break;

		case DIR.RIGHT_DOWN:
			SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
					+ m_SelectedCamera.m_strCameraIP + "/"+m_strDIR
					+"/ptz_move_rel.cgi?p=" + nStepSize + "&t=-" + nStepSize
					+ "&z=0");
			break;

		case DIR.DOWN:
			SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
					+ m_SelectedCamera.m_strCameraIP + "/"+m_strDIR
					+"/ptz_move_rel.cgi?p=0&t=-" + nStepSize + "&z=0");
			break;

		case DIR.LEFT_DOWN:
			SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
					+ m_SelectedCamera.m_strCameraIP + "/"+m_strDIR
					+"/ptz_move_rel.cgi?p=-" + nStepSize + "&t=-" + nStepSize
					+ "&z=0");
			break;

		case DIR.LEFT:
			SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
					+ m_SelectedCamera.m_strCameraIP + "/"+m_strDIR
					+"/ptz_move_rel.cgi?p=-" + nStepSize + "&t=0&z=0");
			break;

		case DIR.LEFT_UP:
			SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
					+ m_SelectedCamera.m_strCameraIP + "/"+m_strDIR
					+"/ptz_move_rel.cgi?p=-" + nStepSize + "&t=" + nStepSize
					+ "&z=0");
			break;

		default:
			break;
		}

	}
    /**
     * Three-series device variant: diagonals are sent as two single-axis commands, pan first and
     * then tilt. Each reuses the PanTiltSingleMove value of its matching straight direction, so
     * RIGHT_UP sends the RIGHT command followed by the UP command. NONE sends no degree field.
     */
    private void ExecutePantiltJNI3XX( int dirGetsure,
			float nGetsurelenRatio) {
    	
		// ptz move
		int nStepSize;
		if (nGetsurelenRatio > 0.2)
			nStepSize = 10;
		else
			nStepSize = 5;
		switch (dirGetsure) {
		case DIR.NONE:{
			String command="lnl_PTZ_Request:\r\nPanTiltSingleMove=4\r\n\r\n";
			SetPtCommandJNI(command);}
			
			break;

		case DIR.UP:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=1\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.RIGHT_UP:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=5\r\nPanSingleMoveDegree="+nStepSize+"\r\n\r\n";
			String command2 = "lnl_PTZ_Request:\r\nPanTiltSingleMove=1\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetTwoPtCommandJNI(command,command2);
		}
			break;

		case DIR.RIGHT:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=5\r\nPanSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.RIGHT_DOWN:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=5\r\nPanSingleMoveDegree="+nStepSize+"\r\n\r\n";
			String command2 = "lnl_PTZ_Request:\r\nPanTiltSingleMove=7\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetTwoPtCommandJNI(command,command2);
		}
			break;

		case DIR.DOWN:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=7\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.LEFT_DOWN:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=3\r\nPanSingleMoveDegree="+nStepSize+"\r\n\r\n";
			String command2 = "lnl_PTZ_Request:\r\nPanTiltSingleMove=7\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetTwoPtCommandJNI(command,command2);
		}
			break;

		case DIR.LEFT:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=3\r\nPanSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.LEFT_UP:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=3\r\nPanSingleMoveDegree="+nStepSize+"\r\n\r\n";
			String command2 = "lnl_PTZ_Request:\r\nPanTiltSingleMove=1\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetTwoPtCommandJNI(command,command2);
		}
			break;

		default:
			break;
		}
		
	
	}
	Handler ptHandle;
	/**
	 * Installs the reply handler in the static MsgData.ptHandle, not in this instance's ptHandle
	 * field, then sends both commands back to back. The busy flag is set but not checked, so a new
	 * move is sent even while one is pending. The handler clears itself on its first message.
	 */
	private void SetTwoPtCommandJNI(String strCommand,String strCommand2) {
		
		m_bIsHandlingPtCommand = true;
		
		MsgData.ptHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				MsgData.ptHandle = null;
				m_bIsHandlingPtCommand = false;
			}
		};
		
		G.device12.NCSSendPTZCmd(m_lHandle, strCommand);
		G.device12.NCSSendPTZCmd(m_lHandle, strCommand2);
		
		
	}
	/**
	 * Non-three-series device variant: each diagonal has its own PanTiltSingleMove value and
	 * carries both PanSingleMoveDegree and TiltSingleMoveDegree in one command. Straight moves
	 * carry only the degree for their axis.
	 */
	private void ExecutePantiltJNI(int dirGetsure, float nGetsurelenRatio) {
		// ptz move
		int nStepSize;
		if (nGetsurelenRatio > 0.2)
			nStepSize = 10;
		else
			nStepSize = 5;
		switch (dirGetsure) {
		case DIR.NONE:{
			String command="lnl_PTZ_Request:\r\nPanTiltSingleMove=4\r\n\r\n";
			SetPtCommandJNI(command);}
			break;

		case DIR.UP:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=1\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.RIGHT_UP:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=2\r\nPanSingleMoveDegree="+nStepSize+"\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.RIGHT:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=5\r\nPanSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.RIGHT_DOWN:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=8\r\nPanSingleMoveDegree="+nStepSize+"\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.DOWN:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=7\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.LEFT_DOWN:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=6\r\nPanSingleMoveDegree="+nStepSize+"\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.LEFT:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=3\r\nPanSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		case DIR.LEFT_UP:
		{
			String command = "lnl_PTZ_Request:\r\nPanTiltSingleMove=0\r\nPanSingleMoveDegree="+nStepSize+"\r\nTiltSingleMoveDegree="+nStepSize+"\r\n\r\n";
			SetPtCommandJNI(command);
		}
			break;

		default:
			break;
		}
	}
	/**
	 * Publishes the handler through MsgData.ptHandle so the device reply can reach it. The handler
	 * clears only the instance field and the busy flag. The command is sent even if the flag is
	 * already set.
	 */
	private void SetPtCommandJNI(String strCommand) {
		
		m_bIsHandlingPtCommand = true;
		
		ptHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				ptHandle = null;
				m_bIsHandlingPtCommand = false;
			}
		};
		
		MsgData.ptHandle = ptHandle;		
		G.device12.NCSSendPTZCmd(m_lHandle, strCommand);
		
		
	}
	/**
	 * One preset: its name and integer coordinates, truncated from the float values in the
	 * response.
	 */
	public class PtProfile{
		public String name = null;
		public int x = 0;
		public int y = 0;
	}
	/**
	 * Set after a successful preset parse and never reset here, so it shows that at least one
	 * query succeeded.
	 */
	public boolean m_bProfileGet = false;
	/**
	 * Both branches run HTTP synchronously on the calling thread and block it for up to the
	 * 20-second timeouts.
	 */
	void QueryPreset() {
		
			if(!m_bIs3XX){
		
				GetPresetprofiles();
				
			}
			else{
				GetPresetprofiles3XX();
				
				
			}
	}
	/**
	 * Ten preset slots, rewritten by each successful parse; a slot is null when its line is
	 * missing or malformed.
	 */
	PtProfile[] m_ptprofile = new PtProfile[10];
	CameraInfo m_SelectedCamera;
	
	public PtProfile[] GetPresetList() {
		return m_ptprofile;
	}
	/**
	 * Fetches ptz_preset_list.cgi. The first response line is skipped, and line i+1 fills slot i.
	 * Each line is cut at its first '\r' and must read name=x,y. For example, "door=12.7,-3.2"
	 * gives name "door", x 12 and y -3, since the int cast truncates toward zero. With one line or
	 * none, the slots are left as they were, but m_bProfileGet is still set. Any exception in the
	 * outer block is swallowed, leaving both the slots and the flag unchanged.
	 */
	private void GetPresetprofiles() {
		CameraInfo ci = m_SelectedCamera;
		String link = ci.m_strProtocol + "://"
				+ ci.m_strCameraIP + "/ptz/ptz_preset_list.cgi";
		HttpRequester hr = new HttpRequester(link, null);
		String strAuth = Base64.encode(ci.m_strUserName
				+ ":" + ci.m_strUserPswd);
		hr.SetTimeout(20000, 20000);
		hr.AddHeader("Authorization", "Basic " + strAuth);
		hr.SetAuthData(ci.m_strUserName, ci.m_strUserPswd);

		try {
			hr.run();

			int nStatusCode = hr.GetHttpResult();

			if (HttpStatus.SC_OK == nStatusCode) {
				String strResp = EntityUtils.toString(hr
						.GetResultedEntity());
				Misc.log(1, "get preset profiles OK.");
				String[] profiletokens = strResp.split("\r\n");
				if (profiletokens.length > 1) {
					for (int i = 0; i < 10; i++) {
						try {
							if(i+1 >= profiletokens.length){
								m_ptprofile[i] = null;
							}
							else{
								String[] strprofile = profiletokens[i+1]
										.split("\r")[0].split("=");
								// A line with no '=' or with more than one '=' gives an empty
								// slot.
								if(2 != strprofile.length){
									m_ptprofile[i] = null;
								}
								else{
									m_ptprofile[i] = new PtProfile();
									m_ptprofile[i].name = strprofile[0];
									String[] coor=strprofile[1].split(",");
									m_ptprofile[i].x = (int)Float.parseFloat(coor[0]);
									m_ptprofile[i].y = (int)Float.parseFloat(coor[1]);
								}
							}
						} catch (Throwable t) {
							m_ptprofile[i] = null;
							t.printStackTrace();
						}
					}
				}
				m_bProfileGet = true;
			} else {
				Misc.log(1, "get preset profiles failed.");
			}

		} catch (Exception e) {

		}
	}
	/**
	 * Asynchronous: the parse happens later in the handler when the device replies, so slots are
	 * not ready when this returns. The handler unregisters itself on any message but parses only
	 * NCS_PTZ_RETURN. Each line after the first must look like key=name/x/y/extra, with exactly
	 * four slash fields. For example, "P1=door/10.5/20/0" gives door, 10 and 20.
	 */
	public void GetPresetprofilesJNI() {
		

		String command = "lnl_PTZ_Request:\r\nGetPresetInfo=1\r\n\r\n";
		MsgData.ptHandle = new Handler(){
			@Override
			public void handleMessage(Message msg) {
		
				MsgData.ptHandle =null;
				if(msg.what == MsgData.NCS_PTZ_RETURN){
				
					String[] profiletokens = MsgData.PTZRes.pszResponse
							.split("\r\n");
					if (1 < profiletokens.length) {
						for (int i = 0; i < 10; i++) {
							try {
								if(i+1 >= profiletokens.length){
									m_ptprofile[i] = null;
								}
								else{
									int n1=profiletokens[i+1].split("=").length;
									
									// A line containing "==" is also let through; if its fields
									// don't parse, the catch below empties the slot.
									if((n1 == 2)||profiletokens[i+1].contains("==")){
										
										String[] strprofile = profiletokens[i + 1]
												.split("=")[1].split("/");
										if((4 == strprofile.length)||profiletokens[i+1].contains("==")){
											m_ptprofile[i] = new PtProfile();
											m_ptprofile[i].name = strprofile[0];
											m_ptprofile[i].x = (int) Float
													.parseFloat(strprofile[1]);
											m_ptprofile[i].y = (int) Float
													.parseFloat(strprofile[2]);
										}else{
											m_ptprofile[i] = null;
										}
									}
									else{
										m_ptprofile[i] = null;
									}
								}
								
							} catch (Throwable t) {
								t.printStackTrace();
								m_ptprofile[i] = null;
							}
						}
						
					}
					m_bProfileGet = true;
				
					
				}
		
		}};
		
		G.device12.NCSSendPTZCmd(m_lHandle, command);
	
	}
	private void GetPresetprofiles3XX() {
		CameraInfo ci = m_SelectedCamera;
		String link = ci.m_strProtocol + "://"
				+ ci.m_strCameraIP + "/pantiltlist.cgi";
		HttpRequester hr = new HttpRequester(link, null);
		String strAuth = Base64.encode(ci.m_strUserName
				+ ":" + ci.m_strUserPswd);
		hr.SetTimeout(20000, 20000);
		hr.AddHeader("Authorization", "Basic " + strAuth);
		hr.SetAuthData(ci.m_strUserName, ci.m_strUserPswd);

		try {
			hr.run();

			int nStatusCode = hr.GetHttpResult();

			if (HttpStatus.SC_OK == nStatusCode) {
				String strResp = EntityUtils.toString(hr
						.GetResultedEntity());
				Misc.log(1, "get preset profiles OK.");
				String[] profiletokens = strResp.split("Position");
				if (1 < profiletokens.length) {
					for (int i = 0; i < 10; i++) {
						try {
							if(i+1 >= profiletokens.length){
								m_ptprofile[i] = null;
							}
							else{
								String[] strprofile = profiletokens[i+2]
										.split("\r\n")[1].split("Name=");
								m_ptprofile[i] = new PtProfile();
								if(2 != strprofile.length){
									m_ptprofile[i].name = "";
								}
								else{
									m_ptprofile[i].name = strprofile[1];
								}
								m_ptprofile[i].x = (int)Float.parseFloat(profiletokens[i+2]
										.split("\r\n")[2].split("=")[1]);
								m_ptprofile[i].y = (int)Float.parseFloat(profiletokens[i+2]
										.split("\r\n")[3].split("=")[1]);
							}
							
						} catch (Throwable t) {
							m_ptprofile[i] = null;
						}
					}
				}
				m_bProfileGet = true;
			} else {
				Misc.log(1, "get preset profiles failed.");
			}
		
		} catch (Exception e) {

		}
	}
	
	/**
	 * HTTP mode fires the request on its own thread with no reply handler. Device mode wraps the
	 * same CGI path in an lnl_CGI_Request GET block sent through the config channel, with a
	 * handler that only unregisters itself.
	 */
	void PTPatrol() {
		if(m_nMethod ==1){
			String strRequest = String.format("%s://%s/ptz/auto_patrol.cgi?act=go",
					m_SelectedCamera.m_strProtocol,
					m_SelectedCamera.m_strCameraIP);
			HttpRequester hr = new HttpRequester(strRequest, null);
			hr.SetTimeout(20000, 20000);
			hr.AddHeader("Authorization", "Basic " + Base64.encode(m_SelectedCamera.m_strUserName + ":" + m_SelectedCamera.m_strUserPswd));
			hr.SetAuthData(m_SelectedCamera.m_strUserName, m_SelectedCamera.m_strUserPswd);
			new Thread(hr).start();
		}
		else{
			String strRequest = "/ptz/auto_patrol.cgi?act=go";
			String szCmd = "lnl_CGI_Request:\r\n" + "GET " + strRequest + "\r\n\r\n";
			MsgData.configHandler  = new Handler() {
				public void handleMessage(Message msg) {
					MsgData.configHandler = null;
				}
			};
			G.device12.NCSSIPCFGRequest(m_lHandle, szCmd);
		}
	}
	
	/**
	 * i is 1-based in HTTP mode, where GotoPreset reads slot i-1, so i must be 1 to 10. Device
	 * mode sends i unchanged as the preset position.
	 */
	void PresetPoint(int i) {
		if(m_nMethod ==1){
			GotoPreset(i);
		}else {
			
			GotoPresetJNI(i);
		}
	}
	private void GotoPresetJNI(int pos) {
		String strCommand = "lnl_PTZ_Request:\r\nPanTiltPresetPositionMove="+pos+"\r\n\r\n";
		G.device12.NCSSendPTZCmd(m_lHandle, strCommand);
		
		
	}
	/**
	 * Does nothing unless slot i-1 was filled by an earlier preset query. Other cameras select the
	 * preset by its URL-encoded name; three-series cameras post the number i instead.
	 */
	private void GotoPreset(int i) {
		if (m_ptprofile[i - 1] != null) {
			if(!m_bIs3XX){
				SetPtCommand(m_SelectedCamera.m_strProtocol + "://"
						+ m_SelectedCamera.m_strCameraIP
						+ "/ptz/ptz_preset.cgi?name="
						+ Uri.encode(m_ptprofile[i - 1].name) + "&act=go");
			}
			else{

				
				Set3XXPtCommand(
						m_SelectedCamera.m_strProtocol + "://"
								+ m_SelectedCamera.m_strCameraIP
								+ "/pantiltcontrol.cgi",""+i
						);
				

			}
		}
	}
	MsgData m_msgData;
	/**
	 * 1 for the HTTP transport, 2 for the device transport; set only by the constructors.
	 */
	int m_nMethod;
}
