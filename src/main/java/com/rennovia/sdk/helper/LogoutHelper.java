package com.rennovia.sdk.helper;

import com.google.android.gms.plus.PlusClient;

/**
 * Ends the social sessions on logout.
 */
public class LogoutHelper {

	/**
	 * The client may never have connected; then there is nothing to sign out.
	 */
	public static void logoutGooglePlusConnection(PlusClient plusClient) {
		if (plusClient != null && plusClient.isConnected()) {
			plusClient.clearDefaultAccount();
			plusClient.disconnect();
		}
	}

	public static void logoutFacebookSession() {
		FacebookHelper.logout();
	}
}
