/*
 * Modal dialog that gathers a user name, an optional MAC, and the existing, new and confirm
 * passwords, then checks them locally. It reports to the owner's Handler with empty messages: the
 * constructor's type code when every check passes, and 3 on Cancel or Back. OK does not dismiss
 * the dialog, so the caller can still read the fields through GetID, GetMAC, GetOldPWD and
 * GetNewPWD after the type message. In type 5, show fills the existing-password field with the
 * model name from NCSGetCameraInfoL for idx; otherwise it uses the selected camera's friendly
 * name.
 */
package com.weldevo.dv12;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevo.SDK.NCSLANDAPCamInfo;

import welrilix.trendnet.CameraInfo;
import welrilix.trendnet.R;

import utility.misc.G;
import utility.misc.Misc;

public class ChangePWDDialog extends Dialog  implements View.OnClickListener  {

	private int m_nType;
	private Context m_context;
	private Handler mHandler;
	/**
	 * While true, show hides the new user-name row and OK requires a valid MAC; DontCheckMAC
	 * clears it and hides the MAC row.
	 */
	boolean m_bMAC = true;
	/**
	 * Camera index passed to NCSGetCameraInfoL in type 5; it must be set before show is called.
	 */
	public int idx;
	
	public ChangePWDDialog(Context context,final  Handler handler, int type) {
		super(context);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mHandler = handler;
		m_context = context;
		m_nType = type;
		setContentView(R.layout.changepassword);
		
		setTitle(m_context.getString(R.string.changepwd_title));
		
		LinearLayout ll= (LinearLayout)findViewById(R.id.ID_LL_BTN_OK);
		ll.setOnClickListener(this);
	
		LinearLayout ll2= (LinearLayout)findViewById(R.id.ID_LL_BTN_CANCEL);
		ll2.setOnClickListener(this);
		
		// Because touching outside and the default cancel are both disabled, the dialog is left
		// only through its two buttons or the Back handling in onKeyDown.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}
	
	@Override
	public void show()
	{
		super.show();
		
		final TextView et = (TextView)findViewById(R.id.ID_EV_EXISTINGPWD);
		// Type 5 queries the camera through the finder instead of using the saved camera list.
		if ( m_nType == 5 )
		{
			// The native query runs on a new thread, and the result is posted back with
			// runOnUiThread because the view may only be touched on the UI thread; m_context must
			// be an Activity, or the cast fails.
			new Thread() {
			@Override
			public void run() {
			
				final NCSLANDAPCamInfo camparam = new NCSLANDAPCamInfo();
				G.g_finder.NCSGetCameraInfoL( G.g_lFinderHandle, idx, camparam );
				((Activity)m_context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						et.setText(camparam.ModelName);
					}
				});
			}
			}.start();
		}
		else
		{
			// Uses G.g_nSelectedCameraIndex as a position in CameraInfo.List.
			et.setText(CameraInfo.List.get(G.g_nSelectedCameraIndex).m_strCameraFriendlyName);
		}
		
