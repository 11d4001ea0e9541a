package utility.ctrl;

import android.content.Intent;

/**
 * The in-app purchase controller that LiveViewActivity hands purchase results to. Nothing in this
 * version creates it or starts a purchase, so a result it is handed is not a paid one.
 */
public class BillingCtrl {
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
