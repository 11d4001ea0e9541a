/*
 * Streams AAC audio from a camera over HTTP, decodes it to PCM and plays it through an AudioTrack.
 * Start runs run on a new thread, which creates the shared frame queue and starts an AACReader
 * thread. The reader opens the stream, parses each header, reads its payload, optionally records
 * it, decodes it and appends the PCM to the queue. The playback loop takes frames off the queue
 * and writes them to the track. Both loops poll m_nExitout, which Stop sets.
 */
package utility.ctrl;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.weldevo.SDK.INCSDecoder;
import com.weldevo.SDK.INCSRecorder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import welrilix.trendnet.CameraInfo;

import utility.misc.Misc;
import utility.text.Base64;

public class AACPlayer implements Runnable 
{
	Context 				m_context;
	boolean 				m_bInitWaveOut = false;
	/**
	 * Any non-zero value ends both loops. Stop only sets it and waits for neither thread.
	 */
	int 					m_nExitout = 0;
	/**
	 * A Vector, so the reader's add and the player's remove(0) are synchronized with each other.
	 */
	Vector<byte[]> 			m_vAudioData;
	CameraInfo 				m_camInfo;
	CamCtrl					m_camCtrl;
	AudioTrack 				m_at = null;
    /**
     * Decoder handle, created by the reader thread before it reads any frame.
     */
    long 					m_lDecHandle = 0;
	INCSDecoder             m_aacdecoder = new INCSDecoder();
	
	public AACPlayer(Context context, CamCtrl ctrl)
	{
		m_context = context;
		m_camInfo = ctrl.m_CamInfo;
		m_camCtrl = ctrl; 
	}
	
	void Start()
	{
		new Thread(this).start();
	}
	void Stop()
	{
		m_nExitout = 1;
	}
	
	public void run()
	{
		// The queue must exist before the reader starts, because the reader appends to it.
		m_vAudioData = new Vector<byte[]>();
		new Thread(new AACReader()).start();
		while ( m_nExitout == 0) {
			// The oldest frame is written first. The loop checks about every millisecond, and m_at
			// is set before any frame is queued.
			if (m_vAudioData.size() != 0) {
				byte[] temp = m_vAudioData.remove(0);
				m_at.write(temp, 0,temp.length);
			}
			SystemClock.sleep(1);
		}
	}
	
