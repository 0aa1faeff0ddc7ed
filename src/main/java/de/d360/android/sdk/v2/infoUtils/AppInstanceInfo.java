/*
 * Builds the app-instance JSON payload from the app version, the SDK version and an optional test
 * flag, then md5-hashes it so changes can be detected. getAppVersion computes the version string
 * once and caches it; getAppInstancePayload feeds getAppInstanceHash, which
 * checkIfAppInstanceWasUpdated compares with the hash kept in shared preferences. On a change it
 * stores the new hash and tells the events service. Everything reads its context and preferences
 * from D360SdkInternalCore, so that core must be set up before these calls give real values.
 */
package de.d360.android.sdk.v2.infoUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.d360.android.sdk.v2.sdk.Version;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstanceInfo {
	
	protected static final String FIELD_APP_VERSION = "appVersion";
	
	protected static final String FIELD_SDK_VERSION = "sdkVersion";

	protected static final String FIELD_TEST = "test";
	
	/**
	 * the cached version string of the app ("<name>.<code>")
	 */
	protected static String APP_VERSION = null;

	
	/**
	 * Get AppVersion
	 * 
	 * The Version String is something like "<name>.<code>"
	 * 
	 * e.g. "1.0.102"
	 * 
	 * @return appVersion
	 */
	public static String getAppVersion() {
				
		// The result is cached for the process even when no context was available: context null
		// leaves manager and info null, so version becomes "1.0" with versionCode 0 and "1.0.0" is
		// cached for all later calls.
		if ( APP_VERSION == null ) {

			Context context = D360SdkInternalCore.getApplicationContext();
	
			PackageManager manager = null;
			if ( context != null ) {
				manager = context.getPackageManager();
			}
			PackageInfo info = null;
			if ( manager != null ) {
				try {
					info = manager.getPackageInfo( context.getPackageName(), 0 );
					
				} catch (PackageManager.NameNotFoundException e) {
					D360Log.e( "Can't get information from PackageManager" );
				}		    	
			}
			
	        String version = null;
	        int versionCode = 0;
	        if ( info != null ) {
		        version = info.versionName;
		        versionCode = info.versionCode;
	        }
	        if ( version == null ) {
	        	version = "1.0";
	        	D360Log.i("360dialog","It is recommended, that you have versioName in your AndroidManifest.xml file set");
	        }
	        
	        // The name and code are joined with a dot, e.g. versionName "2.3" and versionCode 102
	        // give "2.3.102".
	        APP_VERSION = String.valueOf(version + "." + versionCode);
		}
		
		return APP_VERSION;

	}
	
	/**
	 * Get SDKVersion
	 * 
	 * @return SDKversion
	 */
	public static String getSdkVersion() {
		
		return Version.getSdkVersion();

	}
	
	
	/**
	 * This method composes JSON payload with appInstance info.
	 * 
	 * It takes the app version and the sdk version.
	 * 
	 * @return the appInstanceInfo JSON object
	 */
	public static JSONObject getAppInstancePayload() {

		JSONObject appInstance = new JSONObject();
		try {
			appInstance.put(FIELD_APP_VERSION, getAppVersion());
			appInstance.put(FIELD_SDK_VERSION, getSdkVersion());
			// The test flag is part of the payload, so switching test mode on or off changes the
			// hash and counts as an update.
			if ( D360SdkInternalCore.isRequestForTestId() ) {
				appInstance.put( FIELD_TEST , 1 );
			}			
		} catch (JSONException e) {
			D360Log.e("(AppInstanceInfo#getAppInstancePayload()) Invalid payload created for appInstance");
		}

		return appInstance;
	}

	public static String getAppInstanceHash() {
		JSONObject appInstanceHashPayload = getAppInstancePayload();
		return D360String.md5(appInstanceHashPayload.toString());		
	}
	
	public static void checkIfAppInstanceWasUpdated() {

		if ( null != D360SdkInternalCore.getD360SharedPreferences() ) {
			String previousSavedAppInstanceHash = D360SdkInternalCore.getD360SharedPreferences().getAppInstanceHash();
			String currentAppInstanceHash = getAppInstanceHash();

			// An empty stored hash skips the update, and this method never stores a first hash
			// itself, so only a hash saved elsewhere can trigger dispatch.
			if ( !previousSavedAppInstanceHash.equals("") && !previousSavedAppInstanceHash.equals(currentAppInstanceHash) ) {
				
				//Save new hash and dispatch the whole appInstance payload
				D360SdkInternalCore.getD360SharedPreferences().setAppInstanceHash(currentAppInstanceHash);
				D360SdkInternalCore.getEventsService().appInstanceUpdated();
			}
			
		}
	}
	
}
