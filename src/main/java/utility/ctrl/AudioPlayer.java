/*
 * Plays audio taken from a Vector of byte arrays that another part of the program fills. A worker
 * thread removes the head array, AAC-decodes it when that flag is set, and writes the PCM to a
 * streaming AudioTrack. Start builds the decoder and the track before the thread runs; Stop only
 * sets the exit flag, so the loop ends on its next pass.
 */
package utility.ctrl;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import com.weldevo.SDK.INCSDecoder;

import java.util.Vector;

import utility.misc.Misc;

//音频播放类
public class AudioPlayer implements  Runnable{
	boolean m_bInitWaveOut = false;
	int 		m_nExitout = 0;
	AudioTrack 	m_at = null;	
	//Aac Decoder
	long 				m_lDecHandle =0;
	INCSDecoder      	m_aacdecoder=new INCSDecoder();	
	private short 		m_nSampleRate = 8000;
	private short 		m_nChannel =0;          
	private short 		m_nSampleBit =0; 		
	boolean 			m_bUseAAC = false;
	Vector <byte[]> 	m_vAudioData = null;
	Context 			m_context = null;

	/**
	 * The vector is shared with its producer, and the player consumes it from index 0, so entries
	 * play in index order.
	 */
	public AudioPlayer(Context context,Vector <byte[]> v,boolean bUseAAC) {
		this.m_context = context;
		this.m_bUseAAC = bUseAAC;
		this.m_vAudioData = v;
	}
	
	//设置采样率
	public void SetSampleRate(short rate){
		// Takes effect only if called before Start, because the rate is read once, when the track
		// is built.
		m_nSampleRate = rate;
	}

	void Start(){		
		initliaze();
		if(!m_bInitWaveOut)
		{
			initWaveOut(0, m_nChannel,  m_nSampleRate,  m_nSampleBit);
			Misc.log(Log.DEBUG, "initWaveOut ok");			
		}	
		new Thread(this).start();
	}
	void Stop()
	{
		m_nExitout = 1;
	}
	@Override
	public void run() {
		while (0 == m_nExitout ){
			if ( m_vAudioData.size() !=0 ) {
				// Vector's own locking guards each call; one array is consumed per pass, then the
				// thread sleeps 1 ms.
				byte[] temp = m_vAudioData.remove(0);
                //Decode
				if (m_bUseAAC) {
					temp = m_aacdecoder.NCSDecode(m_lDecHandle, temp, temp.length);
				}
                //Play
				if(null == m_at){
					Misc.log(Log.DEBUG, "m_at = null ");
				}else if(null == temp){
					Misc.log(Log.DEBUG, "temp = null ");
				}else{
					m_at.write(temp, 0, temp.length);
				}
			}
			SystemClock.sleep(1);
		}
	}
	private void initliaze() {
		//创建解码器
		if (m_bUseAAC) {
			m_lDecHandle =m_aacdecoder.NCSCreateDecoder(3);
		}		
		m_nChannel =1;              
		m_nSampleBit =16;  
		// Clearing the flag makes each Start build a fresh AudioTrack.
		m_bInitWaveOut = false;
		m_nExitout =0;
	}
	//初始化播放的数据
	private  void   initWaveOut( int nFormat, short sChannel, short sSampleRate, short sSampleBit)
	{
	    // initialize wave format
		int SampleRate = sSampleRate & 0xffff;	// the rate is unsigned: 44100 fits
		int Channel;
		if(sChannel==1){
			Channel=AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}else{
			Channel=AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}
		int SampleBit = AudioFormat.ENCODING_PCM_16BIT;
	
	    if( !m_bInitWaveOut)
	    {
			// A rate stored as (short)44100 reads -21436 and is masked back to 44100 above; the
			// track gets four times the minimum buffer.
			int intSize = AudioTrack.getMinBufferSize(SampleRate, Channel,SampleBit);
			Misc.log(Log.DEBUG, "min buffersize = " + intSize);
			m_at = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate, Channel,SampleBit, intSize * 4, AudioTrack.MODE_STREAM);
			m_at.play();
			m_bInitWaveOut = true;
	    }
	}
}
