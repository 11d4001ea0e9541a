/*
 * Streams microphone audio to a camera's speaker. A reader thread records 8000 Hz, 16-bit mono
 * PCM, cuts it into 1024-byte chunks and appends them to the shared queue m_vData. A writer thread
 * takes chunks from the front of that queue. It sends each one after a 40-byte header, either over
 * a raw HTTP POST socket when m_nHRP is 1 (Basic auth, resent with Digest auth on a challenge) or
 * through NCSSIPAudioPutInData with a handle. Start must run before anything flows. Stop sets the
 * shared dead flag that ends every loop, and a stopped instance cannot be restarted.
 */
package utility.ctrl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import welrilix.trendnet.CameraInfo;

import utility.buffer.BytearrayParser;
import utility.misc.G;
import utility.misc.Misc;
import utility.text.Base64;
import utility.text.Md5Encoder;

public class WaveStreamToCamera {
	/**
	 * Caller's handler: gets 0 when the speaker connection is taken as up and 1 on failure;
	 * Start(long) leaves it null.
	 */
	private Handler m_hSpeakerConnectionWatchdog = null;
	/**
	 * Handle passed to the NCSSIP calls in non-socket mode.
	 */
	long m_lHandle = 0;
	/**
	 * Shared stop flag read by both threads' loops, the response watchdog and its timer; once true
	 * it is never reset.
	 */
	private volatile Boolean m_bMarkedDead = false;
	/**
	 * Chunk queue: the reader appends at the end, the writer reads and removes index 0, and both
	 * do so inside synchronized(m_vData).
	 */
	private Vector<AcasData> m_vData = new Vector<AcasData>();
	private ThreadReadFromMicrophone m_reader = null;
	private ThreadWriteToCamera m_writer = null;

	public WaveStreamToCamera(CameraInfo ci) {
		m_reader = new ThreadReadFromMicrophone();
		m_writer = new ThreadWriteToCamera(ci);
	}
	
	public void Start(Handler hSpeakerConnectionWatchdog) {
		m_hSpeakerConnectionWatchdog = hSpeakerConnectionWatchdog;
		
		if (m_bMarkedDead) {
			throw (new Error("You can't start a dead streamer, create another instance"));
		}
		
		// The writer goes first so the connection, including its 2-second wait, is set up before
		// microphone chunks start queueing.
		m_writer.start();
		m_reader.start();
	}
	
	public void Start(long handle) {
		// Must be set before m_writer.start(), because that call runs initJNI, which passes
		// m_lHandle.
		m_lHandle = handle;
		m_writer.start();
		m_reader.start();
	}
	
	public void Stop() {
		// The flag must be set first: the reader's run loop exits only on it, and m_reader.Stop()
		// waits for that loop to release the recorder, so the opposite order would never return.
		m_bMarkedDead = true;
		if (m_reader != null) {m_reader.Stop();}
		if (m_writer != null) {m_writer.Stop();}
	}
	
	private class ThreadReadFromMicrophone extends Thread {
		private static final int FREQ = 8000;
		private static final int CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
		
		private int recBufferSize = 0;
		
		/**
		 * Volatile because Stop() polls it from the caller's thread while run() sets it to null.
		 */
		private volatile AudioRecord m_AudioRecorder = null;
		
		@Override
		public void run() {
			byte[] tmpBuffer = new byte[recBufferSize];
		
			while (!m_bMarkedDead) {
				try {sleep(1);} catch(Throwable e) {e.printStackTrace();}
			
				int nBufferRead = m_AudioRecorder.read(tmpBuffer, 0, recBufferSize);
				
				if (nBufferRead != recBufferSize) {
					Misc.log(5, String.format("nBufferRead(%d) != recBufferSize(%d)", nBufferRead, recBufferSize));
				}
			
				int nNum = nBufferRead / AcasData.ACASBUFFERSIZE;	// need to cut in to 1024 chunks since
																	// only that much purely sound data fits
																	// ACAS header well.
				
				for (int i=0; i<nNum; i++) {
					AcasData datachunk = new AcasData();
					System.arraycopy(tmpBuffer, i*AcasData.ACASBUFFERSIZE, datachunk.m_data, 0, AcasData.ACASBUFFERSIZE);
					 
					synchronized (m_vData) {m_vData.add(datachunk);}
				}
			}

			// Reached only after the dead flag ends the loop; setting the recorder to null is what
			// lets Stop() return.
			m_AudioRecorder.stop();
			m_AudioRecorder.release();
			m_AudioRecorder = null;
		}
		
