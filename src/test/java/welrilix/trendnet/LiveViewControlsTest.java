package welrilix.trendnet;

import static welrilix.trendnet.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import utility.ctrl.MusicPlayback;
import utility.ctrl.MySurfaceView;
import utility.ctrl.PTMap;
import welrilix.stub.StandInCamera;

/** Live view controls: the pan/tilt pad, presets and patrol, the profile switch and music playback. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewControlsTest {
	Application app;
	StandInCamera cam;
	/**
	 * controller and act stay null unless openLiveView ran, and tearDown relies on that to skip
	 * the activity teardown.
	 */
	ActivityController<LiveViewActivity> controller;
	LiveViewActivity act;

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
		// startAll returns one camera per id given, so with a single id the first element is the
		// only camera.
		cam = StandInCamera.startAll("10000041@127.0.0.1:0").get(0);
	}

	@After
	public void tearDown() {
		// A test that fails before openLiveView leaves act null; then only the cameras are
		// stopped.
		if (act != null) {
			act.StopVideo();
			controller.pause().stop().destroy();   // ends the surface and its drawing thread
		}
		StandInCamera.stopAll();
	}

	/** Chooses the stand-in camera, opens live view the way the app does and waits for the video. */
	void openLiveView() {
		AppTestSupport.saveAndChoose(app, "Porch", cam.id, "admin", "admin");
		controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
		act = controller.get();
		// Both parts are needed: a stored frame alone could be seen while the loading view still
		// covers the surface.
		waitFor("the video", () -> shownFrame() != null
				&& act.findViewById(R.id.cameraLoading).getVisibility() != View.VISIBLE);
	}

	/**
	 * Waits until a condition has held for 300 ms. The app polls the camera's playing state all
	 * the time; an answer given just before a play or stop may still land after it, so the state
	 * a button press reads is settled first.
	 */
	static void waitSteady(String what, BooleanSupplier done) {
		// Deadline is 20 s from now; since is -1 while the condition is false and holds the time
		// it first became true. A false reading resets it to -1, so the loop only ends after 300
		// ms of unbroken true readings. For example, true at 0 ms, false at 200 ms, then true from
		// 220 ms means exit no sooner than about 520 ms.
		long end = System.nanoTime() + 20_000_000_000L, since = -1;
		while (since < 0 || System.nanoTime() - since < 300_000_000L) {
			assertTrue("timed out waiting for " + what, System.nanoTime() < end);
			// Runs posted main-thread work first so the condition reads the UI as the app last
			// updated it.
			ShadowLooper.idleMainLooper();
			since = !done.getAsBoolean() ? -1 : since < 0 ? System.nanoTime() : since;
			sleep(20);
		}
	}

	/**
	 * Compares pixels with sameAs against a freshly decoded resource, so a different drawable
	 * instance of the same image still matches; a drawable that is not a BitmapDrawable never
	 * matches.
	 */
	boolean shows(Drawable d, int resId) {
		return d instanceof BitmapDrawable
				&& ((BitmapDrawable) d).getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), resId));
	}

	boolean shows(ImageView v, int resId) {
		return shows(v.getDrawable(), resId);
	}

	/** The frame the video surface shows now (null before the first one). */
	Bitmap shownFrame() {
		try {
			// Reads the surface's private snapshot field by reflection; if the field is renamed,
			// the test fails with an AssertionError wrapping the reflective exception.
			Field f = MySurfaceView.class.getDeclaredField("m_bmVideoSnapshot");
			f.setAccessible(true);
			return (Bitmap) f.get(act.findViewById(R.id.surfaceViewOrigin));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Tests use the frame's size to tell which profile is streaming.
	 */
	boolean frameIs(int w, int h) {
		Bitmap b = shownFrame();
		return b != null && b.getWidth() == w && b.getHeight() == h;
	}

	/** A finger tap (down, up) at the centre of an area of the pad, given in the pad image's pixels. */
	static void tap(PTMap pad, float imageX, float imageY) {
		float[] pt = { imageX, imageY };
		// The image matrix is copied before mapPoints, so the pad's own matrix is left unchanged.
		Matrix m = new Matrix(pad.getImageMatrix());
		m.mapPoints(pt);
		// Touch coordinates are in view space, which includes padding, so padding is added after
		// the image-to-view mapping. With an identity matrix and no padding, image point (75,75)
		// is touched at (75,75).
		float x = pt[0] + pad.getPaddingLeft(), y = pt[1] + pad.getPaddingTop();
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down at the same spot, so the pad sees a tap rather
		// than a drag.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	String position() {
		// Formatted as "pan,tilt" to compare directly with the expected strings in the pad test.
		return cam.pan + "," + cam.tilt;
	}

	/**
	 * Returns the first dialog of the given type that is still showing, or null; a dismissed
	 * dialog remains in the shown list but fails isShowing.
	 */
	Dialog shownDialog(Class<? extends Dialog> type) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (type.isInstance(d) && d.isShowing())
				return d;
		return null;
	}

	@Test
	public void padMovesTheCameraPerAreaAndHomeReturnsIt() {
		openLiveView();
		PTMap pad = (PTMap) act.findViewById(R.id.cameraNavi);
		// An image alpha of 255 is the test's sign that the pad is enabled.
		waitFor("the pad to be enabled", () -> pad.getImageAlpha() == 255);
		assertTrue(shows(pad, R.drawable.pt_controller_n));

		// the pad is a 3x3 grid of 50x50 areas, row by row: pressed image, camera position after
		int[] pressed = { R.drawable.top_left_f, R.drawable.top_f, R.drawable.top_right_f, R.drawable.left_f,
				R.drawable.home_f, R.drawable.right_f, R.drawable.down_left_f, R.drawable.down_f,
				R.drawable.down_right_f };
		// Positions accumulate, because the camera is not reset between taps and each tap changes
		// pan or tilt by 5. Top-left takes 0,0 to -5,5, top then gives -5,10, and home resets to
		// 0,0.
		String[] after = { "-5,5", "-5,10", "0,15", "-5,15", "0,0", "5,0", "0,-5", "0,-10", "5,-15" };
		for (int i = 0; i < 9; i++) {
			// The centre of area i is column i%3 and row i/3, each 50 pixels wide, plus 25. For i
			// = 5 (right), that is (125,75).
			tapUntilMoved(pad, (i % 3) * 50 + 25, (i / 3) * 50 + 25, pressed[i]);
			// A final copy of i is needed for the lambda.
			final int n = i;
			waitFor("area " + i + " to move the camera to " + after[i], () -> position().equals(after[n]));
		}
	}

	/**
	 * Taps the pad, sees its pressed then its normal image, and waits for the camera to move. A tap
	 * made while the previous command is still being answered is dropped by design (PTCtrl sends one
	 * at a time), so like a user it taps again when nothing moved.
	 */
	void tapUntilMoved(PTMap pad, float x, float y, int pressedImage) {
		String before = position();
		// At most 5 taps, each followed by up to 100 × 20 ms (about 2 s) of waiting. If nothing
		// moves, it returns quietly and the caller's waitFor reports the failure.
		for (int attempt = 0; attempt < 5; attempt++) {
			tap(pad, x, y);
			// The pressed image is checked straight after dispatch, so it must be set while the
			// touch is handled, not posted for later.
			assertTrue("the pressed image", shows(pad, pressedImage));
			waitFor("the pad's normal image", () -> shows(pad, R.drawable.pt_controller_n));
			for (int w = 0; w < 100 && position().equals(before); w++) {
				ShadowLooper.idleMainLooper();
				sleep(20);
			}
			if (!position().equals(before))
				return;
		}
	}

	/**
	 * Turns an interruption into a test failure, so callers need no checked exception.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void longPressOpensPresetsEmptyOnesDimmedPresetMovesAndPatrolStarts() {
		openLiveView();
		// The long press is made only after the control reports its presets loaded.
		waitFor("presets to be ready", () -> act.m_CamCtrl.PresetAlready());
		act.findViewById(R.id.surfaceViewOrigin).performLongClick();
		waitFor("the preset panel", () -> act.presetDialog != null && act.presetDialog.isShowing());
		Dialog panel = act.presetDialog;

		int[] rows = { R.id.IDC_LL_PRESETBG_1, R.id.IDC_LL_PRESETBG_2, R.id.IDC_LL_PRESETBG_3,
				R.id.IDC_LL_PRESETBG_4, R.id.IDC_LL_PRESETBG_5, R.id.IDC_LL_PRESETBG_6,
				R.id.IDC_LL_PRESETBG_7, R.id.IDC_LL_PRESETBG_8, R.id.IDC_LL_PRESETBG_9,
				R.id.IDC_LL_PRESETBG_10 };
		int[] buttons = { R.id.IDC_BTN_PRESET_1, R.id.IDC_BTN_PRESET_2, R.id.IDC_BTN_PRESET_3,
				R.id.IDC_BTN_PRESET_4, R.id.IDC_BTN_PRESET_5, R.id.IDC_BTN_PRESET_6,
				R.id.IDC_BTN_PRESET_7, R.id.IDC_BTN_PRESET_8, R.id.IDC_BTN_PRESET_9,
				R.id.IDC_BTN_PRESET_10 };
		for (int i = 0; i < 10; i++) {
			boolean set = !cam.presets[i].isEmpty();
			assertEquals("preset " + (i + 1) + " alpha", set ? 255 : 102,
					panel.findViewById(rows[i]).getBackground().getAlpha());
			assertEquals("preset " + (i + 1) + " clickable", set,
					panel.findViewById(buttons[i]).hasOnClickListeners());
		}

		View row4 = panel.findViewById(R.id.IDC_LL_PRESETBG_4);
		panel.findViewById(R.id.IDC_BTN_PRESET_4).performClick();
		// The pressed background appears synchronously on click and returns to normal only once
		// m_bOnPreset is cleared.
		assertTrue(shows(row4.getBackground(), R.drawable.preset_04_f));
		waitFor("the camera at preset 4", () -> "Desk".equals(cam.lastPreset) && cam.pan == 90 && cam.tilt == -10);
		waitFor("preset 4 back to normal", () -> !act.m_bOnPreset && shows(row4.getBackground(), R.drawable.preset_04_n));

		panel.findViewById(R.id.IDC_BTN_PATROL).performClick();
		waitFor("the patrol to start", () -> cam.patrolRunning);
		waitFor("patrol back to normal", () -> !act.m_bOnPreset);
	}

	@Test
	public void cameraWithoutPresetsChosenAfterOneWithPresetsShowsNotConfiguredAndDimsAll() {
		openLiveView();
		waitFor("presets to be ready", () -> act.m_CamCtrl.PresetAlready());
		act.findViewById(R.id.surfaceViewOrigin).performLongClick();
		waitFor("the preset panel", () -> act.presetDialog != null && act.presetDialog.isShowing());
		// The panel is closed but kept, so the later long press reuses act.presetDialog.
		act.ClosePresetPanel();

		// Back, the camera list, another camera chosen: the same live view shows it.
		StandInCamera bare = StandInCamera.startAll("10000042@127.0.0.1:0").get(0);
		// Blanks all ten presets of the second camera.
		Arrays.fill(bare.presets, "");
		AppTestSupport.saveAndChoose(app, "Shed", bare.id, "admin", "admin");
		act.onBackClick(null);
		// Back starts the camera list for a result; that intent is used to build the list
		// activity.
		Intent toList = shadowOf(act).getNextStartedActivityForResult().intent;
		CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class, toList).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.cameraList);
		// Position 1 is the second saved camera, chosen with the row view the adapter makes.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		// The live view receives RESULT_CANCELED with no data, so the switch must come from the
		// choice made in the list, not from the result.
		shadowOf(act).receiveResult(toList, Activity.RESULT_CANCELED, null);
		// A null first entry shows the presets now loaded belong to the second camera.
		waitFor("presets of the second camera", () -> act.m_CamCtrl.PresetAlready()
				&& act.m_CamCtrl.GetPresetList()[0] == null);
		act.findViewById(R.id.surfaceViewOrigin).performLongClick();
		waitFor("the not-configured notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(app.getString(R.string.PRESET_NOT_CONFIGURED),
				shadowOf(notice).getMessage().toString());
		// The notice and the panel show together, with preset 1 dimmed and not clickable.
		assertTrue(act.presetDialog.isShowing());
		assertEquals(102, act.presetDialog.findViewById(R.id.IDC_LL_PRESETBG_1).getBackground().getAlpha());
		assertFalse(act.presetDialog.findViewById(R.id.IDC_BTN_PRESET_1).hasOnClickListeners());
	}

	@Test
	public void profilePanelListsProfilesMarksCurrentAndSwitchRestartsAtNewSize() {
		openLiveView();
		// The stream starts at profile 2, whose frames are 320x240.
		assertTrue("the video at profile 2 (320x240)", frameIs(320, 240));
		waitFor("the profile button", () -> act.m_bEnableMultiProfile);
		act.findViewById(R.id.cameraRefresh).performClick();
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(panel);
		assertTrue(panel.isShowing());
		int[] formats = { R.id.format_1, R.id.format_2, R.id.format_3, R.id.format_4 };
		int[] sizes = { R.id.resolution_1, R.id.resolution_2, R.id.resolution_3, R.id.resolution_4 };
		for (int i = 0; i < 4; i++) {
			assertEquals("JPEG", ((TextView) panel.findViewById(formats[i])).getText().toString());
			assertEquals(cam.profiles[i].resolution, ((TextView) panel.findViewById(sizes[i])).getText().toString());
		}
		// the current profile is marked and cannot be chosen again
		assertEquals(Color.BLUE, ((TextView) panel.findViewById(R.id.resolution_2)).getCurrentTextColor());
		// The current row has no listener, so clicking it leaves the panel open.
		assertFalse(panel.findViewById(R.id.IDC_LL_PROFILEBG_2).hasOnClickListeners());
		panel.findViewById(R.id.IDC_LL_PROFILEBG_2).performClick();
		assertTrue(panel.isShowing());

		// Choosing another profile closes the panel and restarts the video at that profile's size.
		panel.findViewById(R.id.IDC_LL_PROFILEBG_3).performClick();
		assertFalse(panel.isShowing());
		waitFor("the video at profile 3 (160x120)", () -> frameIs(160, 120));

		waitFor("the profile button", () -> act.m_bEnableMultiProfile);
		act.findViewById(R.id.cameraRefresh).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// After the switch, profile 3 is current and profile 2 can be chosen again.
		assertFalse(again.findViewById(R.id.IDC_LL_PROFILEBG_3).hasOnClickListeners());
		assertTrue(again.findViewById(R.id.IDC_LL_PROFILEBG_2).hasOnClickListeners());
	}

	/**
	 * Collects each adapter item's toString, in adapter order.
	 */
	List<String> items(ListView lv) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			out.add(a.getItem(i).toString());
		return out;
	}

	void choose(ListView lv, int position) {
		ListAdapter a = lv.getAdapter();
		// Passes the adapter's row view and item id, the same values a real row tap delivers.
		lv.performItemClick(a.getView(position, null, lv), position, a.getItemId(position));
	}

	@Test
	public void musicPlaysChosenFileOrAllWithRepeatAndShuffleStopsAndIconFollowsCamera() {
		cam.musicFiles.add("night rain.mp3");   // a name with a space goes out encoded
		openLiveView();
		ImageView music = (ImageView) act.findViewById(R.id.cameraMusicPlayback);
		waitFor("the music button", () -> act.m_bEnableMusicPlayback);
		assertTrue(shows(music, R.drawable.music));

		music.performClick();
		MusicPlayback dlg = (MusicPlayback) shownDialog(MusicPlayback.class);
		assertNotNull("the music list", dlg);
		ListView lv = (ListView) dlg.findViewById(R.id.MUSIC_LIST);
		// "All" comes first, then the camera's files in its own order, so the added file is at
		// position 4.
		assertEquals(Arrays.asList("All", "lullaby.mp3", "rain.mp3", "ocean_waves.mp3", "night rain.mp3"), items(lv));

		((CheckBox) dlg.findViewById(R.id.REPEAT)).performClick();
		// Repeat is checked before choosing, so the camera gets loop on and shuffle off.
		choose(lv, 4);
		assertFalse(dlg.isShowing());
		waitFor("night rain.mp3 playing on the camera", () -> "night rain.mp3".equals(cam.playingMusic));
		assertTrue(cam.musicLoop);
		assertFalse(cam.musicShuffle);
		// The icon is polled until it holds steady, because a playing-state answer sent just
		// before the play can still arrive after it.
		waitSteady("the playing icon", () -> shows(music, R.drawable.music_f));

		// While music plays, the button stops it instead of opening the list.
		music.performClick();
		waitFor("the camera to stop", () -> cam.playingMusic == null);
		waitSteady("the stopped icon", () -> shows(music, R.drawable.music));

		music.performClick();
		// Once stopped, the button shows the same dialog instance again.
		assertTrue(dlg.isShowing());
		((CheckBox) dlg.findViewById(R.id.SHUFFLE)).performClick();
		// With shuffle on, only "All" remains to choose from.
		assertEquals(Arrays.asList("All"), items(lv));
		choose(lv, 0);
		waitFor("shuffled music playing on the camera", () -> cam.playingMusic != null && cam.musicShuffle);
		// Repeat is still checked from the first play, so loop stays on.
		assertTrue(cam.musicLoop);
		waitSteady("the playing icon", () -> shows(music, R.drawable.music_f));

		// the camera stops, then plays, on its own: the icon follows
		cam.playingMusic = null;
		// No button is pressed here; the icon changes only from the app's polling of the camera.
		waitFor("the icon to follow the camera's stop", () -> shows(music, R.drawable.music));
		cam.playingMusic = "lullaby.mp3";
		waitFor("the icon to follow the camera's play", () -> shows(music, R.drawable.music_f));
	}

	@Test
	public void musicNeedsManualModeAndListOfOneFileParses() {
		cam.playerMode = "auto";
		openLiveView();
		ImageView music = (ImageView) act.findViewById(R.id.cameraMusicPlayback);
		// Waiting for the pad first lets the music-disabled checks run after the camera's
		// capabilities have been read.
		waitFor("the pad to be enabled", () -> ((PTMap) act.findViewById(R.id.cameraNavi)).getImageAlpha() == 255);
		assertFalse(act.m_bEnableMusicPlayback);
		// In auto mode, music stays disabled: the icon is dimmed to 102 and a click opens no list.
		assertEquals(102, music.getImageAlpha());
		music.performClick();
		assertNull(shownDialog(MusicPlayback.class));

		cam.playerMode = "manual";
		cam.musicFiles.clear();
		cam.musicFiles.add("morning.mp3");
		// Reconnecting rereads the player mode and the file list.
		act.onReconnectClick(null);
		waitFor("the music button", () -> act.m_bEnableMusicPlayback && music.getImageAlpha() == 255);
		music.performClick();
		MusicPlayback dlg = (MusicPlayback) shownDialog(MusicPlayback.class);
		ListView lv = (ListView) dlg.findViewById(R.id.MUSIC_LIST);
		// A one-file list still parses into "All" plus that file.
		assertEquals(Arrays.asList("All", "morning.mp3"), items(lv));

		// "All" without shuffle plays the list in order
		choose(lv, 0);
		waitFor("the list playing on the camera", () -> "morning.mp3".equals(cam.playingMusic));
		assertFalse(cam.musicShuffle);
		// Neither checkbox was touched in this test, so shuffle and loop are both off.
		assertFalse(cam.musicLoop);
	}
}
