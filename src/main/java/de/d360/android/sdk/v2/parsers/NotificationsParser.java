package de.d360.android.sdk.v2.parsers;

import de.d360.android.sdk.v2.net.D360AsyncTask;
import de.d360.android.sdk.v2.net.RequestUtils;
import de.d360.android.sdk.v2.sdk.D360Config;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Parser for dealing with notifications objects received from D360 backend, requested via POST for obtaining new
 * pending notifications.
 * </p>
 * <p>
 * After consuming the items described in the list (i.e. each notification) a new HTTP request is made to confirm the
 * receiving of the same items to the backend. The confirmation uses an MD5 checksum of the concatenated IDs of
 * the received notifications as an item POST payload.
 * </p>
 */
public class NotificationsParser {
	
	protected static final String JSON_NOTIFICATIONS_FIELD = "notifications";

	/**
	 * Static, so shared by all instances. It keeps the "id" of an earlier response when a later
	 * one has none, and is null until the first one arrives.
	 */
	protected static String PACKAGE_ID = null;
	
	public static final String PAYLOAD_TYPE = "type";
	public static final String PAYLOAD_ASSETID = "assetId";
	public static final String PAYLOAD_PAYLOAD = "payload";
	public static final String PAYLOAD_ASSTEURL = "assetUrl";
	public static final String PAYLOAD_WHEN = "when";
	
	public static final String TYPE_OVERLAY = "overlay";	
	
	protected String NOTIFICATIONS_URI;
	
	/**
	 * Default constructor
	 */
	public NotificationsParser() {
		if (D360SdkInternalCore.getD360SharedPreferences() != null && D360SdkInternalCore.getD360SharedPreferences().hasAppInstanceId()) {
			NOTIFICATIONS_URI = D360Config.getNotificationsUri(D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId());
			NotificationsGetter serviceResponse = new NotificationsGetter();
			serviceResponse.setMethod("POST");
			serviceResponse.setPayload(null);
			serviceResponse.execute(NOTIFICATIONS_URI);
		}
	}