	private void  initWaveOut(int nFormat,  short sChannel,   short sSampleRate, short sSampleBit)
	{
		// The rate arrives as a short and is masked back to unsigned, so 48000, stored as -17536,
		// becomes 48000 again. nFormat and sSampleBit are ignored, and the output is always 16-bit
		// PCM.
		int SampleRate = sSampleRate & 0xffff;
		int Channel;
		if (sChannel == 1)
			Channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		else
			Channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		int SampleBit = AudioFormat.ENCODING_PCM_16BIT;
		int intSize;
		if (!m_bInitWaveOut)
		{
			intSize = AudioTrack.getMinBufferSize(SampleRate, Channel, SampleBit);
			Misc.log(3, "min buffersize = " + intSize);
			// The buffer is four times the minimum size. play starts before any data arrives, and
			// the flag keeps this block to one run.
			m_at=new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate, Channel, SampleBit, intSize*4, AudioTrack.MODE_STREAM);
			m_at.play();
			m_bInitWaveOut = true;
		}
	}
	/**
	 * Raw header fields, decoded later as little-endian by byte2int and TwoByte2Int.
	 */
	public class ACS_AudioHeader
	{
	 	byte[] ulHdrID=new byte[4];					// Header ID
	    byte[] ulHdrLength=new byte[4];				// Size of entire audio header
	 	byte[] ulDataLength=new byte[4];				// Length of audio data only.
	 	byte[] ulSequenceNumber=new byte[4];			// Sequence number of audio header.
	 	byte[] ulTimeSec=new byte[4];					// Seconds
	 	byte[] ulTimeUSec=new byte[4];					// Micro-Seconds after Seconds
	 	byte[] ulDataCheckSum=new byte[4];			// CheckSum of audio data.
	 	byte[] usFormat=new byte[2];					// Audio Data Format Type
	 	byte[] usChannels=new byte[2];					// Number of channels
	 	byte[] usSampleRate=new byte[2];				// Samplerate of audio
	 	byte[] usSampleBits=new byte[2];				// Bits per sample
	 	byte[] ulReserved=new byte[4];					// Reserved
	 	
	 	 public void ReadACSAudioHeader(InputStream buffer)throws Throwable
	 	 {
	 	// readFully waits for every byte of a field, and throws EOFException at end of stream.
	 	DataInputStream in = new DataInputStream(buffer);
	 	in.readFully(ulHdrID);
	 	
	 	// skip bytes until the header marker is found
	 	while(((ulHdrID[2]!=(byte) 0x01)||(ulHdrID[3]!=(byte) 0xf6)))
	 	{
	 		// Shifts the 4-byte window left by one so the next stream byte enters at index 3.
	 		ulHdrID[0] = ulHdrID[1];
	 		ulHdrID[1] = ulHdrID[2];
	 		ulHdrID[2] = ulHdrID[3];
		 	in.readFully(ulHdrID, 3, 1); 
		 	// A 0xFF byte stops the scan; end of stream throws EOFException, which ends the reader.
		 	// The remaining fields then stay zero, giving a zero data length.
		 	if(ulHdrID[3]==(byte) 0xff)
		 		return;
	 	}
	 	// The fields are read in this fixed order, 40 bytes in all with the ID. ulHdrLength is
	 	// read but not used to skip any extra bytes.
	 	in.readFully(ulHdrLength);
	 	in.readFully(ulDataLength);
	 	in.readFully(ulSequenceNumber);
	 	in.readFully(ulTimeSec);
	 	in.readFully(ulTimeUSec);
	 	in.readFully(ulDataCheckSum);
	 	in.readFully(usFormat);
		in.readFully(usChannels);
	 	in.readFully(usSampleRate);
	 	in.readFully(usSampleBits);
	 	in.readFully(ulReserved);
	 	}	
	 }
	/**
	 * Unsigned little-endian 16-bit value: bytes 80 BB give 0xBB80 = 48000.
	 */
	public static int TwoByte2Int(byte[] bytes)
	{
		return (bytes[0] & 0xff)+(bytes[1] & 0xff)*256;
	}
	/**
	 * Signed little-endian 32-bit value: bytes 10 00 00 00 give 16, and FF FF FF FF give -1.
	 */
	public static int byte2int(byte[] res)
	{
	    // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
	    return (res[0] & 0xff) |((res[1] << 8) & 0xff00) // | 表示安位或
	        | (((res[2] << 24) >>> 8) & 0xff0000)
	        | (res[3] << 24 );
	}
	/**
	 * Reads exactly len bytes in chunks of at most 8192, looping because read may return fewer
	 * bytes. A negative len is rejected, zero returns an empty array, and end of stream before len
	 * bytes throws EOFException.
	 */
	private static byte[] readFully(InputStream in, int len) throws IOException
	{
		if (len < 0)
			throw new IOException("invalid audio data length: " + len);
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	 
	
	class AACReader implements Runnable
	{
		Date m_LastFailureDate = new Date();
		public void run() 
		{
			m_lDecHandle = m_aacdecoder.NCSCreateDecoder(3);
			
			String strAuth;
			// Builds the stream URL from the camera's protocol and IP. The credentials go both
			// into a Basic Authorization header and into SetAuthData.
			String url = String.format("%s://%s/audio/ACAS-AAC.cgi",m_camInfo.m_strProtocol,m_camInfo.m_strCameraIP);
		    HttpRequester hr = new HttpRequester(url, null);
			strAuth = Base64.encode( m_camInfo.m_strUserName + ":" + m_camInfo.m_strUserPswd);
			hr.SetTimeout(20000, 20000);
			hr.AddHeader("Authorization", "Basic " + strAuth );
			hr.SetAuthData(m_camInfo.m_strUserName, m_camInfo.m_strUserPswd);
	
			// Runs the request on this thread. Any exception while getting or reading the content
			// is caught below and ends the reader.
			hr.run();
			try {
				InputStream buffer = hr.GetResultedEntity().getContent();
				while ( m_nExitout == 0) {
					ACS_AudioHeader header = new ACS_AudioHeader();
					header.ReadACSAudioHeader(buffer);
					int nLen = byte2int(header.ulDataLength);
					// The output is set up from the first header's channels and rate only. Later
					// headers cannot change the format.
					if ( !m_bInitWaveOut) 
						initWaveOut(0, (short)TwoByte2Int(header.usChannels), 
								(short)TwoByte2Int(header.usSampleRate), 
								(short)TwoByte2Int(header.usSampleBits) );
	
					// read data
					byte[] temp = readFully(buffer, nLen);

					// For a non-zero stream type the raw AAC is recorded without its first 7
					// bytes, and nLen >= 7 keeps that length non-negative: nLen 200 records 193
					// bytes from offset 7. The timestamp is in microseconds, so 5 s and 250000 µs
					// give 5250000.
					if(nLen >= 7 && m_camCtrl.IsRecording() && (m_camCtrl.GetRecordingHandle()>0) && (m_camCtrl.m_nStrmType!=0))
					{
						long llTimeStamp = CamCtrl.byte2unsignedint(header.ulTimeSec)*1000000L + CamCtrl.byte2unsignedint(header.ulTimeUSec);
						int lSeqNo = byte2int(header.ulSequenceNumber);
						byte[] temp2 = new byte[nLen-7];
						System.arraycopy(temp, 7, temp2, 0, nLen-7);
						long lRet = m_camCtrl.GetRecorder().NCSRecordAudio( m_camCtrl.GetRecordingHandle(), INCSRecorder.RECFMT_AAC, temp2, nLen-7, llTimeStamp, lSeqNo);
						Misc.log(3,"AAC NCSRecordAudio return %d, seqno %d, %d",lRet,lSeqNo,llTimeStamp);
					}
						
		            //decode
	            byte[] byOutBuf = m_aacdecoder.NCSDecode(m_lDecHandle, temp, nLen);
		            // The decoder gives null for a frame it cannot decode: skip that frame.
		            if (byOutBuf == null)
		            	continue;
		            
					// For stream type 0 the decoded PCM is recorded instead of the raw AAC.
					if(m_camCtrl.IsRecording() && (m_camCtrl.GetRecordingHandle()>0)&& (m_camCtrl.m_nStrmType==0))
					{
						long llTimeStamp = CamCtrl.byte2unsignedint(header.ulTimeSec)*1000000L + CamCtrl.byte2unsignedint(header.ulTimeUSec);
						int lSeqNo = byte2int(header.ulSequenceNumber);
						long lRet = m_camCtrl.GetRecorder().NCSRecordAudio( m_camCtrl.GetRecordingHandle(), INCSRecorder.RECFMT_PCM, byOutBuf, byOutBuf.length, llTimeStamp, lSeqNo);
						Misc.log(3,"PCM NCSRecordAudio return %d, seqno %d, %d, %d",lRet,lSeqNo,llTimeStamp,byOutBuf.length);
					}
					
					// Hands the PCM frame to the playback loop.
					m_vAudioData.add(byOutBuf);
					Date current = new Date();
					long l = current.getTime() - m_LastFailureDate.getTime();
					m_LastFailureDate = current;
						SystemClock.sleep(1); 
	
				} //  while ( m_nExitout == 0)
			} catch ( Throwable e ){
				e.printStackTrace();
			}
		} //public void run() 
	} // class AACReader implements Runnable

}
