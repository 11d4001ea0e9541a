/*
 * Runs one live-camera session for a LiveViewActivity: it picks a connection route, starts the
 * video, finds out what the camera supports, and reports each result to the activity's uiHandle as
 * UI messages. On the direct route the camera is probed over HTTP, and then NIPCAThread reads
 * MJPEG, MPEG4 or H264 frames in a loop, decodes them and appends Bitmaps to bmImageVector, which
 * the view reads. On the relay route StartJNIVideo opens a stream through the streaming SDK, and
 * msgHandle turns the SDK's messages into UI updates. The done flag, m_nStatus and the camera's
 * stream handle are shared by the worker threads and the handlers, and StopVideo tears all of them
 * down. Password changes, local recording and snapshots also go through here.
 */
package utility.ctrl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.weldevo.SDK.INCSRecorder;
import com.weldevo.SDK.MediaInfo;
import com.weldevo.dv12.AudioData;
import com.weldevo.dv12.ChangePWDDialog;
import com.weldevo.dv12.MsgData;
import com.weldevo.dv12.VideoData;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.http.util.EntityUtils;

import welrilix.trendnet.CameraInfo;
import welrilix.trendnet.LiveViewActivity;
import welrilix.trendnet.R;

import utility.misc.G;
import utility.misc.Misc;
import utility.text.Base64;

/**
 * The Context passed in is cast to Activity and LiveViewActivity throughout, so it must be a
 * LiveViewActivity. Most handlers below run on the thread that builds this object, while network
 * work runs on threads started here.
 */
public class CamCtrl {

	// connection route: 1 is local, 2 is relay
	int m_nHRP;
	
	/**
	 * Direction codes: NONE is 0, and the eight compass points run from 1 to 8, going clockwise
	 * from NORTH.
	 */
	class DIR
	{
		public static final int NONE = 0;
		public static final int NORTH = 1;
		public static final int NORTHEAST = 2;
		public static final int EAST = 3;
		public static final int SOUTHEAST = 4;
		public static final int SOUTH = 5;
		public static final int SOUTHWEST = 6;
		public static final int WEST= 7;
		public static final int NORTHWEST = 8;
	}

	//video control
	boolean done = false;

	/**
	 * Set by the SDK reconnect message. StopVideo then stops the stream but keeps the stream
	 * handle, and it clears this flag again.
	 */
	public boolean bReconnect = false;


	/**
	 * Set when a notification dialog is shown after a successful connection. It is cleared when
	 * that dialog reports back, and StopVideo dismisses it if it is still set.
	 */
	NotifyDialog notifyDialog = null;
	int m_nStatus = 1;		//status 1 is not started
							//status 2 is streaming
							//status 3 is starting or the stream ended
	
	private Handler m_NotifyHandler = new Handler() {

		// notifyDialog is cleared first, so a later StopVideo does not try to dismiss a closed
		// dialog. Code 0 undoes the NOSENSOR orientation lock applied when the dialog opened. Code
		// 1 leaves the live view.
		public void handleMessage(Message msg) {
			notifyDialog = null;
			switch(msg.what)
			{
			case 0:
				((Activity)m_Context).setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 1:
				((LiveViewActivity) m_Context).onBackClick(null);
				break;
			}
            super.handleMessage(msg);

		}
	};
	
	////////////////////////////////////////////////////
	//Change password info
	static String m_ChangePWDErrorMessage;
	/**
	 * This handler is static and is reassigned by every constructor, so only the most recently
	 * built CamCtrl receives the result codes. The handler only stores text in
	 * m_ChangePWDErrorMessage; the NCS_CONFIG_RETURN case acts on that text.
	 */
	public static Handler changePWDErrorHandler;
	ChangePWDDialog changePWDDialog = null;
	/**
	 * Progress dialog shared by the password-change flows. Every success and failure path hides it
	 * again.
	 */
	ProgressDialog m_pd = null;
	
