package com.rennovia.sdk.helper;

import android.app.Activity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusClient;
import com.rennovia.sdk.constants.ErrorConstants;
import com.rennovia.sdk.logging.CustomLog;
import com.rennovia.sdk.models.ErrorModel;

/**
 * Google+ helpers. getGoogleAccessToken blocks, so call it off the main thread.
 */
public class GoogleHelper {

	/**
	 * Returns the OAuth token of the signed-in account, or null after tracking error 4000/4001.
	 */
	public static String getGoogleAccessToken(Activity activity, PlusClient plusClient) {
		try {
			return GoogleAuthUtil.getToken(activity, plusClient.getAccountName(), "oauth2:" + Plus.SCOPE_PLUS_LOGIN);
		} catch (Exception e) {
			CustomLog.e("Google access token failed: " + e.getMessage());
			ErrorModel error = new ErrorModel();
			error.code = ErrorConstants.GOOGLE_ERROR;
			error.subcode = ErrorConstants.Google.ERROR_FETCHING_USER_DATA_BY_ACCESS_TOKEN;
			error.message = e.getMessage();
			TrackingHelper.getInstance().trackError(error);
			return null;
		}
	}
}
