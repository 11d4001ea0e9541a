/*
 * Stores incoming audio chunks in a static ring of ABuf_MAXNUM (20) buffers. AudioProc looks up
 * the codec value for the current profile. When that value is 0x61, it lazily creates a decoder,
 * puts a 7-byte ADTS header built from the profile's config word in front of the raw frame, and
 * decodes it. The bytes to store are copied into ABuf at ABufPutIndex, marked in ABufFull, and the
 * index wraps at 20. The first stored chunk sends JNI_MESSAGE_HAS_AUDIO through msgHandle, which
 * must be set before then.
 */
package com.weldevo.dv12;

import android.media.AudioTrack;
import android.os.Handler;

import com.weldevo.SDK.INCSDecoder;

import utility.misc.G;
import utility.misc.Misc;

public class AudioData 
{
	long m_lDecHandle;
	/**
	 * Marks that the decoder and the larger AAC buffers have been set up, so that happens only on
	 * the first 0x61 frame.
	 */
	boolean m_bInitial;
	INCSDecoder m_aacdecoder ;
	public AudioData(){
		m_bInitial =false;
		m_lDecHandle = 0;
		m_aacdecoder = new INCSDecoder();
	}

	public static AudioTrack m_at;
	public static boolean sayGotData=false;
	public static volatile int ABufPutIndex=0, ABufPlayIndex=0;
	public static final int ABuf_MAXNUM= 20;
	final static int ABuf_MAXSIZE= 1024;
	final static int AAC_ABuf_MAXSIZE= ABuf_MAXSIZE * 2;
	public static Handler msgHandle;
	public static byte[][] ABuf = new byte[ABuf_MAXNUM][ABuf_MAXSIZE];
	public static int[] ABufLen = new int[ABuf_MAXNUM];
	public static boolean[] ABufFull = new boolean[ABuf_MAXNUM];
	static boolean AudioProcessBreak = false;
	
	public void DestroyDecoder()
	{
		m_aacdecoder.NCSDestroyDecoder(m_lDecHandle);
	}

