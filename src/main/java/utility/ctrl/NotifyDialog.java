/*
 * Fetches a notification XML document from G.notificationURL, turns its server-maintenance and
 * firmware sections into HTML, and shows it in a full-screen dialog's WebView, whose page can call
 * StartAFU through a JavaScript bridge. Entries whose tm value is in the skip list from
 * NotifyDatabase are left out, and the tm of each shown message is recorded so the cancel button
 * can add it to that list when the checkbox is ticked. show() closes the dialog at once and sends
 * 0 to the caller's handler when nothing was shown. StartAFU drives a firmware upgrade over a
 * G.device12 stream, and afuHandle receives its result and counts down the camera reboot.
 */
package utility.ctrl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldevo.dv12.AudioData;
import com.weldevo.dv12.MsgData;
import com.weldevo.dv12.VideoData;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import welrilix.trendnet.CameraInfo;
import welrilix.trendnet.NotifyDatabase;
import welrilix.trendnet.R;

import utility.misc.G;
import utility.misc.Misc;

@SuppressLint("JavascriptInterface") public class NotifyDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Set once a server or firmware message text has been written into the page; show() reads
	 * these to decide whether the dialog stays open.
	 */
	boolean bAlreadyHaveSrv = false;
	boolean bAlreadyHaveFw =  false;
	/**
	 * Set when the feed contains an afu element; show() then dismisses this dialog, leaving only
	 * the alert raised during parsing.
	 */
	boolean bAFUing = false;
	/**
	 * Copied from the camera's supportAFU before parsing; it decides whether each firmware message
	 * gets a button that calls StartAFU.
	 */
	boolean bCanAFU = false;
	private WebView mWeb;
	private TextView mContent;
	private Handler mHandler;
	String htmlFormat = "";
	ArrayList<String> m_List;	//List to check if the entry is in the one to skip next time
	ArrayList<String> m_SaveList;	//List to store the entry skip next time
	String dlString;
	private Context m_context;
	MsgData msgHandler;
	String error_message = "";
	/**
	 * Static progress dialog for the upgrade download, separate from the reboot countdown held in
	 * progress below.
	 */
	public static android.app.ProgressDialog p;
	CameraInfo m_camInfo;

    android.app.ProgressDialog progress;
	
    /**
     * Receives the upgrade outcome through MsgData.afuHandle, which StartAFU sets. A what value
     * not matched below keeps the previous error_message text.
     */
    Handler afuHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
		           case MsgData.NCS_AFU_SUCCESS:
		           		error_message = m_context.getString(R.string.IDS_NCS_AFU_SUCCESS);
		           		break;
		           case MsgData.NCS_AFU_DOWNLOAD_FAIL:
		           		error_message = m_context.getString(R.string.IDS_NCS_AFU_DOWNLOAD_FAIL);
		           		break;
		           case MsgData.NCS_AFU_USER_CANCEL:
		           		error_message = m_context.getString(R.string.IDS_NCS_AFU_USER_CANCEL);
		           		break;
			}

			// MsgData.CONFIGRes.iErrno is read here as the number of seconds left before the
			// camera finishes rebooting.
			progress = android.app.ProgressDialog.show(m_context, "Camera Reboot", error_message + " " + MsgData.CONFIGRes.iErrno + " s", true);
			// Count down the reboot time reported by the camera
			new Thread()
			{
				@Override
				public void run() 
				{
					// The decrement runs inside the posted UI task, so this loop sees the shared
					// count drop about once a second. For example, 3 shows 3 s, then 2 s, then 1
					// s, and the loop stops at 0.
					while(MsgData.CONFIGRes.iErrno != 0)
					{
						((Activity)m_context).runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								progress.setMessage(error_message + " " + MsgData.CONFIGRes.iErrno--+" s");
							}
						});
						SystemClock.sleep(1000);
					}
					
					progress.dismiss();

					// Only a success result closes the notification as if the cancel button were
					// pressed; onClick ignores its view argument, so null is accepted.
					if(error_message.compareTo(m_context.getString(R.string.IDS_NCS_AFU_SUCCESS)) == 0)
					{
						onClick(null);
					}
				}
			}.start();
		}			
	};
	
	/**
	 * Handle of the SIP stream used for the upgrade; 0 means none has been created yet, so
	 * StartAFU creates it only once per dialog.
	 */
	long lHandle = 0;
	
	public NotifyDialog(Context context, int theme, Handler handler, CameraInfo info) 
    {
        super(context, theme);
        // Window features must be requested before setContentView below, or the call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler = handler;
        this.m_context = context;
        m_camInfo = info;
        setContentView(R.layout.notify);

        Button btn = (Button)findViewById(R.id.Button_Cancel);
        btn.setOnClickListener(this);
        mContent = (TextView)findViewById(R.id.notify_content);
        mWeb = (WebView)findViewById(R.id.notify_web);
        // The skip list must be loaded before parsing, because IsOnList reads m_List while the
        // feed is read.
        GetSkipList();
        StartGetNotify();
    }
	
	void StartGetNotify()
	{
		String htmlFormat1 = "";
		m_SaveList = new ArrayList<String>();
		String strNode;
		String url;
		String tm = "";
		try
		{		
			//<!-- dl: Download link, tm: time, msg:message -->
			//<messages>
			//	<fw>
			//		<dl>URL of firmware</dl>
			//		<tm>Release time in sec</tm>
			//		<msg>Release Notes  in HTML format<msg>
			//	</fw>
			//	<srv>
			//		<tm>Update time in sec</tm>
			//		<msg>Server Maintance Message in HTML format<msg>
			//	</srv>
			//</messages>

			Misc.log(5, "notificationURL = " + G.notificationURL);
			if(G.notificationURL != null)
			{
			    Configuration config = m_context.getResources().getConfiguration();
			    // Only the first two letters of the language count: fr gets the French feed, and
			    // every other language gets English.
			    String newLocale = config.locale.getLanguage().substring(0,2).toLowerCase();
			    if(newLocale.compareTo("fr") == 0)
			    {
					G.notificationURL = G.notificationURL + "&lang=fr_FR";
			    }
			    else
			    {
			    	G.notificationURL = G.notificationURL+ "&lang=en_US";
			    }
			}
			
			// The shared URL is consumed here, so the next dialog fetches only if a new URL has
			// been set. When it is null, new String throws, and the catch leaves the page with
			// only the trailing break.
			url = new String(G.notificationURL);
			G.notificationURL = null;
			
	        URL finalurl = new URL(url );
	        InputStream   is = finalurl.openStream();
	        
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xpParser = factory.newPullParser();
	        xpParser.setInput(is, "utf-8");
	        int eventType = xpParser.next();
	        // nFlag records which section the parser is inside, so text and links are routed to
	        // htmlFormat for the server section or htmlFormat1 for the firmware section.
	        int nFlag = 0;	//0:unknown, 1:server, 2:firmware
	        boolean bWrite = false;
	        bCanAFU = m_camInfo.supportAFU;

	        while(eventType !=  XmlPullParser.END_DOCUMENT )
	        {
	        	if(eventType == XmlPullParser.START_TAG)
    			{
    				strNode = xpParser.getName();
    				// The nFlag check keeps a repeated tag for the same section from adding its
    				// heading twice; the line breaks are added only when text already precedes the
    				// heading.
    				if(strNode.compareTo("srv") == 0 && nFlag != 1)
    				{
    					nFlag = 1;
    					if (htmlFormat.compareTo("") == 0)
    					{
    						htmlFormat = htmlFormat + "<font color='blue'><big> * </big>" + m_context.getString(R.string.IDS_NOTIFICATION_SERVERMAINTAIN) + "</font>";
						}
						else
    					{
							htmlFormat = htmlFormat + "<br/><br/><font color='blue'>" + m_context.getString(R.string.IDS_NOTIFICATION_SERVERMAINTAIN) + "</font>";
						}
    				}
    				else if(strNode.compareTo("fw") == 0 && nFlag != 2)
    				{
    					nFlag = 2;
    					if (htmlFormat.compareTo("") == 0)
    					{    						
    						htmlFormat1 = "<font color='blue'>" + m_context.getString(R.string.IDS_NOTIFICATION_FIRMWAREUPGRADE) + "</font>";
						}
						else
    					{
    						htmlFormat1 = "<br/><br/><font color='blue'><big> * </big>" + m_context.getString(R.string.IDS_NOTIFICATION_FIRMWAREUPGRADE) + "</font>";							
						}
    				}
    				else if(strNode.compareTo("msg") == 0)
    				{
    					bWrite = true;
    				}
    				else if(strNode.compareTo("afu") == 0)
    				{
    					Misc.log(1, "is in afu");
    					bAFUing = true;
    					// An upgrade already running on the camera stops parsing and the page is
    					// never loaded; the alert's button closes this dialog and sends 1 instead
    					// of 0.
    					new AlertDialog.Builder(m_context)
    			            .setTitle(m_context.getString(R.string.IDS_AFU_BUTTONNAME))
    			            .setMessage("Camera still firmware upgrade.")
    					    .setPositiveButton("Go to camera list", new DialogInterface.OnClickListener()
    					    {
    					        @Override
    					        public void onClick(DialogInterface dialog, int which)
    					        {
    					        	dismiss();
    					        	mHandler.sendEmptyMessage(1);
    					        }
    					    })
    					    .show();
    					return;
    				}
    				else if(strNode.compareTo("dl") == 0)
    				{
    					dlString = xpParser.nextText();
    				}
    				else if(strNode.compareTo("tm") == 0)
    				{
    					tm = xpParser.nextText();
    					Misc.log(5, "tm = " + tm);
    					// A tm already on the skip list steps the parser three events ahead. If
    					// nothing has yet been written for the current section, its heading is
    					// dropped and nFlag is reset to 0, so later text is not added to either
    					// section.
    					if(IsOnList(tm))
    					{
    						xpParser.next();
    						xpParser.next();
    						xpParser.next();
    						if(nFlag == 1 && !bAlreadyHaveSrv)
    						{
    							htmlFormat = "";
    							nFlag = 0;
    						}
    						if(nFlag == 2 && !bAlreadyHaveFw)
    						{
    							htmlFormat1 = "";
    							nFlag = 0;    						}
    					}
    				}
    				else if(strNode.compareTo("a") == 0)
    				{
    					String link = xpParser.getAttributeValue(0);
    					link = link.matches("(?i)https?://.*") ? TextUtils.htmlEncode(link) : "";
    					strNode = TextUtils.htmlEncode(xpParser.nextText());    					
    					if(nFlag == 1)
    						htmlFormat = htmlFormat + "<a href='" + link + "'>" + strNode + "</a>";
    					else if(nFlag == 2)
    						htmlFormat1 = htmlFormat1 + "<a href='" + link + "'>" + strNode + "</a>";    						
    				}	
    			}
    			else if(eventType == XmlPullParser.TEXT)
    			{
    				// text
    				if(bWrite)
    				{
    					// Only the first text event after a msg start tag is written, since bWrite
    					// is cleared right after. Its tm is queued for the skip list whether or
    					// not a section is active.
    					strNode = TextUtils.htmlEncode(xpParser.getText());
    					if(nFlag == 1)
    					{
    						bAlreadyHaveSrv = true;
    						htmlFormat = htmlFormat + "<br/><br/>" + strNode;
    					}
    					else if(nFlag == 2)
    					{
    						bAlreadyHaveFw = true;
    						if(bCanAFU)
    							htmlFormat1 = htmlFormat1 + "<br/><br/>" + strNode + "<button type=\"button\" onclick=\"window.JSInterface.StartAFU();\">" + m_context.getString(R.string.IDS_AFU_BUTTONNAME) + "</button>";
    						else
    							htmlFormat1 = htmlFormat1 + "<br/><br/>" + strNode;
    					}
    					bWrite = false;
    					m_SaveList.add(tm);
    				}
    			}
    			eventType = xpParser.next();
	        }
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// The server section always comes before the firmware section, whatever order the feed
		// uses.
		htmlFormat = htmlFormat + htmlFormat1;
		htmlFormat = htmlFormat + "<br/>";
		mWeb.getSettings().setJavaScriptEnabled(true);
		// The page's button calls window.JSInterface.StartAFU, so this name must match the one in
		// the generated HTML.
		mWeb.addJavascriptInterface(this, "JSInterface");
		mWeb.loadData(htmlFormat, "text/html", "utf-8");
	}
    
	@JavascriptInterface
	public void StartAFU()
	{
		// Calls from the page arrive on the WebView's bridge thread, so the call is reposted to
		// the UI thread and the second pass runs the body.
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			// the page's button calls in on the WebView's bridge thread: dialogs need the UI thread
			((Activity)m_context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					StartAFU();
				}
			});
			return;
		}
		// Accounts flagged m_bIsUser only get an error alert, and no upgrade request is sent.
		if(m_camInfo.m_bIsUser)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
	        builder.setMessage(R.string.IDS_AFU_USER_ERROR);
	        builder.setPositiveButton("OK", null);
	        builder.create().show();
	        Misc.log(1, "AFU User Stop!!");
		}
		else
		{
			Misc.log(1, "AFU Start!!");

	        p = new android.app.ProgressDialog(m_context);
	        p.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
	        p.incrementProgressBy(0);
	        p.setMax(100);
	        p.setIndeterminate(false);
	        p.setMessage("Loading in progress");
	        p.setTitle("Indeterminate progress dialog");
	        // Cancel sends a cancel request on the same stream handle; any result it causes comes
	        // back through afuHandle.
	        p.setButton("Cancel", new DialogInterface.OnClickListener()
	        {
	    		@Override
            	public void onClick(DialogInterface dialog, int which)
            	{
	    			G.device12.NCSSIPCFGCancel(lHandle, "lnl_AFU_Cancel:\r\nAutoFirmwareUpgradeCancel=1\r\n\r\n");
            	}
			});
	        p.show();

			msgHandler = new MsgData();
			// The static afuHandle is how MsgData callbacks for this stream reach this dialog's
			// handler.
			MsgData.afuHandle = afuHandle;
			if(lHandle == 0)
			{
				lHandle = G.device12.NCSSIPCreateStream("");
				G.device12.NCSSIPSetRegData(lHandle, G.sipServer, "80500", "654321", "", 0);
			}
			
			String hid;
			// The camera id is the URL up to its first dot, so cam01.host gives cam01, and a URL
			// with no dot is used whole.
			if(m_camInfo.m_strCameraUrl.contains("."))
				hid = m_camInfo.m_strCameraUrl.substring(0, m_camInfo.m_strCameraUrl.indexOf("."));
			else
				hid = m_camInfo.m_strCameraUrl;
			Misc.log(1, "the camera id is %s", hid);

			G.device12.NCSSIPSetStreamAddr(lHandle, hid);
			G.device12.NCSSIPSetStreamAuth(lHandle, m_camInfo.m_strUserName, m_camInfo.m_strUserPswd);
			
			G.device12.NCSSIPSetStreamCallback(lHandle, new VideoData(), new AudioData(), msgHandler);
			// dlString holds the text of the last dl element parsed, which is the firmware
			// download link.
			G.device12.NCSSIPCFGRequest(lHandle, "lnl_AFU_Request:\r\nFWUrl=" + dlString + "\r\n");
		}
	}
	
	@Override
	public void show() 
    {
        // The dialog is shown before it is checked, so the cases below close it again at once when
        // it has nothing to show.
        super.show();
        if(bAFUing)
        {
        	dismiss();
        }
        else if((bAlreadyHaveSrv || bAlreadyHaveFw) && !G.g_bChangeProfile)
        {
        	return;
        }
        else
        {
        	G.g_bChangeProfile = false;
        	dismiss();
	        mHandler.sendEmptyMessage(0);
        }
    }

	void GetSkipList()
	{
		NotifyDatabase nd = new NotifyDatabase(m_context);
		m_List = nd.GetSkipList();
		nd.close();
	}
	
	/**
	 * Exact string match of the tm value against the entries loaded from the database.
	 */
	boolean IsOnList(String tm)
	{
		for(String item : m_List)
		{
			if(item.compareTo(tm) == 0)
				return true;
		}
		return false;
	}
	
	void SaveList()
	{
		// Stores the tm of every message shown in this dialog, which is how ticking the checkbox
		// hides them next time.
		NotifyDatabase nd = new NotifyDatabase(m_context);
		for(String tm : m_SaveList)
		{
			nd.AddSkipList(tm);
		}
		nd.close();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Back returns false, so the key is reported as not handled here; every other key
            // returns true and is reported as consumed.
            case KeyEvent.KEYCODE_BACK:
            	return false;
        }
        
        return true;
    }
    
	@Override
	public void onClick(View arg0) 
	{
		CheckBox cb = (CheckBox) findViewById(R.id.cb_skip);
		// Shown entries go to the skip list only when the checkbox is ticked. Either way the
		// dialog closes and the caller receives 0.
		if (cb.isChecked())
		{
			SaveList();
		}

		dismiss();
        mHandler.sendEmptyMessage(0);
	}
}
