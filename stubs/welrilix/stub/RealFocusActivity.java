/*
 * Not a stand-in: a host fix. Robolectric's Activity.getCurrentFocus() answers only what a test
 * set with setCurrentFocus(), so a screen whose field holds the focus reports none. This falls
 * back to the focused view of the activity's window, as on a device.
 */
package welrilix.stub;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class RealFocusActivity extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Override
	@Implementation
	protected View getCurrentFocus() {
		View focus = super.getCurrentFocus();
		return focus != null ? focus : activity.getWindow().getDecorView().findFocus();
	}
}
