/*
 * Shows a status bar notification built from a push payload and tracks its dismissal. The
 * constructor reads subject, message, action, value and id into instance fields, and keeps the
 * context, sender ID and notification ID in static fields shared by all instances.
 * sendNotification() picks the tap target from the action: a URL view, a deeplink passed to the
 * app's launch intent, or a plain app launch. Dismissal sends an intent to D360RequestService.
 * cancelNotificationHandler() can then record the event without an instance by reusing the stored
 * static context. popIncomingNotificationId() hands out the stored notification ID once.
 */
package de.d360.android.sdk.v2.parsers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import de.d360.android.sdk.v2.net.D360RequestService;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for local Push notification. Displays a local notification with provided details in the Status Bar
 * and registers a delete intent so that dismissing the notification is tracked.
 */
public class StatusBarNotificationParser {
	
	public static final String LAUNCH_TYPE_PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    	
	public static final int NOTIFICATION_ID = 101;
	
    public static final String KEY_NOTIFICATION_CANCEL = "notification:cancel";
    
    public static final String ACTION_OPEN_URL = "openUrl";
    public static final String ACTION_OPEN_DEEPLINK = "openDeeplink";
    public static final String KEY_DEEPLINK = "openDeeplink";
    
	/**
	 * A later constructor call with a null context keeps the earlier one, so the static context
	 * survives for cancelNotificationHandler().
	 */
	private static Context context = null; 
	protected static String incomingNotificationId = null;
	private static String senderId = null;
	
	// JSON keys for tickerMessage section.
    private String KEY_TITLE = "subject";
    private String KEY_MESSAGE = "message";
    private String KEY_ACTION = "action";
    private String KEY_VALUE = "value";
    private String KEY_ID = "id";
    
    private String title = null;
    private String message = null;
    /**
     * Any action other than openUrl or openDeeplink ends up opening the app through its launch
     * intent.
     */
    private String action = "openApp";
    private String value = null;
	
    /**
     * Default constructor
     * 
     * @param context			application context
     * @param payload			payload of trigger
     * @param senderId	
     */
	public StatusBarNotificationParser(Context context, JSONObject payload, String senderId) {
		
		// parse title and message from tickerMessage JSON object
		if (payload != null) {
			// A JSONException on any key skips the keys after it, but values already read are
			// kept.
			try {
				if (payload.has(KEY_TITLE)) {
					this.title = payload.getString(KEY_TITLE);
				}
				if (payload.has(KEY_MESSAGE)) {
					this.message = payload.getString(KEY_MESSAGE);
				}
				// An empty action string keeps the "openApp" default.
				if (payload.has(KEY_ACTION) && !payload.getString(KEY_ACTION).equals("")) {
					this.action = payload.getString(KEY_ACTION);
					D360Log.i("(StatusBarNotificationParser#StatusBarNotificationParser()) ACTION: " + this.action);
				}
				if (payload.has(KEY_VALUE)) {
					this.value = payload.getString(KEY_VALUE);
					D360Log.i("(StatusBarNotificationParser#StatusBarNotificationParser()) VALUE: " + this.value);
				}
				// The static sender ID is replaced only by a non-null value, so a null argument
				// keeps the previous sender.
				if (senderId != null) {
					StatusBarNotificationParser.senderId = senderId;
					D360Log.i("(StatusBarNotificationParser#StatusBarNotificationParser()) senderId: " + senderId);
				}
				if (payload.has(KEY_ID)) {
					setIncomingNotificationId(payload.getString(KEY_ID));
					D360Log.i("(StatusBarNotificationParser#StatusBarNotificationParser()) Notification ID: " + getIncomingNotificationId());
				}
			} catch (JSONException e) {
				D360Log.d("(StatusBarNotificationParser#StatusBarNotificationParser()) Invalid JSON provided: " + payload.toString());
			}
		}
		
		// Empty title or message become null, which makes sendNotification() refuse to show
		// anything.
		if (this.title != null && this.title.equalsIgnoreCase("")) {
			this.title = null;
		}
		if (this.message != null && this.message.equalsIgnoreCase("")) {
			this.message = null;
		}
		
		if (context != null) {
			StatusBarNotificationParser.context = context;
		}
	}
	
