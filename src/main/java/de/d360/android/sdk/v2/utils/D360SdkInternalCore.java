/*
 * Holds the SDK's process-wide static state: the current activity, the application context, data
 * read from the launch intent, resource strings and references to singleton services. init runs
 * from an activity: it resets per-launch flags, records the activity and its extras, reads
 * resource strings and fetches the services. It then starts the overlay activity for a first
 * start, shows a queued overlay, or hands the stored deeplink to the deeplink callback.
 * initFromService runs only the resource and service steps for callers that have no activity. Most
 * getters log an error when their field is null but still return it, so callers must check for
 * null.
 */
package de.d360.android.sdk.v2.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.Set;

import de.d360.android.sdk.v2.D360Events;
import de.d360.android.sdk.v2.D360Sdk;
import de.d360.android.sdk.v2.activities.AbstractActivityForOverlay;
import de.d360.android.sdk.v2.activities.D360DisplayOverlayActivity;
import de.d360.android.sdk.v2.activities.StandardOverlayCallback;
import de.d360.android.sdk.v2.infoUtils.AppInstanceInfo;
import de.d360.android.sdk.v2.interfaces.D360DeeplinkCallbackInterface;
import de.d360.android.sdk.v2.interfaces.D360OverlayCallbackInterface;
import de.d360.android.sdk.v2.net.Queue;
import de.d360.android.sdk.v2.parsers.NotificationsParser;
import de.d360.android.sdk.v2.parsers.StatusBarNotificationParser;
import de.d360.android.sdk.v2.push.D360GcmIntentService;
import de.d360.android.sdk.v2.sdk.D360Config;
import de.d360.android.sdk.v2.sdk.Version;
import de.d360.android.sdk.v2.sdk.events.EventsPack;
import de.d360.android.sdk.v2.sdk.session.Session;
import de.d360.android.sdk.v2.storage.D360SharedPreferences;
import de.d360.android.sdk.v2.storage.ExternalStorage;
import de.d360.android.sdk.v2.storage.db.datasource.AssetQueueDataSource;
import de.d360.android.sdk.v2.storage.db.model.AssetQueueModel;

public class D360SdkInternalCore {

	/**
	 * Set only through setActivity, which ignores null, so a later null activity leaves the
	 * previous one in place.
	 */
	private static Activity activity = null;	
	private static Context applicationContext = null;
	/**
	 * The launch intent and its parts as last read by setActivity; extras are cleared after
	 * parsing, and data is cleared once it becomes the custom schema deeplink.
	 */
	private static Intent activityIntent = null;
	private static Bundle activityIntentExtras = null;
	private static Uri activityIntentData = null;
	/**
	 * Null when the singleton reported itself uninitialized in initSdkServices; init then skips
	 * its first-start and overlay handling.
	 */
	private static D360SharedPreferences sharedPreferencesModel = null;
	private static ExternalStorage externalStorageModel = null;
	private static Queue queueService = null;
	private static D360Events eventsService = null;
	private static ApplicationState applicationStateService = null;
	private static NotificationsParser notificationsService = null;
	private static Session sessionService = null;
	public static AbstractActivityForOverlay ovlInstance = null;
	/**
	 * Copy of the launch extras taken in init and cleared by resetCurrentInstance;
	 * isAppOpenedByPushNotification and trackStartEvents read notification ids from it.
	 */
	public static Bundle applicationExtras = null;
		
	private static String apiKey = null;
	private static String gcmSender = null;
	private static boolean requestForTestId = false;
	private static boolean appIsUpdated = false;
	
	private static String playStoreReferrer = null;
	private static String fingerprint = null;
	private static String testOverlayPath = null;
	private static String customSchemaDeeplink = null;
	/**
	 * Launch flags that setActivity sets to true from the LAUNCH_TYPE extra; they are cleared only
	 * by resetCurrentInstance, resetPushValues or resetRequestForTestOverlay.
	 */
	private static boolean appOpenedByPush = false;
	private static boolean appOpenedByPushNotification = false;
	private static boolean requestForTestOverlay = false;
	
	private static D360OverlayCallbackInterface generalOverlayCallback = null;
	private static D360DeeplinkCallbackInterface deeplinkCallback = null;
		
