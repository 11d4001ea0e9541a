/*
 * Streams audio from a camera to the device speaker through an AudioTrack, and passes each block
 * to the camera's recorder while a recording is open. Start(host, port, type) runs two threads. A
 * reader pulls an HTTP audio stream, cuts it into 1024-byte PCM blocks and puts them in a 12-slot
 * ring. A writer takes blocks from the ring, plays them and records them, sharing the ring indexes
 * with the reader under a lock on m_pWaveBuf. Start() instead plays blocks from the static
 * AudioData buffers at a fixed 8 kHz, mono, 16-bit format, and Stop raises both exit flags, waits
 * for the threads, then releases the track and HTTP client.
 */
package utility.ctrl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weldevo.SDK.INCSRecorder;
import com.weldevo.dv12.AudioData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;

import utility.misc.Misc;
import utility.text.Base64;

public class WaveStreamFromCamera {
	public static final int AUDIOSTREAMTYPE_ACAS		= 0;
	public static final int AUDIOSTREAMTYPE_3SERIES		= 1;
	
	private AudioTrack m_at;
	/**
	 * Ring read index; it equals m_nPutIdx when the ring is empty.
	 */
	private int		m_nGetIdx;
	private int m_nPutIdx;
	private int		m_nChannel;
	private int		m_nSampleRate;
	private int		m_nSampleBit;
	private boolean	m_bInitWaveOut;
	/**
	 * Count of bytes received but not yet cut into blocks, held at the front of m_pDataBuf.
	 */
	private int			m_nContentData;
	/**
	 * Exit flags: 0 keeps a thread's loop running, Stop sets 1, and the thread writes -1 once it
	 * has left its loop.
	 */
	private volatile int	m_nExitRead;
	private volatile int	m_nExitout;
	private Thread 		m_hThreadRead;
	private Thread 		m_hThreadWrite;
	private HttpClient	m_hc;
	private byte[]	m_pRecBuf	= null;
	private byte[]	m_pDataBuf	= null;
	/**
	 * Ring of 12 slots of 1024 bytes, filled by the reader thread and drained by the writer
	 * thread.
	 */
	private byte[][]	m_pWaveBuf = null;
	private int		MaxQueue    =	12;
	private int 		HeaderSize		= 40;
	private int		DataSize	= 1024; 
	private int			m_HeaderID	= 0xF6010000;
	private	String	m_strHost;
	private	String	m_strProtocol;
	private	String	m_strUser;
	private	String	m_strPwd;
	private	int			m_nPort;
	private int			m_nModelType;
	private CamCtrl		m_camCtrl;
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds this object, so Stop
	 * runs on that thread when a message arrives.
	 */
	private SomeMsgHandler handler = new SomeMsgHandler();

	/**
	 * Allocation failures are logged, not thrown, so the buffers can be left null.
	 */
	public WaveStreamFromCamera(CamCtrl camCtrl) {
		try	{
			m_pRecBuf = new byte[5*1024];
			m_pDataBuf = new byte[10*1024];
			m_pWaveBuf = new byte[MaxQueue][DataSize];
			
			m_camCtrl = camCtrl;
		}
		catch(Exception ex)	{
			Misc.log(Log.WARN, "WaveOut class exception while creating an instance");
			Misc.log(Log.WARN, ex.getMessage());
		}
		catch(Error e)	{
			Misc.log(Log.WARN, "WaveOut class ERROR while creating an instance");
			Misc.log(Log.WARN, e.getMessage());
		}
	}
	
	/**
	 * Resets the ring indexes, exit flags and default format, and clears m_bInitWaveOut so the
	 * next stream builds a fresh AudioTrack.
	 */
	private void initliaze()	{
		m_nGetIdx	= 0;
		m_nPutIdx	= 0;
		m_nChannel	= 1;
		m_nSampleRate	= 8000;
		m_nSampleBit	= 16;
		m_bInitWaveOut = false;
		m_nContentData = 0;
		m_nExitRead	= 0;
		m_nExitout	= 0;
	}
	
	private void initWaveOut( int nFormat, short sChannel, short sSampleRate, short sSampleBit )	{
		int SampleRate = sSampleRate & 0xffff;	// the header's rate is unsigned: 44100 fits
		// Any channel count other than 1 maps to stereo, and any bit depth other than 16 maps to
		// 8-bit.
		int Channel = (sChannel == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO); 
		int SampleBit = (sSampleBit == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
		
		// Only the first call after a reset builds the track, with four times the minimum buffer,
		// and starts playback so streamed writes are heard as they arrive.
		if(!m_bInitWaveOut)	{
			// get min buf size and use 4 times larger than it
		    int intSize = android.media.AudioTrack.getMinBufferSize(SampleRate, Channel, SampleBit);
		    Misc.log(Log.DEBUG, "min buffersize = " + intSize);
		    
		    m_at = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate, Channel,
		            					SampleBit, intSize*4,
				                    	AudioTrack.MODE_STREAM);
		    m_at.play();
		    m_bInitWaveOut = true;
		}
	}
	
