package utility.ctrl;

import android.content.Context;

/** The busy indicator shown while a camera request runs: a spinner the user cannot cancel, with an optional message. */
public class ProgressDialog extends android.app.ProgressDialog {
	public ProgressDialog(Context context) {
		super(context);
		setProgressStyle(STYLE_SPINNER);
		setCancelable(false);
	}

	public ProgressDialog(Context context, String message) {
		this(context);
		setMessage(message);
	}
}
