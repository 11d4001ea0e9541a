/*
 * Plain holder of frame width, height, bit count and buffer format, passed to
 * INCSDecoder.NCSInitConfig; nFrmBufFmt takes one of the DEF_BUFFMT constants.
 */
package com.weldevo.SDK;

public class MediaInfo {
	public static final int DEF_BUFFMT_DEFAULT = 0;
	public static final int DEF_BUFFMT_YUY2  = 1;
	public static final int DEF_BUFFMT_UYVY = 2;
	public static final int DEF_BUFFMT_YV12 = 3;
	public static final int DEF_BUFFMT_RGB16 = 0x12;
	public static final int DEF_BUFFMT_RGB24 = 0x13;
	public static final int DEF_BUFFMT_RGB32 = 0x14;
	public static final int DEF_BUFFMT_DIB16 = 0x22;
	public static final int DEF_BUFFMT_DIB24 = 0x23;
	public static final int DEF_BUFFMT_DIB32 = 0x24;

	public int nWidth, nHeight, nBitCount;
	public int nFrmBufFmt;
};
