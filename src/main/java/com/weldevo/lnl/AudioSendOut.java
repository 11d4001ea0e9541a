/*
 * Callback interface that receives audio data buffers for a session.
 */
package com.weldevo.lnl;

public interface AudioSendOut 
{
	public abstract void Audio_SendOut_Data(long AObjSession, byte[] abDataBuf, long lDataBufLen, byte audio_coding, long lAudioGlobalIdx, int hour);
}
