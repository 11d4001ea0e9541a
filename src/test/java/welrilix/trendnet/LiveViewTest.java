package welrilix.trendnet;

import static welrilix.trendnet.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.weldevo.dv12.ChangePWDDialog;

import utility.ctrl.CamCtrl;
import utility.ctrl.NotifyDialog;
import utility.misc.G;
import welrilix.stub.ShadowDevice12;
import welrilix.stub.ShadowINCSFinder;
import welrilix.stub.ShadowINCSRecorder;
import welrilix.stub.ShadowSurfaceViewHolder;
import welrilix.stub.StandInCamera;

/** Live view of a chosen camera: LiveViewActivity, CamCtrl, MySurfaceView. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private static final long WAIT_MS = 15000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of activities opened through start(); a test that closes one itself removes it
	 * from this list first, so tearDown does not close it a second time.
	 */
	private final List<ActivityController<LiveViewActivity>> started = new ArrayList<ActivityController<LiveViewActivity>>();
	/**
	 * Leaf folders that snapshot and record write into, registered before the write so they are
	 * removed even when an assertion fails.
	 */
	private final List<File> madeDirs = new ArrayList<File>();

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
		// the device has its SD card in (Robolectric's default is "removed")
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<LiveViewActivity> c : started)
			close(c);
		StandInCamera.stopAll();
		ShadowDevice12.reset();
		ShadowINCSFinder.reset();
		for (File d : madeDirs) {
			deleteTree(d);
			d.getParentFile().delete();   // only when empty
			// For a snapshot folder this tries the snapshot folder and then the app's top folder;
			// File.delete removes each only if nothing else is left in it.
			d.getParentFile().getParentFile().delete();
		}
	}

	// ------------------------------------------------------------------ live video

	@Test
	public void liveVideoOfTheChosenCameraIsDrawnAndTheLanSearchMarksItLocal() throws Exception {
		// The part before '@' is the camera id that becomes cam.id; the saved camera is chosen by
		// that id.
		StandInCamera cam = camera("10000071@127.0.0.1:0");
		// ci is the same record the activity reads, so fields the app sets while running, such as
		// isLocal, m_strCameraIP and m_nHRP, can be checked on it afterwards.
		CameraInfo ci = AppTestSupport.saveAndChoose(app, "Porch", cam.id, "admin", "admin");

		LiveViewActivity a = start();

		// A null second argument accepts any non-blank frame; that frame is then passed back, so
		// the second wait needs a different picture.
		Bitmap first = waitForPicture(a, null);
		waitForPicture(a, first);   // the next frame differs: it is live video
		assertEquals("Porch", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.cameraLoading).getVisibility());
		assertTrue(a.m_bEnableScreenshot);
		// the LAN search beside the start finds the saved camera and marks it local
		waitFor("the LAN search to mark the camera local", () -> ci.isLocal);
		// A LAN hit stores the camera's own address and sets m_nHRP to 1, the same value the cloud
		// lookup gives a directly reachable camera.
		assertEquals(cam.address(), ci.m_strCameraIP);
		assertEquals(1, ci.m_nHRP);
	}

	@Test
	public void cloudLookupTellsHowToReachTheCameraOrThatItIsOffline() {
		StandInCamera cam = camera("10000072@127.0.0.1:0;notify=self");
		StandInCamera relayed = camera("10000073@127.0.0.1:0;relay=true");

		CameraInfo ci = new CameraInfo();
		ci.m_strCameraUrl = cam.id;
		// GetHRP runs the cloud lookup for m_strCameraUrl; a direct camera yields 1 and fills in
		// its address, protocol and, with notify=self, G.notificationURL.
		assertEquals(1, ci.GetHRP());
		assertEquals(cam.address(), ci.m_strCameraIP);
		assertEquals("http", ci.m_strProtocol);
		assertEquals(cam.notificationUrl, G.notificationURL);

		CameraInfo viaRelay = new CameraInfo();
		viaRelay.m_strCameraUrl = relayed.id;
		// A relayed camera yields 2 and leaves the stub's SIP server in G.sipServer.
		assertEquals(2, viaRelay.GetHRP());
		assertEquals(ShadowDevice12.SIP_SERVER, G.sipServer);

		CameraInfo unknown = new CameraInfo();
		unknown.m_strCameraUrl = "10000079";
		assertEquals(6, unknown.GetHRP());
		assertEquals(6, unknown.m_nHRP);
	}

	@Test
	public void anUnknownIdAndAWrongPasswordShowTheirMessagesOnTheSurface() throws Exception {
		// no stand-in camera has this id: the cloud lookup fails
		LiveViewActivity a = startThenChoose("Nowhere", "10000078", "admin");
		// The first non-blank picture is the lookup failure message; assertShowsMessage redraws
		// both candidate messages to tell which one it is.
		Bitmap offline = waitForPicture(a, null);
		assertShowsMessage(a, offline, R.string.IDS_ERROR_MESSAGE_C01, R.string.IDS_ERROR_MESSAGE_C06);
		// Removing the controller before closing keeps tearDown from closing it again; emptying
		// and writing back the list gives the second half a start with no saved camera, as
		// startThenChoose needs.
		close(started.remove(0));
		CameraInfo.List.clear();   // the camera is deleted again
		CameraInfo.WriteListToSQL(app);

		// Reset again so the second activity starts from the same static state as a fresh test
		// would.
		AppTestSupport.resetStatics();
		StandInCamera cam = camera("10000074@127.0.0.1:0;password=secret99");
		LiveViewActivity b = startThenChoose("Locked", cam.id, "wrong");
		Bitmap refused = waitForPicture(b, null);
		assertShowsMessage(b, refused, R.string.IDS_ERROR_MESSAGE_C06, R.string.IDS_ERROR_MESSAGE_C01);
		// The refused login draws the wrong-password message and not the offline one, and the
		// camera's frame counter stays at 0.
		assertEquals(0, cam.frames.get());
	}

	@Test
	public void withNoCameraChosenRotatingLongPressingAndTheRecordIconDoNoHarm() {
		// Nothing is chosen, so the activity starts with m_SelectedCamera null.
		CameraInfo.ReadListFromSQL(app);
		LiveViewActivity a = start();
		// The copy has its orientation flipped from the current one, so configurationChange sees a
		// real rotation whichever way the device started.
		Configuration turned = new Configuration(a.getResources().getConfiguration());
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		started.get(0).configurationChange(turned);
		assertNull(a.m_SelectedCamera);
		// Neither the long press nor the record icon may start anything without a camera: no
		// CamCtrl is made and the activity stays open.
		a.findViewById(R.id.surfaceViewOrigin).performLongClick();
		a.findViewById(R.id.cameraRecording).performClick();
		assertNull(a.m_CamCtrl);
		assertFalse(a.isFinishing());
	}

	// ------------------------------------------------------------------ reconnect

	@Test
	public void reconnectRestartsTheVideo() throws Exception {
		StandInCamera cam = camera("10000080@127.0.0.1:0");
		CameraInfo ci = AppTestSupport.saveAndChoose(app, "Hall", cam.id, "admin", "admin");
		LiveViewActivity a = start();
		waitForPicture(a, null);
		waitFor("the LAN search", () -> ci.isLocal);   // the restart goes straight to the LAN address
		CamCtrl old = a.m_CamCtrl;

		reconnectButton(a).performClick();

		// Reconnect swaps in a new CamCtrl at once and disconnects the old one; screenshots stay
		// off until the new stream has drawn.
		assertNotSame(old, a.m_CamCtrl);
		assertEquals(G.LIVEVIEWSTATUS_DISCONNECTED, old.GetStatus());
		assertFalse(a.m_bEnableScreenshot);
		waitFor("the new stream", () -> a.m_CamCtrl.GetStatus() == G.LIVEVIEWSTATUS_CONNECTED);
		Bitmap first = waitForPicture(a, null);
		waitForPicture(a, first);   // and its frames are drawn
		assertTrue(a.m_bEnableScreenshot);
	}

	// ------------------------------------------------------------------ snapshot

	@Test
	public void snapshotWritesTheShownFrameAsJpegAndTheToastNamesIt() throws Exception {
		StandInCamera cam = camera("10000090@127.0.0.1:0");
		AppTestSupport.saveAndChoose(app, "Snap Shot", cam.id, "admin", "admin");
		LiveViewActivity a = start();
		waitForPicture(a, null);
		// The folder name is the camera name "Snap Shot" with its space dropped; it is registered
		// before the click so tearDown removes it even if an assertion below fails.
		madeDirs.add(new File("/mnt/sdcard/TRENDnet_Cloud/snapshot/SnapShot"));

		a.findViewById(R.id.cameraScreenShot).performClick();

		// The toast is the snapshot label, one space, then the absolute file path, so cutting off
		// the prefix leaves the file to open.
		String toast = ShadowToast.getTextOfLatestToast();
		String prefix = a.getString(R.string.IDS_CUSTM_SNAPSHOTTO) + " ";
		assertTrue(toast, toast.startsWith(prefix + "/mnt/sdcard/TRENDnet_Cloud/snapshot/SnapShot/"));
		File jpeg = new File(toast.substring(prefix.length()));
		assertTrue(jpeg.getPath(), jpeg.isFile());
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		// FF D8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, bytes[0]);
		assertEquals((byte) 0xD8, bytes[1]);
		Bitmap shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// G.g_nProfileID counts profiles from 1 while profiles is indexed from 0, so profile 1 is
		// profiles[0].
		assertEquals(cam.profiles[G.g_nProfileID - 1].width(), shot.getWidth());
		assertEquals(cam.profiles[G.g_nProfileID - 1].height(), shot.getHeight());
		assertFalse(isBlank(shot));
	}

	// ------------------------------------------------------------------ record

	@Test
	public void recordStartAndStopGiveAPlayableAviOfTheFrames() throws Exception {
		StandInCamera cam = camera("10000100@127.0.0.1:0");
		AppTestSupport.saveAndChoose(app, "Rec", cam.id, "admin", "admin");
		LiveViewActivity a = start();
		waitForPicture(a, null);
		File folder = new File("/mnt/sdcard/TRENDnet_Cloud/recording/Rec");
		madeDirs.add(folder);
		View record = a.findViewById(R.id.cameraRecording);

		record.performClick();
		assertTrue(a.m_CamCtrl.IsRecording());
		// Waiting for six more frames from the camera after the start gives the recorder several
		// frames before the stop.
		long from = cam.frames.get();
		waitFor("a few recorded frames", () -> cam.frames.get() >= from + 6);
		record.performClick();

		assertFalse(a.m_CamCtrl.IsRecording());
		File avi = ShadowINCSRecorder.lastFile();
		assertNotNull(avi);
		assertEquals(folder.getPath(), avi.getParentFile().getPath());
		byte[] file = Files.readAllBytes(avi.toPath());
		ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", fourcc(file, 0));
		// The RIFF size field at offset 4 counts everything after the first 8 bytes, so it must
		// equal the file length minus 8.
		assertEquals(file.length - 8, b.getInt(4));
		assertEquals("AVI ", fourcc(file, 8));
		// The RIFF header (12 bytes), the hdrl LIST header (12) and the avih chunk header (8) put
		// avih's body at 32; dwTotalFrames is its fifth 4-byte field, at 32 + 16 = 48.
		int totalFrames = b.getInt(24 + 24);   // avih.dwTotalFrames
		assertTrue("frames " + totalFrames, totalFrames >= 3);
		List<byte[]> frames = videoChunks(file);
		// The header's frame count must match the number of 00dc chunks actually found in movi.
		assertEquals(totalFrames, frames.size());
		Bitmap firstFrame = BitmapFactory.decodeByteArray(frames.get(0), 0, frames.get(0).length);
		Bitmap lastFrame = BitmapFactory.decodeByteArray(frames.get(frames.size() - 1), 0, frames.get(frames.size() - 1).length);
		assertEquals(cam.profiles[G.g_nProfileID - 1].width(), firstFrame.getWidth());
		// A first frame that differs from the last shows that live frames, not one repeated
		// picture, were recorded.
		assertFalse(firstFrame.sameAs(lastFrame));
	}

	// ------------------------------------------------------------------ listen

	@Test
	public void listenPlaysTheCamerasAudio() throws Exception {
		StandInCamera cam = camera("10000110@127.0.0.1:0");
		cam.audioRate = 44100;   // more than a signed short holds
		AppTestSupport.saveAndChoose(app, "Nursery", cam.id, "admin", "admin");
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		final List<Integer> rates = new ArrayList<Integer>();
		// The listener runs on the thread that writes to the track, so writes and reads of played
		// and rates share its lock.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			synchronized (played) {
				played.write(bytes, 0, bytes.length);
				rates.add(format.getSampleRate());
			}
		});
		LiveViewActivity a = start();
		waitForPicture(a, null);
		// Listen is offered only after the stream has reported audio, so the click waits for
		// m_bEnableListen.
		waitFor("listen to be offered", () -> a.m_bEnableListen);

		a.findViewById(R.id.receiveAudio).performClick();

		assertTrue(a.m_CamCtrl.IsAudioOn());
		waitFor("audio at the player", () -> size(played) >= 4096);
		byte[] tone = new StandInCamera(cam.id, "127.0.0.1", 0).pcm(4096);   // what the camera sends first
		synchronized (played) {
			assertTrue(Arrays.equals(tone, Arrays.copyOf(played.toByteArray(), 4096)));
			// The rate reaches the track as 44100, with no truncation.
			assertEquals(Integer.valueOf(44100), rates.get(0));
		}

		a.findViewById(R.id.receiveAudio).performClick();
		assertFalse(a.m_CamCtrl.IsAudioOn());
	}

	// ------------------------------------------------------------------ talk

	@Test
	public void talkSendsTheMicrophoneToTheCamera() throws Exception {
		StandInCamera cam = camera("10000120@127.0.0.1:0");
		AppTestSupport.saveAndChoose(app, "Door", cam.id, "admin", "admin");
		// Each read fills bytes with n*7 cut to a byte, with n counting on across reads, so the
		// camera can check talk byte i as i*7.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int n;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (byte) (n++ * 7);
				try {
					Thread.sleep(size / 16);   // 8 kHz, 16 bits: 16 bytes a millisecond
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		LiveViewActivity a = start();
		waitForPicture(a, null);
		waitFor("talk to be offered", () -> a.m_bEnableTalk);
		ImageView talk = (ImageView) a.findViewById(R.id.cameraAudioTalkOn);

		talk.performClick();

		assertTrue(a.m_CamCtrl.IsTalkOn());
		// The icon's picture changes to the speaker-on drawable while talk is on.
		assertEquals(R.drawable.speakeron, shadowOf(talk.getDrawable()).getCreatedFromResId());
		waitFor("the talk stream at the camera", () -> cam.talkBytes.get() >= 4096);
		// Offsets 24 to 27 of the last talk packet header must each be -1.
		assertTrue("the header's minus-one checksum in all four bytes",
				Arrays.equals(new byte[] {-1, -1, -1, -1}, Arrays.copyOfRange(cam.lastTalkHeader, 24, 28)));
		byte[] heard = cam.lastTalk();
		for (int i = 0; i < 1024; i++)
			assertEquals("byte " + i, (byte) (i * 7), heard[i]);
		// The hint toast comes later, through the UI handler, so it is waited for rather than read
		// at once.
		waitFor("the talk toast", () -> a.getString(R.string.IDS_YOUMAYTALKTOTHEMIC).equals(ShadowToast.getTextOfLatestToast()));

		talk.performClick();
		assertFalse(a.m_CamCtrl.IsTalkOn());
		assertEquals(R.drawable.speakeroff, shadowOf(talk.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void talkIconMessagesChangeTheTalkIconNotTheSettingsIcon() {
		CameraInfo.ReadListFromSQL(app);   // no camera saved: live view opens the camera list
		LiveViewActivity a = start();
		ImageView talk = (ImageView) a.findViewById(R.id.cameraAudioTalkOn);
		ImageView settings = (ImageView) a.findViewById(R.id.cameraInfo);
		// 102 of 255 is the dimmed alpha; both icons start dimmed.
		assertEquals(102, settings.getImageAlpha());
		assertEquals(102, talk.getImageAlpha());

		// Messages go through the main looper, so it is idled before the icons are checked.
		a.uiHandle.sendEmptyMessage(G.UI_TALK_ACTIVE);
		ShadowLooper.idleMainLooper();
		assertEquals(255, talk.getImageAlpha());
		assertEquals(102, settings.getImageAlpha());

		a.uiHandle.sendEmptyMessage(G.UI_TALK_CLOSE);
		a.uiHandle.sendEmptyMessage(G.UI_TALK_INACTIVE);
		ShadowLooper.idleMainLooper();
		// After close then inactive, talk keeps full alpha with the speaker-off picture, while
		// settings stays at 102 throughout.
		assertEquals(255, talk.getImageAlpha());
		assertEquals(R.drawable.speakeroff, shadowOf(talk.getDrawable()).getCreatedFromResId());
		assertEquals(102, settings.getImageAlpha());
	}

	// ------------------------------------------------------------------ first use

	@Test
	public void aCameraInFirstUseGetsItsPasswordChangedThenShowsVideo() throws Exception {
		StandInCamera cam = camera("10000170@127.0.0.1:0;firstuse=true");
		CameraInfo ci = AppTestSupport.saveAndChoose(app, "New", cam.id, "admin", "admin");
		LiveViewActivity a = start();
		waitFor("the change-password dialog", () -> ShadowDialog.getLatestDialog() instanceof ChangePWDDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		// No video is sent before the password is changed.
		assertEquals(0, cam.frames.get());

		((EditText) d.findViewById(R.id.ID_EV_NEWPWD)).setText("Fresh2024");
		((EditText) d.findViewById(R.id.ID_EV_CONFIRMPWD)).setText("Fresh2025");
		d.findViewById(R.id.ID_LL_BTN_OK).performClick();   // the two passwords differ
		assertEquals(a.getString(R.string.IDS_PASSWORD_CONFIRMERROR), ShadowToast.getTextOfLatestToast());
		// The mismatch is caught in the dialog, so the camera stays in first use.
		assertTrue(cam.firstUse);

		((EditText) d.findViewById(R.id.ID_EV_CONFIRMPWD)).setText("Fresh2024");
		d.findViewById(R.id.ID_LL_BTN_OK).performClick();

		waitFor("the new password on the camera", () -> "Fresh2024".equals(cam.password));
		assertFalse(cam.firstUse);
		waitForPicture(a, null);
		// The dialog closes and the saved record gets the new password and loses its first-use
		// flag.
		assertFalse(d.isShowing());
		assertEquals("Fresh2024", ci.m_strUserPswd);
		assertFalse(ci.IsFirstUse());
	}

	@Test
	public void aFailedLocalPasswordChangeSaysSoAndEndsTheWait() throws Exception {
		StandInCamera cam = camera("10000171@127.0.0.1:0;firstuse=true");
		AppTestSupport.saveAndChoose(app, "New", cam.id, "admin", "admin");
		start();
		waitFor("the change-password dialog", () -> ShadowDialog.getLatestDialog() instanceof ChangePWDDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.ID_EV_NEWPWD)).setText("Fresh2024");
		((EditText) d.findViewById(R.id.ID_EV_CONFIRMPWD)).setText("Fresh2024");
		cam.stop();   // the camera goes off the network before the change reaches it
		d.findViewById(R.id.ID_LL_BTN_OK).performClick();
		String failed = app.getString(R.string.IDS_CHANGEPWD_NEWFAILED);
		waitFor("the failure message", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is the wait shown during the change; the failure closes it but leaves
		// the password dialog open for another try.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		assertFalse(wait.isShowing());
		assertTrue(d.isShowing());
	}

	// ------------------------------------------------------------------ cloud notice

	@Test
	public void theCloudNoticeShowsAndDontShowNextTimeKeepsItAway() throws Exception {
		// still on its default password, so the LAN check leaves it to the cloud lookup, which
		// hands the app the notification URL
		StandInCamera cam = camera("10000180@127.0.0.1:0;notify=self;defaultpwd=true");
		CameraInfo ci = AppTestSupport.saveAndChoose(app, "Garden", cam.id, "admin", "admin");
		LiveViewActivity a = start();
		waitFor("the notice", () -> latestNotice() != null && latestNotice().isShowing());
		NotifyDialog notice = latestNotice();
		// getLastLoadData gives what was last passed to loadData, so html is the page the notice
		// built.
		String html = shadowOf((WebView) notice.findViewById(R.id.notify_web)).getLastLoadData().data;
		assertTrue(html, html.contains("The cloud service will be under maintenance tonight."));
		assertTrue(html, html.contains("A new firmware for " + cam.model + " is available."));
		assertTrue(html, html.contains(a.getString(R.string.IDS_NOTIFICATION_SERVERMAINTAIN)));

		((CheckBox) notice.findViewById(R.id.cb_skip)).setChecked(true);
		notice.findViewById(R.id.Button_Cancel).performClick();
		assertFalse(notice.isShowing());
		// Ticking skip before Cancel stores the notice entries; each of the two stored values
		// matches a tm element of the camera's notice XML.
		NotifyDatabase skip = new NotifyDatabase(app);
		List<String> skipped = skip.GetSkipList();
		skip.close();
		assertEquals(2, skipped.size());
		for (String tm : skipped)
			assertTrue(tm, cam.noticeXml.contains("<tm>" + tm + "</tm>"));
		waitForPicture(a, null);
		close(started.remove(0));

		// live view again: the same notice is not shown
		LiveViewActivity b = start();
		// The second start's check is done once the latest notice is no longer the first one.
		waitFor("the second start's notice check", () -> latestNotice() != notice);
		waitForPicture(b, null);
		assertFalse(ci.isLocal);   // reached through the lookup again, which gave the URL again
		// The second start builds a notice but does not show it, since its entries are in the skip
		// list.
		assertFalse(latestNotice().isShowing());
	}

	@Test
	public void theNoticesTextShowsAsTextNotAsMarkup() throws Exception {
		StandInCamera cam = camera("10000181@127.0.0.1:0;notify=self;defaultpwd=true");
		// The message holds escaped &, < and >; the page must keep them escaped, right after the
		// two line breaks put before the message.
		cam.noticeXml = "<messages><srv><tm>7</tm><msg>Backup &amp; restore &lt;10 min&gt; tonight</msg></srv></messages>";
		AppTestSupport.saveAndChoose(app, "Garden", cam.id, "admin", "admin");
		start();
		waitFor("the notice", () -> latestNotice() != null && latestNotice().isShowing());
		String html = shadowOf((WebView) latestNotice().findViewById(R.id.notify_web)).getLastLoadData().data;
		assertTrue(html, html.contains("<br/><br/>Backup &amp; restore &lt;10 min&gt; tonight"));
	}

	// ------------------------------------------------------------------ helpers

	private StandInCamera camera(String setting) {
		// startAll can start several cameras; these settings name one, so the first is taken.
		return StandInCamera.startAll(setting).get(0);
	}

	private LiveViewActivity start() {
		// setup() takes the activity through create, start and resume, so its surface exists when
		// the test continues.
		ActivityController<LiveViewActivity> c = Robolectric.buildActivity(LiveViewActivity.class).setup();
		started.add(c);
		return c.get();
	}

	/**
	 * Opens live view with no camera chosen (it opens the camera list), then chooses a new camera
	 * there and comes back, as a user adding a camera does.
	 */
	private LiveViewActivity startThenChoose(String name, String id, String pswd) {
		CameraInfo.ReadListFromSQL(app);
		LiveViewActivity a = start();
		// With no camera chosen, the activity has started the camera list; that intent is replayed
		// below as its result.
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(CameraListActivity.class.getName(), list.getComponent().getClassName());
		AppTestSupport.saveAndChoose(app, name, id, "admin", pswd);
		// Returning RESULT_OK after the new camera is saved and chosen makes live view pick it up,
		// as coming back from the list does.
		shadowOf(a).receiveResult(list, Activity.RESULT_OK, new Intent());
		return a;
	}

	/** Stops the video as leaving the screen would, and takes the window down (the surface goes). */
	private static void close(ActivityController<LiveViewActivity> c) {
		LiveViewActivity a = c.get();
		// The video is stopped before pause and stop so no frame is drawn while the window goes.
		if (a.m_CamCtrl != null)
			a.m_CamCtrl.StopVideo();
		c.pause().stop();
		View decor = a.getWindow().getDecorView();
		// Removing the decor view destroys the surface; the check skips a window that is already
		// detached.
		if (decor.isAttachedToWindow())
			a.getWindowManager().removeViewImmediate(decor);
		ShadowLooper.idleMainLooper();
	}

	private static View reconnectButton(LiveViewActivity a) {
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.cameraViewTitleBar);
		// The reconnect button is the last child of the title bar.
		return bar.getChildAt(bar.getChildCount() - 1);
	}

	/** Waits for a picture on the surface that is not blank and differs from notThis. */
	private static Bitmap waitForPicture(LiveViewActivity a, Bitmap notThis) throws InterruptedException {
		// One-element array so the lambda can hand the last frame it saw back to the caller.
		Bitmap[] got = new Bitmap[1];
		waitFor("a picture on the surface", () -> {
			Bitmap b = ShadowSurfaceViewHolder.lastFrame(a.m_view);
			got[0] = b;
			return b != null && !isBlank(b) && (notThis == null || !b.sameAs(notThis));
		});
		return got[0];
	}

	/** The surface shows the message: what it drew equals what it draws for that string and differs from the other. */
	private static void assertShowsMessage(LiveViewActivity a, Bitmap shown, int message, int other) {
		// Drawing the other message first proves the two renderings differ, so the final equality
		// identifies the message and not just any text.
		a.m_view.SetErrorMessage(a.getString(other));
		assertFalse(ShadowSurfaceViewHolder.lastFrame(a.m_view).sameAs(shown));
		a.m_view.SetErrorMessage(a.getString(message));
		assertTrue(ShadowSurfaceViewHolder.lastFrame(a.m_view).sameAs(shown));
	}

	private static NotifyDialog latestNotice() {
		NotifyDialog last = null;
		// Dialogs are visited in the order shown, so the last NotifyDialog found is the most
		// recent.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof NotifyDialog)
				last = (NotifyDialog) d;
		return last;
	}

	private static boolean isBlank(Bitmap b) {
		// Only every third pixel in each direction is compared with the corner pixel.
		int first = b.getPixel(0, 0);
		for (int y = 0; y < b.getHeight(); y += 3)
			for (int x = 0; x < b.getWidth(); x += 3)
				if (b.getPixel(x, y) != first)
					return false;
		return true;
	}

	private static int size(ByteArrayOutputStream s) {
		synchronized (s) {
			return s.size();
		}
	}

	private static String fourcc(byte[] b, int at) {
		return new String(b, at, 4, java.nio.charset.StandardCharsets.US_ASCII);
	}

	/** The '00dc' chunks of the AVI's movi list, each a whole frame. */
	private static List<byte[]> videoChunks(byte[] file) {
		ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		List<byte[]> out = new ArrayList<byte[]>();
		// Skips the 12-byte RIFF header to reach the first top-level chunk.
		int at = 12;
		while (at + 8 <= file.length) {
			String id = fourcc(file, at);
			int len = b.getInt(at + 4);
			if (id.equals("LIST") && fourcc(file, at + 8).equals("movi")) {
				int end = at + 8 + len;
				int p = at + 12;
				while (p + 8 <= end) {
					int clen = b.getInt(p + 4);
					if (fourcc(file, p).equals("00dc"))
						out.add(Arrays.copyOfRange(file, p + 8, p + 8 + clen));
					// Chunk bodies are padded to an even length, so an odd clen adds one byte; a
					// 5-byte chunk advances 8 + 5 + 1 = 14.
					p += 8 + clen + (clen & 1);
				}
				return out;
			}
			// Top-level chunks that are not the movi list are skipped whole, with the same padding
			// rule.
			at += 8 + len + (len & 1);
		}
		return out;
	}

	private static void deleteTree(File f) {
		// listFiles returns null for a plain file or a missing path, so recursion ends there.
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				deleteTree(k);
		f.delete();
	}
}
