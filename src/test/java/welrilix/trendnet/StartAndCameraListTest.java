/*
 * Drives the app's screens under Robolectric, one activity at a time: the splash and terms, live
 * view, the camera list, the add and edit form, deletion from the list, and About. No screen
 * follows another on its own. Each test reads the intent an activity started from the
 * application's queue, checks its class name, and builds the next activity by hand, often from
 * that same intent. The cameras sit in CameraInfo.List and the choice in G.g_nSelectedCameraIndex,
 * which all screens share. A restart is imitated by calling AppTestSupport.resetStatics() and then
 * CameraInfo.ReadListFromSQL, so what the asserts see afterwards was read back from the database.
 */
package welrilix.trendnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import utility.misc.G;

/** The start and terms, the camera list, adding, editing and deleting cameras, About. */
@RunWith(RobolectricTestRunner.class)
public class StartAndCameraListTest {
	/**
	 * Set anew before each test; used to read started activities, look up strings and reach the
	 * files directory.
	 */
	Application app;

	@Before
	public void setUp() {
		// Robolectric can keep loaded classes, and so their static fields, from one test to the
		// next, so the app's statics are reset before anything else runs.
		AppTestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
	}

	Intent nextStarted() {
		// Removes and returns the oldest intent started through the application that no one has
		// read yet, or null. Since each call consumes one, tests call it once just to drop an
		// intent they do not check.
		return shadowOf(app).getNextStartedActivity();
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible; a null
		// intent gets Robolectric's default launch intent.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the splash as the launcher does and lets its three seconds pass. */
	Welcome welcome() {
		Welcome w = start(Welcome.class, null);
		// The main looper is paused in Robolectric, so the splash's delayed step only runs when
		// this moves its clock on three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return w;
	}

	@Test
	public void splashIsDrawnAndTheTermsFollowThreeSecondsLater() {
		Welcome w = start(Welcome.class, null);
		assertFalse(w.isFinishing());
		// Nothing is started during setup, which shows the switch to the terms waits for the
		// delay.
		assertNull(nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(APCC.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(w.isFinishing());
	}

	@Test
	public void termsOnFirstStartOkOpensLiveViewAndLaterStartsSkipThem() {
		welcome();
		assertEquals(APCC.class.getName(), nextStarted().getComponent().getClassName());

		// The terms screen is built by hand, as nothing follows the splash's intent automatically.
		APCC apcc = start(APCC.class, null);
		apcc.findViewById(R.id.ID_LL_BTN_OK).performClick();
		assertEquals(LiveViewActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(apcc.isFinishing());

		// A second start goes straight to live view, so pressing OK was stored and not only acted
		// on.
		welcome();
		assertEquals(LiveViewActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void termsCancelLeavesWithoutRecordingAndBackRecords() {
		welcome();
		// Drops the splash's intent to the terms, so the null check below sees only what the terms
		// screen starts.
		nextStarted();
		APCC apcc = start(APCC.class, null);
		apcc.findViewById(R.id.ID_LL_BTN_CANCEL).performClick();
		assertTrue(apcc.isFinishing());
		assertNull(nextStarted());

		// The terms come back after Cancel, so leaving with Cancel stored nothing.
		welcome();
		assertEquals(APCC.class.getName(), nextStarted().getComponent().getClassName());
		apcc = start(APCC.class, null);
		apcc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(apcc.isFinishing());
		assertNull(nextStarted());

		// After Back the start skips the terms, so Back counts as acceptance where Cancel does
		// not.
		welcome();
		assertEquals(LiveViewActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** Opens the add form as the camera list does and fills it in. */
	CameraConnectSetting openAddForm(String name, String id, String user, String pswd) {
		Intent intent = new Intent(app, CameraConnectSetting.class);
		Bundle b = new Bundle();
		// The request code travels as an int inside a Bundle stored under the same key
		// "requestcode", not as a plain int extra; the edit test reads it back the same way.
		b.putInt("requestcode", G.REQUESTCODE_CAMERALIST_ADDCAMERA);
		intent.putExtra("requestcode", b);
		CameraConnectSetting form = start(CameraConnectSetting.class, intent);
		((EditText) form.findViewById(R.id.edit_camera_name)).setText(name);
		((EditText) form.findViewById(R.id.edit_camera_ip)).setText(id);
		((EditText) form.findViewById(R.id.enterUserName)).setText(user);
		((EditText) form.findViewById(R.id.enterPw)).setText(pswd);
		// The fields are only filled; callers press saveCameraInfo themselves, so they can act on
		// the form before saving.
		return form;
	}

	@Test
	public void liveViewWithoutCameraOpensListAndChosenCameraSurvivesRestart() {
		welcome();
		nextStarted();
		// Loads the saved cameras into the static list before live view reads it; with none saved,
		// live view opens the list instead of showing a camera.
		CameraInfo.ReadListFromSQL(app);
		LiveViewActivity live = start(LiveViewActivity.class, null);
		// Kept so the list's result can be handed back to live view against this same intent
		// below.
		Intent toList = nextStarted();
		assertEquals(CameraListActivity.class.getName(), toList.getComponent().getClassName());

		// The list opens the add form by itself; a camera is added there.
		CameraListActivity list = start(CameraListActivity.class, toList);
		// With no camera in it, the list opens the add form by itself.
		Intent toForm = nextStarted();
		assertEquals(CameraConnectSetting.class.getName(), toForm.getComponent().getClassName());
		openAddForm("Door", "12345678", "admin", "pw1").findViewById(R.id.saveCameraInfo).performClick();

		// The list was not built again after the save, so a count of one shows its adapter reads
		// the camera the form added.
		ListView lv = (ListView) list.findViewById(R.id.cameraList);
		assertEquals(1, lv.getAdapter().getCount());
		android.view.View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Door", ((TextView) row.findViewById(R.id.IDC_CAMERANAME)).getText().toString());
		assertEquals("12345678", ((TextView) row.findViewById(R.id.IDC_LISTITEM_SUBTEXT)).getText().toString());
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.IDC_CAMERALISTITEM_ICON)).getDrawable());

		lv.performItemClick(row, 0, 0);
		assertTrue(list.isFinishing());
		// The result carries RESULT_CANCELED and no data, so the title checked below comes from
		// the choice the row click made, not from the result.
		shadowOf(live).receiveResult(toList, Activity.RESULT_CANCELED, null);
		assertEquals("Door", ((TextView) live.findViewById(R.id.title)).getText().toString());

		// A restart: the statics are gone, the start loads the list, live view finds the choice.
		AppTestSupport.resetStatics();
		welcome();
		nextStarted();
		live = start(LiveViewActivity.class, null);
		// The camera clicked was the only one, index 0, and that choice was read back after the
		// reset.
		assertEquals(0, G.g_nSelectedCameraIndex);
		assertEquals("Door", ((TextView) live.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void addFormChecksItsFields() {
		CameraInfo.ReadListFromSQL(app);
		// Each row holds a name, an id and the message expected in a toast. A space in the name is
		// rejected like an empty name. Seven digits, a letter among eight, or a suffix other than
		// the one accepted below all give the length message, and a dash gives the URL message.
		Object[][] cases = { { "", "12345678", R.string.IDS_FRIENDLYNAMEMAYNOTBEEMPTY },
				{ "my cam", "12345678", R.string.IDS_FRIENDLYNAMEMAYNOTBEEMPTY },
				{ "cam", "1234567", R.string.IDS_ILLEGALCAMERALENGTH },
				{ "cam", "1234567a", R.string.IDS_ILLEGALCAMERALENGTH },
				{ "cam", "12345678.xx", R.string.IDS_ILLEGALCAMERALENGTH },
				{ "cam", "1234-5678", R.string.IDS_ILLEGALCAMERAURL } };
		for (Object[] c : cases) {
			CameraConnectSetting form = openAddForm((String) c[0], (String) c[1], "admin", "pw");
			form.findViewById(R.id.saveCameraInfo).performClick();
			// The name and id head the failure message, to tell which case failed.
			assertEquals(c[0] + "/" + c[1], app.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
			// A rejected form stays open for correcting.
			assertFalse(form.isFinishing());
		}
		// No rejected case added a camera.
		assertEquals(0, CameraInfo.List.size());

		// Eight digits with this suffix pass: the form closes and the list grows to one.
		CameraConnectSetting form = openAddForm("cam", "12345678.qa", "admin", "pw");
		form.findViewById(R.id.saveCameraInfo).performClick();
		assertTrue(form.isFinishing());
		assertEquals(1, CameraInfo.List.size());
	}

	@Test
	public void addCameraWithFindIdHelpAndPictureComesBackAfterRestart() throws Exception {
		CameraInfo.ReadListFromSQL(app);
		CameraConnectSetting form = openAddForm("Garden", "87654321", "admin", "s3cret");

		// The find-id help opens a dialog over the form.
		form.findViewById(R.id.ID_TV_FIND_ID).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		form.findViewById(R.id.selectThumbnail).performClick();
		// The thumbnail button asks for content through startActivityForResult, and the test
		// answers as the picker would.
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.GET_CONTENT", pick.getAction());
		Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff336699);
		// The picture comes back as a Bitmap in the "data" extra.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		form.findViewById(R.id.saveCameraInfo).performClick();
		assertTrue(form.isFinishing());

		// The password is stored encrypted, and comes back as typed after a restart.
		CameraListDatabase helper = new CameraListDatabase(app);
		Cursor cur = helper.getReadableDatabase().query("cameralist", null, null, null, null, null, null);
		// Only one camera was saved, so the first row is it.
		cur.moveToFirst();
		assertNotEquals("s3cret", cur.getString(cur.getColumnIndex("_userpswd")));
		cur.close();
		helper.close();

		AppTestSupport.resetStatics();
		CameraInfo.ReadListFromSQL(app);
		// After the reset the values come from the database alone; the password matching as typed
		// shows it is decrypted on reading.
		CameraInfo ci = CameraInfo.List.get(0);
		assertEquals("Garden", ci.m_strCameraFriendlyName);
		assertEquals("87654321", ci.m_strCameraUrl);
		assertEquals("admin", ci.m_strUserName);
		assertEquals("s3cret", ci.m_strUserPswd);
		// The icon path is stored relative to the files directory, and that file holds the saved
		// picture.
		assertTrue(new File(app.getFilesDir(), ci.m_strCameraIconFilepath).length() > 0);
	}

	@Test
	public void drawingTheListLeavesNoIconFileOpen() throws Exception {
		CameraInfo ci = AppTestSupport.saveAndChoose(app, "Yard", "10000005", "admin", "a");
		File icon = new File(app.getFilesDir(), "yard.png");
		// try-with-resources closes this stream, so it cannot count among the open descriptors
		// checked below.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(icon)) {
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Only the name is stored, as the path is read relative to the files directory.
		ci.m_strCameraIconFilepath = icon.getName();
		CameraInfo.WriteListToSQL(app);
		CameraListActivity list = start(CameraListActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.cameraList);
		// With twenty draws, one descriptor left open per draw would count twenty, not one.
		for (int i = 0; i < 20; i++)   // the list draws its rows again and again
			lv.getAdapter().getView(0, null, lv);

		int open = 0;
		// Lists this process's open descriptors through the Linux /proc file system, where each
		// entry is a link to the file it has open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// A descriptor closed between listing and reading throws, and is skipped.
			try {
				// The link holds the resolved path, hence the compare with the canonical path.
				if (java.nio.file.Files.readSymbolicLink(fd.toPath()).toString().equals(icon.getCanonicalPath()))
					open++;
			} catch (java.io.IOException gone) {
			}
		}
		assertEquals(0, open);
	}

	@Test
	public void editCameraFromTheList() {
		AppTestSupport.saveAndChoose(app, "Hall", "11112222", "admin", "old");
		CameraListActivity list = start(CameraListActivity.class, null);
		// After btnSelectAll is pressed, a row click opens the form with request code 2 instead of
		// choosing the camera.
		list.findViewById(R.id.btnSelectAll).performClick();
		ListView lv = (ListView) list.findViewById(R.id.cameraList);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent toForm = nextStarted();
		assertEquals(2, toForm.getBundleExtra("requestcode").getInt("requestcode"));

		CameraConnectSetting form = start(CameraConnectSetting.class, toForm);
		EditText name = (EditText) form.findViewById(R.id.edit_camera_name);
		assertEquals("Hall", name.getText().toString());
		// The form is filled from the stored camera, with the password as typed.
		assertEquals("old", ((EditText) form.findViewById(R.id.enterPw)).getText().toString());
		name.setText("Stairs");
		((EditText) form.findViewById(R.id.enterPw)).setText("new");
		form.findViewById(R.id.saveCameraInfo).performClick();
		assertTrue(form.isFinishing());

		AppTestSupport.resetStatics();
		CameraInfo.ReadListFromSQL(app);
		// Still one camera after the restart, so the edit replaced the entry rather than adding
		// one.
		assertEquals(1, CameraInfo.List.size());
		assertEquals("Stairs", CameraInfo.List.get(0).m_strCameraFriendlyName);
		assertEquals("new", CameraInfo.List.get(0).m_strUserPswd);
	}

	@Test
	public void deleteCameraMovesTheChoiceAsTheCodeSays() {
		AppTestSupport.saveAndChoose(app, "A", "10000001", "admin", "a");
		AppTestSupport.saveAndChoose(app, "B", "10000002", "admin", "b");
		AppTestSupport.saveAndChoose(app, "C", "10000003", "admin", "c");
		CameraListActivity list = start(CameraListActivity.class, null);
		// After btnDelete is pressed, a row click deletes that row.
		list.findViewById(R.id.btnDelete).performClick();
		ListView lv = (ListView) list.findViewById(R.id.cameraList);

		// An earlier entry goes: the choice (C, index 2) shifts down with it.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// Deleting A leaves [B, C], and the choice follows C from 2 to 1. Deleting C then leaves
		// [B] with the choice at 0, and deleting B empties the list with the choice at -1.
		assertEquals(2, CameraInfo.List.size());
		assertEquals(1, G.g_nSelectedCameraIndex);
		// The chosen entry goes: the choice moves to the first one.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		assertEquals(0, G.g_nSelectedCameraIndex);
		// The chosen first entry goes: nothing is chosen.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals(-1, G.g_nSelectedCameraIndex);

		// The deletions reached the database: nothing comes back after a restart.
		AppTestSupport.resetStatics();
		CameraInfo.ReadListFromSQL(app);
		assertEquals(0, CameraInfo.List.size());
	}

	@Test
	public void aboutOpensFromTheList() {
		CameraInfo.ReadListFromSQL(app);
		CameraListActivity list = start(CameraListActivity.class, null);
		// btnConnect opens About.
		list.findViewById(R.id.btnConnect).performClick();
		Intent about = nextStarted();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity screen = start(AboutActivity.class, about);
		assertNotNull(screen.findViewById(android.R.id.content));
		// A child under the content root shows About set a content view.
		assertTrue(((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
		// Runs the tasks About posted while starting, so they run inside this test.
		ShadowLooper.idleMainLooper();
	}
}
