/*
 * Keeps this device's push registrations on the server in step with the local camera list. The
 * constructor stores the context, preferences and messaging client in static fields, and picks a
 * device id (m_MobileUID) from the Wi-Fi MAC, an interface MAC, a sysfs file or Installation.id.
 * register() obtains a registration id on a background thread, then updateServerList() asks the
 * server which hids are registered for this device, compares them with CameraInfo.List, and sends
 * register and unregister batches through the LNL object. prepareUpdateServertList() merges bursts
 * of requests into one later update, and SetPush() registers or unregisters a single camera
 * directly. The constructor must run before the static methods that read m_prefs, m_MobileUID or
 * m_RegisterID.
 */
package utility.ctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldevo.lnl.LNL;
import com.weldevo.lnl.StrObj;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import utility.data.CameraInfo;
import utility.misc.GD;
import utility.misc.Misc;

public class GoogleCloudMessage
{
	/**
	 * Preference keys written by storeRegistrationId.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	public final static String GCM_PREFERENCE_NAME = "GCM_Preference";
	/**
	 * Key under which updateEnableGCM stores the switch.
	 */
	public final static String PROPERTY_ENABLE_GCM = "enableGCM";
	public final static String PROPERTY_FIRST_GCM = "firstGCM";

	/**
	 * Read by the receiver for generic-brand notifications and by updateServerList to decide
	 * whether local cameras count.
	 */
	public static boolean enableGCM = false;
	public static String SENDER_ID;
	/**
	 * Stays empty until a registration id arrives; SetPush returns false and updateServerList does
	 * nothing while it is empty.
	 */
	public static String m_RegisterID = "";
	private static String m_MobileUID;
	private static Context m_context;
	private static SharedPreferences m_prefs;
	private static GoogleCloudMessaging m_gcm;
	private static LNL LNLObj = new LNL();
	
	/**
	 * Working lists that each updateServerList run fills and then clears; ServerHIDList also
	 * serves as that run's lock.
	 */
	public static Vector<String> ServerHIDList = new Vector<String>();
	public static Vector<String> LocalHIDList = new Vector<String>();
	public static Vector<String> LocalAuthList = new Vector<String>();
	/**
	 * Tag in the server's check-register reply that is followed by an 8-character hid.
	 */
	private static final String TAG_HID = "<hid>";
	
    /**
     * Debounce window; updateTime holds the second of the latest request, and 0 means no waiting
     * thread is running.
     */
    private static final long updateInterval = 5;//in second
	private static volatile long updateTime = 0;
	/**
	 * Each construction overwrites the shared static context, preferences and client, so the
	 * latest instance is the one every static method uses.
	 */
	public GoogleCloudMessage(Context context, SharedPreferences prefs, GoogleCloudMessaging gcm)
	{
		m_context = context;
		m_prefs = prefs;
		m_gcm = gcm;
		
		GetMobileUID();
	}
	
