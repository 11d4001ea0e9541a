package utility.Interface;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Vector;

public interface ICamCtrl {
	
	// FirmwareUpgrade
	public void AutoFirmwareUpgrade(Handler handler);
	public int GetAFUStatus();
	public void CancelFirmwareUpgrade();
	
	// Video
	public void StartVideo();
	public void PauseVideo();
	public void StopVideo();
	public void ResumeVideo();
	public void RestartVideo();
	public int GetLiveViewStatus();
	public boolean HasMultiProfile();
	
	public void MusicPlayback();
	public boolean HasMusicPlayback();
	
	// Audio
	public void StartListen();
	public void StopListen();
	public boolean HasAudio();
	public boolean IsAudioOn();
	
	// Talk
	public boolean HasTalk();
	public void StartTalk();
	public void StopTalk();
	public boolean IsTalkOn();

	// Configuration
	public boolean HasConfig();
	
	// IR/LED
	public void SendIRCommand(String szType, String szCommand);
	public void SendIRTestCommand(String szType, String szCommand, String szValue);
	public void SendIRLearningCommand(String szType, String szCommand, Handler h);
	
	
	// PT
	public boolean HasPT();
	
	// Snapshot
	public void WriteSnapshot();
	public boolean HasSnapshot();
	
	// Record
	public void StartRecord();
	public void StopRecord();
	public boolean IsRecordingOn();
	
	// Frame Buffer
	public Vector<Bitmap> GetFrameVector();
	
	// Static IP
	public String GetIP();
	
	// Connect Mode
	public int GetConnMode();
	/**
	 * Returns an untyped object, so callers must cast it to the implementation's stream type.
	 */
	public Object GetStreamInfo();


}
