package de.d360.android.sdk.v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import de.d360.android.sdk.v2.activities.D360DisplayOverlayActivity;
import de.d360.android.sdk.v2.interfaces.D360DeeplinkCallbackInterface;
import de.d360.android.sdk.v2.interfaces.D360OverlayCallbackInterface;
import de.d360.android.sdk.v2.sdk.D360Config;
import de.d360.android.sdk.v2.sdk.Version;
import de.d360.android.sdk.v2.sdk.session.Session;
import de.d360.android.sdk.v2.sdk.thread.Manager;
import de.d360.android.sdk.v2.utils.ApplicationState;
import de.d360.android.sdk.v2.utils.D360ActivityBroadcastReceiver;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry point of the SDK. The host app starts the SDK and forwards
 * its Activity lifecycle callbacks (onStart, onResume, onPause, onStop,
 * onDestroy) to this class.
 */
public class D360Sdk {
	
	/**
	 * Action sent when the overlay is clicked.
	 */
	public static final String ACTION_OVL_CLICKED = "OverlayClicked";
	
	/**
	 * Action sent when the overlay is closed.
	 */
	public static final String ACTION_OVL_CLOSED = "OverlayClosed";
	
	/**
	 * Constant to define subscription to the "device" CRM object.
	 * 
	 * @see D360Sdk#updateCrmData(String, JSONObject)
	 */
	public static final String CRM_OBJECT_DEVICE = "device";
	
	/**
	 * Constant to define subscription to the "appInstance" CRM object.
	 * 
	 * @see D360Sdk#updateCrmData(String, JSONObject)
	 */
	public static final String CRM_OBJECT_APPINSTANCE = "appInstance";
	
	/**
	 * Constant to define subscription to the "person" CRM object.
	 * 
	 * @see D360Sdk#updateCrmData(String, JSONObject)
	 */
	public static final String CRM_OBJECT_PERSON = "person";
	
	public static final String TRIGGER_OPT_IN = "triggerOptIn";
	
	/**
	 * One static receiver is shared by all activities. Every onResume replaces it, and onPause
	 * unregisters whatever it currently holds from the pausing activity.
	 */
	protected static BroadcastReceiver d360Receiver = null;
	/**
	 * Set when start events are tracked and cleared in onStop once the app leaves the foreground.
	 * Moving between activities therefore tracks start events once per foreground session.
	 */
	protected static boolean appIsOpened = false; 
	
	/**
	 * Starts the SDK.
	 * 
	 * @param a Activity necessary for initialization required for the SDK.
	 */
	public static void start(Activity a) {
		
		D360SdkInternalCore.init(a);
	}
	
	/**
	 * Tells the SDK whether to request a test identifier.
	 * 
	 * @param value true to request a test identifier.
	 */
	public static void requestForTestId(boolean value) {
		
		D360SdkInternalCore.requestTestId(value);
	}
	
	
	/**
	 *  Sets method which will deliver information about requested deeplink. Returned 
	 *  information has to be processed by developers code.
	 */
	public static void setDeeplinkCallback(D360DeeplinkCallbackInterface callback) {
		
		D360SdkInternalCore.setCallback(D360SdkInternalCore.CALLBACK_DEEPLINK, callback);
	}
	
	/**
	 *  Sets method which will handle overlay rendering process.
	 */
	public static void setOverlayCallback(D360OverlayCallbackInterface callback) {
		
		D360SdkInternalCore.setCallback(D360SdkInternalCore.CALLBACK_OVERLAY, callback);
	}
	

	/**
	 * To be called in the onStart block of the client's Activity.
	 * Tracks the start events when the app becomes visible again.
	 * 
	 * @param a Activity in its onStart() method.
	 */
	public static void onStart(Activity a) {
		
		D360SdkInternalCore.setActivity(a); 
		if (a != null) {
			D360Log.i("(D360Sdk#onStart()) Starting activity: " + a.getClass().getName());
		}
		
		// Until the application state service exists, only the activity is recorded and no start
		// events are tracked.
		if (D360SdkInternalCore.getApplicationStateService() != null) {
			
			String previousApplicationState = ApplicationState.getPreviousState();
			
			// Start events need both a previous state other than "visible" and no earlier start in
			// this foreground session.
			if (!previousApplicationState.equals("visible") 
					&& !appIsOpened) {
				appIsOpened = true;
				D360SdkInternalCore.trackStartEvents();
			}
			
			D360SdkInternalCore.getApplicationStateService().setActivityVisible(a);
		}
	}
	
