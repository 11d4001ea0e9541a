/*
 * Drives the LAN finder, and the screens it starts, against StandInCamera instances on the
 * loopback address. setUp clears the app's statics, puts the phone on a Wi-Fi network by its
 * access point's BSSID, and loads the saved camera list; each test then opens LanfinderActivity
 * and waits for its result list. From there tests select rows, add cameras through a queue of
 * login dialogs, change a found camera's default password in ChangePWDDialog, or open
 * WirelessSetting from a row to survey networks and set one. Results between activities are handed
 * over by hand with receiveResult, since the tests build each activity themselves.
 */
package welrilix.trendnet;

import static welrilix.trendnet.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevo.SDK.NCSLANDAPWireless;
import com.weldevo.SDK.NCSWirelessSiteSurInfo;
import com.weldevo.dv12.ChangePWDDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import utility.misc.G;
import welrilix.stub.StandInCamera;

/**
 * The LAN search, adding found cameras, a found camera's default password, and
 * Wi-Fi setup of a found camera; plus the search filter and the Wi-Fi key checks.
 */
@RunWith(RobolectricTestRunner.class)
public class LanFinderTest {
	/**
	 * The Robolectric application, set in setUp; system services, drawables and strings are all
	 * taken from it.
	 */
	Application app;

	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
		app = RuntimeEnvironment.getApplication();
		// The phone is on a Wi-Fi network (not on a camera's own access point).
		onWifi("02:aa:bb:cc:dd:ee");
		// Reading the list here means CameraInfo.List is not null when a test counts or adds
		// cameras; resetStatics set it to null.
		CameraInfo.ReadListFromSQL(app);
	}

	@After
	public void tearDown() {
		StandInCamera.stopAll();
	}

	/**
	 * Sets the BSSID that the shadow WifiManager reports for the current connection. A test that
	 * passes a camera's MAC puts the phone on that camera's access point, and null means no access
	 * point.
	 */
	void onWifi(String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Compares the bitmaps pixel by pixel with sameAs, so the icon still matches a drawable
	 * decoded separately from the same resource.
	 */
	boolean shows(ImageView iv, int drawable) {
		return ((BitmapDrawable) iv.getDrawable()).getBitmap()
				.sameAs(((BitmapDrawable) app.getDrawable(drawable)).getBitmap());
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Polls until the latest toast reads the given string resource, since the toast may appear
	 * only after a worker's callback has run on the main looper.
	 */
	void waitForToast(final int text) {
		waitFor("toast " + app.getString(text), () -> app.getString(text).equals(toast()));
	}

	/** Opens the finder (as the camera list's search button does) and waits for the list. */
	LanfinderActivity search() {
		LanfinderActivity lf = Robolectric.buildActivity(LanfinderActivity.class).setup().get();
		waitForList(lf);
		return lf;
	}

	/**
	 * The search is done only when the rescan button is visible and the list has an adapter. A
	 * cancel also shows rescan but leaves no adapter, so either check alone is not enough.
	 */
	static void waitForList(final LanfinderActivity lf) {
		waitFor("the search result", () -> visible(lf, R.id.menuRescan)
				&& ((ListView) lf.findViewById(R.id.scannedCamera)).getAdapter() != null);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.scannedCamera);
	}

	/**
	 * Asks the adapter for a new row view with no view to recycle, so each call shows the
	 * adapter's current state for that position.
	 */
	static View row(Activity a, int i) {
		ListView lv = list(a);
		return lv.getAdapter().getView(i, null, lv);
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	ImageView selectIcon(Activity a, int i) {
		return (ImageView) row(a, i).findViewById(R.id.IDC_IV_LANFINDER_SELECTICON);
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the login dialog of the camera with this id (not the progress dialog). */
	static AlertDialog loginDialog(final String id) {
		// Matching the title to the camera id also tells one camera's login from the next one in
		// the queue, whose dialog replaces it as the latest.
		waitFor("the login of " + id, () -> latestAlert() != null && latestAlert().isShowing()
				&& shadowOf(latestAlert()).getTitle() != null && id.equals(shadowOf(latestAlert()).getTitle().toString()));
		return latestAlert();
	}

	/** Fills in the login dialog shown for the queue head and presses OK. */
	static void login(AlertDialog dialog, String user, String pswd) {
		((EditText) dialog.findViewById(R.id.ID_EV_NAME)).setText(user);
		((EditText) dialog.findViewById(R.id.ID_EV_PSWD)).setText(pswd);
		// OK does not close the dialog by itself. After a refused login the dialog stays up for
		// another try; after a good one the next queued camera's dialog follows.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	// ------------------------------------------------------------------ LAN search

	@Test
	public void searchListsCamerasMarksSavedOnesAndRowsToggle() {
		// Two cameras are found, and Yard's id is saved first so that the finder treats it as
		// already in the list.
		StandInCamera.startAll("10000001@127.0.0.1:0;name=Door,10000002@127.0.0.1:0;name=Yard");
		AppTestSupport.saveAndChoose(app, "Yard", "10000002", "admin", "admin");

		CameraListActivity cl = Robolectric.buildActivity(CameraListActivity.class).setup().get();
		cl.findViewById(R.id.menuSearch).performClick();
		// The camera list's search starts the finder with a plain startActivity. The intent is
		// taken from the application's shadow and used to build the finder here.
		Intent toFinder = shadowOf(app).getNextStartedActivity();
		assertEquals(LanfinderActivity.class.getName(), toFinder.getComponent().getClassName());
		LanfinderActivity lf = Robolectric.buildActivity(LanfinderActivity.class, toFinder).setup().get();
		waitForList(lf);
		assertEquals(2, list(lf).getAdapter().getCount());
		View r0 = row(lf, 0), r1 = row(lf, 1);
		assertEquals("Door", rowText(r0, R.id.IDC_LANFINDER_LW_NAME));
		assertEquals("10000001", rowText(r0, R.id.IDC_LANFINDER_LW_IP));
		assertEquals("Yard", rowText(r1, R.id.IDC_LANFINDER_LW_NAME));
		assertEquals("10000002", rowText(r1, R.id.IDC_LANFINDER_LW_IP));
		// The new camera starts selected; the saved one is greyed and cannot be selected.
		assertTrue(shows(selectIcon(lf, 0), R.drawable.ok_selected));
		assertTrue(shows(selectIcon(lf, 1), R.drawable.ok_disable));
		assertEquals(Color.GRAY, ((TextView) r1.findViewById(R.id.IDC_LANFINDER_LW_NAME)).getCurrentTextColor());
		assertFalse(visible(lf, R.id.cancelScan));
		assertFalse(visible(lf, R.id.scanProgressBar));

		// Taps switch the new camera between the selected and normal icons; taps on the saved
		// camera leave its disabled icon as it was.
		ListView lv = list(lf);
		lv.performItemClick(r0, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(shows(selectIcon(lf, 0), R.drawable.ok_normal));
		lv.performItemClick(r1, 1, 1);
		ShadowLooper.idleMainLooper();
		assertTrue(shows(selectIcon(lf, 1), R.drawable.ok_disable));
		// Nothing selected: the add button queues no camera.
		lf.findViewById(R.id.imageView2).performClick();
		assertNull(latestAlert());
		lv.performItemClick(r0, 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(shows(selectIcon(lf, 0), R.drawable.ok_selected));
	}

	@Test
	public void cancelStopsTheSearchAndRescanSearchesAgain() {
		StandInCamera.startAll("10000001@127.0.0.1:0;name=Door");
		final LanfinderActivity lf;
		// The stand-in finder's search waits while the stand-in cameras are held, so cancel comes
		// once the search runs and takes hold before the search ends.
		synchronized (StandInCamera.class) {
			lf = Robolectric.buildActivity(LanfinderActivity.class).setup().get();
			waitFor("the search to run", () -> lf.inSearch);
			assertTrue(visible(lf, R.id.cancelScan));
			assertFalse(visible(lf, R.id.menuRescan));
			lf.findViewById(R.id.cancelScan).performClick();
			// The lock is released only after inOnDestroy turns on, so the search cannot finish
			// before the cancel has begun and must end in the cancelled state.
			waitFor("the cancel to begin", () -> lf.inOnDestroy);
		}
		waitFor("the cancelled search", () -> visible(lf, R.id.menuRescan) && !visible(lf, R.id.cancelScan));
		assertFalse(visible(lf, R.id.scanProgressBar));
		ShadowLooper.idleMainLooper();
		// After a cancel the finder shows no list at all and stays open for a rescan.
		assertNull(list(lf).getAdapter());
		assertFalse(lf.isFinishing());

		lf.findViewById(R.id.menuRescan).performClick();
		// The progress bar shows as soon as rescan is clicked, before any result arrives.
		assertTrue(visible(lf, R.id.scanProgressBar));
		waitForList(lf);
		assertEquals(1, list(lf).getAdapter().getCount());
		assertEquals("Door", rowText(row(lf, 0), R.id.IDC_LANFINDER_LW_NAME));
	}

	@Test
	public void searchListsTheCamerasWhenThePhoneIsOnNoAccessPoint() {
		StandInCamera.startAll("10000001@127.0.0.1:0;name=Door");
		// With no BSSID the phone is on no access point, so no camera is taken as the phone's own
		// access point and the add button stays visible.
		onWifi(null);
		LanfinderActivity lf = search();
		assertEquals(1, list(lf).getAdapter().getCount());
		assertEquals("Door", rowText(row(lf, 0), R.id.IDC_LANFINDER_LW_NAME));
		assertTrue(visible(lf, R.id.imageView2));
	}

	// ------------------------------------------------------------------ adding found cameras

	@Test
	public void addFoundCamerasWithWrongPasswordThenRightAndSkip() {
		// Door needs its own password, while Yard keeps the default. Only Door ends up saved,
		// because Yard's login is cancelled below.
		StandInCamera cam = StandInCamera.startAll("10000001@127.0.0.1:0;name=Door;password=doorpw,"
				+ "10000002@127.0.0.1:0;name=Yard").get(0);
		LanfinderActivity lf = search();
		lf.findViewById(R.id.imageView2).performClick();
		AlertDialog first = loginDialog("10000001");

		// The toast is the only sign of the refusal: the dialog stays up for another try, and
		// nothing is saved yet.
		login(first, "admin", "wrong");
		waitForToast(R.string.IDS_CUSTM_AUTHENTICATIONFAILED);
		assertTrue(first.isShowing());
		assertEquals(0, CameraInfo.List.size());

		login(first, "admin", "doorpw");
		AlertDialog second = loginDialog("10000002");
		assertFalse(first.isShowing());
		// Cancelling the last queued login ends the queue and closes the finder, keeping the
		// camera already accepted.
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(lf.isFinishing());

		assertEquals(1, CameraInfo.List.size());
		CameraInfo ci = CameraInfo.List.get(0);
		assertEquals("Door", ci.m_strCameraFriendlyName);
		assertEquals("10000001", ci.m_strCameraUrl);
		assertEquals("admin", ci.m_strUserName);
		assertEquals("doorpw", ci.m_strUserPswd);
		// The saved camera carries the address the finder found it at, and it is marked local.
		assertEquals(cam.address(), ci.m_strCameraIP);
		assertTrue(ci.isLocal);
		// After a restart the camera list shows it.
		AppTestSupport.resetStatics();
		CameraInfo.ReadListFromSQL(app);
		// The password read back from the database must be the one typed, whatever form it takes
		// in storage.
		assertEquals("doorpw", CameraInfo.List.get(0).m_strUserPswd);
		CameraListActivity cl = Robolectric.buildActivity(CameraListActivity.class).setup().get();
		ListView saved = (ListView) cl.findViewById(R.id.cameraList);
		assertEquals(1, saved.getAdapter().getCount());
		View r = saved.getAdapter().getView(0, null, saved);
		assertEquals("Door", rowText(r, R.id.IDC_CAMERANAME));
		assertEquals("10000001", rowText(r, R.id.IDC_LISTITEM_SUBTEXT));
	}

	@Test
	public void liveViewOnWifiWithoutCameraSearchesAndOpensTheOneAdded() {
		final StandInCamera cam = StandInCamera.startAll("10000001@127.0.0.1:0;name=Door").get(0);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network and no saved camera make live view open the camera list, which
		// in turn opens the finder at once.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		LiveViewActivity live = Robolectric.buildActivity(LiveViewActivity.class).setup().get();
		Intent toList = shadowOf(app).getNextStartedActivity();
		assertEquals(CameraListActivity.class.getName(), toList.getComponent().getClassName());
		CameraListActivity cl = Robolectric.buildActivity(CameraListActivity.class, toList).setup().get();
		Intent toFinder = shadowOf(app).getNextStartedActivity();
		assertEquals(LanfinderActivity.class.getName(), toFinder.getComponent().getClassName());

		LanfinderActivity lf = Robolectric.buildActivity(LanfinderActivity.class, toFinder).setup().get();
		waitForList(lf);
		lf.findViewById(R.id.imageView2).performClick();
		login(loginDialog("10000001"), "admin", "admin");
		waitFor("the finder to close", lf::isFinishing);
		// This result code is what tells the camera list to go on to live view.
		assertEquals(G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW, shadowOf(lf).getResultCode());

		// Each result is delivered by hand. The list finishes on the finder's code, and live view,
		// given a cancelled list, takes up the newly added camera as index 0 and streams from it.
		shadowOf(cl).receiveResult(toFinder, G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW, null);
		assertTrue(cl.isFinishing());
		shadowOf(live).receiveResult(toList, Activity.RESULT_CANCELED, null);
		assertEquals(0, G.g_nSelectedCameraIndex);
		assertEquals("Door", ((TextView) live.findViewById(R.id.title)).getText().toString());
		// cam.frames rising above 0 shows that live view is pulling video from this camera.
		waitFor("video from the added camera", () -> cam.frames.get() > 0);
		// Stopped here because this test keeps its live view in a local variable, which tearDown
		// cannot reach.
		live.StopVideo();
	}

	// ------------------------------------------------------------------ a found camera's default password

	@Test
	public void defaultPasswordIsChangedWithItsChecksThenTheCameraIsAdded() {
		// With defaultpwd=true, a login with admin/admin leads to ChangePWDDialog instead of
		// adding the camera straight away.
		final StandInCamera cam = StandInCamera.startAll("10000003@127.0.0.1:0;name=Porch;defaultpwd=true").get(0);
		LanfinderActivity lf = search();
		lf.findViewById(R.id.imageView2).performClick();
		login(loginDialog("10000003"), "admin", "admin");
		waitFor("the password dialog", () -> ShadowDialog.getLatestDialog() instanceof ChangePWDDialog);
		final ChangePWDDialog d = (ChangePWDDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The ID_EV_EXISTINGPWD field fills with the camera's model only after a while, so the
		// test waits for it before typing.
		waitFor("the model name", () -> cam.model.equals(
				((TextView) d.findViewById(R.id.ID_EV_EXISTINGPWD)).getText().toString()));

		EditText pwd = (EditText) d.findViewById(R.id.ID_EV_NEWPWD);
		EditText confirm = (EditText) d.findViewById(R.id.ID_EV_CONFIRMPWD);
		View ok = d.findViewById(R.id.ID_LL_BTN_OK);
		// The refused tries are checked in order: both fields empty, then a mismatch, then a pair
		// that is too short. None reaches the camera, which still has admin as its default
		// password.
		ok.performClick();
		assertEquals(app.getString(R.string.IDS_CHANGEPWD_INFO_EMPTY), toast());
		pwd.setText("Porch2024");
		confirm.setText("Porch2025");
		ok.performClick();
		assertEquals(app.getString(R.string.IDS_PASSWORD_CONFIRMERROR), toast());
		pwd.setText("short");
		confirm.setText("short");
		ok.performClick();
		assertEquals(app.getString(R.string.IDS_CHANGEPWD_PWDLENGTH), toast());
		assertTrue(cam.defaultPassword);
		assertEquals("admin", cam.password);

		pwd.setText("Porch2024");
		confirm.setText("Porch2024");
		// The accepted change closes the dialog and the finder, and it saves the camera with the
		// new password rather than the one used to log in.
		ok.performClick();
		waitFor("the finder to close", lf::isFinishing);
		assertEquals("Porch2024", cam.password);
		assertFalse(cam.defaultPassword);
		assertFalse(d.isShowing());
		assertEquals(G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW, shadowOf(lf).getResultCode());
		assertEquals(1, CameraInfo.List.size());
		assertEquals("10000003", CameraInfo.List.get(0).m_strCameraUrl);
		assertEquals("admin", CameraInfo.List.get(0).m_strUserName);
		assertEquals("Porch2024", CameraInfo.List.get(0).m_strUserPswd);
	}

	@Test
	public void aRefusedPasswordChangeTakesTheProgressAwayAndAddsNothing() throws Exception {
		final StandInCamera cam = StandInCamera.startAll("10000003@127.0.0.1:0;name=Porch;defaultpwd=true").get(0);
		final LanfinderActivity lf = search();
		lf.findViewById(R.id.imageView2).performClick();
		login(loginDialog("10000003"), "admin", "admin");
		// The wait also needs the finder's progressDialog to be null, so the non-null value waited
		// for later is the one shown for the change.
		waitFor("the password dialog", () -> ShadowDialog.getLatestDialog() instanceof ChangePWDDialog
				&& lf.progressDialog == null);
		ChangePWDDialog d = (ChangePWDDialog) ShadowDialog.getLatestDialog();
		// Meanwhile the password was changed on the camera itself, so the camera refuses the change.
		cam.password = "Elsewhere1";
		((EditText) d.findViewById(R.id.ID_EV_NEWPWD)).setText("Porch2024");
		((EditText) d.findViewById(R.id.ID_EV_CONFIRMPWD)).setText("Porch2024");
		// On a device an exception that no thread catches ends the app.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Exceptions that escape worker threads are collected here instead of going to the
		// previous handler, which is put back in finally whatever happens.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			d.findViewById(R.id.ID_LL_BTN_OK).performClick();
			waitFor("the progress to go", () -> lf.progressDialog != null && !lf.progressDialog.isShowing());
			// Threads whose class name starts with the finder's class name are its inner or
			// anonymous thread classes. Joining them, each for up to 20 s, lets any late exception
			// be recorded before the empty check.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().startsWith(LanfinderActivity.class.getName()))
					t.join(20000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing the list's string form puts any exception text into the failure message.
		assertEquals("[]", crashes.toString());
		assertEquals("Elsewhere1", cam.password);
		assertEquals(0, CameraInfo.List.size());
		// The finder stays open: a refused change adds nothing and does not go on to live view.
		assertFalse(lf.isFinishing());
	}

	// ------------------------------------------------------------------ the search filter

	@Test
	public void searchListsOnlyTheBrandsCamerasWithACloudIdOrAnOldModel() {
		// Of the five cameras only Door and Old are listed. Other's brand is changed to Acme,
		// NoId's id is ABC, and Remote is started with relay=true.
		StandInCamera[] c = StandInCamera.startAll("10000001@127.0.0.1:0;name=Door,"
				+ "10000002@127.0.0.1:0;name=Other,ABC@127.0.0.1:0;name=NoId,"
				+ "10000004@127.0.0.1:0;name=Old;model=TV-IP751WC,10000005@127.0.0.1:0;name=Remote;relay=true")
				.toArray(new StandInCamera[0]);
		c[1].brand = "Acme";
		// The phone is on the Door camera's own access point.
		onWifi(c[0].mac.toLowerCase());

		LanfinderActivity lf = search();
		assertEquals(2, list(lf).getAdapter().getCount());
		View door = row(lf, 0), old = row(lf, 1);
		assertEquals("Door", rowText(door, R.id.IDC_LANFINDER_LW_NAME));
		// The camera whose MAC is the phone's access point gets no select icon, and the add button
		// is removed from the layout altogether.
		assertEquals(View.INVISIBLE, door.findViewById(R.id.IDC_IV_LANFINDER_SELECTICON).getVisibility());
		assertEquals(View.GONE, lf.findViewById(R.id.imageView2).getVisibility());
		// A model that skips the cloud id query is listed by its address.
		assertEquals("Old", rowText(old, R.id.IDC_LANFINDER_LW_NAME));
		assertEquals("127.0.0.1", rowText(old, R.id.IDC_LANFINDER_LW_IP));
		assertTrue(shows((ImageView) old.findViewById(R.id.IDC_IV_LANFINDER_SELECTICON), R.drawable.ok_selected));
		// The access point's own camera ignores taps.
		list(lf).performItemClick(door, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, row(lf, 0).findViewById(R.id.IDC_IV_LANFINDER_SELECTICON).getVisibility());
	}

	// ------------------------------------------------------------------ Wi-Fi setup of a found camera

	/** Opens Wi-Fi setup from the found camera's row icon as the finder list does. */
	WirelessSetting openWifiSetup(LanfinderActivity lf, int index) {
		row(lf, index).findViewById(R.id.IDC_IV_LANFINDER_WIRELESS_SETTING).performClick();
		// The row icon starts WirelessSetting for a result, and the intent carries the camera,
		// whose name the setup screen shows.
		Intent intent = shadowOf(lf).getNextStartedActivityForResult().intent;
		assertEquals(WirelessSetting.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WirelessSetting.class, intent).setup().get();
	}

	/** Logs in on Wi-Fi setup's first page and waits for the site survey list. */
	static ListView loginAndSurvey(final WirelessSetting ws, String user, String pswd) {
		((EditText) ws.findViewById(R.id.enterUserName)).setText(user);
		((EditText) ws.findViewById(R.id.enterPw)).setText(pswd);
		ws.findViewById(R.id.Button_OK).performClick();
		// SITELIST_BORDER may not exist until the survey page appears, so it is looked up and
		// null-checked on every poll.
		waitFor("the site survey", () -> ws.findViewById(R.id.SITELIST_BORDER) != null
				&& visible(ws, R.id.SITELIST_BORDER));
		return (ListView) ws.findViewById(R.id.WIRELESS_SETTING_SITELIST);
	}

	/**
	 * Finds the survey row by SSID rather than by index, so the order in which the camera lists
	 * networks does not matter; a missing network fails the test.
	 */
	static int position(ListView lv, String ssid) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (ssid.equals(((NCSWirelessSiteSurInfo) lv.getAdapter().getItem(i)).SSID))
				return i;
		throw new AssertionError("no network " + ssid);
	}

	static void choose(ListView lv, String ssid) {
		int i = position(lv, ssid);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** Types the key, saves, and waits for "set another camera?". */
	static AlertDialog setNetwork(final WirelessSetting ws, String key) {
		((EditText) ws.findViewById(R.id.enterKEY)).setText(key);
		ws.findViewById(R.id.saveWirelessSetting).performClick();
		final String ask = ws.getString(R.string.WIRELESS_CONFIG_SETTING_OK_ANOTHER);
		// Matching the message tells the "set another camera?" question apart from any other alert
		// recorded as the latest.
		waitFor("set another camera?", () -> latestAlert() != null && latestAlert().isShowing()
				&& ask.equals(shadowOf(latestAlert()).getMessage().toString()));
		return latestAlert();
	}

	@Test
	public void wifiSetupSetsTheChosenNetworkThenSetAnotherOrGoLive() {
		final StandInCamera cam = StandInCamera.startAll("10000001@127.0.0.1:0;name=Door").get(0);
		LanfinderActivity lf = search();
		final WirelessSetting ws = openWifiSetup(lf, 0);
		assertEquals("Door", ((TextView) ws.findViewById(R.id.edit_camera_name)).getText().toString());

		// OK with empty login fields must be refused as a failed login before the real login
		// below.
		ws.findViewById(R.id.Button_OK).performClick();
		waitForToast(R.string.IDS_CUSTM_AUTHENTICATIONFAILED);
		ListView sites = loginAndSurvey(ws, "admin", "admin");
		assertEquals("Door", ((TextView) ws.findViewById(R.id.edit_camera_name)).getText().toString());
		assertTrue(sites.getAdapter().getCount() >= 4);
		// The signal strength picks the icon in steps of 20. For example, 45 gives 45 / 20 = 2,
		// which is wifi_03, and anything of 80 or above gives index 4, which is wifi_01.
		int[] icons = { R.drawable.wifi_05, R.drawable.wifi_04, R.drawable.wifi_03, R.drawable.wifi_02, R.drawable.wifi_01 };
		for (int i = 0; i < sites.getAdapter().getCount(); i++) {
			NCSWirelessSiteSurInfo s = (NCSWirelessSiteSurInfo) sites.getAdapter().getItem(i);
			View r = sites.getAdapter().getView(i, null, sites);
			assertEquals(s.SSID, rowText(r, R.id.text1));
			assertTrue(s.SSID + " " + s.SignalStrength,
					shows((ImageView) r.findViewById(R.id.text2), icons[Math.min(4, s.SignalStrength / 20)]));
		}

		// Saving needs a network from the list; a WPA key needs 8 characters.
		ws.findViewById(R.id.saveWirelessSetting).performClick();
		assertEquals("Please choose a ap from the list", toast());
		choose(sites, "Office-WPA");
		assertEquals("Office-WPA", ((EditText) ws.findViewById(R.id.enterSSID)).getText().toString());
		((EditText) ws.findViewById(R.id.enterKEY)).setText("short");
		ws.findViewById(R.id.saveWirelessSetting).performClick();
		// The short key's message arrives only after a wait, and the camera keeps HomeNet, the
		// network it had before.
		waitFor("the key message", () -> toast() != null && toast().contains("minimum length"));
		assertEquals("HomeNet", cam.wirelessSsid);

		AlertDialog ask = setNetwork(ws, "office-key-1");
		assertEquals("Office-WPA", cam.wirelessSsid);
		assertEquals("office-key-1", cam.wirelessKey);
		assertEquals("wpa", cam.wirelessSecurity);
		// Set another: the camera is added and the finder list comes back.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("back to the finder", ws::isFinishing);
		// Set another finishes with RESULT_CANCELED, which keeps the finder open for a second
		// setup, yet the camera is already saved.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ws).getResultCode());
		assertEquals(1, CameraInfo.List.size());
		assertEquals("10000001", CameraInfo.List.get(0).m_strCameraUrl);
		assertEquals("admin", CameraInfo.List.get(0).m_strUserPswd);

		// Again, now a WEP network with a 128-bit hex key, then straight to live view.
		final WirelessSetting ws2 = openWifiSetup(lf, 0);
		ListView sites2 = loginAndSurvey(ws2, "admin", "admin");
		choose(sites2, "Garage-WEP");
		// A 26-character key on a WEP network is stored as typed, with security wep.
		ask = setNetwork(ws2, "0123456789abcdef0123456789");
		assertEquals("Garage-WEP", cam.wirelessSsid);
		assertEquals("wep", cam.wirelessSecurity);
		assertEquals("0123456789abcdef0123456789", cam.wirelessKey);
		// The negative button goes to live view: it returns the special code, with the camera
		// chosen as index 0.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("live view", ws2::isFinishing);
		assertEquals(G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW, shadowOf(ws2).getResultCode());
		assertEquals(1, CameraInfo.List.size());
		assertEquals(0, G.g_nSelectedCameraIndex);
		Intent toWifi = new Intent(app, WirelessSetting.class);
		// Handing that code to the finder makes it finish with the same code, which passes it on
		// toward live view.
		shadowOf(lf).receiveResult(toWifi, G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW, null);
		assertTrue(lf.isFinishing());
		assertEquals(G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW, shadowOf(lf).getResultCode());
	}

	/** Waits until the save waits, inside the camera's network setting, for the camera the test holds. */
	static void waitForTheSaveToWaitForTheCamera() {
		// Scans every thread's stack for a BLOCKED thread with NCSSetWireless on it, which is
		// where the save sits while the test holds the camera's lock.
		waitFor("the save to wait for the camera", () -> Thread.getAllStackTraces().entrySet().stream()
				.anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED && java.util.Arrays.stream(e.getValue())
						.anyMatch(f -> "NCSSetWireless".equals(f.getMethodName()))));
	}

	/**
	 * Opens setup for the first found camera, logs in with admin/admin, chooses the network and
	 * types the key, stopping just before the save.
	 */
	WirelessSetting wifiSetupWithKey(LanfinderActivity lf, String ssid, String key) {
		WirelessSetting ws = openWifiSetup(lf, 0);
		choose(loginAndSurvey(ws, "admin", "admin"), ssid);
		((EditText) ws.findViewById(R.id.enterKEY)).setText(key);
		return ws;
	}

	@Test
	public void wifiSetupOfASavedCameraChoosesThatCamera() {
		StandInCamera.startAll("10000001@127.0.0.1:0;name=Door");
		CameraInfo door = AppTestSupport.saveAndChoose(app, "Door", "10000001", "admin", "admin");
		// Door is saved first, at index 0, and Yard is chosen last. Going to live view after setup
		// must switch the choice back to Door rather than add the camera a second time.
		AppTestSupport.saveAndChoose(app, "Yard", "10000002", "admin", "admin");
		// The empty key is replaced by setNetwork's key before the save.
		WirelessSetting ws = wifiSetupWithKey(search(), "Office-WPA", "");
		setNetwork(ws, "office-key-1").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("live view", ws::isFinishing);
		assertEquals(2, CameraInfo.List.size());
		assertEquals(0, G.g_nSelectedCameraIndex);
		PreferenceDatabase pd = new PreferenceDatabase(app);
		// The chosen camera is also stored as a preference, keyed by the camera's private id.
		assertEquals(door.m_privateID, pd.GetPreference("selectedcamera"));
		pd.close();
	}

	@Test
	public void scanAgainWhileTheNetworkIsSet() {
		final StandInCamera cam = StandInCamera.startAll("10000001@127.0.0.1:0;name=Door").get(0);
		final WirelessSetting ws = wifiSetupWithKey(search(), "Office-WPA", "office-key-1");
		// Holding the camera's lock stalls the save inside NCSSetWireless. A rescan started
		// meanwhile must still bring the survey back, and once the lock is released the save
		// finishes and asks about another camera.
		synchronized (cam) {
			ws.findViewById(R.id.saveWirelessSetting).performClick();
			waitForTheSaveToWaitForTheCamera();
			ws.findViewById(R.id.imageButton1).performClick();
			waitFor("the new survey", () -> visible(ws, R.id.SITELIST_BORDER));
		}
		final String ask = ws.getString(R.string.WIRELESS_CONFIG_SETTING_OK_ANOTHER);
		waitFor("set another camera?", () -> latestAlert() != null && latestAlert().isShowing()
				&& ask.equals(shadowOf(latestAlert()).getMessage().toString()));
		assertEquals("Office-WPA", cam.wirelessSsid);
	}

	@Test
	public void refusedCommitEndsTheWait() {
		final StandInCamera cam = StandInCamera.startAll("10000001@127.0.0.1:0;name=Door").get(0);
		final WirelessSetting ws = wifiSetupWithKey(search(), "Office-WPA", "office-key-1");
		// The save is stalled on the camera's lock while the password changes, so the camera
		// refuses the commit once the lock is released. The progress dialog and the progress bar
		// must both go.
		synchronized (cam) {
			ws.findViewById(R.id.saveWirelessSetting).performClick();
			waitForTheSaveToWaitForTheCamera();
			cam.password = "changed-meanwhile"; // the camera then refuses the commit
		}
		waitFor("the commit message", () -> "commit setting failed".equals(toast()));
		assertFalse(ws.progressDialog.isShowing());
		assertFalse(visible(ws, R.id.saveProgressBar));
	}

	@Test
	public void wifiKeyChecks() {
		StandInCamera.startAll("10000001@127.0.0.1:0");
		WirelessSetting ws = openWifiSetup(search(), 0);
		loginAndSurvey(ws, "admin", "admin");
		EditText key = (EditText) ws.findViewById(R.id.enterKEY);
		// CheckWirelessKey is called directly with site records whose Encryption is 1, 3 or 0,
		// used here for WEP, WPA and an open network.
		NCSWirelessSiteSurInfo wep = new NCSWirelessSiteSurInfo(), wpa = new NCSWirelessSiteSurInfo(),
				open = new NCSWirelessSiteSurInfo();
		wep.Encryption = 1;
		wpa.Encryption = 3;
		open.Encryption = 0;
		String hexMsg = "This key must be a hexadecimal number";

		// WEP: 5 or 13 characters as text, 10 or 26 as hex; other lengths are refused.
		Object[][] wepCases = { { "abcd", null, "The WEP Key length must be 5, 10, 13, or 26 characters." },
				{ "ab#d!", new int[] { 0, 0 }, null }, { "0123456789", new int[] { 1, 0 }, null },
				{ "01234567xy", null, hexMsg }, { "abcdefghijklm", new int[] { 0, 1 }, null },
				{ "0123456789abcdefABCDEF0123", new int[] { 1, 1 }, null },
				{ "0123456789abcdefABCDEF012g", null, hexMsg }, { "0123456789abcdefABCDEF01234", null,
						"The WEP Key length must be 5, 10, 13, or 26 characters." } };
		// Each case gives the key, then either the expected WEPKeyFormat and WEPKeyLen pair or
		// null when the key is refused, then the message start. For example, "0123456789" is 10
		// hex digits and must give format 1 and length 0, while "abcdefghijklm" is 13 characters
		// of text and gives 0 and 1.
		for (Object[] c : wepCases) {
			// Cleared every round so that toast() is null unless this case shows a toast.
			ShadowToast.reset();
			key.setText((String) c[0]);
			NCSLANDAPWireless info = new NCSLANDAPWireless();
			boolean ok = ws.CheckWirelessKey(info, wep);
			ShadowLooper.idleMainLooper();
			// ok is compared with whether a pair is expected, and the key serves as the assertion
			// message so that a failing case names itself.
			assertEquals((String) c[0], c[1] != null, ok);
			if (ok) {
				assertEquals((String) c[0], ((int[]) c[1])[0], info.WEPKeyFormat);
				assertEquals((String) c[0], ((int[]) c[1])[1], info.WEPKeyLen);
				assertNull(toast());
			} else {
				assertTrue((String) c[0] + ": " + toast(), toast().startsWith((String) c[2]));
			}
		}

		// WPA: not blank, at least 8 characters, 64 only as hex.
		Object[][] wpaCases = { { "", " The pre-shared key cannot be blank." },
				{ "1234567", "The pre-shared key is invalid. The minimum length" }, { "12345678", null },
				{ new String(new char[63]).replace('\0', 'z'), null },
				{ new String(new char[64]).replace('\0', 'a'), null },
				{ new String(new char[64]).replace('\0', 'z'), hexMsg } };
		// For WPA, c[1] is the expected message start, or null when the key is accepted. An
		// accepted key, including one of 63 or 64 characters, is copied to WPAKey as typed.
		for (Object[] c : wpaCases) {
			ShadowToast.reset();
			key.setText((String) c[0]);
			NCSLANDAPWireless info = new NCSLANDAPWireless();
			boolean ok = ws.CheckWirelessKey(info, wpa);
			ShadowLooper.idleMainLooper();
			assertEquals((String) c[0], c[1] == null, ok);
			if (ok)
				assertEquals(c[0], info.WPAKey);
			else
				assertTrue((String) c[0] + ": " + toast(), toast().startsWith((String) c[1]));
		}

		// An open network takes no key.
		key.setText("");
		assertTrue(ws.CheckWirelessKey(new NCSLANDAPWireless(), open));
	}
}