	// set the callback type ids here
	public static final String CALLBACK_OVERLAY = "overlay";
	/**
	 * Subject strings for setCallback, which compares them ignoring case.
	 */
	public static final String CALLBACK_DEEPLINK = "deeplink";
	
	// Method called to initialize SDK from activity
	public static void init(Activity activity) {
				
		final String logMethodName = "(D360SdkInternalCore#init()) ";
		// Runs before the null check, so flags and extras from an earlier launch are cleared even
		// when init then gives up.
		resetCurrentInstance();
		
		if (activity == null) {
			D360Log.e(logMethodName + "Activity instance is NULL!");
			} else {
				D360Log.i(logMethodName + "App initialization. SDK Version: " + Version.getSdkVersion());
				
				// setActivity parses LAUNCH_TYPE, overlayFilename and the intent URI; init keeps
				// its own copy of the extras afterwards because setActivity clears its field.
				setActivity(activity);		
				// Assigned directly, unlike setApplicationContext, which keeps the first context
				// it received.
				applicationContext = activity.getApplicationContext();
				if (activity.getIntent() != null) {
					if (activity.getIntent().getExtras() != null) {
						applicationExtras = activity.getIntent().getExtras();
						Set<String> keys = applicationExtras.keySet();
						for (String key : keys) {
							// Bundle.getString returns null for values that are not strings, so
							// such extras are logged as null.
							String value = applicationExtras.getString(key);
							D360Log.i(logMethodName + "Extra: " + key + " => " + value);
						}
					}
				}
				
				// get data from XML
				parseXmlResources();
								
				// initialize needed services
				initSdkServices();

				// Both fields are filled by initSdkServices; preferences are null here when they
				// were not initialized.
				if (sharedPreferencesModel != null && eventsService != null)
				{			
					// No app instance id yet means the app has not finished a first start.
					if (!sharedPreferencesModel.hasAppInstanceId())
					{		
						sharedPreferencesModel.setAppFirstStartState(D360SharedPreferences.APP_FIRST_START_NOT_ATTEMPTED);
					}//if no app instance id
	
					// The getter logs an error when no callback is set, which is the expected case
					// on a first init.
					if (getGeneralOverlayCallback() == null)
					{
						// no callback provided, use the default one
						setCallback(CALLBACK_OVERLAY, new StandardOverlayCallback());
					}//if standard overlay callback is used
	
					if (!sharedPreferencesModel.hasAppInstanceId())
					{
						D360Log.i(logMethodName + "App opened first time!");
							
						D360Log.i(logMethodName + "Starting Overlay Activity");
							
						Intent intent = new Intent(activity, D360DisplayOverlayActivity.class);
						// REORDER_TO_FRONT brings an already running overlay activity forward
						// instead of stacking a second one.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						
						intent.putExtra("performAction", "firstStart");
						activity.startActivity(intent);
					}//app starts first time
					else 
					{
						AssetQueueModel assetQueue = AssetQueueDataSource.getInstance().getLastRecord();
						// Only a record with a positive id counts as a waiting overlay; a missing
						// record or an id of 0 or less falls through to the deeplink branch.
						if (assetQueue != null && 0 < assetQueue.getId())
						{
							D360Log.i(logMethodName + "There is waiting overlay with ID: " + assetQueue.getId());
							Intent intent = new Intent(getActivity(), D360DisplayOverlayActivity.class);
							intent.putExtra("overlayId", assetQueue.getId());
							// setFlags replaces all flags; on this fresh intent it has the same
							// effect as addFlags above.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							
							intent.putExtra("performAction", "displayDownloadedOverlay");
							getActivity().startActivity(intent);
						}//if waiting overlay detected
						else 
						{
							// deeplink callback
							if (getDeeplinkCallback() != null)
							{
								// Reached only when no overlay is waiting, so during init a queued
								// overlay and the deeplink callback never both fire.
								getDeeplinkCallback().execute(getD360SharedPreferences().getDeeplink());
							}//if deeplink callback detected
						}//if no waiting overlay
					}//app is used more than once
				}//if SharedPreferences and Events Service are initialized
				else {
					D360Log.e(logMethodName + "External Storage or SharedPreferences not initialized");
				}
			}//if activity is not null
	}//init()
	
