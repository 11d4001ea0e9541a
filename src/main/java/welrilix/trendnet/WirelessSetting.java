/*
 * Guides the user through moving a camera found on the local network onto a wireless access point
 * chosen from a site survey. OnOK checks the typed credentials through the shared finder in G. A
 * return of -8 opens a ChangePWDDialog, whose message 5 makes changePasswordHandler run the
 * password change. Success swaps to the survey page, where Scan fills the network list on a worker
 * thread. Saving checks the key, sends the new wireless settings and commits them where supported,
 * then registers the camera in CameraInfo.List and either asks about another camera or returns a
 * live-view result. Blocking finder and HTTP calls run on worker threads and post UI work through
 * runOnUiThread, and most finder calls sit between allowMulticast and releaseMuticast.
 */
package welrilix.trendnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevo.SDK.NCSCamNetworkStatus;
import com.weldevo.SDK.NCSFinderResult;
import com.weldevo.SDK.NCSLANDAPCamInfo;
import com.weldevo.SDK.NCSLANDAPWireless;
import com.weldevo.SDK.NCSWirelessAssociatedStatus;
import com.weldevo.SDK.NCSWirelessSiteSurInfo;
import com.weldevo.dv12.ChangePWDDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

import utility.collection.SiteSurvayList;
import utility.ctrl.HttpRequester;
import utility.ctrl.ProgressDialog;
import utility.misc.G;
import utility.misc.Misc;
import utility.text.Base64;

/**
 * 
 * for camera/NVR set new SSID and enter username/password 
 *
 */
public class WirelessSetting extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener
{

