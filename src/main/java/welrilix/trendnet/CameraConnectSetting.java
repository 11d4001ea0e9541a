/*
 * Lets the user add a camera or edit an existing one in a full-screen form with a friendly name, a
 * camera ID or URL, a login name, a password and a thumbnail. The "requestcode" bundle on the
 * launching intent chooses the mode; in edit mode it also carries the list index, and the form is
 * prefilled from CameraInfo.List. Saving validates the fields, then appends a new CameraInfo or
 * overwrites the chosen entry, writes the whole list to the database and returns RESULT_OK. The
 * thumbnail comes from an image picker with crop extras and is stored as an app-private file whose
 * name is kept in strIconpath.
 */
package welrilix.trendnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import utility.misc.G;
import utility.misc.Misc;
import utility.text.Md5Encoder;
import utility.text.UrlFormatchecker;

public class CameraConnectSetting extends Activity implements OnClickListener {
	/**
	 * Mode and list index from the launching intent; both stay -1 until RetrieveRequestCode runs
	 * in onCreate.
	 */
	int m_nActivityRequestCode = -1;
	int m_nCameraIndex = -1;
	ImageView m_ibPicPic;
	String strFriendlyName;
	String strCameraIP;
	String strLoginName;
	String strLoginPswd;
	/**
	 * Private file name of the thumbnail. In add mode it is null until a picture is picked;
	 * otherwise it is the edited entry's path or the most recently picked file.
	 */
	String strIconpath;
	/**
	 * Set once a save passes validation, so a second tap on save before the activity finishes
	 * cannot add the camera twice.
	 */
	boolean added = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetFullScreen();
		setContentView(R.layout.activity_editcamera);

