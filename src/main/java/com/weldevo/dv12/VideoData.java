/*
 * Handles each incoming video frame. It picks the codec from the current profile, records the
 * frame when recording is active, and turns it into a Bitmap. H.264 and MPEG-4 frames go through a
 * native decoder that is created on first use. JPEG frames are decoded with BitmapFactory. Decoded
 * bitmaps are appended to the shared static bmImageVector unless m_bPause is set. After the first
 * accepted frame of a connection it posts the PT, no-PT and snapshot messages once. DestroyDecoder
 * releases the decoder and resets that once-per-connection flag.
 */
package com.weldevo.dv12;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.weldevo.SDK.INCSRecorder;
import com.weldevo.SDK.MediaInfo;

import java.nio.ByteBuffer;
import java.util.Vector;

import utility.ctrl.CamCtrl;
import utility.misc.G;
import utility.misc.Misc;

public class VideoData {
	/**
	 * Shared queue of decoded frames, written here from the frame callback.
	 */
	public static Vector<Bitmap> bmImageVector;
	public CamCtrl m_camCtrl;
	/**
	 * Zero means no decoder yet; the first compressed frame creates one.
	 */
	public long m_lDecoderHandle = 0;
	public boolean m_bPause = false;
	boolean m_bUseDecoder = false;
	public static Handler msgHandle;
	
	/**
	 * Static, so the once-per-connection messages are sent once across all instances until
	 * DestroyDecoder resets it.
	 */
	public static boolean connect = false;
	