		if ( m_bMAC ) {
			LinearLayout lll = (LinearLayout)findViewById(R.id.ID_NEW_USERNAME);
			lll.setVisibility(View.GONE);
		}
	}
	
	public boolean IsCheckingMac() { return m_bMAC; }
	
	public void DontCheckMAC() {
		m_bMAC = false;
		findViewById(R.id.LL_MAC_LAYOUT).setVisibility(View.GONE);
	}
	
	/**
	 * Reads ID_EV_NAME twice, once for the log and once for the return value.
	 */
	public String GetID() 
	{
		String tmp = ((TextView)findViewById(R.id.ID_EV_NAME)).getText().toString();
		Misc.log(1, "change pwd username  is %s", tmp);
		return ((TextView)findViewById(R.id.ID_EV_NAME)).getText().toString();
	}
	public String GetMAC() { return ((TextView)findViewById(R.id.ID_EV_MAC)).getText().toString(); }
	public String GetOldPWD() { return ((TextView)findViewById(R.id.ID_EV_EXISTINGPWD)).getText().toString(); }
	public String GetNewPWD() 
	{ 
		return ((TextView)findViewById(R.id.ID_EV_NEWPWD)).getText().toString(); 
	}

	/**
	 * Accepts 8 to 16 characters inclusive: 7 fails and 16 passes.
	 */
	boolean PWDLength(String s) {
		return ((s.length()>=8) && (s.length()<=16));
	}
	
	/**
	 * Allowed characters are the digits, the range from greater-than through '?', '@' and 'A' to
	 * 'Z' (62 to 90), lowercase a to z, and the symbols ! @ # $ %. For example, "abc?1" passes,
	 * while "abc_1" fails because underscore is 95. An empty string passes, but onClick rejects
	 * empty input first.
	 */
	boolean PWDValidation(String s) {
		boolean bValidPass= true;
		char tch;
		for (int i = 0; i < s.length(); i++)
		{
			tch= s.charAt(i);
			if ( !( (tch > 47 && tch < 58) ||
				 (tch > '=' && tch < 91)||
				 (tch > '`' && tch < 123)||
				 (tch == '!') || (tch == '@') || (tch == '#') || (tch == '$') || (tch == '%') )
			   ) {
				bValidPass = false;
				break;
			}
		}
		return bValidPass;
	}
	public void MakeToast(String str)
	{
		Toast toast=Toast.makeText(getContext(), str, Toast.LENGTH_LONG);
		toast.show();
	}
	/**
	 * Needs exactly 12 hex digits with no separators; "00A0FF12bc3d" passes, and
	 * "00:A0:FF:12:BC:3D" fails on its length of 17.
	 */
	boolean MACValidation(String s) {
		char tch;
		boolean bValidMAC = false;

		if ( !(s.length()==12) )
			return bValidMAC;
		for (int i = 0; i < s.length(); i++)
		{
			tch= s.charAt(i);
			if ( !( (tch > 47 && tch < 58) ||
				 (tch > '@' && tch < 71) ||
				 (tch > '`' && tch < 103)
				 ) ) {
				bValidMAC= false;
				break;
			}
			// Set after each accepted character, so the result is true only when all 12 characters
			// pass without a break.
			bValidMAC = true;
		}
		return bValidMAC;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:	
			dismiss();
			mHandler.sendEmptyMessage(3);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// The OK checks run in a fixed order, and the first failure shows its toast and stops:
		// empty new or confirm password, empty MAC, bad MAC, mismatch, bad characters, length,
		// then equality with the existing field. In type 5 that field may hold the model name that
		// show put there.
		switch (v.getId()) {
		case R.id.ID_LL_BTN_OK:
		{
			TextView tv =(TextView)findViewById(R.id.ID_EV_NAME);
			String szID = tv.getText().toString();
			String szMAC= "";
			String szExistPWD, szPasswd, szConfirmPasswd;
			if ( m_bMAC ) {
				TextView tv1 =(TextView)findViewById(R.id.ID_EV_MAC);
				szMAC = tv1.getText().toString();
			}
			TextView tv2 =(TextView)findViewById(R.id.ID_EV_EXISTINGPWD);
			szExistPWD = tv2.getText().toString();

			TextView tv3 =(TextView)findViewById(R.id.ID_EV_NEWPWD);
			szPasswd = tv3.getText().toString();

			TextView tv4 =(TextView)findViewById(R.id.ID_EV_CONFIRMPWD);
			szConfirmPasswd = tv4.getText().toString();

			if (szPasswd.length() == 0 || szConfirmPasswd.length() == 0) {
				Toast.makeText(getContext(),R.string.IDS_CHANGEPWD_INFO_EMPTY, Toast.LENGTH_LONG).show();
			} else if (m_bMAC && szMAC.length() == 0) {
				Toast.makeText(getContext(),R.string.IDS_CHANGEPWD_INFO_EMPTY, Toast.LENGTH_LONG).show();
			} else if (m_bMAC && !MACValidation(szMAC)) {
				Toast.makeText(getContext(),R.string.IDS_CHANGEPWD_INVALIDMAC, Toast.LENGTH_LONG).show();
			} else if (szPasswd.compareTo(szConfirmPasswd) != 0) {
				Toast.makeText(getContext(),R.string.IDS_PASSWORD_CONFIRMERROR, Toast.LENGTH_LONG).show();
			} else if (!PWDValidation(szPasswd)) {
				Toast.makeText(getContext(),R.string.IDS_CHANGEPWD_INVALIDPWD, Toast.LENGTH_LONG).show();
			} else if (!PWDLength(szPasswd)) {
				Toast.makeText(getContext(),R.string.IDS_CHANGEPWD_PWDLENGTH, Toast.LENGTH_LONG).show();
			} else if (szExistPWD.equals(szPasswd)) {
				Toast.makeText(getContext(),R.string.IDS_CHANGEPWD_SAMEPWD, Toast.LENGTH_LONG).show();
			} else {
				mHandler.sendEmptyMessage(m_nType);
			}
		}
			break;
		// Sends 3 and then dismisses; unlike OK, this always closes the dialog.
		case R.id.ID_LL_BTN_CANCEL:
			mHandler.sendEmptyMessage(3);
			dismiss();
			break;
		}
	}

}