		// The intent must carry a "requestcode" bundle extra. In add mode that bundle has no
		// "selectedcamera" key, so Bundle.getInt leaves the index at 0.
		RetrieveRequestCode(getIntent().getBundleExtra("requestcode"));
		Init();
	}

	private void RetrieveRequestCode(Bundle b) {
		m_nActivityRequestCode = b.getInt("requestcode");
		m_nCameraIndex = b.getInt("selectedcamera");
	}

	void Init() {
		m_ibPicPic = (ImageView) findViewById(R.id.selectThumbnail);
		// Both modes hide the wireless-settings block and the table layout. Add mode also hides
		// the camera-info title, and edit mode instead hides the add title and prefills the
		// fields.
		if (m_nActivityRequestCode == G.REQUESTCODE_CAMERALIST_ADDCAMERA) {
			View w = findViewById(R.id.saveWirelessSetting);
			w.setVisibility(View.GONE);
			findViewById(R.id.CameraInfoTitle).setVisibility(View.GONE);
			findViewById(R.id.textViewTableLayout).setVisibility(View.GONE);
			findViewById(R.id.saveCameraInfo).setOnClickListener(this);

		} else {
			View w = findViewById(R.id.saveWirelessSetting);
			w.setVisibility(View.GONE);
			findViewById(R.id.addCameraTitle).setVisibility(View.GONE);
			findViewById(R.id.textViewTableLayout).setVisibility(View.GONE);
			findViewById(R.id.saveCameraInfo).setOnClickListener(this);

			strFriendlyName = CameraInfo.List.get(m_nCameraIndex).m_strCameraFriendlyName;
			strCameraIP = CameraInfo.List.get(m_nCameraIndex).m_strCameraUrl;
			strLoginName = CameraInfo.List.get(m_nCameraIndex).m_strUserName;
			strLoginPswd = CameraInfo.List.get(m_nCameraIndex).m_strUserPswd;
			strIconpath = CameraInfo.List.get(m_nCameraIndex).m_strCameraIconFilepath;
			EditText ev = (EditText) findViewById(R.id.edit_camera_name);
			ev.setText(strFriendlyName);

			EditText ev1 = (EditText) findViewById(R.id.edit_camera_ip);
			ev1.setText(strCameraIP);
			EditText ev2 = (EditText) findViewById(R.id.enterUserName);
			ev2.setText(strLoginName);
			EditText ev3 = (EditText) findViewById(R.id.enterPw);
			ev3.setText(strLoginPswd);

			// The thumbnail is read by name from app-private storage; a missing or undecodable
			// file falls back to the default select-image icon.
			try {
				FileInputStream fis = openFileInput(strIconpath);
				Bitmap bm = BitmapFactory.decodeFileDescriptor(fis.getFD());
				fis.close();
				if (null != bm)
					m_ibPicPic.setImageBitmap(bm);
				else
					m_ibPicPic.setImageResource(R.drawable.icon_selectcamimg);

			} catch (Throwable e) {
				Misc.log(5, e.toString());
				m_ibPicPic.setImageResource(R.drawable.icon_selectcamimg);
			}
		}
		m_ibPicPic.setOnClickListener(this);
		findViewById(R.id.menuBack).setOnClickListener(this);
		findViewById(R.id.ID_TV_FIND_ID).setOnClickListener(this);
	}

	private void SetFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = getWindow();
		window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
	}

	private void onOK() {
		if (added)
			return;

		if (!InspectValidation())
			return;

		added = true;
		UpdateToCameralist();

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Checks the fields in order and stops at the first failure, showing a long Toast. The name
	 * must be non-empty after trimming and free of forbidden characters. The ID/URL field must be
	 * non-empty after trimming, then pass UrlFormatchecker.Test and IDChecker on the untrimmed
	 * text. If a view is missing, its checks are skipped and only a log line is written.
	 */
	boolean InspectValidation() {
		TextView et = (TextView) findViewById(R.id.edit_camera_name);

		if (null != et) {
			// 友好名称不能为空
			if ("".equals(et.getText().toString().trim())) {
				String strError = getString(R.string.IDS_FRIENDLYNAMEMAYNOTBEEMPTY);

				Toast.makeText(this, strError, Toast.LENGTH_LONG).show();

				return false;
			}

			// 友好名称不能包含非法字符
			if (!CheckFriendNameOK(et.getText().toString().trim())) {
				String strError = getString(R.string.IDS_FRIENDLYNAMEMAYNOTBEEMPTY);

				Toast.makeText(this, strError, Toast.LENGTH_LONG).show();

				return false;
			}
		} else {
			Misc.log(5, "failed to get EditText 'R.id.ID_EV_FRIENDLYNAME'");
		}

		et = (EditText) findViewById(R.id.edit_camera_ip);
		if (null != et) {
			if ("".equals(et.getText().toString().trim())) {
				String strError = getString(R.string.IDS_CAMERAURLMAYNOTBEEMPTY);

				Toast.makeText(this, strError, Toast.LENGTH_LONG).show();

				return false;
			}

			// Url格式错误
			if (!UrlFormatchecker.Test(et.getText().toString())) {
				String strError = getString(R.string.IDS_ILLEGALCAMERAURL);

				Toast.makeText(this, strError, Toast.LENGTH_LONG).show();

				return false;
			}

			// 摄像机ID错误
			if (!IDChecker(et.getText().toString())) {
				String strError = getString(R.string.IDS_ILLEGALCAMERALENGTH);

				Toast.makeText(this, strError, Toast.LENGTH_LONG).show();

				return false;
			}
		} else {
			Misc.log(5, "failed to get EditText 'R.id.ID_EV_IP'");
		}

		return true;
	}

	/**
	 * Traced cases: "12345678" passes (eight digits), and "12345678.rd" passes (length 11,
	 * contains ".rd", first eight are digits). "1234567a" and "12345678.xx" fail, and so does any
	 * length up to 11 other than 8 or 11, such as 10. Anything longer than 11 characters returns
	 * true with no further checks.
	 */
	boolean IDChecker(String id) {
		boolean bOK = true;

		if (id.length() == 8 || id.length() == 11) {
			if (id.length() == 11) {
				if (id.contains(".rd") || id.contains(".qa")) {
					// Comparing one-character substrings against "0" and "9" accepts only the
					// ASCII digits 0 to 9.
					for (int i = 0; i < 8; i++) {
						if (id.substring(i, i + 1).compareTo("0") < 0
								|| id.substring(i, i + 1).compareTo("9") > 0) {
							bOK = false;
							break;
						}
					}
				} else
					bOK = false;
			} else if (id.length() == 8) {
				for (int i = 0; i < 8; i++) {
					if (id.substring(i, i + 1).compareTo("0") < 0 || id.substring(i, i + 1).compareTo("9") > 0) {
						bOK = false;
						break;
					}
				}

			}

		} else if (id.length() <= 11) {
			bOK = false;
		}

		return bOK;
	}

	private boolean CheckFriendNameOK(String name) {
		boolean b = true;

		// Rejects a space and the characters \ / : * ? " < > | and allows every other character.
		if (name.contains(" ")
				|| name.contains("\\")
				|| name.contains("/")
				|| name.contains(":")
				|| name.contains("*")
				|| name.contains("?")
				|| name.contains("\"")
				|| name.contains("<")
				|| name.contains(">")
				|| name.contains("|"))
			b = false;

		return b;
	}

	/**
	 * Both branches store the untrimmed text of the four fields and the current strIconpath. The
	 * add branch appends a new entry at the end of the list, and the edit branch changes the entry
	 * at m_nCameraIndex in place. Each branch then rewrites the full list to the database, and any
	 * other request code changes nothing.
	 */
	void UpdateToCameralist() {
		switch (m_nActivityRequestCode) {
		case G.REQUESTCODE_CAMERALIST_ADDCAMERA://add new one
			CameraInfo ci = new CameraInfo();
			ci.m_strCameraFriendlyName = ((EditText) findViewById(R.id.edit_camera_name))
					.getText().toString();
			ci.m_strCameraUrl = ((EditText) findViewById(R.id.edit_camera_ip))
					.getText().toString();
			ci.m_strUserName = ((EditText) findViewById(R.id.enterUserName))
					.getText().toString();
			ci.m_strUserPswd = ((EditText) findViewById(R.id.enterPw))
					.getText().toString();
			ci.m_strCameraIconFilepath = strIconpath;

			CameraInfo.List.add(ci);
			CameraInfo.WriteListToSQL(this);
			break;
		case G.REQUESTCODE_CAMERALIST_EDITCAMERA:// edit existing one
			ci = CameraInfo.List.get(m_nCameraIndex);
			ci.m_strCameraFriendlyName = ((EditText) findViewById(R.id.edit_camera_name))
					.getText().toString();
			ci.m_strCameraUrl = ((EditText) findViewById(R.id.edit_camera_ip))
					.getText().toString();
			ci.m_strUserName = ((EditText) findViewById(R.id.enterUserName))
					.getText().toString();
			ci.m_strUserPswd = ((EditText) findViewById(R.id.enterPw))
					.getText().toString();
			ci.m_strCameraIconFilepath = strIconpath;
			CameraInfo.WriteListToSQL(this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.menuBack:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.saveCameraInfo:
			onOK();
			break;
		case R.id.selectThumbnail:
			PickPicture();
			break;
		// Shows the findid layout in a dialog whose OK button only dismisses it.
		case R.id.ID_TV_FIND_ID://find camera id
			LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			new AlertDialog.Builder(this)
				.setView(factory.inflate(R.layout.findid, null))
				.setPositiveButton("OK", null)
				.show();
			break;
		default:
			break;
		}
	}

	private void PickPicture() {
		// Asks an image picker to crop to 96 by 96 and return the bitmap itself in the result
		// extras under "data", which onDonePickPicture reads.
		Intent i = new Intent("android.intent.action.GET_CONTENT", null);
		i.setType("image/*");
		i.putExtra("crop", "true");
		i.putExtra("outputX", 96);
		i.putExtra("outputY", 96);
		i.putExtra("return-data", true);
		startActivityForResult(i, G.REQUESTCODE_PICKPICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case G.REQUESTCODE_PICKPICTURE:
				onDonePickPicture(data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onDonePickPicture(Intent ImageData) {
		// A missing intent, extras bundle or bitmap ends the method silently, leaving the previous
		// thumbnail and strIconpath unchanged.
		if (null == ImageData)
			return;

		Bundle b = ImageData.getExtras();
		if (null == b)
			return;

		Bitmap bm = (Bitmap) b.getParcelable("data");
		if (null == bm)
			return;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");// 日期格式化
		Date dt = new Date();

		try {
			// The name is the fourteen-digit timestamp followed by a random number from 0 to 99999
			// without padding, for example the timestamp then 4207. That string is MD5-encoded and
			// wrapped as "thumbnails_<hash>.jpg", so two picks in the same second are unlikely to
			// share a name.
			String aid = simpleDateFormat.format(dt);
			int i = (int) (Math.random() * 100000);// 100000个数字的随机数字
			aid += String.format("%d", i);
			aid = "thumbnails_" + Md5Encoder.Encode(aid) + ".jpg";
			strIconpath = aid;

			FileOutputStream out = openFileOutput(aid, MODE_PRIVATE);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			m_ibPicPic.setImageBitmap(bm);

			Misc.log(1, "thumbnail at " + aid);
		} catch (Throwable e) {
			Misc.log(5, "%s(%d) Exception(%s)", e.getStackTrace()[2].getFileName(),
					e.getStackTrace()[2].getLineNumber(), e.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		// Back cancels without saving; other keys are reported as unhandled without calling the
		// superclass.
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}

		return false;
	}
}
