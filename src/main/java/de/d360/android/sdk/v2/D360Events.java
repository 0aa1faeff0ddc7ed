package de.d360.android.sdk.v2;

import android.content.Intent;

import de.d360.android.sdk.v2.exception.FirstStartSentException;
import de.d360.android.sdk.v2.infoUtils.AppInstanceInfo;
import de.d360.android.sdk.v2.infoUtils.DeviceInfo;
import de.d360.android.sdk.v2.infoUtils.NetworkInfo;
import de.d360.android.sdk.v2.net.D360RequestService;
import de.d360.android.sdk.v2.net.QueuedHttpRequestGateway;
import de.d360.android.sdk.v2.net.RequestUtils;
import de.d360.android.sdk.v2.parsers.CrmFirstStartResponseParser;
import de.d360.android.sdk.v2.push.GcmService;
import de.d360.android.sdk.v2.sdk.D360Config;
import de.d360.android.sdk.v2.sdk.requestModel.EventModel;
import de.d360.android.sdk.v2.storage.D360SharedPreferences;
import de.d360.android.sdk.v2.storage.ExternalStorage;
import de.d360.android.sdk.v2.utils.D360Date;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entity being responsible for sending different type of events to http queue.
 */
public class D360Events {

	/**
	 * These are JSON keys for request payloads. FIELD_ID is used both for the device id and for
	 * the person id.
	 */
	public static final String FIELD_PUSH_ENABLED = "pushEnabled";
	public static final String FIELD_GCM_TOKEN = "gcmToken";
	public static final String FIELD_DEEPLINK = "deeplink";
	public static final String FIELD_PREVIOUS_STATE = "previousState";
	public static final String FIELD_NEXT_STATE = "nextState";
	public static final String FIELD_CUSTOMER = "customer";
	public static final String FIELD_DEVICE_ID = "deviceId";
	public static final String FIELD_PERSON_ID = "personId";
	public static final String FIELD_APP_INSTANCE_ID = "appInstanceId";
    public static final String FIELD_TEST_ID = "testId";

	public static final String FIELD_NOTIFICATION_ID = "notificationId";
	public static final String FIELD_ID = "id";
	
	private D360Events() {
	}
	