	/**
	 * Reads the first four bytes of the frame, so nLen is expected to be at least 4.
	 */
	public void VideoProc(long lHandle, byte[] bVideoData, int nLen, long uTimestamp) throws Throwable{
		String sShow = "profileid = " + G.g_nProfileID + " VideoProc lHandle = " + lHandle + ", nLen = " + nLen + ", uTimestamp = " + uTimestamp;
		String s = sShow + "\n" + 
				Integer.toHexString(bVideoData[0]) + ":" +
				Integer.toHexString(bVideoData[1]) + ":" +
				Integer.toHexString(bVideoData[2]) + ":" +
				Integer.toHexString(bVideoData[3]);
		// While a profile change is in progress, frames are dropped entirely until MsgData clears
		// the flag on NCS_CHANGE_PROFILE.
		if ( !G.g_bChangeProfile ) {
			// 0 = JPEG, 1 = MPEG4, 2 = H264
			int nStrmType = 0;
			if ( MsgData.pfi.VideoCodec[G.g_nProfileID -1].equals("99") ){
				nStrmType = 2;
			}else if ( MsgData.pfi.VideoCodec[G.g_nProfileID -1].equals("96") ){
				nStrmType = 1;
			}
			m_camCtrl.m_nStrmType = nStrmType;
			if ( m_camCtrl.IsRecording() && m_camCtrl.GetRecordingHandle() > 0 )
			{
				long lRet = 0;
				if ( nStrmType == 2 )
				{
					// The recorder is given milliseconds times 1000; for example, 40 becomes
					// 40000.
					long llTimeStamp = uTimestamp * 1000;
					// The last byte of the frame is the sequence number; masking with 0xFF turns
					// byte -1 into 255.
					int lSeqNo = bVideoData[nLen - 1] & 0xFF;
					lRet = m_camCtrl.GetRecorder().NCSRecordVideo( 
							m_camCtrl.GetRecordingHandle(),
							INCSRecorder.RECFMT_H264,
							bVideoData,
							nLen,
							llTimeStamp,
							lSeqNo );
					Misc.log(3, "h264 NCSRecordVideo return %d, seqno %d, %d", lRet, lSeqNo, llTimeStamp);
				}
				else if ( nStrmType == 1 )
				{
					long llTimeStamp = uTimestamp * 1000;
					int lSeqNo = bVideoData[nLen - 1] & 0xFF;
					lRet = m_camCtrl.GetRecorder().NCSRecordVideo( 
							m_camCtrl.GetRecordingHandle(),
							INCSRecorder.RECFMT_MPEG4,
							bVideoData,
							nLen,
							llTimeStamp,
							lSeqNo );
					Misc.log(3, "mpeg4 NCSRecordVideo return %d", lRet);
				}
				else
				{
					lRet = m_camCtrl.GetRecorder().NCSRecordVideo( 
							m_camCtrl.GetRecordingHandle(),
							INCSRecorder.RECFMT_MJPEG,
							bVideoData,
							nLen,
							uTimestamp * 1000,
							0 );
					Misc.log(3, "mjpeg NCSRecordVideo return %d", lRet);
				}
			}
			
			// Size comes from the profile, not the frame, so a stale profile gives a mismatched
			// bitmap.
			m_camCtrl.strmWidth = MsgData.pfi.iWidth[G.g_nProfileID -1];
			m_camCtrl.strmHeight= MsgData.pfi.iHeight[G.g_nProfileID -1];
			if ( nStrmType != 0 )
			{
				MediaInfo stInfo = new MediaInfo();
				stInfo.nWidth = MsgData.pfi.iWidth[G.g_nProfileID -1];
				stInfo.nHeight = MsgData.pfi.iHeight[G.g_nProfileID -1];
				synchronized( this )
				{
					// The decoder is created with the first compressed frame and configured from
					// it, before the start-code check below runs.
					if(m_lDecoderHandle == 0)
					{
						// m_bUseDecoder brackets each native decoder call, made under this
						// object's lock; DestroyDecoder takes the lock, so it waits for the call.
						m_bUseDecoder = true;
						m_lDecoderHandle = G.m_decoder.NCSCreateDecoder(nStrmType);
						Misc.log(1, "create the decoder, nStrmType = %d", nStrmType);
						m_bUseDecoder = false;

						// 32-bit output gives 4 bytes per pixel, matching the ARGB_8888 bitmap
						// below; for example, 640x480 needs 1,228,800 bytes.
						stInfo.nFrmBufFmt = MediaInfo.DEF_BUFFMT_DIB32;
						stInfo.nBitCount = 32;
						G.m_decoder.NCSInitConfig(m_lDecoderHandle, stInfo, bVideoData, nLen);
					}
				}
			
				if ( nStrmType == 1 )
				{
					// MPEG-4 frames must start with 00 00 01 followed by B6 or B0; other frames
					// are dropped.
					if ( !(	(bVideoData[0] == 0 && bVideoData[1] == 0 && bVideoData[2] == 1 && (bVideoData[3] == (byte)0xb6 || bVideoData[3] == (byte)0xb0 )))
					   )
					{
						Misc.log( 1, "MPEG4 garbage bVideoData[3] %d", bVideoData[3] );
						return;
					}
				}
				else
				{
					// H.264 frames must start with the four-byte start code 00 00 00 01.
					if ( !(	(bVideoData[0] == 0 && bVideoData[1] == 0 && bVideoData[2] == 0 && bVideoData[3] == 1)))
					{
						Misc.log( 1, "H264 garbage" );
						return;
					}
				}
				
				byte[] byOutBuf;
				synchronized( this )
				{
					m_bUseDecoder = true;
					byOutBuf = G.m_decoder.NCSDecode(m_lDecoderHandle, bVideoData, nLen);
					m_bUseDecoder = false;
				}
				if ( byOutBuf != null && byOutBuf.length > 0 )
				{
					// copyPixelsFromBuffer throws if the buffer holds fewer bytes than the bitmap
					// needs. That happens after a size change, and the catch only logs it.
					Bitmap bm = Bitmap.createBitmap( stInfo.nWidth, stInfo.nHeight, Bitmap.Config.ARGB_8888 );	
					try
					{
						bm.copyPixelsFromBuffer(  ByteBuffer.wrap(byOutBuf, 0, byOutBuf.length) );
					}
					catch(Throwable e)
					{
						Misc.log( 1, "change profile problem");
					}
					// Frames are still decoded while paused, which keeps the decoder's state
					// current, but they are not queued.
					if ( !m_bPause )
					{
						bmImageVector.add( bm );
					}
				}
				else
				{
					// Has a problem about the decoder.
					Misc.log(1, "decode error");
				}
			}
			else
			{
				synchronized( bmImageVector )
				{
					Bitmap bm = BitmapFactory.decodeByteArray( bVideoData, 0, nLen );
					if ( !m_bPause && bm != null )	
					{
						bmImageVector.add( bm );
					}
				}
			}
			// Runs after the first accepted frame, even one that failed to decode, because frames
			// with a bad start code return earlier.
			if(!connect)
			{
				if(MsgData.havePT)
				{
					msgHandle.sendEmptyMessage(G.JNI_MESSAGE_HAS_PT);
				}
				else
				{
					msgHandle.sendEmptyMessage(G.JNI_MESSAGE_NO_PT);
				}
				msgHandle.sendEmptyMessage(G.JNI_MESSAGE_ENABLE_SNAPSHOT);
				connect = true;
			}
		}
	}
	
	/**
	 * Synchronized on this object, like the decode calls in VideoProc, so it cannot run during one
	 * of them.
	 */
	public synchronized void DestroyDecoder() {
		if ( m_lDecoderHandle != 0 )
		{
			while(m_bUseDecoder) {}
			G.m_decoder.NCSDestroyDecoder(m_lDecoderHandle);
			Misc.log(1, "destroy the decoder");
			m_lDecoderHandle = 0;
		}
		// Reset even when no decoder existed, so the next connection posts its messages again.
		connect = false;
	}
	
}
