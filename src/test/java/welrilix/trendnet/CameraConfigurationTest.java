package welrilix.trendnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import utility.misc.G;
import welrilix.stub.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraConfigurationTest {
	@Before
	public void setUp() {
		AppTestSupport.resetStatics();
	}

	@After
	public void tearDown() {
		StandInCamera.stopAll();
	}

	static void idleFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	@Test
	public void explore() throws Exception {
		StandInCamera cam = StandInCamera.startAll("10000001@127.0.0.1:0").get(0);
		Application app = RuntimeEnvironment.getApplication();
		CameraInfo ci = AppTestSupport.saveAndChoose(app, "Cam", "10000001", "admin", "admin");
		ci.m_nHRP = 1;
		ci.m_strCameraIP = cam.address();
		ci.m_strProtocol = "http";
		ci.m_strStreamInfo = cam.httpGet("/users/stream_info.cgi");
		ci.GoRetrieveDeviceCommonInfo(false);
		CameraConfiguration cc = Robolectric.buildActivity(CameraConfiguration.class).setup().get();
		idleFor(3000);
		Spinner bps = cc.findViewById(R.id.bps_spin);
		Spinner mode = cc.findViewById(R.id.encodemethod_spin);
		Spinner fps = cc.findViewById(R.id.fps_spin);
		Spinner res = cc.findViewById(R.id.resolution_spin);
		System.out.println("profile " + ((Spinner) cc.findViewById(R.id.profile_spin)).getSelectedItem() + " res " + res.getSelectedItem()
				+ " fps " + fps.getSelectedItem() + " mode " + mode.getSelectedItem() + " bps " + bps.getSelectedItem() + " hasChange " + cc.hasChange);
	}
}
