/*
 * Dispatches numeric stream events delivered as MsgProc(handle, wParam, lParam), with wParam
 * selecting the event. Most events are posted unchanged as empty messages to msgHandle, so the
 * Handler's "what" equals the event constant. A few events first pass lParam to a native Get
 * method and keep the filled object in a static field (pfi, lmi, PTZRes, CONFIGRes) for other
 * classes to read. All shared state is static, so the handlers and camInfo must be assigned before
 * the events that use them arrive. NCS_PROFILE must also be handled before an answer event or a
 * video frame reads pfi.
 */
package com.weldevo.dv12;

import android.os.Handler;

import java.util.HashMap;

import welrilix.trendnet.CameraInfo;

import utility.ctrl.CamCtrl;
import utility.ctrl.NotifyDialog;
import utility.misc.G;
import utility.misc.Misc;

public class MsgData {
	
	public static final int NCS_REG_FAIL = 1;
	public static final int NCS_PROFILE = 3;

	public static final int NCS_CALLOUT_ANSWER = 0;
	public static final int NCS_CALLOUT_FAIL = 2;
	public static final int NCS_CALLOUT_STOPOK = 4;
	public static final int NCS_CALLOUT_STOPFAIL = 5;
	
	public static final int NCS_SIP_CAM_BUSY = 8;
	public static final int NCS_NO_ANSWER = 9;
	public static final int NCS_NOTIFY_PROFILE = 10;
	public static final int NCS_RTP_PACKET_LOSS = 11;
	public static final int NCS_SIP_OPTIONS_AAA_FAIL= 12;
	public static final int NCS_SIP_OPTIONS_CHECK_SUCESS = 13;
	public static final int NCS_NETWORK_TCP_FD_CLOSE = 15;
	public static final int NCS_RTP_FD_CLOSE = 16;
	public static final int NCS_SIP_CAM_FULL = 17;
	public static final int NCS_MEDIA_SESSION_FAIL = 18;

	public static final int NCS_RELAY_MODE = 20;
	public static final int NCS_INTERVAL_CONTROL = 21;
	public static final int NCS_STOP_STREAM = 22;
	public static final int NCS_SERVICE_UNAVAILABLE = 23;
	public static final int NCS_UNSUPPORTED_MEDIA_TYPE = 24;
	public static final int NCS_SUPPORT_AUDIO_IN = 25;
	public static final int NCS_DEVICE_AUDIO_NOT_READY = 26;
	public static final int NCS_DEVICE_AUDIO_OCCUPIED = 27;
	public static final int NCS_CAM_FIRST_USE = 28;
	public static final int NCS_CONFIG_RETURN = 29;
        
	public static final int NCS_PTZ_RETURN = 30;
	public static final int NCS_AFU_PROGRESS = 31;
	public static final int NCS_AFU_SUCCESS = 32;
	public static final int NCS_AFU_BUSY = 33;
	public static final int NCS_AFU_USED = 34;
	public static final int NCS_AFU_NORESPONSE = 35;
	public static final int NCS_AFU_DOWNLOAD_FAIL = 36;
	public static final int NCS_AFU_USER_CANCEL = 37;
	public static final int NCS_CGI_RESPONSE = 38;
	public static final int NCS_SIP_AAA_ADMIN_SUCCESS = 39;
	public static final int NCS_SIP_AAA_USER_SUCCESS = 40;
	public static final int NCS_SIP_CONF_BUSY = 41;
	public static final int NCS_SIP_RECONNNECT = 42;
	public static final int NCS_SIP_CHANGE_PROFILE_FAIL = 43;
	public static final int NCS_CHANGE_PROFILE = 44;
        public static final int NCS_REG_OK = 50;
        public static final int NCS_REG_STOP = 51;
        public static final int NCS_CALLOUT_RINGING = 52;
		public static final int NCS_SIP_AAA_SUCCESS = 53;
		public static final int NCS_NETWORK_TIMEOUT= 54;
		public static final int NCS_NO_COANSWER = 55;
		public static final int NCS_NO_MJPEG = 56;
		public static final int NCS_RELAY_DURATION_TIMEOUT = 57;