	/**
	 * Tries the sources in a fixed order and keeps the first non-null result: the WifiManager MAC
	 * unless it is the placeholder, then the wlan0 and eth0 interface addresses, then the sysfs
	 * file, and finally Installation.id.
	 */
	private void GetMobileUID()
	{
        WifiManager wimanager=(WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
        m_MobileUID = wimanager.getConnectionInfo().getMacAddress();
        // Android 6 and later answer every app with the same placeholder, which is no device's id
        if (m_MobileUID != null && !m_MobileUID.equals("02:00:00:00:00:00"))
        {
        	Misc.log(1, "Mobile UID: "+m_MobileUID+"(WifiManager)");
        	return;
        }
        
        m_MobileUID = getMACAddress("wlan0");
        if (m_MobileUID != null)
        {
        	Misc.log(1, "Mobile UID: "+m_MobileUID+"(getMACAddress wlan0)");
        	return;
        }
        
        m_MobileUID = getMACAddress("eth0");
        if (m_MobileUID != null)
        {
        	Misc.log(1, "Mobile UID: "+m_MobileUID+"(getMACAddress eth0)");
        	return;
        }
        
        m_MobileUID = getMac();
        if (m_MobileUID != null)
        {
        	Misc.log(1, "Mobile UID: "+m_MobileUID+"(getMac)");
        	return;
        }
        
        m_MobileUID = Installation.id(m_context);
        Misc.log(1, "Mobile UID: "+m_MobileUID+"(install ID)");
	}
	
	/**
	 * Returns the named interface's hardware address as colon-separated uppercase hex. It returns
	 * null if no interface has that name, if the interface has no address, or if enumeration
	 * throws, since any exception is swallowed. With a null name, the first interface listed is
	 * used.
	 */
	public static String getMACAddress(String interfaceName) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            if (mac==null) return null;
	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            // Removes the trailing colon; an empty address yields "".
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            return buf.toString();
	        }
	    } catch (Exception ex) {
	    	
	    }
	    return null;
	}
	
	/**
	 * Reads the whole sysfs file into text without trimming it, and returns null if the file is
	 * missing or a read fails.
	 */
	public String getMac() {
	    StringBuffer fileData = new StringBuffer(1000);
	    try {
	        BufferedReader reader = new BufferedReader(new FileReader(
	                "/sys/class/net/wlan0/address"));
	        char[] buf = new char[1024];
	        int numRead = 0;
	        while ((numRead = reader.read(buf)) != -1) {
	            String readData = String.valueOf(buf, 0, numRead);
	            fileData.append(readData);
	        }
	        reader.close();
	        return fileData.toString();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return null;
	}

	public void register()
    {
		// Clearing the id first keeps SetPush and updateServerList idle until a new id is set.
		m_RegisterID = "";
		// getRegistrationId returns "" here, so every call takes the background path and registers
		// again.
		String regid = getRegistrationId();

        if (regid.isEmpty()) 
        {
        	Misc.log(1,"Register in background.");
            registerInBackground();
        }
        else
        {
        	m_RegisterID = regid;
        	updateServerList();
        	
        	String msg = "Device registered, registration ID = " + regid;
        	Misc.log(1, msg);
        }
    }
	
	/**
	 * Always returns the empty string, so the id saved by storeRegistrationId is not read back.
	 */
	private String getRegistrationId() {
		return "";
    }
	
	/**
	 * Returns the app's own version code, stored beside the id; a missing package is rethrown as
	 * an unchecked exception.
	 */
	private static int getAppVersion(Context context)
	{
	    try
	    {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e)
	    {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

    /**
     * Runs the blocking register call off the caller's thread. If it throws IOException,
     * m_RegisterID stays empty and no retry is made here.
     */
    private void registerInBackground()
    {
    	new Thread()
    	{
    		@Override
    		public void run() 
    		{
   		 		String msg = "";
                try
                {
        			String regid = m_gcm.register(SENDER_ID);
	    			msg = "Device registered, registration ID = " + regid;
	    			Misc.log(1, msg);
	    			
	    			// Set before updateServerList runs, because that method does nothing while the
	    			// id is empty.
	    			m_RegisterID = regid;

	    			// Persist the regID
	    			storeRegistrationId(regid);
	    			
	    			updateServerList();
	    		} 
	    		catch (IOException ex) 
	    		{
	    			msg = "GCM Register Error:" + ex.getMessage();
	    			Misc.log(5, msg);
	    		}
    		}
    	}.start();
    }
	
    private void storeRegistrationId(String regId)
    {
        int appVersion = getAppVersion(m_context);
        SharedPreferences.Editor editor = m_prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }
    
	/**
	 * Sets the static flag and saves it; m_prefs must already have been set by the constructor.
	 */
	public static void updateEnableGCM(boolean enable)
	{
		enableGCM = enable;
        SharedPreferences.Editor editor = m_prefs.edit();
        editor.putBoolean(PROPERTY_ENABLE_GCM, enableGCM);
        editor.commit();
	}
	
	/**
	 * Each call moves updateTime to now, but only a call that finds it at 0 starts the waiting
	 * thread, so a burst of calls leads to one update. The method is synchronized so that the
	 * check and the write form one step against the thread's reset.
	 */
	public static synchronized void prepareUpdateServertList()
	{
		boolean bStart = (updateTime == 0);
		updateTime = System.nanoTime() / 1000000000;
		
		if(bStart)//start the waiting thread
			CheckUpdate();
	}
	
	/**
	 * Polls every 5 s until 5 s have passed since the latest request. Example: requests at seconds
	 * 10 and 12 start the thread at 10; it sees 0 < 5 and sleeps, sees 3 < 5 at 15 and sleeps,
	 * then sees 8 at 20 and stops. It resets updateTime under the class lock so the next request
	 * starts a fresh thread, then calls updateServerList.
	 */
	private static void CheckUpdate()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				while(true)
				{
					long now = System.nanoTime() / 1000000000;
					if ((now - updateTime) < updateInterval)
					{
						try {
							sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else
						break;
					
				}
				synchronized(GoogleCloudMessage.class)
				{
					updateTime = 0;
				}
				updateServerList();
			}
		}.start();
	}
	
	/**
	 * Registers or unregisters one camera immediately and returns true only when the server's
	 * reply contains "success". Registering sends "hid@user:password", while unregistering sends
	 * only the hid. The method returns false while no registration id is set.
	 */
	public static boolean SetPush(String hid, String username, String password, boolean enable)
	{
		if(m_RegisterID == "")
		{
			return false;
		}
		else
		{
			if(enable)
			{
	            StrObj registerRes = new StrObj();
	            int ret = LNLObj.LNL_PushNotify_Register
	            			(GD.g_ServerDomain, m_RegisterID, hid+"@"+username+":"+password, 0, m_MobileUID, registerRes, 1024);
	            String RegMsg="Push Notify_Register Result: "+registerRes.str;
	            Misc.log(1, "ret = %d",ret);
	            Misc.log(1, RegMsg);
	            
	            if(registerRes.str.contains("success"))
	            {
	            	return true;
	            }
			}
			else
			{
	            StrObj unregisterResult = new StrObj();	            
	            LNLObj.LNL_PushNotify_Unregister(GD.g_ServerDomain, hid, 0, m_MobileUID, unregisterResult, 1024);
	            String UnRegMsg="Do Unregister Result: "+unregisterResult.str;
	            Misc.log(1, UnRegMsg);
	            
	            if(unregisterResult.str.contains("success"))
	            {
	            	return true;
	            }
			}
		}
		return false;
	}
	
	/**
	 * Starts a thread for each call that syncs the server's registrations for this device with the
	 * local cameras.
	 */
	public static void updateServerList()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String msg = "";
				int pos, pos1, pos2;
	           
				// the lists below are shared by every run: one run at a time
				synchronized(ServerHIDList)
				{
				if(m_RegisterID != "")
        		{
	        		StrObj registeredList = new StrObj();
		            LNLObj.LNL_PushNotify_CheckRegister(GD.g_ServerDomain, 0, m_MobileUID, registeredList, 1024);
		            pos = 0;
		            // Each "<hid>" found contributes the next 8 characters, and pos then jumps
		            // past them; the loop ends when indexOf returns -1. Example: "x<hid>ABCD1234y"
		            // adds "ABCD1234".
		            while (pos >= 0 && pos < registeredList.str.length())
		            {
		                pos1 = registeredList.str.indexOf(TAG_HID, pos);
		                pos = pos1;
		                if (pos1 >= 0)
		                {
		                    pos2 = pos1 + TAG_HID.length();
		                    pos = pos2+8;
		                    String strHid = registeredList.str.substring(pos2, pos2+8);//8 char
		                    ServerHIDList.add(strHid);
		                }
		            }
		            msg = "Check Register Result: " + registeredList.str;
		            Misc.log(1, msg);
		            
		            Misc.log(1, "Check Register count: " + ServerHIDList.size());
		
		            int count = CameraInfo.List.size();
		            msg = "local hid list count: " + count;
		            Misc.log(1, msg);
		            Misc.log(1, "enableGCM: " + enableGCM);
		
		            // The generic brand uses the local cameras only while enableGCM is on; brands
		            // 2 and 3 always use them, filtered per camera by m_bEnableGCM. Otherwise
		            // every hid the server lists is unregistered.
		            if(count != 0 && (GcmBroadcastReceiver.AppBrand != GcmBroadcastReceiver.APP_BRAND_GENERIC || enableGCM))
		            {
			            //update local list
			            for (int i = 0; i < count; i++)
			            {
							CameraInfo ci = CameraInfo.List.get(i);
			            	if(GcmBroadcastReceiver.AppBrand == GcmBroadcastReceiver.APP_BRAND_GENERIC)
			            	{
				                LocalHIDList.add(ci.m_strCameraUrl);
				                LocalAuthList.add(ci.m_strUserName+":"+ci.m_strUserPswd);
			            	}
			            	else if(GcmBroadcastReceiver.AppBrand == GcmBroadcastReceiver.APP_BRAND_NEC || GcmBroadcastReceiver.AppBrand == GcmBroadcastReceiver.APP_BRAND_TRENDNET_CLOUD)
			            		if(ci.m_bEnableGCM)
			            		{
				                	LocalHIDList.add(ci.m_strCameraUrl);
				                	LocalAuthList.add(ci.m_strUserName+":"+ci.m_strUserPswd);
			            		}
			            }
			
			            //check if need to register
			            String registerList = "";
			            // Each local hid missing from the server list is added as "hid@user:pass",
			            // with entries separated by "|". Example: local A and B with server B
			            // gives "A@user:pass".
			            for (int i = 0; i < LocalHIDList.size(); i++)
			            {
			            	boolean alreadyReg = false;
			            	String strHID = LocalHIDList.get(i);
			                for (int j = 0; j < ServerHIDList.size(); j++)//try to find in registered list
			                {
			                    if (ServerHIDList.get(j).compareTo(strHID) == 0)
			                    {
			                        alreadyReg = true;
			                        break;
			                    }
			                }
			                if (!alreadyReg)//not found in registered list, means need to do register
			                {
			                    if (registerList != "")
			                        registerList += "|";
			                    registerList += (strHID+"@"+LocalAuthList.get(i));//[host_id]@[user:pwd]
			                }
			            }
			            //check if need to unregister
			            String unregisterList = "";
			            // Each server hid missing from the local list is added to the unregister
			            // batch, again separated by "|".
			            for (int j = 0; j < ServerHIDList.size(); j++)//check if unregister needed, matching from server list
			            {
			            	boolean needUnreg = true;
			            	String strHID = ServerHIDList.get(j);
			                for (int i = 0; i < LocalHIDList.size(); i++)//try to find in local list
			                {
			                    if (LocalHIDList.get(i).compareTo(strHID) == 0)
			                    {
			                    	needUnreg = false;
			    				    break;
			                    }
			                }
			
			                if (needUnreg)//not found in local list, means need to do unregister later
			                {
			                    if (unregisterList != "")
			                        unregisterList += "|";
			                    unregisterList += strHID;
			                }
			            }
			
			            if (registerList != "")
			            {
			                msg = "Do Register";
				            Misc.log(1, msg);
			                
				            StrObj registerResult = new StrObj();
			                LNLObj.LNL_PushNotify_Register(GD.g_ServerDomain, m_RegisterID, registerList, 0, m_MobileUID, registerResult, 1024);
			                msg = "Do Register Result: " + registerResult.str;
			                Misc.log(1, msg);
			            }
			            if (unregisterList != "")
			            {
			                msg = "Do Unregister: " + unregisterList;
			                Misc.log(1, msg);
			
			                StrObj unregisterResult = new StrObj();
			                LNLObj.LNL_PushNotify_Unregister(GD.g_ServerDomain, unregisterList, 0, m_MobileUID, unregisterResult, 1024);
			                msg = "Do Unregister Result: " + unregisterResult.str;
			                Misc.log(1, msg);
			            }
			            // Cleared so the next run starts from empty lists, since these fields are
			            // shared by every run.
			            ServerHIDList.clear();
			            LocalHIDList.clear();
			            LocalAuthList.clear();
		            }
		            else if(ServerHIDList.size() > 0)
		            {
		            	//unregister All
		                String unregisterList = "";
		                // Joins all server hids with "|", adding no separator after the last one.
		                for(int i=0; i < ServerHIDList.size(); i++)
		                {
		                	unregisterList += (String)ServerHIDList.get(i);
		                	if(i+1 < ServerHIDList.size())
		                		unregisterList += "|";
		                }
		                msg = "Do Unregister: " + unregisterList;
		                Misc.log(1, msg);
		
		                StrObj unregisterResult = new StrObj();
		                LNLObj.LNL_PushNotify_Unregister(GD.g_ServerDomain, unregisterList, 0, m_MobileUID, unregisterResult, 1024);
		                msg = "Do Unregister Result: " + unregisterResult.str;
		                Misc.log(1, msg);
		                
		                ServerHIDList.clear();
		            }
        		}
				}
			}
		}.start();
		
	}
	
}