		@Override
		public void start() {
			// Try evaluate the minimum buffer size required
			recBufferSize = AudioRecord.getMinBufferSize(FREQ, CHANNEL, ENCODING);
			// Rounds the minimum buffer up to a multiple of 1024 so each read splits into whole
			// chunks: 1280 gives 1024 + 1024 = 2048, while 2048 stays 2048.
			recBufferSize = recBufferSize / 1024 * 1024 + (recBufferSize%1024==0? 0:1024);
			Misc.log(1, "recBufferSize=" + recBufferSize);

			// Up to 5 attempts with a 1-second pause; each uninitialized object is released before
			// the next try.
			for (int i=0; i<5; i++) {
				m_AudioRecorder = new AudioRecord(
										MediaRecorder.AudioSource.MIC,
	                                    FREQ,
						                CHANNEL,
						                ENCODING,
						                recBufferSize);
				
				if (m_AudioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {break;}
				m_AudioRecorder.release();
				Misc.log(5, "Failed to create AudioRecord object, retrying..... " + i);
				try {sleep(1000);} catch(Throwable e){e.printStackTrace();}
			}
			
			if (m_AudioRecorder.getState()==AudioRecord.STATE_UNINITIALIZED) {
				m_AudioRecorder = null;		// released above; Stop() waits for a null recorder
				throw (new Error("AudioRecorder is not created properly"));
			}
			
			m_AudioRecorder.startRecording();
			
			// The thread starts only after recording has begun; if the Error above is thrown,
			// run() never executes.
			super.start();
		}
		
		/**
		 * Blocks the caller, polling once per second, until run() has released the recorder; this
		 * requires m_bMarkedDead to be true already.
		 */
		public void Stop() {
			while (m_AudioRecorder != null) 
			{
				try {sleep(1000);} catch(Throwable e){e.printStackTrace();}
			}
			
			m_bMarkedDead = true;
		}
	}
	
	public class SpeakerresponseWatchdog extends Thread {
		private InputStream m_is;
		Handler m_reconnect;
		public SpeakerresponseWatchdog(InputStream is,Handler reconnect) {m_is = is;
		m_reconnect=reconnect;}
		
		@Override
		public void run() {
			// The timer runs independently of the read below and reports success after 2 s unless
			// the streamer is dead, so a silent camera also counts as success.
			StartInputstreamtimeoutThread(2000);		// Time this and make sure that the
			try {										// response comes back within 2 seconds.
				Date date1 = new Date();
		        byte []bufferRead = new byte[1024];
				// A single read of at most 1024 bytes, which blocks until the camera sends
				// something or the socket is closed.
				m_is.read(bufferRead);
				Date date2 = new Date();
				
				String strRead = new String(bufferRead);
				// An error reply counts only if it arrives within 2 s and the streamer is still
				// live; message 1 makes m_SpeakerCreateFailed call Stop().
				if (strRead.contains("Internal Server Error") && m_bMarkedDead == false) {
					if (Math.abs(date2.getTime() - date1.getTime()) < 2000) {
							m_SpeakerCreateFailed.sendEmptyMessage(1);
					}
				}
				else if(strRead.contains("Digest")){
	        				// A Digest challenge is handed as raw text under "info" to the
	        				// reconnect handler, which resends the POST with digest credentials.
	        				Bundle bundle = new Bundle();
	        				bundle.putString("info", strRead);
	        				Message message = new Message();  
	        				message.setData(bundle); 
	        				m_reconnect.sendMessage(message);
	        				Misc.log(3, "else md5 connect");
			}
				}catch(Throwable e) {
					Misc.log(1, 
						"exception:" +	e.toString());
			}
		}
		