	// method used to set the callback for overlays or deeplinks
	public static void setCallback(String subject, Object callback) {
				
		// subject must be non-null. Both checks run, but a subject matches at most one. A callback
		// of the wrong type raises ClassCastException, which is logged and leaves the earlier
		// callback set; null passes the cast and clears the callback.
		try {
			if (subject.equalsIgnoreCase(CALLBACK_OVERLAY)) {
				generalOverlayCallback = (D360OverlayCallbackInterface) callback;
			}
			
			if (subject.equalsIgnoreCase(CALLBACK_DEEPLINK)) {
				deeplinkCallback = (D360DeeplinkCallbackInterface) callback;
			}
		} catch (ClassCastException e) {
			D360Log.e("(D360SdkInternalCore#setCallback()) Illegal callback used in setCallback, subject: " + subject);
		}
	}//setCallback()
		
	// initializes the SDK services
	protected static void initSdkServices() {
		new D360Config();
		
		applicationStateService = ApplicationState.getInstance();
				
		// getD360SharedPreferences refills this field with the singleton when it is null, so only
		// code that reads the field directly sees the dropped state.
		sharedPreferencesModel = D360SharedPreferences.getInstance();
		
		// preferences that aren't initialized are not used
		boolean sharedPreferencesInitialized = sharedPreferencesModel.isInitialized();
		
		if (!sharedPreferencesInitialized) sharedPreferencesModel = null;
		
		externalStorageModel = ExternalStorage.getInstance();

		// Debug mode is switched on when external storage reports developer debug.
		if (externalStorageModel.isDeveloperDebug()){			
			D360Sdk.setDebugMode(true);
		}//if
		
		externalStorageModel.hasDeviceId();
		externalStorageModel.hasPersonId();
		
		queueService = Queue.getInstance();
		
		eventsService = D360Events.getInstance();
		
		sessionService = Session.getInstance();
		
		// applyCustomerValues throws when the preferences were dropped above; catching it lets the
		// remaining steps still run.
		try{
			// store the privacy settings set before the SDK was initialized
			PrivacySettings.applyCustomerValues();
		} catch (IllegalAccessException e){
			D360Log.e("(D360SdkInternalCore#initSdkServices()) Exception catched: " + e.getMessage());
		}//catch	
		
		// applicationContext can still be null here when initFromService received a null context.
		if (applicationContext != null){			
				//check if app has been updated
				AppInstanceInfo.checkIfAppInstanceWasUpdated();
				
				NotificationManager nm = (NotificationManager)applicationContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				// Removes the SDK's status-bar notification, identified by its fixed id, whenever
				// the SDK starts.
				nm.cancel(StatusBarNotificationParser.NOTIFICATION_ID);
		}//if		
	}//initSdkServices()
	
	// reads the api key, GCM sender and environment from the xml resources
	protected static void parseXmlResources() {
		if (applicationContext == null) {
			D360Log.e("(D360SdkInternalCore#init()) ApplicationContext instance is NULL!");
		} else {			
			// getIdentifier returns 0 for a missing resource, and getString(0) throws
			// Resources.NotFoundException, so api_key and gcm_sender must be defined; app_env is
			// optional and read only when its id is positive.
			int d360ApiKeyID = applicationContext.getResources().getIdentifier("api_key", "string", applicationContext.getPackageName());
			int d360GcmSenderIdID = applicationContext.getResources().getIdentifier("gcm_sender", "string", applicationContext.getPackageName());
			int d360EnvId = applicationContext.getResources().getIdentifier("app_env", "string", applicationContext.getPackageName());
		    apiKey = applicationContext.getResources().getString(d360ApiKeyID);
			gcmSender = applicationContext.getResources().getString(d360GcmSenderIdID);
			if (d360EnvId > 0)
				D360Config.setEnv(applicationContext.getResources().getString(d360EnvId));
		}
	}
	