	/**
	 * Case 1 changes the password through the SDK stream handle. Case 2 changes it by direct HTTP
	 * on a worker thread. Case 3 leaves the view. Case 4 opens the change dialog for the direct
	 * route. The dialog itself is built with mode 1 for the SDK first-use message and mode 2 for
	 * case 4.
	 */
	Handler changePasswordHandler = new Handler()
	{
        public void handleMessage(Message msg) {
               switch (msg.what) {
               	case 1:
               		m_pd = new ProgressDialog(m_Context);
               		m_pd.show();
               		// A config request needs an SDK stream handle. If no stream has created one
               		// yet, one is made here with an empty local address and the same registration
               		// data that the relay route uses.
               		if (m_CamInfo.m_lHandle == 0) {
						Misc.log(1, "connect sipServer : " + G.sipServer);
						m_CamInfo.m_lHandle = G.device12.NCSSIPCreateStream("");
						G.device12.NCSSIPSetRegData(m_CamInfo.m_lHandle, G.sipServer, "SIP_REG_ID", "SIP_REG_PASSWORD", "", 0);
               		}
               		String strb = "";
               		// The stream address is the camera URL up to its first dot. For example,
               		// "abc.host" becomes "abc", and a URL with no dot is used whole.
               		if (m_CamInfo.m_strCameraUrl.contains(".")) {
               			strb = m_CamInfo.m_strCameraUrl.substring(0, m_CamInfo.m_strCameraUrl.indexOf(".")) ;
            		} else {
            			strb = m_CamInfo.m_strCameraUrl;
            		}
					G.device12.NCSSIPSetStreamAddr(m_CamInfo.m_lHandle, strb);
					G.device12.NCSSIPSetStreamAuth(m_CamInfo.m_lHandle, m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
					G.device12.NCSSIPSetStreamCallback(m_CamInfo.m_lHandle, videoHandler, audioHandler, msgHandler);            		
               		
               		String szCmd ;
               		// With the MAC check on, the command is an lnl_ModifyUser block that carries
               		// the MAC, the new password and the user. Without it, a user_mod.cgi GET is
               		// wrapped in lnl_CGI_Request. Both forms end with a blank line, "\r\n\r\n".
               		if (changePWDDialog.IsCheckingMac()) {
               			szCmd = "lnl_ModifyUser:\r\nmac=" +
               					changePWDDialog.GetMAC() + "\r\n" +
               					"password=" +
               					changePWDDialog.GetNewPWD() + "\r\nuser=" +
               					changePWDDialog.GetID() + "\r\n\r\n";
               		} else {
               			String strRequest ;
                		// When the new ID is "admin", only the password is changed. Any other ID
                		// is also sent as newname, which renames the current account.
                		if (changePWDDialog.GetID().compareTo("admin") == 0) {
                			strRequest = String.format("/config/user_mod.cgi?name=%s&" +
                        			"password=%s&group=Administrator",
                        			m_CamInfo.m_strUserName,
                                	Base64.encode(changePWDDialog.GetNewPWD()));
                		} else {
                			// The new request is made of
                			// 1. Original Name
                			// 2. Base64 encoded password
                			// 3. New user name
                        	strRequest =
                        			String.format("/config/user_mod.cgi?name=%s&" +
                        			"password=%s&newname=%s&" +
                        			"group=Administrator",
                        			m_CamInfo.m_strUserName,
                                	Base64.encode(changePWDDialog.GetNewPWD()),
                                	changePWDDialog.GetID());
                		}
                		
               			szCmd = "lnl_CGI_Request:\r\nGET " + strRequest + "\r\n\r\n";
               		}
               		
			
					// The reply handler is installed before the request is sent, so the reply
					// cannot arrive unhandled. Success is judged by whether the camera info's
					// profile text contains "Admin". On success a worker thread waits 5000 ms,
					// closes the dialogs, saves the new credentials and restarts the video.
					MsgData.configHandler = new Handler()
					{
        				public void handleMessage(Message msg) {
        					if (m_CamInfo.m_strProfileInfo.contains("Admin")) {
        						new Thread() { public void run() {
        						SystemClock.sleep(5000);
        						((Activity)m_Context).runOnUiThread(new Runnable() {
        				   			public void run() {
        			        			m_pd.hide();
        			            		changePWDDialog.dismiss();
        			        		}
        						});
        					
        						// An empty ID keeps the current user name, and only the password
        						// is replaced.
        						if (changePWDDialog.GetID().length() != 0) {
	            					m_CamInfo.m_strUserName = changePWDDialog.GetID();
	            				}
	            				m_CamInfo.m_strUserPswd = changePWDDialog.GetNewPWD();
	            				CameraInfo.WriteListToSQL(m_Context);
	            				m_CamInfo.SetFirstUse(false);
	            				// The reply handler is cleared before the restart, so later config
	            				// replies do not run this success path again.
	            				MsgData.configHandler = null;
	            				StartVideo(G.g_nProfileID);
        						} }.start();
        					} else {
        						((Activity)m_Context).runOnUiThread(new Runnable() {
        				   			public void run() {
        			        			m_pd.hide();
	            						Toast.makeText(m_Context, m_Context.getResources().getString(R.string.IDS_CHANGEPWD_NEWFAILED), Toast.LENGTH_LONG).show();       
        			        		}
        						});
        					}
        				}
        			};
					
					// Sends the assembled command over the SDK handle. The reply comes back
					// through MsgData.configHandler.
					G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle, szCmd);	

               		break;
               	// Direct route. The MAC comparison and the blocking HTTP call run on a new thread,
               	// and every UI change is posted back with runOnUiThread.
               	case 2:
               		m_pd = new ProgressDialog(m_Context);
               		m_pd.show();
               		
               		new Thread()
               		{
               			public void run() {
               				Misc.log(1, m_CamInfo.m_MapDeviceInfo.get("macaddr"));
        					// The MAC address read from the device info is compared with its
        					// colons removed and without regard to case. For example, "00:1A:2B"
        					// is compared as "001A2B" and matches "001a2b".
        					String str = m_CamInfo.m_MapDeviceInfo.get("macaddr").replace(":", "");
	            			Misc.log(1, str);         				
	            			// A MAC mismatch fails only when the dialog is checking the MAC;
	            			// otherwise the request goes ahead.
	            			if (!str.equalsIgnoreCase(changePWDDialog.GetMAC()) && changePWDDialog.IsCheckingMac()) {
	            				((Activity)m_Context).runOnUiThread(new Runnable() {
	            		   			public void run() {
	            		        			m_pd.hide();
                						Toast.makeText(m_Context, m_Context.getResources().getString(R.string.IDS_CHANGEPWD_MACFAILED), Toast.LENGTH_LONG).show();
	            		        		}
	            						});
	            			} else {
	            				HttpRequester hr;
                        		// This URL always names the account "admin", while the request is
                        		// authenticated with the stored user name and password, both as a
                        		// Basic header and through SetAuthData.
                        		if (changePWDDialog.GetID().compareTo("admin") == 0) {
                        			hr = new HttpRequester(String.format("%s://%s/config/user_mod.cgi?n" +
                        					"ame=%s&pas" +
                        					"sword=%s&group=Administrator",
			            					m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP,
			            					"admin",
                                        	Base64.encode(changePWDDialog.GetNewPWD())), null);
                        		} else {
                        			hr = new HttpRequester(String.format("%s://%s/config/user_mod.cgi?name" +
                        					"=%s&password=%s&newname=%s&group=Administrator",
			            					m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP,
			            					"admin",
                                        	Base64.encode(changePWDDialog.GetNewPWD()),
                                        	changePWDDialog.GetID()), null);
                        		}
                        		
	            				String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd);
	            			
			            		hr.SetTimeout(20000, 20000);
			            		hr.AddHeader("Authorization", "Basic " + strAuth);
			            		hr.SetAuthData(m_CamInfo.m_strUserName, 
			            				m_CamInfo.m_strUserPswd);
			            		hr.run();
			            		try {
                					String entity = EntityUtils.toString(hr.GetResultedEntity());
        	            			Misc.log(1, "entity = " + entity);

			 						// The change counts as successful when the response body
			 						// mentions "admin" or "Admin". The thread then waits 5000 ms
			 						// before it closes the dialogs and restarts the video.
			 						if (entity.contains("admin") || entity.contains("Admin")) {
			 							SystemClock.sleep(5000);
			 							((Activity)m_Context).runOnUiThread(new Runnable() {
	        				   			public void run() {
	        			        			m_pd.hide();
	        			        			changePWDDialog.dismiss();
	        			        		}
	        						});
	            					// Same rule as the SDK path: an empty ID leaves the stored
	            					// user name as it is. The new credentials are saved with
	            					// WriteListToSQL before StartVideo reconnects with them.
	            					if (changePWDDialog.GetID().length() != 0) {
	            						m_CamInfo.m_strUserName = changePWDDialog.GetID();
		            				}
		            				m_CamInfo.m_strUserPswd = changePWDDialog.GetNewPWD();
		            				CameraInfo.WriteListToSQL(m_Context);
		            				m_CamInfo.SetFirstUse(false);
		            				StartVideo(G.g_nProfileID);
			            			
			 						} else {
			 							((Activity)m_Context).runOnUiThread(new Runnable() {
		        				   			public void run() {
		        			        			m_pd.hide();
		        						        Toast.makeText(m_Context, m_Context.getResources().getString(R.string.IDS_CHANGEPWD_NEWFAILED), Toast.LENGTH_LONG).show();
		        						       
		        			        		}
		        						});
			 						}//end if admin
			            		} catch (Throwable t) {
			            			t.printStackTrace();
			            			((Activity)m_Context).runOnUiThread(new Runnable() {
			            				public void run() {
			            					m_pd.hide();
			            					Toast.makeText(m_Context, m_Context.getResources().getString(R.string.IDS_CHANGEPWD_NEWFAILED), Toast.LENGTH_LONG).show();
			            				}
			            			});
			            		}
	            			}// end if good
               			}
               		}.start();
               		
               		break;
               		
               	case 3:
						((LiveViewActivity) m_Context).onBackClick(null);
        				break;
        		// Sent by StartVideo when a camera on the direct route reports first use. The
        		// dialog keeps its MAC check only for models whose name contains "751" or "851".
        		case 4:
        			changePWDDialog = new ChangePWDDialog(m_Context, changePasswordHandler, 2);
	        		
	        		String modelName = m_CamInfo.m_MapDeviceInfo.get("model");
	        		Misc.log(1, "model name is %s",modelName);
	        		if (!modelName.contains("751") && !modelName.contains("851")) {
	        			changePWDDialog.DontCheckMAC();
	        		}
        			changePWDDialog.show();
	        		break;
           }
         }
    	};

	/*
	Handles the messages sent by the stream SDK
	*/
	boolean m_bHasMultiProfile = false;
	public boolean isRelay = false;
	public int m_nTotal_duration = -1;
	
	/**
	 * Handles messages from the SDK callbacks (AudioData, MsgData, VideoData) and from the stream
	 * itself. Each error code hides the progress indicator and shows a matching error string on
	 * the view.
	 */
	Handler msgHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// In every error case, the progress indicator is hidden before the message is shown,
			// so the view does not stay on a spinner.
			case MsgData.NCS_REG_FAIL:
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_N01));
				break;
			case MsgData.NCS_CALLOUT_STOPOK:
			case MsgData.NCS_CALLOUT_STOPFAIL:
			case MsgData.NCS_RTP_FD_CLOSE:
			case MsgData.NCS_MEDIA_SESSION_FAIL:
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_C05));
				break;
			case MsgData.NCS_SIP_CAM_BUSY:
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_C02));
				break;
			case MsgData.NCS_NO_ANSWER:
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_C01));
				break;
			case MsgData.NCS_RTP_PACKET_LOSS:
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_N03));
				break;
			case MsgData.NCS_NO_COANSWER:
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_N05));
				break;
			case MsgData.NCS_SIP_OPTIONS_AAA_FAIL:
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_C06));
				break;
			case MsgData.NCS_SIP_CAM_FULL:
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_C03));
				break;
			
			// Relay sessions are limited in time. The total is kept in m_nTotal_duration, and a
			// thread counts the shared MsgData.lmi.Duration down once a second. For example, a
			// Duration of 3 sleeps twice and then stops the video after about 2 s.
			case MsgData.NCS_RELAY_MODE:
			{
				m_nTotal_duration = MsgData.lmi.Duration;
				isRelay = true;
				// count down the relay time, then stop the video
				new Thread() {
					public void run() {
						// With a Duration of zero or less, no countdown runs and the stream is not
						// stopped here. The loop also ends early once the stream handle has been
						// cleared.
						if (MsgData.lmi.Duration > 0 ) {
							while (MsgData.lmi.Duration > 1 && m_CamInfo.m_lHandle != 0L) {
									try {
										sleep(1000);
									} catch (Throwable e) {}
									MsgData.lmi.Duration--;
							}
							StopVideo();
							m_view.SetErrorMessage(
									m_Context.getResources().getString(R.string.IDS_COUNTOK));
						}
					}
				}.start();
				Misc.log(1, "Duration : " + MsgData.lmi.Duration + " Interval : " + MsgData.lmi.Interval);
			}
			break;

			case MsgData.NCS_STOP_STREAM:
				StopVideo();
				break;

			// Talk is offered from this message only for models that are not three-series.
			// Three-series models are checked over HTTP instead.
			case MsgData.NCS_SUPPORT_AUDIO_IN:
				if (!CameraInfo.IsThreeSeries(MsgData.pfi.ModelName))
				{
					m_bHasSpeaker = true;
					 ((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_TALK_OPEN);
				}
				break;
				
			// First use on the SDK route. The MAC check stays on only when the notification text
			// contains "751" or "851".
			case MsgData.NCS_CAM_FIRST_USE:
        		changePWDDialog = new ChangePWDDialog(m_Context, changePasswordHandler, 1);
        		if (!m_CamInfo.szNotification.contains("751") && !m_CamInfo.szNotification.contains("851")) {
        			changePWDDialog.DontCheckMAC();
        		}
        		changePWDDialog.show();
				break;

			// m_ChangePWDErrorMessage is filled by changePWDErrorHandler. While it is null,
			// nothing happens. An empty string (code 0) is success: the new password is stored and
			// the stream is restarted. Any other text is shown as a toast.
			case MsgData.NCS_CONFIG_RETURN: {
				if (m_ChangePWDErrorMessage != null) {
					if (m_ChangePWDErrorMessage.length() == 0) {
						m_pd.hide();
						changePWDDialog.dismiss();
						m_CamInfo.m_strUserPswd = changePWDDialog.GetNewPWD();
						((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_UNHIDEPROGRESS);
						m_view.SetBlenk();
						StartVideo(G.g_nProfileID);
					} else {
            			m_pd.hide();
            			Toast.makeText(m_Context, m_ChangePWDErrorMessage, Toast.LENGTH_LONG).show();
            			Misc.log(1, "Make the text " + m_ChangePWDErrorMessage);
				}}
			}
			break;

			// There is no break here: a user-level login sets m_bIsUser and then runs the same
			// success steps as an admin login.
			case MsgData.NCS_SIP_AAA_USER_SUCCESS:
				m_CamInfo.m_bIsUser = true;
				
			case MsgData.NCS_SIP_AAA_ADMIN_SUCCESS:
				if (G.notificationURL != null) 
				{
					// The notification dialog appears only on route 1 or 2. The URL is checked
					// again on the UI thread, because the posted runnable runs later.
					if (m_nHRP == 1 || m_nHRP == 2) 
					{
						((Activity)m_Context).runOnUiThread(
						new Runnable()
						{
							public void run()
							{
								if (G.notificationURL != null) 
								{
									notifyDialog = new NotifyDialog(m_Context,
	    									android.R.style.Theme_Black_NoTitleBar_Fullscreen,
	                                        m_NotifyHandler,
	                                        m_CamInfo);
									notifyDialog.show();
									((Activity)m_Context).setRequestedOrientation(
											ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
								}
							}
						});
					}
				}
				// The connection succeeded, so any profile change that RestartVideo started is now
				// finished.
				G.g_bChangeProfile = false;
			break;

			case MsgData.NCS_SIP_RECONNNECT:
				bReconnect = true;
				break;

			case MsgData.NCS_SIP_CHANGE_PROFILE_FAIL:
			{
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage("change profile fail, please reload");
			}
			break;

			// The first usable frame has arrived. Status 2 means streaming, which HasSnapshot and
			// StartJNIVideo both check.
			case G.JNI_MESSAGE_ENABLE_SNAPSHOT:
				m_nStatus = 2;
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_SCREENSHOT_OPEN);
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				break;
			case G.JNI_MESSAGE_NO_PT:
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_PT_CLOSE);
				break;
			// Pan/tilt on the SDK route. PTCtrl is built on the stream handle, and the preset list
			// is requested right away, so PresetAlready can later become true.
			case G.JNI_MESSAGE_HAS_PT:
			{
				Misc.log(1, "PT enable!");
				m_PTCtrl = new PTCtrl(m_CamInfo.m_lHandle, msgHandler, CameraInfo.IsThreeSeries(m_CamInfo.GetModelInfo("model")));
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_PT_OPEN);
				m_bHasPT = true;
				m_PTCtrl.GetPresetprofilesJNI();
			}
				break;
			// StartJNIVideo turns SDK audio on. Here it is switched off again, so listening starts
			// only when the user asks for it, and the listen button is enabled.
			case G.JNI_MESSAGE_HAS_AUDIO:
				G.device12.NCSSIPEnableAudio(m_CamInfo.m_lHandle, false);
				m_bHasListen = true;
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_LISTEN_OPEN);
				break;
			// This message code marks config and multi-profile support, and starts the config and
			// music-playback checks.
			case 666666:
				m_bHasConfig = true;
				CheckConfigCapability();
				CheckMusicPlayback();
				m_bHasMultiProfile = true;
				break;
			}
		}
	};

	/**
	 * Stream codec for the direct route: 0 is MJPEG, 1 is MPEG4 and 2 is H264. It is set from the
	 * stream_info response, or forced to 0 for three-series models.
	 */
	public int m_nStrmType;
	int m_nProfileID;
	/**
	 * The frame size comes from the stream_info resolution line, or, for three-series MJPEG, from
	 * the last decoded frame. It sizes the decoder output Bitmaps and the recording.
	 */
	public int strmWidth;
	public int strmHeight;
	/*
	Bitmap imageVector:
	The decoded video frames
	 */
	Vector<Bitmap> bmImageVector;
	Context m_Context;
	CameraInfo m_CamInfo;
	MySurfaceView m_view;

	/**
	 * SDK callback objects. StartJNIVideo creates new ones on each start and registers them with
	 * the stream handle.
	 */
	AudioData audioHandler;
	MsgData msgHandler;
	VideoData videoHandler;
	AACPlayer aacPlayer;
	BufferedInputStream buffer;

	boolean m_bHasPT = false;
	PTCtrl m_PTCtrl;

	boolean m_bHasConfig = false;

	/**
	 * Does nothing until m_bHasConfig is set. The config button is offered only to non-user
	 * accounts, while the multi-profile button is offered to all accounts.
	 */
	public void CheckConfigCapability() {
		if (m_bHasConfig) {
			if (!m_CamInfo.m_bIsUser) {
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_CONFIG_ACTIVE);
			}
			((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_MULTI_PROFILE_OPEN);
		}
	}

	/**
	 * Pending speaker.cgi request. Its handler reads the result from it and then clears it.
	 */
	HttpRequester m_hrCheckSpeakCapability = null;
	boolean m_bHasSpeaker = false;
    /**
     * Parses the speaker.cgi body on the handler's thread. Talk is allowed only if the body has at
     * least two lines, the first line is "enable=yes" (in any case) and the camera is connectable.
     * Exceptions are ignored, which leaves talk off.
     */
    private Handler m_hCheckSpeakCapability = new Handler() {
    	public void handleMessage(Message msg) {
    		try {
    			m_bHasSpeaker = false;

    			String entity = EntityUtils.toString(m_hrCheckSpeakCapability.GetResultedEntity());
    			String[] strConfgs = entity.split("\r\n");
    			// For example, "enable=yes\r\nx=1" turns talk on, while a body with a single line,
    			// or with "enable=no", turns it off.
    			if (strConfgs.length >= 2){
    					String[] strConfEnable = strConfgs[0].split("=");
    					if (strConfEnable.length >= 2) {
    						if ((strConfEnable[0].compareToIgnoreCase("enable") == 0))
    						{
    							if ((strConfEnable[1].compareToIgnoreCase("yes") == 0)) {
    								if (m_CamInfo.isConnectable()) {
    									m_bHasSpeaker = true;
    								}
    							}
    						}
    					}
    			} 

    			if (m_bHasSpeaker) {
					((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_TALK_OPEN);
				} else {
					 ((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_TALK_CLOSE);
				}
		 	} catch (Exception er) {
		 		
		 	} catch (Error err) {
		 		
		 	}
    		
    		// Clearing the request lets CheckSpeakCapability build a fresh one next time.
    		m_hrCheckSpeakCapability = null;
    		super.handleMessage(msg);
    	}
    };


	/**
	 * Set by the listen checks, by the SDK audio message and by NotifyAudioStatusChange. HasListen
	 * returns it.
	 */
	boolean m_bHasListen;
	HttpRequester m_hrCheckListenCapability;
    /**
     * Reading the body is network I/O, so it happens on a new thread. The first line may use the
     * key enable, audio or AudioEnable, and its value must be "yes" or "1". For example,
     * "AudioEnable=1\r\n..." enables listening.
     */
    private Handler m_hCheckListenCapability = new Handler() {
    	public void handleMessage(Message msg) {
    		new Thread()
    		{
    			public void run()
    			{
    				try {
    					m_bHasListen = false;
    					String entity = EntityUtils.toString(m_hrCheckListenCapability.GetResultedEntity());
    					String[] strConfgs = entity.split("\r\n");
    					
    					if (strConfgs.length >= 2){
        					String[] strConfEnable = strConfgs[0].split("=");
        					if (strConfEnable.length >= 2 ) {
    							Misc.log(1, String.format("the confenble is %s %s",strConfEnable[0] , strConfEnable[1]));
        						
        						if ((strConfEnable[0].compareToIgnoreCase("enable") == 0 ||
        								strConfEnable[0].compareToIgnoreCase("audio") == 0||
        								strConfEnable[0].compareToIgnoreCase("AudioEnable") == 0)
        								)
        						{
        							if ((strConfEnable[1].compareToIgnoreCase("yes") == 0)||strConfEnable[1].equals("1")) {
        								Misc.log(1, "listen enable");
        								m_bHasListen = true;
        							}
        						}
        					}
        				} 
    					
    					if (m_bHasListen) {
    						((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_LISTEN_OPEN);
    					} else {
    						 ((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_LISTEN_CLOSE);
    					}
    				} catch (Throwable t) {
    					t.printStackTrace();
    				}
    				// CheckListenCapability starts a request only while this field is null, so
    				// clearing it allows the next check.
    				m_hrCheckListenCapability = null;
    			}
    		}.start();
    		
    		super.handleMessage(msg);
    	}
    };

    // reads the speaker and mic switches from users/notify.cgi
    private Handler m_hCheckCameraCapability = new Handler() {
    	// Reads the notify.cgi response from m_hrCheckListenCapability, the field that
    	// CheckCameraCapabilityNew fills. Every line containing "speaker=" or "mic=" sets its flag
    	// to whether the line contains "on", so the last matching line wins. For example,
    	// "mic=off" turns listening off.
    	public void handleMessage(Message msg) {
    		new Thread()
    		{
    			public void run()
    			{
    				try {
    					String entity = EntityUtils.toString(m_hrCheckListenCapability.GetResultedEntity());
    					String[] strConfgs = entity.split("\r\n");
    					for (String strConf : strConfgs) {
    						if (strConf.contains("speaker=")) {
    							m_bHasSpeaker = strConf.contains("on");
    						}
    						if (strConf.contains("mic=")) {
    							m_bHasListen = strConf.contains("on");
    						}
    					}
    					
    					if (m_bHasListen) {
    						((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_LISTEN_OPEN);
    					} else {
    						((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_LISTEN_CLOSE);
    					}
    					if (m_bHasSpeaker) {
    						((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_TALK_OPEN);
    					} else {
    						((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_TALK_CLOSE);
    					}
    				} catch (Throwable t) {
    					t.printStackTrace();
    				}
    				m_hrCheckListenCapability = null;
    			}
    		}.start();
    		
    		super.handleMessage(msg);
    	}
    };

	/**
	 * MJPEG bytes collected across reads. dataTail is the count of valid bytes at its start.
	 */
	byte[] dataBuffer;
	int dataTail;
	byte[] image;
	int imageLen;	//size of the frame in image
	/**
	 * Time of the first empty MJPEG read, used to measure how long data has been missing.
	 */
	Date m_LastFailureDate;
	
	/**
	 * Set when stream_info mentions AAC. It makes listening use AACPlayer instead of the ADPCM
	 * stream.
	 */
	boolean bUseAAC = false;
	/**
	 * Non-null while listening or talking on the ADPCM route. IsAudioOn and IsTalkOn test these
	 * fields for null.
	 */
	WaveStreamFromCamera m_WaveFromCamera = null;
	WaveStreamToCamera m_WaveToCamera = null;

	/**
	 * Passed to WaveStreamToCamera on the direct route. Code 0 reports that the microphone is
	 * open. Code 1 reports a failure, drops the talk stream and greys out the talk button.
	 */
	Handler m_hSpeakerConnectionWatchdog = new Handler() {
		public void handleMessage(Message msg) {
			((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
			switch (msg.what) {
			case 0:
				Toast.makeText(m_Context, m_Context.getString(R.string.IDS_YOUMAYTALKTOTHEMIC), Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(m_Context, m_Context.getString(R.string.IDS_ERRORWITHOPENINGMIC), Toast.LENGTH_LONG).show();
				m_WaveToCamera = null;
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_TALK_INACTIVE);
				break;
			}
		}
	};

	public CamCtrl(Context context,
			CameraInfo info,
			MySurfaceView view) {
		m_Context = context;
		m_CamInfo = info;
		bmImageVector = new Vector<Bitmap>();
		m_view = view;
		
		// Maps the camera's password-change result codes to text: 0 means success (an empty
		// string), and 4000 to 4004 select the specific failure messages.
		changePWDErrorHandler = new Handler()
		{
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						m_ChangePWDErrorMessage = "";
						break;
					case 4000:
						m_ChangePWDErrorMessage =
							m_Context.getResources().getString(R.string.IDS_CHANGEPWD_UNKNOWNFAILED);
						break;
					case 4001:
						m_ChangePWDErrorMessage =
							m_Context.getResources().getString(R.string.IDS_CHANGEPWD_MACFAILED);
						break;
					case 4002:
						m_ChangePWDErrorMessage =
							m_Context.getResources().getString(R.string.IDS_CHANGEPWD_USERFAILED);
						break;
					case 4003:
						m_ChangePWDErrorMessage =
							m_Context.getResources().getString(R.string.IDS_CHANGEPWD_EXISTFAILED);
						break;
					case 4004:
						m_ChangePWDErrorMessage =
							m_Context.getResources().getString(R.string.IDS_CHANGEPWD_NEWFAILED);
						break;
				}
			}
		};

	}

	/**
	 * Lets the activity move drawing to a new surface without restarting the stream.
	 */
	public void SetView(MySurfaceView view) {
		m_view = view;
	}
	
	/**
	 * Returns the live Vector itself, so items added by the stream threads show up to the caller.
	 */
	public Vector<Bitmap> GetVector() {
		return bmImageVector;
	}
	
	public int GetStatus() {
		return m_nStatus;
	}
	
	/**
	 * Relies on m_PTCtrl, which exists only after pan/tilt support has been found on either route.
	 */
	public void PTAction(int direction) {
		m_PTCtrl.Action(direction);
	}
	
	/**
	 * Presets count as ready once PTCtrl has fetched its profile list, or right away on the direct
	 * route (HRP 1).
	 */
	public boolean PresetAlready() {
		return (m_PTCtrl != null)&&(m_PTCtrl.m_bProfileGet || m_CamInfo.m_nHRP == 1);
	}

	public void PTPreset(int index) {
		m_PTCtrl.PresetPoint(index);
	}

	public void PTPatrol() {
		m_PTCtrl.PTPatrol();
	}
	
	public PTCtrl.PtProfile[] GetPresetList() {
		return m_PTCtrl.GetPresetList();
	}

	public void QueryPreset() {
		m_PTCtrl.QueryPreset();
	}
	
/////////////////////////////////////////////////////////////
	InputStream GetMJPGStream() throws Throwable {
		// The profile ID is added to the URL before formatting; the result is a URL such as
		// ".../video/mjpg.cgi?profileid=2". The caller gets the response stream on HTTP 200 and
		// null for any other status. Timeouts are 20000 each.
		HttpRequester hr = new HttpRequester(String.format("%s://%s/video/mjpg.cgi?profileid=" + m_nProfileID, 
				m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP),
				null);
		
		hr.SetTimeout(20000, 20000);

		String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd);
		hr.AddHeader("Authorization", "Basic " + strAuth);
		hr.SetAuthData(m_CamInfo.m_strUserName, 
				m_CamInfo.m_strUserPswd);

		hr.run();

		if (hr.GetHttpResult() == 200)
			return hr.GetResultedEntity().getContent();
		else
			return null;
	}

	InputStream GetMPEG4Stream() throws Throwable {
		// Same request pattern as GetMJPGStream, for the MPEG4 ACVS stream.
		HttpRequester hr = new HttpRequester(String.format("%s://%s/video/ACVS.cgi?profileid=" + m_nProfileID, 
				m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP),
				null);
		
		hr.SetTimeout(20000, 20000);

		String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd);
		hr.AddHeader("Authorization", "Basic " + strAuth);
		hr.SetAuthData(m_CamInfo.m_strUserName, 
				m_CamInfo.m_strUserPswd);

		hr.run();

		if (hr.GetHttpResult() == 200)
			return hr.GetResultedEntity().getContent();
		else
			return null;
	}

	InputStream GetH264Stream() throws Throwable {
		// Same request pattern as GetMJPGStream, for the H264 ACVS stream.
		HttpRequester hr = new HttpRequester(String.format("%s://%s/video/ACVS-H264.cgi?profileid=" + m_nProfileID, 
				m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP),
				null);
		
		hr.SetTimeout(20000, 20000);

		String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd);
		hr.AddHeader("Authorization", "Basic " + strAuth);
		hr.SetAuthData(m_CamInfo.m_strUserName, 
				m_CamInfo.m_strUserPswd);

		hr.run();

		if (hr.GetHttpResult() == 200)
			return hr.GetResultedEntity().getContent();
		else
			return null;
	}

	/**
	 * Clears done before the worker thread starts, so a StopVideo called before this point does
	 * not block the new session. The route choice and all network probing run on the new thread.
	 */
	public void StartVideo(final int profileID) {
		m_nProfileID = profileID;

		done = false;
		new Thread()
		{
			public void run()
			{
				// Without camera info there is no address or route, so nothing is started.
				if (m_CamInfo == null)
					return;

				// On a local camera, users/verify.cgi is tried up to 4 times with 3000 timeouts.
				// For example, two failures and then an HTTP 200 connect on the third try.
				if (m_CamInfo.isLocal) {
					Misc.log(1, "the %s is local use in startVideo", m_CamInfo.m_strCameraUrl);
					m_nHRP = G.HRP_NIPCA;
					int tryLocalCount = 0;
					boolean canConn = false;
					
					while (tryLocalCount != 4 && !canConn) {
						HttpRequester hr;		
						hr = new HttpRequester(String.format("%s://%s/users/verify.cgi",
								m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP),
								null);
						hr.SetTimeout(3000, 3000);
						hr.AddHeader("Authorization", "Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd));
						hr.SetAuthData(m_CamInfo.m_strUserName, 
								m_CamInfo.m_strUserPswd);
						hr.run();
						int nRet = hr.GetHttpResult();
						if (nRet == 200) {
							canConn = true;
						} else {
								// An error mentioning "refuse" ends the retries at once, since
								// nothing is listening at that address.
								if (hr.GetHttpException() != null) {
									if (hr.GetHttpException().contains("refuse")) {
										break;
									}
								}
						}
						tryLocalCount++;
					}
					// When the local camera cannot be reached, the camera is marked non-local and
					// StartVideo runs again. The second run takes the route from GetHRP and uses
					// the global profile ID, not the profileID argument.
					if (!canConn) {
						m_CamInfo.isLocal = false;
						StartVideo(G.g_nProfileID);
						return;
					}
				} else {
    				m_nHRP = m_CamInfo.GetHRP();
				}
				
				// HRP_NIPCA is direct HTTP, HRP_JNI uses the SDK stream, and the two remaining
				// values only show error messages.
				switch (m_nHRP)
				{
				case G.HRP_NIPCA:
					// Device info is fetched before the first-use test. A first-use camera gets
					// the password dialog, sent as code 4 through changePasswordHandler so that it
					// is built on that handler's thread and not on this worker.
					m_CamInfo.GoRetrieveDeviceCommonInfo(false);
					if (!m_CamInfo.IsFirstUse()) {
						StartNIPCAVideo();
						CheckCameraCapability();
					} else {
						Misc.log(1, "the camera is first use");
						changePasswordHandler.sendEmptyMessage(4);
					}
					break;
				case G.HRP_JNI:
					StartJNIVideo();
					break;
				case G.HRP_N02:
					((LiveViewActivity) m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
					m_view.SetErrorMessage(m_Context.getResources()
							.getString(R.string.IDS_ERROR_MESSAGE_N02));

					break;

				case G.HRP_C01:
					((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
					m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_C01));
					break;
				}
			}
		}.start();
	}

	/**
	 * Reads the model's ptz capability and creates PTCtrl on the direct route, or clears it.
	 */
	private void CheckPTcapable() {
		String strPtzCapability = m_CamInfo.GetModelInfo("ptz");
		// "nosuchcap" contains a "p", so it has to be ruled out before the letter test. After
		// that, any "p" or "t" in any case counts, so "PT" or "t" enables pan/tilt and "z" does
		// not.
		if ( strPtzCapability.compareToIgnoreCase("nosuchcap") == 0) {
			m_bHasPT = false;
		} else {
			if (strPtzCapability.toLowerCase().contains("p") ||
					strPtzCapability.toLowerCase().contains("t"))
				m_bHasPT = true;
			else 
				m_bHasPT = false;
		}
		if (m_bHasPT) {
			m_PTCtrl = new PTCtrl(m_CamInfo);
			((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_PT_OPEN);
		} else {
			m_PTCtrl = null;
			((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_PT_CLOSE);
		}
	}
	
	/**
	 * Copies the global mic and speaker flags only when G.g_bStatusChange is set, then clears that
	 * flag, so each change is applied once.
	 */
	public void NotifyAudioStatusChange() {
		if (G.g_bStatusChange) {
			m_bHasListen = G.g_bMic;
			m_bHasSpeaker = G.g_bSpeaker;
			G.g_bStatusChange = false;
		}
	}
	/**
	 * Blocks the calling thread, polling every 100 ms, until the model info is no longer
	 * "notready". StartVideo calls it from its worker thread.
	 */
	public void CheckCameraCapability() 
	{
		while (m_CamInfo.GetModelInfo("model").equals("notready")) {
			SystemClock.sleep(100);
		}
		// Models that are not three-series report both audio directions through one notify.cgi
		// request. Three-series models need separate mic and speaker requests.
		if (!CameraInfo.IsThreeSeries(m_CamInfo.GetModelInfo("model"))) {
			CheckCameraCapabilityNew();
		} else  {
			CheckListenCapability();
			CheckSpeakCapability();
		}
		
		CheckMusicPlayback();
		CheckPTcapable();
		CheckConfigCapability();
	}
	
	
	/**
	 * Request currently in flight for the music check. Both stages reuse this field and the same
	 * handler.
	 */
	HttpRequester m_hrCheckMusicPlayback = null;
    /**
     * Works in two stages, chosen by m_bHasMusicPlayback. While the flag is false, a response
     * containing "manual" sets it and requests the music list through this same handler. Once the
     * flag is true, the response is parsed as that list.
     */
    private Handler m_hCheckMusicPlayback = new Handler() {
        public void handleMessage(Message msg) {
        	new Thread() {
        		public void run() {
        			try {
	        			String strResp;
	        			// On the direct route (HRP 1) the response is the HTTP body. Otherwise it
	        			// is the camera info's profile text, and the config reply handler is
	        			// cleared so later replies do not come back here.
	        			if (m_CamInfo.m_nHRP == 1) {
		        			String entity = EntityUtils.toString(m_hrCheckMusicPlayback.GetResultedEntity());
	        				strResp = entity;
	        			} else {
	        				strResp = m_CamInfo.m_strProfileInfo;
	        				MsgData.configHandler = null;
	        			}
	        			if (!m_bHasMusicPlayback) {
		        			if (strResp.contains("manual")) {
		        				m_bHasMusicPlayback = true;
		        				m_hrCheckMusicPlayback = new HttpRequester(String.format("%s://%s/music/sys_music_list.cgi", 
		        						m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP), m_hCheckMusicPlayback);

		        				String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd);
		        				m_hrCheckMusicPlayback.AddHeader("Authorization", "Basic " + strAuth);
		        				m_hrCheckMusicPlayback.SetAuthData(m_CamInfo.m_strUserName, 
		        						m_CamInfo.m_strUserPswd);
		        				new Thread(m_hrCheckMusicPlayback).start();

		        			} else {
		        				m_bHasMusicPlayback = false;
		        			}
	        			} else {
	        				// Drops everything up to the second '='. For example, "a=list=s1:s2"
	        				// leaves "s1:s2".
	        				m_hrCheckMusicPlayback = null;
	        				Misc.log(1, "music return = %s", strResp);
	        				strResp = strResp.substring(strResp.indexOf('=') + 1);
	        				strResp = strResp.substring(strResp.indexOf('=') + 1);
		        				if (m_music_list == null) {
		        					m_music_list = new Vector<String> ();
		        				} else {
		        					m_music_list.clear();
		        				}
		        				strResp = strResp.trim();	
		        				// Splits on ':'. For example, "s1:s2" adds "s1" and then "s2"
		        				// after the loop. An empty remainder still adds one empty entry.
		        				while (strResp.indexOf(':') != -1) {
		        					m_music_list.add(strResp.substring(0, strResp.indexOf(':')));
		        					strResp = strResp.substring(strResp.indexOf(':') + 1);
		        				}

		        				// The music dialog is built on the UI thread and immediately
		        				// starts checking whether music is playing.
		        				m_music_list.add(strResp);
		    					((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_MUSIC_PLAYBACK_OPEN);

		    					((Activity)m_Context).runOnUiThread(new Runnable(){
		    						public void run() {
								        m_MusicPlaybackDialog = new MusicPlayback(m_Context,
								        		m_music_list,
								        		m_CamInfo);
								        m_MusicPlaybackDialog.StartCheckMusicPlaying();
		    						}
		    					});
	        			}
        			} catch (Throwable er) {
        				er.printStackTrace();
        			}
        		}
        	}.start();
        	super.handleMessage(msg);
        }
    };

    Vector<String> m_music_list = null;
    boolean m_bHasMusicPlayback = false;
    
    /**
     * On the direct route, playback stays off until audio_player_mode.cgi reports "manual". On the
     * SDK route, the stream info is checked here, and the flag is set before the list request, so
     * its reply goes straight to list parsing.
     */
    public void CheckMusicPlayback() {
    	if ( m_CamInfo.m_nHRP == 1) {
    		m_bHasMusicPlayback = false; //must switch on by GET Request

    		m_hrCheckMusicPlayback = new HttpRequester(String.format("%s://%s/music/audio_player_mode.cgi",
    				m_CamInfo.m_strProtocol, m_CamInfo.m_strCameraIP),
    				m_hCheckMusicPlayback);
    		
    		String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd);
    		m_hrCheckMusicPlayback.AddHeader("Authorization", "Basic " + strAuth);
    		m_hrCheckMusicPlayback.SetAuthData(m_CamInfo.m_strUserName, 
    				m_CamInfo.m_strUserPswd);
    		new Thread(m_hrCheckMusicPlayback).start(); 
    	} else {
    		if (m_CamInfo.m_strStreamInfo.contains("manual")) {
    			m_bHasMusicPlayback = true;

    			String strRequest = "/music/sys_music_list.cgi";
    			String szCmd = "lnl_CGI_Request:\r\n" +
        				"GET " +
        				strRequest +
        				"\r\n\r\n";

    			// The handler is installed before the request is sent, so the SDK delivers the
    			// list reply to it.
    			MsgData.configHandler = m_hCheckMusicPlayback;

    			G.device12.NCSSIPCFGRequest(m_CamInfo.m_lHandle, szCmd);
    		} else {
    			m_bHasMusicPlayback = false;
    		}
    		
    	}
    }
    
	/**
	 * Runs on its own thread because it waits for the model info. It starts a notify.cgi request
	 * only if no listen request is still pending, since both share m_hrCheckListenCapability.
	 */
	public void CheckCameraCapabilityNew() {
		new Thread() {
			public void run() {

				while (m_CamInfo.GetModelInfo("model").equals("notready")) {
					SystemClock.sleep(100);
				}
				// Both flags are reset, so a failed or missing response leaves listen and talk
				// off.
				m_bHasListen = false;
				m_bHasSpeaker = false;

				if (m_hrCheckListenCapability == null) {
					Misc.log(1, "%s", m_CamInfo.GetModelInfo("model"));
					m_hrCheckListenCapability = new HttpRequester(
							String.format("%s://%s/users/notify.cgi",
									m_CamInfo.m_strProtocol,
									m_CamInfo.m_strCameraIP), 
							m_hCheckCameraCapability);
					String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd);

					m_hrCheckListenCapability.SetTimeout(20000, 20000);
					m_hrCheckListenCapability.AddHeader("Authorization", "Basic " + strAuth);
					m_hrCheckListenCapability.SetAuthData(m_CamInfo.m_strUserName, 
							m_CamInfo.m_strUserPswd);
					new Thread(m_hrCheckListenCapability).start();
				}

			}
		}.start();
	}

	
	/**
	 * Turns talk off, then asks config/speaker.cgi. m_hCheckSpeakCapability turns talk back on
	 * only for an "enable=yes" reply.
	 */
	private void CheckSpeakCapability() {
		m_bHasSpeaker = false;


		m_hrCheckSpeakCapability = new HttpRequester(
		m_CamInfo.m_strProtocol + "://" + m_CamInfo.m_strCameraIP + "/config/" +
				"speaker.cgi",
				m_hCheckSpeakCapability);

		String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":" +
				m_CamInfo.m_strUserPswd);
		m_hrCheckSpeakCapability.SetTimeout(20000, 20000);
		m_hrCheckSpeakCapability.AddHeader("Authorization", "Basic " + strAuth);
		m_hrCheckSpeakCapability.SetAuthData(m_CamInfo.m_strUserName,
				m_CamInfo.m_strUserPswd);
		new Thread(m_hrCheckSpeakCapability).start();
	}


	
	/**
	 * Three-series models are asked at iaudio.cgi, other models at config/mic.cgi. A request still
	 * in flight blocks a new one.
	 */
	private void CheckListenCapability() {
		m_bHasListen = false;
		if (m_hrCheckListenCapability == null) {
			Misc.log(1, "%s", m_CamInfo.GetModelInfo("model"));
			Misc.log(5, "%s", CameraInfo.IsThreeSeries(m_CamInfo.GetModelInfo("model")));
			if (CameraInfo.IsThreeSeries(m_CamInfo.GetModelInfo("model"))) {
				Misc.log(5, "the listen check 3xx cgi");
				m_hrCheckListenCapability = new HttpRequester(
						String.format("%s://%s/iaudio.cgi",
								m_CamInfo.m_strProtocol,
								m_CamInfo.m_strCameraIP), 
								m_hCheckListenCapability);
			} else {
				Misc.log(5, "the listen check taipei cgi");
				m_hrCheckListenCapability = new HttpRequester(
						String.format("%s://%s/config/mic.cgi",
								m_CamInfo.m_strProtocol,
								m_CamInfo.m_strCameraIP), 
								m_hCheckListenCapability);
			}
			String strAuth = Base64.encode(m_CamInfo.m_strUserName + ":" + m_CamInfo.m_strUserPswd);
			m_hrCheckListenCapability.SetTimeout(20000, 20000);
			m_hrCheckListenCapability.AddHeader("Authorization", "Basic " + strAuth);
			m_hrCheckListenCapability.SetAuthData(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
			new Thread(m_hrCheckListenCapability).start();
		}
	}
	
	
	/**
	 * Decoder for the direct route's MPEG4 and H264 frames. 0 means there is none; the first frame
	 * creates it, and NIPCAThread destroys it and resets it to 0.
	 */
	long m_lDecoderHandle;
	/**
	 * Does nothing while already streaming (status 2). Otherwise it sets status 3, creates fresh
	 * callbacks and, if needed, a stream handle, then starts the stream with the current profile.
	 */
	void StartJNIVideo() {
		G.bJNIRunning = true;
		if (m_nStatus != 2) {
			m_nStatus = 3;
			audioHandler = new AudioData();
			msgHandler = new MsgData();
			videoHandler = new VideoData();
			videoHandler.m_camCtrl = this;
			// A new stream handle is registered with the phone's Wi-Fi IPv4 address and the
			// camera's API version. An existing handle is reused as it is.
			if (m_CamInfo.m_lHandle == 0L) {
					Misc.log(1, "connect sipServer : " + G.sipServer);
					 
					WifiManager wifiMgr = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
    				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    				int ip = wifiInfo.getIpAddress();
    				String ipAddress = Formatter.formatIpAddress(ip);
    				Misc.log(1, "wifi ip is %s", ipAddress);
					m_CamInfo.m_lHandle = G.device12.NCSSIPCreateStream(ipAddress);
					Misc.log(1, "m_lHandle = %d", m_CamInfo.m_lHandle);
					G.device12.NCSSIPSetRegDataRefer(m_CamInfo.m_lHandle, G.sipServer, "SIP_REG_ID", "SIP_REG_PASSWORD", "", 0, "", 0, "", "", 0, 0, m_CamInfo.m_strLNLApiVer);

			}
			// These static fields route every SDK callback to this object's msgHandle and frame
			// Vector. They are set before the callbacks are registered and the stream is started.
			AudioData.msgHandle = msgHandle;
			MsgData.msgHandle = msgHandle;
			MsgData.camInfo = m_CamInfo;
			VideoData.bmImageVector = bmImageVector;
			VideoData.msgHandle = msgHandle;
			
				String strb = "";
				// Same rule as the password flow: the host part up to the first dot becomes the
				// stream address.
				if (m_CamInfo.m_strCameraUrl.contains(".")) {
					strb = m_CamInfo.m_strCameraUrl.substring(0, m_CamInfo.m_strCameraUrl.indexOf(".")) ;
				} else {
					strb = m_CamInfo.m_strCameraUrl;
				}
				Misc.log(1, "hid == %s", strb);

				G.device12.NCSSIPSetStreamAddr(m_CamInfo.m_lHandle, strb);

				G.device12.NCSSIPSetStreamAuth(m_CamInfo.m_lHandle, m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
				G.device12.NCSSIPSetStreamCallback(m_CamInfo.m_lHandle, videoHandler, audioHandler, msgHandler);
				G.device12.NCSSIPEnableVideo(m_CamInfo.m_lHandle, true);
				
				G.device12.NCSSIPEnableAudio(m_CamInfo.m_lHandle, true);

				// Reconnect and resend are turned off in the SDK, while dropping frames is turned
				// on.
				G.device12.NCSSIPSetReconnect(m_CamInfo.m_lHandle, false);
				G.device12.NCSSIPSetResend(m_CamInfo.m_lHandle, false);
				G.device12.NCSSIPSetDropFrames(m_CamInfo.m_lHandle, true);
				// StopVideo may have run during setup. If it has, the stream is not started.
				if (!done) {
					G.device12.NCSSIPStartStream(m_CamInfo.m_lHandle, m_nProfileID);
				}
			}
	}

	/**
	 * Profile switch on the SDK route. It needs videoHandler from StartJNIVideo. The current
	 * decoder is discarded and the stream is restarted on the same handle. G.g_bChangeProfile
	 * stays set until a login-success message clears it.
	 */
	public void RestartVideo(int profileID) {
		G.g_bChangeProfile = true;
		m_nProfileID = profileID;
		videoHandler.DestroyDecoder();
		Misc.log(1, "start stream at restart video");
		int ret = G.device12.NCSSIPStartStream(m_CamInfo.m_lHandle, m_nProfileID);
		Misc.log(1, "the start stream return %d", ret);
	}

	/**
	 * Most recent decoded frame. It is null after a failed decode.
	 */
	Bitmap m_bmVideoSnapshot;
	/**
	 * Handles one frame per call, looping under NIPCAThread. When not streaming, it opens the H264
	 * or MPEG4 stream first, then reads one header and its payload, records the payload if
	 * recording is on, and decodes it.
	 */
	void NIPCARunningACVS() {
		ACS_VideoHeader header = null;
		try {
			if (m_nStatus != 2) {
				Misc.log(3, "Connection");
				
				// If m_nStrmType has some other value, the previous stream is read again without
				// reconnecting.
				if (m_nStrmType == 2) {
					buffer = new BufferedInputStream(
							GetH264Stream());
				} else if (m_nStrmType == 1) {
					buffer = new BufferedInputStream(
							GetMPEG4Stream());
				}

				m_nStatus = 2;
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_SCREENSHOT_OPEN);
			}

			header = new ACS_VideoHeader();
			header.ReadACSVideoHeader(buffer);
			
			
			// ReadACSVideoHeader leaves -1 in this byte when the stream ends. Status 3 then marks
			// the stream as ended, while the loop keeps calling.
			if (header.ulHdrID[3] == -1) {
				Misc.log(1, "buffer done");
				
				m_nStatus = 3;
				return;
			}

			// The payload length comes from four little-endian header bytes. For example,
			// {0x10,0x27,0,0} gives 10000 bytes.
			temp = new byte[byte2int(header.ulDataLength)];
			int readNum = buffer.read(temp, 0, byte2int(header.ulDataLength));
			// read() may return fewer bytes than asked for, so reading continues until the whole
			// payload is in temp.
			while (readNum != byte2int(header.ulDataLength)) {
				readNum = readNum + buffer.read(
						temp, readNum,
						byte2int(header.ulDataLength) - readNum);
			}
			
			// The raw compressed payload is recorded before decoding, so recording does not depend
			// on decoder output.
			if (m_bIsRecording && m_lRecordingHandle > 0) {
				
				if (m_nStrmType == 2) {
					// Timestamp in microseconds. For example, 5 s and 250000 µs give 5250000.
					long llTimeStamp = (byte2unsignedint(header.ulTimeSec) * 1000000)
							+ (byte2unsignedint(header.ulTimeUSec));

					int lSeqNo = byte2int(header.ulSequenceNumber);
					Misc.log(1, "%d, %d", llTimeStamp, lSeqNo);
					long lRet = m_recorder.NCSRecordVideo(
							m_lRecordingHandle,
							INCSRecorder.RECFMT_H264,
							temp, temp.length,
							llTimeStamp,
							lSeqNo);
					Misc.log(3, "h264 NCSRecordVideo return %d", lRet);
				} else if (m_nStrmType == 1) {
					long llTimeStamp = (byte2unsignedint(header.ulTimeSec) * 1000000)
							+ (byte2unsignedint(header.ulTimeUSec));

					int lSeqNo = byte2int(header.ulSequenceNumber);
					long lRet = m_recorder.NCSRecordVideo(
							m_lRecordingHandle,
							INCSRecorder.RECFMT_MPEG4,
							temp, temp.length,
							llTimeStamp,
							lSeqNo);
					Misc.log(3, "mpeg4 NCSRecordVideo return %d", lRet);
				}
			}
					
			// The output size comes from stream_info, so decoded frames are expected at strmWidth
			// × strmHeight.
			MediaInfo stInfo = new MediaInfo();
			stInfo.nWidth = strmWidth;
			stInfo.nHeight = strmHeight;

			// The first payload of a session is used to configure the new decoder, with 32-bit
			// output. It is not shown, and decoding starts with the next frame.
			if (m_lDecoderHandle == 0) {
				
				Misc.log(1, "create decoder");

				m_lDecoderHandle = G.m_decoder.NCSCreateDecoder(m_nStrmType);

				stInfo.nFrmBufFmt = MediaInfo.DEF_BUFFMT_DIB32;
				stInfo.nBitCount = 32;
			
				G.m_decoder.NCSInitConfig(m_lDecoderHandle,
						stInfo,
						temp, temp.length);

			
			} else {

				if (temp == null)
					return;
				old = new Date();
				byte[] byOutBuf = G.m_decoder.NCSDecode(m_lDecoderHandle, temp, temp.length);
				long l = new Date().getTime() - old.getTime();


				// An empty or null decoder result clears m_bmVideoSnapshot, and nothing is queued.
				if ( (byOutBuf != null) && (byOutBuf.length > 0) ) {

					// copyPixelsFromBuffer needs at least width × height × 4 bytes. For example,
					// 640×480 needs 1228800 bytes.
					m_bmVideoSnapshot = Bitmap.createBitmap(
							stInfo.nWidth,
							stInfo.nHeight,
							Bitmap.Config.ARGB_8888);
					m_bmVideoSnapshot.copyPixelsFromBuffer(ByteBuffer.wrap(byOutBuf, 0, byOutBuf.length));
					long ltest = new Date().getTime() - old.getTime();
					// While paused, frames are still decoded, which keeps the decoder state
					// current, but they are not queued for display.
					if (!m_bPause) {
						bmImageVector.add(m_bmVideoSnapshot);
					}
				} else {
					Misc.log(5, "is null ");
					m_bmVideoSnapshot = null;
				}
			}

			// A 1 ms sleep between frames lets other threads run.
			Thread.sleep(1);

		} catch (OutOfMemoryError e) {
			// Running out of memory logs the payload length and ID bytes; the status is left
			// unchanged.
			Misc.log(1, "the databyte = " + (int)header.ulDataLength[0] + "     " + (int)header.ulDataLength[1] );
			Misc.log(1, "the id = " + (int)header.ulHdrID[0] + "     " + (int)header.ulHdrID[1] );
			e.printStackTrace();
		}catch (SocketTimeoutException e) {
			// A timeout sets status 1, so the next call opens the stream again.
			Misc.log(5, "operation timeout");
			m_nStatus = 1;
			e.printStackTrace();
		} catch (Throwable t) {
			// Any other error stops the whole session.
			Misc.log(5, "throws!!");
			m_nStatus = 1;
			t.printStackTrace();
			StopVideo();
		}
	}
	
	
	/**
	 * MJPEG frames carry no sequence number, so this counter provides one for recording.
	 */
	private int m_nSimSeq = 0;
	/**
	 * Handles one network read per call. It opens the stream when not streaming; a missing stream
	 * stops the session. Bytes are added to dataBuffer, and once more than 30 × 1024 = 30720 bytes
	 * are held, one JPEG frame is cut out, recorded if needed, scaled to the screen and queued.
	 */
	void NIPCARunningMJPG() {
		int retry = 0;
		try {
			if (m_nStatus != 2) {
				InputStream mjpg = GetMJPGStream();
				if (mjpg == null) {
					StopVideo();
					return;
				}
				buffer = new BufferedInputStream(mjpg);
				m_nStatus = 2;
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_SCREENSHOT_OPEN);
			}

			if (temp == null)
				temp = new byte[G.TEMPSIZE];
			// read() fills at most temp.length bytes. If dataBuffer cannot hold them, arraycopy
			// throws an index exception, which is handled below.
			int len = buffer.read(temp);
			if (len > 0) {
				System.arraycopy(temp, 0, dataBuffer, dataTail, len);
				dataTail = dataTail + len;
			} else {
				// retry starts at 0, so any empty read sets status 1 and returns, and the next
				// call opens the stream again.
				if (m_LastFailureDate == null)
					m_LastFailureDate = new Date();
				Date current = new Date();
				long diff = current.getTime() - m_LastFailureDate.getTime();

				if (retry >= 0) {
					m_nStatus = 1;
					return;
				}
				if (diff > 3000) {
					retry++;
					Misc.log(3, "Connection at read no data");
					buffer = new BufferedInputStream(
							GetMJPGStream());
					m_nStatus = 2;
				}
			}
			// Clears the bytes just copied out, so temp starts clean for the next read.
			for  (int i = 0; i < len; i++) {
				temp[i] = 0;
			}

			// Frames are parsed only after about 30 KB has built up, so a complete frame and the
			// next start marker are likely to be in the buffer.
			if (dataTail > 30 * 1024 ) {
				if (ParseImageByteArray()) {			
					if (m_bIsRecording && m_lRecordingHandle > 0) {
						long llTimeStamp = System.currentTimeMillis() * 1000;
						long lRet = m_recorder.NCSRecordVideo(
								m_lRecordingHandle,
								INCSRecorder.RECFMT_MJPEG,
								image, imageLen,
								llTimeStamp,
								m_nSimSeq);
						Misc.log(3, "mjpeg NCSRecordVideo return %d", lRet);
					}

					// A first pass with inJustDecodeBounds reads only the frame size.
					// Misc.computeSampleSize then picks a sample size from that size and the
					// screen's pixel count, and a second pass decodes the downscaled Bitmap.
					DisplayMetrics dm = new DisplayMetrics();
					((Activity)m_Context).getWindowManager().getDefaultDisplay().getMetrics(dm);
					
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(image, 0, image.length, opts);
					opts.inSampleSize = Misc.computeSampleSize(opts, -1, dm.widthPixels*dm.heightPixels);
					opts.inJustDecodeBounds = false;
					m_bmVideoSnapshot =  BitmapFactory.decodeByteArray(image, 0, image.length, opts);
					// Three-series streams have no stream_info, so the size of the decoded frame
					// becomes the stream size.
					if (CameraInfo.IsThreeSeries(m_CamInfo.GetModelInfo("model"))) {
						strmWidth = m_bmVideoSnapshot.getWidth();
						strmHeight = m_bmVideoSnapshot.getHeight();
					}
					
					if (m_bmVideoSnapshot != null)
						if (!m_bPause) {
							bmImageVector.add(m_bmVideoSnapshot);
						}
					
					m_nSimSeq++;

				} // end parse

			} // if data tail is exceeded

		} catch (ArrayIndexOutOfBoundsException e) {
			// An overflow discards every buffered byte and starts collecting again from empty.
			Misc.log(3, "dataBuffer OutOfBounds");
			dataTail = 0;
			for (int i = 0; i < G.DATABUFFERSIZE; i++) {
				dataBuffer[i] = 0;
			}
		} catch (SocketTimeoutException e) {
			Misc.log(3, "operation timeout");
			m_nStatus = 1;
			e.printStackTrace();
		} catch (Throwable t) {
			Misc.log(3, "throws!!");
			t.printStackTrace();
		}

	}

	/**
	 * Scratch buffer shared by both loops. It has G.TEMPSIZE bytes for MJPEG reads and is resized
	 * to each ACVS payload.
	 */
	byte[] temp;

	// cuts the first complete JPEG frame (from one SOI marker to the next) out of dataBuffer into image
	boolean ParseImageByteArray() throws Throwable {
		boolean bIsReady = false;
		boolean bFoundJPEG = false;
		int startTag = 0;
		// The whole image buffer is zeroed, so no bytes from a larger earlier frame remain in it.
		for (int i = 0; i < G.IMAGEBUFFERSIZE; i++) {
			image[i] = 0;
		}
		// A frame runs from the first 0xFF 0xD8 pair to just before the next one. If fewer than
		// two such pairs are buffered, the method returns false, and the data is kept for a later
		// call.
		for (int loop1 = 0; 
				bFoundJPEG == false && loop1 < dataTail;
				loop1++) {
			if (loop1 + 1 != dataTail ) {
				if (dataBuffer[loop1] == (byte) 0xFF &&
						dataBuffer[loop1 + 1] == (byte) 0xD8) {
					startTag = loop1;
					for (int loop2 = loop1 + 1;
							bFoundJPEG == false && loop2 < dataTail;
							loop2++) {
						if (loop2 + 1 != dataTail) {
							if (dataBuffer[loop2] == (byte) 0xFF &&
									dataBuffer[loop2 + 1] == (byte) 0xD8) {
								// For example, with markers at 10 and 5010, endTag is 5009 and the
								// frame size is 5000. Afterwards dataTail is reduced by 5010.
								int endTag = loop2 - 1;
								int size = endTag - startTag + 1;
								System.arraycopy(dataBuffer, startTag, image, 0, size);
								imageLen = size;
								// The bytes from the second marker on are moved to the front.
								// Bytes before the first marker are dropped together with the
								// frame.
								System.arraycopy(dataBuffer, endTag + 1, dataBuffer, 0, dataTail - endTag );
								dataTail = dataTail - endTag - 1;
								return true;
							}
						}
					} // for 2
				} // if
			} // if
		} // for 1
		
		return bIsReady;
	}

	
	/**
	 * Set just before each decode. The elapsed time is measured but not acted on.
	 */
	Date old = null;

	/**
	 * Runs the streaming loop for the direct route until done is set. The MJPEG buffers are
	 * allocated anew on each start.
	 */
	public class NIPCAThread extends Thread {
		 
		public void run() {
				Misc.log(1, "NIPCAThread running");
					// Stream type 0 uses the MJPEG loop; any other type uses the ACVS loop, which
					// decodes through the native decoder.
					if (m_nStrmType == 0) {
						dataBuffer = new byte[G.DATABUFFERSIZE];
						image = new byte[G.IMAGEBUFFERSIZE];

						while (!done) {
							NIPCARunningMJPG();
						}
					} else {
						while (!done) {
							NIPCARunningACVS();
						}
						Misc.log(1, "Destroy decoder");
						
						// The decoder is destroyed and reset to 0 when the loop ends, so the next
						// session creates and configures a new one.
						if (m_lDecoderHandle != 0) {
							G.m_decoder.NCSDestroyDecoder(m_lDecoderHandle);
							m_lDecoderHandle = 0;
						}
					}
					Misc.log(1, "NIPCAThread done");
            
		} // end run
	}
	
	
	public boolean IsRecording() {
		return m_bIsRecording;
	}
	public long GetRecordingHandle() {
		return m_lRecordingHandle;
	}
	public INCSRecorder GetRecorder() {
		return m_recorder;
	}
	
	/**
	 * A recorder exists from construction. Stopping a recording destroys it and sets it to null,
	 * and the next start creates a new one.
	 */
	boolean m_bIsRecording = false;
	long m_lRecordingHandle = 0;
	INCSRecorder m_recorder = new INCSRecorder();
	/**
	 * Toggles recording. Stopping destroys the recorder handle and asks the media scanner to
	 * rescan storage. Starting checks external storage, builds a folder from the friendly name,
	 * sets up chunking and free-space limits, and starts recording as AVI for MJPEG or MP4 for
	 * other stream types.
	 */
	public void Record() {
		if (m_bIsRecording)
		{
			m_bIsRecording = false;
			if (m_lRecordingHandle > 0 && m_recorder != null) {
				m_recorder.NCSStopRecordingStreamIn(m_lRecordingHandle, 0);
                m_recorder.NCSDestroyRecorder(m_lRecordingHandle);
                m_lRecordingHandle = 0;
                m_recorder = null;
			}
			MediaScannerConnection.scanFile(m_Context, new String[] {"/mnt/sdcard"}, null, null);

		} else {
			// A recorder handle is created only when none exists. If creation returns 0, nothing
			// else happens.
			if (m_lRecordingHandle == 0) {
				if (m_recorder == null)
					m_recorder = new INCSRecorder();
				if (m_recorder != null)
					m_lRecordingHandle = m_recorder.NCSCreateRecorder(0);
			}
			if (m_lRecordingHandle != 0) {
				boolean isOnRecording = m_recorder.NCSIsOnRecordingStreamIn(m_lRecordingHandle, 0);
				
				if (!isOnRecording) {

					try {  
		                  
		                // A removed card or a read-only card stops the start with a toast, and
		                // m_bIsRecording stays false.
		                if (Environment.getExternalStorageState().equals(  
		                        Environment.MEDIA_REMOVED)) {
		            		Toast.makeText(m_Context, m_Context.getString(R.string.IDS_CUSTM_YOUDONTHAVESDCARD), Toast.LENGTH_LONG).show();
		                    return;  
		                } else if (Environment.getExternalStorageState().equals(  
		                        Environment.MEDIA_MOUNTED_READ_ONLY)) {
		            		Toast.makeText(m_Context, m_Context.getString(R.string.IDS_CUSTM_READONLYSDCARD), Toast.LENGTH_LONG).show();
		                    return;  
		                } else {  
		                    
		                	String strRenamedFriendlyName = new String();
		                	// Removes characters that are not allowed in file names, and spaces.
		                	// For example, "Front Door?" becomes "FrontDoor".
		                	for (int jdex = 0; jdex < m_CamInfo.m_strCameraFriendlyName.length(); jdex++) {
		                		char c = m_CamInfo.m_strCameraFriendlyName.charAt(jdex);
		                		
		                    	if (	c != '\\' && 
		                    			c != '/' &&
		                    			c != ':' &&
		                    			c != '*' &&
		                    			c != '?' &&
		                    			c != '"' &&
		                    			c != '\'' &&
		                    			c != '<' &&
		                    			c != '>' &&
		                    			c != '|' && 
		                    			c != (char)32 ) {
		                    		strRenamedFriendlyName = strRenamedFriendlyName + c;
		                    	}
			            	}
		                	
		                	String strFolderName = "/mnt/sdcard/TRENDnet_Cloud/recording/" +
									strRenamedFriendlyName +
									"/";
			                File vPath = new File(strFolderName);  
			                    
			                if (!vPath.exists()) {  
			                	vPath.mkdirs();
			                }
			                
			                // Interval 60 and loop mode set how the recording is split into files
			                // and reused. Units are whatever the recorder library defines.
			                m_recorder.NCSSetRecordingInterval(m_lRecordingHandle, 0, 60);
			                m_recorder.NCSSetRecordingLoop(m_lRecordingHandle, true);
							// 200 × 4 × 1024 = 819200, passed as the free-space reserve.
							m_recorder.NCSPreserveDiskFreeSpace(m_lRecordingHandle, 200* 4* 1024);
							m_recorder.NCSSetRecordingVideoInfo(m_lRecordingHandle, strmWidth, strmHeight);

							// 0 is passed when listening is on and 1 when it is off, which selects
							// the recording's audio and video option.
							long avOp = 0;
							if (IsAudioOn())
								avOp = 0;
							else
								avOp = 1;
							Misc.log(1, "avOP = %d", avOp);
			

							long lRet;
							if (m_nStrmType == 0) {
								lRet = m_recorder.NCSStartRecordingStreamIn(
										m_lRecordingHandle, avOp, strFolderName , INCSRecorder.FILETYPE_AVI);
							} else {
								lRet = m_recorder.NCSStartRecordingStreamIn(
										m_lRecordingHandle, avOp, strFolderName , INCSRecorder.FILETYPE_MP4);
							}
							Misc.log(5, "NCSStartRecordingStreamIn return %d", lRet);
			                m_bIsRecording = true;
		                } // end if from sdcard
	                } catch (Exception e) {
	                	// Logs the file and line from the third stack frame of the exception.
	                	Misc.log(5, String.format("there was an exception happened at %s(%d)",e.getStackTrace()[2].getFileName(), e.getStackTrace()[2].getLineNumber()));
	                }
				} // is on recording
			}
		}
	}
	
	
	/**
	 * Probes the camera before streaming. Three-series models are asked for image.jpg and other
	 * models for users/stream_info.cgi. m_hVideoPoller decides what to do with the HTTP result.
	 */
	void StartNIPCAVideo() {
		String strJpgRequest;
		if (CameraInfo.IsThreeSeries(m_CamInfo.GetModelInfo("model"))) {
			strJpgRequest = String.format("%s://%s/image.jpg",
					m_CamInfo.m_strProtocol, 
					m_CamInfo.m_strCameraIP);
		} else {
    		strJpgRequest = String.format("%s://%s/users/stream_info.cgi",
    					m_CamInfo.m_strProtocol, 
    					m_CamInfo.m_strCameraIP);
		}
		
		m_hrVideoPoller = new HttpRequester(strJpgRequest, m_hVideoPoller);

		m_hrVideoPoller.SetTimeout(20000, 20000);
		
		m_hrVideoPoller.AddHeader("Authorization",
				"Basic " + Base64.encode(m_CamInfo.m_strUserName + ":" +
				m_CamInfo.m_strUserPswd));

		m_hrVideoPoller.SetAuthData(m_CamInfo.m_strUserName,
				m_CamInfo.m_strUserPswd);

		new Thread(m_hrVideoPoller).start();
	}

	HttpRequester m_hrVideoPoller;
	/**
	 * HTTP 200 starts streaming, 401 stops with the login error, and any other code stops with the
	 * connection error.
	 */
	Handler m_hVideoPoller = new Handler() 
	{
    	public void handleMessage(Message msg) 
    	{
    		int returnCode = m_hrVideoPoller.GetHttpResult();
    		if (returnCode == 200)
    		{
    			// The notification dialog opens only on route 1 or 2, and only if the session has
    			// not been stopped in the meantime.
    			if (m_CamInfo.szNotification != null) {
    				if (m_nHRP == 1 || m_nHRP == 2) {
    					if (!done) {
    						((Activity)m_Context).setRequestedOrientation(
    								ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    						((Activity)m_Context).runOnUiThread(
    		    					new Runnable()
    		    					{
    		    						public void run()
    		    						{
    		    							notifyDialog = new NotifyDialog(m_Context,
    		    									android.R.style.Theme_Black_NoTitleBar_Fullscreen,
    		                                        m_NotifyHandler,
    		                                        m_CamInfo);
    		    							notifyDialog.show();
    		    						}
    		    					});
    					}
    				}
    			}
    			G.g_bChangeProfile = false;
    		
    			// Three-series models stream MJPEG, so the thread starts without parsing.
    			if (CameraInfo.IsThreeSeries(m_CamInfo.GetModelInfo("model"))) {
    				m_nStrmType = 0;
    				new NIPCAThread().start();
    			} else {
    				new Thread()
    				{
    					public void run()
    					{
    		    			try {
    		    				// The stream_info body is stored on the camera info, which
    		    				// CheckMusicPlayback later searches for "manual". Receiving it
    		    				// also proves that config and profile switching are available.
    		    				String strResp = EntityUtils.toString(m_hrVideoPoller.GetResultedEntity());
    		    				m_CamInfo.m_strStreamInfo = strResp;
    		    				
    		    				m_bHasConfig = true;
    		    				CheckConfigCapability();   			
    		    				m_bHasMultiProfile = true;
    		    				String[] strProfile = strResp.split("\r\n");
    		    				int line = 0;
    		    				// Finds the line for the current profile. If none matches, the
    		    				// index runs past the array, the exception is caught below, and
    		    				// streaming starts with the previous m_nStrmType.
    		    				while (!strProfile[line].contains("vprofile" + m_nProfileID))  {
    		    					line++;
    		    				}
    		    				// The match must be exact apart from case. For example,
    		    				// "vprofile1=H264" gives type 2, "vprofile1=MPEG4" gives type 1,
    		    				// and anything else gives MJPEG.
    		    				if (strProfile[line].equalsIgnoreCase("vprofile" + m_nProfileID + "=H264")) {
    		    					m_nStrmType = 2;
    		    				} else if (strProfile[line].equalsIgnoreCase("vprofile" + m_nProfileID + "=MPEG4")) {
    		    					m_nStrmType = 1;
    		    				} else {
    		    					m_nStrmType = 0;
    		    				}
    		    			
    		    				// The resolution is two lines below the profile line. For example,
    		    				// "...=640x480" sets 640 and 480.
    		    				String[] st = strProfile[line + 2].substring(strProfile[line + 2].indexOf("=")+1).split("x");
    		    				strmWidth = Integer.parseInt(st[0]);
    		    				strmHeight = Integer.parseInt(st[1]);
    		     	  			if (strResp.contains("AAC"))	{
    		    					bUseAAC = true;
    		    				}
    		    				
    		    			} catch (Throwable t) {
    		    				t.printStackTrace();
    		    			}
    		    			
    						// Streaming starts even if parsing failed partway through.
    						new NIPCAThread().start();
    					}
    				}.start();
    			}
    		} 
    		else if (returnCode == 401) 
    		{
    			// StopVideo runs before the error is shown, so the session is already marked done.
    			StopVideo();
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_C06));
    		}
    		else
    		{
				StopVideo();
				((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_HIDEPROGRESS);
				m_view.SetErrorMessage(m_Context.getResources().getString(R.string.IDS_ERROR_MESSAGE_C01));
    		}
    	}
	};

	MusicPlayback m_MusicPlaybackDialog = null;
	/**
	 * The dialog is created once and reused. If no music list has been loaded, it gets a null
	 * list.
	 */
	public void MusicPlayback() {

		if (m_MusicPlaybackDialog == null) {
	        m_MusicPlaybackDialog = new MusicPlayback(m_Context,
	        		m_music_list,
	        		m_CamInfo);
		}
        m_MusicPlaybackDialog.show();
        
	}
	
	/**
	 * Needs a dialog from MusicPlayback or from the music-list handler.
	 */
	public void StopMusicPlayback() {
		m_MusicPlaybackDialog.StopMusicPlayback();
	}
	
	public boolean IsMusicPlaybackOn() {
		return	m_MusicPlaybackDialog == null ? false : m_MusicPlaybackDialog.IsMusicPlaying();
	}
	
	/**
	 * Listening is on when the player for the active codec exists: AACPlayer for AAC, otherwise
	 * the ADPCM stream.
	 */
	public boolean IsAudioOn() {
		if (bUseAAC) {
			return (aacPlayer != null);
		} else {
			return m_WaveFromCamera != null;
		}
	}

	public boolean IsTalkOn() {
		return m_WaveToCamera != null;
	}

	/**
	 * On the direct route (HRP 1) a progress indicator is shown, and the watchdog hides it when
	 * the talk connection succeeds or fails. Otherwise audio is sent over the SDK stream handle.
	 */
	public void StartTalk() {
		m_WaveToCamera = new WaveStreamToCamera(m_CamInfo);
		if (m_CamInfo.m_nHRP == 1 ) {
			((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_UNHIDEPROGRESS);
			m_WaveToCamera.Start(m_hSpeakerConnectionWatchdog);
		} else {
			m_WaveToCamera.Start(m_CamInfo.m_lHandle);	
		}
		
	}

	/**
	 * Does nothing when not talking. Clearing the field turns IsTalkOn false.
	 */
	public void StopTalk() {
		if (m_WaveToCamera != null) {
			m_WaveToCamera.Stop();
			m_WaveToCamera = null;
		}
	}

	/**
	 * The direct route plays AAC through AACPlayer. The SDK route only turns stream audio on.
	 */
	private void StartListenAAC() {
		if (m_CamInfo.m_nHRP == 1) {
			aacPlayer = new AACPlayer(m_Context, this);
			aacPlayer.Start();
		} else {
			G.device12.NCSSIPEnableAudio(m_CamInfo.m_lHandle, true);
		}
		
	}

	private void StopListenAAC() {
		if (aacPlayer != null) {
			aacPlayer.Stop();
			aacPlayer = null;
		}
	}

	/**
	 * Picks the listen path from bUseAAC, which stream_info set.
	 */
	public void StartListen() {
		if (bUseAAC) {
			StartListenAAC();
		} else {
			StartListenADPCM();
		}
	}

	/**
	 * The direct route opens an audio stream to the camera's IP and port, choosing the stream type
	 * by model series. The SDK route turns stream audio on and starts the player without an
	 * address.
	 */
	void StartListenADPCM() {
			m_WaveFromCamera = new WaveStreamFromCamera(this);
			
			if (m_CamInfo.m_nHRP == 1) {
				Misc.log(1, "starting listen to the camera");
				m_WaveFromCamera.SetAuthentication(m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
				m_WaveFromCamera.SetProtocol(m_CamInfo.m_strProtocol);
				if (CameraInfo.IsThreeSeries(m_CamInfo.GetModelInfo("model"))) {
					m_WaveFromCamera.Start(m_CamInfo.m_strCameraIP, m_CamInfo.m_nPortNum, WaveStreamFromCamera.AUDIOSTREAMTYPE_3SERIES);
				} else {
					m_WaveFromCamera.Start(m_CamInfo.m_strCameraIP, m_CamInfo.m_nPortNum, WaveStreamFromCamera.AUDIOSTREAMTYPE_ACAS);
				}
			} else {
				Misc.log(1, "JNI enter start wave from camera");
				G.device12.NCSSIPEnableAudio(m_CamInfo.m_lHandle, true);
				m_WaveFromCamera.Start();
			}

	}

	/**
	 * The AAC path stops only AACPlayer. The ADPCM path also turns SDK audio off on route 2 while
	 * a stream handle exists.
	 */
	public void StopListen() {
			if (bUseAAC) {
				StopListenAAC();
			} else {
				if (m_WaveFromCamera != null) {
					m_WaveFromCamera.Stop();
					if (m_CamInfo.m_nHRP == 2) {
						if (m_CamInfo.m_lHandle != 0) {
							G.device12.NCSSIPEnableAudio(m_CamInfo.m_lHandle, false);
						}
					}
					m_WaveFromCamera = null;
				}
			}
	}

	byte[] m_pSnapshotBinary;
	/**
	 * Encodes the frame the view shows at JPEG quality 100. It saves the file under a folder named
	 * after the sanitized friendly name, names it by the current time as yyyyMMdd_HHmmss.jpg, and
	 * registers it with the media scanner.
	 */
	public void WriteSnapshot() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		m_view.m_bmVideoSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		m_pSnapshotBinary = bos.toByteArray();
		if (m_pSnapshotBinary != null) {
			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_REMOVED)) {
					Toast.makeText(m_Context, m_Context.getString(R.string.IDS_CUSTM_YOUDONTHAVESDCARD), Toast.LENGTH_LONG).show();
				} else if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED_READ_ONLY)) {
					Toast.makeText(m_Context, m_Context.getString(R.string.IDS_CUSTM_READONLYSDCARD), Toast.LENGTH_LONG).show();
				} else {
                	// Removes the same characters as Record, so snapshots and recordings use the
                	// same folder name.
                	String strRenamedFriendlyName = new String();
                	for (int jdex = 0; jdex < m_CamInfo.m_strCameraFriendlyName.length(); jdex++) {
                		char c = m_CamInfo.m_strCameraFriendlyName.charAt(jdex);
                		
                    	if (	c != '\\' && 
                    			c != '/' &&
                    			c != ':' &&
                    			c != '*' &&
                    			c != '?' &&
                    			c != '"' &&
                    			c != '\'' &&
                    			c != '<' &&
                    			c != '>' &&
                    			c != '|' && 
                    			c != (char)32 ) {
                    		strRenamedFriendlyName = strRenamedFriendlyName + c;
                    	}
	            	}

					String strFolderName = "/mnt/sdcard/TRENDnet_Cloud/snapshot/" + strRenamedFriendlyName;
					File vPath = new File(strFolderName);
					if (!vPath.exists()) {
						vPath.mkdirs();
					}

					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					Date date = new Date();
					String strFileName = sdf.format(date) + ".jpg";
					FileOutputStream fos = new FileOutputStream(strFolderName + "/" + strFileName);
					fos.write(m_pSnapshotBinary);
					fos.close();
					Toast.makeText(m_Context,
							m_Context.getString(R.string.IDS_CUSTM_SNAPSHOTTO) + " " + strFolderName + "/" + strFileName,
							Toast.LENGTH_LONG).show();
					Misc.log(1, "saved as " + strFolderName + "/" + strFileName);
					MediaScannerConnection.scanFile(m_Context, new String[] {strFolderName + "/" + strFileName}, null, null);
				}
			} catch (Exception e) {
				Misc.log(5, String.format("there was an exception happened at %s(%d)",e.getStackTrace()[2].getFileName(), e.getStackTrace()[2].getLineNumber()));
			}
		}
	}
	
	void ClearBuffer() {
	}

	/**
	 * Runs only once per session, guarded by done. It clears queued frames, sets status 1, stops
	 * listen, talk and music checks, stops the SDK stream and destroys its decoder, dismisses the
	 * notification dialog and disables the activity's buttons.
	 */
	public void StopVideo() {
		if (!done) {
			done = true;
			bmImageVector.clear();
			m_nStatus = 1;
			StopListen();
			StopTalk();
			if (m_MusicPlaybackDialog != null)
				m_MusicPlaybackDialog.StopCheckMusicPlaying();
			if (m_CamInfo.m_lHandle != 0) {
					// Clears the SDK callbacks' static flags before the stream stops.
					AudioData.sayGotData = false;
					VideoData.connect = false;
					G.device12.NCSSIPStopStream(m_CamInfo.m_lHandle);
					// Without a reconnect, the handle is destroyed and set to 0, which also ends
					// the relay countdown loop. With a reconnect, the handle is kept, and done is
					// reset to false so a later StopVideo can run again.
					if (!bReconnect) {
						Misc.log(1, "destroy");
						G.device12.NCSSIPDestroyStream(m_CamInfo.m_lHandle);
						m_CamInfo.m_lHandle = 0; 
					} else {
						done = false;
						bReconnect = false;
						isRelay = false;
					}
					
					if( videoHandler != null )
						videoHandler.DestroyDecoder();
			}
			if (notifyDialog != null)
				notifyDialog.dismiss();
			
			((LiveViewActivity)m_Context).uiHandle.sendEmptyMessage(G.UI_DISABLE_ALLBUTTON);
		}
	}
	
	/**
	 * Builds an int from four little-endian bytes. For example, {0x01,0x02,0x03,0x04} gives
	 * 0x04030201. A top byte of 0x80 or more gives a negative value.
	 */
	public static int byte2int(byte[] res)	{
		// 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
		return (res[0]&0xff) | ((res[1] << 8) & 0xff00)| ((res[2] << 24) >>> 8) | (res[3] << 24);
	}
	
	/**
	 * Combines the same four little-endian bytes as byte2int and widens the result to long. For
	 * example, {0x10,0,0,0} gives 16.
	 */
	public static long byte2unsignedint(byte[] res)	{
		return (res[0]&0xff) | ((res[1] << 8) & 0xff00)| ((res[2] << 24) >>> 8) | (res[3] << 24&0xffffffff);
	}

	/**
	 * While set, decoded frames are not queued. Pause and Resume copy it to the SDK video
	 * callback.
	 */
	boolean m_bPause = false;

	/**
	 * Frames keep arriving and being decoded; only adding them to the display Vector stops.
	 */
	public void Pause() {
		m_bPause = true;
		if( videoHandler != null )
			videoHandler.m_bPause = true;
	}

	public void Resume() {
		m_bPause = false;
		if( videoHandler != null )
			videoHandler.m_bPause = false;
	}

	/**
	 * Fields of an ACVS frame header. Each multi-byte value is raw little-endian bytes, which
	 * byte2int or byte2unsignedint converts.
	 */
	public class ACS_VideoHeader {
		byte[] ulHdrID = new byte[4];
		byte[] ulHdrLength = new byte[4];
		byte[] ulDataLength = new byte[4];
		byte[] ulSequenceNumber = new byte[4];
		byte[] ulTimeSec = new byte[4];
		byte[] ulTimeUSec = new byte[4];
		byte[] ulDataCheckSum = new byte[4];
		byte usCodingType;
		byte usFrameRate;
		byte usWidth;
		byte usHeight;

		byte[] ucMDBitmap = new byte[2];
		byte[] ucMDPowers = new byte[6];

		/**
		 * Reads 4 bytes, then moves forward one byte at a time until the last two ID bytes are
		 * 0x01 0xF5. After that, the remaining fields are read in the order they are declared.
		 */
		public void ReadACSVideoHeader(BufferedInputStream buffer) throws Throwable {
			buffer.read(ulHdrID);
			while (!(ulHdrID[2] == (byte) 0x01 && ulHdrID[3] == (byte) 0xf5)) {
				ulHdrID[0] = ulHdrID[1];
				ulHdrID[1] = ulHdrID[2];
				ulHdrID[2] = ulHdrID[3];
				ulHdrID[3] = (byte) buffer.read();
				// At end of stream, read() returns -1, which is stored in ulHdrID[3].
				// NIPCARunningACVS checks that byte to detect the end.
				if (ulHdrID[3] == -1) {
					return;
				}
			}
			buffer.read(ulHdrLength);
			buffer.read(ulDataLength);
			buffer.read(ulSequenceNumber);
			buffer.read(ulTimeSec);
			buffer.read(ulTimeUSec);
			buffer.read(ulDataCheckSum);
			usCodingType = (byte) buffer.read();
			usFrameRate = (byte) buffer.read();
			usWidth = (byte) buffer.read();
			usHeight = (byte) buffer.read();

			buffer.read(ucMDBitmap);
			buffer.read(ucMDPowers);
		}
	}
	
	public boolean HasMusicPlayback() {
		return m_bHasMusicPlayback;
	}

	public boolean HasListen() {
		return m_bHasListen;
	}
	
	public boolean HasTalk() {
		return m_bHasSpeaker;
	}

	public boolean HasPT() {
		return m_bHasPT;
	}
	
	/**
	 * Config is hidden from user-level accounts even when the camera supports it.
	 */
	public boolean HasConfig() {
		return m_bHasConfig && !m_CamInfo.m_bIsUser;
	}
	
	/**
	 * Snapshots are allowed only while streaming (status 2).
	 */
	public boolean HasSnapshot() {
		return m_nStatus == 2;
	}
	
	public boolean HasProfile() {
		return m_bHasMultiProfile;
	}

}
