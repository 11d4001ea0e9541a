package welrilix.trendnet;

import static org.junit.Assert.fail;

import android.content.Context;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import utility.misc.G;

/** What the tests share: clearing the static state an earlier test left, and saving a camera. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** Robolectric gives each test a fresh database but keeps the app's statics: clear them. */
	public static void resetStatics() {
		CameraInfo.List = null;
		G.g_nSelectedCameraIndex = -1;
		G.g_nProfileID = 2;
		G.notificationURL = null;
		G.sipServer = null;
		G.g_lFinderHandle = 0;
		G.bJNIRunning = false;
		G.g_bChangeProfile = false;
		G.g_bStatusChange = false;
		G.g_bSpeaker = false;
		G.g_bMic = false;
		com.weldevo.dv12.MsgData.msgHandle = null;
		com.weldevo.dv12.MsgData.configHandler = null;
		com.weldevo.dv12.MsgData.ptHandle = null;
	}

	/**
	 * Saves a camera the way the add form does, loads the list as the start does, and makes the
	 * camera the chosen one the way the camera list does. Returns the saved camera.
	 */
	public static CameraInfo saveAndChoose(Context ctx, String name, String id, String user, String pswd) {
		if (CameraInfo.List == null)
			CameraInfo.ReadListFromSQL(ctx);
		CameraInfo ci = new CameraInfo();
		ci.m_strCameraFriendlyName = name;
		ci.m_strCameraUrl = id;
		ci.m_strUserName = user;
		ci.m_strUserPswd = pswd;
		CameraInfo.List.add(ci);
		CameraInfo.WriteListToSQL(ctx);
		G.g_nSelectedCameraIndex = CameraInfo.List.size() - 1;
		PreferenceDatabase pd = new PreferenceDatabase(ctx);
		pd.SetPreference("selectedcamera", ci.m_privateID);
		pd.close();
		return ci;
	}

	/** Waits up to 20 s for a condition that worker threads bring about, running the main looper. */
	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
