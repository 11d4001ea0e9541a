/*
 * Not a stand-in: a host fix. Robolectric's default ShadowTabHost/ShadowTabSpec replace
 * TabHost.addTab, setCurrentTab and TabSpec.setIndicator/setContent with a fake that adds the tab
 * indicators to the TabHost itself instead of its TabWidget and never shows or hides the tab
 * contents, so TabWidget.getChildAt(0) is null (CameraConfiguration reads it) and a tab's content
 * never becomes visible. These two empty shadows take the place of the defaults, so Android's own
 * TabHost and TabSpec code runs (Robolectric calls through to the real code by default).
 */
package welrilix.stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
