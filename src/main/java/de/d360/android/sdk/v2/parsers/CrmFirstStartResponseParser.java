/*
 * Parses the backend's first-start JSON reply, saves the identifiers it carries and hands any
 * client actions to ActionsParser. parse() builds the JSON object, passes the "data" section to
 * parseDataSection() and then always runs ActionsParser; a missing or unparseable reply instead
 * broadcasts "overlay:error" so a running overlay activity stops waiting. Identifiers go to shared
 * preferences or external storage, and each one is written only if none is stored yet.
 * parsePushOptInUpdate() is a separate entry point that stores the push registration ID once.
 */
package de.d360.android.sdk.v2.parsers;

import android.content.Intent;

import de.d360.android.sdk.v2.infoUtils.AppInstanceInfo;
import de.d360.android.sdk.v2.sdk.thread.Manager;
import de.d360.android.sdk.v2.storage.D360SharedPreferences;
import de.d360.android.sdk.v2.storage.ExternalStorage;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses D360 CRM first start response and updates the internal representation of the object in the mobile app. Depending
 * on actions sent, Overlays could be handled from this parser.
 */
public class CrmFirstStartResponseParser {
	
	public static void parse(String response) {
		
		JSONObject responseObject = null;
		// A null or empty reply leaves responseObject null, so control goes to the error broadcast
		// branch below.
		if ((response != null) && (!response.equals(""))) {
			try {
				responseObject = new JSONObject(response);
			} catch (JSONException ex) {
				D360Log.e("(CrmFirstStartResponseParser#parseRestResponse()) Invalid response received: " + response);			
			}
		}
		
		if (responseObject != null) {
			
			JSONObject data = null;	
			JSONArray clientActions = null;		
			// Both keys are read in one try, so if reading "data" throws, "clientActions" is never
			// read and stays null.
			try{
				if (responseObject.has("data"))
					data = responseObject.getJSONObject("data");
				if (responseObject.has("clientActions"))
					clientActions = responseObject.getJSONArray("clientActions");							
			}
			catch(JSONException ex){
				D360Log.d("(CrmFirstStartResponseParser#parseRestResponse()) No expected sections in JSON response");				
			}																								
			
			if(data == null)
				D360Log.i("(CrmFirstStartResponseParser#parseRestResponse()) No task for me");
			else
				parseDataSection(data);		
					
			// Runs even when "data" is absent; clientActions is null when the key is missing or
			// its lookup failed.
			ActionsParser actionsParser = new ActionsParser(clientActions);
			actionsParser.parse();				
			
		} else {
			// no or invalid response
			if (D360SdkInternalCore.getApplicationContext() != null && Manager.getInstance().isRunning("overlayActivity")) {
				// send broadcast to stop waiting
				Intent intent = new Intent();
				intent.setAction("de.d360.android.sdk.v2.broadcast.D360InstallReceiver");
				intent.putExtra("action", "overlay:error");
				D360SdkInternalCore.getApplicationContext().sendBroadcast(intent);
			}			
		}		
	}
	
	private static void parseDataSection(JSONObject data){
		D360SharedPreferences sharedPreferencesModel = D360SdkInternalCore.getD360SharedPreferences();
		ExternalStorage externalStorageModel = D360SdkInternalCore.getExternalStorage();
		
		// Each identifier is written only when none is stored, so the first value received wins
		// and later replies never overwrite it.
		if (data.has("customer") && sharedPreferencesModel != null && !sharedPreferencesModel.hasCustomerName()) {
			try {
				sharedPreferencesModel.setCustomerName(data.getString("customer"));
			} catch (JSONException e) {
				D360Log.handleException(e);
			}
		}
		if (data.has("id") && sharedPreferencesModel != null && !sharedPreferencesModel.hasAppInstanceId()) {
			try {
				sharedPreferencesModel.setAppInstanceId(data.getString("id"));
			} catch (JSONException e) {
				D360Log.handleException(e);
			}
		}
		
		if (data.has("deviceId") && externalStorageModel != null && !externalStorageModel.hasDeviceId()) {
			try {
				externalStorageModel.setDeviceId(data.getString("deviceId"));
			} catch (JSONException e) {
				D360Log.handleException(e);
			}
		}
		
		if (data.has("personId") && externalStorageModel != null && !externalStorageModel.hasPersonId()) {
			try {
				externalStorageModel.setPersonId(data.getString("personId"));
			} catch (JSONException e) {
				D360Log.handleException(e);
			}
		}
		
		if (data.has("testId") && sharedPreferencesModel != null && !sharedPreferencesModel.hasTestId()) {
			try {
				sharedPreferencesModel.setTestId(data.getString("testId"));
			} catch (JSONException e) {
				D360Log.handleException(e);
			}
		}
		
		// The first-start state is marked received whenever the reply has both "id" and "deviceId"
		// keys, whether they were saved now or earlier.
		if (data.has("id") && data.has("deviceId") && sharedPreferencesModel != null) {
			sharedPreferencesModel.setAppFirstStartState(D360SharedPreferences.APP_FIRST_START_RECEIVED);
		}		
	}
	
	/**
	 * Saves the GCM registration ID locally.
	 * 
	 * @param response	Response received from the D360 CRM
	 * @param regId		GCM registration ID
	 */
	public static void parsePushOptInUpdate(String response, String regId) {
		// The response is only logged; the registration ID comes from the caller.
		D360Log.d("(CrmFirstStartResponseParser#parsePushOptInUpdate()) Response: " + response);
	
		if(D360SdkInternalCore.getD360SharedPreferences() != null){
			D360SharedPreferences preferences = D360SdkInternalCore.getD360SharedPreferences();
		
			// The ID and the current app version are stored together, and only if no registration
			// ID exists yet.
			if (!preferences.hasGcmRegistrationId()) {
				D360Log.d("(CrmFirstStartResponseParser#parsePushOptInUpdate()) Saving GCM registration ID: " + regId);
				preferences.setGcmRegistrationId(regId);
				preferences.setAppVersion(AppInstanceInfo.getAppVersion());
			}
		}
		else
			D360Log.e("(CrmFirstStartResponseParser#parsePushOptInUpdate()) Preferences instance is null!");
		
	}

}
