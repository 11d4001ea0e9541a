/*
 * Not a stand-in: a host fix. Robolectric's SystemClock.sleep only moves its fake clock forward
 * and returns at once, so the app's worker loops (video drawing, status polling, waits between
 * requests) spin instead of pausing as they do on a device. Off the main thread this sleeps for
 * real; on the main thread it keeps Robolectric's fake sleep.
 */
package welrilix.stub;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
