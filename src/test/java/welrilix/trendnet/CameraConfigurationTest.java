/*
 * Drives the camera settings screen against a StandInCamera reached over HTTP on the loopback
 * address. Each test saves and chooses the camera, starts LiveViewActivity, waits for its settings
 * button, and opens CameraConfiguration from the request that live view makes for a result. It
 * then checks what the screen loads, what a save writes into the camera's fields, and what live
 * view does when the result comes back. The fields carry the live view controller, the request and
 * the settings activity from one helper to the next, so the helpers must run in that order.
 */
package welrilix.trendnet;

import static welrilix.trendnet.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.ToggleButton;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import utility.ctrl.CamCtrl;
import welrilix.stub.StandInCamera;

/**
 * The camera settings screen, opened as the app opens it: live view of the chosen
 * stand-in camera (reached directly over HTTP), then its settings button.
 */
@RunWith(RobolectricTestRunner.class)
// The real TabHost (see RealTabHost) until robolectric.properties lists it for the whole app.
public class CameraConfigurationTest {
	/**
	 * startLiveView and openSettings set these, and the later helpers read them; live view is
	 * paused, not destroyed, while the settings screen is up.
	 */
	ActivityController<LiveViewActivity> liveCtl;
	LiveViewActivity live;
	IntentForResult request;
	CameraConfiguration cc;

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
	}

	@After
	public void tearDown() {
		// Only tests that reached live view stop its video. stopAll then stops every camera that
		// startAll began, so the next test starts with none running.
		if (live != null)
			live.StopVideo();
		StandInCamera.stopAll();
	}

	static StandInCamera camera(String options) {
		// Options such as ";model=TV-IP742SIC" follow the address in the spec; get(0) takes the
		// one camera it names.
		return StandInCamera.startAll("10000001@127.0.0.1:0" + options).get(0);
	}

	/** Chooses the camera, starts live view and waits until its settings button is on. */
	void startLiveView(StandInCamera cam) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppTestSupport.saveAndChoose(app, "Porch", cam.id, "admin", cam.password);
		liveCtl = Robolectric.buildActivity(LiveViewActivity.class).setup();
		live = liveCtl.get();
		// m_bEnableConfig turns on only after live view has reached the camera, so the test polls
		// it while running the main looper instead of asserting it at once.
		waitFor("the settings button", () -> live.m_bEnableConfig);
	}

	/** Presses live view's settings button and opens the screen it starts, as the app does. */
	void openSettings(int loadedProfile) throws Exception {
		live.findViewById(R.id.cameraInfo).performClick();
		// The click starts CameraConfiguration for a result with request code 1. The request is
		// kept so that back() can hand the result to live view under the same request.
		request = shadowOf(live).getNextStartedActivityForResult();
		assertEquals(CameraConfiguration.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(1, request.requestCode);
		liveCtl.pause();
		cc = Robolectric.buildActivity(CameraConfiguration.class, request.intent).setup().get();
		waitProfile(loadedProfile);
	}

	void waitProfile(int n) throws Exception {
		// The profile counts as loaded only when the shown number is n and hr is null again. A
		// request still running for the previous choice is therefore not taken for this one.
		waitFor("profile " + n, () -> cc.m_nNowSelectedProfile == n && cc.hr == null);
	}

	/** Back on the settings screen: live view gets its result and resumes. */
	void back() {
		cc.findViewById(R.id.menuBack).performClick();
		assertTrue(cc.isFinishing());
		// The tests build each activity themselves, so the settings screen's result code and
		// intent are handed to live view by hand before it resumes.
		shadowOf(live).receiveResult(request.intent, shadowOf(cc).getResultCode(), shadowOf(cc).getResultIntent());
		liveCtl.resume();
	}

	void save() {
		cc.findViewById(R.id.saveWirelessSetting).performClick();
	}

	void showTab(int i) {
		((TabHost) cc.findViewById(R.id.TabHost01)).getTabWidget().getChildTabViewAt(i).performClick();
	}

	String selected(int spinnerId) {
		return String.valueOf(((Spinner) cc.findViewById(spinnerId)).getSelectedItem());
	}

	/**
	 * Selects the entry whose text matches and runs the main looper so the spinner's selection
	 * listener fires. An entry the spinner does not offer fails the test.
	 */
	void choose(int spinnerId, String item) {
		Spinner s = cc.findViewById(spinnerId);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().equals(item)) {
				s.setSelection(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		fail(item + " is not offered");
	}

	/**
	 * Joins the values in the same order as profileOf, so one string compares what the screen
	 * shows with what the camera holds.
	 */
	String profileShown() {
		return selected(R.id.encodetype_spin) + " " + selected(R.id.resolution_spin) + " " + selected(R.id.fps_spin)
				+ " " + selected(R.id.encodemethod_spin) + " " + selected(R.id.bps_spin);
	}

	static String profileOf(StandInCamera cam, int n) {
		StandInCamera.Profile p = cam.profile(n);
		return p.codec + " " + p.resolution + " " + p.framerate + " " + p.qualityMode + " " + p.quality;
	}

	@Test
	public void profileLoadsSavesAndLiveViewReconnects() throws Exception {
		StandInCamera cam = camera("");
		// Profile 1 is changed before live view starts so that it differs from profile 2. Live
		// view streams profile 2 at 320 wide, which the first wait confirms.
		cam.profile(1).resolution = "480x360";
		cam.profile(1).framerate = 20;
		cam.profile(1).quality = 60;
		startLiveView(cam);
		CamCtrl before = live.m_CamCtrl;
		waitFor("the stream size", () -> before.strmWidth == 320);

		openSettings(2); // live view shows profile 2, so the screen starts on it
		assertEquals("JPEG 320x240 10 Quality Good", profileShown());
		choose(R.id.profile_spin, "Profile 1");
		waitProfile(1);
		assertEquals("JPEG 480x360 20 Quality Fair", profileShown());
		choose(R.id.profile_spin, "Profile 2");
		waitProfile(2);
		choose(R.id.resolution_spin, "640x480");
		choose(R.id.fps_spin, "15");
		choose(R.id.bps_spin, "Excellent");
		save();
		waitFor("the save", () -> "Configuration complete".equals(ShadowToast.getTextOfLatestToast()));
		// The camera holds MJPEG and Fixquality where the screen shows JPEG and Quality, and holds
		// quality as a number: Fair appears for 60, and Excellent is saved as 90. Profile 1 keeps
		// its values, so the save touched only the profile shown.
		assertEquals("MJPEG 640x480 15 Fixquality 90", profileOf(cam, 2));
		assertEquals("MJPEG 480x360 20 Fixquality 60", profileOf(cam, 1));

		back();
		assertEquals(Activity.RESULT_OK, shadowOf(cc).getResultCode());
		// A RESULT_OK from settings makes live view build a new controller. The old object must
		// therefore differ, and the new stream must report 640x480.
		assertNotSame("live view reconnects", before, live.m_CamCtrl);
		waitFor("the new stream size", () -> live.m_CamCtrl.strmWidth == 640);
		assertEquals(480, live.m_CamCtrl.strmHeight);
	}

	@Test
	public void loadingAProfileIsNoChange() throws Exception {
		StandInCamera cam = camera("");
		cam.profile(1).framerate = 25;
		cam.profile(1).quality = 60;
		startLiveView(cam);
		openSettings(2);
		assertFalse("loading a profile is no change", cc.hasChange);
		choose(R.id.profile_spin, "Profile 1");
		waitProfile(1);
		// An extra second of main-looper time lets any posted spinner callbacks from the load run,
		// so a late callback would set hasChange before the second check.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("JPEG 640x480 25 Quality Fair", profileShown());
		assertFalse("loading a profile is no change", cc.hasChange);
		save(); // nothing to send
		assertNull(cc.saveHr);
		choose(R.id.fps_spin, "15"); // the user's own change still counts
		assertTrue(cc.hasChange);
	}

	@Test
	public void audioLoadsSavesAndLiveViewFollows() throws Exception {
		StandInCamera cam = camera("");
		cam.speakerEnabled = false;
		cam.micVolume = 70;
		startLiveView(cam);
		// With the camera's speaker off, live view turns talk off but keeps listen on. The wait
		// needs all three flags, since they can arrive at different times.
		waitFor("listen on, talk off", () -> live.m_bEnableListen && !live.m_bEnableTalk && live.m_bEnableConfig);

		openSettings(2);
		showTab(1);
		ToggleButton mic = cc.findViewById(R.id.mic_toggle), speaker = cc.findViewById(R.id.speaker_toggle);
		waitFor("the audio settings", () -> cc.m_nMicGet && cc.m_nSpeakerGet);
		assertTrue(mic.isShown());
		assertTrue(mic.isChecked());
		assertFalse(speaker.isChecked());
		assertEquals("70", selected(R.id.mic_spin));
		assertEquals("50", selected(R.id.speaker_spin));

		// The clicks turn the mic off and the speaker on, with the speaker at 80. The mic volume
		// of 70 is left alone, and the save keeps it.
		mic.performClick();
		speaker.performClick();
		choose(R.id.speaker_spin, "80");
		save();
		waitFor("the save", () -> "Audio Setting complete".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cam.micEnabled);
		assertEquals(70, cam.micVolume);
		assertTrue(cam.speakerEnabled);
		assertEquals(80, cam.speakerVolume);

		back();
		assertFalse("listen follows the microphone", live.m_bEnableListen);
		// The listen button's image alpha must be 102 rather than the full 255, and a click on it
		// must leave audio off.
		assertEquals(102, ((ImageView) live.findViewById(R.id.receiveAudio)).getImageAlpha());
		assertTrue("talk follows the speaker", live.m_bEnableTalk);
		live.findViewById(R.id.receiveAudio).performClick();
		assertFalse(live.m_CamCtrl.IsAudioOn());
	}

	@Test
	public void apSettingsLoadAndSaveOn742Model() throws Exception {
		StandInCamera cam = camera(";model=TV-IP742SIC");
		startLiveView(cam);
		openSettings(2);
		TabHost tabs = cc.findViewById(R.id.TabHost01);
		// The TV-IP742SIC model adds an access-point tab, so the screen shows three tabs and the
		// third is tagged tab_4.
		assertEquals(3, tabs.getTabWidget().getTabCount());
		showTab(2);
		assertEquals("tab_4", tabs.getCurrentTabTag());
		ToggleButton enable = cc.findViewById(R.id.APmodeButton);
		EditText ssid = cc.findViewById(R.id.APSETTING_SSID), key = cc.findViewById(R.id.APSETTING_KEY);
		waitFor("the AP settings", () -> ssid.getText().length() > 0);
		assertTrue(enable.isShown());
		assertTrue(enable.isEnabled());
		assertFalse(enable.isChecked());
		assertEquals("Cam-10000001", ssid.getText().toString());
		assertEquals("standin1234", key.getText().toString());
		assertEquals("WPA2/AES", selected(R.id.APSETTING_AUTHMODE));

		enable.performClick();
		ssid.setText("Porch AP&2");   // kept whole: spaces, & and # are encoded
		key.setText("porch #1 & key");
		choose(R.id.APSETTING_AUTHMODE, "WPA/AES");
		save();
		waitFor("the save", () -> "AP Setting complete".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(cam.apEnabled);
		assertEquals("Porch AP&2", cam.apEssid);
		assertEquals("porch #1 & key", cam.apKey);
		// WPA/AES chosen on screen is stored as wpa on the camera.
		assertEquals("wpa", cam.apSecurity);
	}

	@Test
	public void apKeyChecks() throws Exception {
		StandInCamera cam = camera(";model=TV-IP742SIC");
		startLiveView(cam);
		openSettings(2);
		showTab(2);
		EditText ssid = cc.findViewById(R.id.APSETTING_SSID), key = cc.findViewById(R.id.APSETTING_KEY);
		waitFor("the AP settings", () -> ssid.getText().length() > 0);

		// Each refused key shows its own message (the blank-key message starts with a space) and
		// sends nothing, so apHr stays null. The third key is 64 characters and ends in g, which
		// is not a hex digit.
		String[][] refused = {
				{"", " The pre-shared key cannot be blank."},
				{"short12", "The pre-shared key is invalid. The minimum length of the pre-shared key is 8 characters."},
				{"0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdeg",
						"This key must be a hexadecimal number, which can consist of the digits 0 to 9 and the letters A to F."}};
		for (String[] r : refused) {
			// Reset so that a toast from an earlier case cannot satisfy this case's check.
			ShadowToast.reset();
			key.setText(r[0]);
			save();
			ShadowLooper.idleMainLooper();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
			assertNull("nothing is sent for key '" + r[0] + "'", cc.apHr);
		}
		assertEquals("standin1234", cam.apKey);

		// A 64-character key is accepted only as hex, and upper and lower case letters are both
		// accepted and stored as typed.
		String hexKey = "0123456789abcdef0123456789abcdef0123456789ABCDEF0123456789ABCDEF";
		key.setText(hexKey);
		save();
		waitFor("the save", () -> "AP Setting complete".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(hexKey, cam.apKey);

		ShadowToast.reset();
		key.setText(""); // an open AP needs no key, and none is sent
		choose(R.id.APSETTING_AUTHMODE, "OPEN");
		save();
		waitFor("the save", () -> "AP Setting complete".equals(ShadowToast.getTextOfLatestToast()));
		// The camera keeps the hex key it had, which shows that the empty field was left out of
		// the request.
		assertEquals("none", cam.apSecurity);
		assertEquals(hexKey, cam.apKey);
	}
}
