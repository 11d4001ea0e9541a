/*
 * Holds per-profile stream settings for up to four profiles, filled by NCSSIPGetProfileData.
 */
package com.weldevo.dv12;

/* 设备的码流信息 */
public class PROFILE_INFO {
	// Profile的内容如下：
	public int[] iSampleRate = new int[4];
	public String[] AudioCodec = new String[4];
	public int[] iCodecType = new int[4];
	public long[] lConfig = new long[4];
	/**
	 * VideoData maps "99" to H.264 and "96" to MPEG-4, and treats any other value as JPEG.
	 */
	public String[] VideoCodec = new String[4];
	
	public int[] iWidth = new int[4];
	public int[] iHeight = new int[4];
	public int[] iFps = new int[4];
	public int[] iBitRate = new int[4];
	
	public String BrandName;
	/**
	 * Decides pan/tilt support and three-series handling in MsgData.
	 */
	public String ModelName;
	public String DeviceName;
}