	/**
	 * Created on first use by allowMulticast and shared by all worker threads. Android multicast
	 * locks are reference-counted by default, so each acquire must be paired with one release.
	 */
	WifiManager.MulticastLock multicastLock;
	/**
	 * Set by finish. Scan checks it before and after the blocking site survey, so a scan that ends
	 * while the activity is closing builds no adapter and touches no views.
	 */
	boolean done = false;
	/**
	 * Number of cameras the finder reports just before the wireless settings are sent; starts at
	 * 0. The save path and FinishProc treat any value other than 1 as several cameras and may ask
	 * whether to set another one.
	 */
	int m_nSearchListSize = 0;
	/**
	 * Finder index of the camera being configured, read from the "fixedIndex" extra.
	 * DoSupportGetNetworkAssociatedProc looks it up again by MAC after a new search, and it
	 * becomes -1 when the MAC is not found.
	 */
	int m_nIndex;
	String m_strName;
	String username;
	String password;
	/**
	 * True when the phone's connected SSID differs before and after NCSSetWireless, or reads as
	 * null afterwards. It enables the re-search in DoSupportGetNetworkAssociatedProc and forces
	 * the live-view path in FinishProc.
	 */
	boolean  m_bSSIDchanged = false;
	/**
	 * Six MAC values of the camera, captured before its wireless settings change so it can be
	 * found again by MAC after a new search.
	 */
	int[]  m_pKeyMAC;
	/**
	 * Address the camera reported once it got an IP on the new network; when it is non-null,
	 * AddCameraToList stores it instead of the finder's address.
	 */
	String m_strQueryIP = null;
	/**
	 * 128 entries allocated up front for the finder to fill during a site survey, then handed to
	 * the SiteSurvayList adapter.
	 */
	NCSWirelessSiteSurInfo[] WSSIArray = null;
	int m_nSelectedSiteIndex = -1;
	/**
	 * Option commands the camera supports, written by NCSGetLANDAPOptionCmd and searched by
	 * SupportOptCmd. Scan and the password handler each fill it before asking SupportOptCmd
	 * anything.
	 */
	int[]  OptCmdArray = new int[50];
	SiteSurvayList adp;
	ChangePWDDialog changePWDDialog = null;
	ProgressDialog progressDialog = null;
	/**
	 * SSID parsed from the camera's AP settings page by APisSetKey and put into the SSID field by
	 * InitSetAPKey.
	 */
	String m_strAPmodeSSID;
	/**
	 * Receives the message sent by the ChangePWDDialog that OnOK builds with this handler and code
	 * 5. A what of 5 runs the password change on a worker thread; any other message closes the
	 * activity.
	 */
	Handler changePasswordHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 5)
			{
				if (progressDialog == null)
				{
					progressDialog = new ProgressDialog(
							WirelessSetting.this);
					
				}
				progressDialog.show();
				new Thread()
				{
					@Override
					public void run()
					{

						allowMulticast();
						// Reads the camera's MAC so it can be compared with the one typed in the
						// dialog when the dialog is checking MACs.
						NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();
						G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle,
								m_nIndex, camInfo);
						String tmp = "";

						// Builds a lowercase hex string with two digits per value, padding
						// one-digit values with a leading zero. For example {0, 26, 255} gives
						// "00" + "1a" + "ff" = "001aff".
						for (int i = 0; i < camInfo.MACAddress.length; i++)
						{
							if (Integer.toHexString(
									camInfo.MACAddress[i]).length() == 1)
							{
								tmp = tmp + "0"
										+ Integer
												.toHexString(camInfo.MACAddress[i]);
							} else
							{
								tmp = tmp
										+ Integer
												.toHexString(camInfo.MACAddress[i]);
							}

						}
						Misc.log(1, tmp);
						// OnOK leaves MAC checking on only for some model names. A mismatch,
						// compared ignoring case, hides the progress dialog, shows a toast and
						// stops before any password change.
						if (changePWDDialog.IsCheckingMac())
						{
							if (!changePWDDialog.GetMAC()
									.equalsIgnoreCase(tmp))
							{
								runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										progressDialog.hide();
										Toast.makeText(
												WirelessSetting.this,
												getResources()
														.getString(R.string.IDS_CHANGEPWD_MACFAILED),
												Toast.LENGTH_LONG)
												.show();
									}
								});
								return;
							}
						}

						NCSFinderResult result = new NCSFinderResult();
						Misc.log(1,"before change password");
						// Changes the admin password using the ID and new password from the
						// dialog; the result fields are only logged.
						long ret = G.g_finder
								.NCSChangeAdminPassword(
										G.g_lFinderHandle,
										m_nIndex,
										changePWDDialog.GetID(),
										changePWDDialog.GetNewPWD(),
										result);
						
						Misc.log(1,"%d : %d : %d",result.ErrorField,result.Status,result.WaitTimer);
						releaseMuticast();
						if (ret == 0)
						{
							int retry = 0;
							// Gives the finder the new credentials for this camera, so the option
							// query and commit that follow authenticate with them.
							allowMulticast();
							G.g_finder
									.NCSSetFinderCamAuth(
											G.g_lFinderHandle,
											m_nIndex,
											changePWDDialog.GetID(),
											changePWDDialog
													.GetNewPWD());

							// Repeats the query while it returns -1 and stops after the fourth
							// failure: retry goes 0, 1, 2, 3 and breaks on the last. OptCmdArray
							// keeps whatever the last call wrote.
							while (G.g_finder
									.NCSGetLANDAPOptionCmd(
											G.g_lFinderHandle,
											m_nIndex,
											OptCmdArray) == -1)
							{
								if (retry++ >= 3)
								{
									break;
								}
							}
							;
							releaseMuticast();
							// ret is overwritten by the commit only here. When commit is not
							// supported, ret is still 0 from the password change.
							if (SupportOptCmd(G.OPC_COMMIT_SETTINGS))
							{
								Misc.log(1,"OPC_COMMIT_SETTINGS");
								allowMulticast();
								ret = G.g_finder.NCSCommitSettings(
										G.g_lFinderHandle, m_nIndex,
										result);
								releaseMuticast();
								Misc.log(1,"OPC_COMMIT_SETTINGS end");
								if (ret == 0)
								{
									Misc.log(1,"change ps commit success");
								} else
								{
									Misc.log(1,"change ps commit failed");
								}
							}
							
							Misc.log(1,"change default password success");
							
							// ret of 0 means either the commit succeeded or no commit was needed.
							// The stored credentials are updated and the dialog gives way to the
							// site-survey page.
							if (ret == 0)
							{
								
								Misc.log(1,"after change default password auth success");
								username = changePWDDialog.GetID();
								password = changePWDDialog
										.GetNewPWD();
								
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										changePWDDialog.dismiss();
										changePWDDialog = null;
										progressDialog.hide();
										InitSetPage();

									}

								});
								
							} else
							{
								// After a failed commit the new credentials are checked directly,
								// and a successful check still counts as a completed change.
								allowMulticast();
								G.g_finder
										.NCSSetFinderCamAuth(
												G.g_lFinderHandle,
												m_nIndex,
												changePWDDialog.GetID(),
												changePWDDialog
														.GetNewPWD());
								ret = G.g_finder.NCSFinderVerifyAuth(
										G.g_lFinderHandle, m_nIndex);
								releaseMuticast();
								
								

								if (ret == 0)
								{
									
									Misc.log(1,"after change default password auth success");
									username = changePWDDialog.GetID();
									password = changePWDDialog.GetNewPWD();
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											changePWDDialog.dismiss();
											changePWDDialog = null;
											progressDialog.hide();
											InitSetPage();
										}
									});
								} else
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(
													WirelessSetting.this,
													getResources()
															.getString(
																	R.string.IDS_CHANGEPWD_NEWFAILED),
													Toast.LENGTH_LONG)
													.show();
											progressDialog.hide();
										}
									});
									Misc.log(1,"after change default password auth failed");
								}
							}
						} else
						{
							// The password change call itself returned nonzero. Only a toast
							// follows, and the dialog stays open for another try.
							Misc.log(1,"change default password failed %d",ret);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(
											WirelessSetting.this,
											getResources()
													.getString(
															R.string.IDS_CHANGEPWD_NEWFAILED),
											Toast.LENGTH_LONG).show();
									
									progressDialog.hide();
								}
							});
						}
					}
				}.start();
			} // end of if(msg.what == 5)
			else
			{
				finish();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SetFullScreen();
		setContentView(R.layout.wireless_setting_login);
		
		Init();

	}

	/**
	 * Synchronized because several worker threads call it. It creates the lock on first use, then
	 * acquires it so the device receives multicast packets while the finder call runs.
	 */
	private synchronized void allowMulticast()
	{
		if (multicastLock == null)
			multicastLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createMulticastLock("matilda.test.12345");
		multicastLock.acquire();
	}

	/**
	 * Must follow a matching allowMulticast. With a reference-counted lock, a release without a
	 * held acquire throws, and before the first acquire the field is still null.
	 */
	private synchronized void releaseMuticast()
	{
		multicastLock.release();
	}

	/**
	 * requestWindowFeature has to run before setContentView, which is why onCreate calls this
	 * first. The screen is also kept on while the page is shown.
	 */
	private void SetFullScreen()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Requires the launching intent to carry extras, because getExtras() is used without a null
	 * check. Reads "cameraname" for the title and "fixedIndex" for m_nIndex, and wires the login
	 * page's buttons.
	 */
	void Init()
	{
		Button btn = (Button) findViewById(R.id.Button_OK);
		btn.setOnClickListener(this);
		Button btn1 = (Button) findViewById(R.id.Button_Cancel);
		btn1.setOnClickListener(this);
		ImageButton ibtn = (ImageButton) findViewById(R.id.menuBack);
		ibtn.setOnClickListener(this);

		String value = getIntent().getExtras().getString("cameraname");
		TextView tx = (TextView) this.findViewById(R.id.edit_camera_name);
		tx.setText(value);
		m_nIndex = getIntent().getExtras().getInt("fixedIndex");
	}

	/**
	 * Runs the site survey on a worker thread: it reads the option commands, restarts the survey
	 * where supported, fetches up to 128 sites and posts the list to the UI. On failure it posts a
	 * toast and hides the progress bar.
	 */
	void Scan()
	{
		new Thread()
		{
			public void run()
			{
				NCSFinderResult result = new NCSFinderResult();
				long ret;
				int retry = 0;
				// Up to three attempts to read the option commands. Only a successful read can
				// lead to restarting the survey, and only on cameras that list
				// OPC_INIT_WL_SITESURVEY.
				do
				{
					allowMulticast();
					ret = G.g_finder.NCSGetLANDAPOptionCmd(
							G.g_lFinderHandle, m_nIndex, OptCmdArray);
					releaseMuticast();
					retry++;
				} while (ret != 0 && retry < 3);

				if (ret == 0)
				{
					if (SupportOptCmd(G.OPC_INIT_WL_SITESURVEY))
					{

						Misc.log(1,
								"support init wireless sitesurvay");
						allowMulticast();
						G.g_finder.NCSInitWirelessSiteSurvey(
								G.g_lFinderHandle, m_nIndex, result);
						releaseMuticast();
						Misc.log(1,"init end");
					}
				}

				if (done)
				{
					return;
				} else
				{
					// New entry objects are allocated for each scan, and the adapter built below
					// keeps a reference to this array.
					WSSIArray = new NCSWirelessSiteSurInfo[128];
					
					for(int i = 0;i < 128;i++)
					{
						WSSIArray[i] = new NCSWirelessSiteSurInfo();
					}
					
					Misc.log(1,"sitesurvay in");
					allowMulticast();
					ret = G.g_finder.NCSGetWirelessSiteSurInfo(
							G.g_lFinderHandle, m_nIndex, WSSIArray);
					releaseMuticast();
					Misc.log(1,"sitesurvay out");
					// Checked again because the survey call blocks; results that arrive after
					// finish are dropped.
					if (done)
					{
						return;
					}
					// Any non-negative return counts as success. The adapter is built on this
					// thread but attached to the list on the UI thread.
					if (ret >= 0)
					{
						Misc.log(1,"sitesurvay worked");
						adp = new SiteSurvayList(WirelessSetting.this,
								WSSIArray);
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								PopulateCameraInfoList();
							}
						});

					} else
					{
						Misc.log(1,"sitesurvay failed");
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								Toast.makeText(WirelessSetting.this,
										"Survay Failed", Toast.LENGTH_LONG)
										.show();
								findViewById(R.id.saveProgressBar)
										.setVisibility(View.INVISIBLE);
							}
						});

					}
				}

			}
		}.start();
	}

	/**
	 * Parses each character on its own as a base-16 digit. The first non-hex character posts a
	 * toast and returns false; an empty string returns true.
	 */
	boolean CheckHexString(String str)
	{
		for (int i = 0; i < str.length(); i++)
		{
			try
			{
				Integer.valueOf("" + str.charAt(i), 16);
			} catch (NumberFormatException ee)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(
								WirelessSetting.this,
								"This key must be a hexadecimal number, which can consist of the digits 0 to 9 and the letters A to F.",
								Toast.LENGTH_LONG).show();
					}

				});
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks the typed key against the chosen site's Encryption and, for WEP, records the key
	 * format and length in setupInfo. It must run before SetupWireless, which copies the key but
	 * not these fields. Encryption 0 accepts any key. It runs on a worker thread, so messages are
	 * posted with runOnUiThread.
	 */
	boolean CheckWirelessKey(NCSLANDAPWireless setupInfo,
			NCSWirelessSiteSurInfo siteInfo)
	{
		EditText t = (EditText) findViewById(R.id.enterKEY);
		String key = t.getText().toString();
		int keylength = key.length();
		if (siteInfo.Encryption != 0)
		{
			// Encryption 1 is handled as WEP. 5 or 13 characters are taken as text (format 0), and
			// 10 or 26 as hex (format 1). WEPKeyLen is 0 for 5 or 10 and 1 for 13 or 26. For
			// example "0a1b2c3d4e" has length 10, passes the hex check and gives format 1, length
			// 0.
			if (siteInfo.Encryption == 1)
			{
				if (keylength != 5 && keylength != 10 && keylength != 13
						&& keylength != 26)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{

							Toast.makeText(
									WirelessSetting.this,
									"The WEP Key length must be 5, 10, 13, or 26 characters.",
									Toast.LENGTH_LONG).show();
						}
					});
					return false;
				} else
				{
					if (keylength == 5)
					{
						setupInfo.WEPKeyFormat = 0;
						setupInfo.WEPKeyLen = 0;
					} else if (keylength == 10)
					{
						if (CheckHexString(key))
						{
							setupInfo.WEPKeyFormat = 1;
							setupInfo.WEPKeyLen = 0;
						} else
						{
							return false;
						}
					} else if (keylength == 13)
					{
						setupInfo.WEPKeyFormat = 0;
						setupInfo.WEPKeyLen = 1;
					} else
					{
						if (CheckHexString(key))
						{
							setupInfo.WEPKeyFormat = 1;
							setupInfo.WEPKeyLen = 1;
						} else
						{
							return false;
						}
					}
				}
			} else
			{
				// Every other non-zero encryption is checked as a WPA pre-shared key, and the key
				// is stored in WPAKey only when it passes.
				if (VerifyWPAKey(key))
				{
					setupInfo.WPAKey = key;
				} else
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Checks in order: an empty key or one shorter than 8 is rejected with a toast, and a
	 * 64-character key must be all hex. Any other length of 8 or more passes without looking at
	 * its characters; for example a 12-character key returns true.
	 */
	boolean VerifyWPAKey(String key)
	{
		int keylength = key.length();
		if (keylength == 0)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(WirelessSetting.this,
							" The pre-shared key cannot be blank.",
							Toast.LENGTH_LONG).show();
				}
			});
			return false;
		} else if (keylength < 8)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(
							WirelessSetting.this,
							"The pre-shared key is invalid. The minimum length of the pre-shared key is 8 characters.",
							Toast.LENGTH_LONG).show();
				}
			});
			return false;
		} else if (keylength == 64)
		{
			if (CheckHexString(key))
				return true;
			else
				return false;
		} else
			return true;
	}

	/**
	 * The handled IDs come from three layouts (login, site survey, AP key). Only views of the
	 * layout currently shown have this listener attached.
	 */
	@Override
	public void onClick(View v)
	{

		if (v.getId() == R.id.Button_OK)
		{
			OnOK();
		} else if (v.getId() == R.id.Button_Cancel
				|| v.getId() == R.id.menuBack)
		{
			finish();
		} else if (v.getId() == R.id.imageButton1)
		{
			// Shows the progress bar and hides the site list until Scan's UI callback swaps them
			// back.
			View view = findViewById(R.id.saveProgressBar);
			view.setVisibility(View.VISIBLE);

			findViewById(R.id.SITELIST_BORDER).setVisibility(
					View.INVISIBLE);

			Scan();

		} else if (v.getId() == R.id.SetKey)
		{

			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(this);

			}
			progressDialog.show();

			// Reads the camera's address, then sends the typed SSID, key and security mode to its
			// wireless_ap.cgi, all on this worker thread.
			new Thread()
			{

				@Override
				public void run()
				{

					NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();
					allowMulticast();
					G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle,
							m_nIndex, camInfo);
					releaseMuticast();

					//mobile devices type SSID and PW
					EditText SSID = (EditText) findViewById(R.id.enterSSID);
					EditText key = (EditText) findViewById(R.id.enterKEY);
					String Security;
					// Spinner position 0 selects "wpa"; any other position selects "wpa2".
					Spinner spin = (Spinner) findViewById(R.id.enterAuthMode);

					//check the auth mode that user choose
					if (spin.getSelectedItemPosition() == 0)
					{
						Security = "wpa";

					} else
					{

						Security = "wpa2";
					}

					//make the url for setting camera wirless setting
					String content = String
							.format("http://%s:%d/config/wireless_ap.cgi?essid=%s&key=%s&security=%s",
									camInfo.szCamIP, camInfo.WebPort,
									encodeQueryValue(SSID.getText().toString()),
									encodeQueryValue(key.getText().toString()), Security);

					//make http request setting
					HttpRequester hr = new HttpRequester(content, null);
					// Both 20 000 ms timeouts bound the blocking run() below. SSID and key were
					// URL-encoded, so characters such as '&' or spaces stay part of their values.
					hr.SetTimeout(20 * 1000, 20 * 1000);
					// logon
					String Name = username + ":" + password;
					// The credentials are sent both as a ready Basic header (Base64 of
					// "username:password") and through SetAuthData.
					String strAuth = Base64.encode(Name);
					hr.AddHeader("Authorization", "Basic " + strAuth);
					hr.SetAuthData(username, password);

					// run() is called directly, so the request blocks this thread. Only status 200
					// counts as success and leads to FinishProc.
					hr.run();
					
					//if success jump to liveview otherwise toast the msg
					if (hr.GetHttpResult() == HttpStatus.SC_OK)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								Toast.makeText(WirelessSetting.this.getApplicationContext(), "Setting finish",
										Toast.LENGTH_LONG).show();
							}
						});
						FinishProc();
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								Toast.makeText(WirelessSetting.this.getApplicationContext(), "Setting fail",
										Toast.LENGTH_LONG).show();
								progressDialog.hide();
							}
						});
					}

				}

			}.start();

		} else if (v.getId() == R.id.saveWirelessSetting)
		{
			// Saving needs a site picked from the survey list through onItemClick; without one
			// there is only a toast.
			if (m_selectedSite == null)
			{
				Toast.makeText(getApplicationContext(),
						"Please choose a ap from the list",
						Toast.LENGTH_LONG).show();
				return;
			}

			View view = findViewById(R.id.saveProgressBar);
			view.setVisibility(View.VISIBLE);
			// A new progress dialog with the long-wait message replaces any earlier reference.
			progressDialog = new ProgressDialog(
					WirelessSetting.this,getString(R.string.WIRELESS_CONFIG_WAIT_LONG_TIME));
			progressDialog.show();
			new Thread()
			{
				@Override
				public void run()
				{
					NCSFinderResult result = new NCSFinderResult();
					long ret;
					// Starts from the camera's current wireless settings, so fields the site does
					// not supply, such as WEPDefKey, keep their values.
					NCSLANDAPWireless info = new NCSLANDAPWireless();
					allowMulticast();
					G.g_finder.NCSGetWireless(G.g_lFinderHandle,
							m_nIndex, info);
					releaseMuticast();

					if (!CheckWirelessKey(info, m_selectedSite))
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressDialog.hide();
							}
						});
						return;
					}

					SetupWireless(info, m_selectedSite);

					// The phone's SSID is read before and after NCSSetWireless. A change, or a
					// null afterwards, means the phone left its network, and is stored in
					// m_bSSIDchanged.
					WifiManager wifiManager = (WifiManager) WirelessSetting.this
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					Misc.log(1,"before set wireless the device SSID is %s",wifiInfo.getSSID());
					String oldSSID = wifiInfo.getSSID();
					allowMulticast();
					// The MAC and the camera count are read before the settings change, so they
					// describe the camera as it was found.
					m_pKeyMAC = new int[6];
					G.g_finder.NCSGetCameraMAC(G.g_lFinderHandle,
							m_nIndex, m_pKeyMAC);
					m_nSearchListSize = G.g_finder
							.NCSGetCameraNum(G.g_lFinderHandle);
					Misc.log(1,"the camera mac is %d:%d:%d:%d:%d:%d",m_pKeyMAC[0],m_pKeyMAC[1],m_pKeyMAC[2],m_pKeyMAC[3],m_pKeyMAC[4],m_pKeyMAC[5]);
					ret = G.g_finder.NCSSetWireless(
							G.g_lFinderHandle, m_nIndex, info, result);
					
					releaseMuticast();

					WifiManager wifiManager1 = (WifiManager) WirelessSetting.this
							.getSystemService(Context.WIFI_SERVICE);
					wifiInfo = wifiManager1.getConnectionInfo();
					Misc.log(1,"after set wireless the device SSID is %s",wifiInfo.getSSID());
					m_bSSIDchanged = false;
					String newSSID = wifiInfo.getSSID();
					if (newSSID == null || !newSSID.equals(oldSSID))
					{
						m_bSSIDchanged = true;
					}
					if (ret == 0)
					{
						if (SupportOptCmd(G.OPC_COMMIT_SETTINGS))
						{
							int retry = 0;
							// The commit is repeated only while it returns -1, at most three
							// calls. Any other nonzero value stops at once and counts as failure.
							do
							{
								allowMulticast();
								ret = G.g_finder
										.NCSCommitSettings(
												G.g_lFinderHandle,
												m_nIndex, result);
								releaseMuticast();
								retry++;
							} while (ret == -1 && retry < 3);

							if (ret == 0)
							{
								Misc.log(1,"commit setting ok");
								AskSettingAnotherCameraOrNot();
								return;
							} else
							{
								Misc.log(1,"commit setting failed");
								runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										Toast.makeText(
												WirelessSetting.this,
												"commit setting failed",
												Toast.LENGTH_LONG)
												.show();
										progressDialog.hide();
										findViewById(R.id.saveProgressBar)
												.setVisibility(View.INVISIBLE);
									}
								});
								return;
							}
						} else
						{
							Misc.log(1,"No need commit");
							// Without commit support there are three paths. A camera that cannot
							// report association goes to the prompt when the count is not 1. With
							// a count of exactly 1 it is registered and opened in live view. A
							// camera that can report association goes to CloseTheApp.
							if (!SupportOptCmd(G.OPC_NETWORK_ASSOCIATED_STATUS)) // no
							// support
							// get
							// network
							// associated
							// status
							{

								Misc.log(1,
										"not support get network associated status function");
								
								if (m_nSearchListSize != 1) // ask
															// setting
															// another
															// camera or
															// not
								{
									AskSettingAnotherCameraOrNot();
									return;
								} else
								{
									NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();

									allowMulticast();
									G.g_finder.NCSGetCameraInfoL(
											G.g_lFinderHandle, m_nIndex,
											camInfo);
									String strResult = G.g_finder
											.NCSQueryAlpha12URL(
													G.g_lFinderHandle,
													m_nIndex);
									releaseMuticast();

									// Parses the finder's URL. When characters 16–18 are "cam" or
									// "qac", characters 7–14 become the camera id, and ".qa" is
									// added whenever the string contains "qa", which always holds
									// for "qac". The string must be at least 19 characters long
									// for these substrings.
									if (strResult != null
											&& strResult.length() != 0)
									{
										if (strResult.substring(16, 19)
												.equals("cam")
												|| strResult
														.substring(16, 19)
														.equals("qac"))
										{
											camInfo.id = strResult
													.substring(7, 15);
											if (strResult
													.contains("qa"))
											{
												camInfo.id = camInfo.id
														+ ".qa";
											}
										}
									}

									// Registering also marks the camera as selected and stores it.
									// setResult then tells the caller to open live view before the
									// activity finishes.
									G.g_nSelectedCameraIndex = AddCameraToList(camInfo, username,
											password);
									WriteSelectedCameraToSQL();
									Misc.log(1,"goto liveview");
									WirelessSetting.this
											.setResult(G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW);
									WirelessSetting.this
											.runOnUiThread(new Runnable()
											{
												public void run()
												{
													progressDialog
															.dismiss();
													progressDialog = null;
												}
											});
									WirelessSetting.this.finish();
									return;
								}
							} else
							{
								CloseTheApp();
							}
						}
					} else
					{
						Misc.log(1,"set wireless failed");
						// A failed NCSSetWireless shows the failure alert and leaves the page
						// open.
						AlertSetWirelessFailed();
						return;
					}
				}
			}.start();

		}
	}

	/**
	 * Runs on a worker thread. It registers the camera under the id from the "id" extra, then
	 * waits 10 s with SystemClock.sleep, which ignores interrupts. It then shows an alert whose
	 * confirm button turns off the camera's AP and opens LiveViewActivity.
	 */
	void CloseTheApp()
	{
		NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();
		allowMulticast();
		G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle, m_nIndex,
				camInfo);
		releaseMuticast();
		camInfo.id = getIntent().getExtras().getString("id");
		G.g_nSelectedCameraIndex = AddCameraToList(camInfo, username, password);
		WriteSelectedCameraToSQL();

		// wait for 10 sec
		SystemClock.sleep(10000);
		Misc.log(1,"wait 10 sec");
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Reads the camera info again on the UI thread so the model name can be put into
				// the alert text.
				NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();
				G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle,
						m_nIndex, camInfo);
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						WirelessSetting.this);
				String str = String.format(
						getString(R.string.WIRELESS_CONFIG_SSID_ALERT),
						camInfo.ModelName);
				dialog.setMessage(str);
				dialog.setPositiveButton(
						R.string.WIRELESS_CONFIG_SSID_ALERT_DONE,
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(
									DialogInterface arg0, int arg1)
							{
								NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();
								G.g_finder.NCSGetCameraInfoL(
										G.g_lFinderHandle, m_nIndex,
										camInfo);
								String content = String
										.format("http://%s:%d/config/wireless_ap.cgi?enable=off",
												camInfo.szCamIP,
												camInfo.WebPort);
								HttpRequester hr = new HttpRequester(
										content, null);
								hr.SetTimeout(3 * 1000, 3 * 1000);
								String Name = "" + username + ":"
										+ password;
								String strAuth = Base64.encode(Name);
								hr.AddHeader("Authorization", "Basic "
										+ strAuth);
								hr.SetAuthData(username, password);
								// The AP-off request runs on its own thread with 3 s timeouts and
								// is not awaited; the activity switches to live view at once.
								new Thread(hr).start();

								Intent intent = new Intent();
								intent.setClass(WirelessSetting.this,
										LiveViewActivity.class);
								// CLEAR_TOP brings back an existing LiveViewActivity in the task
								// and removes the activities above it; the "EXIT" extra is passed
								// along to it.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("EXIT", true);
								startActivity(intent);
								finish();
							}
						});
				dialog.create();
				dialog.show();
			}
		});
	}

	/**
	 * Uses contains rather than equals because WifiInfo.getSSID returns the name in double quotes
	 * when it is valid UTF-8. Requires m_selectedSite to be set.
	 */
	boolean MobileSSIDEqualstoSettingSSID()
	{

		WifiManager wifiManager = (WifiManager) WirelessSetting.this
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		String nowSSID = wifiInfo.getSSID();
		
		if (nowSSID != null && nowSSID.contains(m_selectedSite.SSID))
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * The confirm button checks the phone's SSID again. While it still differs, a new copy of this
	 * alert is shown; once it matches, DoSupportGetNetworkAssociatedProc starts on a worker
	 * thread.
	 */
	void ShowAlertMobileSSIDNotEqualstoTheSettingSSID()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						WirelessSetting.this);
				String str = String
						.format(getString(R.string.WIRELESS_CONFIG_SSID_ALERT),
								m_selectedSite.SSID,
								m_selectedSite.SSID);
				dialog.setMessage(str);
				dialog.setPositiveButton(
						R.string.WIRELESS_CONFIG_SSID_ALERT_DONE,
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(
									DialogInterface arg0, int arg1)
							{
								if (!MobileSSIDEqualstoSettingSSID())
								{
									ShowAlertMobileSSIDNotEqualstoTheSettingSSID();
								} else
								{
									// The phone is now on the selected network, so the camera must
									// be searched for again.
									m_bSSIDchanged = true;
									new Thread()
									{
										@Override
										public void run()
										{
											DoSupportGetNetworkAssociatedProc();
										}
									}.start();
								}

							}

						});
				dialog.create();
				dialog.show();
			}
		});

	}

	/**
	 * Blocks the calling thread. It finds the camera again by MAC and checks that it joined the
	 * selected SSID. It then polls the camera's network status until it reports an IP, turns off
	 * its AP through that IP and calls FinishProc. Each failure ends in AlertSetWirelessFailed or
	 * AlertCantFindCamera.
	 */
	void DoSupportGetNetworkAssociatedProc()
	{
		Misc.log(1,"support network associated status");

		// Because ret starts at -1, when m_bSSIDchanged is false no search runs and the method
		// reports that the camera cannot be found.
		long ret = -1;
		if (m_bSSIDchanged)
		{
			// Up to 10 searches, with the lock held across all of them. continue jumps to the
			// --retry test, so each failed search or missing MAC uses one try. A search that
			// succeeds but never finds the MAC leaves ret at 0 and m_nIndex at -1.
			int retry = 10;
			allowMulticast();
			do
			{
				Misc.log(1,"research %d time",retry);
				ret = G.g_finder.NCSFinderSearch(G.g_lFinderHandle);

				if (ret == 0)
				{
					m_nIndex = G.g_finder.NCSFindCameraIdxByMAC(G.g_lFinderHandle,m_pKeyMAC);
					if (m_nIndex == -1)
					{
						continue;
					} else
					{
						break;
					}
				} else
				{
					continue;
				}

			} while (--retry > 0);
			releaseMuticast();
		}

		if (ret == 0)
		{
			if (m_nIndex >= 0)
			{
				Misc.log(1,"the index is %d",m_nIndex);
				NCSWirelessAssociatedStatus status = new NCSWirelessAssociatedStatus();
				allowMulticast();
				G.g_finder.NCSSetFinderCamAuth(G.g_lFinderHandle,
						m_nIndex, username, password);
				ret = G.g_finder.NCSGetWirelessAssociatedStatus(
						G.g_lFinderHandle, m_nIndex, status);
				releaseMuticast();
				if (ret == 0)
				{

					Misc.log(1,"AssociatedStatus = %d, szSSID = %s, WirelessModuleStatus = %d ",status.AssociatedStatus,status.szSSID,status.WirelessModuleStatus);
					// The camera must report AssociatedStatus 1 and exactly the selected SSID;
					// this is equals, unlike the contains check used for the phone.
					if (status.AssociatedStatus != 1
							|| m_selectedSite.SSID
									.equals(status.szSSID) == false)
					{
						Misc.log(1,
								"m_selectedSite.SSID = %s, status.szSSID = %s",
								m_selectedSite.SSID, status.szSSID);

						AlertSetWirelessFailed();
						return;
					} else
					{
						// Up to 30 polls, with a 2 s sleep after each miss, so about a minute. The
						// loop goes on while the query fails or Eth0IPState is 1. The first
						// successful reply with any other state sends enable=off to that IP and
						// ends the loop.
						int retry = 30;
						boolean bSuccess = false;
						NCSCamNetworkStatus networkStatus = new NCSCamNetworkStatus();
						do
						{
							allowMulticast();
							ret = G.g_finder
									.NCSQueryNetworkStatus(
											G.g_lFinderHandle, m_nIndex,
											networkStatus);
							releaseMuticast();
							if (ret == 0)
							{
								Misc.log(1,"network status %d time, %d, IP = %s",retry,networkStatus.Eth0IPState,networkStatus.Eth0IP);
								if (networkStatus.Eth0IPState != 1)
								{
									NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();
									allowMulticast();
									G.g_finder.NCSGetCameraInfoL(
											G.g_lFinderHandle, m_nIndex,
											camInfo);
									releaseMuticast();
									String content = String
											.format("http://%s:%d/config/wireless_ap.cgi?enable=off",
													networkStatus.Eth0IP,
													camInfo.WebPort);
									HttpRequester hr = new HttpRequester(
											content, null);
									hr.SetTimeout(20 * 1000, 20 * 1000);
									String Name = "" + username + ":"
											+ password;
									String strAuth = Base64.encode(Name);
									hr.AddHeader("Authorization",
											"Basic " + strAuth);
									hr.SetAuthData(username,
											password);
									hr.run();

									bSuccess = true;
									// Stored so AddCameraToList saves the camera's new address.
									m_strQueryIP = networkStatus.Eth0IP;
								}
							}

							if (bSuccess == false)
							{
								SystemClock.sleep(2000);
							}
							retry--;

						} while ((ret != 0 || networkStatus.Eth0IPState == 1)
								&& retry > 0);

						if (bSuccess)
						{
							FinishProc();
						} else
						{
							AlertSetWirelessFailed();
						}

					}
				} else
				{
					Misc.log(1,"get wirelessassociatedstatus failed");
					AlertSetWirelessFailed();
				}
			} else
			{
				Misc.log(1,"the find fail index is %d",m_nIndex);
				AlertCantFindCamera();
			}
		} else
		{
			Misc.log(1,"searchfail");
			AlertCantFindCamera();
		}
	}

	/**
	 * When the count is not 1 and the phone stayed on the same network, the user is asked about
	 * another camera. Otherwise the camera is registered and selected, the live-view result is set
	 * and the activity finishes. It is called from worker threads, so the progress dialog is
	 * dismissed through runOnUiThread.
	 */
	void FinishProc()
	{
		if (m_nSearchListSize != 1 && !m_bSSIDchanged)
		{

			{
				Misc.log(1,"ask");
				AskSettingAnotherCameraOrNot();
			}

		} else
		{
			
			NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();
			allowMulticast();
			G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle, m_nIndex,
					camInfo);
			String strResult = G.g_finder.NCSQueryAlpha12URL(
					G.g_lFinderHandle, m_nIndex);
			releaseMuticast();

			if (strResult != null && strResult.length() != 0)
			{
				// Same id parsing as the save path: characters 7–14 when 16–18 read "cam" or
				// "qac", plus ".qa" when "qa" appears.
				if (strResult.substring(16, 19).equals("cam")
						|| strResult.substring(16, 19).equals("qac"))
				{

					camInfo.id = strResult.substring(7, 15);
					if (strResult.contains("qa"))
					{
						camInfo.id = camInfo.id + ".qa";
					}
				}

			}

			G.g_nSelectedCameraIndex = AddCameraToList(camInfo, username, password);
			WriteSelectedCameraToSQL();
			Misc.log(1,"goto liveview");
			WirelessSetting.this.setResult(G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW);
			WirelessSetting.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			});
			WirelessSetting.this.finish();
		}
	}

	/**
	 * Fetches the camera's AP settings page over HTTP with basic authentication, blocking up to
	 * the 20 s timeouts. It returns true when the page shows a key is set; otherwise it stores the
	 * AP's SSID and returns false.
	 */
	boolean APisSetKey()
	{
		NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();
		allowMulticast();
		G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle, m_nIndex,
				camInfo);
		releaseMuticast();
		String content = String.format(
				"http://%s:%d/config/wireless_ap.cgi", camInfo.szCamIP,
				camInfo.WebPort);
		HttpRequester hr = new HttpRequester(content, null);
		hr.SetTimeout(20 * 1000, 20 * 1000);
		String Name = "" + username + ":" + password;
		String strAuth = Base64.encode(Name);
		hr.AddHeader("Authorization", "Basic " + strAuth);
		hr.SetAuthData(username, password);
		hr.run();
		if (hr.GetHttpResult() == HttpStatus.SC_OK)
		{
			try
			{
				String tmp = EntityUtils.toString(hr.GetResultedEntity());
				// Any body without "none" counts as a key already set. Otherwise the value after
				// "essid=" up to the next carriage return is kept; for example "essid=Cam01\r\n"
				// gives "Cam01".
				if (!tmp.contains("none"))
				{
					return true;
				}
				m_strAPmodeSSID = tmp.substring(tmp
						.indexOf("essid="));
				m_strAPmodeSSID = m_strAPmodeSSID.substring(
						m_strAPmodeSSID.indexOf("essid=")
								+ "essid=".length(),
						m_strAPmodeSSID.indexOf("\r"));

			} catch (ParseException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Non-200 statuses and read or parse exceptions also end here with false, and
		// m_strAPmodeSSID keeps its previous value.
		return false;

	}
	
	//popup alert to user whether go back to the scan list or jump to liveview
			void AskSettingAnotherCameraOrNot()
			{
				// The dialog cannot be cancelled, so the user must choose. Each button reads the
				// camera id again and registers the camera on a worker thread. Yes finishes with
				// no result set, while No also selects and stores the camera and sets the
				// live-view result.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								WirelessSetting.this);
						dialog.setCancelable(false);
						dialog.setMessage(R.string.WIRELESS_CONFIG_SETTING_OK_ANOTHER);
						dialog.setPositiveButton(
								R.string.WIRELESS_CONFIG_SETTING_YES,
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(
											DialogInterface arg0, int arg1)
									{
										if (progressDialog == null)
										{
											progressDialog = new ProgressDialog(
													WirelessSetting.this);

										}
										progressDialog.show();
										new Thread()
										{
											@Override
											public void run()
											{
												NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();
												allowMulticast();
												G.g_finder
														.NCSGetCameraInfoL(
																G.g_lFinderHandle,
																m_nIndex,
																camInfo);
												String strResult = G.g_finder
														.NCSQueryAlpha12URL(
																G.g_lFinderHandle,
																m_nIndex);
												releaseMuticast();
												if (strResult != null
														&& strResult.length() != 0)
												{
													if (strResult.substring(
															16, 19)
															.equals("cam")
															|| strResult
																	.substring(
																			16,
																			19)
																	.equals("qac"))
													{
														camInfo.id = strResult
																.substring(
																		7,
																		15);
														if (strResult
																.contains("qa"))
														{
															camInfo.id = camInfo.id
																	+ ".qa";
														}
													}
												}
												// Yes registers the camera without making it the
												// selected one.
												AddCameraToList(
														camInfo,
														username,
														password);

												Misc.log(1,"goto scanlist");
												runOnUiThread(new Runnable()
												{
													public void run()
													{
														progressDialog
																.dismiss();
														progressDialog = null;
													}
												});
												finish();
											}
										}.start();
									}

								});

						dialog.setNegativeButton(
								R.string.WIRELESS_CONFIG_SETTING_NO,
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(
											DialogInterface arg0, int arg1)
									{
										if (progressDialog == null)
										{
											progressDialog = new ProgressDialog(
													WirelessSetting.this);

										}
										progressDialog.show();
										new Thread()
										{
											@Override
											public void run()
											{
												NCSLANDAPCamInfo camInfo = new NCSLANDAPCamInfo();

												allowMulticast();
												G.g_finder
														.NCSGetCameraInfoL(
																G.g_lFinderHandle,
																m_nIndex,
																camInfo);
												String strResult = G.g_finder
														.NCSQueryAlpha12URL(
																G.g_lFinderHandle,
																m_nIndex);
												releaseMuticast();
												if (strResult != null
														&& strResult.length() != 0)
												{
													if (strResult.substring(
															16, 19)
															.equals("cam")
															|| strResult
																	.substring(
																			16,
																			19)
																	.equals("qac"))
													{
														camInfo.id = strResult
																.substring(
																		7,
																		15);
														if (strResult
																.contains("qa"))
														{
															camInfo.id = camInfo.id
																	+ ".qa";
														}
													}
												}
												G.g_nSelectedCameraIndex = AddCameraToList(
														camInfo,
														username,
														password);
												WriteSelectedCameraToSQL();

												Misc.log(1,"goto liveview");
												WirelessSetting.this
														.setResult(G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW);
												WirelessSetting.this
														.runOnUiThread(new Runnable()
														{
															public void run()
															{
																progressDialog
																		.dismiss();
																progressDialog = null;
															}
														});
												finish();
											}
										}.start();
									}

								});
						dialog.create();
						dialog.show();
					}
				});
			}

	/**
	 * Does nothing when the index is -1. Otherwise it generates a private ID if the entry has
	 * none, because that ID is what gets stored under the "selectedcamera" preference. The index
	 * must be inside CameraInfo.List.
	 */
	private void WriteSelectedCameraToSQL()
	{
		if (G.g_nSelectedCameraIndex != -1)
		{
			if (CameraInfo.List.get(G.g_nSelectedCameraIndex).m_privateID.length() == 0)
			{
				CameraInfo.List.get(G.g_nSelectedCameraIndex).GenerateID();
			}
			PreferenceDatabase pd = new PreferenceDatabase(this);
			pd.SetPreference("selectedcamera",
					CameraInfo.List.get(G.g_nSelectedCameraIndex).m_privateID);
			pd.close();
		}
	}

	/**
	 * Matches cameras on m_strCameraUrl equal to camInfo.id. It returns the match's index or, for
	 * a new camera, the old list size, which is where the entry is appended; with 3 entries and no
	 * match it appends and returns 3. Both paths write the whole list back with WriteListToSQL.
	 */
	int AddCameraToList(NCSLANDAPCamInfo camInfo, String username,
			String password)
	{
		int i;
		boolean foundit = false;
		for (i = 0; i < CameraInfo.List.size(); i++)
		{
			CameraInfo item = CameraInfo.List.get(i);
			if (item.m_strCameraUrl.equals(camInfo.id))
			{
				foundit = true;
				break;
			}
		}
		if (!foundit)
		{
			CameraInfo info = new CameraInfo();
			info.m_strCameraUrl = camInfo.id;
			info.m_strUserName = username;
			info.m_strCameraFriendlyName = camInfo.CameraName;
			info.m_strUserPswd = password;
			info.isLocal = true;
			// The stored address is m_strQueryIP when a new IP was found, otherwise the finder's
			// IP, followed by ":" and WebPort.
			if (m_strQueryIP == null)
			{
				info.m_strCameraIP = camInfo.szCamIP + ":"
						+ camInfo.WebPort;
			} else
			{
				info.m_strCameraIP = m_strQueryIP + ":" + camInfo.WebPort;
			}
			info.m_nHRP = G.HRP_NIPCA;
			info.m_strProtocol = "http";
			camInfo.flag = G.FINDER_INTHECAMERALIST;
			CameraInfo.List.add(info);
			CameraInfo.WriteListToSQL(this);
		} else
		{
			// An existing entry keeps its URL and friendly name; only credentials, address,
			// protocol and the local flag are updated.
			CameraInfo cam = CameraInfo.List.get(i);
			cam.m_strUserName = username;
			cam.m_strUserPswd = password;
			cam.isLocal = true;
			if (m_strQueryIP == null)
			{
				cam.m_strCameraIP = camInfo.szCamIP + ":"
						+ camInfo.WebPort;
			} else
			{
				cam.m_strCameraIP = m_strQueryIP + ":"
						+ camInfo.WebPort;
			}
			cam.m_nHRP = G.HRP_NIPCA;
			cam.m_strProtocol = "http";
			CameraInfo.WriteListToSQL(this);
		}
		return i;
	}

	/**
	 * Safe to call from any thread since it posts to the UI thread. OK only dismisses the progress
	 * dialog and leaves the activity on its current page.
	 */
	void AlertSetWirelessFailed()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						WirelessSetting.this);
				dialog.setMessage(R.string.WIRELESS_CONFIG_FONFIG_FAIL);
				dialog.setPositiveButton(R.string.IDS_CUSTM_LAYOUT_OK,
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(
									DialogInterface arg0, int arg1)
							{

								runOnUiThread(new Runnable()
								{
									public void run()
									{
										if (progressDialog != null)
										{
											progressDialog.dismiss();
											progressDialog = null;
										}
									}
								});

							}

						});
				dialog.create();
				dialog.show();
			}
		});
	}

	/**
	 * OK dismisses the progress dialog and closes the activity with the RESCAN result.
	 */
	void AlertCantFindCamera()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						WirelessSetting.this);
				dialog.setMessage(R.string.WIRELESS_CONFIG_SEARCH_FAIL);
				dialog.setPositiveButton(R.string.IDS_CUSTM_LAYOUT_OK,
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(
									DialogInterface arg0, int arg1)
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										if (progressDialog != null)
										{
											progressDialog.dismiss();
											progressDialog = null;
										}
									}
								});
								setResult(G.RESULTCODE_WIRELESS_SETTING_RESCAN);
								finish();
							}

						});
				dialog.create();
				dialog.show();
			}
		});
	}

	/**
	 * Enables wireless and copies the site's SSID, mode, channel, authentication and encryption.
	 * For encryption 1 the key goes into the slot named by WEPDefKey, and a value outside 0–3
	 * stores it nowhere. Any other non-zero encryption puts the key in WPAKey, and encryption 0
	 * leaves the keys as they were.
	 */
	void SetupWireless(NCSLANDAPWireless setupInfo,
			NCSWirelessSiteSurInfo siteInfo)
	{

		EditText t = (EditText) findViewById(R.id.enterKEY);

		String key = t.getText().toString();

		setupInfo.WirelessEnable = true;

		setupInfo.SSID = siteInfo.SSID;
		setupInfo.WirelessMode = siteInfo.WirelessMode;
		setupInfo.WirelessChannel = siteInfo.Channel;

		setupInfo.Authentication = siteInfo.Authentication;
		setupInfo.Encryption = siteInfo.Encryption;

		if (siteInfo.Encryption != 0)
		{
			if (siteInfo.Encryption == 1)
			{
				switch (setupInfo.WEPDefKey)
				{

				case 0:
					setupInfo.WEPKey1 = key;
					break;
				case 1:
					setupInfo.WEPKey2 = key;
					break;
				case 2:
					setupInfo.WEPKey3 = key;
					break;
				case 3:
					setupInfo.WEPKey4 = key;
					break;
				}
			} else
			{
				setupInfo.WPAKey = key;
			}
		}
	}

	/**
	 * Replaces the login layout with the site-survey layout, so listeners must be attached to the
	 * new views, then starts a scan at once.
	 */
	void InitSetPage()
	{
		setContentView(R.layout.wireless_setting);
		TextView name = (TextView) findViewById(R.id.edit_camera_name);
		name.setText(getIntent().getExtras().getString("cameraname"));
		ImageButton save = (ImageButton) findViewById(R.id.saveWirelessSetting);
		save.setOnClickListener(this);

		ImageButton Scan = (ImageButton) findViewById(R.id.imageButton1);
		Scan.setOnClickListener(this);

		ImageButton back = (ImageButton) findViewById(R.id.menuBack);
		back.setOnClickListener(this);

		Scan();
	}

	/**
	 * Shows the AP key layout with the SSID field filled from m_strAPmodeSSID, which only
	 * APisSetKey sets.
	 */
	void InitSetAPKey()
	{
		setContentView(R.layout.ap_key);

		ImageButton save = (ImageButton) findViewById(R.id.SetKey);
		save.setOnClickListener(this);

		TextView name = (TextView) findViewById(R.id.edit_camera_name);
		name.setText(getIntent().getExtras().getString("cameraname"));

		EditText t = (EditText) findViewById(R.id.enterSSID);
		t.setText(m_strAPmodeSSID);
		Misc.log(1,m_strAPmodeSSID);
	}

	/**
	 * Form-encodes the value, so a space becomes '+'. Every Java platform must support UTF-8, so
	 * the fallback that returns the raw value is not expected to run.
	 */
	private static String encodeQueryValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	/**
	 * Linear search over all 50 slots of OptCmdArray.
	 */
	boolean SupportOptCmd(int op)
	{
		for (int i = 0; i < OptCmdArray.length; i++)
		{
			if (OptCmdArray[i] == op)
				return true;
		}

		return false;
	}
	
	/**
	 * Set by onItemClick and null until the user picks a network; the save branch checks it.
	 */
	NCSWirelessSiteSurInfo m_selectedSite = null;
	/**
	 * Must run on the UI thread. It attaches the adapter Scan built, shows the list and hides the
	 * progress bar.
	 */
	void PopulateCameraInfoList()
	{
		ListView lv = (ListView) findViewById(R.id.WIRELESS_SETTING_SITELIST);
		lv.setAdapter(adp);
		lv.setOnItemClickListener(this);
		findViewById(R.id.SITELIST_BORDER).setVisibility(View.VISIBLE);
		findViewById(R.id.saveProgressBar).setVisibility(View.INVISIBLE);
	}

	/**
	 * Stores the typed credentials in fields and gives them to the finder, then checks them on a
	 * worker thread. A return of 0 opens the survey page, -8 opens the password dialog, and
	 * anything else shows a toast.
	 */
	public void OnOK()
	{

		EditText t = (EditText) findViewById(R.id.enterUserName);
		username = t.getText().toString();

		t = (EditText) findViewById(R.id.enterPw);
		password = t.getText().toString();

		allowMulticast();
		G.g_finder.NCSSetFinderCamAuth(G.g_lFinderHandle, m_nIndex,
				username, password);
		releaseMuticast();

		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);

		}
		progressDialog.show();
		new Thread()
		{

			@Override
			public void run()
			{

				allowMulticast();
				long ret = G.g_finder.NCSFinderVerifyAuth(
						G.g_lFinderHandle, m_nIndex);
				releaseMuticast();
				if (ret == 0)
				{

					WirelessSetting.this.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							InputMethodManager imm = (InputMethodManager) WirelessSetting.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									getCurrentFocus()
											.getWindowToken(), 0);

							InitSetPage();
						}
					});
				} else if (ret == -8)
				{
					final NCSLANDAPCamInfo info = new NCSLANDAPCamInfo();
					allowMulticast();
					G.g_finder.NCSGetCameraInfo(G.g_lFinderHandle,
							m_nIndex, info);
					releaseMuticast();
					WirelessSetting.this.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							changePWDDialog = new ChangePWDDialog(
									WirelessSetting.this,
									changePasswordHandler, 5);
							// The MAC check stays on only when the model name contains "751" or
							// "851"; for other models DontCheckMAC is called.
							if (info.ModelName.contains("751") || info.ModelName.contains("851"))
							{

							} else
							{
								changePWDDialog.DontCheckMAC();
							}
							changePWDDialog.idx = m_nIndex;
							changePWDDialog.show();
						}
					});

				} else
				{
					WirelessSetting.this.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							Toast.makeText(
									getApplicationContext(),
									R.string.IDS_CUSTM_AUTHENTICATIONFAILED,
									Toast.LENGTH_LONG).show();
						}
					});
					Misc.log(1,"authentication ret is %d", ret);
				}
				// Posted after the outcome's runnable, so it runs after it on the UI thread. It
				// nulls the field, so changePasswordHandler later creates a fresh progress dialog.
				WirelessSetting.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
				});

			}

		}.start();

	}

	/**
	 * Sets done before finishing, so a Scan still running drops its results.
	 */
	@Override
	public void finish()
	{
		done = true;
		super.finish();
	}

	/**
	 * Keeps the picked site for the save branch and copies its SSID into the SSID field.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
	{
		m_selectedSite = (NCSWirelessSiteSurInfo) arg0.getItemAtPosition(pos);
		
		EditText name = (EditText) findViewById(R.id.enterSSID);
		name.setText(m_selectedSite.SSID);
	}
	
	

	/**
	 * Returning false without calling the superclass skips Activity's default key handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}
	
	

}
