/*
 * Lists the saved cameras from CameraInfo.List and lets the user pick, edit or remove one,
 * depending on a mode toggled by the edit and remove toolbar buttons. Picking stores the camera's
 * private ID as the "selectedcamera" preference and closes the screen. Editing and adding open
 * CameraConnectSetting, and search opens LanfinderActivity. Any result from those screens
 * refreshes the list adapter. G.g_nSelectedCameraIndex is kept in step with removals, and pausing
 * the screen returns it to normal mode.
 */
package welrilix.trendnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import utility.collection.CameraInfoListAdapter;
import utility.misc.G;

public class CameraListActivity extends Activity implements OnClickListener {
	public static Handler m_hUpdateCameralist = null;
	/**
	 * Holds G.LAYOUT_NORMAL, G.LAYOUT_EDIT or G.LAYOUT_REMOVE and decides both what a tap on a row
	 * does and which row layout the adapter uses.
	 */
	int m_nLayoutStyle = G.LAYOUT_NORMAL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetFullScreen();
		setContentView(R.layout.activity_cameralist);

		Init();

		// 打开摄像机列表后，直接打开添加对话框 或者 直接搜索局域网
		if (null != getIntent().getBundleExtra("requestcode")) {
			int i = getIntent().getBundleExtra("requestcode").getInt(
					"requestcode");
			if (G.REQUESTCODE_CAMERALIST_ADDCAMERA == i) {
				Intent intent = new Intent();
				intent.setClass(this, CameraConnectSetting.class);
				Bundle b = new Bundle();
				b.putInt("requestcode", G.REQUESTCODE_CAMERALIST_ADDCAMERA);
				intent.putExtra("requestcode", b);
				startActivityForResult(intent, G.REQUESTCODE_CAMERALIST_ADDCAMERA);
			} else if (G.REQUESTCODE_CAMERALIST_SEARCHCAMERA == i) {
				Intent intent = new Intent();
				intent.setClass(this, LanfinderActivity.class);
				startActivityForResult(intent, G.REQUESTCODE_CAMERALIST_SEARCHCAMERA);
			}
		}
	}

	void Init() {
		View v = findViewById(R.id.btnConnect);
		v.setOnClickListener(this);
		v = findViewById(R.id.btnSelectAll);
		v.setOnClickListener(this);
		v = findViewById(R.id.btnDelete);
		v.setOnClickListener(this);

		LoadList();

		v = findViewById(R.id.menuAdd);
		v.setOnClickListener(this);
		v = findViewById(R.id.menuSearch);
		v.setOnClickListener(this);
	}

	void LoadList() {
		ListView lv = (ListView) findViewById(R.id.cameraList);
		lv.setAdapter(new CameraInfoListAdapter(this));
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				switch (m_nLayoutStyle) {
				case G.LAYOUT_NORMAL:// select
					SelectThisCamera(position);
					break;
				case G.LAYOUT_EDIT:// edit
					EditThisCamera(position);
					break;
				case G.LAYOUT_REMOVE:// delete
					RemoveThisCamera(position);
					break;
				}
			}
		});
	}

	/**
	 * The selection index is adjusted after the list shrinks. Removing a row above it shifts it
	 * down, so selected 3 with row 1 removed gives 2. Removing the selected row resets it to 0, or
	 * to -1 if that row was index 0, and in that case the stored preference is left unchanged.
	 */
	void RemoveThisCamera(int index) {
		CameraInfo.List.remove(index);
		CameraInfo.WriteListToSQL(this);

		UpdateListLayout();

		if (index < G.g_nSelectedCameraIndex)
			G.g_nSelectedCameraIndex--;
		else if (index == G.g_nSelectedCameraIndex) {
			if (index == 0)
				G.g_nSelectedCameraIndex = -1;
			else
				G.g_nSelectedCameraIndex = 0;
		}

		WriteSelectedCameraToSQL();
	}

	void EditThisCamera(int index) {
		Intent intent = new Intent();
		intent.setClass(this, CameraConnectSetting.class);
		Bundle b = new Bundle();
		b.putInt("requestcode", G.REQUESTCODE_CAMERALIST_EDITCAMERA);
		b.putInt("selectedcamera", index);
		intent.putExtra("requestcode", b);
		startActivityForResult(intent, G.REQUESTCODE_CAMERALIST_EDITCAMERA);

		// Returns to normal mode right after launching the editor, so the list is not in edit mode
		// when it comes back.
		SetLayoutStyle(G.LAYOUT_NORMAL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every child result, cancelled or not, so the adapter is always refreshed to
		// show added, edited or removed cameras.
		ListView lv = (ListView) findViewById(R.id.cameraList);
		CameraInfoListAdapter cila = (CameraInfoListAdapter) lv.getAdapter();
		cila.notifyDataSetChanged();

		if (G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW == resultCode) {
			finish();
		}
	}

	/**
	 * ResetIcon runs first and puts both toolbar icons in their inactive state, so callers that
	 * enter edit or remove mode must set the active icon after this call.
	 */
	void SetLayoutStyle(int nStyle) {
		ResetIcon();
		m_nLayoutStyle = nStyle;
		UpdateListLayout();
	}

	void UpdateListLayout() {
		ListView lv = (ListView) findViewById(R.id.cameraList);
		CameraInfoListAdapter cila = (CameraInfoListAdapter) lv.getAdapter();
		switch (m_nLayoutStyle) {
		case G.LAYOUT_NORMAL:
			cila.SetListlayoutStyle_Normal();
			break;
		case G.LAYOUT_EDIT:
			cila.SetListlayoutStyle_Edit();
			break;
		case G.LAYOUT_REMOVE:
			cila.SetListlayoutStyle_Delete();
			break;
		default:
			break;
		}

		cila.notifyDataSetChanged();
	}

	private void SelectThisCamera(int nSelectedCamera) {
		G.g_nSelectedCameraIndex = nSelectedCamera;
		WriteSelectedCameraToSQL();

		finish();
	}

	/**
	 * Does nothing while no camera is selected. A camera without a private ID gets one generated
	 * before it is saved, and the preference database is closed after the single write.
	 */
	private void WriteSelectedCameraToSQL() {
		if (-1 == G.g_nSelectedCameraIndex)
			return;
		
		if (0 == CameraInfo.List.get(G.g_nSelectedCameraIndex).m_privateID.length())
				CameraInfo.List.get(G.g_nSelectedCameraIndex).GenerateID();
		
		PreferenceDatabase pd = new PreferenceDatabase(this);
		pd.SetPreference("selectedcamera", CameraInfo.List.get(G.g_nSelectedCameraIndex).m_privateID);
		pd.close();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}

		return false;
	}

	private void SetFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window window = getWindow();
		window.setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
	}

	void ResetIcon() {
		ImageView iv = (ImageView) findViewById(R.id.btnSelectAll);
		iv.setImageResource(R.drawable.edit);

		iv = (ImageView) findViewById(R.id.btnDelete);
		iv.setImageResource(R.drawable.remove);
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.btnConnect:
			OpenAbout();

			SetLayoutStyle(G.LAYOUT_NORMAL);
			break;
		case R.id.btnSelectAll://edit
			// Pressing the button of the current mode goes back to normal mode; otherwise it
			// switches to that mode and shows its active icon.
			if (m_nLayoutStyle != G.LAYOUT_EDIT) {
				SetLayoutStyle(G.LAYOUT_EDIT);
				ImageView iv = (ImageView) findViewById(R.id.btnSelectAll);
				iv.setImageResource(R.drawable.edit_a);
			} else {
				SetLayoutStyle(G.LAYOUT_NORMAL);
				ImageView iv = (ImageView) findViewById(R.id.btnSelectAll);
				iv.setImageResource(R.drawable.edit);
			}
			break;
		case R.id.btnDelete://remove
			if (m_nLayoutStyle != G.LAYOUT_REMOVE) {
				SetLayoutStyle(G.LAYOUT_REMOVE);
				ImageView iv = (ImageView) findViewById(R.id.btnDelete);
				iv.setImageResource(R.drawable.remove_a);
			} else {
				SetLayoutStyle(G.LAYOUT_NORMAL);
				ImageView iv = (ImageView) findViewById(R.id.btnDelete);
				iv.setImageResource(R.drawable.remove);
			}
			break;
		case R.id.menuAdd:
			intent = new Intent();
			intent.setClass(this, CameraConnectSetting.class);

			Bundle b = new Bundle();
			b.putInt("requestcode", G.REQUESTCODE_CAMERALIST_ADDCAMERA);//1 is add , 2 is edit
			intent.putExtra("requestcode", b);

			startActivityForResult(intent, G.REQUESTCODE_CAMERALIST_ADDCAMERA);
			break;
		case R.id.menuSearch:
			intent = new Intent();
			intent.setClass(this, LanfinderActivity.class);
			startActivityForResult(intent, G.REQUESTCODE_CAMERALIST_SEARCHCAMERA);// 3 is lanfinder
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// Pausing the screen always drops edit or remove mode and restores both icons.
		SetLayoutStyle(G.LAYOUT_NORMAL);
		super.onPause();
	}

	void OpenAbout() {
		Intent intent = new Intent();
		intent.setClass(this, AboutActivity.class);
		startActivity(intent);
	}
}
