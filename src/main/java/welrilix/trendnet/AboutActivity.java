package welrilix.trendnet;

import android.app.Activity;
import android.os.Bundle;

/** The About screen opened from the camera list. */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutview);
	}
}