    /**
	 * Checks for the prerequisites. If everything is in place we send a Status Bar notification. It calls the system
	 * service NotificationManager to show a notification defined beforehand to the device Status Bar, which starts
	 * the App activity or opens the given URL.
	 */
    public void sendNotification() {
		// The literal text "null" is also rejected; for example, a payload message of "null" shows
		// no notification.
		if ((context != null && this.title != null && this.message != null)
				&& !this.title.equalsIgnoreCase("null") && !this.message.equalsIgnoreCase("null")) {
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Check if we have links provided...

			boolean isDeeplink = false;
			boolean isUrl = false;
			
			if (!action.equalsIgnoreCase(ACTION_OPEN_URL)) {
				if (action.equalsIgnoreCase(ACTION_OPEN_DEEPLINK)) {
					if ((this.value != null) && (!this.value.equals(""))) {
						isDeeplink = true;
						D360SdkInternalCore.getD360SharedPreferences().setDeeplink(this.value);
					}
				}				
			} else {
				if ((this.value != null) && (!this.value.equals(""))) {
					isUrl = true;
				}
			}
	
			// Define current activity
			PackageManager pm = context.getPackageManager();
			
			Intent notificationIntent = null;
			// If the package manager is null and no URL is set, notificationIntent stays null and
			// nothing is posted.
			if (pm != null && !isUrl) {
				notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
			} else if (isUrl) {
				notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.value));
			}
			
			if ((notificationIntent != null) && (notificationManager != null)) {				
				notificationIntent.putExtra("LAUNCH_TYPE", LAUNCH_TYPE_PUSH_NOTIFICATION);
				if (isDeeplink) {					
					notificationIntent.putExtra(KEY_DEEPLINK, this.value);
				}
				notificationIntent.putExtra("LAUNCH_TYPE", LAUNCH_TYPE_PUSH_NOTIFICATION);

				// Falls back to icon 0 when application info is unavailable.
				int icon = 0;
				if(context.getApplicationInfo() != null) {
					icon = context.getApplicationInfo().icon;
				}
				
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// Action listener for the event of cancelling the notification
				Intent cancel = new Intent(context, D360RequestService.class);
				// This extra tells D360RequestService that the user swiped the notification away.
				cancel.putExtra("action", KEY_NOTIFICATION_CANCEL);
				PendingIntent deleteIntent = PendingIntent.getService(context, 0, cancel, Intent.FLAG_ACTIVITY_NEW_TASK);
				
				NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
						.setSmallIcon(icon).setContentTitle(this.title)
						.setStyle((new NotificationCompat.BigTextStyle()).bigText(this.message))
						.setContentText(this.message);
				notification.setContentIntent(contentIntent);
				notification.setDeleteIntent(deleteIntent);
				// Tapping removes the notification; only swiping it away triggers the delete
				// intent.
				notification.setAutoCancel(true);   

				// The fixed ID 101 makes each new notification replace the previous one instead of
				// stacking.
				notificationManager.notify(NOTIFICATION_ID, notification.build());					
			}
			
		} else {
			D360Log.e("(StatusBarNotificationParser#sendNotification()) In order to view notification on device, context instance, title and message should be set");
		}		
	}
	
    /**
     * If the notification is dismissed we track the event	 
     */
	public static void cancelNotificationHandler() {
		// When dismissal wakes the app through the service, the SDK core may be uninitialised, so
		// it is set up from the saved static context.
		if (D360SdkInternalCore.getApplicationContext() == null && context != null) {
			D360SdkInternalCore.initFromService(context);
		}
		if (D360SdkInternalCore.getEventsService() != null) {
			// track the dismissal of the notification
			try {
				D360SdkInternalCore.getEventsService().ntfNotificationCancelled(null, null, null, null, null, null);	
			} catch(Exception ex){
				D360Log.e("(StatusBarNotificationParser#cancelNotificationHandler()) Exception catched!");
			}
		}
	}
	
	public static void setIncomingNotificationId(String id) {
		incomingNotificationId = id;
	}
	public static String getIncomingNotificationId(){
		return incomingNotificationId;
	}
	
	public static String getSenderId(){
		return senderId;
	}

	/**
	 * Clears the ID while returning it, so a notification ID is consumed at most once.
	 */
	public static String popIncomingNotificationId(){
		String notificationId = incomingNotificationId;
		incomingNotificationId = null;
		return notificationId;
	}
}
