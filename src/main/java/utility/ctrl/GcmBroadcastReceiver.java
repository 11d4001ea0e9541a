/*
 * Turns incoming push messages into status-bar notifications, with behaviour chosen by the static
 * AppBrand value that other code sets. For the generic brand, the raw "message" extra is shown
 * while GoogleCloudMessage.enableGCM is on. For brands 2 and 3, the "hid" extra is matched against
 * CameraInfo.List and the matched index is kept in mCameraIndex, which generateNotification puts
 * into the notification's intent; brand 3 also rebuilds the text from an "event" code.
 * generateNotification holds a WakeLocker lock while it builds and posts the notification, and
 * adds sound, vibration and LED settings per brand.
 */
package utility.ctrl;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.weldevo.lnl.StrObj;

import java.util.Date;
import java.util.List;

import utility.data.CameraInfo;
import utility.data.Resource;
import utility.misc.GD;
import utility.misc.Misc;
import utility.resources.R;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	
    /**
     * Minimum gap, in whole seconds, between two generic-brand notifications that get sound and
     * vibration.
     */
    private static final long notifyInterval = 3;//in second
    /**
     * Seconds value of System.nanoTime when sound and vibration were last added; 0 means they have
     * not been added yet.
     */
    private static long notifyTime = 0;
    public static final int APP_BRAND_GENERIC = 1;
    public static final int APP_BRAND_NEC = 2;
    public static final int APP_BRAND_TRENDNET_CLOUD = 3;
    public static final int APP_BRAND_ACOOL = 4;
    /**
     * 0 matches no brand constant, so until other code sets this, onReceive only logs.
     */
    public static int AppBrand = 0;
    /**
     * Index into CameraInfo.List of the last matched camera; onReceive writes it and
     * generateNotification reads it, so it carries state between the two calls.
     */
    static int mCameraIndex = -1;
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // getExtras() is used without a null check, so an intent without extras throws here.
        String message = intent.getExtras().getString("message");
        
        Misc.log(1, "GCM onReceive: "+message);
        
        if(AppBrand == APP_BRAND_GENERIC)
        {
        	if(GoogleCloudMessage.enableGCM)
        		generateNotification(context, message);
        }
        else if(AppBrand == APP_BRAND_NEC || AppBrand == APP_BRAND_TRENDNET_CLOUD)
        {
        	String hid = intent.getExtras().getString("hid");
        	
        	if(AppBrand == APP_BRAND_NEC)
        	{
        		//decrypt hid
        		StrObj strObj = new StrObj();
        		// The decrypted text in strObj replaces hid before matching; for brand 3 the hid
        		// is compared exactly as received.
        		GD.LNLObj.LNL_PushNotify_Decrypt(hid, hid.length(), strObj, 1234);
        		hid = strObj.str;
        	}
        	int count = CameraInfo.List.size();
        	// Only the first camera whose URL equals hid is used, because the return inside stops
        	// the scan; a hid that matches no camera posts nothing.
        	for (int i = 0; i < count; i++) //matching hid in list
			{
				CameraInfo ci = CameraInfo.List.get(i);
				if (ci.m_strCameraUrl != null && ci.m_strCameraUrl.equals(hid))
				{
					mCameraIndex = i;
					
					// A matched camera with push turned off is dropped with no notification, but
					// mCameraIndex has already been updated.
					if(ci.m_bEnableGCM)
					{
			        	if(AppBrand == APP_BRAND_TRENDNET_CLOUD)
			        	{
			        		try {
			        			// A missing or non-numeric "event" makes parseInt throw, and the
			        			// catch keeps the message as sent; codes other than 2, 3, 51 and
			        			// 52 keep it too. Example: event "51" with temperature "35" fills
			        			// TEMP_TOO_HOT_MESSAGE with the camera's friendly name and "35".
			        			int event = Integer.parseInt(intent.getExtras().getString("event"));
			        			switch(event)
					            {
					            	case 2: // Motion Detection Alert
					            	{
					            		message = String.format(context.getString(Resource.string.MOTION_MESSAGE), ci.m_strCameraFriendlyName);
					            		break;
					            	}
					            	
					            	case 3:// Audio Detection Alert
					            	{
					            		message = String.format(context.getString(Resource.string.SOUND_MESSAGE), ci.m_strCameraFriendlyName);
					            		break;		            		
					            	}
					            	case 51:// Temperature High Alert
					            	{
					            		message = String.format(context.getString(Resource.string.TEMP_TOO_HOT_MESSAGE), ci.m_strCameraFriendlyName, intent.getExtras().getString("temperature"));
					            		break;		            
					            	}
					            	case 52:// Temperature Low Alert
					            	{
					            		message = String.format(context.getString(Resource.string.TEMP_TOO_COLD_MESSAGE), ci.m_strCameraFriendlyName, intent.getExtras().getString("temperature"));
					            		break;		            
					            	}
					            	default:;
					            }
			        		}
			        		catch (Throwable t) {// use default message
			        			
			        		}
			        		
			        	}
						//else use default message
						generateNotification(context, message);						
					}
					return;
				}
			}
        }
    }
    
	
    /**
     * Builds one notification with the app name as title and message as text; tapping it opens the
     * activity class given by R.liveViewclass. The screen state is read before WakeLocker.acquire,
     * so the LED choice below reflects the screen as it was when the push arrived.
     */
    private static void generateNotification(Context context, String message) 
    {
    	PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	boolean isScreenOn = pm.isScreenOn();
    	WakeLocker.acquire(context);
    	
        int icon = Resource.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
         
        String title = context.getString(Resource.string.app_name);
         
        Intent notificationIntent = new Intent(context, R.liveViewclass);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Only brands 2 and 3 pass the camera index, as "Selected_Camera"; generic taps open the
        // activity without it.
        if(AppBrand == APP_BRAND_NEC || AppBrand == APP_BRAND_TRENDNET_CLOUD)
        	notificationIntent.putExtra("Selected_Camera",mCameraIndex);
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are overwritten, so tapping an older notification opens with the latest
        // camera index.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
         
        notification.setLatestEventInfo(context, title, message, intent);
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
         
        ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched; its top activity shows whether the live view is already in
        // front.
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);
        if(AppBrand == APP_BRAND_GENERIC)
        {
        	// While the live view is in front, the generic brand posts without sound or vibration.
        	if(!taskList.get(0).topActivity.getClassName().contains("linknlook.generic.LiveViewActivity"))
        	{
        		// Example with an interval of 3: if the last alert rang at second 100, a push at
        		// 103 is silent (103 - 100 = 3 is not greater than 3), while one at 104 rings and
        		// moves notifyTime to 104.
        		long now = System.nanoTime() / 1000000000;
        		if (notifyTime == 0 || (now - notifyTime) > notifyInterval)
        		{
			        notification.defaults |= Notification.DEFAULT_VIBRATE;
			 
			        notification.defaults |= Notification.DEFAULT_SOUND;
			        
			        notifyTime = System.nanoTime() / 1000000000;
        		}

        	}
        	
        	if(!isScreenOn)
        	{
		        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		        // Green LED held on: on for 1 ms and off for 0 ms.
		        notification.ledARGB = 0xFF00FF00;
		        notification.ledOnMS = 1;
		        notification.ledOffMS = 0; //On but not blink
        	}
        }
        else if(AppBrand == APP_BRAND_NEC || AppBrand == APP_BRAND_TRENDNET_CLOUD)
        {
	        // Brands 2 and 3 always ring and vibrate, with no throttle.
	        notification.defaults |= Notification.DEFAULT_VIBRATE;
			 
	        notification.defaults |= Notification.DEFAULT_SOUND;
        	if(!isScreenOn)
        	{
        		Misc.log(1, "screen off");
        		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        		// Blue LED that blinks on for 0.5 s out of every 5 s.
        		notification.ledARGB = 0xFF0000FF;
		        notification.ledOnMS = 500;
		        notification.ledOffMS = 4500;
        	}
        }
        
        if(AppBrand == APP_BRAND_NEC)
        {
        	// Casting the millisecond clock to int keeps its low 32 bits, giving each notification
        	// its own id so they stack; the other brands reuse id 0, so each new notification
        	// replaces the previous one.
        	int n = (int) new Date().getTime();
        	Misc.log(1, "notification n = "+n);
        	notificationManager.notify(n, notification);
        }
        else
        	notificationManager.notify(0, notification);
        
        // Release CPU Wake Lock
        WakeLocker.release();        
    }
    
}