	public static void initFromService(Context context) {
		// setApplicationContext keeps a context that is already set, so this context is used only
		// when none was stored.
		setApplicationContext(context);
		parseXmlResources();
		initSdkServices();
	}
	//initFromService()
	public static void setActivity(Activity activity) {
		if (activity != null) {
			D360SdkInternalCore.activity = activity;
			// When the intent is null, the extras and data fields keep their earlier values.
			activityIntent = activity.getIntent();
			if (activityIntent == null) {
				D360Log.e("(D360SdkInternalCore#init()) ActivityIntent instance is NULL!");
			} else {
				activityIntentExtras = activityIntent.getExtras();
				activityIntentData = activityIntent.getData();
			}
			//check the extras
			if (activityIntentExtras != null) {
				Set<String> keys = activityIntentExtras.keySet();
				for(String key : keys)
				{
					String val = null;
					if(activityIntentExtras.get(key) != null)
					{
						// toString lets non-string extras such as numbers be compared too.
						val = activityIntentExtras.get(key).toString();
					}
					if (val != null)
					{
						// Exact, case-sensitive matches: PUSH_NOTIFICATION, PUSH and TEST_OVERLAY
						// each set their own flag, and other values are ignored.
						if (key.equals("LAUNCH_TYPE"))
						{
							if (val.equals("PUSH_NOTIFICATION")){
								D360Log.i("(D360SdkInternalCore#setActivity()) App opened from push notification");
								appOpenedByPushNotification = true;
								}
							if (val.equals("PUSH")){
								appOpenedByPush = true;
								}
							if (val.equals("TEST_OVERLAY")){
								// opened using tools
								requestForTestOverlay = true;
								}//test overlay requested
							}//if launch type keyword
						if (key.equals("overlayFilename"))
						{
							// The file path of the test overlay to show;
							// resetRequestForTestOverlay clears it.
							testOverlayPath = val;
							}//if test overlay key detected
					}//if the extra is not null
				}//foreach parameter in activityExtras
				
				// resetting the values to prevent duplicate requests later
				activityIntentExtras = null;
			}//if there are extras

			if (activityIntentData != null) {
				// The URI becomes the custom schema deeplink only when the GCM service holds no
				// deeplink; otherwise the data stays stored.
				if (D360GcmIntentService.getDeeplink() == null)
				{
					customSchemaDeeplink = activityIntentData.toString();
					// resetting the values to prevent duplicate requests later
					activityIntentData = null;
				}//if there is no deeplink saved
			}//if there is intent data
		}//if
	}
	public static D360OverlayCallbackInterface getGeneralOverlayCallback() {
		// Logs at error level when missing and at info level otherwise; null is returned
		// unchanged.
		if (generalOverlayCallback == null) {
			D360Log.e("(D360SdkInternalCore#getGeneralOverlayCallback()) NULL Callback given (generalOverlayCallback)");
		} else {
			D360Log.i("(D360SdkInternalCore#getGeneralOverlayCallback()) Getting overlay callback");
		}
		
		return generalOverlayCallback;
	}
	// method returns the given deeplink Callback
	public static D360DeeplinkCallbackInterface getDeeplinkCallback() {
		if (deeplinkCallback==null) {
			D360Log.e("(D360SdkInternalCore#getDeeplinkCallback()) NULL Callback given (deeplinkCallback)");
		}else {
			D360Log.i("(D360SdkInternalCore#getDeeplinkCallback()) Getting deeplink callback");
		}
		return deeplinkCallback;
	}	
	
	public static String getApiKey() {
		// Stays null until parseXmlResources has run with a context.
		if (apiKey == null) {
			D360Log.e("(D360SdkInternalCore#getApiKey()) ApiKey is NULL!");
		}
		
		return apiKey;
	}
	public static String getGcmSender() {
		if (gcmSender == null) {
			D360Log.e("(D360SdkInternalCore#getGcmSender()) GcmSender is NULL!");
		}
		
		return gcmSender;
	}
	public static Activity getActivity() {
		if (activity == null) {
			D360Log.e("(D360SdkInternalCore#getActivity()) Activity instance is NULL!");
		}
		
		return activity;
	}
	public static Context getApplicationContext() {
		if (applicationContext == null) {
			D360Log.e("(D360SdkInternalCore#getApplicationContext()) Application Context instance is NULL!");
		}
		
		return applicationContext;
	}
	public static Bundle getApplicationExtras() {
		if (applicationExtras == null) {
			D360Log.e("(D360SdkInternalCore#getApplicationExtras()) Application Extras is NULL!");
		}
		
		return applicationExtras;
	}
	public static void setApplicationContext(Context context) {
		final String logMethodName = "(D360SdkInternalCore#setApplicationContext()) ";
		
		// The first non-null context wins; later calls, even with a different context, only log.
		if (applicationContext == null) {
			if (context != null) {
				D360Log.i(logMethodName + "Setting application context (was null)");
				
				applicationContext = context;
			} else {
				D360Log.e(logMethodName + "Received application context is null!!!");
			}
		} else {
			D360Log.i(logMethodName + "Application context already set");
		}
	}