	/**
	 * To be called in the onResume block of the client's Activity.
	 * Registers the broadcast receiver and shows a waiting overlay, if any.
	 * 
	 * @param a Activity in its onResume() method.
	 */
	public static void onResume(Activity a) {
		
		D360SdkInternalCore.setActivity(a);
		
		if (a != null) {
			D360Log.i("(D360Sdk#onResume()) Resuming activity: " + a.getClass().getName());
		}
		
		if (D360SdkInternalCore.getApplicationStateService() != null) {
			D360SdkInternalCore.getApplicationStateService().setActivityVisible(a);
		}
			
		if (D360SdkInternalCore.getQueue() != null) {
			D360SdkInternalCore.getQueue().start();
		}
		
		try {
			// A new receiver is created on every resume. A registration failure is logged, not
			// thrown, so resume still reaches the overlay check.
			d360Receiver = new D360ActivityBroadcastReceiver();
			
			if (a != null) {
				a.registerReceiver(d360Receiver, new IntentFilter("de.d360.android.sdk.v2.activities.receiver"));
			}
		} catch (Exception e) {
			D360Log.e("(D360Sdk#onResume()) Can't register broadcast receiver for test overlay");
		}
		
		if (d360Receiver != null)
			D360Log.i("(D360Sdk#onResume()) Broadcast Receiver present");
		
		// An overlay flagged as waiting (value 1) is launched now. The flag and path are then
		// cleared so it is not handled again on the next resume.
		if (D360SdkInternalCore.getD360SharedPreferences() != null && D360SdkInternalCore.getD360SharedPreferences().getOverlayWaiting() == 1) { 
			D360Log.i("(D360Sdk#onResume()) Overlay is waiting!");
			
			Intent intent = new Intent(a, D360DisplayOverlayActivity.class);
			// REORDER_TO_FRONT brings an existing overlay activity forward instead of stacking a
			// second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("overlayFilename", D360SdkInternalCore.getD360SharedPreferences().getOverlayPath());
			
			if (a != null) {
				a.startActivity(intent);
			}
			
			D360SdkInternalCore.getD360SharedPreferences().setOverlayWaiting(0);
			D360SdkInternalCore.getD360SharedPreferences().setOverlayPath(null);
		}
	}
	
	/**
	 * To be called in the onPause block of the client's Activity.
	 * Unregisters the broadcast receiver.
	 * 
	 * @param a Activity in its onPause() method.
	 */
	public static void onPause(Activity a) {
	
		if (a != null)
			D360Log.i("(D360Sdk#onPause()) Pausing activity: " + a.getClass().getName());
		
		// Unregister errors, such as for a receiver never registered with this activity, are
		// logged and swallowed.
		if (d360Receiver != null && a != null) {
			
			try {
				a.unregisterReceiver(d360Receiver);
			} catch (Exception e) {
				D360Log.e("(D360Sdk#onPause()) Error while unregistering receiver");
			}
		}
		
		if (d360Receiver == null)
			D360Log.i("(D360Sdk#onPause()) Broadcast Receiver unregistered");
	}
	
	/**
	 * To be called in the onStop block of the client's Activity.
	 * Tracks 'appClosed' when the app is no longer in the foreground.
	 * 
	 * @param a Activity in its onStop() method.
	 */
	public static void onStop(Activity a) {
		
		if (a != null)
			D360Log.i("(D360Sdk#onStop()) Stopping activity: " + a.getClass().getName());
		
		if (D360SdkInternalCore.getApplicationStateService() != null) {
			D360SdkInternalCore.getApplicationStateService().setActivityHidden(a);
			
			// appClosed is tracked only when the state service reports the app is no longer in the
			// foreground. Clearing appIsOpened here re-arms start tracking in onStart.
			if (!D360SdkInternalCore.getApplicationStateService().isApplicationInForeground()) {
				appIsOpened = false;
				D360SdkInternalCore.trackAppClosed();
			}
		}
		
		// Called only when unloading an activity.
		D360SdkInternalCore.resetCurrentInstance();
	}
	
	/**
	 * To be called in the onDestroy block of the client's Activity.
	 * 
	 * @param a Activity in its onDestroy() method.
	 */
	public static void onDestroy(Activity a) {
	
		if (a != null)
			D360Log.i("(D360Sdk#onDestroy()) Destroying activity: " + a.getClass().getName());
		
		if (D360SdkInternalCore.getApplicationStateService() != null)
			D360SdkInternalCore.getApplicationStateService().setActivityDestroyed(a);
			
		// Called only when unloading an activity.
		D360SdkInternalCore.resetCurrentInstance();
	}
	
