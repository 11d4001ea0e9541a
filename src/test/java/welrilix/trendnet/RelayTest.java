package welrilix.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.weldevo.dv12.ChangePWDDialog;
import com.weldevo.dv12.MsgData;

import utility.ctrl.MusicPlayback;
import utility.ctrl.NotifyDialog;
import utility.ctrl.PTMap;
import utility.misc.G;
import welrilix.stub.ShadowDevice12;
import welrilix.stub.ShadowINCSFinder;
import welrilix.stub.ShadowINCSRecorder;
import welrilix.stub.ShadowSurfaceViewHolder;
import welrilix.stub.StandInCamera;

/**
 * Live view of a camera reached only through the cloud relay
 * (CamCtrl.StartJNIVideo and the dv12 VideoData, AudioData and MsgData callbacks), its controls
 * and settings, the first-use password change, and the firmware upgrade offered by the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by camera() and open(); live stays null until open(), so tearDown skips the stop when no
	 * activity was built.
	 */
	private StandInCamera cam;
	private CameraInfo ci;
	private ActivityController<LiveViewActivity> ctl;
	private LiveViewActivity live;

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		if (live != null) {
			// The stream is stopped before the lifecycle calls so nothing is drawn or relayed
			// while the activity is destroyed.
			live.StopVideo();
			ctl.pause().stop().destroy();
		}
		// Live view's music-state poller may still be in its 5-s pause; after it, it would take the
		// relay's one reply slot (MsgData.configHandler) for a stream that is gone, and keep it
		// from the next test. End the pause now (the poller is stopped, so it then ends).
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().startsWith(MusicPlayback.class.getName())) {
					t.interrupt();
					try {
						t.join(2000);
					} catch (InterruptedException x) {
						throw new AssertionError(x);
					}
					// One match is enough; the thread has been interrupted and joined, so the rest
					// of its stack is not checked.
					break;
				}
		StandInCamera.stopAll();
		ShadowDevice12.reset();
		ShadowINCSFinder.reset();
		// Tests change these two stub values, so they are put back to 5 and 0 here.
		ShadowDevice12.rebootSeconds = 5;
		ShadowDevice12.relayLimitSeconds = 0;
	}

	/** Starts the relay-only stand-in camera. */
	private StandInCamera camera(String options) {
		// The options are appended to the relay-only setting, so each one starts with ';'.
		return cam = StandInCamera.startAll("10000240@127.0.0.1:0;relay=true" + options).get(0);
	}

	/** Saves and chooses the camera, and opens live view. */
	private void open(String pswd) {
		ci = AppTestSupport.saveAndChoose(app, "Relay Cam", cam.id, "admin", pswd);
		ctl = Robolectric.buildActivity(LiveViewActivity.class).setup();
		live = ctl.get();
	}

	private void openAndWatch(String options) {
		camera(options);
		open("admin");
		waitFor("relayed video", () -> frame() != null && !blank(frame()) && live.m_bEnableScreenshot);
		// HRP 2 is the relayed route, and the relay stream kept for the record's handle is
		// addressed to the camera's id.
		assertEquals(2, ci.m_nHRP);
		assertEquals(cam.id, relay().addr);
	}

	private ShadowDevice12.Stream relay() {
		// ci.m_lHandle is the key under which the stub keeps each relay stream.
		return ShadowDevice12.stream(ci.m_lHandle);
	}

	private Bitmap frame() {
		return ShadowSurfaceViewHolder.lastFrame(live.m_view);
	}

	/** The video frame the surface shows now (the surface itself has the view's size). */
	private Bitmap video() {
		try {
			// The decoded frame is held in a private field, so it is read by reflection.
			java.lang.reflect.Field f = utility.ctrl.MySurfaceView.class.getDeclaredField("m_bmVideoSnapshot");
			f.setAccessible(true);
			return (Bitmap) f.get(live.m_view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean blank(Bitmap b) {
		for (int y = 0; y < b.getHeight(); y += 4)
			for (int x = 0; x < b.getWidth(); x += 4)
				if (b.getPixel(x, y) != b.getPixel(0, 0))
					return false;
		return true;
	}

	/** Polls for up to 15 s; the main looper's clock goes on with the wait (delayed messages come due). */
	private static void waitFor(String what, BooleanSupplier done) {
		// The deadline is on the wall clock, while the looper's clock is moved on separately
		// inside the loop.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last full idle runs anything the condition's change has already posted.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * How the surface looks with message res, drawn the way the app draws it. Called right after
	 * open(), before the main looper runs again and before any video: nothing else draws then.
	 */
	private Bitmap drawn(int res) {
		live.m_view.SetErrorMessage(app.getString(res));
		Bitmap b = frame().copy(Bitmap.Config.ARGB_8888, false);
		// The message is cleared again so the surface is left as before the call.
		live.m_view.SetBlenk();
		return b;
	}

	private Dialog shown(Class<? extends Dialog> type) {
		Dialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (type.isInstance(d) && d.isShowing())
				last = d;
		return last;
	}

	// ------------------------------------------------------------------ video, snapshot, record

	@Test
	public void videoSnapshotAndRecordThroughTheRelay() throws Exception {
		openAndWatch("");
		// A copy is compared against, so the check needs a later drawing whose pixels differ.
		Bitmap first = frame().copy(Bitmap.Config.ARGB_8888, false);
		waitFor("the next relayed frame", () -> !frame().sameAs(first));
		assertTrue(relay().streaming);
		assertEquals(G.g_nProfileID, relay().profile);
		assertEquals("admin", relay().user);

		live.findViewById(R.id.cameraScreenShot).performClick();
		String prefix = app.getString(R.string.IDS_CUSTM_SNAPSHOTTO) + " ";
		String toast = ShadowToast.getTextOfLatestToast();
		// The folder name is the camera name "Relay Cam" with its space dropped.
		assertTrue(toast, toast.startsWith(prefix + "/mnt/sdcard/TRENDnet_Cloud/snapshot/RelayCam/"));
		File jpeg = new File(toast.substring(prefix.length()));
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(cam.profile(G.g_nProfileID).width(), shot.getWidth());
		assertFalse(blank(shot));
		// The files are removed here, since this class has no folder cleanup in tearDown.
		jpeg.delete();
		jpeg.getParentFile().delete();

		View record = live.findViewById(R.id.cameraRecording);
		record.performClick();
		long from = cam.frames.get();
		waitFor("frames to record", () -> cam.frames.get() >= from + 5);
		record.performClick();
		assertFalse(live.m_CamCtrl.IsRecording());
		File avi = ShadowINCSRecorder.lastFile();
		assertEquals("/mnt/sdcard/TRENDnet_Cloud/recording/RelayCam", avi.getParent());
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// avih.dwTotalFrames sits at 48: 12 bytes of RIFF header, 12 of hdrl list header and 8 of
		// avih header, then four 4-byte fields before it.
		assertTrue("recorded frames", b.getInt(48) >= 3);   // avih.dwTotalFrames
		avi.delete();
		avi.getParentFile().delete();
	}

	// ------------------------------------------------------------------ listen and talk

	@Test
	public void listenAndTalkThroughTheRelay() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			synchronized (played) {
				played.write(bytes, 0, bytes.length);
			}
		});
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int n;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (byte) (n++ * 3);
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		openAndWatch("");
		waitFor("listen and talk offered", () -> live.m_bEnableListen && live.m_bEnableTalk);
		assertFalse(relay().audioOn);   // the first packet only tells the app the camera has audio

		live.findViewById(R.id.receiveAudio).performClick();
		assertTrue(live.m_CamCtrl.IsAudioOn());
		// Turning listen on switches the relay stream's audio on.
		assertTrue(relay().audioOn);
		waitFor("relayed audio at the player", () -> {
			synchronized (played) {
				return played.size() > 40960;   // well past the 20 slots of the buffer
			}
		});
		byte[] tone = new StandInCamera(cam.id, "127.0.0.1", 0).pcm(32000);   // two periods of the camera's tone
		byte[] got;
		synchronized (played) {
			got = played.toByteArray();
		}
		// A 1024-byte window taken 4096 bytes before the end comes from late in playback; it must
		// occur somewhere in two periods of the tone.
		byte[] last = java.util.Arrays.copyOfRange(got, got.length - 4096, got.length - 3072);
		assertTrue("the camera's tone", indexOf(tone, last) >= 0);
		live.findViewById(R.id.receiveAudio).performClick();
		assertFalse(live.m_CamCtrl.IsAudioOn());
		assertFalse(relay().audioOn);

		live.findViewById(R.id.cameraAudioTalkOn).performClick();
		assertTrue(live.m_CamCtrl.IsTalkOn());
		// Talk opens the relay's audio-in channel, and the camera then sees the bytes the
		// microphone source made (i*3).
		assertTrue(relay().audioInOn);
		waitFor("the talk audio at the camera", () -> cam.talkBytes.get() >= 4096);
		byte[] heard = cam.lastTalk();
		for (int i = 0; i < 1024; i++)
			assertEquals("byte " + i, (byte) (i * 3), heard[i]);
		live.findViewById(R.id.cameraAudioTalkOn).performClick();
		assertFalse(live.m_CamCtrl.IsTalkOn());
		assertFalse(relay().audioInOn);
	}

	private static int indexOf(byte[] hay, byte[] needle) {
		// Steps by two, so only 16-bit sample boundaries are tried as matches.
		outer: for (int i = 0; i + needle.length <= hay.length; i += 2) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ pan/tilt and presets

	@Test
	public void padAndPresetsMoveTheCameraThroughTheRelay() {
		openAndWatch("");
		PTMap pad = (PTMap) live.findViewById(R.id.cameraNavi);
		// The pad becomes fully opaque once it is usable.
		waitFor("the pad", () -> pad.getImageAlpha() == 255);
		// Each tap moves the camera by 10 on one axis; the tap on the pad's middle sends it back
		// to pan 0, tilt 0.
		LiveViewControlsTest.tap(pad, 75, 25);   // up
		waitFor("the camera to tilt up", () -> cam.pan == 0 && cam.tilt == 10);
		// inPT is set while a move is in progress; taps made meanwhile would not be taken.
		waitFor("the pad to take taps again", () -> !live.m_navi.inPT);
		LiveViewControlsTest.tap(pad, 125, 75);   // right
		waitFor("the camera to pan right", () -> cam.pan == 10 && cam.tilt == 10);
		waitFor("the pad to take taps again", () -> !live.m_navi.inPT);
		LiveViewControlsTest.tap(pad, 75, 75);   // home
		waitFor("the camera at home", () -> cam.pan == 0 && cam.tilt == 0);

		waitFor("the presets", () -> live.m_CamCtrl.PresetAlready());
		live.m_view.performLongClick();
		waitFor("the preset panel", () -> live.presetDialog != null && live.presetDialog.isShowing());
		// Slot 3 is drawn dimmed and slot 4 at full alpha.
		assertEquals(102, live.presetDialog.findViewById(R.id.IDC_LL_PRESETBG_3).getBackground().getAlpha());
		assertEquals(255, live.presetDialog.findViewById(R.id.IDC_LL_PRESETBG_4).getBackground().getAlpha());
		live.presetDialog.findViewById(R.id.IDC_BTN_PRESET_4).performClick();
		// Preset 4 is the camera's "Desk" position, pan 90 and tilt -10.
		waitFor("the camera at preset 4", () -> "Desk".equals(cam.lastPreset) && cam.pan == 90 && cam.tilt == -10);
	}

	// ------------------------------------------------------------------ profile switch

	@Test
	public void profileSwitchRestartsTheRelayedStreamAtTheNewSize() {
		openAndWatch("");
		// The stream starts at 320 pixels wide.
		assertEquals(320, video().getWidth());
		long handle = ci.m_lHandle;
		waitFor("the profile button", () -> live.m_bEnableMultiProfile);
		live.findViewById(R.id.cameraRefresh).performClick();
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("160x120", ((android.widget.TextView) panel.findViewById(R.id.resolution_3)).getText().toString());
		panel.findViewById(R.id.IDC_LL_PROFILEBG_3).performClick();

		// The switch is made on the existing relay stream: its profile becomes 3, frames arrive at
		// 160 wide, and the handle does not change.
		waitFor("the stream at profile 3", () -> relay().profile == 3);
		waitFor("frames of profile 3", () -> video() != null && video().getWidth() == 160);
		assertEquals(handle, ci.m_lHandle);   // the same relay stream goes on
		// g_bChangeProfile is cleared again once the switch is done.
		assertFalse(G.g_bChangeProfile);
	}

	// ------------------------------------------------------------------ music

	@Test
	public void patrolThenMusicPlaysAndStopsThroughTheRelay() {
		openAndWatch("");
		waitFor("the presets", () -> live.m_CamCtrl.PresetAlready());
		live.m_view.performLongClick();
		waitFor("the preset panel", () -> live.presetDialog != null && live.presetDialog.isShowing());
		live.presetDialog.findViewById(R.id.IDC_BTN_PATROL).performClick();
		waitFor("the patrol", () -> cam.patrolRunning);
		// Closing the preset panel frees the screen for the music button.
		live.ClosePresetPanel();

		ImageView music = (ImageView) live.findViewById(R.id.cameraMusicPlayback);
		waitFor("the music button", () -> live.m_bEnableMusicPlayback);
		music.performClick();
		MusicPlayback dlg = (MusicPlayback) shown(MusicPlayback.class);
		ListView lv = (ListView) dlg.findViewById(R.id.MUSIC_LIST);
		// The camera offers four songs; the one at index 3 is clicked.
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("ocean_waves.mp3", lv.getAdapter().getItem(3));
		lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 3);
		waitFor("the music on the camera", () -> "ocean_waves.mp3".equals(cam.playingMusic));
		// The playing state comes from the app's own state query, so it is waited for separately
		// from the camera field.
		waitFor("the playing state", () -> live.m_CamCtrl.IsMusicPlaybackOn());

		// A second click on the music button stops playback.
		music.performClick();
		waitFor("the camera to stop", () -> cam.playingMusic == null);
		waitFor("the stopped state", () -> !live.m_CamCtrl.IsMusicPlaybackOn());
	}

	// ------------------------------------------------------------------ settings

	@Test
	public void settingsReadAndSaveThroughTheRelayThenLiveViewReconnects() {
		// The model option makes the settings screen add its AP tab, giving three tabs.
		openAndWatch(";model=TV-IP742SIC");
		waitFor("the settings button", () -> live.m_bEnableConfig);
		long handle = ci.m_lHandle;
		live.findViewById(R.id.cameraInfo).performClick();
		IntentForResult req = shadowOf(live).getNextStartedActivityForResult();
		assertEquals(CameraConfiguration.class.getName(), req.intent.getComponent().getClassName());
		// Live view is paused as leaving it for the settings screen would; the screen is built by
		// hand from the recorded intent.
		ctl.pause();
		ActivityController<CameraConfiguration> ccCtl = Robolectric.buildActivity(CameraConfiguration.class, req.intent).setup();
		CameraConfiguration cc = ccCtl.get();
		TabHost tabs = cc.findViewById(R.id.TabHost01);
		assertEquals("the AP tab of a 742 model", 3, tabs.getTabWidget().getTabCount());
		// Reading is done once profile 2 is selected, hr is null and the spinner shows the
		// camera's resolution.
		waitFor("profile 2 read through the relay", () -> cc.m_nNowSelectedProfile == 2 && cc.hr == null
				&& "320x240".equals(String.valueOf(((Spinner) cc.findViewById(R.id.resolution_spin)).getSelectedItem())));

		Spinner res = cc.findViewById(R.id.resolution_spin);
		for (int i = 0; i < res.getCount(); i++)
			if ("640x480".equals(res.getItemAtPosition(i).toString()))
				res.setSelection(i);
		// The spinner selection is delivered through the main looper before Save reads it.
		ShadowLooper.idleMainLooper();
		cc.findViewById(R.id.saveWirelessSetting).performClick();
		waitFor("the save", () -> "Configuration complete".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("640x480", cam.profile(2).resolution);

		// The AP tab is the third tab.
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		EditText ssid = cc.findViewById(R.id.APSETTING_SSID);
		waitFor("the AP settings read through the relay", () -> ssid.getText().length() > 0);
		assertEquals(cam.apEssid, ssid.getText().toString());
		ssid.setText("RelayAP");
		cc.findViewById(R.id.saveWirelessSetting).performClick();
		waitFor("the AP save", () -> "AP Setting complete".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("RelayAP", cam.apEssid);

		cc.findViewById(R.id.menuBack).performClick();
		// The settings screen's result is handed back by hand before live view resumes.
		shadowOf(live).receiveResult(req.intent, shadowOf(cc).getResultCode(), shadowOf(cc).getResultIntent());
		ctl.resume();
		waitFor("relayed video again, at the saved size", () -> video() != null && video().getWidth() == 640);
		// Live view comes back at the saved 640 width on the same relay handle.
		assertEquals("the relay stream is kept", handle, ci.m_lHandle);
	}

	// ------------------------------------------------------------------ first use

	@Test
	public void firstUsePasswordChangeThroughTheRelayThenVideo() {
		camera(";firstuse=true");
		open("admin");
		waitFor("the change-password dialog", () -> shown(ChangePWDDialog.class) != null);
		Dialog d = shown(ChangePWDDialog.class);
		((EditText) d.findViewById(R.id.ID_EV_NEWPWD)).setText("Relay2024");
		((EditText) d.findViewById(R.id.ID_EV_CONFIRMPWD)).setText("Relay2024");
		d.findViewById(R.id.ID_LL_BTN_OK).performClick();

		newPasswordSetThenVideo(d);
	}

	/** The new password is on the camera and in the saved camera, the dialog is gone, video plays. */
	private void newPasswordSetThenVideo(Dialog d) {
		waitFor("the new password on the camera", () -> "Relay2024".equals(cam.password) && !cam.firstUse);
		waitFor("relayed video", () -> frame() != null && !blank(frame()) && live.m_bEnableScreenshot);
		assertFalse(d.isShowing());
		// The new password reaches the saved record and is used to log in to the relay stream.
		assertEquals("Relay2024", ci.m_strUserPswd);
		assertEquals("Relay2024", relay().pwd);
	}

	@Test
	public void firstUseOfAModelThatChecksTheMacThroughTheRelay() {
		camera(";firstuse=true;model=TV-IP751WC");   // the camera answers the change (lnl_ModifyUser) itself
		open("admin");
		waitFor("the change-password dialog", () -> shown(ChangePWDDialog.class) != null);
		Dialog d = shown(ChangePWDDialog.class);
		((EditText) d.findViewById(R.id.ID_EV_NEWPWD)).setText("Relay2024");
		((EditText) d.findViewById(R.id.ID_EV_CONFIRMPWD)).setText("Relay2024");
		((EditText) d.findViewById(R.id.ID_EV_MAC)).setText("001122334455");   // not the camera's
		d.findViewById(R.id.ID_LL_BTN_OK).performClick();
		String wrongMac = app.getString(R.string.IDS_CHANGEPWD_MACFAILED);
		waitFor("the wrong-MAC message", () -> wrongMac.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isShowing());
		assertTrue(cam.firstUse);

		((EditText) d.findViewById(R.id.ID_EV_MAC)).setText(cam.mac.replace(":", ""));
		d.findViewById(R.id.ID_LL_BTN_OK).performClick();
		newPasswordSetThenVideo(d);
	}

	// ------------------------------------------------------------------ firmware upgrade

	@Test
	public void noticeUpgradesTheFirmwareWithProgressAndRebootCountdown() throws Exception {
		// A 2-second reboot countdown keeps the wait short; tearDown sets it back to 5.
		ShadowDevice12.rebootSeconds = 2;
		openAndWatch(";notify=self");
		waitFor("the notice", () -> shown(NotifyDialog.class) != null);
		NotifyDialog notice = (NotifyDialog) shown(NotifyDialog.class);
		WebView web = notice.findViewById(R.id.notify_web);
		// The page calls StartAFU through the JavaScript bridge registered on the WebView as
		// JSInterface.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("window.JSInterface.StartAFU()"));
		NotifyDialog js = (NotifyDialog) shadowOf(web).getJavascriptInterface("JSInterface");
		assertSame(notice, js);

		// p is cleared first so the wait below sees only the progress dialog this upgrade makes.
		NotifyDialog.p = null;
		Thread bridge = new Thread(js::StartAFU);   // the page's button calls in on the WebView's bridge thread
		bridge.start();
		bridge.join();
		waitFor("the upgrade's progress dialog", () -> NotifyDialog.p != null);
		ProgressDialog progress = NotifyDialog.p;
		assertTrue(progress.isShowing());
		waitFor("upgrade progress", () -> progress.getProgress() > 0);
		waitFor("the new firmware", () -> "1.0.1".equals(cam.firmware));
		String done = app.getString(R.string.IDS_NCS_AFU_SUCCESS);
		// The countdown is a second progress dialog whose message starts with the success text and
		// a space.
		waitFor("the reboot countdown", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof ProgressDialog && d != progress && d.isShowing()
					&& String.valueOf(shadowOf((ProgressDialog) d).getMessage()).startsWith(done + " ");
		});
		assertFalse(progress.isShowing());
		Dialog countdown = ShadowDialog.getLatestDialog();
		waitFor("the countdown's end", () -> !countdown.isShowing() && !notice.isShowing());

		// a second upgrade, cancelled
		js.StartAFU();
		// The positive button cancels this upgrade, and the firmware stays at the version the
		// first upgrade gave.
		NotifyDialog.p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String cancelled = app.getString(R.string.IDS_NCS_AFU_USER_CANCEL);
		waitFor("the cancel", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith(cancelled));
		assertEquals("1.0.1", cam.firmware);
	}

	@Test
	public void aCameraStillUpgradingShowsItsAlertWhoseButtonOpensTheCameraList() {
		// An afu element in the notice marks the camera as still upgrading.
		camera(";notify=self").noticeXml = "<messages><afu/></messages>";
		open("admin");
		waitFor("the still-upgrading alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Camera still firmware upgrade.", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(live).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(CameraListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0L, ci.m_lHandle);   // live view's stream is stopped, as its back button does
	}

	// ------------------------------------------------------------------ event branches

	@Test
	public void wrongPasswordOfflineCameraAndRelayTimeLimitShowTheirMessages() {
		camera("");
		open("wrong");
		// Both pictures are drawn before the looper runs again, when nothing else can draw.
		Bitmap refused = drawn(R.string.IDS_ERROR_MESSAGE_C06);
		// drawn here: the offline camera below answers at once, so its message may come before a
		// drawing made after its open(), which would then blank it
		Bitmap offline = drawn(R.string.IDS_ERROR_MESSAGE_C01);
		// The two messages must render differently, or the waits below could not tell them apart.
		assertFalse(refused.sameAs(offline));
		waitFor("the wrong-password message", () -> frame().sameAs(refused));
		assertEquals(2, ci.m_nHRP);
		assertEquals(0, cam.frames.get());
		// tearDown and setUp are called here so each part runs on a fresh camera, stub and
		// activity.
		tearDown();
		setUp();

		camera("").stop();   // offline: the cloud knows the camera but has no relay for it
		open("admin");
		waitFor("the offline message", () -> frame() != null && frame().sameAs(offline));
		// The cloud knows the camera but has no relay for it, so HRP is 6 and no stream handle is
		// kept.
		assertEquals(6, ci.m_nHRP);
		assertEquals(0L, ci.m_lHandle);
		tearDown();
		setUp();

		ShadowDevice12.relayLimitSeconds = 5;   // long enough for the first frame to show under load
		camera("");
		open("admin");
		// The time-up message is drawn now, before video, for the comparison at the end.
		Bitmap timeUp = drawn(R.string.IDS_COUNTOK);
		waitFor("relayed video", () -> live.m_CamCtrl.GetStatus() == G.LIVEVIEWSTATUS_CONNECTED && live.m_CamCtrl.isRelay);
		// When the relay's time runs out the stream is dropped, the status turns disconnected, the
		// time-up message is shown and the handle goes back to 0.
		waitFor("the end of the relay's time", () -> live.m_CamCtrl.GetStatus() == G.LIVEVIEWSTATUS_DISCONNECTED && frame().sameAs(timeUp));
		assertEquals(0L, ci.m_lHandle);
	}
}