	// check for permission method
	public static Boolean checkPermission(String permission) {
		// Returns false when the context is missing, the permission name is null or empty, or the
		// check throws NullPointerException. Example:
		// checkPermission("android.permission.INTERNET") returns true only when the check reports
		// PERMISSION_GRANTED.
		Boolean result = false;
		boolean proceed = true;
		
		if(getApplicationContext() == null)
		{
			D360Log.e("(D360SdkInternalCore#checkPermission()) Application Context is null");
			proceed = false;
		}//if app context is null
		if(permission == null || permission.equals(""))
		{
			D360Log.e("(D360SdkInternalCore#checkPermission()) Null permission string");
			proceed = false;
		}//if permission string is null or empty
		
		if (proceed)
		{
			try{
				int res = applicationContext.checkCallingOrSelfPermission(permission);
				
				result = (res == PackageManager.PERMISSION_GRANTED);
			} catch (NullPointerException e) {
				D360Log.handleException(e);
			}//catch nullpointer exc
		}//if proceed

		
		return result;
	}
	
	// Gets a reference to the preferences model
	public static D360SharedPreferences getD360SharedPreferences() {
				
		// Unlike the other getters, this one refills a null field from the singleton, even with an
		// instance that initSdkServices dropped as uninitialized.
		if (sharedPreferencesModel == null) {
			D360Log.e("(D360SdkInternalCore#getD360SharedPreferences()) Preferences instance is NULL!");
			sharedPreferencesModel = D360SharedPreferences.getInstance();
		}
		
		return sharedPreferencesModel;
	}
	
	public static ExternalStorage getExternalStorage() {
		if (externalStorageModel == null) {
			D360Log.e("(D360SdkInternalCore#getExternalStorage()) ExternalStorage instance is NULL!");
		}
		
		return externalStorageModel;
	}

	public static Queue getQueue() {
		if (queueService == null) {
			D360Log.e("(D360SdkInternalCore#getQueue()) Queue instance is NULL!");
		}
		
		return queueService;
	}

	public static D360Events getEventsService() {

		if (eventsService == null) {
			D360Log.e("(D360SdkInternalCore#getEventsService()) Events Service instance is NULL!");
		}
		
		return eventsService;
	}
	
	public static Session getSession() {

		if (sessionService == null) {
			D360Log.e("(D360SdkInternalCore#getOverlayState()) Overlay State Service instance is NULL!");
		}
		
		return sessionService;
	}
	
	public static ApplicationState getApplicationStateService() {

		if (applicationStateService == null) {
			D360Log.e("(D360SdkInternalCore#getApplicationStateService()) Application State Service instance is NULL!");
		}
		
		return applicationStateService;
	}

	public static NotificationsParser getNotifications() {

		if (notificationsService == null) {
			D360Log.e("(D360SdkInternalCore#getNotifications()) Notifications Service instance is NULL!");
		}
		
		return notificationsService;
	}
	// return the events pack service - to be used in SDK
	public static EventsPack getEventsPackService(){
		// The URI is reread from D360Config on every call, so an environment set by
		// parseXmlResources applies to the shared instance.
		EventsPack.getInstance().setUri(D360Config.getEventsUri());
		return EventsPack.getInstance();
	}
	
	public static boolean isAppOpenedByPush() {
		// True only when setActivity saw LAUNCH_TYPE equal to PUSH.
		return appOpenedByPush;
	}

