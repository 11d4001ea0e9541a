/*
 * Streams microphone audio to a camera session using two threads that share a chunk queue. The
 * reader records 8 kHz mono 16-bit PCM, splits each read into 1024-byte AcasData chunks and
 * appends them to m_vData. The writer sends the head chunk through GD.LNLObj with the handle given
 * to Start, then removes it. Both loops run until the shared m_bMarkedDead flag is set.
 */
package utility.ctrl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.util.Vector;

import utility.misc.GD;
import utility.misc.Misc;

public class DGTalkie {
	long m_lHandle=0;
	private volatile Boolean m_bMarkedDead = false;
	private Vector<AcasData> m_vData = new Vector<AcasData>();
	
	private ThreadReadFromMicrophone m_reader=null;
	private ThreadWriteToCamera m_writer=null;
	
	public DGTalkie(){
		m_reader = new ThreadReadFromMicrophone();
		m_writer = new ThreadWriteToCamera();
	}
	
	public void Start( long handle ){
		m_lHandle=handle;
		// The writer starts first. If the reader then fails to create its recorder, it sets the
		// flag so the writer exits, and Start throws.
		m_writer.start();
		m_reader.start();
	}
	
	public void Stop(){
		// The flag must be set before the reader's Stop, which waits for run() to release the
		// recorder; run() leaves its loop only once the flag is true.
		m_bMarkedDead = true;
		if(null!=m_reader){
			m_reader.Stop();
		}
		if(null!=m_writer){
			m_writer.Stop();
		}
	}
	
	private class AcasData { 
		private static final int ACASBUFFERSIZE = 1024;
		public byte[] m_data = new byte[ACASBUFFERSIZE];
		public int 	m_nDataPosition = 0;
		public Boolean isFull(){
			return m_nDataPosition>=ACASBUFFERSIZE;
		}
		
		/**
		 * Copies at most the space left and returns the count: at position 1000, a 100-byte write
		 * stores 24 bytes, returns 24 and leaves the chunk full.
		 */
		public int PutData(byte[] data, int length){
			int length_to_write = length;
			if (m_nDataPosition + length >= ACASBUFFERSIZE){
				length_to_write = ACASBUFFERSIZE - m_nDataPosition;
			}
			try {
				System.arraycopy(data, 0, m_data, m_nDataPosition, length_to_write);
				m_nDataPosition += length_to_write;
			} catch (Throwable e) {
				Misc.log(Log.WARN, "m_nDataPosition="+m_nDataPosition);
				Misc.log(Log.WARN, "data.length="+data.length);
				Misc.log(Log.WARN, "length="+length);
				Misc.log(Log.WARN, "ACASBUFFERSIZE="+ACASBUFFERSIZE);
				Misc.log(Log.WARN, "ACASBUFFERSIZE-m_nDataPosition="+(ACASBUFFERSIZE-m_nDataPosition));
				throw new Error(e);
			}
			return length_to_write;
		}		
	};  	
	
	private class ThreadReadFromMicrophone extends Thread {
		private static final int FREQ = 8000;
		private static final int CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
		private int recBufferSize = 0;
		private volatile AudioRecord m_AudioRecorder = null;
		
		@Override
		public void run() {
			byte tmpBuffer[] = new byte[recBufferSize];
			while (!m_bMarkedDead) {
				SystemClock.sleep(1);
				int nBufferRead = m_AudioRecorder.read(tmpBuffer, 0,recBufferSize);
				if ( nBufferRead != recBufferSize ){
					Misc.log(Log.WARN, String.format("nBufferRead(%d) != recBufferSize(%d)",nBufferRead,recBufferSize));
				}
				// Only whole chunks are queued: a 2048-byte read gives two, a short read drops its
				// trailing part, and a negative error code gives none.
				int nNum = nBufferRead / AcasData.ACASBUFFERSIZE;
				for (int i = 0; i < nNum; i++) {
					AcasData datachunk = new AcasData();
					System.arraycopy(tmpBuffer, i*AcasData.ACASBUFFERSIZE, datachunk.m_data, 0,AcasData.ACASBUFFERSIZE);
					synchronized (m_vData) {
						m_vData.add(datachunk);
					}
				}
			}
			m_AudioRecorder.stop();
			m_AudioRecorder.release();
			m_AudioRecorder = null;
		}
		
		public void start() {
			recBufferSize=AudioRecord.getMinBufferSize(FREQ, CHANNEL, ENCODING);
			// round the buffer size up to a whole number of chunks
			recBufferSize = (recBufferSize / AcasData.ACASBUFFERSIZE)* AcasData.ACASBUFFERSIZE + ((recBufferSize % AcasData.ACASBUFFERSIZE== 0) ? 0 : AcasData.ACASBUFFERSIZE);
			
			// For example, a minimum of 640 becomes 1024, while 2048 stays 2048.
			Misc.log(1,"recBufferSize=" + recBufferSize);
			// Makes up to five attempts, one second apart, to get an initialized recorder.
			for (int i=0;i<5;++i) {
				//创建avRecorder对象
				m_AudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQ, CHANNEL,ENCODING, recBufferSize);
				if (m_AudioRecorder.getState()!=AudioRecord.STATE_UNINITIALIZED)
					break;
				m_AudioRecorder.release();
				Misc.log(Log.WARN, "Failed to create AudioRecord object, retrying..... "+i);
				SystemClock.sleep(1000);
			}

			if (m_AudioRecorder.getState()==AudioRecord.STATE_UNINITIALIZED) {
				// Released above; the writer already runs, so stop it, and let Stop() return.
				m_AudioRecorder = null;
				m_bMarkedDead = true;
				throw new Error("AudioRecorder is not created properly");
			}

			//开始录制
			m_AudioRecorder.startRecording();
			super.start();
		}
		public void Stop(){
			// Returns once run() has released the recorder and cleared the field, or at once if
			// start() failed.
			while (null != m_AudioRecorder){
				SystemClock.sleep(10);
			}
			m_bMarkedDead = true;
		}

	}
	
	private class ThreadWriteToCamera implements Runnable {
		
 		public ThreadWriteToCamera(){
 		}
		 
		@Override
		public void run() {
			while (!m_bMarkedDead) {
				// Only this thread removes entries, so the head read under the lock after the size
				// check is still there.
				if (m_vData.size() != 0){
					try{
						synchronized (m_vData) {
							GD.LNLObj.LNL_AudioTalk_Send(m_lHandle, m_vData.get(0).m_data,m_vData.get(0).m_data.length,(byte)5);
							m_vData.remove(0);
						}
					}catch(Throwable e ){
						e.printStackTrace();
					}
				}
				// Each pass sends at most one chunk, while the reader yields about 15.6 chunks a
				// second (16000 bytes / 1024).
				SystemClock.sleep(10);
			}
		}
		
		public void start() {
			new Thread(this).start();
		}
		public void Stop() {
		}
		
	}
	
}
