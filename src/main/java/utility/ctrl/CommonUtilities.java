package utility.ctrl;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {
    
    /**
     * Base URL of the Demo Server (such as http://my_host:8080/gcm-demo)
     */
	final static String SERVER_URL = "http://10.0.2.2/gcm_server_php/register.php"; 


    // Sender ID used by the application to register the device with GCM.
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "AndroidHive GCM";

    /**
     * Receivers must register for this exact action string to get displayMessage broadcasts.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "linknlook.generic.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // The text travels as the EXTRA_MESSAGE string extra, and any receiver registered for the
        // action gets it.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