	public static boolean isAppOpenedByPushNotification() {
		// Does not read appOpenedByPushNotification; it scans applicationExtras for a LAUNCH_TYPE
		// of pushNotification, ignoring case, so the PUSH_NOTIFICATION value parsed by setActivity
		// does not match here.
		boolean result = false;
		if(getApplicationExtras() != null)
		{
			Set<String> keys = getApplicationExtras().keySet();
			for(String key : keys)
			{
				String val = getApplicationExtras().getString(key);
				if(key.equalsIgnoreCase("LAUNCH_TYPE") && val.equalsIgnoreCase("pushNotification")){
					result = true;
					}//if the given keys exists
				}//foreach intent get extras
			}//if there are extras
		return result;
		}//isAppOpenedByPushNotification()
	
	public static String getPlayStoreReferrer() {
		return playStoreReferrer;
	}
	
	public static String getFingerprint() {
		return fingerprint;
	}

	public static void resetCurrentInstance() {
		// Clears only per-launch values; the test-overlay request, the custom schema deeplink and
		// the callbacks are kept.
		playStoreReferrer = null;
		appOpenedByPush = false;
		appOpenedByPushNotification = false;
		de.d360.android.sdk.v2.activities.D360DisplayOverlayActivity.assetFilename = null;
		applicationExtras = null;
	}//resetCurrentInstance()
	
	public static void resetRequestForTestOverlay() {
		// Also clears the overlay activity's asset filename, so the test overlay is not shown
		// again.
		requestForTestOverlay = false;
		testOverlayPath = null;
		D360DisplayOverlayActivity.assetFilename = null;
	}
	
	public static void resetPushValues() {
		// Clears the stored intent and its parts along with the push-notification flag;
		// appOpenedByPush is kept.
		activityIntent = null;
		activityIntentExtras = null;
		activityIntentData = null;
		
		appOpenedByPushNotification = false;
	}
	
	public static String getCustomSchemaDeeplink() {
		return customSchemaDeeplink;
	}
	public static void requestTestId(boolean request)
	{
		requestForTestId = request;
	}
	public static boolean isRequestForTestId()
	{
		return requestForTestId;
	}
	public static String popDeeplink()
	{
		// Reads the deeplink through getDeeplink, not through the preferences' own popDeeplink
		// that trackStartEvents calls.
		return getD360SharedPreferences().getDeeplink();
	}//popDeeplink()

	public static void setAppIsUpdated(boolean updated) {
		appIsUpdated = updated;
	}
	public static boolean isAppUpdated(){
		return appIsUpdated;
	}
	
	public static void trackAppClosed(){
		if(getEventsService() != null)
		{
			// The state recorded before the current one is sent with the close event.
			String state = ApplicationState.getPreviousState();
			getEventsService().appClosed(state);
		}//if
	}//trackAppClosed()
	
	public static void trackStartEvents(){
		// Sends appOpened with the popped deeplink, then one more open event: a push open if
		// LAUNCH_TYPE was PUSH, otherwise notification opened and clicked events when the extras
		// mark a push-notification launch. The GCM deeplink is cleared before the events are sent.
		D360Events events = getEventsService();
		if (getExternalStorage() != null && getD360SharedPreferences() != null){
			String deeplink = getD360SharedPreferences().popDeeplink();
			String state = ApplicationState.getPreviousState();
			D360GcmIntentService.clearDeeplink();				
			events.appOpened(state, deeplink);
			
			if (isAppOpenedByPush()){
				events.appOpenByPush(deeplink);
				}//if the app was opened by d360 push
			else if (isAppOpenedByPushNotification())
			{
				// Each id stays null when its extra is missing. Keys match ignoring case, so when
				// two keys differ only in case, the one iterated last wins.
				String notificationId = null;
				String senderId = null;
				String campaignId = null;
				String campaignStepId = null;
				String campaignFullStepId = null;
				String announcerNotificationId = null;
				
				if(getApplicationExtras() != null)
				{
					Set<String> keys = getApplicationExtras().keySet();
					for(String key : keys)
					{
						String val = getApplicationExtras().getString(key);
						if(key.equalsIgnoreCase("notificationId")){
							notificationId = val;
							}//if
						if(key.equalsIgnoreCase("senderId")){
							senderId = val;
							}//if
						if(key.equalsIgnoreCase("campaignId")){
							campaignId = val;
							}//if
						if(key.equalsIgnoreCase("campaignStepId")){
							campaignStepId = val;
							}//if
						if(key.equalsIgnoreCase("campaignFullStepId")){
							campaignFullStepId = val;
							}//if
						if(key.equalsIgnoreCase("announcerNotificationId")){
							announcerNotificationId = val;
							}//if
					}//foreach intent get extras
				}//if there are extras		
					
				// Both notification events receive the same ids, taken from the launch extras.
				events.ntfAppOpenedByNotification(notificationId, campaignId, campaignStepId, campaignFullStepId, senderId, announcerNotificationId);
			
				events.ntfNotificationClicked(notificationId, campaignId, campaignStepId, campaignFullStepId, senderId, announcerNotificationId);
			
				// if notification clicked, reset the var responsible for getting the notification info
				StatusBarNotificationParser.popIncomingNotificationId();
				}//app was opened by push notification
			}
		else {
			D360Log.e("(D360Sdk#trackStartEvents()) External Storage or Shared Preferences instance is NULL!");
		}// if		
	}//trackStartEvents()
		
