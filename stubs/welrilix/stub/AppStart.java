/*
 * The start: stands in for the device that would launch the app. It runs the stand-in cameras
 * of the setting (one by default), launches the manifest's launcher activity in Robolectric,
 * with the phone on Wi-Fi (as the LAN finder expects), follows each activity the app starts, prints each screen's name and visible texts, and saves a
 * PNG of each under target/start/. Run it with the README's start command.
 */
package welrilix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	static final int MAX_SCREENS = 10;

	@Test
	public void start() throws Exception {
		if (System.getProperty(StandInCamera.SETTING) == null && System.getenv("STANDIN_CAMERAS") == null)
			System.setProperty(StandInCamera.SETTING, "10000001@127.0.0.1:0");
		for (StandInCamera c : StandInCamera.startFromSetting())
			System.out.println("stand-in camera " + c.id + " at " + c.address() + " (user admin, password " + c.password + ")");

		Application app = RuntimeEnvironment.getApplication();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID("02:00:00:00:00:01");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
		intent.setClassName(app, launchers.get(0).activityInfo.name);
		File dir = new File(System.getProperty("start.dir", "target/start"));
		dir.mkdirs();
		for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			ShadowLooper.idleMainLooper();
			show(n, activity, dir);
			intent = shadowOf(app).getNextStartedActivity();
			if (intent == null) {   // a screen may move on after a while, as the splash does
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				intent = shadowOf(app).getNextStartedActivity();
			}
		}
	}

	static void show(int n, Activity activity, File dir) throws Exception {
		String name = activity.getClass().getSimpleName();
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + n + ": " + name + (activity.isFinishing() ? " (finishing)" : ""));
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		for (String t : texts)
			System.out.println("   " + t);
		// A view that has not been laid out has a size of 0, so each side is raised to 1. Without
		// that, Bitmap.createBitmap would refuse the size.
		int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d-%s.png", n, name));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + png.getPath());
	}

	static void collectTexts(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof WebView && ((WebView) v).getUrl() != null)
			texts.add("[page " + ((WebView) v).getUrl() + "]");
		else if (!(v instanceof TextView) && v.getContentDescription() != null && v.getContentDescription().length() > 0)
			texts.add("[" + v.getContentDescription() + "]");
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if ((t == null || t.length() == 0) && v instanceof EditText)
				t = ((EditText) v).getHint();
			if (t != null && t.toString().trim().length() > 0)
				texts.add(t.toString().trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
	}
}
