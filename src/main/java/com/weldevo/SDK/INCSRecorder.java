/*
 * Native recorder bindings: NCSCreateRecorder returns the handle that every other call takes
 * first. The static block loads the NCSDecoder library, the same one INCSDecoder loads. The RECFMT
 * constants put video formats at 0x10 to 0x12 and audio formats at 0x20 to 0x24 for nRecFmt.
 * AVOPTION_VIDEO and AVOPTION_AUDIO are separate single bits, and the FILETYPE values match
 * dwFileType by name.
 */
package com.weldevo.SDK;

public class INCSRecorder {
	public static final int RECFMT_MJPEG	= 0x10;
	public static final int RECFMT_MPEG4	= 0x11;
	public static final int RECFMT_H264	= 0x12;

	public static final int RECFMT_PCM		= 0x20;
	public static final int RECFMT_PCMU	= 0x21;
	public static final int RECFMT_IMA_ADPCM	= 0x22;
	public static final int RECFMT_MS_ADPCM	= 0x23;
	public static final int RECFMT_AAC 		= 0x24;

	public static final int AVOPTION_DEFAULT = 0x0000;
	public static final int AVOPTION_VIDEO = 0x0001;
	public static final int AVOPTION_AUDIO = 0x0002;

	public static final int FILETYPE_AVI = 0x0000;
	public static final int FILETYPE_MP4 = 0x0001;

	public native long NCSCreateRecorder(int nRecType);
	public native void NCSDestroyRecorder(long handle);

	public native long NCSRecordVideo( long handle, int nRecFmt, byte[] pbtDibBuf, int iDibBufLen, long uTimeStamp, int iAVSyncOption );
	public native long NCSRecordAudio( long handle, int nRecFmt, byte[] pbtPCMBuf, int iPCMBufLen, long uTimeStamp, int iAVSyncOption );
	public native boolean NCSIsOnRecordingStreamIn( long handle, long dwID );
	public native long NCSStartRecordingStreamIn( long handle, long dwID, String pszAVIFile, long dwFileType );
	public native long NCSSetRecordingInterval( long handle, long dwID, long dwSecond );
	public native long NCSSetRecordingLoop( long handle, boolean bRecycle );
	public native long NCSStopRecordingStreamIn( long handle, long dwID );
	public native long NCSSetRecordingVideoInfo( long handle, long dwID, long dwFPS );
	public native long NCSPreserveDiskFreeSpace( long handle, long MB );
	
	static {
		System.loadLibrary("NCSDecoder");
	}
}