	/**
	 * In-memory privacy choices that can be set before init. All default to false, and
	 * applyCustomerValues copies them into preferences during initSdkServices.
	 */
	public static class PrivacySettings {
		// field that indicates whether the given sensitive info should be collected or not
		public static boolean hardwareId = false;
		public static boolean mobileCarrierIcc = false;
		public static boolean mobileCarrierMcc = false;
		public static boolean mobileCarrierMnc = false;
		public static boolean mobileCarrierName = false;
	
		// method used to set a global privacy setting
		public static void updateField(String field, boolean value) {
				// main field
				if (field.equalsIgnoreCase("HardwareId")){
					// Field names match ignoring case, so updateField("hardwareid", true) sets
					// hardwareId; unknown names change nothing.
					hardwareId = value;
					}
				if (field.equalsIgnoreCase("MobileCarrierIcc")){
					mobileCarrierIcc = value;
					}
				if (field.equalsIgnoreCase("MobileCarrierMcc")){
					mobileCarrierMcc = value;
					}
				if (field.equalsIgnoreCase("MobileCarrierMnc")){
					mobileCarrierMnc = value;
					}
				if (field.equalsIgnoreCase("MobileCarrierName")){
					mobileCarrierName = value;
					}
		}//updateField()
		
		// method used to reflect the global privacy setting to the privacy settings in SharedPreferences
		public static void applyCustomerValues() throws IllegalAccessException {
			
			// The field is read directly, since the getter would bring back the preferences that
			// init left out for being uninitialized.
			if (sharedPreferencesModel == null){
				// Throws when init dropped uninitialized preferences, or before initSdkServices
				// has stored them.
				throw new IllegalAccessException("You can't use internal SDK method outside of SDK, before it inits");
			}
			
			// reflect changes
			if (!getD360SharedPreferences().hasPrivacyField("HardwareId")) getD360SharedPreferences().setPrivacyField("HardwareId", hardwareId);
			// As for HardwareId above, a value is written only when the preferences have none yet,
			// so a stored choice wins over later in-memory values on the next init.
			if (!getD360SharedPreferences().hasPrivacyField("MobileCarrierIcc")) getD360SharedPreferences().setPrivacyField("MobileCarrierIcc", mobileCarrierIcc);
			if (!getD360SharedPreferences().hasPrivacyField("MobileCarrierMcc")) getD360SharedPreferences().setPrivacyField("MobileCarrierMcc", mobileCarrierMcc);
			if (!getD360SharedPreferences().hasPrivacyField("MobileCarrierMnc")) getD360SharedPreferences().setPrivacyField("MobileCarrierMnc", mobileCarrierMnc);
			if (!getD360SharedPreferences().hasPrivacyField("MobileCarrierName")) getD360SharedPreferences().setPrivacyField("MobileCarrierName", mobileCarrierName);
		}//applyCustomerValues()
	}//class PrivacySettings
}