		private void StartInputstreamtimeoutThread(final long millsec) {
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(millsec);
						// Stop() sets this flag, so a failure handled before the 2 s expire
						// suppresses the success message.
						if (m_bMarkedDead == false) {
							m_hSpeakerConnectionWatchdog.sendEmptyMessage(0);  // connection established
						}
					}catch(Throwable e){
						Misc.log(5, "exception " + e.toString());
					}
				}
			}.start();
		}
	}
	
  private class AcasData {
	private static final int ACASBUFFERSIZE = 1024;
	public byte []m_data = new byte[ACASBUFFERSIZE];
	public int m_nDataPosition = 0;
	
	public Boolean isFull() {
		return (m_nDataPosition >= ACASBUFFERSIZE);
	}
	
	/**
	 * Copies at most the space left and returns the count copied: at position 1000 with length
	 * 100, it writes 24 bytes, the position becomes 1024 and isFull() turns true.
	 */
	public int PutData(byte []data, int length)  {
		int length_to_write = length;
		
		if ((m_nDataPosition + length) >= ACASBUFFERSIZE) {
			length_to_write = ACASBUFFERSIZE - m_nDataPosition;
		}
		
		try {
			System.arraycopy(data, 0, m_data, m_nDataPosition, length_to_write);
			m_nDataPosition += length_to_write;
			return length_to_write;
		}
		catch (Throwable e) {
			Misc.log(5, "m_nDataPosition=" + m_nDataPosition);
			Misc.log(5, "data.length=" + data.length);
			Misc.log(5, "length=" + length);
			Misc.log(5, "ACASBUFFERSIZE=" + ACASBUFFERSIZE);
			Misc.log(5, "ACASBUFFERSIZE-m_nDataPosition=" + (ACASBUFFERSIZE-m_nDataPosition));
			throw new Error(e);
		}
	}
  	}
  private class ThreadWriteToCamera extends Thread {
	  
		private CameraInfo 	m_ci = null;
		private Boolean m_bInitialized = false;
		/**
		 * Fixed fields are filled by InitAAH; writeAAH refreshes the sequence and time fields
		 * before each chunk.
		 */
		private byte []	m_AAH = new byte[40]; 	// AAH's struct size is 40 bytes
		/**
		 * Random start in 0..65534; writeAAH increments it before every header.
		 */
		private int	m_nSeqNum = (int) (Math.random() * 65535);
		private OutputStream m_os = null;
		Socket				m_httpCon = null;
	  
	    public ThreadWriteToCamera(CameraInfo ci) {
			m_ci = ci;
		}
		
		@Override 
		public void run() {
			while (m_bMarkedDead == false) {
				// Size is checked without the lock; only this thread removes items, so a non-empty
				// queue stays non-empty until the removal below.
				if (m_vData.size() != 0) {
										
					try {
						// The header precedes each payload chunk.
						writeAAH();

						synchronized (m_vData) {
							if (m_ci.m_nHRP == 1) {
								m_os.write(m_vData.get(0).m_data);
							} else {
								G.device12.NCSSIPAudioPutInData(m_lHandle, m_vData.get(0).m_data);
							}
							m_vData.remove(0);
						}
					} 
					catch (Throwable e) {
						// If the payload write throws, the chunk stays queued and message 1 stops
						// the whole streamer.
						m_SpeakerCreateFailed.sendEmptyMessage(1);  // failed to create the connection
						
						e.printStackTrace();
					}
				}

				try {sleep(10);} catch(Throwable e) {e.printStackTrace();}
			}
		}
		
		/**
		 * Sets offset 12 to the next sequence number and offsets 16 and 20 to Date.getSeconds(),
		 * which is 0–59. The header is written only in socket mode, and its own errors are only
		 * printed.
		 */
		private void writeAAH() {
			// construct AAH for every datagram
			try {
				Date d = new Date();
				this.m_nSeqNum++;
				BytearrayParser.SetInt(m_AAH, 16, d.getSeconds(), BytearrayParser.ORDER_LILIND);				  
				BytearrayParser.SetInt(m_AAH, 20, d.getSeconds(), BytearrayParser.ORDER_LILIND);

				BytearrayParser.SetInt(m_AAH, 12, this.m_nSeqNum, BytearrayParser.ORDER_LILIND);

				if (m_ci.m_nHRP == 1) {
					m_os.write(m_AAH);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
		}
	  	
		@Override
		public void start() {
			// m_nHRP picks the transport: 1 opens the HTTP socket, any other value enables audio
			// through the NCSSIP calls.
			if (m_bInitialized == false) {
				if (m_ci.m_nHRP == 1) {
					initConnection();
				} else {
					initJNI();
				}
			}
			
			super.start();
		}
		
		public void Stop() {
			try {
				if (m_ci.m_nHRP == 1) {
					// Closing the socket also makes the watchdog's blocked read throw, and that
					// exception is only logged.
					m_os.close();
					m_httpCon.close();
				} else {
					G.device12.NCSSIPEnableAudioIn(m_lHandle, false);
				}
			}
			catch (Throwable t) {
				Misc.log(5, "WaveStreamToCamera.ThreadWriteToCamera::Stop() encountered an exception");
				Misc.log(5, t.getMessage());
			}
			
		}
		
		private void initConnection() {
			try {
				// m_strCameraIP must be "host:port"; without a colon indexOf returns -1, substring
				// throws, and the catch below leaves m_os null.
				m_httpCon = new Socket(m_ci.m_strCameraIP.substring(0,m_ci.m_strCameraIP.indexOf(":")), 
				        Integer.parseInt(m_ci.m_strCameraIP.substring(m_ci.m_strCameraIP.indexOf(":")+1)));
				m_os = m_httpCon.getOutputStream();
				
				String strRequest = "POST /dev/speaker.cgi HTTP/1.1\r\n" +
			               "User-Agent: Java0\r\n" +
			               "Host: " + m_ci.m_strCameraIP.substring(0,m_ci.m_strCameraIP.indexOf(":")) + "\r\n" +
			               "Authorization: Basic " + Base64.encode(m_ci.m_strUserName + ":" + m_ci.m_strUserPswd) + "\r\n" +
			               "content-type: audio/ACAS\r\n" +
			               "Content-Length: 4\r\n" +
			               "connection: Keep-Alive\r\n" +
			               "\r\n";

				byte [] binaryRequest = strRequest.getBytes();
				m_os.write(binaryRequest);
				// These four bytes match the declared Content-Length of 4.
				byte [] bs = {(byte)200, (byte)200, (byte)200, (byte)200};
				m_os.write(bs);
				
				InitAAH();

				Thread.sleep(2000);
				// The watchdog reads the camera's reply after a 2-second wait and routes a Digest
				// challenge to MD5reconnect.
				new SpeakerresponseWatchdog(m_httpCon.getInputStream(),MD5reconnect).start();
			}
			catch (Throwable e) {
				// Logs the file and line of the third stack frame of the exception.
				Misc.log(5, "%s(%d): exception (%s)", 
					e.getStackTrace()[2].getFileName(), e.getStackTrace()[2].getLineNumber(), e.toString());
			}
		}
		private Handler MD5reconnect = new Handler() {
			@Override 
			public void handleMessage(Message msg) {
				try {
					String entityData=msg.getData().getString("info");
		        		Hashtable<String,String> info=new Hashtable<String,String>();
		        		// Expects realm, nonce and qop in that order, each closed by a quote
		        		// directly before a comma. For "Digest realm="cam", nonce="ab",
		        		// qop="auth"" it yields cam, ab, and the text between the next quote and
		        		// the last quote in the whole reply.
		        		String tempStr=entityData.substring(entityData.indexOf("\""));
		        		info.put("Digest realm", tempStr.substring(tempStr.indexOf("\"") + 1, tempStr.indexOf(",") - 1));
		        		tempStr=tempStr.substring(1);
		        		tempStr=tempStr.substring(tempStr.indexOf(",") + 1);
		        		info.put("nonce", tempStr.substring(tempStr.indexOf("\"") + 1, tempStr.indexOf(",") - 1));
		        		tempStr=tempStr.substring(1);
		        		tempStr=tempStr.substring(tempStr.indexOf(","));
		        		info.put("qop", tempStr.substring(tempStr.indexOf("\"") + 1, tempStr.lastIndexOf("\"")));

			        // ha1 hashes user:realm:password; ha2 hashes method:uri, with the whole
			        // challenge text added when qop is auth-int.
			        String ha1 = Md5Encoder.Encode( m_ci.m_strUserName + ":"+
								   info.get("Digest realm")+":" + m_ci.m_strUserPswd);		        
			        String ha2="";
			        if (info.containsKey("qop") && info.get("qop").equals("auth-int")) {
			        	ha2 = Md5Encoder.Encode("POST" + ":" + "/dev/speaker.cgi" + ":" + entityData );
			        } else {
			        	ha2 = Md5Encoder.Encode("POST" + ":" + "/dev/speaker.cgi");
			        }
			        
		        String response="";
			        if (info.containsKey("qop")) {
		        	// With qop, the hash covers ha1, nonce, nc, cnonce, qop and ha2 in that order,
		        	// using the same nc and cnonce values sent in the header below.
		        	response = Md5Encoder.Encode(ha1 + ":" + info.get("nonce") + ":" + "00000001:8d01651e09f62bcc12686990a9ecd0dd:" + info.get("qop") + ":" + ha2);
			        } else {
			        	response = Md5Encoder.Encode(ha1 + ":" + info.get("nonce") + ":" + ha2);
			        }
			        
		        // Unlike the first request, Host here includes the port.
		        String strRequest =
		        	"POST " + "/dev/speaker.cgi" + " "+ "HTTP/1.1" + "\r\n"
		        	+ "User-Agent: Java0\r\n"
		        	+ "Host: " + m_ci.m_strCameraIP + "\r\n";

			        if (info.containsKey("qop")) {
			    strRequest += "Authorization: " + String.format("Digest username=\"%s\",realm=\"%s\",uri=\"%s\",nonce=\"%s\",cnonce=\"%s\",nc=\"%s\",response=\"%s\",qop=\"%s\"", 
											m_ci.m_strUserName, 
											info.get("Digest realm"),
											"/dev/speaker.cgi",
											info.get("nonce"),
											"8d01651e09f62bcc12686990a9ecd0dd",
											"00000001",
											response,
											info.get("qop"));
				Misc.log(5, String.format("Digest username=\"%s\",realm=\"%s\",uri=\"%s\",nonce=\"%s\",cnonce=\"%s\",nc=\"%s\",response=\"%s\",qop=\"%s\"", 
											m_ci.m_strUserName, 
											info.get("Digest realm"),
											"/dev/speaker.cgi",
											info.get("nonce"),
											"8d01651e09f62bcc12686990a9ecd0dd",
											"00000001",
											response,
											info.get("qop")));
			        } else {
					strRequest += "Authorization: " + String.format("Digest username=\"%s\",realm=\"%s\",uri=\"%s\",nonce=\"%s\",response=\"%s\"", 
											m_ci.m_strUserName, 
											info.get("Digest realm"),
											"/dev/speaker.cgi",
											info.get("nonce"),
											response);
			        }
		        
		        	// The leading CRLF ends the Authorization line, which is built without a
		        	// terminator.
		        	strRequest +=	"\r\ncontent-type: audio/ACAS\r\n"
		        					+ "Content-Length: 4\r\n"
					                + "connection: Keep-Alive\r\n"
					                + "\r\n";
		        
			        Misc.log(3, strRequest);
			        
				byte [] binaryRequest = strRequest.getBytes();
				// The request is resent on the existing socket m_os, not on a new connection.
				m_os.write(binaryRequest);
				byte [] bs = {(byte)200, (byte)200, (byte)200, (byte)200};
				m_os.write(bs);
				
				// Rebuilds the header so the current sequence number and time are written into it.
				InitAAH();
							
				Thread.sleep(2000);
			}
			catch (Throwable t) {
					t.printStackTrace();
				}
			}
	   	};


		private void initJNI() {
            try {
                G.device12.NCSSIPEnableAudioIn(m_lHandle, true);

                byte [] bs = {(byte)200, (byte)200, (byte)200, (byte)200};

                InitAAH();

            } catch (Throwable e) {
                Misc.log(5, "%s(%d): exception (%s)",
                        e.getStackTrace()[2].getFileName(), e.getStackTrace()[2].getLineNumber(), e.toString());
            }
        }
		
		/**
		 * 40 matches the length of m_AAH, 1024 matches ACASBUFFERSIZE and 8000 matches FREQ. Any
		 * exception leaves the header partly filled and is ignored.
		 */
		private void InitAAH() {
			// fill the fixed fields of the 40-byte ACAS audio header
			try {
				Date d = new Date();

				m_AAH[0] = 0;
				m_AAH[1] = 0;
				m_AAH[2] = 1;
				m_AAH[3] = (byte) 246;
					
				BytearrayParser.SetInt(m_AAH, 4, 40, BytearrayParser.ORDER_LILIND); 
				BytearrayParser.SetInt(m_AAH, 8, 1024, BytearrayParser.ORDER_LILIND); 
				BytearrayParser.SetInt(m_AAH, 12, m_nSeqNum, BytearrayParser.ORDER_LILIND);
				  
				BytearrayParser.SetInt(m_AAH, 16, d.getSeconds(), BytearrayParser.ORDER_LILIND);
				BytearrayParser.SetInt(m_AAH, 20, d.getSeconds(), BytearrayParser.ORDER_LILIND);
				
				BytearrayParser.SetInt(m_AAH, 24, -1, BytearrayParser.ORDER_LILIND);
				  	
				BytearrayParser.SetShort(m_AAH, 28, 16, BytearrayParser.ORDER_LILIND);	
				BytearrayParser.SetShort(m_AAH, 30, 1, BytearrayParser.ORDER_LILIND);
				BytearrayParser.SetShort(m_AAH, 32, (short)8000, BytearrayParser.ORDER_LILIND);

				BytearrayParser.SetShort(m_AAH, 34, 16, BytearrayParser.ORDER_LILIND);

					
				BytearrayParser.SetShort(m_AAH, 36, 0, BytearrayParser.ORDER_LILIND);
			}
			catch (Exception e) {
			}
		}
		
 	}
		

	/**
	 * Message 1 comes from writer failures and error replies. It is forwarded to the caller, and
	 * then Stop() blocks this handler's thread until the reader has released the recorder.
	 */
	private Handler m_SpeakerCreateFailed = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Misc.log(1, "the speaker connection is successfully created");
					m_hSpeakerConnectionWatchdog.sendEmptyMessage(0);
					break;
				case 1:
					Misc.log(5, "failed to create speaker connection");
					if (m_hSpeakerConnectionWatchdog != null)	// Start(handle) sets none
						m_hSpeakerConnectionWatchdog.sendEmptyMessage(1);
					Stop();
					break;
				default :
					break;
			}
		}
   	};
}