	public void AudioProc(long lHandle, byte[] bAudioData, int nLen, long uTimeStamp ) 
	{
		int uslen = 0;
		// G.g_nProfileID is used as a 1-based index into the profile arrays, so it must be at
		// least 1.
		if ( MsgData.pfi.iCodecType[G.g_nProfileID-1] == 0x61 ) {
			if ( !m_bInitial ) {
				m_lDecHandle = m_aacdecoder.NCSCreateDecoder(3);
				// Swaps in slots of AAC_ABuf_MAXSIZE (2048) bytes so the later size check accepts
				// larger decoded chunks; anything already buffered is dropped along with the old
				// array.
				ABuf = new byte[ABuf_MAXNUM][AAC_ABuf_MAXSIZE];
				m_bInitial = true;
			}

			// Guards the reads of bytes 2 and 3 and the copy that starts at offset 4.
			if ( nLen < 4 || bAudioData.length < nLen ) return;
			// Bytes 2 and 3 form a big-endian word whose top 13 bits are the payload length; for
			// example, 0x01 and 0x00 give 256 >> 3 = 32 bytes.
			uslen 	= (((bAudioData[2]&0x00FF) *256)	+((bAudioData[3]&0x00FF))) >> 3; 
			// Splits the 16-bit config word: bits 15 to 11 give the object type, bits 10 to 7 the
			// frequency index, and bits 6 to 3 the channel configuration.
			int iObjectType = (int)((MsgData.pfi.lConfig[G.g_nProfileID-1] & 0xF800)>>11);
			int iFrequencyIndex = (int)((MsgData.pfi.lConfig[G.g_nProfileID-1] & 0x0780)>>7);
			int iChannelConfig = (int)((MsgData.pfi.lConfig[G.g_nProfileID-1] & 0x0078)>>3);
			Misc.log(1,"config = %d, object type = %d, frequencyindex = %d, chahhel = %d", MsgData.pfi.lConfig[G.g_nProfileID-1],iObjectType,iFrequencyIndex,iChannelConfig);
			Misc.log(1,"nLen = %d, uslen = %d", nLen, uslen);
			byte[] AACHeader = new byte[1024];
			// Drops frames whose stated payload is longer than the data after the 4-byte prefix,
			// or that would not fit after the 7-byte header in the 1024-byte buffer.
			if ( uslen > nLen - 4 || uslen + 7 > AACHeader.length ) return;

			int num_data_block = uslen/1024;
			// From here on, uslen counts the header too, because the frame length written into the
			// header covers the whole frame; 32 becomes 39.
			uslen = uslen + 7;
			Misc.log(5,"result = %d, bAudioData[2] = %d, bAudioData[3] = %d", uslen-nLen, bAudioData[2], bAudioData[3]);
		
			// 7-byte ADTS header in front of the raw AAC frame
			AACHeader[0] = -1; 
			AACHeader[1] = -7; 
			AACHeader[2] = (byte)((iObjectType-1)<<6);	// ADTS profile: object type minus one
			AACHeader[2] |=(byte)(iFrequencyIndex<<2);
			// Only the low two bits of the channel configuration are written here, at the top of
			// byte 3.
			AACHeader[3] = (byte)((iChannelConfig & 0x03) << 6);
			// The 13-bit frame length is split across bytes: bits 12 and 11 go into byte 3, bits
			// 10 to 3 into byte 4, and bits 2 to 0 into the top of byte 5. For 39 this gives 0, 4
			// and 0xE0, and OR-ing 0x1F makes byte 5 0xFF.
			AACHeader[3] |= (byte)((uslen & 0x1800)>>11);	
			AACHeader[4] = (byte)((uslen & 0x1FF8)>>3);
			AACHeader[5] = (byte)((uslen & 0x0007)<<5);
			AACHeader[5] |= (byte)(0x1F);
			AACHeader[6] = (byte)(0xFC);
			AACHeader[6] |= (byte)(num_data_block&0x03);

			// Copies uslen minus 7 payload bytes from after the 4-byte prefix into the buffer
			// right behind the header.
			System.arraycopy(bAudioData, 4, AACHeader, 7, uslen-7);	 
			Misc.log(1,"4 byte = %d, %d, %d, %d", bAudioData[0], bAudioData[1], bAudioData[2], bAudioData[3]);

			// bAudioData now holds the decoder output, so the rest of the method stores decoded
			// bytes, not the input frame.
			bAudioData = m_aacdecoder.NCSDecode(m_lDecHandle, AACHeader, uslen);
			
			Misc.log(1,"7 byte = %d, %d, %d, %d, %d, %d, %d",
				AACHeader[0],
				AACHeader[1],
				AACHeader[2],
				AACHeader[3],								
				AACHeader[4],
				AACHeader[5],
				AACHeader[6]			
			);
									
			nLen = bAudioData.length;
			Misc.log(5,"nLen =  %d", nLen);
			if ( nLen == 0 ) return;		
		}


		// A chunk with a bad length, or one too big for the current slot size, is dropped whole
		// rather than cut short.
		if ( nLen < 0 || nLen > bAudioData.length || nLen > ABuf[ABufPutIndex].length ) return;
		System.arraycopy( bAudioData, 0, ABuf[ABufPutIndex],0, nLen );
		ABufLen[ABufPutIndex]= nLen;
		ABufFull[ABufPutIndex]= true;
		// ABufPutIndex is volatile, so the next put position is visible to other threads; it wraps
		// to 0 after slot 19.
		ABufPutIndex++;
		if ( ABufPutIndex >= ABuf_MAXNUM ) 
			ABufPutIndex= 0;

		// sayGotData is static, so the message goes out only for a chunk stored while the flag is
		// still false.
		if ( sayGotData == false )
		{
			sayGotData = true;
			msgHandle.sendEmptyMessage(G.JNI_MESSAGE_HAS_AUDIO);
		}		
	}
}