	/* 
	 * Holder of the singleton instance
	 */
	private static class InstanceHolder {
		/**
		 * The holder class is loaded on the first getInstance call, and JVM class initialization
		 * builds the single instance exactly once, even across threads.
		 */
		public static final D360Events instance = new D360Events();
	}
	/* 
	 * Subscribes lazy loading singleton pattern
	 */
	public static D360Events getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * This method is used to make App First Start call.
	 * @param playStoreReferrer install referrer; if null, the one saved in shared preferences is used.
	 * @param fingerprint fingerprint; if null, the one saved in shared preferences is used.
	 * @param sendAppOpenedEvent used to trigger App Opened call after App First Start successful call.
	 * @return the first start response or null
	 */
	public String registerInCrm(String playStoreReferrer, String fingerprint, boolean sendAppOpenedEvent) {
       String response = null;
		String logMethodName = "(D360Events#registerInCrm()) ";
		
		if (D360SdkInternalCore.getD360SharedPreferences() == null || D360SdkInternalCore.getExternalStorage() == null) {
			D360Log.e(logMethodName + "Preferences: " + 
						(D360SdkInternalCore.getD360SharedPreferences() == null ? "IS NULL" : "NOT NULL") + " ExternalData: " + 
						(D360SdkInternalCore.getExternalStorage() == null ? "IS NULL" : "NOT NULL"));
		} else {
			// fall back to referrer and fingerprint saved in shared preferences
			if(playStoreReferrer == null && D360SdkInternalCore.getD360SharedPreferences().hasPlayStoreReferrer()) {
				playStoreReferrer = D360SdkInternalCore.getD360SharedPreferences().getPlayStoreReferrer();
			}
			if(fingerprint == null && D360SdkInternalCore.getD360SharedPreferences().hasFingerprint()) {
				fingerprint = D360SdkInternalCore.getD360SharedPreferences().getFingerprint();
			}     
			
			// The request is made only while the first start state is at or below NOT_ATTEMPTED.
			// In every other state the method returns null without any request, parse, GCM
			// dispatch or AppOpened event.
			if (D360SdkInternalCore.getD360SharedPreferences().getAppFirstStartState() <= D360SharedPreferences.APP_FIRST_START_NOT_ATTEMPTED) {
				if (playStoreReferrer != null && !playStoreReferrer.equals("")) {
					D360SdkInternalCore.getD360SharedPreferences().setPlayStoreReferrer(playStoreReferrer);
				}  
				if (fingerprint != null && !fingerprint.equals("")) {
					D360SdkInternalCore.getD360SharedPreferences().setFingerprint(fingerprint);
				}  				 
				D360SdkInternalCore.getD360SharedPreferences().setCanTrackEvents(true);

				JSONObject parameters = new JSONObject();
				
					JSONObject person = new JSONObject();
					
					try {	
						DeviceInfo di = new DeviceInfo();
						JSONObject device = di.getJsonDeviceInfo();

						// A device id from external storage is added only if DeviceInfo did not
						// already supply an "id".
						if (!device.has(FIELD_ID) && D360SdkInternalCore.getExternalStorage().hasDeviceId()) {
							
							device.put(FIELD_ID, D360SdkInternalCore.getExternalStorage().getDeviceId());
						}
						if (D360SdkInternalCore.getExternalStorage().hasPersonId()) {
							person.put(FIELD_ID, D360SdkInternalCore.getExternalStorage().getPersonId());
						}
					
						JSONObject appInstance = AppInstanceInfo.getAppInstancePayload();
						
						// A non-null referrer is sent even when empty. The empty string is simply
						// not saved to preferences.
						if (playStoreReferrer != null) {
							appInstance.put("installReferrer", playStoreReferrer);
						}
					
						parameters.put("device", device);
						parameters.put("appInstance", appInstance);
						// The "person" key is left out entirely when no person id is stored, not
						// sent as an empty object.
						if(person.length() != 0) {
							parameters.put("person", person);
						}
						
						JSONObject misc = new JSONObject();		
						
						if(D360SdkInternalCore.isAppUpdated()) {
							misc.put("customerAppUpdateDetected", true);
						}
						
						if(misc.length() > 0) {
							parameters.put("misc", misc);			
						}

					} catch (JSONException e) {
						D360Log.d(logMethodName +  "Invalid JSON constructed");
					}
					
					D360Log.i(logMethodName + "First start request parameters: " + parameters.toString());
					
					// send only if data present
					if (parameters.length() > 0 ) {
						QueuedHttpRequestGateway request = new QueuedHttpRequestGateway();
						try {
                            // On FirstStartSentException the response stays null, so nothing is
                            // parsed and no AppOpened event is sent.
                            response = request.makeFirstStartRequest(D360Config.getRegistrationUri(), "POST", parameters);
						} catch (FirstStartSentException e) {
                            D360Log.e(logMethodName + "First Start Request invoked after app first start");
						}
						
						if (response != null) {
							D360Log.i(logMethodName + "Parse response: " + response);
							// The response is parsed before GCM registration and before appOpened,
							// as the comment below requires. appOpened queues a non-forced event,
							// so it is only sent if canSendEvents holds at this point.
							CrmFirstStartResponseParser.parse(response);
							
							// enable gcm after response has been parsed
							if (!D360SdkInternalCore.getD360SharedPreferences().hasGcmRegistrationId()) {
								D360Log.i(logMethodName + "Now registering in GCM");
								GcmService.dispatchRegistrationService();
							}
							
							if (sendAppOpenedEvent) {
								appOpened(null, null);
							}
						} else {
							D360Log.e(logMethodName + "No response for parsing");			
						}
					}
			}
		}
		
		 D360Log.i(logMethodName + "Finishing now");
         // Null means one of these: preferences or external storage were missing, first start was
         // already attempted, or no response came back.
         return response;
	}
	
	
	/**
	 * Sends app_AppOpened event to queue.
	 * @param previousState current App activity name.
	 * @param deeplink deeplink url.
	 */
	public void appOpened(String previousState, String deeplink) {

		// AppOpened event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "app_AppOpened");

			if (previousState != null && !previousState.equals("")) {
				parameters.put(FIELD_PREVIOUS_STATE, previousState);
			}

			if (deeplink != null && !deeplink.equals("")) {
				parameters.put(FIELD_DEEPLINK, deeplink);
			}

		} catch (JSONException e) {
			D360Log.handleException(e);
		}
		// This holds whenever the "name" put succeeded, so the event is skipped only after a
		// failed first put.
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);						
		}

		//get saved hardware configuration hash
		String deviceInfoHash = null;
		if (D360SdkInternalCore.getD360SharedPreferences() != null && D360SdkInternalCore.getD360SharedPreferences().hasDeviceInfoHash()) {
			deviceInfoHash = D360SdkInternalCore.getD360SharedPreferences().getDeviceInfoHash();
		}
		appReportHardwareConfig(deviceInfoHash);
		
		
		// trigger Push
		if (D360SdkInternalCore.getD360SharedPreferences() != null && !D360SdkInternalCore.getD360SharedPreferences().hasGcmRegistrationId()) {
			D360Log.d("(D360Events#appOpened()) Trying to get GCM registration key");
			
			if (D360SdkInternalCore.getApplicationContext() != null) {
				Intent intent = new Intent(D360SdkInternalCore.getApplicationContext(), D360RequestService.class);
				intent.putExtra("action", "gcm:register");
				D360SdkInternalCore.getApplicationContext().startService(intent);
			}
		}
		
		// reset Deeplink
		if (D360SdkInternalCore.getD360SharedPreferences() != null) {
			// The stored deeplink is popped on every call, even when the deeplink argument was
			// null.
			D360SdkInternalCore.getD360SharedPreferences().popDeeplink();
		}
	}
	
	/**
	 * Sends the device info as PATCH to the devices uri if the hardware configuration hash has changed
	 * and airplane mode is off.
	 *
	 * @param savedHardwareInfoHash The hash saved in {@link D360SharedPreferences}. 
	 *        The actual hash value will be compared within this method.
	 */
	public void appReportHardwareConfig(String savedHardwareInfoHash) {
		String currentHardwareInfoHash = DeviceInfo.getDeviceInfoHash();
        boolean isAirplaneOn = D360SdkInternalCore.getApplicationStateService().isAirplaneModeOn();
		// A report goes out only when all of these hold: airplane mode is off, the current hash is
		// non-empty, a saved hash exists and the two hashes differ. With no saved hash, for
		// example on a fresh install, nothing is reported. This method does not save the new hash.
		if (!isAirplaneOn && currentHardwareInfoHash != null && !currentHardwareInfoHash.equals("") && 
				! currentHardwareInfoHash.equals(savedHardwareInfoHash) && savedHardwareInfoHash != null) {
			D360Log.d("(D360Events#appReportHardwareConfig()) Current device hash: " + savedHardwareInfoHash + ", saved hash: " + currentHardwareInfoHash);
			DeviceInfo info = new DeviceInfo();
			final JSONObject deviceInfo = info.getJsonDeviceInfo();
			
			String deviceId = null;
			
			if (D360SdkInternalCore.getExternalStorage() != null) {
				deviceId = D360SdkInternalCore.getExternalStorage().getDeviceId();
			}
			
			// The devices URI is built from the device id, so without one nothing is queued at
			// all.
			if (deviceId != null) {
				try {
					deviceInfo.put("id", deviceId);
				} catch (JSONException e) {
					D360Log.e("(D360Events#appReportHardwareConfig()) Can't add device Id to device report JSON payload");
				}
			
			final String mDeviceId = deviceId;
				
				if (D360SdkInternalCore.getActivity() != null) {
					D360SdkInternalCore.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							D360SdkInternalCore.getQueue().addToHttpQueue(D360Config.getDevicesUri(mDeviceId), "PATCH", deviceInfo.toString());
						}
					});
				} else {
					D360SdkInternalCore.getQueue().addToHttpQueue(D360Config.getDevicesUri(mDeviceId), "PATCH", deviceInfo.toString());
				}
			
			}
		}
	}
	
	/**
	 * Sends ntf_AppOpenedByNotification event to queue.
	 * @param notificationId notification id
	 * @param campaignId campaign id
	 */
	public void ntfAppOpenedByNotification(String notificationId, String campaignId, String campaignStepId, String campaignFullStepId, String senderId, String announcerNotificationId) {
		final String logMethodName = "(D360Events#ntfAppOpenedByNotification()) ";
		
		// AppOpenedByNotification event
		JSONObject parameters = new JSONObject();
		try {
			
			parameters.put("name", "ntf_AppOpenedByNotification");
			
			// Keys here are added on null checks only, so empty strings are sent. The event
			// methods that use isNotNullOrEmpty leave empty strings out.
	        if (notificationId != null) {
		        parameters.put(FIELD_NOTIFICATION_ID, notificationId);
	        }
	        if (campaignId != null) {
		        parameters.put("campaignId", campaignId);
	        }
	        if (campaignStepId != null) {
		        parameters.put("campaignStepId", campaignStepId);
	        } 
	        // Here the key is "campaignFullStepId". ntfNotificationCancelled sends the same
	        // argument under "fullCampaignStepId".
	        if (campaignFullStepId != null) {
		        parameters.put("campaignFullStepId", campaignFullStepId);
	        }
            if (senderId != null) {
                parameters.put("senderId", senderId);
            }
            if (announcerNotificationId != null) {
                parameters.put("announcerNotificationId", announcerNotificationId);
            }

		} catch (JSONException e) {
			D360Log.i(logMethodName + "Invalid JSON constructed. Message: " + e.getMessage());
		}

		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
		}
	}

    /**
     * Send appOpen with deeplink
     * @param deeplink
     */
    public void appOpenByPush(String deeplink) {

        // AppOpenedByNotification event
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("name", "ntf_AppOpenedByNotification");

            if (deeplink != null && !deeplink.equals("")) {
                parameters.put(FIELD_DEEPLINK, deeplink);
            }

        } catch (JSONException e) {
            D360Log.handleException(e);
        }

        // Push values are reset only when the event was built, and before it is handed to
        // sendEvent. Same event name as ntfAppOpenedByNotification, but it carries only the
        // deeplink.
        if (parameters.length() > 0) {
            // reset push values before sending
            D360SdkInternalCore.resetPushValues();

            sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
        }
    }

	
	/**
	 * Sends app_AppClosed event to queue.
	 * @param nextState next App activity name.
	 */
	public void appClosed(String nextState) {
		
		// AppClosed event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "app_AppClosed");

			if (nextState != null) {
				parameters.put(FIELD_NEXT_STATE, nextState);
			}

		} catch (JSONException e) {
			D360Log.handleException(e);
		}
		// The AppClosed event is sent or posted before the test overlay request and the current
		// instance are reset, and before the events pack is sent.
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);						
		}

		// disable request for test event
		D360SdkInternalCore.resetRequestForTestOverlay();

		// disable current instance from updating crm
		D360SdkInternalCore.resetCurrentInstance();
		
		// send events
		D360SdkInternalCore.getEventsPackService().send();
	}
	
	/**
	 * Updates the app instance data in CRM and dispatches GCM registration.
	 */
	public void appInstanceUpdated() {
		JSONObject payload = AppInstanceInfo.getAppInstancePayload();
		// With a null payload, neither the CRM update nor the GCM registration dispatch happens.
		if (payload != null) {
			D360Sdk.updateCrmData("appInstance", payload);
			GcmService.dispatchRegistrationService();
		}
	}

	// ###########
	// PUSH
	// ###########	

	/**
	 * Sends psh_PushReceived event to queue.
	 * @param senderId sender id
	 * @param campaignId campaign id
     * @param campaignStepId campaign step id
     * @param notificationId notification id
     * @param announcerNotificationId announcer notification id
	 */
	public void pshPushReceived(String senderId, String campaignId, String campaignStepId, String notificationId, String announcerNotificationId) {
		
		// pushReceived event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "psh_PushReceived");

            if (D360String.isNotNullOrEmpty(senderId)) {
				parameters.put("senderId", senderId);
            }

            if (D360String.isNotNullOrEmpty(campaignId)) {
				parameters.put("campaignId", campaignId);
            }

            if (D360String.isNotNullOrEmpty(campaignStepId)) {
                parameters.put("campaignStepId", campaignStepId);
            }

            if (D360String.isNotNullOrEmpty(notificationId)) {
                parameters.put(FIELD_NOTIFICATION_ID, notificationId);
            }

            if (D360String.isNotNullOrEmpty(announcerNotificationId)) {
                parameters.put("announcerNotificationId", announcerNotificationId);
            }

        } catch (JSONException e) {
			D360Log.d("(D360Events#psPushReceived()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, true);						
		}
	}
	
	/**
	 * Patches the appInstance with the gcm token and push enabled flag.
	 * @param regId gcm token allows to send GCM notifications to this device.
	 */
	public void pshPushOptInUpdate(String regId) {

		JSONObject parameters = new JSONObject();
		String appInstanceId = null;

		if (D360SdkInternalCore.getD360SharedPreferences().hasAppInstanceId()) {
			appInstanceId = D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId();
		}
		else {
			D360Log.e("(D360Sdk#trackPshPushOptInUpdate()) No app Instance Id");
		}

		if (appInstanceId!= null && !appInstanceId.equals("")) {
			try {
				// pushEnabled is sent as the string "1", not as a boolean.
				parameters.put(FIELD_GCM_TOKEN, regId);
				parameters.put(FIELD_PUSH_ENABLED, "1");

			} catch (JSONException e) {
				D360Log.d("(D360Sdk#trackPshPushOptInUpdate()) Invalid JSON created");
			}
			String uri = D360Config.getAppInstanceUri(appInstanceId);
			D360Log.d("(D360Sdk#trackPshPushOptInUpdate()) URI: " + uri + " Payload: " + parameters.toString());
			
			// make request here and parse response to save gcm id
			String response = RequestUtils.request(uri, "PATCH", parameters);
			
			CrmFirstStartResponseParser.parsePushOptInUpdate(response, regId);
		}
	}
	
	// ###########
	// DBG
	// ###########
	
	/**
	 * Sends sdk_Pong event to queue.
	 * @param senderId from delivered message used for tracking events combined with campaigns on API.
	 */
	public void dbgSendPongEvent(String senderId) {
		
		// Pong event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "sdk_Pong");

			if (senderId != null) {						
				parameters.put("senderId", senderId);
			}

		} catch (JSONException e) {
			D360Log.d("(D360Events#dbgSendPongEvent()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, true);	
			D360Log.i("(D360Events#dbgSendPongEvent()) Pong event sent");
		}
	}
	
	// ###########
	// OVERLAYS
	// ###########	
	
	/**
	 * Sends ovl_OverlayOpened event to queue.
	 * @param overlayId overlay id
	 * @param campaignId campaign id
	 * @param campaignStepId campaign step id
	 * @param senderId sender id
	 * @param notificationId notification id
	 * @param fullCampaignStepId full campaign step id
	 * @param announcerNotificationId announcer notification id
	 */
	public void ovlOverlayOpened(String overlayId, String campaignId, String campaignStepId, String senderId, String notificationId, String fullCampaignStepId, String announcerNotificationId) {
		
		// OverlayOpened event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "ovl_OverlayOpened");

            if (D360String.isNotNullOrEmpty(overlayId)) {							
				parameters.put("overlayId", overlayId);
            }

            if (D360String.isNotNullOrEmpty(campaignId)) {							
				parameters.put("campaignId", campaignId);
            }

            if (D360String.isNotNullOrEmpty(campaignStepId)) {						
				parameters.put("campaignStepId", campaignStepId);
            }

            if (D360String.isNotNullOrEmpty(senderId)) {								
				parameters.put("senderId", senderId);
            }

            if (D360String.isNotNullOrEmpty(notificationId)) {
				parameters.put(FIELD_NOTIFICATION_ID, notificationId);
            }

            if (D360String.isNotNullOrEmpty(fullCampaignStepId)) {
				parameters.put("fullCampaignStepId", fullCampaignStepId);
            }

            if (D360String.isNotNullOrEmpty(announcerNotificationId)) {
                parameters.put("announcerNotificationId", announcerNotificationId);
            }

        } catch (JSONException e) {
			D360Log.d("(D360Events#ovlOverlayOpened()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
		}
	}
	
	
	/**
	 * Sends ovl_OverlayClicked event to queue.
	 * @param overlayId overlay id
	 * @param campaignId campaign id
	 * @param campaignStepId campaign step id
	 * @param senderId sender id
	 * @param notificationId notification id
	 * @param fullCampaignStepId full campaign step id
	 * @param announcerNotificationId announcer notification id
	 */
	public void ovlOverlayClicked(String overlayId, String campaignId, String campaignStepId, String senderId, String notificationId, String fullCampaignStepId, String announcerNotificationId) {
		
		// OverlayClicked event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "ovl_OverlayClicked");

            if (D360String.isNotNullOrEmpty(overlayId)) {
				parameters.put("overlayId", overlayId);
            }

            if (D360String.isNotNullOrEmpty(campaignId)) {
				parameters.put("campaignId", campaignId);
            }

            if (D360String.isNotNullOrEmpty(campaignStepId)) {
				parameters.put("campaignStepId", campaignStepId);
            }

            if (D360String.isNotNullOrEmpty(senderId)) {
				parameters.put("senderId", senderId);
            }

            if (D360String.isNotNullOrEmpty(notificationId)) {
				parameters.put(FIELD_NOTIFICATION_ID, notificationId);
            }

            if (D360String.isNotNullOrEmpty(fullCampaignStepId)) {
				parameters.put("fullCampaignStepId", fullCampaignStepId);
            }

            if (D360String.isNotNullOrEmpty(announcerNotificationId)) {
                parameters.put("announcerNotificationId", announcerNotificationId);
            }

        } catch (JSONException e) {
			D360Log.d("(D360Events#ovlOverlayClicked()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
		}
	}
	
	/**
	 * Sends ovl_OverlayClosed event to queue.
	 * @param overlayId overlay id
	 * @param campaignId campaign id
	 * @param campaignStepId campaign step id
	 * @param senderId sender id
	 * @param notificationId notification id
	 * @param fullCampaignStepId full campaign step id
	 * @param announcerNotificationId announcer notification id
	 */
	public void ovlOverlayClosed(String overlayId, String campaignId, String campaignStepId, String senderId, String notificationId, String fullCampaignStepId, String announcerNotificationId) {
		
		// OverlayClosed event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "ovl_OverlayClosed");
            if (D360String.isNotNullOrEmpty(overlayId)) {
				parameters.put("overlayId", overlayId);
            }

            if (D360String.isNotNullOrEmpty(campaignId)) {
				parameters.put("campaignId", campaignId);
            }

            if (D360String.isNotNullOrEmpty(campaignStepId)) {
				parameters.put("campaignStepId", campaignStepId);
            }

            if (D360String.isNotNullOrEmpty(senderId)) {
				parameters.put("senderId", senderId);
            }

            if (D360String.isNotNullOrEmpty(notificationId)) {
				parameters.put(FIELD_NOTIFICATION_ID, notificationId);
            }

            if (D360String.isNotNullOrEmpty(fullCampaignStepId)) {
				parameters.put("fullCampaignStepId", fullCampaignStepId);
            }

            if (D360String.isNotNullOrEmpty(announcerNotificationId)) {
                parameters.put("announcerNotificationId", announcerNotificationId);
            }
        } catch (JSONException e) {
			D360Log.d("(D360Events#ovlOverlayClosed()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
		}
	}
	
	/**
	 * Sends ovl_OverlayCloseButtonClicked event to queue.
	 * @param overlayId overlay id
	 * @param campaignId campaign id
	 * @param campaignStepId campaign step id
	 * @param senderId sender id
	 * @param notificationId notification id
	 * @param fullCampaignStepId full campaign step id
	 * @param announcerNotificationId announcer notification id
	 */
	public void ovlOverlayCloseButtonClicked(String overlayId, String campaignId, String campaignStepId, String senderId, String notificationId, String fullCampaignStepId, String announcerNotificationId) {
		
		// OverlayClosebuttonClicked
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "ovl_OverlayCloseButtonClicked");
            if (D360String.isNotNullOrEmpty(overlayId)) {
				parameters.put("overlayId", overlayId);
            }

            if (D360String.isNotNullOrEmpty(campaignId)) {
				parameters.put("campaignId", campaignId);
            }

            if (D360String.isNotNullOrEmpty(campaignStepId)) {
				parameters.put("campaignStepId", campaignStepId);
            }

            if (D360String.isNotNullOrEmpty(senderId)) {
				parameters.put("senderId", senderId);
            }

            if (D360String.isNotNullOrEmpty(notificationId)) {
				parameters.put(FIELD_NOTIFICATION_ID, notificationId);
            }

            if (D360String.isNotNullOrEmpty(fullCampaignStepId)) {
				parameters.put("fullCampaignStepId", fullCampaignStepId);
            }

            if (D360String.isNotNullOrEmpty(announcerNotificationId)) {
                parameters.put("announcerNotificationId", announcerNotificationId);
            }

        } catch (JSONException e) {
			D360Log.d("(D360Events#ovlOverlayCloseButtonClicked()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
		}
	}
	
	/**
	 * Sends ovl_OverlayDownloaded event to queue.
	 * @param assetUrl asset url
	 * @param overlayId overlay id
	 * @param campaignId campaign id
	 * @param campaignStepId campaign step id
	 * @param senderId sender id
	 * @param notificationId notification id
	 * @param fullCampaignStepId full campaign step id
	 */
	public void ovlOverlayDownloaded(String assetUrl, String overlayId, String campaignId, String campaignStepId, String senderId, String notificationId, String fullCampaignStepId) {
		final String logMethodName = "(D360Events#ovlOverlayDownloaded()) ";
		
		// OverlayDownloaded event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "ovl_OverlayDownloaded");

            if (D360String.isNotNullOrEmpty(assetUrl)) {
				parameters.put("assetUrl", assetUrl);
            }

            if (D360String.isNotNullOrEmpty(overlayId)) {
				parameters.put("overlayId", overlayId);
            }

            if (D360String.isNotNullOrEmpty(campaignId)) {					
				parameters.put("campaignId", campaignId);
            }

            if (D360String.isNotNullOrEmpty(campaignStepId)) {
				parameters.put("campaignStepId", campaignStepId);
            }

            if (D360String.isNotNullOrEmpty(fullCampaignStepId)) {
				parameters.put("fullCampaignStepId", fullCampaignStepId);
            }

            if (D360String.isNotNullOrEmpty(senderId)) {
				parameters.put("senderId", senderId);
            }

            if (D360String.isNotNullOrEmpty(notificationId)) {
				parameters.put(FIELD_NOTIFICATION_ID, notificationId);
            }

        } catch (JSONException e) {
			D360Log.d(logMethodName + "Invalid JSON constructed");
		}
		// AnnouncerNotificationId is not accepted here, unlike the other overlay events.
		if (parameters.length() > 0) {
			D360Log.i(logMethodName + "Parameters: " + parameters.toString());
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
		}
	}


    /**
     * Sends dbg_DuplicatedPushReceived event to queue.
     * @param senderId sender id
     */
    public void dbgDuplicatedPushReceived(String senderId) {

        // DuplicatedPushReceived event
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("name", "dbg_DuplicatedPushReceived");
            // There is no null check here. org.json's put with a null value removes the key, so a
            // null senderId is simply left out.
            parameters.put("senderId", senderId);

        } catch (JSONException e) {
            D360Log.d("(D360Events#dbgDuplicatedPushReceived()) Invalid JSON constructed");
        }
        if (parameters.length() > 0) {
            sendEvent(D360Config.getEventsUri(), "POST", parameters, true);
        }

    }
	
	/**
	 * Sends ntf_NotificationCancelled event to queue.
	 * @param notificationId notification id
	 * @param campaignId campaign id
	 * @param campaignStepId campaign step id
	 * @param campaignFullStepId full campaign step id
	 * @param senderId sender id
	 * @param announcerNotificationId announcer notification id
	 */
	public void ntfNotificationCancelled(String notificationId, String campaignId, String campaignStepId, String campaignFullStepId, String senderId, String announcerNotificationId) {
				
		// NotificationCancelled event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "ntf_NotificationCancelled");
            if (D360String.isNotNullOrEmpty(campaignId)) {	
				parameters.put("campaignId", campaignId);
            }

            if (D360String.isNotNullOrEmpty(campaignStepId)) {
				parameters.put("campaignStepId", campaignStepId);
            }

            if (D360String.isNotNullOrEmpty(campaignFullStepId)) {
				// The campaignFullStepId argument is sent under the key "fullCampaignStepId",
				// matching the overlay events.
				parameters.put("fullCampaignStepId", campaignFullStepId);
            }

            if (D360String.isNotNullOrEmpty(senderId)) {
				parameters.put("senderId", senderId);
            }

            if (D360String.isNotNullOrEmpty(notificationId)) {
				parameters.put(FIELD_NOTIFICATION_ID, notificationId);
            }

            if (D360String.isNotNullOrEmpty(announcerNotificationId)) {
                parameters.put("announcerNotificationId", announcerNotificationId);
            }

        } catch (JSONException e) {
			D360Log.d("(D360Events#ntfNotificationCancelled()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
		}
	}


	/**
	 * Sends ntf_NotificationClicked event to queue.
	 * @param notificationId notification id
	 * @param campaignId campaign id
	 * @param campaignStepId campaign step id
	 * @param campaignFullStepId full campaign step id
	 * @param senderId sender id
	 * @param announcerNotificationId announcer notification id
	 */
	public void ntfNotificationClicked(String notificationId, String campaignId, String campaignStepId, String campaignFullStepId, String senderId, String announcerNotificationId) {

		
		// NotificationClicked event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "ntf_NotificationClicked");
            // Only null is filtered, so empty strings are sent, unlike ntfNotificationCancelled.
            if (notificationId != null) {
				parameters.put(FIELD_NOTIFICATION_ID, notificationId);
            }
            if (campaignId != null) {
				parameters.put("campaignId", campaignId);
            }
            if (campaignStepId != null) {
				parameters.put("campaignStepId", campaignStepId);
            }
            if (campaignFullStepId != null) {
				parameters.put("campaignFullStepId", campaignFullStepId);
            }
            if (senderId != null) {
				parameters.put("senderId", senderId);
            }

            if (announcerNotificationId != null) {
                parameters.put("announcerNotificationId", announcerNotificationId);
            }

        } catch (JSONException e) {
			D360Log.d("(D360Events#ntfNotificationClicked()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
		}
	}
	
	/**
	 * Sends sdk_SdkDoNotTrack event to queue.
     * @param requestedState variable describing requested state
     * @param currentState variable describing current state
	 */
	public void sdkDoNotTrack(boolean requestedState, boolean currentState) {

		// DoNotTrack event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "sdk_SdkDoNotTrack");
			parameters.put("requestedState", requestedState);
			parameters.put("currentState", currentState);

		} catch (JSONException e) {
			D360Log.d("(D360Events#sdkDoNotTrack()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			// Forced, so the do-not-track change is reported even when customer event tracking is
			// off.
			sendEvent(D360Config.getEventsUri(), "POST", parameters, true);
		}
	}
	
	// ###########
	// EVENT SENDING
	// ###########
    /**
     * Prepares a single event to be send. <br/>
     * If data.name is set, it is moved to "meta.name"; data.data_name is renamed to data.name.<br/>

     * @param uri uri to the request
     * @param method method of the request. ('POST', 'PATCH', 'DELETE' 'PUT')
     * @param data json content
     */
	private EventModel prepareSingleEvent(String uri, String method, JSONObject data) {
		ExternalStorage externalStorage = D360SdkInternalCore.getExternalStorage();
		JSONObject meta = new JSONObject();
		JSONObject payload = new JSONObject();
        try {
			// The order of the two renames matters. "name" is moved into meta before "data_name"
			// becomes data.name. With the steps swapped, data_name would end up as the event name
			// in meta. Example: {"name":"app_AppOpened","data_name":"x"} becomes meta.name
			// "app_AppOpened" and data {"name":"x"}.
			if (data.has("name")) {
				meta.put("name", data.getString("name"));
				data.remove("name");
			}
			
			if (D360SdkInternalCore.getD360SharedPreferences().hasAppInstanceId()) {
				meta.put(FIELD_APP_INSTANCE_ID, D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId());							
			}
			if (externalStorage.hasDeviceId()) {
				meta.put(FIELD_DEVICE_ID, externalStorage.getDeviceId());							
			}
            if (externalStorage.hasPersonId()) {
				meta.put(FIELD_PERSON_ID, externalStorage.getPersonId());							
			}
            if (data.has("data_name")) {
                data.put("name", data.getString("data_name"));
                data.remove("data_name");
            }
			// persistent data
			meta.put("localTimeStamp", D360Date.getTimestampFromDate(new Date()));
			// A counter value is requested for every prepared event, forced ones included, so
			// eventNo is assigned when the event is built.
			meta.put("eventNo", D360SdkInternalCore.getD360SharedPreferences().getNextEventsCounter());
			meta.put("googlePlayServicesAvailable", String.valueOf(GcmService.checkPlayServices()));
			                            
            // add network type if known
            if (NetworkInfo.getNetworkType() != null) {
                meta.put("connectionInfo", NetworkInfo.getNetworkType());							
            }

            // add queue reason if there's no internet connection
            if (!RequestUtils.hasInternetConnection()) {
                meta.put("queueReason", "noInternetConnection");
            }

			// Meta is always present. Data is added only if something is left after "name" is
			// moved out. An event built only from a name gets no data key.
			if(data.length() > 0) {
				payload.put("data", data);
            }
			payload.put("meta", meta);
        }
        catch (JSONException e) {
            D360Log.handleException(e);
        }
		
		EventModel eventModel = new EventModel();
		eventModel.setUrl(uri);
		eventModel.setMethod(method);
		eventModel.setPayload(payload);
		
		D360Log.i("(D360Events#prepareSingleEvent()) EventModel payload: " + payload.toString());

        return eventModel;
    }
	

	/**
	 * Sends sdk_SessionStart event to queue.
	 */
	public void sdkSessionStart() {
		// sessionStart event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "sdk_SessionStart");
			
			// add session counter
			if (D360SdkInternalCore.getD360SharedPreferences().getSessionCounter() > 0) {
				parameters.put("sessionCounter", D360SdkInternalCore.getD360SharedPreferences().getSessionCounter());
			}

		} catch (JSONException e) {
			D360Log.d("(D360Events#sdkSessionStart()) Invalid JSON constructed");
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, true);
		}
	}

    /**
     * Sends sdk_SessionEnd event to queue.
     * @param sessionStart session start timestamp
     * @param sessionEnd session end timestamp
     */
	public void sdkSessionEnd(long sessionStart, long sessionEnd) {
		// The session length is checked below for start and end values of zero or less.
		String logMethodName = "(D360Events#sdkSessionStart()) ";

		// sessionEnd event
		JSONObject parameters = new JSONObject();
		try {
			parameters.put("name", "sdk_SessionEnd");
			
			// add session counter
			if (D360SdkInternalCore.getD360SharedPreferences().getSessionCounter() > 0) {
				parameters.put("sessionCounter", D360SdkInternalCore.getD360SharedPreferences().getSessionCounter());
			}
			
			// add session length
			if (0 < sessionStart && 0 < sessionEnd) {
				long sessionLength = sessionEnd - sessionStart;
				D360Log.i(logMethodName + "Session length: " + sessionLength + ", start: " + sessionStart + ", end: " + sessionEnd);
				if (0 < sessionLength) {
					parameters.put("sessionLength", sessionLength);				
				}
			}

		} catch (JSONException e) {
			D360Log.d((logMethodName + "Invalid JSON constructed"));
		}
		if (parameters.length() > 0) {
			sendEvent(D360Config.getEventsUri(), "POST", parameters, true);
		}
	}
	
	
	/**
	 * Checks whether events can be sent: App First Start response received, app instance id present
	 * and customer event tracking enabled.
	 */
	private boolean canSendEvents() {

		boolean send = false;

		if (D360SdkInternalCore.getD360SharedPreferences() != null) {
			// Only the exact RECEIVED state counts. All three conditions must hold. Missing
			// preferences give false.
			boolean hasAppFirstStart = D360SdkInternalCore.getD360SharedPreferences().getAppFirstStartState() == D360SharedPreferences.APP_FIRST_START_RECEIVED;
			boolean hasAppInstanceId = D360SdkInternalCore.getD360SharedPreferences().hasAppInstanceId();
			boolean canTrackEvents = D360SdkInternalCore.getD360SharedPreferences().getCanTrackCustomerEvents();

            D360Log.i("(D360Events#canSendEvents()) canTrackEvents: " + String.valueOf(canTrackEvents));

			if (hasAppFirstStart && hasAppInstanceId && canTrackEvents) {
				send = true;
			}
            D360Log.i("(D360Events#canSendEvents()) send: " + String.valueOf(send));
		}
		else {
			D360Log.e("(D360Events#canSendEvents()) Shared Preferences are not initialized!");
		}
		
		return send;
	}
	
	/**
	 * Sends event based on uri, method and data. <br/>
	 * It is only sent if events can be sent or the event is forced, otherwise it is discarded.
     * @param forceEventUpdate if set as <i>true</i> the event will be send, even if <i>can send events</i> is <i>false</i>
     * @param uri uri to the request
     * @param method method of the request. ('POST', 'PATCH', 'DELETE' 'PUT')
     * @param data json content
	 */
	public void sendEvent(String uri, String method, JSONObject data, boolean forceEventUpdate) {

		// Unforced events are dropped, not kept for later, until canSendEvents holds. Only
		// pshPushReceived, dbgSendPongEvent, dbgDuplicatedPushReceived, sdkDoNotTrack,
		// sdkSessionStart and sdkSessionEnd pass true. They are queued even before the first start
		// response and with tracking off.
		if (canSendEvents() || forceEventUpdate) {

			// prepareSingleEvent changes the caller's JSONObject in place: it removes "name" and
			// renames "data_name". Do not reuse a parameters object after passing it here.
			final EventModel eventModel = prepareSingleEvent(uri, method, data);
			
			// Values are copied into finals here because the Runnable may run later on the UI
			// thread. The payload is serialized now, so localTimeStamp and eventNo belong to this
			// call, not to the time the queue receives the request.
			final String mUri = eventModel.getUrl();
			final String mMethod = eventModel.getMethod();
			final String mPayload = eventModel.getPayload().toString();

			// With an Activity, the enqueue is posted to the UI thread and happens after this
			// method returns. Without one, it runs on the calling thread before returning.
			if (D360SdkInternalCore.getActivity() != null) {
				D360SdkInternalCore.getActivity().runOnUiThread(
						new Runnable() {
							public void run() {
								D360SdkInternalCore.getQueue().addToHttpQueue(mUri, mMethod, mPayload);
							}
						});
			} else {
				D360SdkInternalCore.getQueue().addToHttpQueue(mUri, mMethod, mPayload);				
			}
		}
	}
	
	
	/**
	 * Sends event based on uri, method and data. <br/>
	 * Its difference from a simple #sendEvent with JSONObject is a single data field - it won't create a name for the data,
	 * the uri is given externally.
	 * @param uri
	 * @param method
	 * @param arr
	 */
	public void sendEvent(String uri, String method, JSONArray arr) {

		// Never forced, and there is no meta wrapping. The array is queued exactly as given, once
		// canSendEvents holds.
		if (canSendEvents()) {
			final String mUri = uri;
			final String mMethod = method;
			final String mPayload = arr.toString();

			if (D360SdkInternalCore.getActivity() != null) {
				D360SdkInternalCore.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								D360SdkInternalCore.getQueue().addToHttpQueue(mUri, mMethod, mPayload);
							}
						});
			} else {
				D360SdkInternalCore.getQueue().addToHttpQueue(mUri, mMethod, mPayload);
			}
		}
	}
	
	
	/**
	 * Sends test_SubscribeToTestGroup event to queue. 
	 */
    public void testSubscribeToTestGroup(String requestedTestGroupName) {
        final String logMethodName = "(D360Events#testSubscribeToTestGroup()) ";

        // SubscribeToTestGroup event
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("name", "test_SubscribeToTestGroup");

           if (requestedTestGroupName != null) {
               parameters.put("groupName", requestedTestGroupName);
           }

        } catch (JSONException e) {
            D360Log.d(logMethodName +  "Invalid JSON constructed");
        }
        if (parameters.length() > 0) {
            D360Log.i(logMethodName + "Parameters: " + parameters.toString());
            // Not forced, so the subscription is dropped until first start has been received and
            // tracking is enabled.
            sendEvent(D360Config.getEventsUri(), "POST", parameters, false);
        }

    }
}