	/**
	 * After being signaled by the client app, sets the
	 * 'isUpdated' property.
	 * 
	 * @param update Set it to true when required.
	 */
	public static void customerAppIsUpdated(boolean update) {
		
		D360SdkInternalCore.setAppIsUpdated(update);
	}
	
	/**
	 * Sets whether the SDK may track events.
	 * 
	 * @param canTrack requested tracking state.
	 * @param trackByDefault current tracking state.
	 */
	public static void setTrackEventsState(boolean canTrack, boolean trackByDefault) {
		
		D360SdkInternalCore.getD360SharedPreferences().setCanTrackEvents(canTrack);
		D360Events.getInstance().sdkDoNotTrack(canTrack, trackByDefault);
	}
	
	/**
	 * Sends an event to the server with a list of parameters.
	 * An existing "name" key in the data is copied to "data_name".
	 * 
	 * @param name Event name; must start with an upper-case letter and contain only alpha-numeric chars.
	 * @param data Parameters to be sent with the event.
	 */
	public static void trackEventWithParameters(String name, JSONObject data) {
		if (data == null) {
			data = new JSONObject();
		}
		
		// A caller-supplied "name" is kept as "data_name" because "name" is overwritten with the
		// event name below. The caller's JSONObject is modified in place, even when the event name
		// is then rejected.
		if (data.has("name")) {
			try {
				data.put("data_name", data.get("name"));
			} catch (JSONException e) {
				D360Log.handleException(e);
			}
		}
				
		boolean correctName = true;
		// matches needs the whole name to fit: one upper-case letter followed by at least one
		// letter or digit. "Purchase" passes; "A", "purchase" and "Buy_Item" are rejected and
		// nothing is sent.
		String nameFormat = "([A-Z])([a-zA-Z0-9])+$";
		
		if (!name.matches(nameFormat)) {
			D360Log.e("360dialog", "Event name " + name
					+ " is not compatible with naming convention. Please, use alpha-numeric chars, no spaces, no special chars. Name format regexp: "
					+ nameFormat);
			
			correctName = false;
		}
		
		if (correctName) {
			// Example: name "Buy" with data {"name":"sword"} is sent as
			// {"name":"ev_Buy","data_name":"sword"}.
			name = "ev_" + name;
			
			try {
				data.put("name", name);
			} catch (JSONException e) {
				D360Log.handleException(e);
			}
			
			// Without an events service the event is dropped without a log.
			if (D360SdkInternalCore.getEventsService() != null) {
				D360SdkInternalCore.getEventsService().sendEvent(D360Config.getEventsUri(), "POST", data, false);
			}
		}
	}

	public static void setSessionSecondInterval(long seconds) {
		Session.setSessionSecondInterval(seconds);
	}

	public static void setDebugMode(Boolean debug) {
		D360Log.DEBUG = debug;
	}
	
	/**
	 * Returns true if overlay is open.
	 * 
	 * @return true if overlay is visible, false if hidden.
	 */
	public static boolean isOverlayVisible() {
		return Manager.getInstance().isRunning("overlayActivity");
	}

	
	/**
	 * Send test group name to the server and subscribe to this test group.
	 *  
	 * @param groupName name of the group you want to be attached to.
	 * 
	 */
	public static void subscribeToTestGroup(String groupName) {
		
		D360SdkInternalCore.getEventsService().testSubscribeToTestGroup(groupName);
	}
	
	
	/**
	 * Updates device, appInstance or person data on the server.
	 * 
	 * @param crmObj
	 * 		-	D360Sdk.CRM_OBJECT_APPINSTANCE to update appInstance data
	 * 		-	D360Sdk.CRM_OBJECT_DEVICE to update device data
	 * 		-	D360Sdk.CRM_OBJECT_PERSON to update person data 
	 * 
	 * @param data JSON containing the data to update
	 *  
	 */
	public static void updateCrmData(String crmObj, JSONObject data) {
		
		// crmObj is matched ignoring case. Null or any other value is ignored without a log.
		if (crmObj != null && (crmObj.equalsIgnoreCase(CRM_OBJECT_PERSON) || crmObj.equalsIgnoreCase(CRM_OBJECT_APPINSTANCE) ||
				crmObj.equalsIgnoreCase(CRM_OBJECT_DEVICE))) {
			String uri = null;
			
			if (crmObj.equalsIgnoreCase(CRM_OBJECT_DEVICE)) {
				uri = D360Config.getDevicesUri(D360SdkInternalCore.getExternalStorage().getDeviceId()); 
			}
			
			if (crmObj.equalsIgnoreCase(CRM_OBJECT_APPINSTANCE)) {
				uri = D360Config.getAppInstanceUri(D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId());
			} 
			
			if (crmObj.equalsIgnoreCase(CRM_OBJECT_PERSON)) {
				uri = D360Config.getPersonUri(D360SdkInternalCore.getExternalStorage().getPersonId());
			}
			
			// Null data or a missing URI is only logged. Otherwise the JSON is queued as a PATCH,
			// not sent directly.
			if (uri == null || data == null) {
				D360Log.e("360dialog", "Incorrect values given for D360Sdk.updateCrmData()");
			} else {
				D360SdkInternalCore.getQueue().addToHttpQueue(uri, "PATCH", data.toString());
			}
		}
	}
	
