/*
 * Declares the Java side of the native library "Device12", which the static block loads when the
 * class is first used. The library covers SIP streaming, camera configuration requests, PTZ
 * commands, SIP registration and URL decryption. NCSSIPCreateStream returns a long handle, and
 * most of the other stream calls take that handle as their first argument. The Get methods that
 * take a long lParam are called from MsgData.MsgProc with the lParam of the event being handled,
 * and they fill the Java object passed to them.
 */
package com.weldevo.dv12;

import utility.misc.StrObj;

public class Device12 {
	public native int NCSSIPGetHRP(String szRemoteAddr, String szUserName, String szPassword, String szResponseHeader, int nEnableRTCPPort, String szURL, int nURLParseFlag, StrObj strData, int nTimeoutMilliSec);
	public native long NCSSIPCreateStream( String szInitParam );
	public native int NCSSIPStartStream(long lHandle, int nRemotePort);
	public native void NCSSIPStopStream(long lHandle);
	public native void NCSSIPDestroyStream(long lHandle);
	public native void NCSSIPSetStreamCallback( long lHandle, VideoData videoData, AudioData audioData, MsgData msgData);
	public native void NCSSIPSetStreamAddr(long lHandle, String szStreamAddr);
	public native void NCSSIPSetStreamAuth(long lHandle, String szUsername, String szPassword);
	public native void NCSSIPEnableAudio(long lHandle, boolean bEnable);
	public native void NCSSIPEnableVideo(long lHandle, boolean bEnable);
	public native void NCSSIPEnableAudioIn(long lHandle, boolean bEnable);
	/**
	 * MsgData calls this for an NCS_PROFILE event, passing a freshly created PROFILE_INFO that the
	 * call fills.
	 */
	public native void NCSSIPGetProfileData(PROFILE_INFO pfi, long lParam);
	public native void NCSSIPGetProfileInfo(long lHandle);
	public native void NCSSIPCFGRequest(long lHandle, String szCmd);
	/**
	 * MsgData calls this for NCS_CONFIG_RETURN. The iEvent value of the filled CFG_RES then
	 * decides which branch handles it.
	 */
	public native void NCSSIPGetCFGRes(CFG_RES cfgRes, long lParam);
	public native void NCSSIPCFGCancel(long lHandle, String szCmd);
	public native void NCSSIPAudioPutInData(long lHandle, byte[] szData);
	public native int NCSSendPTZCmd(long lHandle, String szAttribute);
	/**
	 * MsgData calls this for NCS_PTZ_RETURN, and the filled result is kept in MsgData.PTZRes.
	 */
	public native void NCSSIPGetPTZRes(PTZ_RES ptzRes, long lParam);
	public native void NCSSIPRestart(long lHandle);
	public native void NCSSIPSetReconnect(long lHandle, boolean bReconnect);
	public native void NCSSIPSetDropFrames(long lHandle, boolean bDrop);
	public native void NCSSIPSetResend(long lHandle, boolean bResend);
	public native void NCSSIPStopGettingPFI(long lHandle);
	/**
	 * MsgData calls this for NCS_RELAY_MODE before it posts the event to msgHandle.
	 */
	public native void NCSSIPGetLimitInfo(LIMIT_INFO lmi, long lParam );
	public native int NCSSIPSetRegData( long lHandle, String szRegName, String szPass, String szServer, String szContact, int nRegister_Expires);
	public native int NCSSIPSetRegDataRefer( long lHandle,String szAlias, String szPasswd, String szServer, String szRemote, int nLocalPort, String szProxyServer, int nProxyPort,String szLocalLines, String szLocalContact, int nRegister_Expires, int nFlags, String szReferTo);
	public native int NCSURLParamDecrypt( String szRegURL, DecryptResult strDecryptResult);
	public native void NCSSIPSSetProfileID(long lHandle, int nProfileId);

	static{
		// Runs once per class load, so the native methods are bound before any instance can call
		// them.
		System.loadLibrary("Device12");
	}
}
