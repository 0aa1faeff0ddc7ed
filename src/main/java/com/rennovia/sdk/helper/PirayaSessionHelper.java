/*
 * Stores session and user data in a private SharedPreferences file named "sharedPreferences" and
 * reads them back. The session is kept as two keys and the user as a Gson JSON string; the restore
 * methods rebuild the models from them. deleteSession clears every key of whatever preferences
 * object it is given.
 */
package com.rennovia.sdk.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.rennovia.sdk.models.PirayaSessionModel;
import com.rennovia.sdk.models.PirayaUserModel;

public class PirayaSessionHelper {
	
	public static void saveSession(Context context, PirayaSessionModel pirayaSessionModel) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString("session_sign", pirayaSessionModel.getAccessToken());
		editor.putLong("session_userid", pirayaSessionModel.getUserId());
		
		// commit writes synchronously; its boolean result is not checked.
		editor.commit();
	}
	
	
	public static void saveUser(Context context, PirayaUserModel userModel) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		String user_string = new Gson().toJson(userModel);
		
		editor.putString("user_object", user_string);
		
		editor.commit();
	}
	
	
	public static PirayaSessionModel restoreSession(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		
		String sign = sharedPreferences.getString("session_sign", null);
		// Missing keys give a model with a null token and user id 0, never a null model.
		long userid = sharedPreferences.getLong("session_userid", 0l);
		
		PirayaSessionModel sessionModel = new PirayaSessionModel(sign, userid);
		
		return sessionModel;
	}
	
	
	public static PirayaUserModel restoreUser(Context context) {
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		
		PirayaUserModel userModel = null;
		
		try {
			
			// With no saved user, Gson turns "" into null, so null is returned; a malformed string
			// throws, is caught, and also yields null.
			String object_string = sharedPreferences.getString("user_object", "");
			
			userModel = new Gson().fromJson(object_string, PirayaUserModel.class);
			
			if (userModel != null) {
				// The warned flag is reset to false on every restore, so its saved value is never
				// returned.
				userModel.setGotWarnedAboutAccountLoose(false);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return userModel;
	}
	
	
	public static void deleteSession(SharedPreferences sharedPreferences) {
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.clear();
		
		editor.commit();
		
	}

}