	/**
	 * Performs the parsing for the REST response.
	 * 
	 * @param responseObject	Response from D360 backend
	 */
	public void parseNotifications(JSONObject responseObject) {
		
		if ((responseObject != null) && (responseObject.has("data"))) {
			
			JSONObject dataObject = null;
			boolean isNotification = false;
			
			// extract "data" object from response
			try {
				dataObject = responseObject.getJSONObject("data");
			} catch (JSONException e) {
				D360Log.e("(Notifications#parseNotifications()) Invalid JSON data field");
				// no data available, we don't care
			}
			
			// check if notification section is populated
			if (dataObject != null && dataObject.has(JSON_NOTIFICATIONS_FIELD)) {
				try {
					// Only an empty string counts as "no notifications". Any other value passes
					// here. A value that is not an array then fails at getJSONArray and yields an
					// empty ID list.
					if (!dataObject.get(JSON_NOTIFICATIONS_FIELD).equals("")) { // check if notification field is not empty 
						isNotification = true;
					}
				} catch (JSONException e) {
					D360Log.e("(Notifications#parseNotifications()) Error while parsing notifications section of payload");
					// no handling is needed, we'll simply assume no notifications are available
					isNotification = false;
				}
			}
			
			// parse pending notifications
			if (isNotification) {				
				JSONArray notificationsArray = null;
				try{
					if(dataObject.has("id"))
						PACKAGE_ID = dataObject.getString("id");
					notificationsArray = dataObject.getJSONArray(JSON_NOTIFICATIONS_FIELD);
				}
				catch(JSONException ex){
					D360Log.e("(Notifications#parseNotifications()) Error getting array with notifications"); 
					// no notifications array in response, nothing to do
				}
				
				List<String> ids = new ArrayList<String>();
				
				if(notificationsArray != null){
					for (int i = 0; i < notificationsArray.length(); i++) {
					
						JSONObject payload;
						// The payload is read before the ID, so an entry without a payload object
						// is neither handled nor confirmed. handlePayloadType catches its own JSON
						// errors, so the ID is confirmed whatever the payload type.
						try {
							JSONObject notification = notificationsArray.getJSONObject(i);
							payload = notification.getJSONObject(PAYLOAD_PAYLOAD);
							ids.add(notification.getString("id"));
							this.handlePayloadType(payload);
						} catch (JSONException e) {
							// no notification field in response, nothing to do
							D360Log.e("(Notifications#parseNotifications()) invalid notification JSON in notifications collection in response");
						}
					}	
				}
				
				D360Log.i("(NotificationParser#parseNotifications()) Array with IDs: "+ids.toString());	
								
				// confirming processing IDs
				String checksumId = "";
				for(String elementId : ids)
					checksumId = checksumId + elementId;				

				String checksum = null;
				// With no collected IDs, no checksum is made and no confirmation is sent.
				if(!checksumId.equals(""))
					checksum = D360String.md5(checksumId);
				
				if(checksum != null){
				    JSONObject mParameters = null;
				    
				    try {
				    	// prepare parameter JSON for the confirmation request
						mParameters = new JSONObject();
						mParameters.put("checksum", checksum);
					} catch (JSONException e) {
						D360Log.e("(Notifications#parseNotifications()) Can't prepare parameters for sending confirmation on notifications pop");
					}
				   	// The confirm URI carries PACKAGE_ID, which may come from this response, from
				   	// an earlier one, or be null.
				   	final String uri = D360Config.getNotificationsConfirmUri(D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId(), PACKAGE_ID);
				   	// The anonymous Runnable can only capture final locals. The value is null if
				   	// building the parameters failed.
				   	final JSONObject confirmParameters = mParameters;
					// The confirmation request runs on its own thread so the network call does not
					// block the caller.
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							RequestUtils.request(uri, "POST", confirmParameters);
						}
									    	
				    });
					thread.start();
				}
			}
		}
	}
	

	/**
	 * Handles payload depending on its type.
	 * 
	 * @param payload					Payload for the notification/local trigger
	 */
	private void handlePayloadType(JSONObject payload) {
		try {
			if (payload != null && payload.getString(PAYLOAD_TYPE).equals(TYPE_OVERLAY)) {
				this.handleOverlay(payload);
			}
		} catch (JSONException e) {
			D360Log.d("(NotificationParser#handlePayloadType()) Can't parseRestResponse payload contents: "+payload.toString());
		}
	}
	
	/**
	 * Handles parsing of overlay fields from the payload and calls {@link OverlayParser#parse()} for further processing.
	 * 
	 * @param payload		Payload for the notification/local trigger
	 */
	private void handleOverlay(JSONObject payload) {
		OverlayParser parser = new OverlayParser(payload);
		parser.parse();		
	}
	
	/**
	 * Performs getting and parsing of notifications received from D360 backend.
	 */
	private class NotificationsGetter extends D360AsyncTask {

		private JSONObject payload = null;
		private String method;
		
		/**
		 * Sets the method to be used.
		 * 
		 * @param method
		 */
		public void setMethod(String method) {
			this.method = method;
		}
		
		/**
		 * Sets the payload
		 * 
		 * @param payload
		 */
		public void setPayload(JSONObject payload) {
			this.payload = payload;
		}
		
		@Override
		public String makeRequest(String url) {
			String response = null;
			// Without setMethod no request is made. The response stays null and onPostExecute does
			// nothing.
			if (this.method != null) {
				response = RequestUtils.request(url, this.method, payload);
			}
			return response;
		}		

		@Override
		public void onPostExecute(String response) {
			if (response != null) {
				// parse response
				JSONObject responseObject = null;
				try {
					responseObject = new JSONObject(response);
				} catch (JSONException ex) {
					D360Log.d("(NotificationsParserOld.NotificationsGetter#onPostExecute()) Invalid response received");
				}
				if (responseObject != null) {					
					// parse the notifications
					parseNotifications(responseObject);
				}
			}
		}
	}

}
