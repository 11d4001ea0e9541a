/*
 * Shows the terms-of-use page from bundled assets in a full-screen WebView, with OK and Cancel
 * buttons, and uses the French page when the device language is French. OK opens LiveViewActivity,
 * records acceptance through CameraListDatabase.InsertFirstUse and closes the screen. Cancel
 * closes without recording anything, while Back records acceptance and closes. Touch events only
 * swap the button images between normal and pressed drawables; clicks carry the actions.
 */
package welrilix.trendnet;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;

public class APCC extends Activity implements OnClickListener,
		OnTouchListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which is why it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = getWindow();
		window.setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.apccview);

		Configuration conf = getResources().getConfiguration();
		// The language code is cut to two letters and lowercased before the comparison; any value
		// other than "fr" falls back to the default page.
		String currentLanguage = conf.locale.getLanguage().substring(0, 2)
				.toLowerCase();

		WebView webView = (WebView) findViewById(R.id.my_webview);
		if (currentLanguage.compareTo("fr") == 0)
			webView.loadUrl("file:///android_asset/fr_TRENDnetCloud_TermofUse.html");
		else
			webView.loadUrl("file:///android_asset/TRENDnetCloud_TermofUse.html");

		// Both buttons share one click listener and one touch listener, and the handlers tell them
		// apart by view id.
		findViewById(R.id.ID_LL_BTN_OK).setOnClickListener(this);
		findViewById(R.id.ID_LL_BTN_OK).setOnTouchListener(this);
		findViewById(R.id.ID_LL_BTN_CANCEL).setOnClickListener(this);
		findViewById(R.id.ID_LL_BTN_CANCEL).setOnTouchListener(this);
	}

	public void SetAccept() {
		CameraListDatabase db = new CameraListDatabase(this);
		db.InsertFirstUse();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			// Back counts as acceptance: the first-use record is written before the screen closes,
			// as with OK.
			SetAccept();
			finish();
			return true;
		}

		return super.onKeyDown(keycode, e);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ID_LL_BTN_CANCEL:
			finish();
			break;
		case R.id.ID_LL_BTN_OK:
			Intent apo = new Intent();
			apo.setClass(this, LiveViewActivity.class);
			startActivity(apo);
			SetAccept();
			finish();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			switch (v.getId()) {
			case R.id.ID_LL_BTN_CANCEL:
				((ImageView) findViewById(R.id.IDC_CCIV_CANCEL))
						.setImageResource(R.drawable.cancel);
				break;
			case R.id.ID_LL_BTN_OK:
				((ImageView) findViewById(R.id.IDC_CCIV_OK))
						.setImageResource(R.drawable.ok);
				break;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.ID_LL_BTN_CANCEL:
				((ImageView) findViewById(R.id.IDC_CCIV_CANCEL))
						.setImageResource(R.drawable.cancelh);
				break;
			case R.id.ID_LL_BTN_OK:
				((ImageView) findViewById(R.id.IDC_CCIV_OK))
						.setImageResource(R.drawable.okh);
				break;
			}
			break;
		default:
			break;
		}
		// Returning false leaves the touch unconsumed, so the view's own click handling still runs
		// and onClick is called on release.
		return false;
	}

}
