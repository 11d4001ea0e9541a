/*
 * Callback interface that receives video data buffers for a session.
 */
package com.weldevo.lnl;

public interface VideoSendOut 
{
	public abstract void Video_SendOut_Data(long VObjSession, byte[] abDataBuf, long lDataBufLen, byte video_coding, long lVideoGlobalIdx, int hour);
}