	/**
	 * Replaced with a new object on each NCS_RELAY_MODE event, so readers see the latest limits
	 * only.
	 */
	public static LIMIT_INFO lmi;

	public static int interval = -1;
        
	/**
	 * Set by the NCS_PROFILE branch; VideoData indexes its arrays with the current profile ID.
	 */
	public static PROFILE_INFO pfi;
  
	/**
	 * Runs on whatever thread invokes it, so UI work is posted to Handlers rather than done here.
	 */
	public void MsgProc(long lHandle, long wParam, long lParam){
		String sShow = "MsgProc lHandle = " + lHandle + ", wParam = " + wParam + ", lParam = " + lParam;
		Misc.log(1, sShow);
		
		// wParam is narrowed to int, so only its low 32 bits select the case.
		switch((int)wParam){
		case NCS_CALLOUT_ANSWER:{
			// lParam carries the transport mode of the stream
			switch((int)lParam){
			case 1:
				Misc.log(1, "ONE_PORT_MODE.");
				break;
			case 2:
				Misc.log(1, "SEVERAL_PORT_MODE.");
				break;
			case 3:
				Misc.log(1, "RTP_RELAY_UDP_MODE.");
				break;
			case 4:
				Misc.log(1, "RTP_RELAY_TCP_MODE.");
				break;
			case 5:
				Misc.log(1, "RTP_RELAY_HTTP_MODE.");
				break;
			default:
				Misc.log(1, "UNKNOWN_MODE.");
				break;
			}

			// For models that are not three-series, asks the camera for stream info and audio
			// player mode. The replies return as NCS_CONFIG_RETURN with event NCS_CGI_RESPONSE.
			if ( !CameraInfo.IsThreeSeries( pfi.ModelName ) )
			{
				String strRequest = "/users/stream_info.cgi";
				String strRequest2 = "/music/audio_player_mode.cgi";
				// The command is a header line followed by one GET line per CGI, each ending in
				// CRLF, with an empty line closing the request.
				String szCmd = "lnl_CGI_Request:\r\nGET " + strRequest + "\r\nGET " + strRequest2 + "\r\n\r\n";
				G.device12.NCSSIPCFGRequest(lHandle, szCmd);
			}
		}
			break;
		case NCS_REG_FAIL:{
			msgHandle.sendEmptyMessage(NCS_REG_FAIL);
		}
			break;
		case NCS_SIP_RECONNNECT:{
			msgHandle.sendEmptyMessage(NCS_SIP_RECONNNECT);
		}
				break;
		case NCS_SIP_CHANGE_PROFILE_FAIL:{
			msgHandle.sendEmptyMessage(NCS_SIP_CHANGE_PROFILE_FAIL);
		}
				break;
		case NCS_CHANGE_PROFILE:
		{
			// Clears the global change-profile flag, which lets VideoData process frames again.
			G.g_bChangeProfile = false;
			msgHandle.sendEmptyMessage(NCS_CHANGE_PROFILE);

		}
				break;
		case NCS_NO_COANSWER :{
			msgHandle.sendEmptyMessage(NCS_NO_COANSWER );
}
		break;
		case NCS_SIP_CAM_BUSY:{
			msgHandle.sendEmptyMessage(NCS_SIP_CAM_BUSY);
		}
		
		break;	
		case NCS_PROFILE:{
			// A new object is created on every NCS_PROFILE event, so a reader holding the old pfi
			// keeps the old values.
			pfi = new PROFILE_INFO();
			G.device12.NCSSIPGetProfileData(pfi, lParam);
			
			// Creates the device map lazily; a map that already exists has its "model" entry
			// overwritten.
			if ( camInfo.m_MapDeviceInfo == null )
			{
				camInfo.m_MapDeviceInfo = new HashMap<String, String>();
			}
			
			camInfo.m_MapDeviceInfo.put( "model", pfi.ModelName );
			
			if ( CameraInfo.HavePT( pfi.ModelName) ){
				havePT = true;

			}else{
				havePT = false;

			}
	

			// Three-series models are pinned to profile 1 here; other models keep their current
			// profile.
			if ( CameraInfo.IsThreeSeries( pfi.ModelName ))
			{
				G.device12.NCSSIPSSetProfileID(lHandle, 1);
				Misc.log(1, "Is 3xx series set profile id to 1");

			}
		}
			
		break;
		case NCS_RTP_FD_CLOSE:{
				msgHandle.sendEmptyMessage(NCS_RTP_FD_CLOSE);
		}
				break;
		case NCS_RTP_PACKET_LOSS:{
				msgHandle.sendEmptyMessage(NCS_RTP_PACKET_LOSS);
		}
				break;
		case NCS_SIP_OPTIONS_AAA_FAIL:{
				msgHandle.sendEmptyMessage(NCS_SIP_OPTIONS_AAA_FAIL);
		}
				break;
		case NCS_RELAY_MODE:{
				lmi = new LIMIT_INFO();
				G.device12.NCSSIPGetLimitInfo(lmi, lParam);

				msgHandle.sendEmptyMessage(NCS_RELAY_MODE);

		}
				break;
		case NCS_STOP_STREAM:{
				msgHandle.sendEmptyMessage(NCS_STOP_STREAM);
		}
				break;
		case NCS_SUPPORT_AUDIO_IN:{
				msgHandle.sendEmptyMessage(NCS_SUPPORT_AUDIO_IN);
		}
				break;
		case NCS_NO_ANSWER:{
				msgHandle.sendEmptyMessage(NCS_NO_ANSWER);
		}
				break;
		case NCS_NETWORK_TCP_FD_CLOSE:{
				msgHandle.sendEmptyMessage(NCS_NETWORK_TCP_FD_CLOSE);
		}
				break;
		case NCS_CALLOUT_STOPOK:{	        
			// Of all the forwarding cases, only this one checks msgHandle for null before posting.
			if ( msgHandle!= null )
			{	        	
				msgHandle.sendEmptyMessage(NCS_CALLOUT_STOPOK);
			}
		}
				break;
		case NCS_SIP_CAM_FULL:{
			msgHandle.sendEmptyMessage(NCS_SIP_CAM_FULL);
		}
				break;	
		case NCS_SIP_AAA_ADMIN_SUCCESS:{
			msgHandle.sendEmptyMessage(NCS_SIP_AAA_ADMIN_SUCCESS);
		}
		break;	
		case NCS_SIP_AAA_USER_SUCCESS:{
			msgHandle.sendEmptyMessage(NCS_SIP_AAA_USER_SUCCESS);
		}
				break;	
		case NCS_PTZ_RETURN:{
			// PTZ results go to msgHandle, and also to ptHandle when that handler is set.
			PTZRes = new PTZ_RES();
			G.device12.NCSSIPGetPTZRes( PTZRes, lParam );
			Misc.log(1, "The PTZ return PTZres" + PTZRes.iErrno + " string = " + PTZRes.pszResponse);
			msgHandle.sendEmptyMessage(NCS_PTZ_RETURN);
			if(ptHandle!=null)
			{
				ptHandle.sendEmptyMessage(NCS_PTZ_RETURN);

			}
		}
				break;
		case NCS_CAM_FIRST_USE:{	
			msgHandle.sendEmptyMessage(NCS_CAM_FIRST_USE);
		}
				break;
		case NCS_CONFIG_RETURN:
			// Reads the configuration result with this event's lParam. The inner switch then acts
			// on iEvent, and iErrno's meaning changes with the event.
			CONFIGRes = new CFG_RES();                
			G.device12.NCSSIPGetCFGRes( CONFIGRes, lParam );                
			Misc.log(1, "The CFG return iError = " + CONFIGRes.iErrno + " iEvent = " + CONFIGRes.iEvent);                
			switch(CONFIGRes.iEvent){                
			case NCS_AFU_PROGRESS:{			
				Misc.log(1, "The CFG return NCS_AFU_PROGRESS");	
				// For progress events iErrno is used as the progress value of the shared dialog.
				NotifyDialog.p.setProgress(CONFIGRes.iErrno);
			}
				break;  
			case NCS_AFU_SUCCESS:{			
				Misc.log(1, "The CFG return NCS_AFU_SUCCESS");
				NotifyDialog.p.dismiss();
				// The dialog is closed first, and afuHandle is then told the upgrade finished.
				afuHandle.sendEmptyMessage(NCS_AFU_SUCCESS);
			}
				break;                  
			case NCS_AFU_BUSY:{			
				Misc.log(1, "The CFG return NCS_AFU_BUSY");
			}
				break;                   
			case NCS_AFU_USED:{			
				Misc.log(1, "The CFG return NCS_AFU_USED");
			}
				break;                         
			case NCS_AFU_NORESPONSE:{			
				Misc.log(1, "The CFG return NCS_AFU_NORESPONSE");
			}
				break;                   
			case NCS_AFU_DOWNLOAD_FAIL:{			
				Misc.log(1, "The CFG return NCS_AFU_DOWNLOAD_FAIL");
				NotifyDialog.p.dismiss();
				afuHandle.sendEmptyMessage(NCS_AFU_DOWNLOAD_FAIL);
			}
				break;   
			case NCS_AFU_USER_CANCEL:{			
				Misc.log(1, "The CFG return NCS_AFU_USER_CANCEL");
				afuHandle.sendEmptyMessage(NCS_AFU_USER_CANCEL);		

			}
				break;
                // iErrno becomes the "what" of changePWDErrorHandler's message. NCS_CONFIG_RETURN
                // reaches msgHandle 2000 ms later.
                case 29:
                {
                	//更改设备端密码
					CamCtrl.changePWDErrorHandler.sendEmptyMessage(CONFIGRes.iErrno);
					msgHandle.sendEmptyMessageDelayed(NCS_CONFIG_RETURN, 2000);
                }
                break;           
				case NCS_CGI_RESPONSE:					
					// configHandler is volatile, so a value set on another thread is seen here.
					// Whether it is set decides which camInfo field receives the response.
					if ( configHandler != null )
					{
						// 为主码流信息
						camInfo.m_strProfileInfo = CONFIGRes.pszResponse;
						configHandler.sendEmptyMessage(0);
						
					}
					else
					{
						// 为二码流、手机码流信息
						camInfo.m_strStreamInfo = CONFIGRes.pszResponse;
						msgHandle.sendEmptyMessage(666666);
					}
					// With no break, control falls into the default label, which does nothing.
					Misc.log(1, "the errno is %d", CONFIGRes.iErrno);
				default:                    
				break;                
			}            
			break;  
		default:{
			// Unhandled event codes are only logged.
			Misc.log(1, "the %d is not process", wParam);
		}
		break;   
		}
	}
	/**
	 * Replaced on each NCS_CONFIG_RETURN event.
	 */
	public static CFG_RES CONFIGRes;
	public static Handler msgHandle = null;
	public static PTZ_RES PTZRes;     
	/**
	 * Non-null means the next CGI response is treated as main-stream profile info.
	 */
	public static volatile Handler configHandler = null;
	/**
	 * Set from the model name on NCS_PROFILE. VideoData reads it to choose between the PT and
	 * no-PT messages.
	 */
	public static boolean havePT = false;
 	public static Handler ptHandle = null;
	public static Handler afuHandle = null;
	/**
	 * Receives the model name and the CGI responses; it must be assigned before NCS_PROFILE
	 * arrives.
	 */
	public static CameraInfo camInfo = null;
}
