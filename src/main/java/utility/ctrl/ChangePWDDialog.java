/*
 * Shows a modal dialog for changing a camera password and reports the outcome to a Handler instead
 * of returning it. show() fills the existing-password field from the camera list, or for type 5
 * from a model name fetched off the UI thread. OK runs the input checks and, when all of them
 * pass, sends the type as the message code; Cancel and Back send 3. Because OK leaves the dialog
 * open, the owner can read the entered values through the getters when it handles the message.
 */
package utility.ctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevo.SDK.NCSLANDAPCamInfo;

import utility.data.CameraInfo;
import utility.data.Resource;
import utility.misc.GD;

//Description: provide changepwd function
public class ChangePWDDialog extends Dialog implements android.view.View.OnClickListener {
	/**
	 * Index of the camera in CameraInfo.List, or the index passed to the finder for type 5; set it
	 * before show().
	 */
	public int idx=0;
	private Handler mHandler = null;
	/**
	 * Sent back as the message code on OK; the value 5 selects the finder lookup in show().
	 */
	private int m_nType=0;
	/**
	 * When true, the MAC field is required and checked; DontCheckMAC clears it.
	 */
	boolean m_bMAC = true;
	private Context m_context = null;	
	public ChangePWDDialog(Context context, Handler handler,int type) {
		super(context);
		mHandler = handler;		
		m_context = context;
		m_nType = type;
		setContentView(Resource.layout.changepassword);	
		this.setTitle(m_context.getString(Resource.string.changepwd_title));	
		Button btnOk = (Button)findViewById(Resource.id.button1);
		btnOk.setOnClickListener(this);
		Button btnCancel = (Button)findViewById(Resource.id.button2);
		btnCancel.setOnClickListener(this);
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		// Width shrinks to fit the content, while height keeps its current value.
		this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,this.getWindow().getAttributes().height);
	}
	@Override
	public void show(){
		super.show();
		final TextView et = (TextView)findViewById(Resource.id.ID_EV_EXISTINGPWD);
		if ( m_nType == 5 ){
			// The finder query runs off the UI thread, and its result is posted back through
			// runOnUiThread, which requires m_context to be an Activity.
			new Thread(){
				public void run(){
					NCSLANDAPCamInfo info = new NCSLANDAPCamInfo();
					if (GcmBroadcastReceiver.AppBrand!=3){			//Not UnitedHome
						info.CamSettingsType = 1;					//FamelyNameOnly
					}
					GD.g_finder.NCSGetCameraInfoL(GD.g_lFinderHandle, idx, info);
					((Activity)m_context).runOnUiThread(new Runnable() {			
						@Override
						public void run() {
							et.setText(info.ModelName);
						}
					});				
				}
			}.start();
		}else {
			et.setText(CameraInfo.List.get(idx).m_strCameraFriendlyName);
		}
		
		// With MAC checking on, the new-username row is hidden.
		if (m_bMAC){
			((LinearLayout)findViewById(Resource.id.ID_NEW_USERNAME)).setVisibility(View.GONE);	
		}
	}
	public boolean IsCheckingMac(){
		return m_bMAC; 
	}
	/**
	 * Hides the MAC row and turns off both MAC checks in onClick.
	 */
	public void DontCheckMAC(){
		m_bMAC = false;
		View v = findViewById(Resource.id.LL_MAC_LAYOUT);
		if (v!=null) {
			v.setVisibility(View.GONE);
		}			
	}
	public String GetID(){
		String strName = ((TextView)findViewById(Resource.id.ID_EV_NAME)).getText().toString();
		return ((TextView)findViewById(Resource.id.ID_EV_NAME)).getText().toString();
	}
	public String GetMAC(){
		return ((TextView)findViewById(Resource.id.ID_EV_MAC)).getText().toString();
	}
	/**
	 * Reads the field that show() filled with a camera name, unless the user has edited it.
	 */
	public String GetOldPWD(){
		return ((TextView)findViewById(Resource.id.ID_EV_EXISTINGPWD)).getText().toString();
	}
	public String GetNewPWD(){
		String strPwd = ((TextView)findViewById(Resource.id.ID_EV_NEWPWD)).getText().toString();
		return ((TextView)findViewById(Resource.id.ID_EV_NEWPWD)).getText().toString();
	}
	/**
	 * Inclusive range: 8 characters passes, 17 fails.
	 */
	boolean PWDLength(String sPWD){
		if(8 <= sPWD.length() && sPWD.length()<=16){
			return true;
		}else{
			return false;
		}
	}
    /**
     * Accepts only ASCII letters, digits and ! @ # $ %: "Pass#123" passes, while "pass word" fails
     * at the space. An empty string passes, so onClick checks for emptiness first.
     */
    boolean PWDValidation(String sPWD){
		boolean bRet = true;
		for(int i=0;i<sPWD.length();i++){		//Android Extended ASCII
			char ch = sPWD.charAt(i);
			if(ch>47 && ch<58 ||ch>64 && ch<91 ||ch>96 && ch<123){		// 48~57 (0~9)   65~90 (A~Z)    97~122 (a~z)
				continue;
			}
			if(ch==33||ch==64||ch==35||ch==36||ch==37){					// !@#$%
				continue;
			}
			bRet = false;
			break;
		}
		return bRet;
	}
    public void MakeToast(String szTemp){
    	Toast.makeText(getContext(), szTemp, Toast.LENGTH_LONG).show();
    }
    /**
     * Requires exactly 12 hex digits with no separators: "00A1b2C3d4E5" passes, while
     * "00:A1:B2:C3:D4:E5" fails on its length of 17.
     */
    boolean MACValidation(String sMac){
    	boolean bRet = false;
    	if(sMac.length()==12){
    		for(int i=0;i<sMac.length();i++){		 
    			char ch = sMac.charAt(i);
    			if(ch>47 && ch<58 ||ch>64 && ch<71 ||ch>96 && ch<103){		// 48~57 (0~9)   65~70 (A~F)    97~102 (a~f)
    				continue;
    			}else{
    				return bRet;
    			}
    			
    		}	
			bRet = true;
    	}
		return bRet;
    }

	/**
	 * The dialog is not cancelable, so Back is handled here: it dismisses the dialog and reports
	 * 3, the same code Cancel sends.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean bRet =false;
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			this.dismiss();
			mHandler.sendEmptyMessage(3);
			bRet = true;
		}else{
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
	
	/**
	 * Used instead of a toast when AppBrand is 2, and only for the password-field failures.
	 */
	void ShowAlert(String strParam){
		
		AlertDialog.Builder builderInner = new AlertDialog.Builder(m_context);
        builderInner.setMessage(strParam);
        builderInner.setTitle(Resource.string.app_name);
        builderInner.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
 							int which) {
						dialog.dismiss();
   					}
				});
        builderInner.show();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==Resource.id.button1){
			
			String szMAC="";
			String szPasswd="";
			TextView tv;
			final TextView et = (TextView)findViewById(Resource.id.ID_EV_NAME);
			
			if (m_bMAC){
				tv = (TextView)findViewById(Resource.id.ID_EV_MAC);
				szMAC = tv.getText().toString();
			}
			tv = (TextView)findViewById(Resource.id.ID_EV_NEWPWD);
			szPasswd = tv.getText().toString();
			tv = (TextView)findViewById(Resource.id.ID_EV_CONFIRMPWD);
			String szConfirmPasswd = tv.getText().toString();
			
			// Checks stop at the first failure, in this order: empty fields, MAC presence, MAC
			// format, confirmation match, character set, then length.
			if ( szPasswd.length()==0||szConfirmPasswd.length()==0 ){		
				if (GcmBroadcastReceiver.AppBrand==2){
					ShowAlert( m_context.getString(Resource.string.IDS_CHANGEPWD_INFO_EMPTY));
				}else{
					Toast.makeText(getContext(), Resource.string.IDS_CHANGEPWD_INFO_EMPTY, Toast.LENGTH_LONG).show();
				}
				return;	
			}	
			if (m_bMAC&&szMAC.length()==0){
				Toast.makeText(getContext(), Resource.string.IDS_CHANGEPWD_INFO_EMPTY, Toast.LENGTH_LONG).show();
				return;	
			}					
			if (m_bMAC&&!MACValidation(szMAC)){
				Toast.makeText(getContext(), Resource.string.IDS_CHANGEPWD_INVALIDMAC, Toast.LENGTH_LONG).show();
				return;	
			}			
			// compareTo is zero only for identical strings, so the match is case-sensitive.
			if (szPasswd.compareTo(szConfirmPasswd)!=0){
				if (GcmBroadcastReceiver.AppBrand==2){
					ShowAlert( m_context.getString(Resource.string.IDS_PASSWORD_CONFIRMERROR));
				}
				else
					Toast.makeText(getContext(), Resource.string.IDS_PASSWORD_CONFIRMERROR, Toast.LENGTH_LONG).show();
				return;	
			}		
			if (!PWDValidation(szPasswd)){
				if (GcmBroadcastReceiver.AppBrand==2){
					ShowAlert( m_context.getString(Resource.string.IDS_CHANGEPWD_INVALIDPWD));
				}else{
					Toast.makeText(getContext(), Resource.string.IDS_CHANGEPWD_INVALIDPWD, Toast.LENGTH_LONG).show();
				}
				return;	
			}			
			if(!PWDLength(szPasswd)){
				if (GcmBroadcastReceiver.AppBrand==2){
					ShowAlert( m_context.getString(Resource.string.IDS_CHANGEPWD_PWDLENGTH));
				}else{
					Toast.makeText(getContext(), Resource.string.IDS_CHANGEPWD_PWDLENGTH, Toast.LENGTH_LONG).show();
				}
				return;	
			}	
			// All checks passed; the dialog stays open so the owner can read the values through
			// the getters.
			mHandler.sendEmptyMessage(m_nType);
			
		}else if (v.getId()==Resource.id.button2){					
			// Cancel reports 3 without dismissing the dialog here.
			mHandler.sendEmptyMessage(3);
		}	
	}

}