	/**
	 * Updates a single key of the given CRM object.
	 * 
	 * @param crmObj
	 * 		-	D360Sdk.CRM_OBJECT_APPINSTANCE to update appInstance data
	 * 		-	D360Sdk.CRM_OBJECT_DEVICE to update device data
	 * 		-	D360Sdk.CRM_OBJECT_PERSON to update person data 
	 * @param key key to update
	 * @param value new value
	 *  
	 */
	public static void updateCrmData(String crmObj, String key, String value) {
		
		// A null key or value does nothing. If put fails, the object stays empty and no update is
		// queued.
		if (key != null && value != null) {
			JSONObject data = new JSONObject();
			
			try {
				data.put(key, value);
			} catch (JSONException e) {
				D360Log.e("360dialog", "Invalid data given for D360Sdk.updateCrmData()");
			}
			
			if (data.length() > 0) {
				updateCrmData(crmObj, data);	
			}
		}
	}
	
	/**
	 * Returns the current version of the SDK.
	 *
	 * @return String containing the SDK version.
	 */
	public static String getVersion() {
		return Version.getSdkVersion();
	}
	
	/**
	 * Returns the test identifier assigned to the device related to this app.
	 * 
	 * @return test identifier
	 */
	public static String getTestId() {
		
		return D360SdkInternalCore.getD360SharedPreferences().getTestId();
	}
		
	
	/**
	 * Returns true if the SDK is already started, otherwise false.
	 */
	public static boolean isSdkStarted() {
		
		// The SDK counts as started once it holds an application context.
		return D360SdkInternalCore.getApplicationContext() != null;
	}



	public static class PrivacyConfig {
		
		public final static String MOBILE_CARRIER_NAME = "MobileCarrierName";
		public final static String MOBILE_CARRIER_MNC = "MobileCarrierMnc";
		public final static String MOBILE_CARRIER_MCC = "MobileCarrierMcc";
		public final static String MOBILE_CARRIER_ICC = "MobileCarrierIcc"; 
		public final static String HARDWARE_ID = "HardwareId";
			

		/**
		 * Allows customer to turn on/off tracking of particular attribute.
		 * Use the {@link PrivacyConfig} constants for field names.
		 * 
		 * @param field - Name of the field, whose tracking state will be updated
		 * @param tracked - boolean 'true' stands for enabled tracking, 'false' for disabled.
		 * 
		 */
		public static void updateFieldTrackState(String field, boolean tracked) {
			// Failures are logged and swallowed, so no Exception reaches the caller.
			try {
				D360SdkInternalCore.PrivacySettings.updateField(field, tracked);
			} catch (Exception e) {
				D360Log.e("(D360Sdk.PrivacyConfig#updateFieldTrackState()) Exception catched: "+e.getMessage());
			}
		}
	
		
		/**
		 * Returns a boolean value describing whether particular data field is tracked.
		 * Returns false if the field is not present.
		 * 
		 * @param field - name of the field to retrieve tracking information about.
		 * Use {@link PrivacyConfig} constants for specific field names.
		 * 
		 */
		public static boolean isFieldTracked(String field) {
			// An absent field, or any exception while reading preferences, yields false.
			boolean fieldIsPresent = false;
			boolean fieldIsTracked = false;
			
			try {
				fieldIsPresent = D360SdkInternalCore.getD360SharedPreferences().hasPrivacyField(field);
				
				if (fieldIsPresent) {
					fieldIsTracked = D360SdkInternalCore.getD360SharedPreferences().getPrivacyField(field);
				}
			} catch (Exception e) {
				D360Log.e("(D360Sdk.PrivacyConfig#isFieldTracked()) Exception catched: "+e.getMessage());
			}
			
			return fieldIsTracked;
		}

	}
}
