/*
 * Filled by NCSSIPGetPTZRes and kept in MsgData.PTZRes.
 */
package com.weldevo.dv12;

/* 请求PTZ返回结果 */


public class PTZ_RES {
	public String pszResponse;
	public int iErrno;
};