	public void SetAuthentication( String user, String password )	{
		m_strUser = user;
		m_strPwd = password;
	}
	
	public void SetProtocol( String protocol )	{
		m_strProtocol = protocol;
	}

	public void Start( String strHostName, int port, int nModelType )	{
		// Tears down any running stream before the indexes are reset under the old threads.
		Stop();
		initliaze();

		m_strHost = strHostName;
		m_nPort = port;
		m_nModelType = nModelType;

		StartThread_ProcessReceiveData();
		StartThread_ProcessWaveOut();
	}
	
	public void Start( )	{
		Misc.log(Log.DEBUG, "in waveStreamFromCamera start()");
		
		Stop();
		initliaze();
		if(!m_bInitWaveOut) {
			initWaveOut(0, (short)m_nChannel, (short)m_nSampleRate, (short)m_nSampleBit);
			Misc.log(Log.DEBUG, "initWaveOut ok");
		}
		StartThread_ProcessWaveOutJNI();
	}

	/**
	 * Waits up to 100 rounds of 100 ms, about 10 s, for both threads to end before freeing the
	 * track they write to.
	 */
	public void Stop( )	{
		m_nExitout = 1;
		m_nExitRead = 1;
		
		int nCount=0;
		synchronized (this)	{
			if ( m_hThreadRead != null || m_hThreadWrite != null )	{
				while (nCount < 100) {
					nCount++;
					try {
						if ( !m_hThreadRead.isAlive() && !m_hThreadWrite.isAlive() )
							break;
						wait(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if(m_at != null) {
		    m_at.flush();
		    m_at.release();
		    m_at = null;
		}
		
		if ( m_hc != null )	{
			m_hc.getConnectionManager().shutdown();
			m_hc = null;
		}
	}

	private void StartThread_ProcessWaveOutJNI() {
		// An unstarted thread, so Stop's isAlive check sees the read side as already finished.
		m_hThreadRead = new Thread();
		m_hThreadWrite = new Thread() {
			public void run() {
				while (m_nExitout == 0) {
					// Plays the slot at the shared play index once it is flagged full, then clears
					// the flag so the slot can be refilled and wraps the index at ABuf_MAXNUM.
					if (AudioData.ABufFull[AudioData.ABufPlayIndex]) {
						m_at.write(AudioData.ABuf[AudioData.ABufPlayIndex], 0,
								AudioData.ABufLen[AudioData.ABufPlayIndex]);
						AudioData.ABufFull[AudioData.ABufPlayIndex] = false;
						AudioData.ABufPlayIndex++;
						if (AudioData.ABufPlayIndex >= AudioData.ABuf_MAXNUM) {
							AudioData.ABufPlayIndex = 0;
						}
					}
				}
			}
		};
		m_hThreadWrite.start();
	}

	private void StartThread_ProcessReceiveData() {
		m_hThreadRead = new Thread() {
			public void run() {
	    		HttpRequester	hr;

	    		String strUrl;
	    		// Model type 1 reads audio.cgi; every other value falls back to the ACAS path.
	    		switch (m_nModelType) {
				case AUDIOSTREAMTYPE_3SERIES:
					strUrl =  m_strProtocol+"://"+m_strHost + "/audio.cgi"; 
					break;
				default:
					strUrl =  m_strProtocol+"://"+m_strHost + "/audio/ACAS.cgi"; 
					break;
				}

				hr	= new HttpRequester( strUrl, null );
	    	    String strAuth = Base64.encode(m_strUser+":"+m_strPwd);

	    	    int nMsg = SomeMsgHandler.MSG_SOMETHING_GOOD;
	    	    // Both timeouts are 20000 ms; credentials go both as a Basic header and through
	    	    // SetAuthData.
	    	    hr.SetTimeout(20000, 20000);
	    	    hr.AddHeader("Authorization", "Basic " + strAuth );
	    	    hr.SetAuthData(m_strUser, m_strPwd);
	    	    
	    	    if ( m_nModelType == AUDIOSTREAMTYPE_ACAS ) {
		    	    try	{
		    			hr.run();

		    			HttpEntity entity = hr.GetResultedEntity();
		    	        if (entity != null) {
		                    InputStream instream = entity.getContent();

		                    while ( m_nExitRead == 0 )  {
			                    // Reads up to 5 KB at a time; end of stream or an empty read ends
			                    // the loop with MSG_SOMETHING_MYTH, and that message makes the
			                    // handler call Stop.
			                    int nRead = instream.read(m_pRecBuf);
			                    if ( nRead <= 0 )	{
			                    	nMsg = SomeMsgHandler.MSG_SOMETHING_MYTH;
			                    	break;		                    	
			                    }
			                    
			                    System.arraycopy(m_pRecBuf, 0, m_pDataBuf, m_nContentData, nRead);
			                    
			                    m_nContentData += nRead;
			                    // each packet: 40-byte header (audio format at offset 28) followed by PCM data
			                    while ( m_nContentData > HeaderSize+DataSize )   {
			                        ByteBuffer   headerBuf = ByteBuffer.wrap( m_pDataBuf, 0, 28 );
			                        headerBuf.order(null);
			                        int[] nid = new int[7];
			                        IntBuffer intView = headerBuf.asIntBuffer();
			                        intView.get(nid);

			                        if ( nid[0] == m_HeaderID )
			                            ; 
			                        	 
			                        // Bytes 28 to 35 hold four shorts passed to initWaveOut in
			                        // order as format, channels, sample rate and bits per sample.
			                        ByteBuffer   bbf = ByteBuffer.wrap( m_pDataBuf, 28, 8 );
			                        bbf.order(null);
			                        short[] sdata = new short[4];
			                        ShortBuffer shortView = bbf.asShortBuffer();
			                        shortView.get(sdata);

			            			if ( !m_bInitWaveOut )
			            				initWaveOut(sdata[0], sdata[1], sdata[2], sdata[3]);

			                        synchronized (m_pWaveBuf) {
			                        // Copies the payload after the 40-byte header into the put
			                        // slot, then shifts the leftover bytes to the front of the
			                        // buffer.
			                        System.arraycopy(m_pDataBuf, 40, m_pWaveBuf[m_nPutIdx], 0, DataSize);
			                        System.arraycopy(m_pDataBuf, HeaderSize+DataSize, m_pDataBuf, 0, m_nContentData-(HeaderSize+DataSize));
			           
				                    m_nContentData -= (HeaderSize+DataSize);
				                    m_nPutIdx++;
				                    m_nPutIdx = ( m_nPutIdx >= MaxQueue ? 0 : m_nPutIdx); 
				                    
				                    // When the ring is full, the oldest block is dropped: with put
				                    // wrapping from 11 to 0 while get is 0, get moves on to 1.
				                    if(m_nPutIdx == m_nGetIdx)
				                    	m_nGetIdx = (m_nGetIdx == (MaxQueue -1) ?  0 : m_nGetIdx + 1);
			                        }
				                }
			                    Thread.sleep(30);
		                     }
		                    m_nExitRead = -1;
		                }
		    	    } catch (IOException ex) {
						ex.printStackTrace();
						nMsg = SomeMsgHandler.MSG_SOMETHING_BAD;
						// Posts what 0 at once and then MSG_SOMETHING_BAD after the switch; the
						// handler calls Stop for either.
						handler.sendEmptyMessage(0);
		    	    } catch( InterruptedException e ) {
		    	    	e.printStackTrace();
						Misc.log(Log.WARN, e.getMessage());
		    	    	nMsg = SomeMsgHandler.MSG_SOMETHING_BAD;
		    	    }
	    	    } else {
	    	    	try	{
		    			hr.run();

		    			HttpEntity entity = hr.GetResultedEntity();
		    	        if (entity != null) {
		                    InputStream instream = entity.getContent();
		                    WaveHeader wh = new WaveHeader();
		                    // The WaveHeader read consumes the header and supplies the format; a
		                    // non-positive result ends the loop on its first pass.
		                    int nRead = wh.read(instream);
		                    while ( m_nExitRead == 0 )  {
			                    if ( nRead <= 0 )	{
			                    	nMsg = SomeMsgHandler.MSG_SOMETHING_MYTH;
			                    	break;		                    	
			                    }
			                    
			                    nRead = instream.read(m_pRecBuf);
			                    // A non-positive read skips the copy, and the check at the top of
			                    // the loop then ends the stream with MSG_SOMETHING_MYTH.
			                    if ( nRead <= 0 )
			                    	continue;
			                    System.arraycopy(m_pRecBuf, 0, m_pDataBuf, m_nContentData, nRead);
			                    
			                    m_nContentData += nRead;
			                    // This stream carries headerless PCM after the WaveHeader, so it
			                    // is cut into plain 1024-byte blocks.
			                    while ( m_nContentData > DataSize )   {
			            			if ( !m_bInitWaveOut )
			            				initWaveOut(new Short(wh.getFormat()).intValue(), wh.getNumChannels(), new Integer(wh.getSampleRate()).shortValue(), wh.getBitsPerSample());

			                        synchronized (m_pWaveBuf) {
			                        System.arraycopy(m_pDataBuf, 0, m_pWaveBuf[m_nPutIdx], 0, DataSize);
			                        System.arraycopy(m_pDataBuf, DataSize, m_pDataBuf, 0, m_nContentData-DataSize);
			           
				                    m_nContentData -= DataSize;
				                    m_nPutIdx++;
				                    m_nPutIdx = ( m_nPutIdx >= MaxQueue ? 0 : m_nPutIdx); 
				                    
				                    if(m_nPutIdx == m_nGetIdx)
				                    	m_nGetIdx = (m_nGetIdx == (MaxQueue -1) ?  0 : m_nGetIdx + 1);
			                        }
			                     }
			                    Thread.sleep(10);
		                    }
		                    m_nExitRead	= -1;
		                }
		    	    } catch (IOException ex) {
						ex.printStackTrace();
						nMsg = SomeMsgHandler.MSG_SOMETHING_BAD;
						handler.sendEmptyMessage(0);
		    	    } catch( InterruptedException e )  {
		    	    	e.printStackTrace();
						Misc.log(Log.WARN, e.getMessage());
		    	    	nMsg = SomeMsgHandler.MSG_SOMETHING_BAD;
		    	    }
	    	    }

	    		if ( nMsg != SomeMsgHandler.MSG_SOMETHING_GOOD )
	    			handler.sendEmptyMessage( nMsg );
	    	}
	    };
		m_hThreadRead.start();
	}

	private void StartThread_ProcessWaveOut() {
		m_hThreadWrite = new Thread()   {
			public void run()   {
		    	int nMsg = SomeMsgHandler.MSG_SOMETHING_GOOD;
		    	
		    	int lSeqNo		= 0;
		    	
	    		while ( m_nExitout == 0 )   {
	    			try {
	    				synchronized (m_pWaveBuf) {	// the reader moves the indexes and fills the slots
	    				if(m_nGetIdx != m_nPutIdx)	{
		    		    		// Audio goes to the recorder only while recording with a positive
		    		    		// handle; the timestamp is in microseconds, and the sequence
		    		    		// number counts up from 0 per thread.
		    		    		if ( m_camCtrl.IsRecording() && m_camCtrl.GetRecordingHandle() > 0 )	{
		    						long llTimeStamp = System.currentTimeMillis() * 1000;
		    						long lRet = m_camCtrl.GetRecorder().NCSRecordAudio( m_camCtrl.GetRecordingHandle(), INCSRecorder.RECFMT_PCM, m_pWaveBuf[m_nGetIdx], DataSize, llTimeStamp, lSeqNo++ );
	    							Misc.log(Log.DEBUG, "h264 NCSRecordAudio return %d, seqno %d, %d", lRet, lSeqNo-1, llTimeStamp);
		    		    		}
	    					// In streaming mode write blocks until the track has taken the data,
	    					// which paces this loop to the playback rate.
	    					m_at.write(m_pWaveBuf[m_nGetIdx], 0, DataSize);
	    					m_nGetIdx++;
	    					m_nGetIdx = (m_nGetIdx >= MaxQueue ? 0 : m_nGetIdx); 
	    				}
	    				}
						sleep(1);
					} catch (Exception e) {
						e.printStackTrace();
				    	nMsg = SomeMsgHandler.MSG_SOMETHING_BAD;
						break;
					}
	    		 }
	     		 ThreadIsTerminated( nMsg );
	    	}

			// Marks the writer finished and, on failure, posts a message so the handler calls
			// Stop.
			private void ThreadIsTerminated( int nMsg )	{
				m_nExitout = -1;
				if ( nMsg != SomeMsgHandler.MSG_SOMETHING_GOOD )
					handler.sendEmptyMessage( nMsg );				
			}
		};
	    m_hThreadWrite.start();
	}

	/**
	 * handleMessage ignores the message's what value, so every message sent here stops the stream.
	 */
	private class SomeMsgHandler extends Handler {
	     public static final int MSG_SOMETHING_GOOD = 0;
	     public static final int MSG_SOMETHING_BAD = 1;
	     public static final int MSG_SOMETHING_MYTH = 2;

	     @Override
	     public void handleMessage(Message msg) {
	         super.handleMessage(msg);

	         Stop();
	     }
	}
}
